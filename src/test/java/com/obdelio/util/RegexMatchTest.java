/*
 * Checks that RegexMatch.getAll copies the text and bounds of the whole match and of each group
 * out of a Matcher, so they stay valid after the matcher is reset.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class RegexMatchTest
{
    @Test
    public void getAllKeepsGroupsAfterReset()
    {
        // In "ab cd-x", "ab" is followed by a space rather than '-', so the first match is "cd-x"
        // at 3 to 7, with the digit group unmatched.
        Matcher matcher = Pattern.compile("(\\w+)-(\\d+)?x").matcher("ab cd-x");
        assertTrue(matcher.find());
        RegexMatch[] matches = RegexMatch.getAll(matcher);
        // Resetting discards the matcher's state, so the checks below pass only if getAll copied
        // the values.
        matcher.reset("");

        assertEquals(3, matches.length);
        assertEquals("cd-x", matches[0].text);
        assertEquals(3, matches[0].startIndex);
        assertEquals(7, matches[0].endIndex);
        assertEquals("cd", matches[1].text);
        // A group which did not take part in the match.
        assertEquals("", matches[2].text);
        assertEquals(-1, matches[2].startIndex);
    }
}
