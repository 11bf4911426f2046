package com.obdelio.helperapps;

import com.obdelio.util.Base16;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;

/**
 * Immutable class describing some file type (an HTML file, an SVG
 * file, etc).
 */
public final class FileType {
    /**
     * File type's description or <code>null</code>.
     */
    public final String description;

    /**
     * Array of mime types or <code>null</code>.
     */
    public final String[] mimeTypes;

    /**
     * Array of filename extensions (without ".") or
     * <code>null</code>.
     */
    public final String[] extensions;

    /**
     * Array of magic strings. A magic string is the format normally
     * used to specify a file format's magic number.
     */
    public final byte[][] magicStrings;

    /**
     * Array of XML namespace names, XML local names pairs (ie. QNames).
     * An array item 'xmlNamePatterns[i]' is a pair of non-null
     * strings: namespace name (can be empty or <code>"*"</code>) and
     * local name (can be <code>"*"</code>), but not the pair
     * <code>("*", "*")</code>.
     */
    public final String[][] xmlNamePatterns;

    /**
     * Constructor given a mime type and a filename extension.
     *
     * @param mimeType mime type
     * @param extension filename extension (without ".")
     * @exception IllegalArgumentException if one of the arguments is
     *                                     invalid
     */
    public FileType(String mimeType, String extension) {
        this((String) null,
             new String[] {mimeType}, new String[] {extension}, null, null);
    }

    /**
     * Constructor given a mime type and multiple filename extensions.
     *
     * @param mimeType mime type
     * @param extensions multiple filename extensions (without ".")
     * @exception IllegalArgumentException if one of the arguments is
     *                                     invalid
     */
    public FileType(String mimeType, String[] extensions) {
        this((String) null,
             new String[] {mimeType}, extensions, null, null);
    }

    /**
     * General constructor.
     *
     * @param description file type's description
     * @param mimeTypes mime types
     * @param extensions filename extensions (without ".")
     * @param magicStrings magic strings
     * @param xmlNamePatterns XML namespace names,
     * XML local names pairs
     * @exception IllegalArgumentException if some of the parameters
     *            are invalid or some required parameter is missing
     */
    public FileType(String description,
                    String[] mimeTypes,
                    String[] extensions,
                    byte[][] magicStrings,
                    String[][] xmlNamePatterns)
    throws IllegalArgumentException {
        // Whitespace in the description is collapsed, and a blank description is stored as null,
        // so toString never writes an empty description.
        if (description != null) {
            description = XMLText.collapseWhiteSpace(description);

            if (description.length() == 0) {
                description = null;
            }
        }

        // An empty array counts as absent (null), so the check at the end treats it as missing
        // information.
        if (mimeTypes != null) {
            if (mimeTypes.length == 0) {
                mimeTypes = null;
            } else {
                // The array is cloned before its items are normalized, so the caller's array is
                // left untouched.
                mimeTypes = mimeTypes.clone();
                for (int i = 0; i < mimeTypes.length; ++i) {
                    // Mime types are trimmed and lowercased, and each must contain '/': "
                    // Text/HTML " becomes "text/html", and "html" throws.
                    mimeTypes[i] = mimeTypes[i].trim().toLowerCase();
                    if (mimeTypes[i].indexOf('/') < 0) {
                        throw new IllegalArgumentException("mimeTypes contains an invalid item");
                    }
                }
            }
        }

        if (extensions != null) {
            if (extensions.length == 0) {
                extensions = null;
            } else {
                extensions = extensions.clone();
                for (int i = 0; i < extensions.length; ++i) {
                    extensions[i] = extensions[i].trim().toLowerCase();
                    // The dot is stripped before the emptiness check, so ".HTML" becomes "html",
                    // while "." or " " ends up empty and throws.
                    if (extensions[i].startsWith(".")) {
                        // Strip the leading ".".
                        extensions[i] = extensions[i].substring(1);
                    }
                    if (extensions[i].length() == 0) {
                        throw new IllegalArgumentException("extensions contains an invalid item");
                    }
                }
            }
        }

        if (magicStrings != null) {
            if (magicStrings.length == 0) {
                magicStrings = null;
            } else {
                for (int i = 0; i < magicStrings.length; ++i) {
                    if (magicStrings[i].length == 0) {
                        throw new IllegalArgumentException("magicStrings contains an invalid item");
                    }
                }
            }
        }

        if (xmlNamePatterns != null) {
            if (xmlNamePatterns.length == 0) {
                xmlNamePatterns = null;
            } else {
                // Both the outer array and each pair are cloned, so the trimmed values are never
                // written into the caller's arrays.
                xmlNamePatterns = xmlNamePatterns.clone();
                for (int i = 0; i < xmlNamePatterns.length; ++i) {
                    String[] item = xmlNamePatterns[i].clone();

                    // The namespace is trimmed but not otherwise checked. An empty namespace means
                    // no namespace, and "*" means any namespace.
                    String namespaceName = item[0].trim();
                    String localName = item[1].trim();

                    // The local name is checked after trimming, so " * " counts as the wildcard
                    // "*".
                    if ("*".equals(localName) || XMLText.isName(localName)) {
                        if ("*".equals(namespaceName) && "*".equals(localName)) {
                            // The pattern {*}* is not allowed.
                            throw new IllegalArgumentException("xmlNamePatterns contains an invalid item");
                        }
                    } else {
                        throw new IllegalArgumentException("xmlNamePatterns contains an invalid item");
                    }

                    item[0] = namespaceName;
                    item[1] = localName;
                    xmlNamePatterns[i] = item;
                }
            }
        }

        // At least one matching criterion is required. A description alone cannot identify a file
        // type.
        if (mimeTypes == null && extensions == null &&
            magicStrings == null && xmlNamePatterns == null) {
            throw new IllegalArgumentException("required information is missing");
        }

        this.description = description;
        this.mimeTypes = mimeTypes;
        this.extensions = extensions;
        this.magicStrings = magicStrings;
        this.xmlNamePatterns = xmlNamePatterns;
    }

