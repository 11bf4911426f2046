/*
 * Lets Replace choose its field through the edit tool instead of a chooser dialog. When
 * selectField runs, the preference selectFieldUsingChooser picks the dialog; otherwise tool 1 is
 * prepared with the fields and the pending parameter, and null is returned.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.command.Replace;
import com.obdelio.xmledit.dialog.FieldChooser;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

public class ReplaceCmd extends Replace
{
    private App app;
    /**
     * -1 means undecided, 0 means the edit tool and 1 means the dialog; selectField resets it to
     * -1 so the preference is read again next time.
     */
    private int useDialog;
    private String pendingParameter;

    public ReplaceCmd(App app)
    {
	this.useDialog = -1;
	this.pendingParameter = null;
	this.app = app;
    }

    protected FieldChooser.Info selectField(DocumentView view,
			       String label,
			       Field[] fields,
			       boolean defaultFieldWanted,
			       boolean extendedNew,
			       Element type)
    {
	if (useDialog < 0) {
	    useDialog = app.getPreferences().
		getBoolean("selectFieldUsingChooser", false) ? 1 : 0;
	}

	if (useDialog > 0) {
	    useDialog = -1;
	    pendingParameter = null;

	    return super.selectField(view, label, fields,
				     defaultFieldWanted, extendedNew, type);
	} else {
	    EditTool tool = (EditTool)app.selectTool(1);
	    tool.prepare(fields, defaultFieldWanted, extendedNew, type,
			 this, pendingParameter);

	    useDialog = -1;
	    pendingParameter = null;

	    return null;
	}
    }

    public void prepareEditTool(Gadget gadget,
				String parameter, int x, int y)
    {
	// Setting 0 skips the preference, so the tool path is used even when the chooser preference is
	// on; the reset covers calls that never reach selectField.
	useDialog = 0;
	executeCommand(gadget, parameter, x, y);
	useDialog = -1;
    }

    public Object executeCommand(Gadget gadget,
				 String parameter, int x, int y)
    {
	pendingParameter = parameter;
	return super.executeCommand(gadget, parameter, x, y);
    }

    public void executeCommand(DocumentView docView,
			       String parameter, FieldChooser.Info info)
    {
	super.executeCommand(docView, parameter, info);
    }
}
