package com.obdelio.xmledit.rng.doctype;

import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataFormatException;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.doctype.UnparsedEntities;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

/**
 * Pattern matching exactly one data value of one data type; text matches only if it parses to a
 * value equal to value.
 */
final class ValuePattern extends AnyDataPattern {
    public Data value;
    public DataType dataType;
    
    public ValuePattern(Data value, DataType dataType) {
        this.value = value;
        this.dataType = dataType;
    }
    
    ValuePattern() {}

    /**
     * Consistent with equals: both compare value and dataType.
     */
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

    /**
     * Derivative on text s: Empty when s parses to value, NotAllowed when it differs or fails to
     * parse.
     */
    public Pattern textDeriv(String s, PrefixToNamespace p2ns, 
                             UnparsedEntities entities, Builder builder) {
        Pattern pattern;
        
        try {
            Data data = dataType.parseData(s, p2ns, entities);
            pattern = value.equals(data) ? EmptyPattern.INSTANCE :
                      NotAllowedPattern.INSTANCE;
        } catch (DataFormatException e) {
            pattern = NotAllowedPattern.INSTANCE;
        }
        
        return pattern;
    }
}
