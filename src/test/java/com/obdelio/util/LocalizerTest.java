/*
 * Checks Localizer.msg. A keyed message is formatted with its parameters, including more
 * parameters than the fixed-arity overloads take. An unknown key comes back unchanged.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocalizerTest
{
    private final Localizer localizer = new Localizer(LocalizerTest.class);

    @Test
    public void formatsMessageWithParameters()
    {
        assertEquals("Hello world!", localizer.msg("greeting", "world"));
        // More parameters than the fixed-arity overloads take.
        assertEquals("abcdef",
                     localizer.msg("six", "a", "b", "c", "d", "e", "f"));
    }

    @Test
    public void missingKeyIsReturnedAsIs()
    {
        assertEquals("noSuchKey", localizer.msg("noSuchKey"));
        // An unknown key is not used as a pattern, so its {0} stays as written even though a
        // parameter is given.
        assertEquals("noSuchKey {0}", localizer.msg("noSuchKey {0}", "x"));
        assertEquals("noSuchKey", localizer.msg("noSuchKey", 1, 2, 3, 4, 5, 6));
    }
}
