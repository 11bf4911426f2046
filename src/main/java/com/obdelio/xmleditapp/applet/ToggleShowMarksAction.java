/*
 * Toggles display of marked ranges in the active document view, only for views that are not
 * editable. On an active-editor change the selected state is read back from the view, so it
 * follows whichever document is shown.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppToggleAction;

/**
 * "Show marked ranges".
 */
public final class ToggleShowMarksAction extends AppToggleAction 
{
    public void doIt()
    {
        DocumentView view = app.getActiveDocumentView();
        // Same test as updateEnabled.
        if (view == null || view.isEditable()) {
            return;
        }

        boolean on = !view.isShowingMarks();
        view.setShowingMarks(on);
        doSetSelected(on);
    }

    public void updateEnabled()
    {
        DocumentView view = app.getActiveDocumentView();
        setEnabled(view != null && !view.isEditable());
    }

    public void activeEditorChanged()
    {
        boolean on = false;
        DocumentView view = app.getActiveDocumentView();
        if (view != null) {
            on = view.isShowingMarks();
        }

        doSetSelected(on);
        updateEnabled();
    }
}
