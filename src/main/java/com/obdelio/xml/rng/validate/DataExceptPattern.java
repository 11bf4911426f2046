/*
 * Matches text that parses as the data type and is not matched by the except pattern. Equality and
 * hashing use the data type by value and the except pattern by identity.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

final class DataExceptPattern extends AnyDataPattern {
    public DataType dataType;
    public Pattern pattern;

    public DataExceptPattern(DataType dataType, Pattern pattern) {
        this.dataType = dataType;
        this.pattern = pattern;
    }

    DataExceptPattern() {}

    public int hashCode() {
        // Uses the identity hash of the except pattern to agree with equals, which compares the
        // patterns with ==.
        return dataType.hashCode() ^ System.identityHashCode(pattern);
    }

    public void toString(int nIndent, NamespaceToPrefixes n2p,
                         StringBuffer buffer) {
        // Prints "(label - except)". The except part goes on a new line, one level deeper, unless
        // nIndent is negative.
        buffer.append('(');
        buffer.append(dataType.getDataTypeLabel(n2p));
        buffer.append(" - ");

        if (nIndent >= 0) {
            buffer.append('\n');
            Pattern.indent(nIndent + 1, buffer);
        }

        pattern.toString(nIndent >= 0 ? nIndent + 1 : -1, n2p, buffer);

        buffer.append(')');
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof DataExceptPattern) {
            DataExceptPattern p = (DataExceptPattern) o;

            return dataType.equals(p.dataType) &&
                pattern == p.pattern;
        }

        return false;
    }

    public Pattern textDeriv(String string, PrefixToNamespace p2n,
                             UnparsedEntities unparsedEntities,
                             Builder builder) {
        boolean one;

        // A parse failure gives NotAllowed without deriving the except pattern at all. After a
        // successful parse, the text is accepted only if the except pattern's derivative for the
        // same text is not nullable, that is, only if the except pattern rejects it.
        try {
            dataType.parseData(string, p2n, unparsedEntities);
            one = true;
        } catch (DataFormatException e) {
            one = false;
        }

        if (one && !pattern.textDeriv(string, p2n, unparsedEntities, builder).nullable) {
            return EmptyPattern.INSTANCE;
        } else {
            return NotAllowedPattern.INSTANCE;
        }
    }
}
