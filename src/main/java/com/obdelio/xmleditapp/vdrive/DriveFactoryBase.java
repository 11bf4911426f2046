package com.obdelio.xmleditapp.vdrive;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

/**
 * Convenient base of a DriveFactory: keeps the preferences passed to setPreferences and has
 * neither URI templates nor a preferences sheet.
 */
public abstract class DriveFactoryBase implements DriveFactory {
    /**
     * Null until setPreferences is called. The object is stored as given.
     */
    protected Preferences preferences;

    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Returns null: the URL chooser then offers "<i>protocol</i>://" for each of getProtocols().
     */
    public String[] getURITemplates() {
        return null;
    }

    /**
     * Returns false: the authority of a URL of this protocol is a host name, which URL may
     * resolve to compare URLs.
     */
    public boolean isRegistryBasedProtocol(String protocol) {
        // Every protocol of a factory gets the same answer, whatever protocol is passed.
        return false;
    }

    public PreferencesSheet getPreferencesSheet() {
        return null;
    }
}
