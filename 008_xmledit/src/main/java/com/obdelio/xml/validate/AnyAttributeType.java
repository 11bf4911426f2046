package com.obdelio.xml.validate;

/**
 * Acts as an unconstrained attribute type.
 */
public final class UnconstrainedAttributeType implements AttributeType {

    /**
     * Stateless shared instance.
     */
    public static final UnconstrainedAttributeType INSTANCE = 
        new UnconstrainedAttributeType();

    /**
     * Returns UnconstrainedDataType.INSTANCE.
     */
    public DataType getAttributeDataType() {
        // Any attribute value is accepted and kept as its unchanged string.
        return UnconstrainedDataType.INSTANCE;
    }

    /**
     * Always returns null.
     */
    public Data getAttributeDefaultValue() {
        return null;
    }

    /**
     * Always returns null.
     */
    public Data getAttributeFixedValue() {
        return null;
    }

}
