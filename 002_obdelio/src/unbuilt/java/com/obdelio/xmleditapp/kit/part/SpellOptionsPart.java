/*
 * Configures the shared spell-checker factory from application preferences and dictionary
 * locations. initApp does the setup in a fixed order: it reads the start-from-caret flag,
 * registers dictionaries, chooses a personal dictionary directory, then picks the selected
 * language from those the factory reports. Dictionaries come from URLs when any are given,
 * otherwise from names looked up on the class path. applyPreferences pushes the checking options
 * into the factory, and flushPreferences writes back the caret flag and last selected language. A
 * failure while registering one dictionary is swallowed, so the remaining sources are still tried.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.cmd.spell.SpellCheckerFactory;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SpellOptionsPart
    implements AppPart
{
    public void initApp(App app, String id)
    {
        // Stored first because setPersonalDictionaryPath, called later in this method, reads the
        // app field.
        this.app = app;
        this.id = id;

        Preferences prefs = app.getPreferences();

        SpellCheckerFactory.setStartFromCaret(prefs.getBoolean(
            "startFromCaret", true));

        URL urls[] = app.getDictionaryURLs();
        // Dictionary names are consulted only when the URL array is null or empty; with at least
        // one URL they are ignored.
        if (urls != null && urls.length > 0) {
            // Prefer dictionary URLs over dictionary names.

            for (int i = 0; i < urls.length; ++i) {
                URL url = urls[i];

                // An IOException for one URL is ignored and the loop goes on to the next URL.
                try {
                    // A URL that maps to a local file is opened as a zip and every dictionary in
                    // it is registered; any other URL yields at most one dictionary, named after
                    // its base name.
                    File file = URLUtil.urlToFile(url);
                    if (file == null) {
                        defineDictionary(url);
                    } else {
                        defineDictionaries(file, url);
                    }
                } catch (IOException ex) {
                }
            }
        } else {
            String dics[] = app.getDictionaryNames();
            if (dics != null && dics.length > 0) {
                for (int i = 0; i < dics.length; ++i) {
                    String dic = dics[i];

                    try {
                        defineDictionary(dic);
                    } catch (IOException ex) {
                    }
                }
            }
        }

        // A failure here is ignored, so language selection below still runs.
        try {
            setPersonalDictionaryPath();
        } catch (IOException ex) {
        }

        // A language is chosen only when the factory can build a checker at all.
        if (SpellCheckerFactory.createSpellChecker() != null) {
            String languages[] =
                SpellCheckerFactory.getAvailableLanguages(false);
            String language = prefs.getString("selectedLanguage", "en");

            // Example: preference "de" not available but "en" is gives "en"; if neither is
            // available, the first entry of the available list is used.
            if (StringList.indexOf(languages, language) < 0) {
                // Fallback.

                language = "en";
                if (StringList.indexOf(languages, language) < 0) {
                    language = languages[0];
                }
            }

            SpellCheckerFactory.setLastSelectedLanguage(language);
        }
    }

    /**
     * Example: "en" looks up the class-path resource "/en/default" and registers it under
     * "en/default"; a missing resource is skipped without error.
     */
    private void defineDictionary(String dic)
        throws IOException
    {
        String name = dic+"/default";
        URL url = SpellOptionsPart.class.getResource("/"+name);

        if (url != null) {
            SpellCheckerFactory.defineDictionary(name, url);
        }
    }

    /**
     * Builds a jar: URL into an archive whose base name ends in ".dar". Example: base name
     * "en.dar" gives dic "en", name "en/default" and URL "jar:" + archive URL + "!/en/default".
     * Names shorter than six characters are rejected, so the part before ".dar" needs at least two
     * characters; a null base name becomes "" and is rejected as well.
     */
    private void defineDictionary(URL dac)
        throws IOException
    {
        String fileName = URLUtil.getBaseName(dac);
        if (fileName == null) {
            fileName = "";
        }

        int fileNameLength;

        if ((fileNameLength = fileName.length()) < 6 ||
            !fileName.endsWith(".dar")) {

            return;
        }

        String dic = fileName.substring(0, fileNameLength-4);
        String name = dic+"/default";

        StringBuilder buf = new StringBuilder();
        buf.append("jar:");
        buf.append(dac.toExternalForm());
        buf.append("!/");
        buf.append(name);

        URL url = null;
        // A malformed URL leaves url null, and nothing is registered.
        try {
            url = new URL(buf.toString());
        } catch (MalformedURLException ex) {
        }

        if (url != null) {
            SpellCheckerFactory.defineDictionary(name, url);
        }
    }

    /**
     * Registers each zip entry whose name is longer than "/default" and ends with it, keyed by the
     * entry name. Example: entry "fr/default" becomes "jar:" + archive URL + "!/fr/default".
     * Failing to open the zip throws to initApp, which skips this URL.
     */
    private void defineDictionaries(File file, URL dac)
        throws IOException
    {
        String fileName = file.getName();
        if (fileName.length() < 6 || !fileName.endsWith(".dar")) {
            return;
        }

        String pfx = dac.toExternalForm();
        ZipFile zip = new ZipFile(file);

        for (Enumeration it = zip.entries(); it.hasMoreElements(); ) {
            ZipEntry entry = (ZipEntry) it.nextElement();
            String name = entry.getName();
            if (name.length() <= "/default".length() ||
                !name.endsWith("/default")) {

                continue;
            }

            StringBuilder buf = new StringBuilder();
            buf.append("jar:");
            buf.append(pfx);
            buf.append("!/");
            buf.append(name);

            URL url = null;
            try {
                url = new URL(buf.toString());
            } catch (MalformedURLException ex) {
            }

            if (url != null) {
                SpellCheckerFactory.defineDictionary(name, url);
            }
        }

        zip.close();
    }

    /**
     * Uses the first existing directory among the user preferences "spell" subdirectory,
     * java.io.tmpdir and "."; neither candidate directory is created here. Its canonical path plus
     * the pattern "dict_%L%.txt" is passed to the factory unchanged.
     */
    private void setPersonalDictionaryPath()
        throws IOException
    {
        File dir = null;

        File prefsDir = app.getUserPreferencesDirectory();
        if (prefsDir != null) {
            dir = new File(prefsDir, "spell");
            if (!dir.isDirectory()) {
                // Must already exist.

                dir = null;
            }
        }

        if (dir == null) {
            String temp = System.getProperty("java.io.tmpdir");
            if (temp != null) {
                dir = new File(temp);

                // Must exist. Normally.
                if (!dir.isDirectory()) {
                    dir = null;
                }
            }
        }

        if (dir == null) {
            // Last resort: the current directory.

            dir = new File(".");
        }

        // getCanonicalPath may throw IOException, which initApp ignores.
        SpellCheckerFactory.setPersonalDictionaryPath(
            dir.getCanonicalPath()+File.separatorChar+"dict_%L%.txt");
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
     * Each flag is read with its own default and set on the factory unconditionally, so a missing
     * key yields that default whatever the factory held before.
     */
    public void applyPreferences()
    {
        Preferences prefs = app.getPreferences();

        boolean ignoreCase = prefs.getBoolean("ignoreCase", false);
        boolean ignoreMixedCase = prefs.getBoolean("ignoreMixedCase", false);
        boolean ignoreDigits = prefs.getBoolean("ignoreDigits", true);
        boolean ignoreURL = prefs.getBoolean("ignoreURL", true);
        boolean ignoreDuplicates = prefs.getBoolean(
            "ignoreDuplicates", false);
        boolean checkPunctuation = prefs.getBoolean(
            "checkPunctuation", false);
        boolean allowCompound = prefs.getBoolean(
            "allowCompound", true);

        boolean allowPrefixes = prefs.getBoolean("allowPrefixes", true);
        boolean allowFileExtensions = prefs.getBoolean(
            "allowFileExtensions", true);

        boolean maxSuggestionForce = prefs.getBoolean(
            "maxSuggestionForce", false);

        SpellCheckerFactory.setIgnoreCase(ignoreCase);
        SpellCheckerFactory.setIgnoreMixedCase(ignoreMixedCase);
        SpellCheckerFactory.setIgnoreDigits(ignoreDigits);
        SpellCheckerFactory.setIgnoreURL(ignoreURL);
        SpellCheckerFactory.setIgnoreDuplicates(ignoreDuplicates);
        SpellCheckerFactory.setCheckPunctuation(checkPunctuation);
        SpellCheckerFactory.setAllowCompound(allowCompound);

        SpellCheckerFactory.setAllowPrefixes(allowPrefixes);
        SpellCheckerFactory.setAllowFileExtensions(allowFileExtensions);

        SpellCheckerFactory.setMaxSuggestionForce(maxSuggestionForce);
    }

    /**
     * Only the caret flag and the selected language are saved; the options read in
     * applyPreferences are not written back here, and a null language is not written.
     */
    public void flushPreferences()
    {
        Preferences prefs = app.getPreferences();

        boolean startFromCaret = SpellCheckerFactory.getStartFromCaret();
        prefs.putBoolean("startFromCaret", startFromCaret);

        String selectedLanguage = SpellCheckerFactory.
            getLastSelectedLanguage();
        if (selectedLanguage != null) {
            prefs.putString("selectedLanguage", selectedLanguage);
        }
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
