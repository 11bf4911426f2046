/*
 * Attribute pattern built from a name class and a content pattern. Plain text content gets the
 * string base data type, and any other content gets its type from initDataType. An optional
 * annotation string is parsed into a default value. equals and hashCode both combine the name
 * class, the pattern by identity and the annotation, so they agree with each other. The
 * attributeDeriv methods match an attribute either by field identity or by name, and the name
 * match consults an ambiguity map. scan records in attributeFieldToRequired whether the field must
 * be present.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UncheckedUnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.wxs.datatype.StringType;

import java.util.IdentityHashMap;

/**
 * This field has the pattern "attribute nameClass { pattern }".
 */
final class AttributeField extends FieldBase implements AttributeType
{
    public Data defaultValue;

    public AttributeField(NameClassBase nameClass,
			   Pattern pattern, String defaultValueAnnotation,
			   Builder builder)
    {
	super(nameClass, pattern, builder);
	this.defaultValueAnnotation = defaultValueAnnotation;

	if (pattern == TextPattern.INSTANCE) {
	    dataType = StringType.BASE;
	} else
	    initDataType();

        if (defaultValueAnnotation != null) {
            try {
                // The value is parsed with no element context. A DataFormatException is swallowed
                // and leaves defaultValue null, so an unparsable annotation simply gives no
                // default.
                defaultValue = dataType.parseData(defaultValueAnnotation,
                                                  null /*element*/,
                                                  UncheckedUnparsedEntities.INSTANCE);
            } catch (DataFormatException ee) {
            }
        }
    }

    public int hashCode()
    {
	// The pattern is hashed by identity to match the == test in equals. The annotation is mixed in
	// only when present.
	int hash = nameClass.hashCode() ^ System.identityHashCode(pattern);

        if (defaultValueAnnotation != null) {
            hash ^= defaultValueAnnotation.hashCode();
        }

	return hash;
    }

    public boolean equals(Object obj)
    {
	if (obj != null && obj instanceof AttributeField) {
	    AttributeField field = (AttributeField)obj;
	    // The annotations match when both are null or when both are equal strings.
	    return nameClass.equals(field.nameClass) &&
		pattern == field.pattern &&
                ((defaultValueAnnotation == null &&
                  field.defaultValueAnnotation == null) ||
                 (defaultValueAnnotation != null &&
                  defaultValueAnnotation.equals(field.defaultValueAnnotation)));
	}
	return false;
    }

    public void toString(int indent, NamespaceToPrefixes namespaces, 
			 StringBuffer buf)
    {
	buf.append("attribute ");
	nameClass.toLabel(true, namespaces, buf);
	buf.append(" {");

	// A negative indent keeps the output on one line. Otherwise the body goes on its own line,
	// indented two more, and the closing brace returns to indent; with indent 0 the output is
	// "attribute name {", a newline, the body indented by 2, a newline, then "}".
	if (indent >= 0) {
	    buf.append('\n');
	    indent(indent + 2, buf);
	}

	pattern.toString((indent >= 0) ? indent + 2 : -1, namespaces, buf);

	if (indent >= 0) {
	    buf.append('\n');
	    indent(indent, buf);
	}

	buf.append("}");
    }

    public Pattern attributeDeriv(AttributeField field, Builder builder)
    {
	// Only the identical field object derives to empty. An equal but distinct field is rejected.
	if (field == this)
	    return EmptyPattern.INSTANCE;
	else
	    return NotAllowedPattern.INSTANCE;
    }

    /**
     * On a name match, matchingField[0] receives this field as an out value.
     */
    public Pattern attributeDeriv(Attribute attribute,
                                  IdentityHashMap ambiguities,
                                  FieldBase[] matchingField,
                                  Builder builder)
    {
	if (nameClass.containsName(attribute.name)) {
	    if (ambiguities != null) {
		// A FALSE entry rejects this field outright. A TRUE entry also requires the attribute
		// value to equal fixedValue. No entry, or a null map, accepts any value on a name match.
		Object b = ambiguities.get(this);
		if (b == Boolean.FALSE)
		    return NotAllowedPattern.INSTANCE;

		if (b == Boolean.TRUE) {
                    Data data = null;
                    try {
                        data = dataType.parseData(attribute.value, attribute.element, UncheckedUnparsedEntities.INSTANCE);
                    } catch (DataFormatException ex) {}

		    // If parsing fails, data stays null, and null is what gets compared with fixedValue.
		    if (!this.fixedValue.equals(data))
			return NotAllowedPattern.INSTANCE;
		}
	    }
	    // Out parameter for the caller, written only on a successful match.
	    matchingField[0] = this;
	    return EmptyPattern.INSTANCE;
	} else
	    return NotAllowedPattern.INSTANCE;
    }

    // Pattern."private" hereafter.

    protected int scan(PatternStack path, IdentityHashMap attributeFieldToRequired,
		       IdentityHashMap childElementFields)
    {
	boolean start = true;
	// start stays true only when no ChoicePattern appears anywhere on the current path.
	for (int i = path.size - 1; i >= 0; --i) {
	    if (path.list[i] instanceof ChoicePattern) {
		start = false;
		break;
	    }
	}

	Boolean b = (Boolean)attributeFieldToRequired.get(this);
	// Once the field is recorded as TRUE it stays TRUE. For example, if it is first reached under
	// a choice it is recorded FALSE, and a later visit outside any choice turns it TRUE.
	boolean end = ((b != null && b.booleanValue()) || start);
	attributeFieldToRequired.put(this, end ? Boolean.TRUE : Boolean.FALSE);

	return 0;
    }

    protected AttributeField findAttributeField()
    {
	return this;
    }

    protected Pattern simplify(Builder builder)
    {
	return EmptyPattern.INSTANCE;
    }

    protected int getComplexity(final boolean resolvePattern)
    {
	// A single name scores 100 plus the length of its local part, so "id" scores 102. Every other
	// name class scores 1100.
	int score = 100;
	if (nameClass instanceof SingleNameClass) {
	    SingleNameClass snc = (SingleNameClass)nameClass;
	    score += snc.name.localPart.length();
	} else
	    score += 1000;
	return score;
    }

    protected boolean expand(int flags, ItemList list)
    {
	// The field is added only when bit 1 of flags is set. The method returns true either way.
	if ((flags & 1) != 0) {
	    list.add(this);
	}
	return true;
    }

    // Implementation of AttributeType.

    public DataType getAttributeDataType()
    {
        return dataType;
    }

    public Data getAttributeFixedValue()
    {
        return fixedValue;
    }

    public Data getAttributeDefaultValue()
    {
        return defaultValue;
    }

    // AttributeField "private".

    String defaultValueAnnotation;

    AttributeField()
    {
    }
}
