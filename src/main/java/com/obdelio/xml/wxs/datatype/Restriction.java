/*
 * Builds a derived datatype. The constructor takes a working copy of a base type and links it back
 * to that base. Each setter checks one facet value against the base's facets and records it with
 * setFacet. derive then runs the cross-facet checks and hands the copy over. Setters must be
 * called before derive, and derive succeeds only once. The base type's fields are read here but
 * never written. Each facet is one bit in facets and fixedFacets: 1 length, 2 minLength, 4
 * maxLength, 8 pattern, 16 enumeration, 32 whiteSpace, 64 maxInclusive, 128 maxExclusive, 256
 * minExclusive, 512 minInclusive, 1024 totalDigits, 2048 fractionDigits.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.PrefixToNamespace;

/**
 * Facility for deriving data types by restriction.
 */
public class Restriction
{
    /**
     * Working copy that the setters modify; derive returns it and sets this field to null.
     */
    private DataType type;
    
    /**
     * Facets are written to the copy, never to baseType; the baseType link is what every setter
     * reads to compare a new value against inherited facets.
     */
    public Restriction(DataType baseType)
    {
	// Do not check facets.

	this.type = baseType.copy();
	type.baseType = baseType;
    }

    public DataType getBaseType()
    {
	return type.baseType;
    }

    // -----------------------------------------------------------------------

    public void setLength(int length, boolean fixed) throws InvalidTypeException
    {
	if (length < 0)
	    throw new IllegalArgumentException("negative length");

	DataType base = type.baseType;
	// A base that already has length forces the same value: with base length 5, setLength(6)
	// throws and setLength(5) passes. No separate fixed check is needed because any change is
	// rejected.
	if ((base.facets & 1) != 0 && length != base.length) {
	    throw new InvalidTypeException("length-valid-restriction",
		Msg.msg("badLengthFacet"));
	}
	
	// setFacet runs first, so an unsupported facet throws before length is written.
	setFacet(type, 1, fixed);
	type.length = length;
    }

    /**
     * Rejects a facet bit that getSupportedFacets does not list; for example, with 63 as QNameType
     * returns, totalDigits (1024) throws cos-applicable-facets. The bit goes into fixedFacets only
     * when fixed is true, and that is what later restrictions of this type test.
     */
    private static void setFacet(DataType type, int facet, boolean fixed)
	throws InvalidTypeException
    {
	if ((type.getSupportedFacets() & facet) == 0) {
	    throw new InvalidTypeException("cos-applicable-facets",
		Msg.msg("unsupportedFacet", DataType.getFacetName(facet)));
	}
	
	type.facets |= facet;
	if (fixed)
	    type.fixedFacets |= facet;
    }
    
    public void setMinLength(int minLength, boolean fixed)
	throws InvalidTypeException
    {
	if (minLength < 0)
	    throw new IllegalArgumentException("negative minLength");

	DataType base = type.baseType;
	// minLength may only grow: base minLength 3 rejects 2 and accepts 3 or more, while a fixed
	// base minLength 3 accepts only 3.
	if ((base.facets & 2) != 0) {
	    if ((base.fixedFacets & 2) != 0) {
		if (minLength != base.minLength) {
		    throw new InvalidTypeException("x-minLength-valid-restriction",
			Msg.msg("fixedFacet", "minLength"));
		}
	    }
	    
	    if (minLength < base.minLength) {
		throw new InvalidTypeException("minLength-valid-restriction",
		    Msg.msg("badMinLengthFacet"));
	    }
	}
	
	setFacet(type, 2, fixed);
	type.minLength = minLength;
    }
    
    public void setMaxLength(int maxLength, boolean fixed)
	throws InvalidTypeException
    {
	if (maxLength < 0)
	    throw new IllegalArgumentException("negative maxLength");
	
	DataType base = type.baseType;
	// maxLength may only shrink: base maxLength 10 rejects 11, and a fixed 10 rejects 9 as well.
	if ((base.facets & 4) != 0) {
	    if ((base.fixedFacets & 4) != 0) {
		if (maxLength != base.maxLength) {
		    throw new InvalidTypeException("x-maxLength-valid-restriction",
			Msg.msg("fixedFacet", "maxLength"));
		}
	    }
	    
	    if (maxLength > base.maxLength) {
		throw new InvalidTypeException("maxLength-valid-restriction",
		    Msg.msg("badMaxLengthFacet"));
	    }
	}
	
	setFacet(type, 4, fixed);
	type.maxLength = maxLength;
    }
    
