/*
 * Edits the PrefixPreferences stored in a document's namespace prefix map property through a
 * dialog. prepare finds and keeps that object. doExecute shows it in a PrefixPreferencesDialog
 * whose editor is created once and reused across executions, and sends a prefixes-changed document
 * event only when the dialog reports an edit. A static flag shared by all instances decides
 * whether the dialog offers help.
 */
package com.obdelio.xmledit.cmd.namespace;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

/**
 * Command editing the namespace prefix preferences of a document.
 */
public class DeclareNamespace extends RecordableCommand
{
    private static boolean dialogHasHelp;

    public static void setDialogHasHelp(boolean value) {
	dialogHasHelp = value;
    }

    public static boolean getDialogHasHelp() {
	return dialogHasHelp;
    }

    private PrefixPreferences editedMap;
    private PrefixPreferencesEditor prefixPreferencesEditor = null;

    public DeclareNamespace() {
    }

    public boolean prepare(DocumentView docView, 
			   String unused, int x, int y) {
	// Cleared first, so a failed prepare leaves no map from an earlier run.
	editedMap = null;

	Document doc = docView.getDocument();
	if (doc == null) {
	    return false;
	}

	Object property = doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
	if (property != null && property instanceof PrefixPreferences) {
	    editedMap = (PrefixPreferences) property;
	    return true;
	}

	return false;
    }

    protected Object doExecute(DocumentView docView,
			       String unused, int x, int y) {
	if (prefixPreferencesEditor == null) {
	    prefixPreferencesEditor = new PrefixPreferencesEditor();
	}

	Document doc = docView.getDocument();

        // Values are editable only in an editable document whose document type is not DTD-based. A
        // document with no document type property stays editable.
        boolean editValues = doc.isEditable();

        if (editValues) {
            DocumentType documentType = (DocumentType)
                doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);

            if (documentType != null) {
                editValues = (documentType.getSchemaKind() != SchemaKind.DTD);
            }
        }

	prefixPreferencesEditor.setEditable(editValues);

	PrefixPreferencesDialog dialog = new PrefixPreferencesDialog(
	    docView.getPanel(), Msg.msg("DN.title"),
	    dialogHasHelp, prefixPreferencesEditor);
	boolean edited = dialog.edit(editedMap);

	// Each dialog registers itself as a listener on the shared editor, so it is removed here to
	// keep old dialogs from receiving later events.
	prefixPreferencesEditor.removePrefixPreferencesEditorListener(dialog);

	if (edited) {
	    SendDocumentEvent.prefixesChanged(docView.getDocument());
	}
	return null;
    }
}
