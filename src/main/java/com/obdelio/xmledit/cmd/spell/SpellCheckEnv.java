/*
 * Holds static spell-checking settings shared by every caller: the spell checker factory
 * (NoSpellCheckerFactory by default), the last language the user chose and the start-from-caret
 * flag. The language codes and display names are read from the factory on first need and cached in
 * two arrays. Setting a new factory drops that cache, so the next read asks the new factory.
 * selectLanguage maps a requested code onto one of the available codes through looser and looser
 * matches.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.spellchecker.LanguageInfo;
import com.obdelio.xmledit.spellchecker.NoSpellCheckerFactory;
import com.obdelio.xmledit.spellchecker.SpellChecker;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;

/**
 * Spell checking environment.
 */
public final class SpellCheckEnv
{
    private SpellCheckEnv()
    {
    }

    public static void setSpellCheckerFactory(SpellCheckerFactory factory)
    {
        // A null factory becomes the no-op factory, so this method never stores null and the
        // delegating methods can call the factory directly.
        if (factory == null) {
            factory = NoSpellCheckerFactory.INSTANCE;
        }
        
        spellCheckerFactory = factory;
        
        // The cached languages belonged to the old factory.
        availableLanguageLocalNames = null;
        availableLanguageCodes = null;
    }

    public static SpellCheckerFactory getSpellCheckerFactory()
    {
        return spellCheckerFactory;
    }

    public static SpellChecker newSpellChecker()
    {
        return spellCheckerFactory.newSpellChecker();
    }
    
    public static void resetSpellChecker(SpellChecker checker)
    {
        spellCheckerFactory.resetSpellChecker(checker);
    }
    
    public static void setLastSelectedLanguage(String language)
    {
        lastSelectedLanguage = language;
    }
    
    public static String getLastSelectedLanguage()
    {
        return lastSelectedLanguage;
    }

    public static void setStartFromCaret(boolean value)
    {
        startFromCaret = value;
    }
    
    public static boolean getStartFromCaret()
    {
        return startFromCaret;
    }

    private static SpellCheckerFactory spellCheckerFactory = 
        NoSpellCheckerFactory.INSTANCE;

    /**
     * Parallel arrays with the same index; null means not built yet.
     */
    private static String[] availableLanguageCodes;
    private static String[] availableLanguageLocalNames;
    private static String lastSelectedLanguage;
    private static boolean startFromCaret = true;
    
    public static boolean hasAvailableLanguages()
    {
        String[] languages = getAvailableLanguages(false);
        return languages.length > 0;
    }

    public static String[] getAvailableLanguages(boolean localNames)
    {
        if (availableLanguageCodes == null) {
            // Both arrays are set to the empty list before the factory is asked. If
            // listLanguages() throws, later calls return the empty list without asking again.
            availableLanguageCodes = availableLanguageLocalNames =
                StringUtil.EMPTY_LIST;
            
            LanguageInfo[] list = spellCheckerFactory.listLanguages();
            
            int count = list.length;
            
            availableLanguageCodes = new String[count];
            availableLanguageLocalNames = new String[count];

            for (int i = 0; i < count; ++i) {
                LanguageInfo info = list[i];
                availableLanguageCodes[i] = info.code;
                // The display name falls back from localName to name to code.
                availableLanguageLocalNames[i] = (info.localName != null) 
                    ? info.localName
                    : ((info.name != null) ? info.name : info.code);
            }
        }

        // The cached arrays themselves are returned, so a caller that writes into them changes the
        // cache.
        return localNames ? availableLanguageLocalNames : availableLanguageCodes;
    }

    /**
     * Pick up most appropriate language for the specified spellchecker
     * and language code.
     */
    public static boolean selectLanguage(SpellChecker checker, 
                                         String language)
    {
        // Returns false, and selects nothing, when no step below finds a match; otherwise it
        // returns what the checker's setSelectedLanguage gives.
        if (checker == null || language == null) {
            return false;
        }

        String[] availables = getAvailableLanguages(false);
        final int count = availables.length;
        
        if (count == 0) {
            return false;
        }

        // Accepts the underscore form as well as the dash form.
        if (language.indexOf('_') >= 0) {
            // "fr_CA" becomes "fr-CA".
            language = language.replace('_', '-');
        }

        // "fr-CA" maps exactly to "fr-CA".
        for (int i = 0; i < count; ++i) {
            // Comparison ignores case: "FR-ca" matches "fr-CA".
            if (language.equalsIgnoreCase(availables[i])) {
                return checker.setSelectedLanguage(availables[i]);
            }
        }
        
        // "fr-Latn-CA" maps to "fr-Latn", then to "fr".
        int secondDash = language.indexOf('-');
        
        // Despite its name, secondDash is the first dash. For "fr-Latn-CA" it is 2 and thirdDash
        // is 7, which gives "fr-Latn". A leading dash (index 0) skips this step.
        if (secondDash > 0) {
            int thirdDash = language.indexOf('-', secondDash+1);
            
            // The middle subtag must be non-empty; a missing dash gives -1 and fails this test.
            if (thirdDash > secondDash+1) {
                String sublanguage = language.substring(0, thirdDash);
                
                for (int i = 0; i < count; ++i) {
                    if (sublanguage.equalsIgnoreCase(availables[i])) {
                        return checker.setSelectedLanguage(availables[i]);
                    }
                }
            }
            
            // From here on language is the primary subtag alone, e.g. "fr".
            language = language.substring(0, secondDash);
            
            for (int i = 0; i < count; ++i) {
                if (language.equalsIgnoreCase(availables[i])) {
                    return checker.setSelectedLanguage(availables[i]);
                }
            }
        }
        
        // No exact match: pick an available "lang-*" variant, preferring
        // "lang-LANG" ("en-US" for "en").
        
        String similar = null;
        
        // For "fr" the prefix is "fr-" and the preferred variant is "fr-FR"; "en" prefers "en-US".
        StringBuilder buf = new StringBuilder(language);
        buf.append('-');
        
        String prefix = buf.toString();
        int prefixLen = prefix.length();

        String specific = null;

        if ("en".equals(language)) {
            specific = "en-US";
        } else {
            buf.append(language.toUpperCase());
            specific = buf.toString();
        }
        
        for (int i = 0; i < count; ++i) {
            String l = availables[i];
            
            // The prefix matches without regard to case, but the preferred variant must match
            // exactly. Otherwise the first variant in the list is kept.
            if (l.regionMatches(true, 0, prefix, 0, prefixLen)) {
                if (l.equals(specific)) {
                    similar = l;
                    break;
                }
                
                if (similar == null) {
                    similar = l;
                }
            }
        }
                
        if (similar != null) {
            return checker.setSelectedLanguage(similar);
        }
        
        return false;
    }
}
