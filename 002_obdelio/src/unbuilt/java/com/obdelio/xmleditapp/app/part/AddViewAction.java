/*
 * Lets the user add another view of the active editor's document and then builds it. init collects
 * the position and style sheet of every editor already showing that document and asks a reused
 * AddViewDialog for the new view's position and style sheet. It keeps the answer in the view
 * field, and exec reads that field to open a new editor on the same document. updateEnabled allows
 * the action only while fewer than five editors show the document.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.MultiSplitPane;
import com.obdelio.xmledit.edit.StyleSheetInfo;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.LengthyAction;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;

/**
 * Handles adding a new view showing the document currently being edited.
 **/
public class AddViewAction extends LengthyAction
{
    // From LengthyAction.

    protected boolean init()
    {
        Editor activeEditor = app.getActiveEditor();
        if (activeEditor == null) {
            return false;
        }

        OpenedDocument openedDoc = activeEditor.getOpenedDocument();
        StyleSheetInfo[] compatibleSS = openedDoc.getStyleSheetInfo();

        Editor[] views = app.getEditors(openedDoc);
        AddViewDialog.View[] usedViews = 
            new AddViewDialog.View[views.length];
        // The active editor's parent must be a MultiSplitPane; it is the source of each existing
        // view's position.
        MultiSplitPane paned = (MultiSplitPane) activeEditor.getParent();

        for (int i = 0; i < views.length; ++i) {
            Editor view = views[i];
            MultiSplitPane.Constraints constraints = 
                paned.getConstraints(view);
            usedViews[i] = new AddViewDialog.View(constraints.position,
                                                  view.getStyleSheetInfo());
        }

        // The dialog is kept across calls and rebuilt only when the application's dialog parent
        // has changed.
        if (dialog == null || dialogParent != app.getDialogParent()) {
            dialogParent = app.getDialogParent();

            String title = getDialogTitle();
            dialog = new AddViewDialog(dialogParent, title);
        }

        // A null result means the dialog was cancelled, and init then returns false.
        view = dialog.chooseView(usedViews, compatibleSS);
        return (view != null);
    }

    protected void exec()
    {
        // The active editor is checked again because it may have changed since init ran.
        Editor activeEditor = app.getActiveEditor();
        if (activeEditor == null) {
            return;
        }

        Editor editor = app.createEditor();
        editor.open(activeEditor.getOpenedDocument(), view.styleSheet);

        MultiSplitPane.Constraints constraints = 
            new MultiSplitPane.Constraints(view.position, 0.25);
        
        app.addEditor(editor, constraints);
    }

    public void updateEnabled()
    {
        boolean enabled = false;

        Editor activeEditor = app.getActiveEditor();

        if (activeEditor != null) {
            OpenedDocument openedDoc = activeEditor.getOpenedDocument();
            int views = app.getEditorCount(openedDoc);
            // Five matches the five position toggles in AddViewDialog.
            enabled = (views < 5);
        }

        setEnabled(enabled);
    }

    //-----------------------------------------------------------------

    private Component dialogParent;
    private AddViewDialog dialog;
    
    private AddViewDialog.View view;
}
