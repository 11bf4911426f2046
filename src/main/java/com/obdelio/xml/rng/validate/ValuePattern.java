/*
 * Pattern matching a text that the data type parses to a value equal to the stored one. Equality
 * and hashing combine the value and the data type, and printing writes the type label followed by
 * the quoted, formatted value.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataFormatException;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.validate.UnparsedEntities;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;

final class ValuePattern extends AnyDataPattern {
    public Data value;
    public DataType dataType;
    
    public ValuePattern(Data value, DataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }
    
    /**
     * Fields stay null until they are assigned elsewhere.
     */
    ValuePattern() {}

    public int hashCode() {
        return value.hashCode() ^ dataType.hashCode();
    }
    
    public void toString(int nestingLevel, 
                         NamespaceToPrefixes nstoprefixes, 
                         StringBuffer buf) {
        buf.append(dataType.getDataTypeLabel(nstoprefixes));
        buf.append(" \"");
        buf.append(value.formatData(nstoprefixes));
        buf.append('"');
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ValuePattern) {
            ValuePattern that = (ValuePattern) obj;

            return this.value.equals(that.value) && 
                   this.dataType.equals(that.dataType);
        } else {
            return false;
        }
    }

    public Pattern textDeriv(String s, PrefixToNamespace p2ns, 
                             UnparsedEntities entities, Builder builder) {
        Pattern pattern;
        
        try {
            // The text is parsed with the caller's prefix mapping and unparsed entities, so the
            // comparison is between parsed Data, not strings; a match leaves EmptyPattern.
            Data data = dataType.parseData(s, p2ns, entities);
            pattern = value.equals(data) ? EmptyPattern.INSTANCE :
                      NotAllowedPattern.INSTANCE;
        } catch (DataFormatException e) {
            pattern = NotAllowedPattern.INSTANCE;
        }
        
        return pattern;
    }
}
