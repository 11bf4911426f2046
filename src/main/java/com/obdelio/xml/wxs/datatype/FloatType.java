/*
 * Schema float type. doParse passes the lexical text to FloatValue.parseFloat, and the shared BASE
 * instance stands for the built-in type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * Primitive datatype.<p>
 *
 * @see FloatValue
 */
public class FloatType extends NonStringType {
    protected FloatType() {
    }

    /**
     * Deserialization hook: an instance with no baseType is replaced by BASE so the built-in float
     * type stays one object, while derived types are kept as read.
     */
    private Object readResolve() throws ObjectStreamException {
        if (baseType == null) {
            return BASE;
        } else {
            return this;
        }
    }

    public int getSupportedFacets() {
        return 1016;
    }

    protected Value doParse(String s, PrefixToNamespace ns,
        UnparsedEntities entities) throws InvalidDataException {

        return FloatValue.parseFloat(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes ignored) {
        return "float";
    }

    public static final FloatType BASE = new FloatType();
}
