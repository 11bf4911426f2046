package com.obdelio.util;

import java.util.regex.Matcher;

/**
 * The text matched by a regular expression or by one of its capturing groups, with its
 * position in the input. Unlike a <code>Matcher</code>, a <code>RegexMatch</code> remains
 * valid after the matcher is reset or used again.
 */
public final class RegexMatch
{
    /**
     * Index of the first matched character; -1 for a group which did not take part in the
     * match.
     */
    public final int startIndex;

    /**
     * Index following the last matched character; -1 for a group which did not take part in
     * the match.
     */
    public final int endIndex;

    /**
     * The matched text; the empty string for a group which did not take part in the match.
     */
    public final String text;

    private RegexMatch(int startIndex, int endIndex, String text)
    {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.text = text;
    }

    /**
     * Returns the last match found by matcher: the whole match at index 0, followed by the
     * match of each capturing group, group i being at index i.
     *
     * @exception IllegalStateException if matcher has not found a match
     */
    public static RegexMatch[] getAll(Matcher matcher)
    {
        // groupCount excludes the whole match, which is group 0, hence the +1.
        int count = matcher.groupCount() + 1;
        RegexMatch[] matches = new RegexMatch[count];

        for (int i = 0; i < count; ++i) {
            String text = matcher.group(i);
            // group returns null for a group that did not take part. It is recorded with -1
            // indices and "", so callers need no null check.
            if (text == null) {
                matches[i] = new RegexMatch(-1, -1, "");
            } else {
                matches[i] = new RegexMatch(matcher.start(i), matcher.end(i), text);
            }
        }

        return matches;
    }
}
