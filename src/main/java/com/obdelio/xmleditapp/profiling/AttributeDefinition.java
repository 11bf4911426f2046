/*
 * Describes the values allowed for one named attribute, each value paired with a style, and checks
 * whether an attribute value uses only those values. The constructor sorts the values and keeps
 * each style beside its value. The separator decides how a value is split into tokens before
 * checking. Definitions are ordered by name so that AttributeDefinitions can sort them.
 */
package com.obdelio.xmleditapp.profiling;

import com.obdelio.util.PropertySet;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;

import java.util.Comparator;

public final class AttributeDefinition extends PropertySet
	implements Comparable<AttributeDefinition>
{
    public AttributeDefinition(Name name, String[] values, String[] styles,
            char separator)
    {
        final int len = values.length;

        // Sorts values and styles together by value, in place, so the caller's arrays are
        // reordered. Styles must be at least as long as values. For example, values {"b","a"} with
        // styles {"s2","s1"} become {"a","b"} and {"s1","s2"}.
        if (len > 1) {
            String[][] vs = new String[len][];
            for (int i = 0; i < len; ++i) {
                vs[i] = new String[] {values[i], styles[i]};
            }
            // Arrays.sort on objects is stable, so duplicate values keep their original order and
            // stay paired with their own styles.
            java.util.Arrays.sort(vs, stringPairCompare);

            for (int i = 0; i < len; ++i) {
                String[] v = vs[i];
                values[i] = v[0];
                styles[i] = v[1];
            }
        }

        this.name = name;
        this.values = values;
        this.styles = styles;
        this.separator = separator;
    }

    public int compareTo(AttributeDefinition ad)
    {
	return name.compareTo(ad.name);
    }

    public boolean checkValue(String value)
    {
        String[] vs;

        // Separator 0 means the whole trimmed value is one token. 32 (space) splits it as an XML
        // whitespace list. Any other character splits on that character.
        switch (separator) {
        case 0:
            vs = new String[] {value.trim()};
            break;
        case 32:
            vs = XMLText.splitList(value);
            break;
        default:
            vs = StringUtil.split(value, separator);
            break;
        }

        // Every token must exactly equal one defined value, found by a case-sensitive linear scan.
        // For example, with values {"a","b"} and separator ',', "a,c" fails at "c". If splitting
        // yields no tokens, the result is true.
        for (String v : vs) {
            boolean found = false;
            for (String vd : values) {
                if (v.equals(vd)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                return false;
            }
        }

        return true;
    }

    // Fields...

    public final Name name;

    public final String[] values;

    public final String[] styles;

    /**
     * Unlike the other fields, this one is not final and can be reassigned after construction.
     */
    public char separator;

    // Private...

    private static final class StringPairCompare
	implements Comparator<String[]>
    {
	public int compare(String[] pair1, String[] pair2)
	{
	    return pair1[0].compareTo(pair2[0]);
	}
    }

    /**
     * A shared comparator that orders pairs by their first element, the value, only.
     */
    private static final StringPairCompare stringPairCompare =
	new StringPairCompare();

    // Static ...

    public final static AttributeDefinition[] EMPTY_LIST = {};
}
