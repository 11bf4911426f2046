/*
 * Builds and configures engine spell checkers for the editor, all sharing one lazily created
 * DictionaryManager and one sorted language list. The first call to listLanguages or
 * newSpellChecker scans the class path for extra dictionary archives, defines them and derives the
 * language list. Option flags come from preferences through applyPreferences.
 * configureSpellChecker pushes them into each checker and also flushes the queue of checkers whose
 * personal dictionaries are waiting to be saved. XSC wrappers report errors and queue saves back
 * through the package-private logError and mustSavePersonalDictionaries.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.util.Log;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.spellchecker.LanguageInfo;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.IdentityHashMap;

public final class XSCFactory implements SpellCheckerFactory {
    private Preferences preferences;
    private String personalDictionaryPath;
    private DictionaryManager dictionaryManager;
    /**
     * Starts as LanguageInfo.EMPTY_LIST and is replaced only when initDictionaryManager completes.
     */
    private LanguageInfo[] languageInfo;

    // ---------------------------------------------------------------------
    // Personal dictionaries
    // ---------------------------------------------------------------------

    private IdentityHashMap<SpellChecker, SpellChecker> nonSavedPersonalDictionaries;

    // ---------------------------------------------------------------------
    // Spell Checker options
    // ---------------------------------------------------------------------

    private boolean ignoreCase = false;
    private boolean ignoreMixedCase = false;
    private boolean ignoreDigits = true;
    private boolean ignoreURL = true;
    private boolean ignoreDuplicates = false;
    private boolean checkPunctuation = false;
    private boolean allowCompound = true;
    private boolean allowPrefixes = true;
    private boolean allowFileExtensions = true;
    private boolean maxSuggestionForce = false;

    /**
     * Preferences, personal path and dictionary manager start null; the manager is created on
     * first use, and the option fields keep their initializers until preferences are applied.
     */
    public XSCFactory() {
        languageInfo = LanguageInfo.EMPTY_LIST;
        nonSavedPersonalDictionaries = new IdentityHashMap<>();
    }

    // ---------------------------------------------------------------------
    // package visibility
    // ---------------------------------------------------------------------

    // called by XSCOptions.applyPreferences().
    void applyPreferences(Preferences preferences) {
        // Absent keys fall back to the same defaults as XSCOptions.OPTION_DEFAULT_VALUES. Only the
        // fields change here: new checkers get the values when created, existing ones only through
        // resetSpellChecker.
        ignoreCase = preferences.getBoolean("xsc.ignoreCase", false);
        ignoreMixedCase = preferences.getBoolean("xsc.ignoreMixedCase", true);
        ignoreDigits = preferences.getBoolean("xsc.ignoreDigits", true);
        ignoreURL = preferences.getBoolean("xsc.ignoreURL", true);
        ignoreDuplicates = preferences.getBoolean("xsc.ignoreDuplicates", 
                                                  false);
        checkPunctuation = preferences.getBoolean("xsc.checkPunctuation", 
                                                  false);
        allowCompound = preferences.getBoolean("xsc.allowCompound", true);
        allowPrefixes = preferences.getBoolean("xsc.allowPrefixes", true);
        allowFileExtensions = preferences.getBoolean("xsc.allowFileExtensions",
                                                     true);
        maxSuggestionForce = preferences.getBoolean("xsc.maxSuggestionForce", 
                                                    false);
    }

    // ---------------------------------------------------------------------
    // public members
    // ---------------------------------------------------------------------

    @Override
    public void setPreferences(Preferences prefs) {
        // The reference is kept for getPreferences, and the options are read from it immediately.
        preferences = prefs;
        applyPreferences(prefs);
    }

    @Override
    public Preferences getPreferences() { 
        return preferences; 
    }

    @Override
    public void setPersonalDictionaryPath(String path) {
        personalDictionaryPath = path;
    }

    @Override
    public String getPersonalDictionaryPath() {
        return personalDictionaryPath;
    }

    @Override
    public String getName() {
        return "ObdeLio Spell Checker";
    }

    @Override
    public String getDescription() {
        return Msg.msg("description");
    }

    @Override
    public PreferencesSheet getPreferencesSheet() {
        return new XSCOptions(this);
    }

    @Override
    public LanguageInfo[] listLanguages() {
        // On failure the error is logged and the current list is returned, which is empty at
        // first.
        if (dictionaryManager == null) {
            try {
                initDictionaryManager();
            } catch (Exception ex) {
                logError(ex);
            }
        }
        return languageInfo;
    }

    @Override
    public com.obdelio.xmledit.spellchecker.SpellChecker newSpellChecker() {
        com.obdelio.spellcheck.engine.SpellChecker sc = null;
        try {
            sc = newConfiguredSpellChecker();
        } catch (Exception ex) {
            logError(ex);
        }

        // Any failure yields null rather than an exception.
        return (sc == null) ? null : new XSC(sc, this);
    }

    private com.obdelio.spellcheck.engine.SpellChecker newConfiguredSpellChecker() 
        throws Exception
    {
        if (dictionaryManager == null)
            initDictionaryManager();

        com.obdelio.spellcheck.engine.SpellChecker sc = 
            new com.obdelio.spellcheck.engine.SpellChecker(dictionaryManager);

        if (personalDictionaryPath != null)
            sc.setPersonalDictionaryPath(personalDictionaryPath);
        sc.setAutoReplace(true);

        // Configuring here also queues this new checker and saves every queued personal
        // dictionary.
        configureSpellChecker(sc);

        // Prefers "en" when it is listed, otherwise the first language in sorted order; with an
        // empty list no language is selected.
        boolean setEnglish = false;
        for (LanguageInfo info : languageInfo) {
            if ("en".equals(info.code)) {
                sc.setSelectedLanguage("en");
                setEnglish = true;
                break;
            }
        }
        if (!setEnglish && languageInfo.length > 0) {
            sc.setSelectedLanguage(languageInfo[0].code);
        }

        return sc;
    }

    // called by listLanguages() and newConfiguredSpellChecker().
    private void initDictionaryManager() throws Exception {
        // Archives whose derived name appears in this list are skipped and not defined here.
        String[] builtInDictionaries = {
            "en", "en-CA", "en-GB", "en-US", // 4
            "fr", "fr-BE", "fr-CA", "fr-CH", // 4
            "de",  // 1
            "es",  // 1
            "it",  // 1
            "pt", "pt-PT", "pt-BR", // 3
            "nl", "nl-NL", "nl-BE" // 3
        };

        // The manager is assigned before the scan, so if a later step throws, later calls see a
        // non-null manager and do not retry, and languageInfo keeps its earlier value.
        dictionaryManager = new DictionaryManager();

        ClassLoader cl = XSCFactory.class.getClassLoader();
        // Only a URLClassLoader exposes its URLs; with any other loader no extra dictionaries are
        // defined.
        if (cl instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader)cl).getURLs();
            for (URL url : urls) {
                String base = URLUtil.getBaseName(url);
                // A class directory ("file:/.../classes/") has no base name.
                if (base == null)
                    continue;
                String dict = null;

                // Try to guess the name of a dictionary.
                if (base.endsWith(".dar")) {
                    // For example, "sv.dar" gives "sv", and "sv__dar.jar" also gives "sv" (9 is
                    // the length of "__dar.jar"); a bare ".dar" gives "" and is skipped below.
                    dict = base.substring(0, base.length() - 4);
                } else if (base.endsWith("__dar.jar")) {
                    dict = base.substring(0, base.length() - 9);
                }

                if (dict != null && dict.length() > 0) {
                    if (!StringList.contains(builtInDictionaries, dict)) {
                        // The dictionary is defined under "<name>/default" only when that resource
                        // is found through this class's loader.
                        String resource = dict + "/default";
                        URL res = XSCFactory.class.getResource("/" + resource);
                        if (res != null) {
                            dictionaryManager.defineDictionary(resource, res);
                        }
                    }
                }
            }
        }

        // Extract languageInfo.
        DictionaryManagerItem[] items = dictionaryManager.listLanguages();
        int n = items.length;
        LanguageInfo[] infos = new LanguageInfo[n];
        
        for (int i = 0; i < n; ++i) {
            DictionaryManagerItem di = items[i];
            String code = di.name;

            // For example, "sv/default" becomes "sv"; the item object itself is renamed in place
            // as well.
            if (code.endsWith("/default")) {
                code = code.substring(0, code.length() - "/default".length());
                di.name = code;
            }

            infos[i] = new LanguageInfo(code, di.english, di.local);
        }

        // The order comes from LanguageInfo's natural ordering and decides the fallback language
        // in newConfiguredSpellChecker.
        if (n > 1)
            Arrays.sort(infos);

        languageInfo = infos;
    }

    @Override
    public void resetSpellChecker(
        com.obdelio.xmledit.spellchecker.SpellChecker checker) {
        // checker must be an XSC; any other implementation throws ClassCastException.
        configureSpellChecker(((XSC)checker).checker);
    }

    private void configureSpellChecker(
        com.obdelio.spellcheck.engine.SpellChecker sc) 
    {
        sc.setIgnoreCase(ignoreCase);
        sc.setIgnoreMixedCase(ignoreMixedCase);
        sc.setIgnoreDigits(ignoreDigits);
        sc.setIgnoreURL(ignoreURL);
        sc.setIgnoreDuplicates(ignoreDuplicates);
        sc.setCheckPunctuation(checkPunctuation);
        sc.setAllowCompound(allowCompound);
        sc.setAllowPrefixes(allowPrefixes);
        sc.setAllowFileExtensions(allowFileExtensions);
        // maxSuggestionForce raises the suggestion force from 3 to 5.
        sc.setSuggestionForce(maxSuggestionForce ? 5 : 3);

        // Every configure, whether for a new checker or a reset, queues sc and then saves the
        // personal dictionaries of every queued checker.
        mustSavePersonalDictionaries(sc);
        savePersonalDictionaries();
    }

    // Personal dictionaries ------------------------------------------------

    // called by XSC.
    void logError(Exception ex) {
        // Logs the detailed reason under the log whose name is the localized "logName" message.
        Log.getLog(Msg.msg("logName")).error(ThrowableUtil.detailedReason(ex));
    }

    // called by XSC.
    void mustSavePersonalDictionaries(
        com.obdelio.spellcheck.engine.SpellChecker sc) 
    {
        // Without a personal path nothing is queued, so savePersonalDictionaries also has nothing
        // to do.
        if (personalDictionaryPath == null)
            return;

        nonSavedPersonalDictionaries.put(sc, sc);
    }

    private void savePersonalDictionaries() {
        if (personalDictionaryPath == null)
            return;

        int n = nonSavedPersonalDictionaries.size();
        if (n == 0)
            return;

        com.obdelio.spellcheck.engine.SpellChecker[] checkers =
            new com.obdelio.spellcheck.engine.SpellChecker[n];

        // The queue is copied and cleared before saving, so a checker whose save fails is not
        // retried unless it is queued again.
        nonSavedPersonalDictionaries.values().toArray(checkers);
        nonSavedPersonalDictionaries.clear();

        // A single checker is saved once; with two or more, every checker is saved in two full
        // passes in the same order, so n=3 gives six saves. Each failure is logged and the loop
        // continues.
        int loops = (n == 1) ? 1 : 2;

        for (int step = 0; step < loops; ++step) {
            for (int i = 0; i < n; ++i) {
                try {
                    checkers[i].savePersonalDictionaries();
                } catch (Exception ex) {
                    logError(ex);
                }
            }
        }
    }
}
