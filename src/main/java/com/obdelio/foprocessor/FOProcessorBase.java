package com.obdelio.foprocessor;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * Base for FOProcessor implementations. It keeps preferences in a field guarded by the instance
 * lock and reports no preferences sheet; subclasses supply the name, description and processFO.
 */
public abstract class FOProcessorBase implements FOProcessor {
    protected Preferences preferences;

    public FOProcessorBase() {
    }

    public synchronized void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public synchronized Preferences getPreferences() {
        return preferences;
    }

    public PreferencesSheet getPreferencesSheet() {
        return null;
    }
}