    public void setPattern(Pattern pattern) throws InvalidTypeException
    {
	// pattern is never fixed, so setFacet only checks support and sets bit 8.
	setFacet(type, 8, false);
	
	// Patterns inherited from the base type are kept.
	DataType base = type.baseType;
	// The array is rebuilt from the base's patterns on each call, so base patterns keep their
	// order with the new one last. A second call on the same restriction replaces the first call's
	// pattern instead of adding to it.
	if ((base.facets & 8) != 0) {
	    type.pattern = new Pattern[base.pattern.length + 1];
	    System.arraycopy(base.pattern, 0, type.pattern, 0,
		base.pattern.length);
	    type.pattern[base.pattern.length] = pattern;
	} else {
	    type.pattern = new Pattern[] {pattern};
	}
    }
    
    public void setEnumeration(String[] enumeration,
	PrefixToNamespace prefixToNS, UnparsedEntities ents)
	throws InvalidDataException, InvalidTypeException
    {
	// Each literal is parsed with the base type, so one invalid literal throws
	// InvalidDataException before the facet is recorded. The bound setters use the root type
	// instead.
	Value[] array = new Value[enumeration.length];
	DataType base = type.baseType;
	for (int i = 0; i < enumeration.length; ++i) {
	    array[i] = base.valueOf(enumeration[i], prefixToNS, ents);
	}

	setEnumeration(array);
    }

    public void setEnumeration(Value[] enumeration) throws InvalidTypeException
    {
	setFacet(type, 16, false);
	// The array is stored as passed in, without copying, replacing the field's previous value.
	type.enumeration = enumeration;
    }
    
    public void setWhiteSpace(int whiteSpace, boolean fixed)
	throws InvalidTypeException
    {
	// Codes outside 0..2 are a caller error and throw IllegalArgumentException rather than
	// InvalidTypeException.
	if (whiteSpace < 0 || whiteSpace > 2) {
	    throw new IllegalArgumentException("invalid whiteSpace");
	}

	DataType base = type.baseType;
	if ((base.facets & 0x20) != 0) {
	    if ((base.fixedFacets & 0x20) != 0) {
		if (whiteSpace != base.whiteSpace) {
		    throw new InvalidTypeException("x-whiteSpace-valid-restriction",
			Msg.msg("fixedFacet", "whiteSpace"));
		}
	    }

	    // 0 = preserve, 1 = replace, 2 = collapse.
	    boolean bad = false;
	    // whiteSpace may only get stricter: base replace (1) rejects preserve (0), base collapse
	    // (2) rejects 0 and 1, and base preserve (0) accepts any value. For example, base 2 with a
	    // new value of 1 sets bad.
	    switch (base.whiteSpace) {
		case 1:
		    if (whiteSpace == 0) {
			bad = true;
		    }
		    break;
		case 2:
		    switch (whiteSpace) {
			case 0:
			case 1:
			    bad = true;
			    break;
			default:
			    break;
		    }
		    break;
		default:
		    break;
	    }

	    if (bad) {
		throw new InvalidTypeException("whiteSpace-valid-restriction",
		    Msg.msg("badWhiteSpaceFacet"));
	    }
	}

	// ------
	
	setFacet(type, 32, fixed);
	type.whiteSpace = whiteSpace;
    }
    
    public void setMaxInclusive(String value, PrefixToNamespace prefixToNS,
	UnparsedEntities ents, boolean fixed)
	throws InvalidDataException, InvalidTypeException
    {
	// Parses with the root type, not the base, so the literal only needs the root's lexical form;
	// the Value overload then checks it against the base's bounds.
	DataType rootType = type.getRootType();
	setMaxInclusive(rootType.valueOf(value, prefixToNS, ents), fixed);
    }

    public void setMaxInclusive(Value value, boolean fixed)
	throws InvalidTypeException
    {
	// The new bound is checked against each bound the base has. For example, base maxInclusive 100
	// rejects 150 (.1), base maxExclusive 100 rejects 100 (.2), base minInclusive 10 rejects 9
	// (.3), and base minExclusive 10 rejects 10 (.4).
	DataType base = type.baseType;
	
	if ((base.facets & 0x40) != 0) {
	    if ((base.fixedFacets & 0x40) != 0) {
		if (!value.equals(base.maxInclusive)) {
		    throw new InvalidTypeException("x-maxInclusive-valid-restriction",
			Msg.msg("fixedFacet", "maxInclusive"));
		}
	    }

	    if (!value.isLE(base.maxInclusive)) {
		throw new InvalidTypeException("maxInclusive-valid-restriction.1",
		    Msg.msg("maxInclusiveGTParentMaxInclusive"));
	    }
	}

	if ((base.facets & 0x80) != 0) {
	    if (!value.isLT(base.maxExclusive)) {
		throw new InvalidTypeException("maxInclusive-valid-restriction.2",
		    Msg.msg("maxInclusiveGEParentMaxExclusive"));
	    }
	}

	if ((base.facets & 0x200) != 0) {
	    if (!value.isGE(base.minInclusive)) {
		throw new InvalidTypeException("maxInclusive-valid-restriction.3",
		    Msg.msg("maxInclusiveLTParentMinInclusive"));
	    }
	}

	if ((base.facets & 0x100) != 0) {
	    if (!value.isGT(base.minExclusive)) {
		throw new InvalidTypeException("maxInclusive-valid-restriction.4",
		    Msg.msg("maxInclusiveLEParentMinExclusive"));
	    }
	}
	    
	// ------
	
	setFacet(type, 64, fixed);
	type.maxInclusive = value;
    }
	
