/*
 * Contract for a named processor that turns an FO document at a URL into an output file. It
 * carries preferences and may offer a settings sheet. FOProcessors registers and finds instances
 * by name.
 */
package com.obdelio.foprocessor;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Console;
import com.obdelio.util.Preferences;

import java.io.File;
import java.net.URL;

public interface FOProcessor {
    public void setPreferences(Preferences preferences);

    public Preferences getPreferences();


    public String getName();

    public String getDescription();

    public PreferencesSheet getPreferencesSheet();


    public void processFO(URL fo, File output, String[] parameters, Console console)
        throws Exception;
}
