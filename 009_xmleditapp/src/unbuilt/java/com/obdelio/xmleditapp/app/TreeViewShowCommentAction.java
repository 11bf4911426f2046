package com.obdelio.xmleditapp.app;

/// The action that toggles the display of comments in tree views.

public class TreeViewShowCommentAction extends ConfigureTreeViewAction
{
    /// Constructor.

    public TreeViewShowCommentAction(App app) {
        // Preference key toggled for comments in tree views.
        super(app, "treeViewShowComment");
    }
}
