/*
 * Makes the active styled view's image viewport mode the application default. exec() reads that
 * mode, stores it in the "imageViewportMode" preference as "thumbnail", "box" or "image", and then
 * applyAppMode() passes it to every editor that shows a styled view with a style sheet. The static
 * checkActiveStyledDocView() decides both whether the action is enabled and which view exec()
 * reads.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

/**
 * The Set Default Positioning Mode action.
 */
public final class SetDefaultImageModeAction extends LengthyAction {
    public SetDefaultImageModeAction() {
    }

    @Override
    protected boolean init() {
        return true; // nothing to init()
    }

    @Override
    protected void exec() {
        StyledDocumentView styledDocView = checkActiveStyledDocView(app);
        if (styledDocView == null) {
            return;
        }

        ImageViewportMode viewMode = ImageViewportMode.getViewModeDefaulted(styledDocView);

        String appViewMode;
        switch (viewMode) {
            case THUMBNAIL:
                appViewMode = "thumbnail";
                break;
            case BOX:
                appViewMode = "box";
                break;
            // Every mode other than THUMBNAIL and BOX is stored as "image".
            default:
                appViewMode = "image";
                break;
        }

        Preferences prefs = app.getPreferences();
        prefs.putString("imageViewportMode", appViewMode);

        applyAppMode(viewMode);
    }

    private void applyAppMode(ImageViewportMode viewMode) {
        // The preference has already been written at this point; only the push to open views is
        // skipped when the application mode is unchanged.
        if (viewMode == ImageViewportMode.getAppMode()) {
            return;
        }

        // Collect all styled views for one single call to
        // ImageViewportMode.applyAppMode().

        StyledDocumentView[] styledDocViews = null;

        Editor[] editors = app.getEditors();
        int n = editors.length;

        if (n > 0) {
            styledDocViews = new StyledDocumentView[n];

            int ndv = 0;
            for (int i = 0; i < n; ++i) {
                Editor editor = editors[i];
                DocumentView view = editor.getDocumentView();

                // Uses the same test as checkActiveStyledDocView(): the view must be a styled view
                // and the editor must have a style sheet.
                if (!(view instanceof StyledDocumentView) ||
                        editor.getStyleSheetInfo() == null) {
                    continue;
                }

                styledDocViews[ndv++] = (StyledDocumentView) view;
            }

            // Example: three editors, one of them without a style sheet, give ndv = 2, so the
            // array is trimmed from 3 slots to 2.
            if (ndv != styledDocViews.length) {
                styledDocViews = ArrayUtil.trimToSize(styledDocViews, ndv);
            }
        }

        // When no editors are open or none qualifies, only the application mode is recorded.
        if (styledDocViews != null && styledDocViews.length > 0) {
            ImageViewportMode.applyAppMode(viewMode, styledDocViews);
        } else {
            ImageViewportMode.setAppMode(viewMode);
        }
    }

    @Override
    public void updateEnabled() {
        setEnabled(checkActiveStyledDocView(app) != null);
    }

    /**
     * Returns null when there is no active editor, when its view is not styled, or when it has no
     * style sheet.
     */
    public static StyledDocumentView checkActiveStyledDocView(App app) {
        StyledDocumentView styledDocView = null;

        Editor editor = app.checkActiveEditor();

        if (editor != null) {
            DocumentView docView = editor.getDocumentView();
            if (docView instanceof StyledDocumentView &&
                    editor.getStyleSheetInfo() != null) {
                styledDocView = (StyledDocumentView) docView;
            }
        }

        return styledDocView;
    }
}

// end of file