    //
    // toString/fromString.
    //

    /**
     * Converts this immutable <code>FileType</code> to a
     * <code>String</code>.
     *
     * @see #fromString
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    /**
     * Converts this immutable <code>FileType</code> by appending
     * the converted string to <code>buffer</code>.
     *
     * @see #fromString
     */
    public void toString(StringBuilder buffer) {
        // The output is always five fields joined by FIELD_SEPARATOR, even when they are empty.
        // fromString relies on this count. An example with only extensions html and htm gives
        // "::html,htm::".
        if (description != null) {
            buffer.append(escapeField(description));
        }
        buffer.append(FIELD_SEPARATOR);

        if (mimeTypes != null) {
            for (int i = 0; i < mimeTypes.length; ++i) {
                if (i > 0) {
                    buffer.append(VALUE_SEPARATOR);
                }

                buffer.append(escapeField(mimeTypes[i]));
            }
        }
        buffer.append(FIELD_SEPARATOR);

        if (extensions != null) {
            for (int i = 0; i < extensions.length; ++i) {
                if (i > 0) {
                    buffer.append(VALUE_SEPARATOR);
                }

                buffer.append(escapeField(extensions[i]));
            }
        }
        buffer.append(FIELD_SEPARATOR);

        // Hex output never contains ':' or ',', so magic strings need no escaping.
        if (magicStrings != null) {
            for (int i = 0; i < magicStrings.length; ++i) {
                byte[] magicString = magicStrings[i];
                if (i > 0) {
                    buffer.append(VALUE_SEPARATOR);
                }

                // Always use base16.

                buffer.append(Base16.encode(magicString));
            }
        }
        buffer.append(FIELD_SEPARATOR);

        // Each pair is written as two consecutive values, namespace then local name. fromString
        // regroups the values two by two.
        if (xmlNamePatterns != null) {
            for (int i = 0; i < xmlNamePatterns.length; ++i) {
                String[] item = xmlNamePatterns[i];

                if (i > 0) {
                    buffer.append(VALUE_SEPARATOR);
                }

                buffer.append(escapeField(item[0]));
                buffer.append(VALUE_SEPARATOR);
                buffer.append(escapeField(item[1]));
            }
        }
    }

