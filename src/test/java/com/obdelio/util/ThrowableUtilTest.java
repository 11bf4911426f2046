/*
 * Pins down the text ThrowableUtil gives for exceptions. reason falls back from the message to the
 * cause's reason, then to the class name. detailedReason renders the class, message, indented
 * frames and "Caused by" sections, with an optional limit on frames.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ThrowableUtilTest
{
    @Test
    public void reasonIsMessageOrCauseOrClassName()
    {
        assertEquals("disk full", ThrowableUtil.reason(new IOException("disk full")));

        // No message: the reason of the cause.
        Exception wrapper = new Exception();
        wrapper.initCause(new IOException("disk full"));
        assertEquals("disk full", ThrowableUtil.reason(wrapper));

        // Neither message nor cause: the class name.
        assertEquals("java.lang.NullPointerException",
                     ThrowableUtil.reason(new NullPointerException()));
        // A message of only spaces counts as no message, so the class name is used.
        assertEquals("java.lang.IllegalStateException",
                     ThrowableUtil.reason(new IllegalStateException("  ")));
    }

    @Test
    public void detailedReasonShowsClassMessageStackAndCauses()
    {
        Exception e = new RuntimeException("outer", new IOException("inner"));
        String detailed = ThrowableUtil.detailedReason(e);

        assertTrue(detailed, detailed.startsWith("java.lang.RuntimeException: outer\n    at "));
        assertTrue(detailed, detailed.contains("\nCaused by: java.io.IOException: inner\n    at "));
        // The exception was created in this test method, so its own frames name this class.
        assertTrue(detailed, detailed.contains(ThrowableUtilTest.class.getName()));
    }

    @Test
    public void detailedReasonLimitsStackTrace()
    {
        Exception e = new Exception();
        e.setStackTrace(new StackTraceElement[] {
            new StackTraceElement("A", "a", "A.java", 1),
            new StackTraceElement("B", "b", "B.java", 2),
            new StackTraceElement("C", "c", "C.java", 3)
        });

        // With a limit of 2, only the first two of the three frames are printed and a line "..."
        // stands for the rest.
        assertEquals("java.lang.Exception\n    at A.a(A.java:1)\n    at B.b(B.java:2)\n    ...",
                     ThrowableUtil.detailedReason(e, 2));
        // Without a limit, all three frames are printed and no ellipsis appears.
        assertFalse(ThrowableUtil.detailedReason(e).contains("..."));
    }
}
