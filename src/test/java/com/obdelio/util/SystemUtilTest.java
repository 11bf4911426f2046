/*
 * Checks SystemUtil against the machine running the tests, so the results depend on the host:
 * platform flags, Java version detection, the encoding list and shell execution. The shell test is
 * skipped unless IS_UNIX holds.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.util.Arrays;

import org.junit.Test;

public class SystemUtilTest
{
    @Test
    public void exactlyOnePlatform()
    {
        // Each flag counts as 0 or 1, so the sum is 1 only when exactly one of the three platform
        // flags is set.
        int count = (SystemUtil.IS_WINDOWS? 1 : 0) + (SystemUtil.IS_MAC_OS? 1 : 0) +
            (SystemUtil.IS_GENERIC_UNIX? 1 : 0);
        assertEquals(1, count);
        // IS_UNIX must be the negation of IS_WINDOWS, so macOS counts as Unix as well.
        assertEquals(!SystemUtil.IS_WINDOWS, SystemUtil.IS_UNIX);
    }

    @Test
    public void javaVersionIsParsed()
    {
        // Runs on Java 17 or later.
        VersionNumber version = SystemUtil.javaVersionNumber();
        assertNotNull(version);
        assertTrue(version.compareTo(SystemUtil.JAVA_9_0_0) >= 0);
    }

    @Test
    public void encodingsIncludeDefault()
    {
        assertTrue(Arrays.asList(SystemUtil.listEncodings())
                   .contains(SystemUtil.defaultEncoding()));
    }

    @Test
    public void shellExecCapturesOutputAndStatus() throws Exception
    {
        assumeTrue(SystemUtil.IS_UNIX);

        String[] outAndErr = new String[2];
        // The command writes one line to each stream and exits with 3; stdout lands in slot 0 of
        // outAndErr and stderr in slot 1.
        int status = SystemUtil.shellExec("echo out; echo err >&2; exit 3", outAndErr);
        assertEquals(3, status);
        assertEquals("out\n", outAndErr[0]);
        assertEquals("err\n", outAndErr[1]);

        assertNotNull(SystemUtil.findAppInPath("sh"));
    }
}
