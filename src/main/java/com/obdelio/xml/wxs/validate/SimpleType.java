/*
 * Defines a simple schema type by pairing the inherited Type properties with a DataType that
 * parses strings, and validates either a bare string or an element's text content through that
 * DataType. The static ANY instance, built once when the class loads, is the root simple type.
 * setDataType must be called before any validate method, because those use dataType without a null
 * check. Deserialized named built-in types are swapped for their predefined instances, so ==
 * comparisons still hold.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.wxs.datatype.AnyStringType;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.InvalidTypeException;
import com.obdelio.xml.wxs.datatype.ListType;
import com.obdelio.xml.wxs.datatype.Restriction;
import com.obdelio.xml.wxs.datatype.UnionType;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.ObjectStreamException;
import java.util.Iterator;

public class SimpleType extends Type
{
    public static final Name XSD_ANY_SIMPLE_TYPE = 
	Name.get(Namespace.XSD, "anySimpleType");

    // AnySimpleType.
    private static final SimpleType createAnySimpleType()
    {
	SimpleType type = new SimpleType(XSD_ANY_SIMPLE_TYPE,
		ComplexType.ANY, RESTRICTION, false, 0, 0);
	DataType dt;

	Restriction schemaType = new Restriction(AnyStringType.BASE);
	try {
	    // setDataType accepts the result only if its getProperties() returns type, so the
	    // derivation must bind the new DataType to this instance.
	    dt = schemaType.derive(type);
	} catch (InvalidTypeException ex) {
	    ex.printStackTrace();
	    dt = null;
	}

	type.setDataType(dt);

	return type;
    }

    public static final SimpleType ANY = createAnySimpleType();

    // The properties of this DataType always point to _this_.
    private DataType dataType;

    public SimpleType(Name name, Type baseType, int derivationMethod,
		      boolean isAbstract, int prohibitedDerivations, 
		      int prohibitedSubstitutions)
    {
	super(name, baseType, derivationMethod, isAbstract, 
	      prohibitedDerivations, prohibitedSubstitutions);
    }

    public void setDataType(DataType dataType)
    {
	// Rejects null and any DataType bound to another type, which keeps dataType.getProperties() ==
	// this.
	if (dataType != null && dataType.getProperties() == this) {
	    this.dataType = dataType;
	} else {
	    throw new IllegalArgumentException("bad dataType " + dataType);
	}
    }

    // Resolve a deserialized built-in type to its predefined instance.
    private Object readResolve() throws ObjectStreamException
    {
	// Anonymous types are kept as read; a named type without a built-in match is also kept, so
	// only built-ins are replaced, which keeps == tests such as those in isValidDerivation
	// working.
	if (name == null) {
	    // Anonymous type.
	    return this;
	}

	Type type = BuiltInType.get(name); 
	if (type == null) {
	    type = this;
	}

	return type;
    }

    //

    public DataType getDataType()
    {
	return dataType;
    }

    public ValidationError validate(String string, Element context,
				    Schema schema)
    {
	ValidationErrors errors = new ValidationErrors();

	// The four-argument overload returns null only after appending one error, so the last error
	// belongs to this string; null here means valid.
	if (validate(string, context, schema, errors) == null) {
	    return errors.getLast();
	} else {
	    return null;
	}
    }

    public Value validate(String string, Element context, Schema schema, 
			  ValidationErrors errors)
    {
	try {
	    return dataType.valueOf(string, context);
	} catch (InvalidDataException ex) {
	    // Generic error.
	    errors.append(null, ex.getConstraint(), ex.getMessage());
	    return null;
	}
    }

    protected Object validate(Element elem, String valueConstraint,
			      boolean validateChildren, Schema schema,
			      ValidationErrors errors)
    {
	    // Returns the parsed Value, Type.VALID for a nilled element, or null after appending one
	    // error; checks run abstract, attributes, children, value, and the first failure stops.
	    if (isAbstract) {
		errors.append(elem, "cvc-type.2", 
			      com.obdelio.xml.wxs.validate.Msg.msg("typeIsAbstract"));
		return null;
	    }

	    // Case 3.1.1: the element must not have any attributes
	    // (apart from those in the XML Schema instance namespace).
	    if (elem.getAttributeCount() > 0) {
		Name nm;

		Iterator enm = elem.getAttributes();
		while (enm.hasNext()) {
		    Attribute attr = (Attribute) enm.next();
		    nm = attr.name;

		    // Names are compared with != against the shared xsi constants; any other attribute
		    // fails at once.
		    if (nm != Name.XSI_TYPE && nm != Name.XSI_NIL &&
			nm != Name.XSI_SCHEMA_LOCATION && 
			nm != Name.XSI_NO_NAMESPACE_SCHEMA_LOCATION) {

			errors.append(elem, "cvc-type.3.1.1", 
				      com.obdelio.xml.wxs.validate.Msg.msg("elementHasAttributes"));
			return null;
		    }
		}
	    }

	    //

	    // Case 3.1.2: the element must <em>not</em> have children
	    // elements.

	    StringBuffer value = null;

	    for (Node child = elem.getFirstChild();
		 child != null; child = child.getNextSibling()) {
		// Text chunks are joined in document order; comments and processing instructions are
		// skipped, and any other node kind fails.
		switch (child.getType()) {
		case TEXT:
		    // Text.
		    if (value == null) {
			value = new StringBuffer();
		    }

		    value.append(((Text) child).getTextChars());
		    break;

		case COMMENT:
		case PROCESSING_INSTRUCTION:
		    // Ignored node types.
		    break;

		default:
		    errors.append(elem, "cvc-type.3.1.2", 
			com.obdelio.xml.wxs.validate.Msg.msg("elementHasChildElements"));
		    return null;
		}
	    }

	    // Tested after the structure checks, so a nilled element with child elements still fails,
	    // while its value is never parsed.
	    if (Type.isNilled(elem)) {
		return Type.VALID;
	    }

	    //

	    // Case 3.1.3: if the element has text node children, their
	    // concatenated value must be in the lexical space of the
	    // simpleType. Otherwise the value constraint, if any, is used.

	    String string;

	    // Missing or empty text falls back to valueConstraint, which is null through
	    // Type.validate, then to ""; e.g. <a/> with constraint "5" is parsed as "5".
	    if (value == null || value.length() == 0) {
		string = (valueConstraint != null)? valueConstraint : "";
	    } else {
		string = value.toString();
	    }

	    try {
		return dataType.valueOf(string, elem);
	    } catch (InvalidDataException ex) {
		errors.append(elem, "cvc-type.3.1.3", 
			com.obdelio.xml.wxs.validate.Msg.msg("elementContainsInvalidData",
			     ex.getMessage(), ex.getConstraint()));
		return null;
	    }
    }

    public boolean isValidDerivation(Type base, int subsetMask)
    {
	if (this == base) {
	    return true;
	}

	Type baseType = this.baseType;

	// Each step here is treated as a restriction, so excluding RESTRICTION in subsetMask or having
	// it prohibited by the base type fails before the chain is climbed.
	if ((subsetMask & Type.RESTRICTION) != 0 ||
	    (baseType.getProhibitedDerivations() & Type.RESTRICTION) != 0) {
	    return false;
	}

	if (baseType == base) {
	    return true;
	}

	if (baseType != ComplexType.ANY &&
	    baseType.isValidDerivation(base, subsetMask)) {
	    return true;
	}

	//

	DataType dt = getDataType();

	if ((dt instanceof ListType || dt instanceof UnionType) &&
	    base == ANY) {
	    return true;
	}

	dt = base.getDataType();

	// Against a union base, this type is valid if it derives from any member type, found through
	// each member's properties.
	if (dt instanceof UnionType) {
	    UnionType union = (UnionType) dt;
	    DataType[] memberTypes = union.getMemberTypes();

	    for (int i = 0; i < memberTypes.length; ++i) {
		SimpleType simpleType = 
		    (SimpleType) memberTypes[i].getProperties();
		
		if (isValidDerivation(simpleType, subsetMask)) {
		    return true;
		}
	    }

	    return false;
	} else {
	    return false;
	}
    }
}
