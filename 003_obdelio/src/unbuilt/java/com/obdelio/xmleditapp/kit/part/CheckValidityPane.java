/*
 * Shows the active document's validation diagnostics inside an application pane. The list is
 * reloaded whenever the active editor or the document's validity state changes. When no document
 * is open, the list is cleared and its HTML view is disabled. initApp also adds a small margin
 * around the pane's border.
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

/**
 * This AppPane extends DiagnosticsPane to display the diagnostics made by
 * CheckValidityAction.
 *
 * @exclude
 */
public final class CheckValidityPane extends DiagnosticsPane implements AppPane
{
    /**
     * setLabel
     */
    private String label;

    public void setLabel(String label) {
	this.label = label;
    }

    public String getLabel() {
	return label;
    }

    /**
     * setIcon
     */
    private Icon icon;

    public void setIcon(Icon icon) {
	this.icon = icon;
    }

    public Icon getIcon() {
	return icon;
    }

    /**
     * setHelpId
     */
    private String helpId;
    
    public void setHelpId(String helpId) {
	this.helpId = helpId;
    }
    
    public String getHelpId() {
	return helpId;
    }

    /**
     * initApp
     */
    private App app;
    private String id;
    
    public void initApp(App app, String id) 
    {
	this.app = app;
        this.id = id;

        // Any existing border is kept inside a 2-pixel empty margin, so the padding is always the
        // outermost layer.
        Border b = getBorder();
        if(b == null) {
            setBorder(new EmptyBorder(2, 2, 2, 2));
        } else {
            setBorder(new CompoundBorder(
                new EmptyBorder(2, 2, 2, 2),
                b));
        }
    }

    /**
     * getApp
     */
    public App getApp() {
        return app;
    }

    /**
     * getId
     */
    public String getId() {
        return id;
    }

    /**
     * applyPreferences
     */
    public void applyPreferences() {
    }

    public void flushPreferences() {
    }

    /**
     * saveStateChanged
     */
    public void saveStateChanged() {
    }

    /**
     * activeEditorChanged
     */
    public void activeEditorChanged() 
    {    
	setDocumentView(app.checkActiveDocumentView());
        // The view is switched first so that the diagnostics reloaded next belong to the new
        // document.
        validityStateChanged();
    }

    /**
     * namespacePrefixesChanged
     */
    public void namespacePrefixesChanged() {
    }

    /**
     * undoStateChanged
     */
    public void undoStateChanged() {
    }

    /**
     * validityStateChanged
     */
    public void validityStateChanged() 
    {    
	Diagnostic[] diags;
        boolean enable;
        
        OpenedDocument od = app.checkActiveOpenedDocument();

        // With no active opened document the list gets null and the HTML pane is disabled rather
        // than left showing a previous document's results.
        if(od == null) {
            diags = null;
            enable = false;
        } else {
            diags = od.getDiagnostics();
            enable = true;
        }

	setDiagnostics(diags);
        // htmlPane is inherited from DiagnosticsPane; it is re-enabled as soon as a document is
        // active again.
        htmlPane.setEnabled(enable);
    }

    /**
     * editingContextChanged
     */
    public void editingContextChanged() {
    }

    /**
     * isEditingContextSensitive
     */
    public boolean isEditingContextSensitive() {
        // Diagnostics do not depend on caret or selection, so this pane opts out of
        // editing-context updates.
        return false;
    }

    /**
     * destroyApp
     */
    public void destroyApp() {
    }
}
