/*
 * Finds another opened document that includes the active one and brings the editors showing it to
 * the front. Each other document's element tree is traversed. An element with inclusion info whose
 * location equals the active document's URL marks that document as the includer. If no opened
 * document includes the active one, the action disables itself.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.InclusionInfo;
import com.obdelio.xmledit.doc.Traversal;

import java.beans.PropertyVetoException;
import java.net.URL;

public class EditIncludingAction extends LengthyAction
{
    public EditIncludingAction(App app)
    {
	super(app);
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	final Document doc = app.getActiveDocument();
	final URL location = doc.getLocation();

	Document candidate = null;

	OpenedDocument[] occurrences = app.getOpenedDocuments();
	for (int i = 0; i < occurrences.length; ++i) {
	    final Document candidate2 = occurrences[i].getDocument();
	    if (candidate2 == doc) {
		continue;
	    }

	    // The handler returns the candidate document on a match, LEAVE_ELEMENT for other included
	    // elements, and null for plain elements; a non-null traversal result means this candidate
	    // includes the active document.
	    Document result = (Document) Traversal.traverse(
		candidate2.getRootElement(), new Traversal.HandlerBase() {

		    public Object enterElement(Element elem)
		    {
			InclusionInfo info = (InclusionInfo)
			    elem.getProperty("INCLUSION_INFO");

			if (info != null) {
			    URL url = info.getDocumentLocation(elem);
			    return location.equals(url) ? 
				(Object) candidate2 : 
				(Object) Traversal.LEAVE_ELEMENT;
			} else {			
			    return null;
			}
		    }
		});

	    if (result != null) {
		candidate = candidate2;
		break;
	    }
	}

	if (candidate == null) {
	    // The action stays disabled until updateEnabled runs again, which re-enables it whenever
	    // any document is active.
	    setEnabled(false);
	    return;
	}

	// Every editor frame on the includer is de-iconified, raised and selected; vetoes are ignored
	// so one refusing frame does not stop the rest.
	Editor[] editors = app.getEditors();	
	for (int i = 0; i < editors.length; ++i) {
	    Editor ed = editors[i];
	    if (ed.getDocument() == candidate) {
		if (ed.isIcon()) {
		    try {
			ed.setIcon(false);
		    } catch (PropertyVetoException e) {}
		}

		ed.toFront();

		try {
		    ed.setSelected(true);
		} catch (PropertyVetoException e) {}
	    }
	}
    }

    public void updateEnabled()
    {
	setEnabled(app.getActiveDocument() != null);
    }
}
