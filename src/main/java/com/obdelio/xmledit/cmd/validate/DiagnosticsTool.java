/*
 * Tool window that hosts a DiagnosticsPane and forwards the document view and diagnostics to it,
 * so callers fill and read the pane through this tool.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.Tool;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;

public class DiagnosticsTool extends Tool {
    public DiagnosticsTool(Component anchor, String title) {
        this(anchor, title, 60, 15, false);
    }

    public DiagnosticsTool(Component anchor, String title,
                        int textColumns, int textRows,
                        boolean hasHelp) {
        super(anchor, title);

        // The field initializer has run by now, since Java runs it after the super constructor
        // returns. The pane's preferred size is columns times the width of 'x' by rows times the
        // line height.
        FontMetrics fm = diagnosticsPane.getFontMetrics(diagnosticsPane.getFont());
        diagnosticsPane.setPreferredSize(new Dimension(fm.charWidth('x') * textColumns,
                                                       fm.getHeight() * textRows));

        int features = 6;
        if (hasHelp) {
            // Add the help button.
            features |= 0x40;
        }
        initialize(anchor, features);
    }

    protected Component createForm() {
        return diagnosticsPane;
    }

    /**
     * Gives direct access to the pane, which stays the same for the tool's whole life.
     */
    public DiagnosticsPane getDiagnosticsPane() {
        return diagnosticsPane;
    }

    public void setDocumentView(DocumentView docView) {
         diagnosticsPane.setDocumentView(docView);
    }

    public DocumentView getDocumentView() {
        return diagnosticsPane.getDocumentView();
    }

    public void setDiagnostics(Diagnostic[] diagnostics) {
         diagnosticsPane.setDiagnostics(diagnostics);
    }

    public Diagnostic[] getDiagnostics() {
        return diagnosticsPane.getDiagnostics();
    }

    private DiagnosticsPane diagnosticsPane = new DiagnosticsPane();
}
