package com.obdelio.xml.validate;

/**
 * Attribute type.
 */
public interface AttributeType
{
    /**
     * Get the type of an attribute value represented as a data type.
     *
     * @return data type corresponding to the attribute type.
     */
    public DataType getAttributeDataType();

    /**
     * Get the default value of an attribute.
     *
     * @return default value of this attribute (null if there isn't any).
     */
    public Data getAttributeDefaultValue();

    /**
     * Get the fixed value of an attribute.
     *
     * @return fixed value of this attribute (null if there isn't any).
     */
    public Data getAttributeFixedValue();
}
