package com.obdelio.xmleditapp.app;

/// The action that toggles the display of attributes in tree views.

public class TreeViewShowAttributeAction extends ConfigureTreeViewAction
{
    /// Constructor.

    public TreeViewShowAttributeAction(App app) {
        // Preference key toggled for attributes in tree views.
        super(app, "treeViewShowAttribute");
    }
}
