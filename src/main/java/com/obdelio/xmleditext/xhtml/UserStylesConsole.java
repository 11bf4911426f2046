/*
 * A Console that writes each message to a named Log at the level matching its message type; reset
 * clears that log.
 */
package com.obdelio.xmleditext.xhtml;

import com.obdelio.util.Console;
import com.obdelio.util.Log;

/**
 * Implementation of the Console interface that directs everything
 * to a log.
 * @exclude
 */
final class UserStylesConsole implements Console
{
    public UserStylesConsole(String logName)
    {
        this.log = Log.getLog(logName);
    }

    public void reset()
    {
        log.clear();
    }

    public void showMessage(String message, MessageType messageType)
    {
        switch (messageType) {
        case ERROR:
            log.error(message);
            break;
        case WARNING:
            log.warning(message);
            break;
        case INFO:
            log.info(message);
            break;
        case VERBOSE:
            log.verbose(message);
            break;
        // Any type not listed above, which the marker labels DEBUG, goes to the debug level.
        default/*DEBUG*/:
            log.debug(message);
            break;
        }
    }

    public final Log log;
}
