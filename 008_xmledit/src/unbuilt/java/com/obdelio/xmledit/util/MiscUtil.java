package com.obdelio.xmledit.util;

public final class MiscUtil
{
    /**
     * Returns true if the two specified objects are both null or equals(Object)
     * returns true.
     */
    public static final boolean eq(Object a, Object b) {
	// A non-null a decides equality through its own equals method.
	return (a == null && b == null) || (a != null && a.equals(b));
    }

    public static String reason(Throwable ex) {
	// Falls back to the class name so the result is never null.
	String reason = ex.getMessage();
	if (reason == null)
	    reason = ex.getClass().getName();

	return reason;
    }

    public static String detailedReason(Throwable ex) {
	String reason = reason(ex);
        StringBuffer tmp = new StringBuffer();

	// Append at most the first 10 stack trace elements.
	StackTraceElement[] stackTrace = ex.getStackTrace();
	final int len = Math.min(10, stackTrace.length);
	for (int i = 0; i < len; ++i) {
	    tmp.append('\n');
	    tmp.append(stackTrace[i]);
	}

	// An exception with an empty stack trace gives just the reason, with no trailing colon.
	if (tmp.length() > 0) {
	    tmp.insert(0, ':');
	    tmp.insert(0, reason);
	    reason = tmp.toString();
	}

	return reason;
    }


}
