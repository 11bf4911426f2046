package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

/**
 * A {@linkplain com.obdelio.xmledit.cmd.RecordableCommand recordable command}
 * that, unlike {@link com.obdelio.xmleditapp.cmd.table.ResizeTableTemplate},
 * works also with the DocBook CALS table model.
 */
public class ResizeCALSTableTemplate extends ResizeTableTemplate {
    public ResizeCALSTableTemplate() {
    }
    
    // doExecute
    //-------------------------------------------------------------- 
    
    @Override
    protected boolean resizeTable(Element table, Name[] cellNames,
        int[] oldTableSize, int[] newTableSize) {
        // Rows and cells are resized first; "cols" is only touched when something was actually
        // resized.
        boolean status = super.resizeTable(table,
            cellNames, oldTableSize, newTableSize);
        if (status == false) {
            return false;
        }
        
        // In a CALS table, attribute "cols" must be manually made to
        // match the number of columns.
        
        // "May" exist more than one "tgroup" in the table.
        
        Name colsAttr = Name.get(Namespace.NONE, "cols");
                    
        // newTableSize[1] has already been clamped to at least 1 by the superclass, so "cols" is
        // never "0".
        String cols = Integer.toString(newTableSize[1]);
            
        // Only direct children of the table are scanned, so every "tgroup" found there gets the
        // same column count.
        for (Node n = table.getFirstChild(); n != null;
            n = n.getNextSibling()) {
            if (n.getType() != Node.Type.ELEMENT) {
                continue;
            }
                
            Element e = (Element) n;
            
            if ("tgroup".equals(e.getLocalName())) {
                e.putAttribute(colsAttr, cols);
            }
        }
        
        return true;
    }
}
