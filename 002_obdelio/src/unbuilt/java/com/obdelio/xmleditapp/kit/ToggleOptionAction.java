/*
 * Toggle action bound to the boolean preference named by option. doIt flips the stored value and
 * mirrors it in the selected state. applyPreferences re-reads the stored value, so the action
 * stays in step with preferences changed elsewhere.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Preferences;

public abstract class ToggleOptionAction extends AppToggleAction
{
    protected ToggleOptionAction(String option, boolean defaultValue)
    {
        this.option = option;
        this.defaultValue = defaultValue;
    }

    public String getOption()
    {
        return option;
    }

    public boolean getDefaultValue()
    {
        return defaultValue;
    }

    public void doIt()
    {
        Preferences pref = app.getPreferences();

        // An unset preference reads as defaultValue, so the first toggle stores the opposite of
        // the default.
        boolean selected = !pref.getBoolean(option, defaultValue);

        pref.putBoolean(option, selected);

        doSetSelected(selected);
    }

    /**
     * Enabled state is never changed by this action.
     */
    public void updateEnabled()
    {
        // No-op.
    }

    public void applyPreferences()
    {
        doSetSelected(app.getPreferences().getBoolean(option, defaultValue));
    }

    // ----------------------------------------------------------------------
    // Data members
    // ----------------------------------------------------------------------

    protected String option;
    protected boolean defaultValue;
}
