/*
 * Copies the active styled view's font size into preferences and reapplies style preferences to
 * all open editors. A factory without a style sheet stores its base font size as
 * "treeViewFontSize"; one with a style sheet stores its default style's font size as
 * "defaultFontSize". Only sizes from 8 to 24 inclusive are saved; any other size changes nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

/**
 * Makes the text size of the active view the default text size for all
 * open editors (and for all new editors to be opened later).
 *
 */
public class SetDefaultTextSizeAction extends LengthyAction
{
    public SetDefaultTextSizeAction()
    {
        super();
    }

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        DocumentView docView = app.getActiveDocumentView();

        // The action is enabled for any active view, but a view that is not styled leaves the
        // preferences unchanged.
        if (docView == null || !(docView instanceof StyledDocumentView)) {
            return;
        }

        StyledViewFactory factory = 
            ((StyledDocumentView) docView).getStyledViewFactory();

        Preferences prefs = app.getPreferences();

        boolean set = false;
        boolean cssFactory = false;
        boolean treeViewFontSize = false;

        if (factory.getStyleSheet() == null) {
            // XML.

            int baseFontSize = 
                factory.getSettings().getBaseFontSize();
            // For example, 12 is saved while 30 is ignored and no editor is updated.
            if (baseFontSize >= 8 && baseFontSize <= 24) {
                prefs.putInt("treeViewFontSize", baseFontSize);
                set = true;
                cssFactory = false;
                treeViewFontSize = true;
            }
        } else {
            // CSS

            int defaultFontSize = factory.getDefaultStyle().font.getSize();
            if (defaultFontSize >= 8 && defaultFontSize <= 24) {
                prefs.putInt("defaultFontSize", defaultFontSize);
                set = true;
                cssFactory = true;
                treeViewFontSize = false;
            }
        }

        // The two flags tell applyStylePreferences which of the two preferences was just written.
        if (set) {
            Editor[] editors = app.getEditors();
            for (int i = 0; i < editors.length; ++i) {
                editors[i].applyStylePreferences(cssFactory, treeViewFontSize, false);
            }
        }
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveDocumentView() != null);
    }
}
