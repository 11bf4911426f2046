package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

final class DataPattern extends AnyDataPattern {
    public DataType dataType;

    public DataPattern(DataType dataType) {
        this.dataType = dataType;
    }

    DataPattern() {}

    public int hashCode() {
        return dataType.hashCode();
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof DataPattern) {
            DataPattern p = (DataPattern) o;
            return dataType.equals(p.dataType);
        }

        return false;
    }

    public void toString(int nIndent, NamespaceToPrefixes n2p,
                         StringBuffer buffer) {
        buffer.append(dataType.getDataTypeLabel(n2p));
    }

    /**
     * The derivative is the empty pattern, which is nullable, when the string parses, and
     * NotAllowed otherwise; no other outcome is possible.
     */
    public Pattern textDeriv(String string, PrefixToNamespace p2n,
                             UnparsedEntities unparsedEntities,
                             Builder builder) {
        try {
            dataType.parseData(string, p2n, unparsedEntities);
            return EmptyPattern.INSTANCE;
        } catch (DataFormatException e) {
            return NotAllowedPattern.INSTANCE;
        }
    }
}
