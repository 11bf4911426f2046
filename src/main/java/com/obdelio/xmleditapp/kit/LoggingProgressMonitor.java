package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Console;
import com.obdelio.util.Log;
import com.obdelio.util.ProgressMonitor;

/**
 * {@link ProgressMonitor} that logs some information into a Log instead of
 * on a Console.
 */
class LoggingProgressMonitor implements ProgressMonitor {
    public LoggingProgressMonitor(Log log, String stepMessage) {
        this.log = log;
        this.stepMessage = stepMessage;
        // -1 means no step count is known yet; the total is then left out of step messages.
        this.stepCount = -1;
    }
    
    public void start() {
        // Do not log anything at this stage.
    }
        
    public boolean message(String message, Console.MessageType type) {
        // A null type is logged at INFO level.
        if (type == null) {
            type = Console.MessageType.INFO;
        }

        Log.Level level;

        switch (type) {
        case ERROR:
            level = Log.Level.ERROR;
            break;
        case WARNING:
            level = Log.Level.WARNING;
            break;
        case INFO:
            level = Log.Level.INFO;
            break;
        case VERBOSE:
            level = Log.Level.VERBOSE;
            break;
        // Any type not listed above falls back to DEBUG level.
        default:
            level = Log.Level.DEBUG;
            break;
        }
        
        log.log(level, message);
        
        return true;
    }
    
    public boolean stepCount(int stepCount) {
        this.stepCount = stepCount;
        return true;
    }

    /**
     * Logs the message of the current step at INFO level.
     * 
     * @param stepIndex The index of the current step.
     *
     * @return True. 
     */
    public boolean step(int stepIndex) {
        log.log(Log.Level.INFO, stepMessage(stepIndex));
        return true;
    }
    
    /**
     * For example, with stepMessage "Saving", index 2 and count 5 this gives "Saving 2/5"; with no
     * count it gives "Saving 2".
     */
    protected String stepMessage(int stepIndex) {
        StringBuilder sb = new StringBuilder();

        if (stepMessage != null) {
            sb.append(stepMessage);
            sb.append(' ');
        }
            
        sb.append(stepIndex);
        
        if (stepCount > 0) {
            sb.append('/');
            sb.append(stepCount);
        }

        return sb.toString();
    }

    public void stop() {
        // Do not log anything at this stage.
    }

    protected Log log;
    protected String stepMessage;
    protected int stepCount;
}
