/*
 * Toggles a diff edit session on the active document and mirrors it in the action's selected
 * state. When the autoDiffSupport preference is true, applyPreferences leaves the action selected
 * and disabled, and doIt and updateEnabled do nothing.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.xml.doc.Document;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

public final class DiffSupportAction extends AppAction
{    
    public DiffSupportAction()
    {
    }

    /**
     * @see AppAction
     */
    @Override public void doIt()
    {
	if (!autoDiffSupport) {
	    OpenedDocument openedDoc = app.checkActiveOpenedDocument();
	    if (openedDoc != null) {
		Document doc = openedDoc.getDocument();

		// Removing an existing session asks for confirmation first; declining leaves the document
		// and the selection unchanged.
		if (doc.hasProperty(DiffSupport.EDIT_SESSION_PROPERTY)) {
		    if (!Alert.confirm(app.getDialogParent(), 
			    Msg.msg("DSA.confirmDeactivation", 
				openedDoc.getLabel()))) {
			return;
		    }

		    DiffSupport.removeEditSession(doc);
		    setSelected(false);
		} else {
		    DiffSupport.addEditSession(doc);
		    setSelected(true);
		}
	    }
	}
    }

    /**
     * @see AppAction
     */
    @Override public void updateEnabled()
    {
	if (!autoDiffSupport) {
	    Document doc = app.checkActiveDocument();
	    if (doc == null) {
		setSelected(false);
		setEnabled(false);
	    } else {
		setSelected(doc.hasProperty(DiffSupport.EDIT_SESSION_PROPERTY));
		setEnabled(true);
	    }
	}
    }

    /**
     * @see AppAction
     */
    @Override public void applyPreferences()
    {
	autoDiffSupport = app.getPreferences().getBoolean(
	    "autoDiffSupport", false);

	// When the preference is false, the enabled and selected states are left for updateEnabled to
	// set.
	if (autoDiffSupport) {
	    setSelected(true);
	    setEnabled(false);
	}
    }

    private boolean autoDiffSupport;
}
