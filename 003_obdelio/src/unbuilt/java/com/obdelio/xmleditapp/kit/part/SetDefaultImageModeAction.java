/*
 * Saves the image viewport mode of the active styled view as the imageViewportMode preference.
 * When that mode differs from the current application mode, it is applied to every editor's styled
 * view that has a style sheet. If no such view exists, it is only recorded as the application
 * mode.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

public final class SetDefaultImageModeAction extends LengthyAction
{
    @Override
    protected boolean init() { return true; }

    @Override
    protected void exec()
    {
	// Nothing is saved unless the active editor shows a styled view with a style sheet.
	StyledDocumentView view = checkActiveStyledDocView(app);

	if (view == null) {
	    return;
	}

	ImageViewportMode mode = ImageViewportMode.getViewModeDefaulted(view);
	String modeName;

	// THUMBNAIL and BOX get their own names; every other mode is stored as image.
	switch (mode) {
	  case THUMBNAIL: modeName = "thumbnail"; break;
	  case BOX: modeName = "box"; break;
	  default: modeName = "image"; break;
	}
	
	app.getPreferences().putString("imageViewportMode", modeName);

	applyAppMode(mode);
    }

    private void applyAppMode(ImageViewportMode mode)
    {
	// When the mode already equals the application mode, only the preference changes.
	if (mode == ImageViewportMode.getAppMode()) {
	    return;
	}

	// ---

	StyledDocumentView[] views = null;

	{
	    // Collects qualifying views into an array sized for all editors, then trims it to the n
	    // actually filled.
	    Editor[] editors = app.getEditors();
	    int size = editors.length;

	    if (size > 0) {
		views = new StyledDocumentView[size];

		int n = 0;

		for (int i = 0; i < size; ++i) {
		    Editor editor = editors[i];

		    DocumentView view = editor.getDocumentView();

		    if (view instanceof StyledDocumentView &&
			editor.getStyleSheetInfo() != null)
		    {
			views[n++] = (StyledDocumentView) view;
		    }
		}

		if (n != views.length) {
		    views = (StyledDocumentView[])
			ArrayUtil.trimToSize(views, n);
		}
	    }
	}

	// An empty or missing views array still updates the application mode, through setAppMode
	// instead of applyAppMode.
	if (views != null && views.length > 0) {
	    ImageViewportMode.applyAppMode(mode, views);
	} else {
	    ImageViewportMode.setAppMode(mode);
	}
    }

    @Override
    public void updateEnabled()
    {
	setEnabled(checkActiveStyledDocView(app) != null);
    }

    // ---

    /**
     * Returns the view of the active editor if it is a styled view having
     * a style sheet, else returns null.
     */
    public static StyledDocumentView checkActiveStyledDocView(App app)
    {
	StyledDocumentView result = null;

	Editor editor = app.checkActiveEditor();

	if (editor != null) {
	    DocumentView view = editor.getDocumentView();

	    if (view instanceof StyledDocumentView &&
		editor.getStyleSheetInfo() != null)
	    {
		result = (StyledDocumentView) view;
	    }
	}

	return result;
    }
}