    public void setMaxExclusive(String value, PrefixToNamespace prefixToNS,
	UnparsedEntities ents, boolean fixed)
	throws InvalidDataException, InvalidTypeException
    {
	DataType rootType = type.getRootType();
	setMaxExclusive(rootType.valueOf(value, prefixToNS, ents), fixed);
    }

    public void setMaxExclusive(Value value, boolean fixed)
	throws InvalidTypeException
    {
	// maxExclusive may be at most the base maxExclusive and at most the base maxInclusive, so base
	// maxInclusive 100 accepts maxExclusive 100. It must exceed any base lower bound, so base
	// minInclusive 10 rejects 10.
	DataType base = type.baseType;
	
	if ((base.facets & 0x80) != 0) {
	    if ((base.fixedFacets & 0x80) != 0) {
		if (!value.equals(base.maxExclusive)) {
		    throw new InvalidTypeException("x-maxExclusive-valid-restriction",
			Msg.msg("fixedFacet", "maxExclusive"));
		}
	    }

	    if ((base.facets & 0x80) != 0) {
		if (!value.isLE(base.maxExclusive)) {
		    throw new InvalidTypeException("maxExclusive-valid-restriction.1",
			Msg.msg("maxExclusiveGTParentMaxExclusive"));
		}
	    }
	}

	if ((base.facets & 0x40) != 0) {
	    if (!value.isLE(base.maxInclusive)) {
		throw new InvalidTypeException("maxExclusive-valid-restriction.2",
		    Msg.msg("maxExclusiveGTParentMaxInclusive"));
	    }
	}

	if ((base.facets & 0x200) != 0) {
	    if (!value.isGT(base.minInclusive)) {
		throw new InvalidTypeException("maxExclusive-valid-restriction.3",
		    Msg.msg("maxExclusiveLEParentMinInclusive"));
	    }
	}

	if ((base.facets & 0x100) != 0) {
	    if (!value.isGT(base.minExclusive)) {
		throw new InvalidTypeException("maxExclusive-valid-restriction.4",
		    Msg.msg("maxExclusiveLEParentMinExclusive"));
	    }
	}

	// ------
	
	setFacet(type, 128, fixed);
	type.maxExclusive = value;
    }
	
    public void setMinExclusive(String value, PrefixToNamespace prefixToNS,
	UnparsedEntities ents, boolean fixed)
	throws InvalidDataException, InvalidTypeException
    {
	DataType rootType = type.getRootType();
	setMinExclusive(rootType.valueOf(value, prefixToNS, ents), fixed);
    }

    public void setMinExclusive(Value value, boolean fixed)
	throws InvalidTypeException
    {
	// minExclusive must be at least the base minExclusive, at most the base maxInclusive, at least
	// the base minInclusive and below the base maxExclusive. For example, base minInclusive 10
	// accepts minExclusive 10, and base maxExclusive 50 rejects 50.
	DataType base = type.baseType;
	
	if ((base.facets & 0x100) != 0) {
	    if ((base.fixedFacets & 0x100) != 0) {
		if (!value.equals(base.minExclusive)) {
		    throw new InvalidTypeException("x-minExclusive-valid-restriction",
			Msg.msg("fixedFacet", "minExclusive"));
		}
	    }

	    if ((base.facets & 0x100) != 0) {
		if (!value.isGE(base.minExclusive)) {
		    throw new InvalidTypeException("minExclusive-valid-restriction.1",
			Msg.msg("minExclusiveLTParentMinExclusive"));
		}
	    }
	}

	if ((base.facets & 0x40) != 0) {
	    if (!value.isLE(base.maxInclusive)) {
		throw new InvalidTypeException("minExclusive-valid-restriction.2",
		    Msg.msg("minExclusiveGTParentMaxInclusive"));
	    }
	}

	if ((base.facets & 0x200) != 0) {
	    if (!value.isGE(base.minInclusive)) {
		throw new InvalidTypeException("minExclusive-valid-restriction.3",
		    Msg.msg("minExclusiveLTParentMinInclusive"));
	    }
	}

	if ((base.facets & 0x80) != 0) {
	    if (!value.isLT(base.maxExclusive)) {
		throw new InvalidTypeException("minExclusive-valid-restriction.4",
		    Msg.msg("minExclusiveGEParentMaxExclusive"));
	    }
	}

	// ------
	
	setFacet(type, 256, fixed);
	type.minExclusive = value;
    }
	
