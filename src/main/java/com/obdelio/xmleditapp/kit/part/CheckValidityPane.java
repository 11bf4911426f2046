/*
 * Lists the validation diagnostics of the active opened document inside an inherited diagnostics
 * pane. initApp stores the application and adds two pixels of padding around the border.
 * activeEditorChanged points the pane at the active document view and then refreshes its
 * diagnostics through validityStateChanged, which is also the entry point when validity changes.
 * When no document is open the list is cleared and the inner HTML pane is disabled.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.cmd.validate.DiagnosticsPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.border.Border;

public final class CheckValidityPane extends DiagnosticsPane
    implements AppPane
{
    private String label;
    private Icon icon;
    private String helpId;

    private App app;
    private String id;

    // ---------------------------------------------------------------------
    // AppPart implementation
    // ---------------------------------------------------------------------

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

        // An existing border is kept inside the padding as a compound border; with none, the
        // padding alone is used.
        Border b = getBorder();
        if(b == null)
            setBorder(DialogUtil.pxEmptyBorder(2, 2, 2, 2));
        else
            setBorder(BorderFactory.createCompoundBorder(
                DialogUtil.pxEmptyBorder(2, 2, 2, 2), b));
    }

    public void destroyApp()
    {    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    public void applyPreferences()
    {    }

    public void flushPreferences()
    {    }

    public void activeEditorChanged()
    {
        // The view comes from the active document view and the diagnostics from the active opened
        // document, so the two are looked up separately.
        setDocumentView(app.checkActiveDocumentView());
        validityStateChanged();
    }

    public void namespacePrefixesChanged()
    {    }

    public void saveStateChanged()
    {    }

    public void validityStateChanged()
    {
        OpenedDocument openedDoc = app.checkActiveOpenedDocument();
        Diagnostic[] diags;
        boolean e;

        // With no open document, setDiagnostics gets null and the HTML pane is disabled; otherwise
        // the document's diagnostics are shown and the pane is re-enabled, even if it was disabled
        // earlier.
        if(openedDoc == null)
        {
            diags = null;
            e = false;
        }
        else
        {
            diags = openedDoc.getDiagnostics();
            e = true;
        }

        setDiagnostics(diags);
        htmlPane.setEnabled(e);
    }

    public void undoStateChanged()
    {    }

    public void editingContextChanged()
    {    }

    public boolean isEditingContextSensitive()
    {
        return false;
    }
}
