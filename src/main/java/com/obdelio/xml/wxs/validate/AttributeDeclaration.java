/*
 * Holds one attribute declaration's name, data type and default or fixed value, and checks a
 * lexical attribute value against it. The four-argument validate parses the text through the data
 * type. For a fixed declaration it then compares the parsed result with the stored value. On
 * either failure it records a cvc-attribute error in the supplied collector and returns null. The
 * three-argument form wraps this with its own collector, and the AttributeType methods expose the
 * same fields to generic validation code.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DataType;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.Value;

import java.io.Serializable;

public class AttributeDeclaration
    implements Serializable, AttributeType {

    public Name name;
    public DataType dataType;
    public Value defaultValue;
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

    public ValidationError validate(String valueLexic, Element current,
                                    Schema schema) {
        // A fresh collector makes getLast the error produced by this call alone; null comes back
        // when the value parses and matches any fixed value.
        ValidationErrors errors = new ValidationErrors();
        return (validate(valueLexic, current, schema, errors) == null) ?
            errors.getLast() : null;
    }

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

        // The comparison is between parsed Values, not lexical strings, so a fixed declaration
        // needs a non-null defaultValue or equals throws a NullPointerException.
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

    // interface com.obdelio.xml.validate.AttributeType ---

    public com.obdelio.xml.validate.DataType getAttributeDataType() {
        return dataType;
    }

    /**
     * The stored value is reported as a default whether or not it is fixed; getAttributeFixedValue
     * narrows it to fixed declarations only.
     */
    public Data getAttributeDefaultValue() {
        return defaultValue;
    }

    public Data getAttributeFixedValue() {
        return isFixedValue ? defaultValue : null;
    }
}