    public void setMinInclusive(String value, PrefixToNamespace prefixToNS,
	UnparsedEntities ents, boolean fixed)
	throws InvalidDataException, InvalidTypeException
    {
	DataType rootType = type.getRootType();
	setMinInclusive(rootType.valueOf(value, prefixToNS, ents), fixed);
    }

    public void setMinInclusive(Value value, boolean fixed)
	throws InvalidTypeException
    {
	// minInclusive must be at least the base minInclusive, at most the base maxInclusive, above
	// the base minExclusive and below the base maxExclusive. For example, base minExclusive 10
	// rejects 10.
	DataType base = type.baseType;
	
	if ((base.facets & 0x200) != 0) {
	    if ((base.fixedFacets & 0x200) != 0) {
		if (!value.equals(base.minInclusive)) {
		    throw new InvalidTypeException("x-minInclusive-valid-restriction",
			Msg.msg("fixedFacet", "minInclusive"));
		}
	    }

	    if ((base.facets & 0x200) != 0) {
		if (!value.isGE(base.minInclusive)) {
		    throw new InvalidTypeException("minInclusive-valid-restriction.1",
			Msg.msg("minInclusiveLTParentMinInclusive"));
		}
	    }
	}

	if ((base.facets & 0x40) != 0) {
	    if (!value.isLE(base.maxInclusive)) {
		throw new InvalidTypeException("minInclusive-valid-restriction.2",
		    Msg.msg("minInclusiveGTParentMaxInclusive"));
	    }
	}

	if ((base.facets & 0x100) != 0) {
	    if (!value.isGT(base.minExclusive)) {
		throw new InvalidTypeException("minInclusive-valid-restriction.3",
		    Msg.msg("minInclusiveLEParentMinExclusive"));
	    }
	}

	if ((base.facets & 0x80) != 0) {
	    if (!value.isLT(base.maxExclusive)) {
		throw new InvalidTypeException("minInclusive-valid-restriction.4",
		    Msg.msg("minInclusiveGEParentMaxExclusive"));
	    }
	}

	// ------
	
	setFacet(type, 512, fixed);
	type.minInclusive = value;
    }
	
    public void setTotalDigits(int totalDigits, boolean fixed)
	throws InvalidTypeException
    {
	// Zero is rejected as well as negatives, unlike the length and fractionDigits setters.
	if (totalDigits <= 0)
	    throw new IllegalArgumentException("negative or null totalDigits");
	
	DataType base = type.baseType;
	if ((base.facets & 0x400) != 0) {
	    if ((base.fixedFacets & 0x400) != 0) {
		if (totalDigits != base.totalDigits) {
		    throw new InvalidTypeException("x-totalDigits-valid-restriction",
			Msg.msg("fixedFacet", "totalDigits"));
		}
	    }

	    if (totalDigits > base.totalDigits) {
		throw new InvalidTypeException("totalDigits-valid-restriction",
		    Msg.msg("badTotalDigitsFacet"));
	    }
	}
	
	setFacet(type, 1024, fixed);
	type.totalDigits = totalDigits;
    }
    
    public void setFractionDigits(int fractionDigits, boolean fixed)
	throws InvalidTypeException
    {
	if (fractionDigits < 0)
	    throw new IllegalArgumentException("negative fractionDigits");

	DataType base = type.baseType;
	// fractionDigits may only decrease, and must stay equal when the base fixes it.
	if ((base.facets & 0x800) != 0) {
	    // For a ShortType base, whose constructor fixes fractionDigits at 0, setFractionDigits(2)
	    // fails here with x-fractionDigits-valid-restriction.
	    if ((base.fixedFacets & 0x800) != 0 &&
		fractionDigits != base.fractionDigits) {
		throw new InvalidTypeException("x-fractionDigits-valid-restriction",
		    Msg.msg("fixedFacet", "fractionDigits"));
	    }

	    if (fractionDigits > base.fractionDigits) {
		throw new InvalidTypeException("fractionDigits-valid-restriction",
		    Msg.msg("badFractionDigitsFacet"));
	    }
	}

	setFacet(type, 2048, fixed);
	type.fractionDigits = fractionDigits;
    }

