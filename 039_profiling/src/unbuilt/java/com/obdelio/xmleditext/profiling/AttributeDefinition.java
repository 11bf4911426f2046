package com.obdelio.xmleditext.profiling;

import com.obdelio.util.PropertySet;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Definition of an attribute appearing in a [ProfileSet].
 * <p>
 * See [ProfileSet] for details.
 * </p>
 */
public final class AttributeDefinition extends PropertySet
    implements Comparable<AttributeDefinition>
{
    /** Attribute qualified name. */
    public final Name name;

    /**
     * Allowed attribute value(s). Typically, just one allowed value is
     * specified.
     */
    public final String values[];

    /**
     * Corresponding style(s) to apply to paragraphs and/or characters whose
     * this attribute is active.
     *
     * <p>For example:<pre>
     * background-color: #cccccc; text-decoration: line-through</pre></p>
     */
    public final String styles[];

    /**
     * Character used to separate multiple associated values in an actual
     * attribute value. '\0' means only one associated value is allowed.
     * Space (' ') character means that multiple associated values must be
     * separated by space characters.
     */
    public char separator;

    /** Immutable "null" object. */
    public final static AttributeDefinition[] EMPTY_LIST =
        new AttributeDefinition[0];

    // ---------------------------------------------------------------------
    // Package private
    // ---------------------------------------------------------------------

    /**
     * Creates a new attribute definition.
     *
     * @param name attribute name.
     * @param values allowed attribute value(s).
     * @param styles corresponding style(s).
     * @param separator separator character.
     */
    // values and styles arrays must have the same dimension as they are "linked"
    // together. Elements of these arrays are sorted simultaneously by value.
    public AttributeDefinition(
        Name name, String values[], String styles[], char separator)
    {
        // The arrays passed in are sorted in place and kept, not copied, so the caller's arrays
        // are reordered too. styles must be at least as long as values.
        int n = values.length;

        if(n > 1) {
            // Values and styles are paired up before sorting so that each style still follows its
            // value. Sorting values alone would attach styles to the wrong values.
            String pairs[][] = new String[n][];
            for(int i=0; i<n; ++i) {
                pairs[i] = new String[] {values[i], styles[i]};
            }

            // The sort is stable and compares values only, so duplicate values keep their original
            // relative order.
            Arrays.sort(pairs, stringPairCompare);

            for(int i=0; i<n; ++i) {
                String pair[] = pairs[i];
                values[i] = pair[0];
                styles[i] = pair[1];
            }
        }

        this.name = name;
        this.values = values;
        this.styles = styles;
        this.separator = separator;
    }

    /** See Comparable. */
    public int compareTo(AttributeDefinition a)
    {
        // Ordering is by name only, which is what AttributeDefinitions relies on to keep its array
        // sorted by attribute name.
        return this.name.compareTo(a.name);
    }

    // ---------------------------------------------------------------------

    /**
     * Checks whether this definition of an attribute allows the specified
     * attribute value.
     *
     * @param attrValue an attribute value.
     * @return True if this definition allows this attribute value.
     */
    public boolean checkValue(String attrValue)
    {
        String withValues[];

        // How the actual value is split depends on separator. '\0' takes the whole trimmed value
        // as one token, ' ' splits on XML whitespace, and any other character splits on that
        // character.
        switch(separator) {
        case '\0':
            withValues = new String[] {attrValue.trim()};
            break;

        case ' ':
            withValues = XMLText.splitList(attrValue);
            break;

        default:
            withValues = StringUtil.split(attrValue, separator);
            break;
        }

        // Every token must match an allowed value exactly, case-sensitively. A single unknown
        // token rejects the whole value.
        for(String withValue : withValues) {
            boolean allowed = false;

            for(String allowedValue : this.values) {
                if(withValue.equals(allowedValue)) {
                    allowed = true;
                    break;
                }
            }

            if(!allowed) {
                return false;
            }
        }

        // Also reached when splitting yields no tokens, so a value that splits to nothing is
        // accepted.
        return true;
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    private static final class StringPairCompare
        implements Comparator<String[]>
    {
        public StringPairCompare()
        {
        }

        public int compare(String pair1[], String pair2[])
        {
            // Only the value part of each pair is compared, so ties between equal values leave
            // their styles in input order.
            return pair1[0].compareTo(pair2[0]);
        }
    }

    private static final StringPairCompare stringPairCompare =
        new StringPairCompare();
}
