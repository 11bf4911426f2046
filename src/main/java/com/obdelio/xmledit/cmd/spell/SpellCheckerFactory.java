/*
 * Keeps spell-checking options in static fields shared by the whole process and builds
 * SpellChecker instances set up from them. Dictionaries registered with defineDictionary go to one
 * shared DictionaryManager, created lazily by doCreateSpellChecker and dropped on each new
 * registration so the next creation rebuilds it. The first creation after a reset fills cached
 * parallel arrays of language names and localized names. Those arrays are later searched by
 * getAvailableLanguages and selectLanguage. configureSpellChecker copies the option flags onto a
 * checker, queues it in an identity map and then drains that map through savePersonalDictionaries.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.spellcheck.engine.DictionaryManager;
import com.obdelio.spellcheck.engine.DictionaryManagerItem;
import com.obdelio.spellcheck.engine.SpellChecker;
import com.obdelio.spellcheck.engine.SpellException;
import com.obdelio.util.StringList;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.IdentityHashMap;

public final class SpellCheckerFactory {
    // Spell checker settings and configuration

    public static final class DefinedDictionary {
	public final String name;
	public final URL location;

	public DefinedDictionary(String name, URL location) {
	    this.name     = name;
	    this.location = location;
	}
    }

    /**
     * Keyed by name, so defining a name again replaces the earlier location.
     */
    private static HashMap<String, DefinedDictionary> definedDictionaries =
	new HashMap<String, DefinedDictionary>();

    /**
     * Null means doCreateSpellChecker must build a new manager from definedDictionaries.
     */
    private static DictionaryManager dictionaryManager = null;

    /**
     * Parallel to availableLanguagesLocalized by index; both stay null until a creation succeeds
     * and are reset by defineDictionary.
     */
    private static String[] availableLanguages          = null;
    private static String[] availableLanguagesLocalized = null;

    private static String personalDictionaryPath = null;
    private static boolean ignoreCase            = false;
    private static boolean ignoreMixedCase       = false;
    private static boolean ignoreDigits          = true;
    private static boolean ignoreURL             = true;
    private static boolean ignoreDuplicates      = false;
    private static boolean checkPunctuation      = false;
    private static boolean allowCompound         = true;
    private static boolean allowPrefixes         = true;
    private static boolean allowFileExtensions   = true;
    private static boolean maxSuggestionForce    = false;

    private static String lastSelectedLanguage = null;

    private static boolean startFromCaret = true;


    public static void defineDictionary(String name, URL location) {
	definedDictionaries.put(name, new DefinedDictionary(name, location));

	// Clearing these makes the next doCreateSpellChecker see the new dictionary and relist the
	// languages.
	dictionaryManager           = null;
	availableLanguages          = null;
	availableLanguagesLocalized = null;
    }

    /**
     * Returns a new array each call, in the HashMap's iteration order, which has no fixed
     * ordering.
     */
    public DefinedDictionary[] getDefinedDictionaries() {
	DefinedDictionary[] dictionaries = new DefinedDictionary[definedDictionaries.size()];
	definedDictionaries.values().toArray(dictionaries);
	return dictionaries;
    }

    public static void setPersonalDictionaryPath(String personalDictionaryPath) {
	SpellCheckerFactory.personalDictionaryPath = personalDictionaryPath;
    }

    public static String getPersonalDictionaryPath() {
	return personalDictionaryPath;
    }

    public static void setIgnoreCase(boolean ignoreCase) {
	SpellCheckerFactory.ignoreCase = ignoreCase;
    }

    public static boolean getIgnoreCase() {
	return ignoreCase;
    }

    public static void setIgnoreMixedCase(boolean ignoreMixedCase) {
	SpellCheckerFactory.ignoreMixedCase = ignoreMixedCase;
    }

    public static boolean getIgnoreMixedCase() { 
	return ignoreMixedCase;
    }

    public static void setIgnoreDigits(boolean ignoreDigits) {
	SpellCheckerFactory.ignoreDigits = ignoreDigits;
    }

    public static boolean getIgnoreDigits() {
	return ignoreDigits;
    }

    public static void setIgnoreURL(boolean ignoreURL) {
	SpellCheckerFactory.ignoreURL = ignoreURL;
    }

    public static boolean getIgnoreURL() {
	return ignoreURL;
    }

    public static void setIgnoreDuplicates(boolean ignoreDuplicates) {
	SpellCheckerFactory.ignoreDuplicates = ignoreDuplicates;
    }

    public static boolean getIgnoreDuplicates() {
	return ignoreDuplicates;
    }

    public static void setCheckPunctuation(boolean checkPunctuation) {
	SpellCheckerFactory.checkPunctuation = checkPunctuation;
    }

    public static boolean getCheckPunctuation() {
	return checkPunctuation;
    }

    public static void setAllowCompound(boolean allowCompound) {
	SpellCheckerFactory.allowCompound = allowCompound;
    }

    public static boolean getAllowCompound() {
	return allowCompound;
    }

    public static void setAllowPrefixes(boolean allowPrefixes) {
	SpellCheckerFactory.allowPrefixes = allowPrefixes;
    }

    public static boolean getAllowPrefixes() {
	return allowPrefixes;
    }

    public static void setAllowFileExtensions(boolean allowFileExtensions) {
	SpellCheckerFactory.allowFileExtensions = allowFileExtensions;
    }

    public static boolean getAllowFileExtensions() {
	return allowFileExtensions;
    }

    public static void setMaxSuggestionForce(boolean maxSuggestionForce) {
	SpellCheckerFactory.maxSuggestionForce = maxSuggestionForce;
    }

    public static boolean getMaxSuggestionForce() {
	return maxSuggestionForce;
    }

    public static void setLastSelectedLanguage(String lastSelectedLanguage) {
	SpellCheckerFactory.lastSelectedLanguage = lastSelectedLanguage;
    }

    public static String getLastSelectedLanguage() {
	return lastSelectedLanguage;
    }

    public static void setStartFromCaret(boolean startFromCaret) {
	SpellCheckerFactory.startFromCaret = startFromCaret;
    }

    public static boolean getStartFromCaret() {
	return startFromCaret;
    }

    /**
     * Returns null instead of throwing when doCreateSpellChecker fails with IOException or
     * SpellException, for example when no dictionary is listed.
     */
    public static SpellChecker createSpellChecker() {
	SpellChecker checker = null;

	try {
	    checker = doCreateSpellChecker();
	} catch (IOException e) {
	} catch (SpellException e) {
	}

	return checker;
    }

    public static SpellChecker doCreateSpellChecker() 
    throws IOException, SpellException {
	if (dictionaryManager == null) {
	    dictionaryManager = new DictionaryManager();

	    if (definedDictionaries.size() > 0) {
		for (DefinedDictionary x : definedDictionaries.values()) {
		    dictionaryManager.defineDictionary(x.name, x.location);
		}
	    }
	}
    
	SpellChecker checker = new SpellChecker(dictionaryManager);

	DictionaryManagerItem[] items = checker.listLanguages();
	// An empty list stops here, so availableLanguages[0] further down has an element to read.
	if (items.length == 0) {
	    throw new SpellException("no dictionaries");
	}

	// Filled only once per reset, from the first checker's list; later checkers reuse the cached
	// names.
	if (availableLanguages             == null ||
	    availableLanguagesLocalized == null) {
	    availableLanguages          = new String[items.length];
	    availableLanguagesLocalized = new String[items.length];

	    for (int i = 0; i < items.length; ++i) {
		DictionaryManagerItem item = items[i];

		String name = item.name;
		// Removes the 8-character suffix "/default", e.g. "fr/default" becomes "fr". The shortened
		// name is also written back into the item.
		if (name.endsWith("/default")) {
		    name = name.substring(0, name.length() - 8);
		    item.name = name;
		}

		availableLanguages[i]          = name;
		availableLanguagesLocalized[i] = item.local;
	    }
	}

	if (personalDictionaryPath != null) {
	    checker.setPersonalDictionaryPath(personalDictionaryPath);
	}

	checker.setAutoReplace(true);

	// This also registers the new checker for a personal-dictionary save and performs that save
	// immediately.
	configureSpellChecker(checker);

	// We suppose availableLanguages has at least one item.
	if (StringList.contains(availableLanguages, "en")) {
	    checker.setSelectedLanguage("en");
	} else {
	    checker.setSelectedLanguage(availableLanguages[0]);
	}

	return checker;
    }

    public static void configureSpellChecker(SpellChecker checker) {
	checker.setIgnoreCase(ignoreCase);
	checker.setIgnoreMixedCase(ignoreMixedCase);
	checker.setIgnoreDigits(ignoreDigits);
	checker.setIgnoreURL(ignoreURL);
	checker.setIgnoreDuplicates(ignoreDuplicates);
	checker.setCheckPunctuation(checkPunctuation);
	checker.setAllowCompound(allowCompound);
	checker.setAllowPrefixes(allowPrefixes);
	checker.setAllowFileExtensions(allowFileExtensions);

	// The suggestion force is 5 when the flag is set and 3 otherwise.
	checker.setSuggestionForce(maxSuggestionForce ? 5 : 3);

	// Queue first, then flush: the flush saves this checker along with any others still pending.
	mustSavePersonalDictionaries(checker);
	savePersonalDictionaries();
    }

    /**
     * Used as a set of checkers compared by reference; each key maps to itself.
     */
    private static IdentityHashMap<SpellChecker, SpellChecker>
	nonSavedPersonalDictionaries =
	new IdentityHashMap<SpellChecker, SpellChecker>();

    /**
     * Does nothing without a personal dictionary path; registering the same checker twice leaves a
     * single entry.
     */
    public static void mustSavePersonalDictionaries(SpellChecker checker) {
	if (personalDictionaryPath == null) {
	    return;
	}

	nonSavedPersonalDictionaries.put(checker, checker);
    }

    public static void savePersonalDictionaries() {
	if (personalDictionaryPath == null) {
	    return;
	}

	int n = nonSavedPersonalDictionaries.size();
	if (n == 0) {
	    return;
	}

	// The pending checkers are copied and the map cleared before saving, so each checker queued so
	// far is handled by this call only.
	SpellChecker[] checkers = new SpellChecker[n];
	nonSavedPersonalDictionaries.values().toArray(checkers);
	nonSavedPersonalDictionaries.clear();

	// With several checkers, every checker saves twice.
	int times = (n > 1) ? 2 : 1;

	for (int j = 0; j < times; ++j) {
	    for (int i = 0; i < n; ++i) {
		try {
		    // An IOException from one checker is dropped and the loop moves on to the next
		    // checker.
		    checkers[i].savePersonalDictionaries();
		} catch (IOException e) {
		}
	    }
	}
    }

    /**
     * Returns the cached array itself, not a copy, or null before any successful creation.
     */
    public static String[] getAvailableLanguages(boolean localized) {
	if (localized) {
	    return availableLanguagesLocalized;
	} else {
	    return availableLanguages;
	}
    }

    /**
     * Tries three matches in turn, each ignoring case: the exact name, then the first five
     * characters with '_' turned into '-', then the first two characters. E.g. "FR_ch" matches
     * "fr-CH", and "fr_BE" falls back to "fr". Returns false on null input or when no name
     * matches.
     */
    public static boolean selectLanguage(SpellChecker checker, String lang) 
    throws IOException, SpellException {
	if (checker == null || lang == null) {
	    return false;
	}

	// This local shadows the field and holds the non-localized names.
	String[] availableLanguages = getAvailableLanguages(false);
	if (availableLanguages == null) {
	    return false;
	}
	int n = availableLanguages.length;
	if (n == 0) {
	    return false;
	}

	for (int i = 0; i < n; ++i) {
	    if (lang.equalsIgnoreCase(availableLanguages[i])) {
		checker.setSelectedLanguage(availableLanguages[i]);
		return true;
	    }
	}

	// Case E.G.: fr-CH vs fr_CH.
	int length = lang.length();
	char sep;
	// sep is assigned only when length is at least 3, so charAt(2) is in range.
	if (length >= 3 && ((sep = lang.charAt(2)) == '-' || sep == '_')) {
	    String s;

	    // A 3- or 4-character code such as "fr-" skips the region match and tries only the
	    // two-letter prefix.
	    if (length >= 5) {
		s = lang.substring(0, 5);
		if (sep != '-') {
		    s = s.replace('_', '-');
		}

		for (int i = 0; i < n; ++i) {
		    if (s.equalsIgnoreCase(availableLanguages[i])) {
			checker.setSelectedLanguage(availableLanguages[i]);
			return true;
		    }
		}
	    }

	    // Then try just "fr".
	    s = lang.substring(0, 2);

	    for (int i = 0; i < n; ++i) {
		if (s.equalsIgnoreCase(availableLanguages[i])) {
		    checker.setSelectedLanguage(availableLanguages[i]);
		    return true;
		}
	    }
	}

	return false;
    }

    private SpellCheckerFactory() {
    }
}
