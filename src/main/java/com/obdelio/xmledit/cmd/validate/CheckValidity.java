package com.obdelio.xmledit.cmd.validate;

import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Container;

/**
 * The "Check Validity" command.
 *
 * <h3>Static Methods</h3>
 *
 * <ul>
 * <li>{@link #setDialogHasHelp setDialogHasHelp}
 * <li>{@link #getDialogHasHelp getDialogHasHelp}
 * </ul>
 */
public class CheckValidity extends RecordableCommand
{
    public CheckValidity()
    {
    }

    /**
     * Static, so the Help-button setting applies to every CheckValidity instance and must be set
     * before the dialog is created.
     */
    private static boolean dialogHasHelp = false;

    /**
     * Indicates whether {@link CheckValidityDialog CheckValidityDialog},
     * the dialog which is used to display the diagnostics produced during
     * the checking of a document, has a Help button (which leads to the
     * documentation).
     *
     * @param dialogHasHelp dialogHasHelp.
     */
    public static void setDialogHasHelp(boolean dialogHasHelp)
    {
        CheckValidity.dialogHasHelp = dialogHasHelp;
    }

    /**
     * Returns the dialogHasHelp configuration flag.
     *
     * @return dialogHasHelp.
     * @see #setDialogHasHelp
     */
    public static boolean getDialogHasHelp()
    {
        return dialogHasHelp;
    }

    // -------------------------------------------------------------------
    // Command's execution
    // -------------------------------------------------------------------

    public boolean prepare(DocumentView docView, String option, 
                           int x, int y)
    {
        Document doc = docView.getDocument();
        if (doc == null) {
            return false;
        }

        // Returns false, disabling the command, when there is no document or the document cannot
        // be checked.
        return DiagnosticUtil.canCheckDocument(doc);
    }

    protected Object doExecute(DocumentView docView, String option, 
                               int x, int y)
    {
        // Duplicate-ID filtering is requested only by the exact option string; any other option,
        // including null, checks without it.
        boolean filterDuplicateIDs = "filterDuplicateIDs".equals(option);
        Diagnostic[] errors = DiagnosticUtil.checkDocument(
            docView.getDocument(), filterDuplicateIDs);
        // A null result means no check took place, so nothing is shown and null is recorded as the
        // result.
        if (errors == null) {
            return null;
        }

        Container panel = docView.getPanel();
        if (errors.length == 0) {
            // Hip hip, hurray!.
            ShowStatus.showStatus(panel, Msg.msg("CV.validDocument"));
        } else {
            // The pane is created lazily and then reused by every later dialog this command opens,
            // keeping one pane per command instance.
            if (diagnosticsPane == null) {
                diagnosticsPane = new DiagnosticsPane();
            }

            new CheckValidityDialog(panel, Msg.msg("CV.title"), 
                                    60, 15, dialogHasHelp, diagnosticsPane)
                .showDiagnostics(errors, docView, 9);
        }

        // Returns the diagnostics even when empty, so a valid document still yields a non-null
        // result.
        return errors;
    }

    private DiagnosticsPane diagnosticsPane;
}
