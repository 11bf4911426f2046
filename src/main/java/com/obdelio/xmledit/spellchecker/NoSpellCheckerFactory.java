/*
 * Factory for the no-op checker: it keeps preferences and a dictionary path only so they can be
 * read back, lists no languages, has no description or preferences sheet and hands out
 * NoSpellChecker.INSTANCE.
 */
package com.obdelio.xmledit.spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

public final class NoSpellCheckerFactory implements SpellCheckerFactory {
    public static final NoSpellCheckerFactory INSTANCE =
        new NoSpellCheckerFactory();
    
    private Preferences preferences;
    private String personalDictionaryPath;
    
    public void setPreferences(Preferences preferences) {
        this.preferences = preferences;
    }
    
    public Preferences getPreferences() {
        return preferences;
    }
    
    public void setPersonalDictionaryPath(String personalDictionaryPath) {
        this.personalDictionaryPath = personalDictionaryPath;
    }

    public String getPersonalDictionaryPath() {
        return personalDictionaryPath;
    }
    
    public String getName() {
        return "(no spell checker)";
    }
    
    public String getDescription() {
        return null;
    }
    
    public PreferencesSheet getPreferencesSheet() {
        return null;
    }
    
    public LanguageInfo[] listLanguages() {
        return LanguageInfo.EMPTY_LIST;
    }
    
    /**
     * Every call returns the same shared instance, so all checkers from this factory share their
     * input.
     */
    public SpellChecker newSpellChecker() {
        return NoSpellChecker.INSTANCE;
    }
    
    /**
     * Does nothing; the checker it hands out holds nothing but its input.
     */
    public void resetSpellChecker(SpellChecker s) {
    }
}
