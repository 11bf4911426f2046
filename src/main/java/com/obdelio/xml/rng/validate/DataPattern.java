/*
 * Matches text that parses as a given data type. Two such patterns are equal when their data types
 * are equal, and the pattern prints as the data type's label.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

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

    public Pattern textDeriv(String string, PrefixToNamespace p2n,
                             UnparsedEntities unparsedEntities,
                             Builder builder) {
        // A successful parse derives to the empty pattern and a DataFormatException derives to the
        // not-allowed pattern; the parsed value itself is not kept.
        try {
            dataType.parseData(string, p2n, unparsedEntities);
            return EmptyPattern.INSTANCE;
        } catch (DataFormatException e) {
            return NotAllowedPattern.INSTANCE;
        }
    }
}
