/*
 * Built-in ENTITY type. A value must first parse as an NCName through the superclass and then name
 * an unparsed entity in the UnparsedEntities given to doParse; this dependence on document context
 * is why the type reports itself as context dependent.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

import java.io.ObjectStreamException;

/**
 * Secondary built-in datatype.<p>
 */
public class ENTITYType extends NCNameType {
    protected ENTITYType() {
    }

    private Object readResolve() throws ObjectStreamException {
        if (baseType == null) {
            return BASE;
        } else {
            return this;
        }
    }

    protected Value doParse(String s, PrefixToNamespace ns,
        UnparsedEntities entities) throws InvalidDataException {
         
        StringValue v = (StringValue) super.doParse(s, ns, entities);

        // With no entities supplied, every value is rejected, even a well-formed name. On success,
        // the value from the NCName parse is returned unchanged.
        if (entities != null && entities.isUnparsedEntity(s)) {
            return v;
        } else {
            throw new InvalidDataException("cvc-datatype-valid.1.2.1",
                Msg.msg("notAtUnparsedEntity", s));
        }
    }

    /**
     * Validity depends on the document's declared unparsed entities, not on the text alone.
     */
    public boolean isContextDependentDataType() {
        return true;
    }

    public String getDataTypeLabel(NamespaceToPrefixes ignored) {
        return "ENTITY";
    }

    public static final ENTITYType BASE = new ENTITYType();
}
