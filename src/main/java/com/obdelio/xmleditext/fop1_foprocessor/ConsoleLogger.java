package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;

import java.lang.reflect.InvocationTargetException;

import org.apache.commons.logging.Log;

/**
 * Apache Commons Logging {@link Log} which displays messages on the
 * {@link Console} of the current thread, or on System.err if there is none.
 */
public final class ConsoleLogger implements Log
{
    ////////////////////////////////////////////////////////////////////////
    // ConsoleLogger
    ////////////////////////////////////////////////////////////////////////

    private static int logLevel;

    // Default log level is INFO. Use the system property named
    //
    // com.obdelio.xmleditext.fop1_foprocessor.ConsoleLogger.logLevel
    //
    // to specify another log level.
    static {
        // Levels follow the Commons Logging numbering: 1 is fatal up to 6 for trace, and a message
        // is shown when logLevel is at least its number.
        logLevel = 4;  // Log.LOG_LEVEL_INFO;

        String prop =
            System.getProperty(
                "com.obdelio.xmleditext.fop1_foprocessor.ConsoleLogger.logLevel");
        // Unknown values, including an empty string, silently keep the INFO default; matching
        // ignores case.
        if (prop != null) {
            if ("trace".equalsIgnoreCase(prop))
                logLevel = 6;  // Log.LOG_LEVEL_TRACE
            else if ("debug".equalsIgnoreCase(prop))
                logLevel = 5;  // Log.LOG_LEVEL_DEBUG
            else if ("info".equalsIgnoreCase(prop))
                logLevel = 4;  // Log.LOG_LEVEL_INFO
            else if ("warn".equalsIgnoreCase(prop))
                logLevel = 3;  // Log.LOG_LEVEL_WARN
            else if ("error".equalsIgnoreCase(prop))
                logLevel = 2;  // Log.LOG_LEVEL_ERROR
            else if ("fatal".equalsIgnoreCase(prop))
                logLevel = 1;  // Log.LOG_LEVEL_FATAL
        }
    }

    /**
     * Each thread has its own console, so concurrent FO processing jobs report to their own
     * console; threads without one fall back to System.err.
     */
    private static ThreadLocal<Console> console = new ThreadLocal<Console>();

    /**
     * Passing null removes the entry instead of storing null, which avoids keeping a stale value
     * in pooled threads.
     */
    public static void setConsole(Console con)
    {
        if (con == null)
            console.remove();
        else
            console.set(con);
    }

    public static Console getConsole()
    {
        return console.get();
    }

    ////////////////////////////////////////////////////////////////////////
    // Log interface
    ////////////////////////////////////////////////////////////////////////

    private String name;
    public ConsoleLogger(String name)
    {
        this.name = name;
    }
    public String getName()
    {
        return name;
    }

    /**
     * Is trace logging currently enabled ?
     * @return true if trace logging is currently enabled
     */
    public boolean isTraceEnabled()
    {
        return logLevel >= 6;  // Log.LOG_LEVEL_TRACE
    }

    /**
     * Is debug logging currently enabled ?
     * @return true if debug logging is currently enabled
     */
    public boolean isDebugEnabled()
    {
        return logLevel >= 5;  // Log.LOG_LEVEL_DEBUG
    }

    /**
     * Is info logging currently enabled ?
     * @return true if info logging is currently enabled
     */
    public boolean isInfoEnabled()
    {
        return logLevel >= 4;  // Log.LOG_LEVEL_INFO
    }

    /**
     * Is warn logging currently enabled ?
     * @return true if warn logging is currently enabled
     */
    public boolean isWarnEnabled()
    {
        return logLevel >= 3;  // Log.LOG_LEVEL_WARN
    }

    /**
     * Is error logging currently enabled ?
     * @return true if error logging is currently enabled
     */
    public boolean isErrorEnabled()
    {
        return logLevel >= 2;  // Log.LOG_LEVEL_ERROR
    }

    /**
     * Is fatal logging currently enabled ?
     * @return true if fatal logging is currently enabled
     */
    public boolean isFatalEnabled()
    {
        return logLevel >= 1;  // Log.LOG_LEVEL_FATAL
    }

