/*
 * Contract for a plug-in that creates drives for the URI schemes it serves and carries the
 * preferences and settings sheet that configure them.
 */
package com.obdelio.xmleditapp.vdrive;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

public interface DriveFactory
{
    public void setPreferences(Preferences preferences);
    public Preferences getPreferences();

    public String[] getProtocols();
    public String[] getURITemplates();

    public boolean isRegistryBasedProtocol(String protocol);

    public String getName();
    public String getDescription();

    public PreferencesSheet getPreferencesSheet();

    /**
     * Drives.get calls this for an unregistered scheme and connects the new drive itself.
     */
    public Drive createDrive();
}
