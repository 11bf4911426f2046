package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.validate.UnparsedEntities;

import java.io.Serializable;

/**
 * Base of all W3C XML Schema simple types: a primitive or derived type, described by the facets
 * it sets.
 * <p>
 * Facets are identified by bit masks: 1 = length, 2 = minLength, 4 = maxLength, 8 = pattern,
 * 16 = enumeration, 32 = whiteSpace, 64 = maxInclusive, 128 = maxExclusive, 256 = minExclusive,
 * 512 = minInclusive, 1024 = totalDigits, 2048 = fractionDigits. {@link #facets} holds the
 * facets a type has, {@link #fixedFacets} the ones a further restriction may not change.
 * <p>
 * A type is derived from another one with a {@link Restriction}, which copies the base type,
 * sets facets on the copy and links the copy to its base type.
 */
public abstract class DataType
    implements com.obdelio.xml.validate.DataType, Cloneable, Serializable
{
    /**
     * Values of the whiteSpace facet, in the order of the <code>whiteSpace</code> field: 0 =
     * preserve, 1 = replace, 2 = collapse.
     */
    public enum WhiteSpace
    {
        PRESERVE, REPLACE, COLLAPSE
    }

    /**
     * The type this one is derived from by restriction; null for a primitive type (or a list or
     * union type built directly).
     */
    protected DataType baseType;

    protected int facets;
    protected int fixedFacets;

    protected int length;
    protected int minLength;
    protected int maxLength;
    protected Pattern[] pattern;
    protected Value[] enumeration;
    protected int whiteSpace;
    protected Value maxInclusive;
    protected Value maxExclusive;
    protected Value minExclusive;
    protected Value minInclusive;
    protected int totalDigits;
    protected int fractionDigits;

    /**
     * Anything the creator of a derived type attaches to it (the schema loader attaches the
     * simple type definition).
     */
    protected Object properties;

    /**
     * The names of the facets, in the order of their masks in {@link #facetMasks}.
     */
    public static final String[] facetNames = {
        "length", "minLength", "maxLength", "pattern", "enumeration", "whiteSpace",
        "maxInclusive", "maxExclusive", "minExclusive", "minInclusive", "totalDigits",
        "fractionDigits"
    };

    public static final int[] facetMasks = {
        1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048
    };

    private static final String[] WHITE_SPACE_NAMES = {
        "preserve", "replace", "collapse"
    };

    protected DataType()
    {
    }

    /**
     * Returns the schema name of a facet, e.g. "pattern" for 8.
     */
    public static String getFacetName(int facet)
    {
        for (int i = 0; i < facetMasks.length; ++i) {
            if (facet == facetMasks[i]) {
                return facetNames[i];
            }
        }
        throw new IllegalArgumentException("invalid facet " + facet);
    }

    /**
     * Returns the schema name of a whiteSpace value, e.g. "collapse".
     */
    public static String getWhiteSpaceName(WhiteSpace whiteSpace)
    {
        return WHITE_SPACE_NAMES[whiteSpace.ordinal()];
    }

    /**
     * Returns a shallow copy of this type, of the same class.
     */
    DataType copy()
    {
        try {
            return (DataType) clone();
        } catch (CloneNotSupportedException cannotHappen) {
            throw new InternalError(cannotHappen.toString());
        }
    }

    // -----------------------------------------------------------------------
    // Facets
    // -----------------------------------------------------------------------

    /**
     * Returns the mask of the facets which may be set on this type.
     */
    public abstract int getSupportedFacets();

    /**
     * Checks the facets of a type just derived from its base type. Does nothing by default.
     */
    public void checkFacets()
        throws InvalidTypeException
    {
    }

    public boolean hasFacet(int facet)
    {
        return (facets & facet) != 0;
    }

    public boolean isFixedFacet(int facet)
    {
        return (fixedFacets & facet) != 0;
    }

    public DataType getBaseType()
    {
        return baseType;
    }

    /**
     * Returns the type from which this type is derived, directly or not, and which is derived
     * from no other type. Returns this type if it is not derived.
     */
    public DataType getRootType()
    {
        DataType type = this;
        while (type.baseType != null) {
            type = type.baseType;
        }
        return type;
    }

    public Object getProperties()
    {
        return properties;
    }

    public int getLength()
    {
        return length;
    }

    public int getMinLength()
    {
        return minLength;
    }

    public int getMaxLength()
    {
        return maxLength;
    }

    public Pattern[] getPattern()
    {
        return pattern;
    }

    public Value[] getEnumeration()
    {
        return enumeration;
    }

    public WhiteSpace getWhiteSpace()
    {
        return WhiteSpace.values()[whiteSpace];
    }

    public Value getMaxInclusive()
    {
        return maxInclusive;
    }

    public Value getMaxExclusive()
    {
        return maxExclusive;
    }

    public Value getMinExclusive()
    {
        return minExclusive;
    }

    public Value getMinInclusive()
    {
        return minInclusive;
    }

    public int getTotalDigits()
    {
        return totalDigits;
    }

    public int getFractionDigits()
    {
        return fractionDigits;
    }

    // -----------------------------------------------------------------------
    // Parsing
    // -----------------------------------------------------------------------

    /**
     * Parses a string, the whiteSpace facet being already applied to it, without checking the
     * facets.
     */
    protected abstract Value doParse(String s, PrefixToNamespace prefixToNamespace,
                                     UnparsedEntities unparsedEntities)
        throws InvalidDataException;

    /**
     * Parses a string, the whiteSpace facet being already applied to it (as for the items of a
     * list), and checks the value against the facets of this type.
     */
    public Value parse(String s, PrefixToNamespace prefixToNamespace,
                       UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        Value value = doParse(s, prefixToNamespace, unparsedEntities);
        checkValue(s, value);
        return value;
    }

    /**
     * Applies the whiteSpace facet to a string, parses it and checks the value against the
     * facets of this type.
     *
     * @param prefixToNamespace maps the prefixes of QName values. May be null.
     * @param unparsedEntities the unparsed entities ENTITY values must name. May be null, in
     * which case no ENTITY value is valid.
     */
    public Value valueOf(String s, PrefixToNamespace prefixToNamespace,
                         UnparsedEntities unparsedEntities)
        throws InvalidDataException
    {
        return parse(normalizeWhiteSpace(s), prefixToNamespace, unparsedEntities);
    }

    /**
     * Same as {@link #valueOf(String, PrefixToNamespace, UnparsedEntities)}, any name being
     * accepted as the name of an unparsed entity. Used to check the values found in a document,
     * whose prefixes are mapped by the element containing them.
     */
    public Value valueOf(String s, PrefixToNamespace prefixToNamespace)
        throws InvalidDataException
    {
        return valueOf(s, prefixToNamespace, UncheckedUnparsedEntities.INSTANCE);
    }

    /**
     * Same as <code>valueOf(s, null, null)</code>: for types whose values do not depend on a
     * context.
     */
    public Value valueOf(String s)
        throws InvalidDataException
    {
        return valueOf(s, null, null);
    }

    private void checkValue(String s, Value value)
        throws InvalidDataException
    {
        if (facets == 0) {
            return;
        }

        int len;
        if ((facets & 7) != 0 && (len = value.length()) >= 0) {
            if ((facets & 1) != 0 && len != length) {
                throw new InvalidDataException("cvc-length-valid",
                    Msg.msg("lengthFacetViolated", s, Integer.toString(length)));
            }
            if ((facets & 2) != 0 && len < minLength) {
                throw new InvalidDataException("cvc-minLength-valid",
                    Msg.msg("minLengthFacetViolated", s, Integer.toString(minLength)));
            }
            if ((facets & 4) != 0 && len > maxLength) {
                throw new InvalidDataException("cvc-maxLength-valid",
                    Msg.msg("maxLengthFacetViolated", s, Integer.toString(maxLength)));
            }
        }

        if ((facets & 8) != 0) {
            // Patterns added by successive restrictions must all match.
            for (int i = 0; i < pattern.length; ++i) {
                if (!pattern[i].matches(s)) {
                    throw new InvalidDataException("cvc-pattern-valid",
                        Msg.msg("patternFacetViolated", s, pattern[i].toString()));
                }
            }
        }

        if ((facets & 16) != 0) {
            boolean found = false;
            for (int i = 0; i < enumeration.length; ++i) {
                if (enumeration[i].equals(value)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                throw new InvalidDataException("cvc-enumeration-valid",
                    Msg.msg("enumerationFacetViolated", s));
            }
        }

        // An indeterminate comparison (e.g. a dateTime without timezone compared with one
        // having a timezone) fails the bound.
        if ((facets & 64) != 0 && !value.isLE(maxInclusive)) {
            throw new InvalidDataException("cvc-maxInclusive-valid",
                Msg.msg("maxInclusiveFacetViolated", s, maxInclusive.toString()));
        }
        if ((facets & 128) != 0 && !value.isLT(maxExclusive)) {
            throw new InvalidDataException("cvc-maxExclusive-valid",
                Msg.msg("maxExclusiveFacetViolated", s, maxExclusive.toString()));
        }
        if ((facets & 256) != 0 && !value.isGT(minExclusive)) {
            throw new InvalidDataException("cvc-minExclusive-valid",
                Msg.msg("minExclusiveFacetViolated", s, minExclusive.toString()));
        }
        if ((facets & 512) != 0 && !value.isGE(minInclusive)) {
            throw new InvalidDataException("cvc-minInclusive-valid",
                Msg.msg("minInclusiveFacetViolated", s, minInclusive.toString()));
        }

        int digits;
        if ((facets & 1024) != 0 && (digits = value.totalDigits()) >= 0
            && digits > totalDigits) {
            throw new InvalidDataException("cvc-totalDigits-valid",
                Msg.msg("totalDigitsFacetViolated", s, Integer.toString(totalDigits)));
        }
        if ((facets & 2048) != 0 && (digits = value.fractionDigits()) >= 0
            && digits > fractionDigits) {
            throw new InvalidDataException("cvc-fractionDigits-valid",
                Msg.msg("fractionDigitsFacetViolated", s,
                        Integer.toString(fractionDigits)));
        }
    }

    // -----------------------------------------------------------------------
    // com.obdelio.xml.validate.DataType
    // -----------------------------------------------------------------------

    public String normalizeWhiteSpace(String s)
    {
        switch (whiteSpace) {
        case 1:
            return XMLText.replaceWhiteSpace(s);
        case 2:
            return XMLText.collapseWhiteSpace(s);
        default:
            return s;
        }
    }

    public Data parseData(String s, PrefixToNamespace prefixToNamespace,
                          UnparsedEntities unparsedEntities)
        throws DataFormatException
    {
        try {
            return valueOf(s, prefixToNamespace, unparsedEntities);
        } catch (InvalidDataException e) {
            throw new DataFormatException(e.getMessage(), e);
        }
    }

    public boolean isContextDependentDataType()
    {
        return false;
    }

    /**
     * Returns the values of the enumeration facet, or null if this type has no such facet.
     */
    public Data[] getEnumeratedValues()
    {
        return ((facets & 16) != 0) ? enumeration : null;
    }

    // -----------------------------------------------------------------------
    // Object
    // -----------------------------------------------------------------------

    /**
     * Hash code of what {@link #sameRootType} compares.
     */
    protected int rootTypeHashCode()
    {
        return getRootType().getClass().getName().hashCode();
    }

    /**
     * Tests whether this type and the specified type are derived from the same type.
     */
    protected boolean sameRootType(DataType type)
    {
        return getRootType() == type.getRootType();
    }

    public int hashCode()
    {
        return rootTypeHashCode() ^ facets;
    }

    /**
     * Two types are equal when they are derived from the same type and have the same facets,
     * with equal values.
     */
    public boolean equals(Object other)
    {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        DataType type = (DataType) other;
        if (type.facets != facets || !sameRootType(type)) {
            return false;
        }

        return ((facets & 1) == 0 || length == type.length)
            && ((facets & 2) == 0 || minLength == type.minLength)
            && ((facets & 4) == 0 || maxLength == type.maxLength)
            && ((facets & 8) == 0 || java.util.Arrays.equals(pattern, type.pattern))
            && ((facets & 16) == 0 || java.util.Arrays.equals(enumeration, type.enumeration))
            && ((facets & 32) == 0 || whiteSpace == type.whiteSpace)
            && ((facets & 64) == 0 || maxInclusive.equals(type.maxInclusive))
            && ((facets & 128) == 0 || maxExclusive.equals(type.maxExclusive))
            && ((facets & 256) == 0 || minExclusive.equals(type.minExclusive))
            && ((facets & 512) == 0 || minInclusive.equals(type.minInclusive))
            && ((facets & 1024) == 0 || totalDigits == type.totalDigits)
            && ((facets & 2048) == 0 || fractionDigits == type.fractionDigits);
    }
}
