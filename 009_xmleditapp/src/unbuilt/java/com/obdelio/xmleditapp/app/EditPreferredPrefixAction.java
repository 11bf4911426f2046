/*
 * Lets the user edit the preferred namespace prefixes of the active document and then tells the
 * application they changed. init creates the dialog on first use and runs it on the document's
 * NAMESPACE_PREFIX_MAP property, returning the dialog's result. exec reports the change to the
 * app. updateEnabled enables the action only when that property is a PreferredPrefix, which is the
 * case the cast in init depends on.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.dialog.PreferredPrefixDialog;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.PreferredPrefix;

public class EditPreferredPrefixAction extends LengthyAction
{
    public EditPreferredPrefixAction(App app)
    {
	super(app);
    }

    protected boolean init()
    {
	if (preferredPrefixDialog == null) {
	    String label = DialogUtil.buttonLabel(Msg.msg("editPreferredPrefix")); // msg

	    // A trailing ellipsis is cut from the menu label for the dialog title; for example,
	    // "Prefixes..." becomes "Prefixes".
	    if (label.endsWith("...")) {
		label = label.substring(0, label.length() - 3);
	    }
	    preferredPrefixDialog = new PreferredPrefixDialog(
		app.getFrame(), label, true);
	}

	Document doc = app.getActiveDocument();
        PreferredPrefix pref = (PreferredPrefix)
            doc.getProperty("NAMESPACE_PREFIX_MAP");
	return preferredPrefixDialog.edit(pref);
    }

    protected void exec()
    {
	app.preferredPrefixChanged();
    }

    public void updateEnabled()
    {
	Document doc = app.getActiveDocument();
	boolean enabled = false;

	if (doc != null) {
	    NamespacePrefixMap prefixMap = (NamespacePrefixMap)
		doc.getProperty("NAMESPACE_PREFIX_MAP");

	    // Documents with no prefix map, or with another kind of NamespacePrefixMap, leave the
	    // action disabled.
	    enabled = (prefixMap != null && 
		(prefixMap instanceof PreferredPrefix));
	}

	setEnabled(enabled);
    }

    private PreferredPrefixDialog preferredPrefixDialog = null;
}
