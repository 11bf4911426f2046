package com.obdelio.xml.save;

import com.obdelio.xml.load.CharEntities;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

/**
 * Escapes the character data written by a {@link DocumentWriter}: markup
 * characters are escaped and the characters which cannot be represented in
 * the output encoding are written as entity references (when the document
 * defines such entities) or as numeric character references.
 */
final class TextHelper
{
    /**
     * Encoding of the output, as specified in the XML declaration.
     */
    private String encoding = "UTF-8";

    /**
     * Tells whether a character can be output literally. <code>null</code>
     * means all characters can (Unicode encodings).
     */
    private CharsetEncoder encoder = null;

    /**
     * Single-byte encodings: the sorted repertoire of the encoding.
     * <code>null</code> if the encoding is not a single-byte one.
     */
    private char[] singleByteChars = null;

    /**
     * Gives the entity name of a character; null means only numeric references and the built-in
     * markup escapes are written.
     */
    private CharEntities charEntities = null;

    /**
     * Sorted, non-empty, or <code>null</code>.
     */
    private CharRange[] charsSavedAsEntityRefs = null;

    /**
     * Sets the encoding of the output. Default is "UTF-8".
     *
     * @exception UnsupportedEncodingException if the encoding is not
     * supported by the Java runtime.
     */
    public void setEncoding(String encoding)
        throws UnsupportedEncodingException
    {
        Charset charset;
        // Any failure of Charset.forName (illegal, unsupported or null name) becomes an
        // UnsupportedEncodingException, and the previous settings are then left unchanged.
        try {
            charset = Charset.forName(encoding);
        } catch (Exception e) {
            throw new UnsupportedEncodingException(encoding);
        }

        // The name is kept as specified: it is the one written in the XML declaration.
        this.encoding = encoding;
        // Both are cleared first so that nothing from a previous encoding is kept; with both null
        // every character counts as encodable.
        encoder = null;
        singleByteChars = null;

        // The canonical name is tested rather than the given one, so any alias of a UTF charset is
        // recognized too.
        String name = charset.name().toLowerCase();
        if (name.startsWith("utf")) {
            // All UTF-xxx encodings can represent any character.
            return;
        }

        // A charset which cannot encode keeps both fields null, so every character is then written
        // literally.
        if (charset.canEncode()) {
            CharsetEncoder e = charset.newEncoder();
            if (e.maxBytesPerChar() == 1.0f) {
                // For speed, the whole repertoire of a single-byte encoding is computed once:
                // every byte value 0-255 is decoded, then the chars are sorted for binary search.
                byte[] bytes = new byte[256];
                for (int i = 0; i < 256; ++i) {
                    bytes[i] = (byte) i;
                }
                char[] chars = new String(bytes, charset).toCharArray();
                Arrays.sort(chars);
                singleByteChars = chars;
            } else {
                encoder = e;
            }
        }
    }

    /**
     * Returns the encoding of the output.
     */
    public String getEncoding()
    {
        return encoding;
    }

    /**
     * Sets the character entities used to escape characters; may be
     * <code>null</code>.
     */
    public void setCharEntities(CharEntities charEntities)
    {
        this.charEntities = charEntities;
    }

    public CharEntities getCharEntities()
    {
        return charEntities;
    }

    /**
     * Sets the ranges of characters which, even when they can be represented
     * in the output encoding, are written as entity references, provided that
     * {@link #setCharEntities character entities} name them. May be
     * <code>null</code>.
     */
    public void setCharsSavedAsEntityRefs(CharRange[] ranges)
    {
        if (ranges != null) {
            if (ranges.length == 0) {
                // An empty array is stored as null, so escapeXML only has to test for null.
                ranges = null;
            } else if (ranges.length > 1) {
                // Sorted (a copy) for CharRange.contains.
                ranges = ranges.clone();
                Arrays.sort(ranges);
            }
        }

        this.charsSavedAsEntityRefs = ranges;
    }

    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return charsSavedAsEntityRefs;
    }

    /**
     * Tests whether a character can be output literally in the encoding of
     * the output.
     */
    private boolean canEncode(char c)
    {
        // Characters up to 127 are accepted without consulting the encoding.
        if (c <= 127) {
            return true;
        }
        if (singleByteChars != null) {
            return Arrays.binarySearch(singleByteChars, c) >= 0;
        }
        if (encoder != null) {
            // A lone surrogate cannot be encoded by itself; both halves of a pair are then
            // escaped separately.
            return encoder.canEncode(c);
        }
        return true;
    }

    /**
     * Escapes character data and appends it to <var>sb</var>.
     *
     * @param attribute true if the characters are the value of an attribute
     * (delimited by double quotes).
     */
    public void escapeXML(boolean attribute, char[] buffer, int offset,
                          int length, StringBuilder sb)
    {
        final int end = offset + length;
        for (int i = offset; i < end; ++i) {
            final char c = buffer[i];
            String entName;

            switch (c) {
            case '"':
                if (attribute) {
                    sb.append("&quot;");
                } else {
                    sb.append(c);
                }
                break;
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            // A non-breaking space is never written literally; it becomes its entity or &#160;,
            // whatever the encoding.
            case 160:
                // This case never consults charsSavedAsEntityRefs: the entity is used whenever one
                // is named.
                if (charEntities != null && 
                    (entName = charEntities.getName(c)) != null) {
                    sb.append('&').append(entName).append(';');
                } else {
                    sb.append("&#160;");
                }
                break;
            default:
                if (canEncode(c)) {
                    // A character the encoding can represent is still written as an entity
                    // when it falls in charsSavedAsEntityRefs and the document names it.
                    if (charEntities != null &&
                        charsSavedAsEntityRefs != null &&
                        CharRange.contains(charsSavedAsEntityRefs, c) &&
                        (entName = charEntities.getName(c)) != null) {
                        sb.append('&').append(entName).append(';');
                    } else {
                        sb.append(c);
                    }
                } else {
                    if (charEntities != null && 
                        (entName = charEntities.getName(c)) != null) {
                        sb.append('&').append(entName).append(';');
                    } else if (Character.isHighSurrogate(c) && i+1 < end &&
                               Character.isLowSurrogate(buffer[i+1])) {
                        // A supplementary character is written as one reference, for example
                        // U+1D11E as "&#119070;".
                        sb.append("&#");
                        sb.append(Character.toCodePoint(c, buffer[i+1]));
                        sb.append(';');
                        // Skips the low surrogate, which the reference above already covers.
                        ++i;
                    } else {
                        // A decimal character reference, for example U+20AC as "&#8364;".
                        sb.append("&#");
                        // A lone surrogate, or a high surrogate at the end of the slice, is
                        // written as a reference to its own code unit.
                        sb.append((int) c);
                        sb.append(';');
                    }
                }
                break;
            }
        }
    }
}
