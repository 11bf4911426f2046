package com.obdelio.xmleditapp.app;

/// The action that toggles the display of text nodes in tree views.

public class TreeViewShowTextAction extends ConfigureTreeViewAction
{
    /// Constructor.

    public TreeViewShowTextAction(App app) {
        // Preference key toggled for text nodes in tree views.
        super(app, "treeViewShowText");
    }
}
