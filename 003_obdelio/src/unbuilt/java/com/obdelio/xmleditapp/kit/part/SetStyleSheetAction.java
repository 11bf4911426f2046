/*
 * Changes, reloads or removes the style sheet of the active editor, using either a sheet the user
 * picks from a list or one passed to setStyleSheet. init chooses the sheet when prompting and
 * reports false when nothing was chosen, and exec applies styleSheetInfo to the editor. The shared
 * NO_STYLE_SHEET marker stands for no style sheet, so that null can mean a cancelled choice; exec
 * turns the marker back into null before handing it to the editor.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

import javax.swing.SwingUtilities;

public class SetStyleSheetAction extends LengthyAction
{
    /**
     * Marker that is a separate object from the document's sheets and is recognised by identity in
     * exec.
     */
    protected static final StyleSheetInfo NO_STYLE_SHEET =
        new StyleSheetInfo();

    protected StyleSheetInfo styleSheetInfo;

    /**
     * False only while setStyleSheet runs doIt, so a sheet given by the caller is not replaced by
     * a user choice.
     */
    protected boolean prompt = true;

    public SetStyleSheetAction()
    {}

    public void setStyleSheet(StyleSheetInfo styleSheetInfo)
    {
        // A null argument is stored as the marker, which exec turns back into null.
        if (styleSheetInfo == null) {
            styleSheetInfo = NO_STYLE_SHEET;
        }

        this.styleSheetInfo = styleSheetInfo;
        this.prompt = false;
        try {
            doIt();
        } finally {
            // Restores prompting even if doIt throws, so later invocations ask the user again.
            prompt = true;
        }
    }
    
    protected boolean init()
    {
        if (prompt) {
            styleSheetInfo = chooseStyleSheet();
            if (styleSheetInfo == null) {
                return false;
            }
        }
        return true;
    }

    protected StyleSheetInfo chooseStyleSheet()
    {
        Editor editor = app.checkActiveEditor();
        if (editor == null) {
            return null;
        }

        StyleSheetInfo[] styleSheetInfo =
            editor.getOpenedDocument().getStyleSheetInfo();
        
        // One entry more than there are sheets, for the no-style-sheet choice at index 0; with 3
        // sheets the array holds 4 entries and sheet i sits at index 1 + i.
        LabeledValue[] values = new LabeledValue[
            1 + (styleSheetInfo == null ? 0 : styleSheetInfo.length)];

        int initialSelection = 0;
        values[0] = new LabeledValue(Msg.msg("noStyleSheet"), NO_STYLE_SHEET);
        
        if (styleSheetInfo != null) {
            StyleSheetInfo current = editor.getStyleSheetInfo();
            
            for (int i = 0; i < styleSheetInfo.length; ++i) {
                StyleSheetInfo ssi = styleSheetInfo[i];
            
                values[1 + i] = new LabeledValue(ssi.getLabel(), ssi);

                // Identity comparison preselects the sheet in use; if none matches, the
                // no-style-sheet entry at index 0 stays selected.
                if (ssi == current) {
                    initialSelection = 1+ i;
                }
            }
        }
        
        ItemChooserDialog dialog = new ItemChooserDialog(
            app.getDialogParent(), 
            Msg.msg("chooseStyleSheet"),
            10, 40);
        
        dialog.setSingleClick(true);
        
        LabeledValue lv = (LabeledValue) dialog.chooseItem(
            values, initialSelection);
        // A null result means the dialog was closed without a choice, which init turns into false.
        if (lv == null) {
            return null;
        }
            
        return (StyleSheetInfo) lv.value;
    }

    protected void exec()
    {
        Editor editor = app.checkActiveEditor();
        if (editor == null) {
            return;
        }
        
        // The marker becomes null, the value passed to the editor to remove the sheet.
        if (styleSheetInfo == NO_STYLE_SHEET) {
            styleSheetInfo = null;
        }

        // Choosing the sheet already in use counts as a reload, which shows status messages before
        // and after.
        boolean reloading = (styleSheetInfo != null && 
                             editor.getStyleSheetInfo() == styleSheetInfo);
        if (reloading) {
            app.showStatus(
                Msg.msg("reloadingStyleSheet", styleSheetInfo.getLabel()), false);
        }
            
        boolean changed = editor.setStyleSheet(styleSheetInfo);
        if (reloading) {
            if (changed) {
                app.showStatus(
                    Msg.msg("styleSheetReloaded", styleSheetInfo.getLabel()), true);
            } else {
                // A reload that changed nothing clears the status text.
                app.showStatus("", true);
            }
        }

        // Do not keep the style sheet between two invocations.
        styleSheetInfo = null;

        // Only an actual change refreshes the selection and the application state.
        if (changed) {
            final StyledDocumentView docView = editor.getDocumentView();

            // Refresh the selection and the application state once pending
            // events have been processed.
            SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        ((DocumentView) docView).makeSelectionVisible();
                        app.activeEditorChanged();
                    }
                });
        }
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveEditor() != null);
    }
}
