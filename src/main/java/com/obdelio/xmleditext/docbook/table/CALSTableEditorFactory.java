/*
 * Supplies the CALS table editor and locates the tgroup or entrytbl that holds the rows around a
 * given element.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.table.BaseTableEditorFactory;
import com.obdelio.xmledit.cmd.table.TableEditor;

public class CALSTableEditorFactory extends BaseTableEditorFactory {
    public CALSTableEditorFactory() {
        this(new CALSTableEditor());
    }

    protected CALSTableEditorFactory(TableEditor tableEditor) {
        super(tableEditor);
    }
 
    /**
     * Called on an entrytbl nested in a tgroup entry, it skips that entrytbl and returns the
     * tgroup. Called on an entry inside the entrytbl, it returns the entrytbl. It returns null
     * when no such ancestor exists.
     */
    protected Element findTableBodyElement(Element element) {
        // Find nearest ancestor that is a tgroup or entrytbl.
        Element ancestor;

        // An entrytbl element itself is skipped: the search starts at its
        // parent.
        if ("entrytbl".equals(element.getLocalName())) {
            ancestor = element.getParentElement();
        } else {
            ancestor = element;
        }

        while (ancestor != null) {
            String localName = ancestor.getLocalName();
            if ("tgroup".equals(localName) || "entrytbl".equals(localName)) {
                return ancestor;
            }

            ancestor = ancestor.getParentElement();
        }

        return null;
    }
}
