package com.obdelio.xmleditext.mathml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * The MathML operator dictionary: the default spacing and properties of an
 * operator in each of its forms. It is loaded from resource
 * <tt>operators.txt</tt>, one entry a line:
 * <pre>operator form lspace rspace property*</pre>
 * where <i>form</i> is <tt>prefix</tt>, <tt>infix</tt> or <tt>postfix</tt>,
 * <i>lspace</i> and <i>rspace</i> are named-space codes (0 for none, 1 for
 * veryverythinmathspace ... 7 for veryverythickmathspace) and the properties
 * are among <tt>fence separator largeop hstretchy vstretchy symmetric accent
 * movablelimits</tt>. In the operator, <tt>\</tt><tt>uXXXX</tt> stands for a
 * character. Lines starting with <tt>#</tt> are comments.
 */
public final class OpDictionary implements Constants
{
    /**
     * These values also index FORMS and each entry array, so the three must keep the same order.
     */
    public static final int PREFIX = 0;
    public static final int INFIX = 1;
    public static final int POSTFIX = 2;

    private static final String[] FORMS = { "prefix", "infix", "postfix" };

    private static final String[] PROPERTIES = {
        "fence", "separator", "largeop", "hstretchy", "vstretchy",
        "symmetric", "accent", "movablelimits"
    };
    /**
     * Parallel to PROPERTIES: the property name at index i sets the flag at index i.
     */
    private static final short[] PROPERTY_FLAGS = {
        FENCE_FLAG, SEPARATOR_FLAG, LARGEOP_FLAG, STRETCH_X_FLAG,
        STRETCH_Y_FLAG, SYMMETRIC_FLAG, ACCENT_FLAG, MOVABLELIMITS_FLAG
    };

    /**
     * An entry of the dictionary.
     */
    public static final class Entry
    {
        /** Named-space codes, 0 to 7. */
        public final byte lspace;
        public final byte rspace;
        /** A combination of the operator flags of {@link Constants}. */
        public final short flags;

        public Entry(byte lspace, byte rspace, short flags)
        {
            this.lspace = lspace;
            this.rspace = rspace;
            this.flags = flags;
        }
    }

    // Operator -> entries indexed by form.
    private static HashMap<String, Entry[]> entries;

    private OpDictionary()
    {
    }

    /**
     * Returns the entry of operator <code>op</code> in form
     * <code>form</code> ({@link #PREFIX}, {@link #INFIX} or
     * {@link #POSTFIX}). When the dictionary has the operator in other forms
     * only, the first of infix, postfix and prefix it has is returned.
     * Returns null when the operator is not in the dictionary.
     */
    public static Entry get(String op, int form)
    {
        Entry[] forms = getEntries().get(op);
        if (forms == null) {
            return null;
        }

        // A form outside PREFIX..POSTFIX is not an error; it falls back like a missing form.
        if (form >= PREFIX && form <= POSTFIX && forms[form] != null) {
            return forms[form];
        }

        for (int f : new int[] { INFIX, POSTFIX, PREFIX }) {
            if (forms[f] != null) {
                return forms[f];
            }
        }
        // Not reached for a map built by load, which creates an array only when it stores an entry
        // in it.
        return null;
    }

    /**
     * Loads the dictionary once, on first use. When loading throws, entries stays null and the
     * next call tries again.
     */
    private static synchronized HashMap<String, Entry[]> getEntries()
    {
        if (entries == null) {
            InputStream in = OpDictionary.class.getResourceAsStream("operators.txt");
            if (in == null) {
                throw new IllegalStateException("resource operators.txt not found");
            }
            try {
                entries = load(new BufferedReader(new InputStreamReader(in, "UTF-8")));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read operators.txt: " + e);
            } finally {
                try {
                    in.close();
                } catch (IOException ignored) {}
            }
        }
        return entries;
    }

    /**
     * Reads a dictionary in the format described above.
     *
     * @exception IOException when a line is not a valid entry (the message
     * gives its number)
     */
    static HashMap<String, Entry[]> load(BufferedReader reader)
        throws IOException
    {
        HashMap<String, Entry[]> map = new HashMap<String, Entry[]>();

        String line;
        int lineNumber = 0;
        while ((line = reader.readLine()) != null) {
            ++lineNumber;
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            String[] fields = line.split("\\s+");
            // A short line or an unknown form gives -1, which forces lspace and rspace to -1. All
            // three cases then hit the same error, and form is a valid index at the store below.
            int form = (fields.length < 4) ? -1 : indexOf(FORMS, fields[1]);
            int lspace = (form < 0) ? -1 : spaceCode(fields[2]);
            int rspace = (form < 0) ? -1 : spaceCode(fields[3]);
            if (lspace < 0 || rspace < 0) {
                throw new IOException("line " + lineNumber + ": invalid entry \"" + 
                                      line + "\"");
            }

            short flags = 0;
            for (int i = 4; i < fields.length; ++i) {
                int p = indexOf(PROPERTIES, fields[i]);
                if (p < 0) {
                    throw new IOException("line " + lineNumber + 
                                          ": unknown property \"" + fields[i] + "\"");
                }
                flags |= PROPERTY_FLAGS[p];
            }

            String op = unescape(fields[0]);
            Entry[] forms = map.get(op);
            if (forms == null) {
                forms = new Entry[3];
                map.put(op, forms);
            }
            // A later line for the same operator and form replaces the earlier one.
            forms[form] = new Entry((byte) lspace, (byte) rspace, flags);
        }

        return map;
    }

    private static int indexOf(String[] list, String s)
    {
        for (int i = 0; i < list.length; ++i) {
            if (list[i].equals(s)) {
                return i;
            }
        }
        return -1;
    }

    private static int spaceCode(String s)
    {
        // Only a single digit 0 to 7 is accepted; "8" and "07" give -1.
        return (s.length() == 1 && s.charAt(0) >= '0' && s.charAt(0) <= '7') ? 
            s.charAt(0) - '0' : -1;
    }

    private static String unescape(String s)
    {
        StringBuilder buf = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '\\' && i + 6 <= s.length() && s.charAt(i + 1) == 'u') {
                buf.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                buf.append(c);
                ++i;
            }
        }
        return buf.toString();
    }
}
