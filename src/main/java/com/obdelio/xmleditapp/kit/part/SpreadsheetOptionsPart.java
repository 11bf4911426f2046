/*
 * Copies two spreadsheet settings from preferences into the static SpreadsheetHelper whenever
 * preferences are applied; nothing is stored back.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.cmd.spreadsheet.SpreadsheetHelper;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

public class SpreadsheetOptionsPart
    implements AppPart
{
    public void initApp(App app, String id)
    {
        this.app = app;
        this.id = id;
    }

    public App getApp()
    {
        return app;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Each key defaults to the helper's current value, so an absent key leaves that setting as it
     * is.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        SpreadsheetHelper.setAutoRecalc(
            prefs.getBoolean(
                "spreadsheetAutoRecalc",
                SpreadsheetHelper.isAutoRecalc()));

        SpreadsheetHelper.setMaxIterations(
            prefs.getInt(
                "spreadsheetMaxIterations",
                SpreadsheetHelper.getMaxIterations()));
    }

    public void flushPreferences()
    {
        // Empty.
    }

    public void activeEditorChanged() {}
    public void editingContextChanged() {}
    public boolean isEditingContextSensitive() { return false; }
    public void namespacePrefixesChanged() {}
    public void validityStateChanged() {}
    public void saveStateChanged() {}
    public void undoStateChanged() {}

    public void destroyApp() {}

    private App app;
    private String id;
}
