/*
 * Changes the active editor's style sheet, either chosen in a dialog or supplied through
 * setStyleSheet. init picks the style sheet and returns false if the user cancels; exec then
 * applies it. The prompt field decides whether init opens the dialog. NO_STYLE_SHEET stands for
 * "no style sheet" until exec turns it into null for the editor. After a successful change,
 * showSelection scrolls the view to the selected node or the caret.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

import java.awt.Rectangle;

import javax.swing.SwingUtilities;

public class SetStyleSheetAction extends LengthyAction
{
    /**
     * A distinct instance compared by identity. It lets chooseStyleSheet return null for cancel
     * while still having a separate value that means "none".
     */
    protected static final StyleSheetInfo NO_STYLE_SHEET = new StyleSheetInfo();

    protected StyleSheetInfo styleSheetInfo;
    /**
     * True except during setStyleSheet, which clears it so that init keeps the given style sheet
     * instead of asking the user.
     */
    protected boolean prompt;

    public SetStyleSheetAction()
    {
        prompt = true;
    }

    public void setStyleSheet(StyleSheetInfo styleSheet)
    {
        if (styleSheet == null) {
            styleSheet = NO_STYLE_SHEET;
        }

        styleSheetInfo = styleSheet;
        prompt = false;
        try {
            doIt();
        } finally {
            // The finally block restores prompting even if doIt throws, so later runs from
            // elsewhere open the dialog.
            prompt = true;
        }
    }

    protected boolean init()
    {
        if (prompt) {
            styleSheetInfo = chooseStyleSheet();
            if (styleSheetInfo == null) {
                // Canceled by user.
                return false;
            }
        }

        return true;
    }

    protected StyleSheetInfo chooseStyleSheet()
    {
        Editor editor = app.getActiveEditor();
        if (editor == null) {
            return null;
        }

        StyleSheetInfo[] styleSheetInfo =
            editor.getOpenedDocument().getStyleSheetInfo();

        // One slot for "none" plus one per style sheet. For example, 3 style sheets give 4 items,
        // with style sheet i at index 1 + i.
        LabeledValue[] items = new LabeledValue[
            1 + (styleSheetInfo == null ? 0 : styleSheetInfo.length)];

        // Stays 0, the "none" entry, when the editor's current style sheet is not in the list.
        int selected = 0;

        items[0] = new LabeledValue(Msg.msg("noStyleSheet"), NO_STYLE_SHEET);

        if (styleSheetInfo != null) {
            StyleSheetInfo currentStyleSheet = editor.getStyleSheetInfo();

            for (int i = 0; i < styleSheetInfo.length; ++i) {
                StyleSheetInfo sinfo = styleSheetInfo[i];

                items[1 + i] = new LabeledValue(sinfo.getLabel(), sinfo);

                if (sinfo == currentStyleSheet) {
                    selected = 1 + i;
                }
            }
        }

        ItemChooserDialog dialog =
            new ItemChooserDialog(app.getDialogParent(),
                Msg.msg("chooseStyleSheet"), 10, 40);
        dialog.setSingleClick(true);

        LabeledValue selectedItem = (LabeledValue)dialog.chooseItem(items, selected);
        if (selectedItem == null) {
            // Canceled by user.
            return null;
        }

        // Choosing the first entry returns NO_STYLE_SHEET, not null, so it is not mistaken for
        // cancel.
        return (StyleSheetInfo)selectedItem.value;
    }

    protected void exec()
    {
        Editor editor = app.getActiveEditor();
        if (editor == null) {
            return;
        }

        // Converts the marker to null, which is what this method passes to editor.setStyleSheet
        // for "no style sheet".
        if (styleSheetInfo == NO_STYLE_SHEET) {
            styleSheetInfo = null;
        }

        // Choosing the style sheet the editor already uses counts as a reload and shows a status
        // message before and after.
        boolean reloading = (styleSheetInfo != null &&
                             editor.getStyleSheetInfo() == styleSheetInfo);

        if (reloading) {
            app.showStatus(Msg.msg("reloadingStyleSheet",
                    styleSheetInfo.getLabel()), false);
        }

        boolean applied = editor.setStyleSheet(styleSheetInfo);

        if (reloading) {
            if (applied) {
                app.showStatus(Msg.msg("styleSheetReloaded",
                        styleSheetInfo.getLabel()), true);
            } else {
                // Clears the reloading message when the style sheet was not applied.
                app.showStatus("", true);
            }
        }

        // Release memory.
        styleSheetInfo = null;

        if (applied) {
            showSelection(editor.getDocumentView());
        }
    }

    /**
     * Uses the visible rectangle of the selected node when there is one. Otherwise it uses the
     * caret location, and falls back to the caret's text node when modelToView returns null. When
     * neither gives a rectangle, no scrolling happens.
     */
    public static void showSelection(final DocumentView docView)
    {
        Rectangle viewR = null;

        MarkManager markManager = docView.getMarkManager();

        NodeMark selectedNodeMark = markManager.getSelected();
        if (selectedNodeMark != null) {
            viewR = docView.modelToVisibleView(selectedNodeMark.getNode());
        } else {
            TextLocation dot = markManager.getDot();
            if (dot != null) {
                viewR = docView.modelToView(dot);
                if (viewR == null) {
                    viewR = docView.modelToVisibleView(dot.getTextNode());
                }
            }
        }

        if (viewR != null) {
            final Rectangle fviewR = viewR;

            // Scroll once pending events have been processed.
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    docView.makeRectangleVisible(fviewR);
                }
            });
        }
    }

    public void updateEnabled()
    {
        // Enabled only while an editor is active, because exec needs one.
        setEnabled(app.getActiveEditor() != null);
    }
}
