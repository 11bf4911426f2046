/*
 * Acts as a toolbar button that runs the "checkValidityAction" part and whose icon reflects the
 * diagnostic severity of the active document. initApp loads one icon per severity, and both editor
 * switches and validity changes recompute the severity and swap the icon. With no document open,
 * the NONE icon is shown.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.validate.Diagnostic.Severity;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class CheckValidityTool extends JButton
    implements AppTool
{
    private String helpId;
    private App app;
    private String id;

    /**
     * There is one slot per severity ordinal, from 0 up to INVALID_STRUCTURE.
     */
    private ImageIcon[] severityIcons = 
	new ImageIcon[1 + Severity.INVALID_STRUCTURE.ordinal()];

    public CheckValidityTool()
    {
    }

    // Interface AppPart
    // -----------------------------------------------------------------------

    public void setHelpId(String helpId) 
    { 
	this.helpId = helpId; 
    }

    public String getHelpId() 
    { 
	return helpId; 
    }

    public void initApp(App app, String id) 
    { 
	this.app = app;
	this.id = id;

	AppAction action = (AppAction) app.getPart("checkValidityAction");
	if (action != null) {
	    setAction(action);
	}

	// ---

	for (int i = 0; i < severityIcons.length; ++i) {
	    // Icon i is loaded from the resource "severity" + i + ".png" next to this class, so the
	    // file names must follow the enum's ordinal order.
	    severityIcons[i] = new ImageIcon(CheckValidityTool.class.getResource(
			       "severity" + i + ".png"));
	}

	setIcon(severityIcons[Severity.NONE.ordinal()]);

	// The text and mnemonic taken over from the action are cleared, so the button shows only its
	// icon.
	setText(null);
	setMnemonic('\0');

	DialogUtil.configureToolBarButton(this);
    }

    public App getApp() 
    { 
	return app; 
    }

    public String getId() 
    { 
	return id; 
    }

    public void applyPreferences() 
    { 
    }

    public void flushPreferences() 
    { 
    }

    // ---

    public boolean isEditingContextSensitive() 
    { 
	return false; 
    }

    public void activeEditorChanged() 
    { 
	validityStateChanged();
    }

    public void namespacePrefixesChanged() 
    { 
    }

    public void validityStateChanged() 
    { 
	OpenedDocument odoc = app.getActiveOpenedDocument();

	Severity severity;

	if (odoc == null) {
	    severity = Severity.NONE;
	} else {
	    severity = odoc.getDiagnosticSeverity();
	}

	setIcon(severityIcons[severity.ordinal()]);
    }

    public void editingContextChanged() 
    { 
    }

    public void saveStateChanged() 
    { 
    }

    public void undoStateChanged() 
    { 
    }

    public void destroyApp() 
    { 
    }
}
