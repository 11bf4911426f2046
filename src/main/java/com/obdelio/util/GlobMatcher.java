package com.obdelio.util;

import java.util.regex.PatternSyntaxException;

/**
 * Matches names against a shell glob pattern: "*" matches any sequence of characters, "?" any
 * single character, "[abc]", "[a-z]" and "[!abc]" a character of (or not of) a set. The whole
 * name must match; matching is case-sensitive. The syntax is that of {@link GlobFilter}.
 */
public final class GlobMatcher {
    /**
     * The pattern as given to the constructor.
     */
    public final String globPattern;

    /**
     * Holds the single regex matcher that matches() guards.
     */
    private final GlobFilter filter;

    /**
     * @throws PatternSyntaxException if the pattern has a bad bracket expression
     */
    public GlobMatcher(String globPattern) throws PatternSyntaxException {
        this.globPattern = globPattern;
        filter = new GlobFilter(globPattern);
    }

    /**
     * Same as the constructor, but returns null instead of throwing when the pattern is invalid.
     */
    public static GlobMatcher create(String globPattern) {
        try {
            return new GlobMatcher(globPattern);
        } catch (PatternSyntaxException e) {
            // A null result stands for an invalid pattern.
            return null;
        }
    }

    /**
     * Tests whether the whole of <code>name</code> matches the pattern.
     */
    public synchronized boolean matches(String name) {
        // The filter reuses one regex matcher, hence synchronized.
        return filter.accept(null, name);
    }

    /**
     * Tests whether <code>s</code> contains "*", "?" or "[". With <code>escapes</code>, a
     * character preceded by a backslash is literal and does not count.
     */
    public static boolean containsGlobChar(String s, boolean escapes) {
        int count = s.length();
        for (int i = 0; i < count; ++i) {
            char c = s.charAt(i);
            switch (c) {
            case '\\':
                if (escapes) {
                    // Skips the escaped character, so "\*" holds no glob character; a trailing
                    // backslash just ends the loop.
                    ++i;
                }
                break;
            case '*':
            case '?':
            case '[':
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return globPattern;
    }
}