    // -----------------------------------------------------------------------

    public DataType derive() throws InvalidTypeException
    {
	return derive(null);
    }
    
    public DataType derive(Object properties) throws InvalidTypeException
    {
	// The static check of relations between facets runs first, then the type's own checkFacets. If
	// either throws, this.type has not yet been cleared, so the restriction can still be adjusted
	// and derived again.
	checkFacets(this.type);

	this.type.checkFacets();
	
	DataType type = this.type;
	this.type = null; // this restriction can no longer be used
	type.properties = properties;
	
	return type;
    }

    /**
     * Checks facets against each other on the type being derived, using every bit in type.facets,
     * whether it was set by a setter here or was already on the copy.
     */
    private static
    void checkFacets(DataType type) throws InvalidTypeException
    {
	// length excludes minLength and maxLength: length 5 together with minLength 2 throws.
	if ((type.facets & 1) != 0) {
	    if ((type.facets & 2) != 0 || 
		(type.facets & 4) != 0) {
		throw new InvalidTypeException("length-minLength-maxLength",
		    Msg.msg("lengthMinLengthBothSpecified"));
	    }
	}

	if ((type.facets & 2) != 0 &&
	    (type.facets & 4) != 0) {
	    // Equal bounds pass: minLength 4 with maxLength 4 allows only length 4.
	    if (type.minLength > type.maxLength) {
		throw new InvalidTypeException("minLength-less-than-equal-to-maxLength",
		    Msg.msg("minLengthGreaterThanMaxLength"));
	    }
	}

	// ------
	
	if ((type.facets & 0x200) != 0 &&
	    (type.facets & 0x100) != 0) {
	    // Having both lower-bound kinds is rejected outright, without comparing their values.
	    throw new InvalidTypeException("minInclusive-minExclusive",
		Msg.msg("minInclusiveMinExclusiveBothSpecified"));
	}

	if ((type.facets & 0x40) != 0 &&
	    (type.facets & 0x80) != 0) {
	    throw new InvalidTypeException("maxInclusive-maxExclusive",
		Msg.msg("maxInclusiveMaxExclusiveBothSpecified"));
	}

	// compareTo returns -1 (less), 0 (equal), 1 (greater).
	int rel;
	if ((type.facets & 0x200) != 0 &&
	    (type.facets & 0x40) != 0) {
	    // compareTo can return -2 for values that are not comparable, as ShortValue does for a
	    // non-numeric value, and that result also fails the -1-or-0 test below.
	    rel = type.minInclusive.compareTo(type.maxInclusive);
	    if (rel != -1 && rel != 0) {
		throw new InvalidTypeException("minInclusive-less-than-equal-to-maxInclusive",
		    Msg.msg("minInclusiveNotLEMaxInclusive"));
	    }
	}

	if ((type.facets & 0x100) != 0 &&
	    (type.facets & 0x80) != 0) {
	    rel = type.minExclusive.compareTo(type.maxExclusive);
	    if (rel != -1 && rel != 0) {
		throw new InvalidTypeException("minExclusive-less-than-equal-to-maxExclusive",
		    Msg.msg("minExclusiveNotLEMaxExclusive"));
	    }
	}

	if ((type.facets & 0x100) != 0 &&
	    (type.facets & 0x40) != 0) {
	    rel = type.minExclusive.compareTo(type.maxInclusive);
	    // This test is strict: minExclusive 5 with maxInclusive 5 gives rel 0 and throws, since no
	    // value is both above 5 and at most 5.
	    if (rel != -1) {
		throw new InvalidTypeException("minExclusive-less-than-maxInclusive",
		    Msg.msg("minExclusiveNotLTMaxInclusive"));
	    }
	}

	if ((type.facets & 0x200) != 0 &&
	    (type.facets & 0x80) != 0) {
	    rel = type.minInclusive.compareTo(type.maxExclusive);
	    if (rel != -1) {
		throw new InvalidTypeException("minInclusive-less-than-maxExclusive",
		    Msg.msg("minInclusiveNotLTMaxExclusive"));
	    }
	}

	if ((type.facets & 0x400) != 0 &&
	    (type.facets & 0x800) != 0) {
	    // For example, totalDigits 3 with fractionDigits 4 throws, while 3 and 3 pass.
	    if (type.fractionDigits > type.totalDigits) {
		throw new InvalidTypeException("fractionDigits-totalDigits",
		    Msg.msg("fractionDigitsGreaterThanTotalDigits"));
	    }
	}
    }
}
