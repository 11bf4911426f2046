/*
 * On save or save-as, walks every element and rewrites cols on each editable tgroup or entrytbl
 * whose declared value differs from RowGroupInfo's computed column count. All rewrites share one
 * edit, which opens at the first change, closes after the walk and is labelled for undo.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xmledit.edit.UndoManager;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.validatehook.ValidateHookBase;

import java.net.URL;

public final class ValidateHookImpl extends ValidateHookBase
{
    public void checkingDocument(Document doc, Reason reason, URL systemId)
    {
        if (reason == null)
            return;

        switch (reason) {
        case SAVE:
        case SAVE_AS:
            // The one-element array lets the anonymous handler count rewrites. A count of zero
            // means the edit has not been opened yet.
            final int[] fixes = new int[1];
            Traversal.traverse(doc.getRootElement(), new Traversal.HandlerBase()
            {
                public Object enterElement(Element el)
                {
                    String localName = el.getLocalName();
                    if ("tgroup".equals(localName) || "entrytbl".equals(localName)) {
                        int effectiveCols = RowGroupInfo.getColumnCount(el);
                        // A count of zero or less is left alone. A missing cols reads as -1, so
                        // three computed columns with no cols writes "3".
                        if (effectiveCols > 0) {
                            int declaredCols = el.getIntAttribute(TableAttributeName.COLS, -1);
                            if (declaredCols != effectiveCols && el.isEditable()) {
                                if (fixes[0] == 0)
                                    doc.beginEdit();
                                el.putAttribute(TableAttributeName.COLS,
                                    Integer.toString(effectiveCols));
                                ++fixes[0];
                            }
                        }
                    }
                    return null;
                }
            });
            if (fixes[0] > 0) {
                doc.endEdit();
                UndoManager.describeUndo(doc, Msg.msg("fixCols"));
            }
            break;
        }
    }
}
