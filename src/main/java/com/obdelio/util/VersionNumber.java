package com.obdelio.util;

/**
 * An immutable version number such as <code>6.5.0</code>,
 * <code>2.9.0b2</code> (2nd beta of 2.9.0) or <code>2.9.1p1</code> (1st
 * patch of 2.9.1).
 * <p>
 * Version numbers are ordered by major, minor and micro numbers, then by
 * level type (alphas before betas, before releases and their patches),
 * then by level. A patch level of 0 is the plain release.
 */
public final class VersionNumber implements Comparable<VersionNumber>
{
    /**
     * Type of the level which follows the major, minor and micro numbers.
     * In ascending order.
     */
    public enum LevelType
    {
        /**
         * Declaration order is the sort order: compareTo compares level types by their ordinals,
         * so moving a constant reorders every version.
         */
        ALPHA('a'), BETA('b'), PATCH('p');

        /** Letter introducing this type of level in the string form. */
        public final char letter;

        LevelType(char letter)
        {
            this.letter = letter;
        }
    }

    /** Smaller than or equal to any other version number. */
    public static final VersionNumber MIN_VERSION_NUMBER =
        new VersionNumber(0, 0, 0, LevelType.ALPHA, 0);

    public final int major;
    public final int minor;
    public final int micro;
    public final LevelType levelType;
    public final int level;

    public VersionNumber(int major, int minor, int micro)
    {
        this(major, minor, micro, LevelType.PATCH, 0);
    }

    /**
     * Constructs a version number whose level is a patch level.
     */
    public VersionNumber(int major, int minor, int micro, int level)
    {
        this(major, minor, micro, LevelType.PATCH, level);
    }

    /**
     * levelType must not be null, because compareTo, hashCode and toString dereference it. The
     * numbers are stored unchecked.
     */
    public VersionNumber(int major, int minor, int micro,
                         LevelType levelType, int level)
    {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.levelType = levelType;
        this.level = level;
    }

    /**
     * Parses a string such as <code>"3.7"</code>, <code>"6.5.0"</code>,
     * <code>"2.9b2"</code> or <code>"2.9.1p1"</code>: one to three
     * non-negative numbers separated by dots, optionally followed by a level
     * letter (<code>a</code>, <code>b</code> or <code>p</code>) and a
     * number. Missing numbers are 0.
     *
     * @return the version number, or <code>null</code> if
     * <code>s</code> is not a version number
     */
    public static VersionNumber fromString(String s)
    {
        int[] numbers = new int[3];
        int count = 0;
        int length = s.length();
        int i = 0;

        for (;;) {
            int start = i;
            while (i < length && Character.isDigit(s.charAt(i))) {
                ++i;
            }
            // An empty run rejects "", ".5" and "3.". The nine-digit cap keeps Integer.parseInt
            // within int range, since 999999999 fits.
            if (i == start || i - start > 9) {
                return null;
            }
            numbers[count++] = Integer.parseInt(s.substring(start, i));

            if (i < length && s.charAt(i) == '.' && count < 3) {
                ++i;
            } else {
                break;
            }
        }

        // Without a level suffix the result is the plain release, patch level 0.
        LevelType levelType = LevelType.PATCH;
        int level = 0;

        if (i < length) {
            // Reset so that an unknown letter is detected below. Upper case is accepted, so
            // "2.9B2" parses.
            levelType = null;
            char c = Character.toLowerCase(s.charAt(i));
            for (LevelType type : LevelType.values()) {
                if (type.letter == c) {
                    levelType = type;
                }
            }
            if (levelType == null) {
                return null;
            }

            int start = ++i;
            while (i < length && Character.isDigit(s.charAt(i))) {
                ++i;
            }
            // A letter must be followed by at least one digit and nothing else, so "2.9b" and
            // "2.9b2x" give null.
            if (i == start || i != length || i - start > 9) {
                return null;
            }
            // Here i == length, so this is the same run of digits tested above.
            level = Integer.parseInt(s.substring(start));
        }

        return new VersionNumber(numbers[0], numbers[1], numbers[2],
                                 levelType, level);
    }

    /**
     * Returns this version number without its level: the release having
     * the same major, minor and micro numbers.
     */
    public VersionNumber noLevel()
    {
        // Instances are immutable, so a plain release can be returned as is.
        if (levelType == LevelType.PATCH && level == 0) {
            return this;
        }
        return new VersionNumber(major, minor, micro);
    }

    public int compareTo(VersionNumber other)
    {
        int diff = Integer.compare(major, other.major);
        if (diff == 0) {
            diff = Integer.compare(minor, other.minor);
            if (diff == 0) {
                diff = Integer.compare(micro, other.micro);
                if (diff == 0) {
                    diff = levelType.compareTo(other.levelType);
                    if (diff == 0) {
                        diff = Integer.compare(level, other.level);
                    }
                }
            }
        }
        // Normalizes to -1, 0 or 1, since the enum comparison returns an ordinal difference.
        return Integer.signum(diff);
    }

    public boolean equals(Object other)
    {
        // Equality follows compareTo, so "2.9", "2.9.0" and "2.9p0" are all equal.
        return (other instanceof VersionNumber) &&
            compareTo((VersionNumber) other) == 0;
    }

    public int hashCode()
    {
        // Uses exactly the fields compareTo compares, so equal versions hash alike. Overflow only
        // wraps.
        return ((((major * 31 + minor) * 31 + micro) * 31 +
                 levelType.ordinal()) * 31) + level;
    }

    /**
     * Returns the string form of this version number, which
     * {@link #fromString} parses back: <code>major.minor.micro</code>,
     * followed by the level letter and the level unless this is a plain
     * release.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append(major).append('.').append(minor).append('.').append(micro);
        // The level is omitted only for patch level 0. Output always has three numbers, so "3.7"
        // round-trips as "3.7.0".
        if (levelType != LevelType.PATCH || level != 0) {
            buffer.append(levelType.letter).append(level);
        }
        return buffer.toString();
    }
}
