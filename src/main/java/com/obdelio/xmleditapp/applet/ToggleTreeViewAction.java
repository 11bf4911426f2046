/*
 * Switches the active editor between a styled view and a tree view by removing its style sheet or
 * restoring the document's first one. Selected means no style sheet is in use, both after a toggle
 * and after an active-editor change.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.AppToggleAction;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.part.SetStyleSheetAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * "Tree view".
 */
public class ToggleTreeViewAction extends AppToggleAction 
{
    public void doIt()
    {
        app.waitCursor(true);
        // A one-shot Swing Timer runs the switch 250 ms later on the event thread, after the wait
        // cursor has had a chance to show. The finally clears the cursor even if exec throws.
        final Timer timer = 
            new Timer(250,
                      new ActionListener() {
                          public void actionPerformed(ActionEvent evt)
                          {
                              try {
                                  exec();
                              } finally {
                                  app.waitCursor(false);
                              }
                          }
                      });
        timer.setRepeats(false);
        timer.start();
    }

    private void exec()
    {
        Editor editor = app.getActiveEditor();
        if (editor == null) {
            return;
        }

        // Holds the state before the toggle: when a style sheet is in use, on is true, the sheet
        // is removed, and the button shows selected for the tree view.
        boolean on = (editor.getStyleSheetInfo() != null);
        if (on) {
            editor.setStyleSheet(null);
        } else {
            // Restore the first style-sheet.

            StyleSheetInfo[] list = editor.getOpenedDocument().getStyleSheetInfo();
            if (list != null && list.length > 0) {
               editor.setStyleSheet(list[0]);
            }
        }

        doSetSelected(on);
        SetStyleSheetAction.showSelection(editor.getDocumentView());
    }

    public void updateEnabled()
    {
        boolean enabled = false;

        OpenedDocument doc = app.getActiveOpenedDocument();
        if (doc != null) {
            StyleSheetInfo[] list = doc.getStyleSheetInfo();
            // Disabled when the document has no style sheets, since there would be nothing to
            // restore on leaving the tree view.
            enabled = (list != null && list.length > 0);
        }

        setEnabled(enabled);
    }

    public void activeEditorChanged()
    {
        boolean on = false;
        Editor editor = app.getActiveEditor();
        if (editor != null) {
            on = (editor.getStyleSheetInfo() == null);
        }

        doSetSelected(on);
        updateEnabled();
    }
}
