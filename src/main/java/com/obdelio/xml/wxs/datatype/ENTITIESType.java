/*
 * Built-in ENTITIES list type whose items are parsed by ENTITYType.BASE. It has a shared BASE
 * instance and the same deserialization hook as the other built-ins.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.name.NamespaceToPrefixes;

import java.io.ObjectStreamException;

/**
 * Secondary built-in datatype.<p>
 */
public class ENTITIESType extends ListType {
    protected ENTITIESType() {
        super(ENTITYType.BASE);

        // minLength facet
        facets |= 2;
        // Together with the flag set just above, this sets the list's minimum length to one item.
        minLength = 1;
    }

    private Object readResolve() throws ObjectStreamException {
        if (baseType == null) {
            return BASE;
        } else {
            return this;
        }
    }

    public String getDataTypeLabel(NamespaceToPrefixes ignored) {
        return "ENTITIES";
    }

    public static final ENTITIESType BASE = new ENTITIESType();
}
