/*
 * Takes the image viewport mode of the active styled view, meaning one whose editor has style
 * sheet info. It saves the mode as the "imageViewportMode" preference and makes it the application
 * mode. applyAppMode does nothing when the mode already is the application mode. Otherwise it
 * applies the mode to the styled views of all editors that have a style sheet, or only sets the
 * application mode when there are none.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.ArrayUtil;
import com.obdelio.xmledit.form.ImageViewportMode;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;

/**
 * Makes the image viewport mode of the active styled document view the
 * default viewport mode, applying it to all styled document views.
 *
 */
public class SetDefaultImageModeAction extends LengthyAction
{
    public SetDefaultImageModeAction()
    {
        super();
    }

    protected boolean init()
    {
        return true;
    }

    protected void exec()
    {
        StyledDocumentView docView = getActiveStyledDocView(app);
        if (docView == null) {
            return;
        }

        // Any mode other than THUMBNAIL or BOX is stored as "image".
        ImageViewportMode mode = ImageViewportMode.getViewModeDefaulted(docView);

        String str = null;

        switch (mode) {
        case THUMBNAIL:
            str = "thumbnail";
            break;

        case BOX:
            str = "box";
            break;

        default:
            str = "image";
            break;
        }

        // The preference is written even when the mode equals the current application mode; only
        // applyAppMode returns early.
        app.getPreferences().putString("imageViewportMode", str);

        applyAppMode(mode);
    }

    private void applyAppMode(ImageViewportMode mode)
    {
        if (mode == ImageViewportMode.getAppMode()) {
            return;
        }

        StyledDocumentView views[] = null;

        // The array is sized for every editor, filled with the qualifying views and trimmed to n.
        // With 3 editors of which 2 qualify, it is trimmed to 2; if none qualify, it is trimmed to
        // length 0 and the else branch runs.
        Editor editors[] = app.getEditors();
        final int nedits = editors.length;
        if (nedits > 0) {
            views = new StyledDocumentView[nedits];
            int n = 0;
            for (int i = 0; i < nedits; ++i) {
                Editor editor = editors[i];
                DocumentView docView = editor.getDocumentView();

                if (docView instanceof StyledDocumentView &&
                    editor.getStyleSheetInfo() != null)
                {
                    views[n++] = (StyledDocumentView) docView;
                }
            }
            if (n != views.length) {
                views = (StyledDocumentView[]) ArrayUtil.trimToSize(views, n);
            }
        }

        if (views != null && views.length > 0) {
            ImageViewportMode.applyAppMode(mode, views);
        } else {
            ImageViewportMode.setAppMode(mode);
        }
    }

    public void updateEnabled()
    {
        setEnabled(getActiveStyledDocView(app) != null);
    }

    //--

    public static StyledDocumentView getActiveStyledDocView(App app)
    {
        // Null when there is no active editor, when its view is not a StyledDocumentView, or when
        // the editor has no style sheet info.
        StyledDocumentView docView = null;

        Editor edit = app.getActiveEditor();

        if (edit != null) {
            DocumentView dv = edit.getDocumentView();
            if (dv instanceof StyledDocumentView &&
                edit.getStyleSheetInfo() != null) {
                docView = (StyledDocumentView) dv;
            }
        }

        return docView;
    }
}
