package com.obdelio.util;

import java.util.IdentityHashMap;

/**
 * Texts describing why a Throwable was thrown, suitable for error
 * dialogs and messages.
 */
public final class ThrowableUtil
{
    private ThrowableUtil() {}

    /**
     * Maximum number of stack trace elements shown by
     * {@link #detailedReason(Throwable)} for each Throwable.
     */
    private static final int MAX_STACK_TRACE_LENGTH = 10;

    /**
     * Returns the message of specified Throwable. When it has no message,
     * returns the reason of its cause if any, otherwise its class name. The
     * result is never null.
     */
    public static String reason(Throwable e) {
        // Comparison is by identity, so distinct Throwables that are equal are not taken for a
        // cycle.
        IdentityHashMap<Throwable, Throwable> seen =
            new IdentityHashMap<Throwable, Throwable>();

        for (;;) {
            String message = e.getMessage();
            // Whitespace-only messages count as missing here, unlike in detailedReason, which
            // prints any non-empty message.
            if (message != null && message.trim().length() > 0) {
                return message;
            }

            seen.put(e, e);
            Throwable cause = e.getCause();
            // A cycle in the cause chain ends the search.
            if (cause == null || seen.containsKey(cause)) {
                // The name is that of the last Throwable reached, not of e as passed. With no
                // messages anywhere, it is the innermost cause's class.
                return e.getClass().getName();
            }
            e = cause;
        }
    }

    /**
     * Returns the class name and message of specified Throwable followed by
     * the first elements of its stack trace, then the same for each of its
     * causes, each introduced by "Caused by: ". For example:
     * <pre>java.lang.NullPointerException: foo is null
     *     at com.acme.Bar.baz(Bar.java:12)
     *     ...
     *Caused by: ...</pre>
     */
    public static String detailedReason(Throwable e) {
        return detailedReason(e, MAX_STACK_TRACE_LENGTH);
    }

    /**
     * Same as {@link #detailedReason(Throwable)} except that at most
     * <code>maxStackTraceLength</code> stack trace elements are shown for
     * each Throwable.
     */
    public static String detailedReason(Throwable e, int maxStackTraceLength) {
        StringBuilder buffer = new StringBuilder();
        IdentityHashMap<Throwable, Throwable> seen =
            new IdentityHashMap<Throwable, Throwable>();

        // A null e gives an empty string. A cause already printed ends the output without any
        // marker.
        while (e != null && !seen.containsKey(e)) {
            seen.put(e, e);

            if (buffer.length() > 0) {
                buffer.append("\nCaused by: ");
            }
            buffer.append(e.getClass().getName());
            String message = e.getMessage();
            if (message != null && message.length() > 0) {
                buffer.append(": ");
                buffer.append(message);
            }

            StackTraceElement[] stackTrace = e.getStackTrace();
            // A zero or negative limit prints no frames, only the "..." marker when a stack trace
            // exists.
            int count = Math.min(maxStackTraceLength, stackTrace.length);
            for (int i = 0; i < count; ++i) {
                buffer.append("\n    at ");
                buffer.append(stackTrace[i]);
            }
            if (count < stackTrace.length) {
                buffer.append("\n    ...");
            }

            e = e.getCause();
        }

        return buffer.toString();
    }
}
