/*
 * Toggles the display of marks in the active document view, only for views that are not editable,
 * and keeps the action's selected state in step with the view.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppAction;

public final class ToggleShowMarksAction extends AppAction {
    @Override
    public void doIt() {
        DocumentView view = app.checkActiveDocumentView();
        // This guard matches updateEnabled, so a call while the action is disabled changes
        // nothing.
        if(view == null || view.isEditable()) {
            return;
        }

        boolean showMarks = !view.isShowingMarks();
        view.setShowingMarks(showMarks);
        setSelected(showMarks);
    }

    @Override
    public void updateEnabled() {
        DocumentView view = app.checkActiveDocumentView();
        setEnabled(view != null && !view.isEditable());
    }
    
    @Override
    public void activeEditorChanged() {
        // With no view the action shows as unselected.
        boolean showMarks = false;

        DocumentView view = app.checkActiveDocumentView();
        if(view != null) {
            showMarks = view.isShowingMarks();
        }

        setSelected(showMarks);
        updateEnabled();
    }
}
