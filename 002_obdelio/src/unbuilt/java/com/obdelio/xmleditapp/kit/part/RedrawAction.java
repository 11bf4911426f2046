/*
 * Needs no preparation, since init always succeeds; exec does nothing without an active editor,
 * and the action is enabled only while one exists.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

/**
 * Redraws the view of the active document, first updating its
 * inclusions if the "updateInclusionsOnRedraw" preference is set.
 */
@SuppressWarnings("serial")
public class RedrawAction extends LengthyAction
{
    public RedrawAction()
    {
    }

    protected boolean init()
    {
	return true;
    }

    protected void exec()
    {
	Editor editor = app.getActiveEditor();
	if(editor == null)  {
	    return;
	}

	DocumentView view = editor.getDocumentView();
	Element root = view.getDocument().getRootElement();
	OpenedDocument oDoc = editor.getOpenedDocument();

	if(app.getPreferences().getBoolean("updateInclusionsOnRedraw", true))  {
	    // Inclusions are refreshed before the rebuild so the new view shows them; the preference
	    // defaults to true.
	    view.executeCommand("updateInclusions", null, -1, -1);
	}

	// A status message naming the document appears only when rebuildView returns true.
	if(view.rebuildView(root))  {
	    app.showStatus(Msg.msg("viewRedrawn", oDoc.getShortLabel()), true);
	}
    }

    public void updateEnabled()
    {
	setEnabled(app.getActiveEditor() != null);
    }
}
