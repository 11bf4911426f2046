/*
 * Records the active styled view's current font size as a preference and, when one is saved, has
 * every editor reapply its style preferences. Without a style sheet, the base font size of the
 * settings goes to treeViewFontSize; with one, the default style's font size goes to
 * defaultFontSize.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

public final class SetDefaultTextSizeAction extends LengthyAction
{
    @Override
    protected boolean init() { return true; }

    @Override
    protected void exec()
    {
	DocumentView view = app.checkActiveDocumentView();

	if (view == null || !(view instanceof StyledDocumentView)) {
	    return;
	}

	StyledViewFactory factory = ((StyledDocumentView) view).
	    getStyledViewFactory();

	Preferences prefs = app.getPreferences();
	boolean changed = false;
	boolean setDefaultFontSize = false;
	boolean setTreeViewFontSize = false;

	if (factory.getStyleSheet() == null) {
	    int fontSize = factory.getSettings().getBaseFontSize();

	    // Sizes outside 8 to 24 inclusive are ignored; a size of 30, for instance, saves nothing
	    // and leaves every editor untouched.
	    if (fontSize >= MIN_FONT_SIZE && fontSize <= MAX_FONT_SIZE) {
		prefs.putInt("treeViewFontSize", fontSize);
		changed = true;
		setTreeViewFontSize = true;
	    }
	} else {
	    int fontSize = factory.getDefaultStyle().font.getSize();

	    if (fontSize >= MIN_FONT_SIZE && fontSize <= MAX_FONT_SIZE) {
		prefs.putInt("defaultFontSize", fontSize);
		changed = true;
		setDefaultFontSize = true;
	    }
	}

	if (changed) {
	    Editor[] editors = app.getEditors();

	    for (int i = 0; i < editors.length; ++i) {
		// The two flags tell each editor which of the two preferences changed; only one of them
		// can be true here.
		editors[i].applyStylePreferences(setDefaultFontSize, setTreeViewFontSize, false);
	    }
	}
    }

    @Override
    public void updateEnabled()
    {
	setEnabled(app.checkActiveDocumentView() != null);
    }

    /**
     * Inclusive bounds used for both preferences.
     */
    private static final int MIN_FONT_SIZE = 8;
    private static final int MAX_FONT_SIZE = 24;
}
