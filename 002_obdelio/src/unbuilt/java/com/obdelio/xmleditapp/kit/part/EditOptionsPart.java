/*
 * Copies editing options between the application's preferences and static settings of the document
 * pane, auto-completion and copy-as-inclusion code. applyPreferences reads five settings, while
 * flushPreferences writes back only the two XInclude flags; the remaining AppPart callbacks do
 * nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

/**
  Responsible for setting some editing options.
*/
public class EditOptionsPart implements AppPart
{
    private App app;
    private String id;

    // ---

    public void initApp(App app, String id)
    {
        // initApp must run before the preference methods, which dereference app.
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return(app);
    }

    public String getId()
    {
        return(id);
    }

    public void destroyApp()
    {
    }

    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        DocumentPane.isActiveInputMethodClient =
            prefs.getBoolean("activeInputMethodClient", false);

        // Matching is case-sensitive: any value other than "none" or "auto", such as "Auto", gives
        // MANUAL.
        String append = prefs.getString("appendSuggestionMode", "manual");

        AutoCompletion.AppendMode appendMode;

        if ("none".equals(append)) {
            appendMode = AutoCompletion.AppendMode.NONE;
        } else if ("auto".equals(append)) {
            appendMode = AutoCompletion.AppendMode.AUTO;
        } else { // "manual"
            appendMode = AutoCompletion.AppendMode.MANUAL;
        }

        AutoCompletion.setDefaultAppendMode(appendMode);
        AutoCompletion.setPreferMinimalChoices(prefs.getBoolean("onlyShowSuggestions", false));

        CopyAsInclusion.setAllowAdvancedXInclude(prefs.getBoolean("allowAdvancedXInclude", false));
        CopyAsInclusion.setWarnAboutAdvancedXInclude(prefs.getBoolean("warnAboutAdvancedXInclude", false));
    }

    /**
     * Only the XInclude flags are saved; the other options are read here but never changed by this
     * class.
     */
    public void flushPreferences()
    {
        Preferences prefs = app.getPreferences();
        prefs.putBoolean("allowAdvancedXInclude", CopyAsInclusion.getAllowAdvancedXInclude());
        prefs.putBoolean("warnAboutAdvancedXInclude", CopyAsInclusion.getWarnAboutAdvancedXInclude());
    }

    public void namespacePrefixesChanged()
    {
    }

    public void saveStateChanged()
    {
    }

    public void validityStateChanged()
    {
    }

    public void undoStateChanged()
    {
    }

    public void editingContextChanged()
    {
    }

    /**
     * No behaviour here depends on the editing context.
     */
    public boolean isEditingContextSensitive()
    {
        return(false);
    }

    public void activeEditorChanged()
    {
    }
}