    /**
     * Log a message with trace log level.
     * @param message log this message
     */
    public void trace(Object message)
    {
        trace(message, null);
    }

    /**
     * Log an error with trace log level.
     * @param message log this message
     * @param t log this cause
     */
    public void trace(Object message, Throwable t)
    {
        // The level is checked here, not in the one-argument overloads, so every trace call goes
        // through this test.
        if (logLevel >= 6)  // Log.LOG_LEVEL_TRACE
            show("[FOP TRACE]", message, t);
    }

    /**
     * Log a message with debug log level.
     * @param message log this message
     */
    public void debug(Object message)
    {
        debug(message, null);
    }

    /**
     * Log an error with debug log level.
     * @param message log this message
     * @param t log this cause
     */
    public void debug(Object message, Throwable t)
    {
        if (logLevel >= 5)  // Log.LOG_LEVEL_DEBUG
            show("[FOP DEBUG]", message, t);
    }

    /**
     * Log a message with info log level.
     * @param message log this message
     */
    @Override
    public void info(Object message)
    {
        info(message, null);
    }

    /**
     * Log an error with info log level.
     * @param message log this message
     * @param t log this cause
     */
    public void info(Object message, Throwable t)
    {
        if (logLevel >= 4)  // Log.LOG_LEVEL_INFO
            show("[FOP INFO]", message, t);
    }

    /**
     * Log a message with warn log level.
     * @param message log this message
     */
    @Override
    public void warn(Object message)
    {
        warn(message, null);
    }

    /**
     * Log an error with warn log level.
     * @param message log this message
     * @param t log this cause
     */
    public void warn(Object message, Throwable t)
    {
        if (logLevel >= 3)  // Log.LOG_LEVEL_WARN
            show("[FOP WARNING]", message, t);
    }

    /**
     * Log a message with error log level.
     * @param message log this message
     */
    public void error(Object message)
    {
        error(message, null);
    }

    /**
     * Log an error with error log level.
     * @param message log this message
     * @param t log this cause
     */
    @Override
    public void error(Object message, Throwable t)
    {
        if (logLevel >= 2)  // Log.LOG_LEVEL_ERROR
            show("[FOP ERROR]", message, t);
    }

    /**
     * Log a message with fatal log level.
     * @param message log this message
     */
    public void fatal(Object message)
    {
        fatal(message, null);
    }

    /**
     * Log an error with fatal log level.
     * @param message log this message
     * @param t log this cause
     */
    public void fatal(Object message, Throwable t)
    {
        if (logLevel >= 1)  // Log.LOG_LEVEL_FATAL
            show("[FOP FATAL]", message, t);
    }

    ////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////

    private void show(String level, Object message, Throwable t)
    {
        // A null message is logged as an empty string after the level tag, for example "[FOP INFO]
        // ".
        String msg = (message == null)? "" : message.toString();
        msg = level + ' ' + msg;

        if (t != null) {
            // Show the actual cause of an InvocationTargetException.

            Throwable cause = null;
            // Reflection wraps the real failure; the wrapped cause is shown instead, and the
            // wrapper itself is kept if it has no cause.
            if (t instanceof InvocationTargetException)
                cause = ((InvocationTargetException) t).getCause();
            if (cause == null)
                cause = t;

            msg += ": " + ThrowableUtil.reason(cause);
        }

        Console con = getConsole();
        if (con != null) {
            Console.MessageType t2;

            // The console message type is derived from the tag text, so these strings must stay in
            // step with the tags passed by the logging methods; trace, debug and info all map to
            // INFO.
            if ("[FOP ERROR]".equals(level) ||
                "[FOP FATAL]".equals(level))
                t2 = Console.MessageType.ERROR;
            else if ("[FOP WARNING]".equals(level))
                t2 = Console.MessageType.WARNING;
            else
                t2 = Console.MessageType.INFO;

            con.showMessage(msg, t2);
        } else {
            System.err.println(msg);
        }
    }
}
