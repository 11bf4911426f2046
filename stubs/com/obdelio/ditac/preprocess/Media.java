/*
 * A small replacement for the DITA converter's preprocess API (Media), written from this
 * project's callers.
 */
package com.obdelio.ditac.preprocess;

/**
 * The output medium. It selects the topicrefs kept (@print) and, by default, the chunking.
 */
public enum Media {
    SCREEN,
    PRINT;

    /**
     * Returns the media whose string form (see toString) is <code>s</code>, ignoring case and
     * surrounding white space; null when there is none.
     */
    public static Media fromString(String s) {
        s = s.trim();
        for (Media media : values()) {
            if (media.toString().equalsIgnoreCase(s)) {
                return media;
            }
        }
        return null;
    }

    /**
     * The string forms of all media, joined by <code>separator</code>.
     */
    public static String joinStringForms(String separator) {
        StringBuilder buf = new StringBuilder();
        for (Media media : values()) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(media.toString());
        }
        return buf.toString();
    }

    /**
     * "screen" or "print".
     */
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
