/*
 * Schema duration type. doParse hands the lexical text to DurationValue.parseDuration, and the
 * shared BASE instance stands for the built-in type.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * Secondary primitive datatype.<p>
 *
 * @see DurationValue
 */
public class DurationType extends NonStringType {
    protected DurationType() {
    }

    /**
     * Deserialization hook: an instance with no baseType is replaced by BASE so the built-in type
     * stays one object, while derived types are kept as read.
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

        return DurationValue.parseDuration(s);
    }

    public String getDataTypeLabel(NamespaceToPrefixes ignored) {
        return "duration";
    }

    public static final DurationType BASE = new DurationType();
}
