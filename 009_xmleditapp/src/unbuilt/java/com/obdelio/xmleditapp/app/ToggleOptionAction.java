/*
 * Base for actions that flip a named boolean preference; subclasses supply the key and the default
 * used when the preference is unset.
 */
package com.obdelio.xmleditapp.app;

/// An action that toggles a boolean option.

public abstract class ToggleOptionAction extends AppAction
{
    protected String option;
    protected boolean defaultValue;

    /// Constructor.

    protected ToggleOptionAction(App app, String option, boolean defaultValue) {
        super(app);
        this.option = option;
        this.defaultValue = defaultValue;
    }

    public String getOption() {
        return option;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    /// Implements AppAction.doIt.

    public void doIt() {
        AppPreferences prefs = app.getPreferences();
        // An unset option reads as defaultValue, so the first toggle stores its opposite.
        boolean value = prefs.getBoolean(option, defaultValue);
        prefs.putBoolean(option, !value);
    }

    /// Implements AppAction.updateEnabled.

    public void updateEnabled() {
    }
}
