/*
 * Application part that copies edit-related preferences into static settings of DocumentPane,
 * AutoCompletion and CopyAsInclusion when preferences are applied. On flush it writes back only
 * the two CopyAsInclusion flags, read from that class's static getters. initApp must be called
 * first, since both preference methods read the stored app. Its notification callbacks do nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.cmd.include.CopyAsInclusion;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

/**
 * Edit options.
 */
public final class EditOptionsPart implements AppPart {

    // -----------------------------------------------------------------------
    // EditOptionsPart
    // -----------------------------------------------------------------------    

    /**
     * Creates the part.
     */
    public EditOptionsPart() {
    }

    // As an AppPart
    // -----------------------------------------------------------------------    

    public void initApp(App app, String id) {
        // applyPreferences and flushPreferences dereference app, so calling either before initApp
        // throws NullPointerException.
        this.app = app;
        this.id = id;
    }

    public void destroyApp() {
    }

    public App getApp() {
        return app;
    }

    public String getId() {
        return id;
    }

    public void applyPreferences() {
        Preferences pref = app.getPreferences();

        // DocumentPane
        DocumentPane.isActiveInputMethodClient = 
            pref.getBoolean("activeInputMethodClient", false);

        // AutoCompletion
        String mode = pref.getString("appendSuggestionMode", "manual");

        // "none" maps to NONE and "auto" to AUTO; the default "manual", or any unrecognized value,
        // gives MANUAL.
        AutoCompletion.AppendMode am;
        if ("none".equals(mode))
            am = AutoCompletion.AppendMode.NONE;
        else if ("auto".equals(mode))
            am = AutoCompletion.AppendMode.AUTO;
        else
            am = AutoCompletion.AppendMode.MANUAL;

        AutoCompletion.setDefaultAppendMode(am);

        boolean v = pref.getBoolean("onlyShowSuggestions", false);
        AutoCompletion.setPreferMinimalChoices(v);

        // CopyAsInclusion
        v = pref.getBoolean("allowAdvancedXInclude", false);
        // Defaults to false when the preference is absent.
        CopyAsInclusion.setAllowAdvancedXInclude(v);

        v = pref.getBoolean("warnAboutAdvancedXInclude", false);
        CopyAsInclusion.setWarnAboutAdvancedXInclude(v);
    }

    /**
     * The other three settings are read but never written here, so only the two CopyAsInclusion
     * flags persist changes made at run time.
     */
    public void flushPreferences() {
        Preferences pref = app.getPreferences();

        // Intentionally omitted:
        // activeInputMethodClient, appendSuggestionMode, onlyShowSuggestions


        // CopyAsInclusion
        boolean v = CopyAsInclusion.getAllowAdvancedXInclude();
        pref.putBoolean("allowAdvancedXInclude", v);

        v = CopyAsInclusion.getWarnAboutAdvancedXInclude();
        pref.putBoolean("warnAboutAdvancedXInclude", v);
    }

    public boolean isEditingContextSensitive() {
        // The part does not depend on the editing context, which matches its empty callbacks.
        return false;
    }

    public void editingContextChanged() {
    }

    public void activeEditorChanged() {
    }

    public void namespacePrefixesChanged() {
    }

    public void saveStateChanged() {
    }

    public void validityStateChanged() {
    }

    public void undoStateChanged() {
    }

    // Implementation
    // -----------------------------------------------------------------------    

    private App app;
    private String id;
}
