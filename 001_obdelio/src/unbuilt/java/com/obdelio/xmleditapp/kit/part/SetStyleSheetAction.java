package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import javax.swing.SwingUtilities;

/**
 * The Set Style Sheet action.
 */
public class SetStyleSheetAction extends LengthyAction {
    // Special StyleSheetInfo instance that represents the "no style sheet"
    // style sheet.
    protected static final StyleSheetInfo NO_STYLE_SHEET = new StyleSheetInfo();

    /**
     * Chosen style sheet. It holds NO_STYLE_SHEET for "none"; null means the dialog was cancelled.
     */
    protected StyleSheetInfo styleSheetInfo; // output

    protected boolean prompt = true;

    /**
     * Sets the style sheet without prompting the user to choose a style sheet
     * first. Use this method to set a style sheet programmaticaly. Operates on
     * the active DocumentView of the active Editor.
     *
     * @param styleSheetInfo argument specific to this method: the style sheet
     *                       description; use null for <q>no style sheet</q>.
     */
    public void setStyleSheet(StyleSheetInfo styleSheetInfo) {
        if (styleSheetInfo == null) {
            styleSheetInfo = NO_STYLE_SHEET;
        }

        this.styleSheetInfo = styleSheetInfo;
        // Skips the dialog in init(). The finally block restores prompting even if doIt() throws.
        this.prompt = false;
        try {
            doIt();
        } finally {
            prompt = true;
        }
    }

    @Override
    protected boolean init() {
        if (prompt) {
            styleSheetInfo = chooseStyleSheet();

            if (styleSheetInfo == null) {
                return false;
            }
        }

        return true;
    }

    protected StyleSheetInfo chooseStyleSheet() {
        Editor editor = app.checkActiveEditor();
        if (editor == null) {
            return null;
        }

        OpenedDocument doc = editor.getOpenedDocument();
        StyleSheetInfo[] styleSheetList = doc.getStyleSheetInfo();

        // Prepend "no style sheet" to the list of existing style sheets.
        LabeledValue[] items =
                new LabeledValue[1 + ((styleSheetList == null) ? 0 : styleSheetList.length)];

        // Index 0 is always "no style sheet", so list entry i sits at i + 1.
        items[0] = new LabeledValue(Msg.msg("noStyleSheet"), NO_STYLE_SHEET);

        int selected = 0;
        if (styleSheetList != null) {
            StyleSheetInfo curStyleSheet = editor.getStyleSheetInfo();

            for (int i = 0; i < styleSheetList.length; ++i) {
                StyleSheetInfo s = styleSheetList[i];
                items[1 + i] = new LabeledValue(s.getLabel(), s);

                // Compared by identity; if the current style sheet is not listed, "no style sheet"
                // stays selected.
                if (s == curStyleSheet) {
                    selected = 1 + i;
                }
            }
        }

        ItemChooserDialog dialog = new ItemChooserDialog(app.getHostComponent(),
                Msg.msg("chooseStyleSheet"), 10, 40);

        dialog.setSingleClick(true);

        LabeledValue item = (LabeledValue) dialog.chooseItem(items, selected);
        if (item == null) {
            return null;
        }

        return (StyleSheetInfo) item.value;
    }

    @Override
    protected void exec() {
        Editor editor = app.checkActiveEditor();
        if (editor == null) {
            return;
        }

        // The sentinel becomes null, which setStyleSheet() takes as "no style sheet".
        if (styleSheetInfo == NO_STYLE_SHEET) {
            styleSheetInfo = null;
        }

        // Choosing the style sheet already in use counts as a reload; only reloads report status.
        boolean reloaded = (styleSheetInfo != null && editor.getStyleSheetInfo() == styleSheetInfo);
        if (reloaded) {
            String name = Msg.msg("reloadingStyleSheet", styleSheetInfo.getLabel());
            app.showStatus(name, /*transient*/ false);
        }

        boolean ok = editor.setStyleSheet(styleSheetInfo);

        if (reloaded) {
            if (ok) {
                String name = Msg.msg("styleSheetReloaded", styleSheetInfo.getLabel());
                app.showStatus(name, /*transient*/ true);
            } else {
                app.showStatus("", /*transient*/ true);
            }
        }

        // Reset for the next use.
        styleSheetInfo = null; // reset for next use

        if (ok) {
            // Let the new styled view model take shape...
            final DocumentView docView = editor.getDocumentView();

            // Deferred so the new styled view is built before the selection is scrolled to.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    docView.makeSelectionVisible();
                    app.activeEditorChanged();
                }
            });
        }
    }

    @Override
    public void updateEnabled() {
        setEnabled(app.checkActiveEditor() != null);
    }
}

// end of file
