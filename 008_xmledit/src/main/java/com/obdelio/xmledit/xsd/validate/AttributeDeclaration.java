package com.obdelio.xmledit.xsd.validate;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xsd.datatype.DataType;
import com.obdelio.xmledit.xsd.datatype.InvalidDataException;
import com.obdelio.xmledit.xsd.datatype.Value;

import java.io.Serializable;

public class AttributeDeclaration
    implements Serializable, AttributeType {

    private Name name;
    private DataType dataType;
    private Value defaultValue;
    private boolean isFixedValue;

    public AttributeDeclaration(
        Name name, DataType dataType,
        Value defaultValue, boolean isFixedValue)
    {
        this.name = name;
        this.dataType = dataType;
        this.defaultValue = defaultValue;
        this.isFixedValue = isFixedValue;
    }

    public Name getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Value getDefaultValue() {
        return defaultValue;
    }

    public boolean isFixedValue() {
        return isFixedValue;
    }

    /**
     * Returns the last recorded error when the value is rejected, or null when it is valid.
     */
    public ValidationError validate(String valueLexic, Element current,
                                    Schema schema) {
        ValidationErrors errors = new ValidationErrors();
        return (validate(valueLexic, current, schema, errors) == null) ?
            errors.getLast() : null;
    }

    /**
     * Parses valueLexic with the declared data type, then checks it against the fixed value;
     * failures are appended to errors and make this return null.
     */
    public Value validate(String valueLexic, Element current, Schema schema,
                          ValidationErrors errors) {
        Value value;
        try {
            value = dataType.valueOf(valueLexic, current);
        } catch (InvalidDataException e) {
            errors.append(
                null, "cvc-attribute.3",
                Msg.msg(
                    "attributeHasInvalidValue",
                    name.format(true, current), valueLexic, e.getMessage(),
                    e.getConstraint()));
            return null;
        }

        // A fixed value is held in defaultValue, so a fixed attribute is expected to have a
        // non-null default.
        if (isFixedValue && !defaultValue.equals(value)) {
            errors.append(
                null, "cvc-attribute.4",
                Msg.msg(
                    "attributeDifferentFromFixedValue",
                    name.format(true, current), value, defaultValue));

            return null;
        }

        return value;
    }

    // interface com.obdelio.xmledit.doctype.AttributeType ---

    public com.obdelio.xmledit.doctype.DataType getAttributeDataType() {
        return dataType;
    }

    public Data getAttributeDefaultValue() {
        return defaultValue;
    }

    public Data getAttributeFixedValue() {
        // Fixed and default values share one field; the flag decides which accessor exposes it.
        return isFixedValue ? defaultValue : null;
    }
}
