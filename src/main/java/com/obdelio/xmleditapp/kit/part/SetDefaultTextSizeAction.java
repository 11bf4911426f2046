/*
 * Makes the active styled view's current base font size the default for new and open views. Which
 * preference is written depends on whether the view's factory has a style sheet: without one, the
 * size in points is stored as a tree-view size converted to em, within 8 to 48; with one, the
 * point size is stored as a styled-view size, within 8 to 24. An out-of-range size writes nothing
 * and refreshes no editor.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

/**
 * The Set Default Text Size action.
 */
public final class SetDefaultTextSizeAction extends LengthyAction {
    public SetDefaultTextSizeAction() {
    }

    @Override
    protected boolean init() {
        return true; // nothing to init()
    }

    @Override
    protected void exec() {
        DocumentView docView = app.checkActiveDocumentView();

        // Views that are not styled are ignored, even though updateEnabled() enables the action
        // for any document view.
        if (docView == null || !(docView instanceof StyledDocumentView)) {
            return;
        }

        StyledViewFactory factory = ((StyledDocumentView) docView).getStyledViewFactory();

        Preferences prefs = app.getPreferences();
        int checkLimits = 8;
        boolean changed = false;
        boolean changedStyledViewFactory = false;
        boolean changedTreeViewFactory = false;

        if (factory.getStyleSheet() == null) {
            // TreeViewSettings.
            int baseFontSize = factory.getSettings().getBaseFontSize();
            // Example: a base size of 60 is outside 8 to 48, so changed stays false and no editor
            // is refreshed.
            if (baseFontSize >= checkLimits && baseFontSize <= 48) {
                prefs.putDouble("treeViewBaseFontSize", TreeViewSettings.ptToEm(baseFontSize));
                changed = changedTreeViewFactory = true;
            }
        } else {
            // StyledViewFactory.
            int baseFontSize = factory.getDefaultStyle().fontSpec.size;
            if (baseFontSize >= checkLimits && baseFontSize <= 24) {
                prefs.putInt("styledViewBaseFontSize", baseFontSize);
                changed = changedStyledViewFactory = true;
            }
        }

        // Each editor is told which of the two factories changed, so it reapplies only that kind
        // of preference.
        if (changed) {
            Editor[] editors = app.getEditors();
            for (Editor editor : editors) {
                editor.applyStylePreferences(changedStyledViewFactory,
                        changedTreeViewFactory, false);
            }
        }
    }

    @Override
    public void updateEnabled() {
        setEnabled(app.checkActiveDocumentView() != null);
    }
}

// end of file
