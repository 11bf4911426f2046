/*
 * A small replacement for the DITA converter's preprocess API (Chunking), written from this
 * project's callers.
 */
package com.obdelio.ditac.preprocess;

/**
 * How the topics are split into output files (chunks).
 * <ul>
 * <li>AUTO: for the SCREEN media, one chunk per topicref pointing to a topic, except that the
 * descendants of a topicref with chunk="to-content" join its chunk; for PRINT, one chunk.
 * <li>SINGLE: one chunk, whatever the media and the chunk attributes of the map.
 * <li>NONE: chunk attributes ignored, hence one chunk too.
 * </ul>
 */
public enum Chunking {
    AUTO,
    SINGLE,
    NONE;

    /**
     * Returns the chunking whose string form (see toString) is <code>s</code>, ignoring case and
     * surrounding white space; null when there is none.
     */
    public static Chunking fromString(String s) {
        s = s.trim();
        for (Chunking chunking : values()) {
            if (chunking.toString().equalsIgnoreCase(s)) {
                return chunking;
            }
        }
        return null;
    }

    /**
     * The string forms of all chunkings, joined by <code>separator</code>.
     */
    public static String joinStringForms(String separator) {
        StringBuilder buf = new StringBuilder();
        for (Chunking chunking : values()) {
            if (buf.length() > 0) {
                buf.append(separator);
            }
            buf.append(chunking.toString());
        }
        return buf.toString();
    }

    /**
     * "auto", "single" or "none".
     */
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
