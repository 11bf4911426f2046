/*
 * Carries the spell checker's settings between the application preferences and the shared
 * SpellCheckEnv state: the checking language and whether checking starts from the caret.
 * applyPreferences reads them on its first call only, choosing a language that is actually
 * available, and flushPreferences writes the current values back. The other part callbacks do
 * nothing.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.xmledit.cmd.spell.SpellCheckEnv;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPart;

public final class SpellOptionsPart implements AppPart
{
    private App app;
    private String id;

    /**
     * Set on the first applyPreferences call; later calls leave SpellCheckEnv untouched.
     */
    private boolean preferencesApplied;

    public SpellOptionsPart()
    {}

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

    public void applyPreferences()
    {
        if (!this.preferencesApplied) {
            this.preferencesApplied = true;

            Preferences prefs = app.getPreferences();

            String lang = null;
            String[] availableLanguages =
                SpellCheckEnv.getAvailableLanguages(false);

            // With no languages available, lang stays null and null is passed to SpellCheckEnv.
            if (availableLanguages.length > 0) {
                // Candidates in order: the saved language, en, en-US, then the first available
                // one; the first that is available wins, so with saved fr and available {de, en},
                // fr is skipped and en is chosen.
                String[] preferrable = {
                    prefs.getString("selectedLanguage", null),
                    "en", "en-US", availableLanguages[0]
                };

                for (int i = 0; i < preferrable.length; ++i) {
                    String l = preferrable[i];
                    if (l != null &&
                        StringList.contains(availableLanguages, l)) {
                        lang = l;
                        break;
                    }
                }
            }

            SpellCheckEnv.setLastSelectedLanguage(lang);
            SpellCheckEnv.setStartFromCaret(prefs.getBoolean("startFromCaret", true));
        }
    }

    public void flushPreferences()
    {
        Preferences prefs = app.getPreferences();

        prefs.putBoolean("startFromCaret", SpellCheckEnv.getStartFromCaret());

        String lang = SpellCheckEnv.getLastSelectedLanguage();
        // A null language removes the saved key rather than storing a value.
        if (lang != null) {
            prefs.putString("selectedLanguage", lang);
        } else {
            prefs.remove("selectedLanguage");
        }
    }

    public void namespacePrefixesChanged()
    {}

    public void saveStateChanged()
    {}

    public void validityStateChanged()
    {}

    public void undoStateChanged()
    {}

    public void editingContextChanged()
    {}

    public boolean isEditingContextSensitive()
    {
        return false;
    }

    public void activeEditorChanged()
    {}

    public void destroyApp()
    {}
}
