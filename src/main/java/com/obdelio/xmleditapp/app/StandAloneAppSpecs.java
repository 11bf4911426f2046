/*
 * Builds the application specification map from one of three sources: bundled resources plus a
 * detected per-user preferences directory, a full file scan, or a quicker file scan. The class
 * offers only static factories and cannot be instantiated.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmleditapp.kit.AppSpecKeys;
import com.obdelio.xmleditapp.xkit.AppSpecs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class StandAloneAppSpecs
    implements AppSpecKeys
{
    private StandAloneAppSpecs()
    {
    }

    public static final Map<String, Object> createFromResources()
    {
        Map<String, Object> appSpecs = AppSpecs.createFromResources();

        // The key is added only when a directory was found; StandAloneApp treats its absence as
        // having no persistent preferences.
        File userPreferencesDir = ScanFiles.userPreferencesDir();
        if (userPreferencesDir != null) {
            appSpecs.put("userPreferencesDirectory", userPreferencesDir);
        }

        return appSpecs;
    }

    public static final Map<String, Object> createFromFiles()
    {
        Map<String, Object> appSpecs = new HashMap<String, Object>();
        (new ScanFiles()).scanFiles(appSpecs);
        return appSpecs;
    }

    public static final Map<String, Object> quickCreateFromFiles()
    {
        Map<String, Object> appSpecs = new HashMap<String, Object>();
        (new QuickScanFiles()).scanFiles(appSpecs);
        return appSpecs;
    }
}
