package com.obdelio.xmleditext.edit_source;

import java.util.Set;

/**
 * The plain text files of the edit source add-on: their suffixes, encoding and line separator are
 * the "textformat.*" preferences of {@link TextFormatOptions}.
 */
public final class TextFormat
{
    /**
     * The lower-case suffixes of the files handled as plain text; null when they are to be
     * computed again from the preferences (TextFormatOptions clears it when they change).
     */
    Set<String> supportedSuffixSet;
}
