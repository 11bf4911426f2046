/*
 * Loads the spell-checking settings from preferences into the static SpellCheckEnv and writes them
 * back on flush. applyPreferences() acts only on its first call. It picks the language as the
 * first available one among the saved choice, "en", "en-US" and the first available language. The
 * caret-start flag defaults to true.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.kit.AppPartBase;

/**
 * The '<q>Spell Checking Options</q>' part.
 */
public final class SpellOptionsPart extends AppPartBase {
    /**
     * Makes later applyPreferences() calls no-ops, so settings changed during the session are not
     * overwritten by stored values.
     */
    private boolean preferencesApplied;

    @Override
    public void applyPreferences() {
        if (preferencesApplied) {
            return;
        }

        preferencesApplied = true;
        Preferences prefs = app.getPreferences();

        // ----
        // selectedLanguage

        String selectedLanguage = null;

        String[] languages = SpellCheckEnv.getAvailableLanguages(false);
        // With no available languages, selectedLanguage stays null and null is passed on.
        if (languages.length > 0) {
            // Try to proceed in order of increasing "weakness".
            String[] candidates = new String[]{
                    prefs.getString("selectedLanguage", null), "en", "en-US", languages[0]
            };

            // Example: a saved "fr" that is not installed while "en" is installed results in "en".
            for (String t : candidates) {
                if (t != null && StringList.contains(languages, t)) {
                    selectedLanguage = t;
                    break;
                }
            }
        }

        SpellCheckEnv.setLastSelectedLanguage(selectedLanguage);

        // ----
        // startFromCaret

        SpellCheckEnv.setStartFromCaret(prefs.getBoolean("startFromCaret", true));
    }

    //----------------------------------------------------------------------

    @Override
    public void flushPreferences() {
        Preferences prefs = app.getPreferences();

        saveStartFromCaret(prefs);
        saveSelectedLanguage(prefs);
    }

    public static void saveStartFromCaret(Preferences prefs) {
        prefs.putBoolean("startFromCaret", SpellCheckEnv.getStartFromCaret());
    }

    public static void saveSelectedLanguage(Preferences prefs) {
        String lastSelectedLanguage = SpellCheckEnv.getLastSelectedLanguage();

        if (lastSelectedLanguage != null) {
            prefs.putString("selectedLanguage", lastSelectedLanguage);
        } else {
            // Removing the key makes the next applyPreferences() fall back to "en" and the later
            // candidates.
            prefs.remove("selectedLanguage");
        }
    }
}

// end of file
