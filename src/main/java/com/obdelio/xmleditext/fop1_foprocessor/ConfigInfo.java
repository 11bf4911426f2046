package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Holds the URL of the configuration used by a {@link FOProcessor}.
 */
final class ConfigInfo
{
    ////////////////////////////////////////////////////////////////////////
    // ConfigInfo
    ////////////////////////////////////////////////////////////////////////

    /**
     * The name of the system property specifying the configuration.
     * If this property is undefined or empty, the
     * {@link #dirName} subdirectory of the
     * {@link SystemUtil#userPreferencesDir()} directory is used as the
     * 'config dir'.
     */
    public final String propName;

    /**
     * The name of the subdirectory of the
     * {@link SystemUtil#userPreferencesDir()} directory.
     */
    public final String dirName;

    public ConfigInfo(String propName, String dirName)
    {
        this.propName = propName;
        this.dirName  = dirName;
    }

    /**
     * Initialization is lazy and done once; both getters share the same flag so the system
     * property is read a single time for the life of this object.
     */
    public synchronized URL getConfigURL()
    {
        if (!initialized) {
            initialized = true;
            initialize();
        }

        return configURL;
    }

    public synchronized boolean mayDeleteConfigDir()
    {
        if (!initialized) {
            initialized = true;
            initialize();
        }

        return mayDeleteConfigDir;
    }

    ////////////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////////////

    private boolean initialized;
    private URL configURL;
    private boolean mayDeleteConfigDir;

    private void initialize()
    {
        // Reset so that every failed branch below leaves configURL null, which Config later
        // reports as "noConfigURL".
        configURL = null;

        String value = System.getProperty(propName);
        String trimmedStr;

        // A blank or whitespace-only property value counts as undefined and selects the per-user
        // default directory.
        if (value != null && (trimmedStr = value.trim()).length() > 0) {
            // A directory chosen by the user through the property must never be deleted, unlike
            // the default one.
            mayDeleteConfigDir = false;

            try {
                // The value is first tried as a URI, resolved through the XML catalogs; a
                // malformed URI falls through to the file path check.
                configURL = XMLCatalogs.resolveURI(trimmedStr, null);
            } catch (MalformedURLException ex) {
                configURL = null;
            }

            if (configURL == null) {
                // Only absolute file paths are accepted.
                File configDir = new File(trimmedStr);
                // Relative paths are rejected rather than resolved against the working directory;
                // for example "fop" gives a null URL while "/home/u/fop" is accepted.
                if (configDir.isAbsolute()) {
                    try {
                        configDir = configDir.getCanonicalFile();
                    } catch (IOException ex) {
                        configDir = null;
                    }
                } else {
                    configDir = null;
                }
                if (configDir != null)
                    configURL = FileUtil.fileToURL(configDir);
            }
        } else {
            mayDeleteConfigDir = true;

            // userPreferencesDir may be null, in which case no configuration URL is available at
            // all.
            File dir = SystemUtil.userPreferencesDir();
            if (dir != null) {
                File configDir = new File(dir, dirName);
                configURL = FileUtil.fileToURL(configDir);
            }
        }
    }
}
