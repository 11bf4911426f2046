package com.obdelio.xmleditapp.app;

/// The action that toggles the display of processing instructions in
/// tree views.

public class TreeViewShowPIAction extends ConfigureTreeViewAction
{
    /// Constructor.

    public TreeViewShowPIAction(App app) {
        // Preference key toggled for processing instructions in tree views.
        super(app, "treeViewShowPI");
    }
}
