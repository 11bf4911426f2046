/*
 * Validates the document shown in a DocumentView and reports the result: a status-line message
 * when the check finds nothing, otherwise a dialog listing the diagnostics. prepare enables the
 * command only for a document that DiagnosticUtil can check. doExecute runs the check and passes
 * the results to a CheckValidityDialog built around a pane this command keeps and reuses.
 */
package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

/**
   Validity check of the current Document.
*/
public class CheckValidity extends RecordableCommand {
    public static void setDialogHasHelp(boolean hasHelp) {
        dialogHasHelp = hasHelp;
    }

    public static boolean getDialogHasHelp() {
        return dialogHasHelp;
    }

    public boolean prepare(DocumentView docView, String parameters,
                           int from, int to) {
        Document doc = docView.getDocument();
        if (doc == null) {
            return false;
        }

        return DiagnosticUtil.canCheckDocument(doc);
    }

    protected Object doExecute(DocumentView docView, String parameters,
                               int from, int to) {
        // Only the exact string "filterDuplicateIDs" turns filtering on; null or any other
        // parameter leaves it off.
        boolean filterDuplicateIDs = "filterDuplicateIDs".equals(parameters);
        Diagnostic[] diagnostics =
            DiagnosticUtil.checkDocument(docView.getDocument(),
                                         filterDuplicateIDs);

        // A null result ends the command with no display; an empty array means the document is
        // valid and is still returned.
        if (diagnostics == null) {
            return null;
        } else if (diagnostics.length == 0) {
            ShowStatus.showStatus(Msg.msg("CV.validDocument"));
            return diagnostics;
        }

        if (diagnosticsPane == null) {
            diagnosticsPane = new DiagnosticsPane();
        }

        // Dialog sized to 60 x 15 chars.
        new CheckValidityDialog(docView.getPanel(), Msg.msg("CV.title"),
                                60, 15, dialogHasHelp, diagnosticsPane).
            showDiagnostics(diagnostics, docView, 9);

        return diagnostics;
    }

    /**
     * Static, so one setting applies to every dialog built afterwards.
     */
    private static boolean dialogHasHelp;

    private DiagnosticsPane diagnosticsPane;
}
