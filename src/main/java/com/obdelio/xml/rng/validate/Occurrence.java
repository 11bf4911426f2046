/*
 * Classifies a pattern by its repetition shape. It recognises p? as a choice with the EmptyPattern
 * singleton on either side, and p* as such a choice around a OneOrMorePattern.
 */
package com.obdelio.xml.rng.validate;

/**
 * How many times a pattern occurs: <tt>p</tt> (0), <tt>p?</tt> (1), <tt>p*</tt> (2) or
 * <tt>p+</tt> (3), and the repeated pattern <tt>p</tt>.
 */
final class Occurrence
{
    public final int occurrence;
    public final Pattern pattern;

    private Occurrence(int occurrence, Pattern pattern)
    {
        this.occurrence = occurrence;
        this.pattern = pattern;
    }

    public static Occurrence which(Pattern p)
    {
        if (p instanceof ChoicePattern) {
            ChoicePattern choice = (ChoicePattern) p;
            Pattern optional = null;
            // Empty is detected only by identity with EmptyPattern.INSTANCE; a choice with no such
            // branch falls through to kind 0.
            if (choice.pattern1 == EmptyPattern.INSTANCE) {
                optional = choice.pattern2;
            } else if (choice.pattern2 == EmptyPattern.INSTANCE) {
                optional = choice.pattern1;
            }

            if (optional instanceof OneOrMorePattern) {
                return new Occurrence(2, ((OneOrMorePattern) optional).pattern);
            } else if (optional != null) {
                return new Occurrence(1, optional);
            }
        } else if (p instanceof OneOrMorePattern) {
            return new Occurrence(3, ((OneOrMorePattern) p).pattern);
        }

        // Anything else is kind 0 with p itself, including a choice of two non-empty patterns:
        // choice(a, b) gives (0, choice(a, b)).
        return new Occurrence(0, p);
    }
}
