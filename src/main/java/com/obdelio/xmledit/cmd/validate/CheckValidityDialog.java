package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

/**
 * Dialog box displaying a list of diagnostic messages.
 */
public class CheckValidityDialog extends DialogBase
    implements ToolPosition
{
    /**
     * Creates a new dialog.
     *
     * @param owner Parent component.
     * @param title Title of the new dialog.
     */
    public CheckValidityDialog(Component owner, String title)
    {
        // Defaults to a 60-column by 15-row pane in a non-resizable dialog.
        this(owner, title, 60, 15, false, new DiagnosticsPane());
    }

    /**
     * Creates a new dialog.
     *
     * @param owner Parent component.
     * @param title Title of the new dialog.
     * @param columns Suggested number of columns of the diagnostic pane.
     * @param rows Suggested number of rows of the diagnostic pane.
     * @param resizable True if the new dialog should be resizable.
     */
    public CheckValidityDialog(
        Component owner, String title, int columns, int rows, boolean resizable)
    {
        this(owner, title, columns, rows, resizable, new DiagnosticsPane());
    }

    /**
     * Creates a new dialog.
     *
     * @param owner Parent component.
     * @param title Title of the new dialog.
     * @param columns Suggested number of columns of the diagnostic pane.
     * @param rows Suggested number of rows of the diagnostic pane.
     * @param resizable True if the new dialog should be resizable.
     * @param diagnosticsPane Actual diagnostic pane to use. Must not be null.
     */
    public CheckValidityDialog(
        Component owner, String title, int columns, int rows, boolean resizable,
        DiagnosticsPane diagnosticsPane)
    {
        super(owner, title, true);

        // Assigned before initialize() so that createForm(), which returns this field, never
        // yields null if it is called from there.
        this.diagnosticsPane = diagnosticsPane;

        // Sizes the pane in character cells: with an 'x' 7 pixels wide and lines 16 pixels high,
        // 60 columns by 15 rows gives 420 by 240 pixels.
        FontMetrics fm = diagnosticsPane.getFontMetrics(
            diagnosticsPane.getFont());

        diagnosticsPane.setPreferredSize(
            new Dimension(columns * fm.charWidth('x'), rows * fm.getHeight()));

        // Button panel flags; 0x40 makes the dialog resizable.
        int flags = 46;
        if(resizable)
            flags |= 0x40;
        
        initialize(owner, flags);
    }

    @Override
    protected Component createForm()
    {
        return diagnosticsPane;
    }

    /**
     * Displays a list of diagnostic messages in this dialog.
     *
     * @param diagnostics List of diagnostic messages.
     * @param documentView DocumentView associated with diagnostic
     * messages. Required to display the link to the precise location
     * in an XML document. May be null.
     * @param dialogAnchor Defines the anchor of this dialog relative
     * to which it should be displayed.
     */
    public void showDiagnostics(
        Diagnostic[] diagnostics, DocumentView documentView,
        int dialogAnchor)
    {
        diagnosticsPane.setDocumentView(documentView);
        diagnosticsPane.setDiagnostics(diagnostics);

        // Packs after the diagnostics are set so the dialog gets its final size before it is
        // positioned relative to its anchor.
        pack();

        // The first anchor is this object's field, the second is the method parameter.
        Tool.setRelativeLocation(this, this.dialogAnchor, dialogAnchor);
        setVisible(true);
    }

    @Override
    public void close()
    {
        // Clearing both empties the HTML pane and drops the references to the diagnostics and the
        // view before the dialog is disposed.
        diagnosticsPane.setDiagnostics(null);
        diagnosticsPane.setDocumentView(null);
        setVisible(false);
        dispose();
    }

    private DiagnosticsPane diagnosticsPane;
}
