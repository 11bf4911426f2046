/*
 * Dialog that displays a DiagnosticsPane, either a fresh one or one the caller passes in for
 * reuse. The full constructor sizes the pane from its font and stores it before initialize runs.
 * showDiagnostics binds the pane to a view, fills it, packs and places the dialog and makes it
 * visible, and close unbinds the pane before disposing.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.Tool;
import com.obdelio.guiutil.ToolPosition;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

public class CheckValidityDialog extends DialogBase implements ToolPosition {
    public CheckValidityDialog(Component anchor, String title) {
        this(anchor, title, 60, 15, false, new DiagnosticsPane());
    }

    public CheckValidityDialog(Component anchor, String title,
                               int textColumns, int textRows,
                               boolean hasHelp) {
        this(anchor, title, textColumns, textRows,
             hasHelp, new DiagnosticsPane());
    }

    public CheckValidityDialog(Component anchor, String title,
                               int textColumns, int textRows,
                               boolean hasHelp,
                               DiagnosticsPane pane) {
        super(anchor, title, true);
        this.diagnosticsPane = pane;

        FontMetrics fm = pane.getFontMetrics(pane.getFont());
        // Width is the width of 'x' times the columns, height the line height times the rows; with
        // a 7-pixel 'x', 60 columns give 420 pixels.
        pane.setPreferredSize(new Dimension(fm.charWidth('x') * textColumns,
                                            fm.getHeight() * textRows));

        int buttons = 47;
        if (hasHelp) {
            // Add the help button.
            buttons |= 0x40;
        }

        initialize(anchor, buttons);
    }

    protected Component createForm() {
        return diagnosticsPane;
    }

    public void showDiagnostics(Diagnostic[] diagnostics,
                                DocumentView docView,
                                int relativeLocation) {
        // The view is set first because setDiagnostics renders at once and needs the view to
        // decide which entries become links.
        diagnosticsPane.setDocumentView(docView);
        diagnosticsPane.setDiagnostics(diagnostics);
        pack();

        Tool.setRelativeLocation(this, dialogAnchor,
                                 relativeLocation);
        setVisible(true);
    }

    public void close() {
        // Emptying the pane keeps a reused pane from holding old diagnostics and the view after
        // this dialog is disposed.
        diagnosticsPane.setDiagnostics(null);
        diagnosticsPane.setDocumentView(null);

        setVisible(false);
        dispose();
    }

    private DiagnosticsPane diagnosticsPane;
}
