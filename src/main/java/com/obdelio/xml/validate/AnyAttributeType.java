package com.obdelio.xml.validate;

/**
 * Acts as an unconstrained attribute type.
 */
public final class AnyAttributeType implements AttributeType {

    /**
     * Stateless shared instance.
     */
    public static final AnyAttributeType INSTANCE = 
        new AnyAttributeType();

    /**
     * Returns AnyDataType.INSTANCE.
     */
    public DataType getAttributeDataType() {
        // Any attribute value is accepted and kept as its unchanged string.
        return AnyDataType.INSTANCE;
    }

    /**
     * Always returns null.
     */
    public Data getAttributeDefaultValue() {
        // No default exists, so an absent attribute stays absent.
        return null;
    }

    /**
     * Always returns null.
     */
    public Data getAttributeFixedValue() {
        // No fixed value, so every value is allowed.
        return null;
    }

}
