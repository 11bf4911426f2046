package com.obdelio.xmleditapp.app;

/// The action that toggles the use of a URL chooser.

public class ToggleUseURLChooserAction extends ToggleOptionAction
{
    /// Constructor.

    public ToggleUseURLChooserAction(App app) {
        // The option is off by default.
        super(app, "useURLChooser", false);
    }
}
