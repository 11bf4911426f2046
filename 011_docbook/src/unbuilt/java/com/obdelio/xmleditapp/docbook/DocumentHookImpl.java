/*
 * Before a document is saved, walks every element and rewrites the cols attribute of each tgroup
 * and entrytbl to the column count that RowGroupInfo computes. All the changes go into a single
 * batch edit with one undo label. Save-as runs the fix on the document being saved, and save-copy
 * runs it on the second document.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.Traversal;
import com.obdelio.xmledit.edit.DocumentUtil;
import com.obdelio.xmleditapp.dochook.DocumentHookBase;

import java.net.URL;

public class DocumentHookImpl extends DocumentHookBase
    implements TableAttributeNames
{
    public void savingDocumentAs(Document doc, URL url)
    {
	savingDocument(doc);
    }
    
    public void savingDocumentCopy(Document doc, Document doc2, URL url)
    {
	savingDocument(doc2);
    }

    public void savingDocument(final Document doc)
    {	
	// A one-element array lets the anonymous handler increment the counter, because captured
	// locals must be final.
	final int[] fixes = new int[1];

	// Make the cols attribute of each tgroup/entrytbl match its
	// actual column count.
	Traversal.traverse(doc.getRootElement(), new Traversal.HandlerBase()
	    {
		public Object enterElement(Element element)
		{
		    String lname = element.getLocalName();
		    
		    if ("tgroup".equals(lname) ||
			"entrytbl".equals(lname)) {			
			int cols = RowGroupInfo.getColumnCount(element);
			
			// Skips the element when the computed count is not positive, when cols already equals
			// it, or when the element is not editable; a missing cols reads as -1, so it never
			// matches a positive count.
			if (cols > 0 && 
			    element.getIntAttribute(COLS, -1) != cols &&
			    element.isEditable()) {
    						
			    // The batch opens only at the first change, so a document that needs no fix gets
			    // no empty undo step; fixing two tgroups gives one begin and one end.
			    if (fixes[0] == 0) {
				doc.beginBatchEditing();
			    }

			    element.putAttribute(COLS, Integer.toString(cols));
			    
			    ++fixes[0];
			}
		    }
		    
		    return null;
		}
	    });
	
	// The batch is closed only if it was opened, and then the whole batch is labelled for undo.
	if (fixes[0] > 0) {
	    doc.endBatchEditing();

	    DocumentUtil.describeUndo(doc, Msg.msg("fixCols"));
	}
    }
}
