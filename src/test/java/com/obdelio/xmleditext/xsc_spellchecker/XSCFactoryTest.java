/*
 * These tests load the spell checker factory by class name through AddOnLoader, with the class
 * locations and freshly written dictionary archives as its URLs, as the editor does. They then
 * check how it lists languages, selects a default one and reports problems in a sentence. The
 * check helper flattens each problem into one string, so a whole run compares as a single list.
 * Every test calls setPreferences on a factory before it lists languages or makes checkers.
 * Personal words are tested with a path that holds %L% and without any path.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.Preferences;
import com.obdelio.xmledit.spellchecker.LanguageInfo;
import com.obdelio.xmledit.spellchecker.SpellChecker;
import com.obdelio.xmledit.spellchecker.SpellCheckerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The factory is loaded as the editor loads it: by class name, through a URLClassLoader whose
 * URLs also hold the dictionary archives (.dar) found among the add-ons.
 */
public class XSCFactoryTest
{
    /**
     * The first line starts with # and goes into the entry like the words do. Paris is the only
     * capitalised word, which the wrong-capitalisation case below relies on.
     */
    private static final String[] ENGLISH = {
        "# A small English word list.",
        "a", "an", "and", "brown", "dog", "dogs", "fox", "in", "is", "jump", "jumped", "jumps",
        "lazy", "near", "over", "Paris", "quick", "the", "word", "words"
    };

    /**
     * Offsets as counted by the expected results: jumpd starts at 20, lazzy at 35, paris at 50 and
     * 2024 at 59, with the first character at 0.
     */
    private static final String SENTENCE =
        "The quick brown fox jumpd over the lazzy dog near paris in 2024.";

    /**
     * Each test gets its own empty folder, so archives and saved personal dictionaries never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Loads the add-on's and the engine's classes itself (as the editor's class loader does) and
     * leaves everything else, including the editor interfaces, to the test's class loader.
     */
    private static final class AddOnLoader extends URLClassLoader
    {
        AddOnLoader(URL[] urls)
        {
            // The parent is the test's class loader, so any class that loadClass passes up is the
            // same Class object the test sees.
            super(urls, XSCFactoryTest.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve)
            throws ClassNotFoundException
        {
            // Classes outside the add-on and engine packages go to the parent first. This keeps
            // SpellCheckerFactory, SpellChecker and LanguageInfo shared, which the cast in
            // newFactory needs.
            if (!name.startsWith("com.obdelio.xmleditext.xsc_spellchecker.") &&
                !name.startsWith("com.obdelio.spellcheck.")) {
                return super.loadClass(name, resolve);
            }
            // The add-on's classes are also on the test class path, so this loader defines them
            // itself from its own URLs instead of asking the parent first. That is why resources
            // such as the dictionary archives are looked up from this loader.
            synchronized (getClassLoadingLock(name)) {
                // A class already defined by this loader is reused; calling findClass a second
                // time for the same name would fail.
                Class<?> c = findLoadedClass(name);
                if (c == null)
                    c = findClass(name);
                if (resolve)
                    resolveClass(c);
                return c;
            }
        }
    }

    /** A dictionary archive: a zip holding the word list entryName. */
    private File dar(String fileName, String entryName, String... words)
        throws Exception
    {
        // The archive goes directly in the temporary root, so a second call with the same fileName
        // overwrites the first archive.
        File file = new File(tmp.getRoot(), fileName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entryName));
            // Words are joined by newlines with no newline after the last, so the list is exactly
            // one word per line.
            out.write(String.join("\n", words).getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return file;
    }

    private static SpellCheckerFactory newFactory(File... dars)
        throws Exception
    {
        // The add-on and engine classes may share one code source, such as a single classes
        // directory; the set drops the duplicate URL and keeps the insertion order.
        LinkedHashSet<URL> urls = new LinkedHashSet<URL>();
        urls.add(XSCFactory.class.getProtectionDomain().getCodeSource().getLocation());
        urls.add(com.obdelio.spellcheck.engine.SpellChecker.class
                 .getProtectionDomain().getCodeSource().getLocation());
        // Archives come after the class locations, in the caller's order; the language tests pass
        // them out of order on purpose.
        for (File dar : dars)
            urls.add(dar.toURI().toURL());

        ClassLoader loader = new AddOnLoader(urls.toArray(new URL[urls.size()]));
        // Initialising through the add-on loader gives a factory whose classes are the add-on
        // loader's copies. Only the shared interface makes the cast legal.
        return (SpellCheckerFactory) Class.forName(
            "com.obdelio.xmleditext.xsc_spellchecker.XSCFactory", true, loader)
            .getDeclaredConstructor().newInstance();
    }

    /** Each problem as "code:position:word>suggestions". */
    private static List<String> check(SpellChecker checker, String text)
    {
        // An empty suggestion list leaves a trailing '>', as in "2024>".
        List<String> problems = new ArrayList<String>();
        checker.setInput(text);
        int code;
        // checkNext moves through the input set by setInput and returns ERR_NONE once no problem
        // is left; position, word and suggestions describe the problem last returned.
        while ((code = checker.checkNext()) != SpellChecker.ERR_NONE) {
            problems.add(code + ":" + checker.getPosition() + ":" + checker.getWord() + ">" +
                         String.join(",", checker.getSuggestions()));
        }
        return problems;
    }

