/*
 * Creates spell checkers of one kind and carries what they share: preferences, a personal
 * dictionary path, a display name and description, a preferences sheet and the supported
 * languages.
 */
package com.obdelio.xmledit.spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.util.Preferences;

public interface SpellCheckerFactory {
    public void setPreferences(Preferences preferences);
    
    public Preferences getPreferences();
    
    public void setPersonalDictionaryPath(String path);

    public String getPersonalDictionaryPath();
    
    public String getName();
    
    public String getDescription();
    
    public PreferencesSheet getPreferencesSheet();
    
    // Can return an empty list but never null. 
    public LanguageInfo[] listLanguages();
    
    public SpellChecker newSpellChecker();
    
    public void resetSpellChecker(SpellChecker checker);
}