    /**
     * Converts a <code>String</code> generated by
     * {@link #toString} to an immutable
     * <code>FileType</code>.
     *
     * @return
     * <code>FileType</code> or <code>null</code> if parsing failed
     * for some reason.
     * @see #toString(StringBuilder)
     */
    public static FileType fromString(String s) {
        // The split happens before unescaping, so escaped separators inside values do not break
        // fields apart.
        String[] fields = StringUtil.split(s, FIELD_SEPARATOR);

        // Returns null rather than throwing for every malformed input: a wrong field count, an odd
        // number of pattern values, undecodable hex, or values the constructor rejects.
        if (fields.length != 5) {
            return null;
        }

        String description = null;
        String[] mimeTypes = null;
        String[] extensions = null;
        byte[][] magicStrings = null;
        String[][] xmlNamePatterns = null;

        if (fields[0].length() > 0) {
            description = unescapeField(fields[0]);
        }

        if (fields[1].length() > 0) {
            String[] items = StringUtil.split(fields[1], VALUE_SEPARATOR);

            for (int i = 0; i < items.length; ++i) {
                items[i] = unescapeField(items[i]);
            }

            mimeTypes = items;
        }

        if (fields[2].length() > 0) {
            String[] items = StringUtil.split(fields[2], VALUE_SEPARATOR);

            for (int i = 0; i < items.length; ++i) {
                items[i] = unescapeField(items[i]);
            }

            extensions = items;
        }

        if (fields[3].length() > 0) {
            String[] items = StringUtil.split(fields[3], VALUE_SEPARATOR);

            magicStrings = new byte[items.length][];
            for (int i = 0; i < items.length; ++i) {
                // Always use base16.

                magicStrings[i] = Base16.decode(items[i]);
                if (magicStrings[i] == null) {
                    return null;
                }
            }
        }

        if (fields[4].length() > 0) {
            String[] items = StringUtil.split(fields[4], VALUE_SEPARATOR);

            // An odd count means a namespace without its local name.
            if (items.length % 2 != 0) {
                return null;
            }

            xmlNamePatterns = new String[items.length / 2][];

            for (int i = 0, j = 0; i < items.length; i += 2) {
                String namespaceName = items[i];
                String localName = items[i + 1];

                String[] item = new String[] {
                    unescapeField(namespaceName),
                    unescapeField(localName)
                };

                xmlNamePatterns[j++] = item;
            }
        }

        FileType ft = null;

        try {
            // The constructor validates and normalizes the parsed values again, just as for values
            // entered directly.
            ft = new FileType(description, mimeTypes, extensions,
                              magicStrings, xmlNamePatterns);
        } catch (IllegalArgumentException e) {
            ft = null;
        }

        return ft;
    }

    static final char FIELD_SEPARATOR = ':';
    static final char VALUE_SEPARATOR = ',';

    /**
     * Replaces ':' with "\072" and ',' with "\054" (the octal codes of 58 and 44). For example,
     * "a:b,c" becomes "a\072b\054c". Neither escape contains a separator, so the two replacements
     * can run in either order.
     */
    static String escapeField(String s) {
        final String ESC_FIELD_SEPARATOR = "\\072";
        final String ESC_VALUE_SEPARATOR = "\\054";

        // Octal notation:
        //   COMMA = \054
        //   COLON = \072

        if (s.indexOf(FIELD_SEPARATOR) >= 0) {
            s = StringUtil.replaceAll(s, String.valueOf(FIELD_SEPARATOR),
                                         ESC_FIELD_SEPARATOR);
        }

        if (s.indexOf(VALUE_SEPARATOR) >= 0) {
            s = StringUtil.replaceAll(s, String.valueOf(VALUE_SEPARATOR),
                                         ESC_VALUE_SEPARATOR);
        }

        return s;
    }

    /**
     * Reverses escapeField after a field or value has been split out.
     */
    static String unescapeField(String s) {
        final String ESC_FIELD_SEPARATOR = "\\072";
        final String ESC_VALUE_SEPARATOR = "\\054";
        
        if (s.indexOf(ESC_FIELD_SEPARATOR) >= 0) {
            s = StringUtil.replaceAll(s, ESC_FIELD_SEPARATOR,
                                         String.valueOf(FIELD_SEPARATOR));
        }

        if (s.indexOf(ESC_VALUE_SEPARATOR) >= 0) {
            s = StringUtil.replaceAll(s, ESC_VALUE_SEPARATOR,
                                         String.valueOf(VALUE_SEPARATOR));
        }

        return s;
    }
}
