/*
 * Checks that VersionNumber parses dotted strings with an optional level suffix, that toString
 * output parses back to an equal value, and how versions are ordered and hashed.
 */
package com.obdelio.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class VersionNumberTest
{
    @Test
    public void parsesAndPrints()
    {
        // Missing minor or micro parts default to 0.
        assertEquals(new VersionNumber(3, 7, 0), VersionNumber.fromString("3.7"));
        assertEquals(new VersionNumber(10, 0, 0), VersionNumber.fromString("10"));
        assertEquals(new VersionNumber(2, 9, 0, VersionNumber.LevelType.BETA, 2),
                     VersionNumber.fromString("2.9b2"));

        assertEquals("6.5.0", new VersionNumber(6, 5, 0).toString());
        VersionNumber patch = new VersionNumber(2, 9, 1, 1);
        assertEquals(patch, VersionNumber.fromString(patch.toString()));
        VersionNumber alpha =
            new VersionNumber(7, 0, 0, VersionNumber.LevelType.ALPHA, 3);
        assertEquals(alpha, VersionNumber.fromString(alpha.toString()));

        // Each malformed string yields null rather than an exception. The cases are a leading
        // letter, an empty part, a trailing dot, a fourth part, an unknown suffix, an underscore,
        // and a level letter with no number or with text after it.
        for (String bad : new String[] { "", "V2.9", "1..2", "1.2.", "1.2.3.4",
                                         "1.2x1", "1.4.2_09", "1.2b", "1.2b1x", "beta" }) {
            assertNull(bad, VersionNumber.fromString(bad));
        }
    }

    @Test
    public void orders()
    {
        VersionNumber v65 = VersionNumber.fromString("6.5");
        // An omitted micro part compares equal to, and hashes the same as, an explicit 0.
        assertEquals(0, v65.compareTo(VersionNumber.fromString("6.5.0")));
        assertEquals(v65.hashCode(), new VersionNumber(6, 5, 0).hashCode());

        // Parts compare as numbers, so 6.10 is above 6.5.
        assertTrue(VersionNumber.fromString("6.10").compareTo(v65) > 0);
        assertTrue(VersionNumber.fromString("5.9.9").compareTo(v65) < 0);
        // Alpha sorts below beta and beta below the release, while the "p" level sorts above it.
        assertTrue(VersionNumber.fromString("6.5a1").compareTo(
                       VersionNumber.fromString("6.5b1")) < 0);
        assertTrue(VersionNumber.fromString("6.5b9").compareTo(v65) < 0);
        assertTrue(VersionNumber.fromString("6.5p1").compareTo(v65) > 0);
        // MIN_VERSION_NUMBER equals 0.0a0 and lies below 0.0.0a1.
        assertTrue(VersionNumber.MIN_VERSION_NUMBER.compareTo(
                       VersionNumber.fromString("0.0a0")) == 0);
        assertTrue(VersionNumber.MIN_VERSION_NUMBER.compareTo(
                       VersionNumber.fromString("0.0.0a1")) < 0);

        // noLevel drops the level suffix, leaving 6.5.0.
        assertEquals(v65, VersionNumber.fromString("6.5.0b2").noLevel());
    }
}