    @Test
    public void checksSentenceWithPreferenceOptions()
        throws Exception
    {
        // The entry en/default yields the language code en; an archive without a default entry is
        // not listed, as the last test shows.
        SpellCheckerFactory factory = newFactory(dar("en.dar", "en/default", ENGLISH));
        Preferences prefs = new Preferences();
        factory.setPreferences(prefs);

        LanguageInfo[] languages = factory.listLanguages();
        assertEquals(1, languages.length);
        assertEquals("en", languages[0].code);
        assertEquals("English", languages[0].name);

        SpellChecker checker = factory.newSpellChecker();
        assertEquals("en", checker.getSelectedLanguage());
        // With default preferences, 2024 is not reported. paris is flagged as a capitalisation
        // error and Paris is suggested.
        assertEquals(Arrays.asList(
                         SpellChecker.ERR_UNKNOWN_WORD + ":20:jumpd>jump,jumped,jumps",
                         SpellChecker.ERR_UNKNOWN_WORD + ":35:lazzy>lazy",
                         SpellChecker.ERR_WRONG_CAP + ":50:paris>Paris"),
                     check(checker, SENTENCE));

        // Changed preferences reach an existing checker when the editor resets it.
        prefs.putBoolean("xsc.ignoreCase", true);
        // Case is now ignored and digits are not, so paris passes and 2024 becomes an unknown
        // word.
        prefs.putBoolean("xsc.ignoreDigits", false);
        factory.setPreferences(prefs);
        // The checker already exists, so it only sees the new preferences after the factory resets
        // it.
        factory.resetSpellChecker(checker);
        List<String> problems = check(checker, SENTENCE);
        // The third of three problems sits at 59, so only the two misspellings come before it.
        assertEquals(3, problems.size());
        assertEquals(SpellChecker.ERR_UNKNOWN_WORD + ":59:2024>", problems.get(2));
    }

    @Test
    public void personalWordsAreAcceptedAndSavedWithAPath()
        throws Exception
    {
        File en = dar("en.dar", "en/default", ENGLISH);
        // %L% is replaced by the language code, which turns this path into dict_en.txt for
        // English.
        String path = new File(tmp.getRoot(), "dict_%L%.txt").getPath();
        File saved = new File(tmp.getRoot(), "dict_en.txt");

        SpellCheckerFactory factory = newFactory(en);
        factory.setPreferences(new Preferences());
        factory.setPersonalDictionaryPath(path);
        SpellChecker checker = factory.newSpellChecker();
        assertTrue(checker.learnWord("lazzy", true));
        assertTrue(check(checker, "lazzy").isEmpty());
        // Written when a checker is next configured.
        assertFalse(saved.exists());
        // Configuring another checker is what writes the pending personal word to disk.
        factory.newSpellChecker();
        assertEquals(Arrays.asList("lazzy"), Files.readAllLines(saved.toPath()));

        // A new factory in a new class loader shares no state with the first, so it can only know
        // lazzy from the saved file.
        SpellCheckerFactory next = newFactory(en);
        next.setPreferences(new Preferences());
        next.setPersonalDictionaryPath(path);
        assertTrue(check(next.newSpellChecker(), "lazzy").isEmpty());

        // Without a path, the word is known to its own checker only.
        SpellCheckerFactory noPath = newFactory(en);
        noPath.setPreferences(new Preferences());
        SpellChecker first = noPath.newSpellChecker();
        assertTrue(first.learnWord("jumpd", true));
        assertTrue(check(first, "jumpd").isEmpty());
        // The second checker from the same factory still reports jumpd, because without a path
        // learned words are not shared.
        assertEquals(1, check(noPath.newSpellChecker(), "jumpd").size());
    }

    @Test
    public void languagesAreListedFromDictionaryArchives()
        throws Exception
    {
        File en = dar("en.dar", "en/default", ENGLISH);
        File sv = dar("sv.dar", "sv/default", "hej", "ord");
        // This archive has no default entry, so xx is missing from the listing below.
        File noList = dar("xx.dar", "xx/words", "none");

        SpellCheckerFactory factory = newFactory(noList, sv, en);
        factory.setPreferences(new Preferences());
        LanguageInfo[] languages = factory.listLanguages();
        // The archives were passed as xx, sv, en, yet the codes come out as en, sv; with sv, da
        // they come out as da, sv.
        assertArrayEquals(new String[] { "en", "sv" }, codes(languages));
        assertEquals("Swedish", languages[1].name);
        assertEquals("svenska", languages[1].localName);
        // English is selected when it is present, even though it is not the first archive.
        assertEquals("en", factory.newSpellChecker().getSelectedLanguage());

        // Without English, the first language is selected.
        File da = dar("da__dar.jar", "da/default", "hej", "ord");
        SpellCheckerFactory noEnglish = newFactory(sv, da);
        noEnglish.setPreferences(new Preferences());
        assertArrayEquals(new String[] { "da", "sv" }, codes(noEnglish.listLanguages()));
        SpellChecker checker = noEnglish.newSpellChecker();
        assertEquals("da", checker.getSelectedLanguage());
        assertTrue(check(checker, "hej ord").isEmpty());
        assertTrue(checker.setSelectedLanguage("sv"));
        // False for a code not among the listed languages, and the selection is left as it was.
        assertFalse(checker.setSelectedLanguage("xx"));
    }

    private static String[] codes(LanguageInfo[] languages)
    {
        String[] codes = new String[languages.length];
        for (int i = 0; i < languages.length; ++i)
            codes[i] = languages[i].code;
        return codes;
    }
}
