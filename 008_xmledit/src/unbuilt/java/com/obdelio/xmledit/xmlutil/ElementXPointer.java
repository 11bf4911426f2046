/*
 * Parses and prints element XPointers in two forms: a bare name, or element(...) scheme data made
 * of an optional name followed by slash-separated positive child positions. parse picks the form
 * and hands the scheme data to parseElementSchemeData, which checks it and builds the instance.
 * toString writes the same two forms back, and bad input yields null rather than an exception.
 */
package com.obdelio.xmledit.xmlutil;

import com.obdelio.xmledit.util.StringUtil;

public final class ElementXPointer {
    public static ElementXPointer parse(String xpointer) {
        // Without a parenthesis the whole string is a shorthand pointer and must be a name, e.g.
        // "intro" gives id "intro" and no steps.
        if (xpointer.indexOf('(') < 0) {
            if (!XMLUtil.isName(xpointer)) {
                return null;
            }

            return new ElementXPointer(xpointer);
        }

        final String SCHEME = "element(";

        int beg = xpointer.indexOf(SCHEME);
        if (beg < 0) {
            return null;
        }
        // The data ends at the first ')' after the scheme, so in "element(/1/3)" the data is
        // "/1/3"; any text after that ')' is ignored.
        int end = xpointer.indexOf(')', beg);
        if (end < 0) {
            return null;
        }

        beg += SCHEME.length();

        return parseElementSchemeData(xpointer.substring(beg, end));
    }

    private final static ElementXPointer parseElementSchemeData(String data) {
        String[] s = StringUtil.split(data, '/');
        int n = s.length;

        String id = null;
        int[] descendant = new int[n];
        int descendantLen = 0;

        for (int i = 0; i < n; ++i) {
            String d = s[i];

            if (i == 0) {
                if (d.length() > 0) {
                    id = d;

                    if (!XMLUtil.isName(id)) {
                        return null;
                    }
                }
            } else {
                int num;

                try {
                    num = Integer.parseInt(d);
                } catch (NumberFormatException e) {
                    // A non-number becomes -1, so the test below rejects it along with zero and
                    // negatives, since positions count from 1.
                    num = -1;
                }

                if (num <= 0) {
                    return null;
                } else {
                    descendant[descendantLen++] = num;
                }
            }
        }

        if (id == null && descendantLen == 0) {
            return null;
        } else {
            int[] tmp = new int[descendantLen];
            System.arraycopy(descendant, 0, tmp, 0, descendantLen);

            return new ElementXPointer(id, tmp);
        }
    }

    private String id;
    private int[] descendant;

    public ElementXPointer(String id) {
        this(id, null);
    }

    public ElementXPointer(String id, int[] descendant) {
        this.id = id;
        this.descendant = (descendant == null) ? new int[0] : descendant;
    }

    public String getId() {
        return id;
    }

    public int[] getDescendant() {
        return descendant;
    }

    public boolean isRootElement() {
        // Matches only element(/1), the pointer to the document's root element.
        return id == null && descendant.length == 1 && descendant[0] == 1;
    }

    public String toString() {
        if (descendant.length == 0) {
            return id;
        }

        StringBuffer b = new StringBuffer();
        b.append("element(");
        if (id != null) {
            b.append(id);
        }
        for (int i = 0; i < descendant.length; ++i) {
            b.append('/');
            b.append(Integer.toString(descendant[i]));
        }
        b.append(')');

        return b.toString();
    }
}
