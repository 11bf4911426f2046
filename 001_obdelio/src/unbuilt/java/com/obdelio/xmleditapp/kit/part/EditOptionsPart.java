/*
 * Copies editing options between the application's preferences and static settings held by the
 * document pane, auto-completion and copy-as-inclusion classes. applyPreferences reads five keys
 * and pushes each into its class, while flushPreferences writes back only the two XInclude flags,
 * so the other three are loaded here but not saved here.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.kit.AppPartBase;

public final class EditOptionsPart extends AppPartBase
{
    public EditOptionsPart()
    {
    }

    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        DocumentPane.isActiveInputMethodClient = prefs.getBoolean(
            "activeInputMethodClient", false);

        // Any value other than "none" or "auto" falls back to MANUAL, the same result as the
        // default "manual", so an unknown stored value never fails.
        String mode = prefs.getString("appendSuggestionMode", "manual");

        AutoCompletion.AppendMode appendMode;

        if ("none".equals(mode)) {
            appendMode = AutoCompletion.AppendMode.NONE;
        } else if ("auto".equals(mode)) {
            appendMode = AutoCompletion.AppendMode.AUTO;
        } else {
            appendMode = AutoCompletion.AppendMode.MANUAL;
        }

        AutoCompletion.setDefaultAppendMode(appendMode);

        AutoCompletion.setPreferMinimalChoices(
            prefs.getBoolean("onlyShowSuggestions", false));

        CopyAsInclusion.setAllowAdvancedXInclude(prefs.getBoolean(
            "allowAdvancedXInclude", false));

        CopyAsInclusion.setWarnAboutAdvancedXInclude(prefs.getBoolean(
            "warnAboutAdvancedXInclude", false));
    }

    public void flushPreferences()
    {
        // Reads current values from CopyAsInclusion rather than from the preferences, so changes
        // made elsewhere at run time are what get stored.
        Preferences prefs = app.getPreferences();

        prefs.putBoolean(
            "allowAdvancedXInclude", CopyAsInclusion.getAllowAdvancedXInclude());

        prefs.putBoolean(
            "warnAboutAdvancedXInclude", CopyAsInclusion.getWarnAboutAdvancedXInclude());
    }
}
