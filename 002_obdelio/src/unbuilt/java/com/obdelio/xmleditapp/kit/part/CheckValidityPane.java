/*
 * Shows the active document's diagnostics in the inherited diagnostics panel and keeps them in
 * step with the application. Switching editors rebinds the panel to the new document view and
 * reloads the list, and every validity-state change reloads it again. Editing-context changes are
 * ignored.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.validate.DiagnosticsPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.Icon;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

// ----------------------------------------------------------------------------

public class CheckValidityPane extends DiagnosticsPane
    implements AppPane
{
    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    // ----------------------------------------------------------------------

    public CheckValidityPane()
    {
    }

    // Interface AppPart
    // ----------------------------------------------------------------------

    public void setLabel(String label) 
    { 
	this.label = label; 
    }

    public String getLabel() 
    { 
	return label; 
    }
	
    public void setIcon(Icon icon) 
    { 
	this.icon = icon; 
    }

    public Icon getIcon() 
    { 
	return icon; 
    }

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

	// A 2-pixel empty margin is placed outside whatever border the panel already has, or is used
	// alone when it has none.
	Border border = getBorder();

	if (border == null) {
	    setBorder(new EmptyBorder(2, 2, 2, 2));
	} else {
	    setBorder(new CompoundBorder(new EmptyBorder(2, 2, 2, 2), border));
	}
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

    public boolean isEditingContextSensitive() 
    { 
	return false; 
    }

    public void activeEditorChanged() 
    { 
	setDocumentView(app.getActiveDocumentView());
	// Switching editors also refreshes the list, since the new document has its own diagnostics.
	validityStateChanged();
    }

    public void namespacePrefixesChanged() 
    { 
    }

    public void validityStateChanged() 
    { 
	OpenedDocument odoc = app.getActiveOpenedDocument();

	Diagnostic[] diags;
	boolean enabled;

	// With no open document the list is cleared and the HTML view is disabled.
	if (odoc == null) {
	    diags = null;
	    enabled = false;
	} else {
	    diags = odoc.getDiagnostics();
	    enabled = true;
	}

	setDiagnostics(diags);	
	htmlPane.setEnabled(enabled);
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
