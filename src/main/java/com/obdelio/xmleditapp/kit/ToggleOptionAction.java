/*
 * Flips a boolean preference named by option and shows its value as the action's selected state,
 * using defaultValue whenever the preference is unset.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Preferences;

public class ToggleOptionAction extends AppAction
{
    protected String option;
    protected boolean defaultValue;

    public ToggleOptionAction(String option, boolean defaultValue)
    {
        this.option = option;
        this.defaultValue = defaultValue;
    }

    public ToggleOptionAction()
    {
    }

    public void setOption(String option)
    {
        this.option = option;
    }

    public String getOption()
    {
        return option;
    }

    public void setDefaultValue(boolean defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public boolean getDefaultValue()
    {
        return defaultValue;
    }

    public void doIt()
    {
        Preferences prefs = app.getPreferences();

        // Reads with the same default, so the first run on an unset option stores the opposite of
        // defaultValue.
        boolean on = ! prefs.getBoolean(option, defaultValue);

        prefs.putBoolean(option, on);
        setSelected(on);
    }

    public void updateEnabled()
    {
    }

    public void applyPreferences()
    {
        // Brings the selected state in line with the stored preference value, or defaultValue when
        // it is unset.
        setSelected(app.getPreferences().getBoolean(option, defaultValue));
    }
}
