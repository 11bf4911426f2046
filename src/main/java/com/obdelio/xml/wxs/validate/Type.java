/*
 * Base of all schema types: it holds the name, base type, derivation method, abstract flag and
 * prohibition masks, and drives element validation. The public validate overloads funnel into the
 * protected abstract validate with a null value constraint, which subclasses implement to append
 * errors and return null on failure or a non-null result on success.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;

import java.io.Serializable;

public abstract class Type implements Serializable
{
    // Return type of Type.validate() if the XML document being
    // validated is valid.
    public static final Object VALID = new Object();

    /**
     * Bit flags, so several can be or-ed into the prohibition masks and into the subsetMask of
     * isValidDerivation.
     */
    public static final int EXTENSION = 1;
    public static final int RESTRICTION = 2;
    public static final int LIST = 4;
    public static final int UNION = 8;

    //

    //! The name of this type. Null for anonymous types.
    protected Name name;

    protected Type baseType;

    //! One of EXTENSION, RESTRICTION, LIST, UNION or 0 if not defined.
    protected byte derivationMethod;

    protected boolean isAbstract;

    //! Either zero or a combination of EXTENSION, RESTRICTION, etc.
    protected byte prohibitedDerivations;

    //! Either zero or a combination of EXTENSION, RESTRICTION, etc.
    protected byte prohibitedSubstitutions;

    //

    protected Type(Name name, Type baseType, int derivationMethod, 
		   boolean isAbstract, int prohibitedDerivations,
		   int prohibitedSubstitutions)
    {
	this.name = name;
	this.baseType = baseType;
	// Masks are stored as bytes; the four flags combined reach at most 15, within byte range.
	this.derivationMethod = (byte) derivationMethod;
	this.isAbstract = isAbstract;
	this.prohibitedDerivations = (byte) prohibitedDerivations;
	this.prohibitedSubstitutions = (byte) prohibitedSubstitutions;
    }

    //

    public Type getBaseType()
    {
	return baseType;
    }

    public int getDerivationMethod()
    {
	return derivationMethod;
    }

    public Name getName()
    {
	return name;
    }

    public boolean isAbstract()
    {
	return isAbstract;
    }

    public int getProhibitedDerivations()
    {
	return prohibitedDerivations;
    }

    public int getProhibitedSubstitutions()
    {
	return prohibitedSubstitutions;
    }

    //

    public abstract DataType getDataType();

    public ValidationError[] validate(Element elem, boolean validateChildren, 
				      Schema schema)
    {
	ValidationErrors errors = new ValidationErrors();
	validate(elem, validateChildren, schema, errors);

	// Collects every error appended during validation; an element with no errors yields the shared
	// empty NO_ERRORS array.
	return errors.toArray();
    }

    public Object validate(Element elem, boolean validateChildren, Schema schema, 
			   ValidationErrors errors)
    {
	return validate(elem, null, validateChildren, schema, errors);
    }

    //

    protected abstract Object validate(Element elem, String valueConstraint,
				       boolean validateChildren, Schema schema,
				       ValidationErrors errors);

    protected static final boolean isNilled(Element elem)
    {
	String value = elem.getAttribute(Name.XSI_NIL);
	if (value == null) {
	    return false;
	}

	value = value.trim();

	// Only the trimmed values "1" and "true" count as nilled; "0", "false", a missing attribute or
	// any other text do not.
	return (value.equals("1") || value.equals("true"));
    }

    //

    public abstract boolean isValidDerivation(Type base, int subsetMask);
}
