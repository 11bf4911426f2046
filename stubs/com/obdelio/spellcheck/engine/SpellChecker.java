/*
 * A small replacement for SpellChecker of the spell-checker engine com.obdelio.spellcheck, written
 * from this project's callers, doing the work over the JDK: checks the words of a text against
 * the plain word list of the selected language (see DictionaryManagerItem), a personal word list
 * (a text file, one word per line) and the words learned during the session, and proposes the
 * words within one or two edits (Damerau-Levenshtein) as suggestions.
 */
package com.obdelio.spellcheck.engine;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class SpellChecker {
    // checkNext() results.
    private static final int DONE = 0;
    private static final int REPLACE = 1;
    private static final int UNKNOWN_WORD = 2;
    private static final int WRONG_CAPITALIZATION = 3;
    private static final int DUPLICATED_WORD = 4;
    private static final int BAD_PUNCTUATION = 5;

    private static final String PERSONAL = "<personal>";
    private static final String TEMPORARY = "<temporary>";

    private final DictionaryManager manager;
    private DictionaryManagerItem selected;
    private WordSet dictionary;

    private String personalDictionaryPath;
    /** Personal words by file name. */
    private final Map<String, WordSet> personal = new HashMap<String, WordSet>();
    private final Set<String> unsavedFiles = new HashSet<String>();
    private final WordSet temporary = new WordSet();
    /** By language name: word to suggestions learned for it, newest first. */
    private final Map<String, Map<String, List<String>>> learnedSuggestions =
        new HashMap<String, Map<String, List<String>>>();
    /** By language name: word to its automatic replacement. */
    private final Map<String, Map<String, String>> autoReplacements =
        new HashMap<String, Map<String, String>>();

    private boolean autoReplace;
    private boolean ignoreCase;
    private boolean ignoreMixedCase;
    private boolean ignoreDigits = true;
    private boolean ignoreURL = true;
    private boolean ignoreDuplicates;
    private boolean checkPunctuation;
    private boolean allowCompound = true;
    private boolean allowPrefixes = true;
    private boolean allowFileExtensions = true;
    private int suggestionForce = 3;

    private CharSequence input;
    /** Where checkNext resumes. */
    private int next;
    private int position;
    private String word;
    private int result;
    private String previousWord;
    private int previousEnd = -1;

    public SpellChecker(DictionaryManager manager) {
        this.manager = manager;
    }

    public DictionaryManagerItem[] listLanguages() {
        return manager.listLanguages();
    }

    // -----------------------------------------------------------------------
    // Options
    // -----------------------------------------------------------------------

    /**
     * The file of the words learned as personal; "%L%" in it stands for the name of the selected
     * language, e.g. "/home/u/spell/dict_%L%.txt".
     */
    public void setPersonalDictionaryPath(String path) {
        personalDictionaryPath = path;
    }

    /** true: checkNext reports a word that has an automatic replacement with result 1. */
    public void setAutoReplace(boolean autoReplace) {
        this.autoReplace = autoReplace;
    }

    /** true: a word known with other capitals (e.g. "paris" for "Paris") is accepted. */
    public void setIgnoreCase(boolean ignoreCase) {
        this.ignoreCase = ignoreCase;
    }

    /** true: words with capitals after the first letter (e.g. "JavaScript") are not checked. */
    public void setIgnoreMixedCase(boolean ignoreMixedCase) {
        this.ignoreMixedCase = ignoreMixedCase;
    }

    /** true: words containing digits are not checked. */
    public void setIgnoreDigits(boolean ignoreDigits) {
        this.ignoreDigits = ignoreDigits;
    }

    /** true: URLs ("scheme://...", "www....") and e-mail addresses are not checked. */
    public void setIgnoreURL(boolean ignoreURL) {
        this.ignoreURL = ignoreURL;
    }

    /** false: the same word twice in a row is reported (result 4). */
    public void setIgnoreDuplicates(boolean ignoreDuplicates) {
        this.ignoreDuplicates = ignoreDuplicates;
    }

    /**
     * true: a space before a comma or a period (and, except in French, before ';', ':', '!' or
     * '?') is reported (result 5).
     */
    public void setCheckPunctuation(boolean checkPunctuation) {
        this.checkPunctuation = checkPunctuation;
    }

    /**
     * true: a word made of known words, joined by hyphens or written together (parts of three
     * letters or more), is accepted.
     */
    public void setAllowCompound(boolean allowCompound) {
        this.allowCompound = allowCompound;
    }

    /** true: a known word after an elided prefix of one to three letters (l', qu') is accepted. */
    public void setAllowPrefixes(boolean allowPrefixes) {
        this.allowPrefixes = allowPrefixes;
    }

    /** true: file names with an extension of one to four characters ("a.xml") are not checked. */
    public void setAllowFileExtensions(boolean allowFileExtensions) {
        this.allowFileExtensions = allowFileExtensions;
    }

    /**
     * How hard getSuggestions searches: below 5, words one edit away (two edits only when there
     * is none), at most 8; 5 and more, words up to two edits away, at most 15.
     */
    public void setSuggestionForce(int suggestionForce) {
        this.suggestionForce = suggestionForce;
    }

    // -----------------------------------------------------------------------
    // Language
    // -----------------------------------------------------------------------

    /**
     * Selects the dictionary now named language, reading its word list and the personal word list
     * of the language if not done yet.
     */
    public void setSelectedLanguage(String language) throws IOException, SpellException {
        DictionaryManagerItem item = manager.find(language);
        if (item == null) {
            throw new SpellException("no dictionary for language '" + language + "'");
        }
        WordSet words = item.words();
        selected = item;
        dictionary = words;
        personalWords();
    }

    /** null as long as no language has been selected. */
    public String getSelectedLanguage() {
        return (selected == null) ? null : selected.name;
    }

    private void requireLanguage() throws SpellException {
        if (selected == null) {
            throw new SpellException("no language selected");
        }
    }

    private String personalFile() {
        return (personalDictionaryPath == null) ? null
            : personalDictionaryPath.replace("%L%", selected.name);
    }

    /** The personal words of the selected language, read on first use; null without a path. */
    private WordSet personalWords() throws SpellException {
        String file = personalFile();
        if (file == null) {
            return null;
        }
        WordSet set = personal.get(file);
        if (set == null) {
            set = new WordSet();
            Path path = Paths.get(file);
            if (Files.exists(path)) {
                try {
                    for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                        line = line.trim();
                        if (line.length() > 0) {
                            set.add(line);
                        }
                    }
                } catch (IOException e) {
                    throw new SpellException("cannot read personal dictionary '" + file + "': "
                                             + e.getMessage());
                }
            }
            personal.put(file, set);
        }
        return set;
    }

    // -----------------------------------------------------------------------
    // Checking
    // -----------------------------------------------------------------------

    /** Checking starts at the beginning of input. */
    public void setInput(CharSequence input) {
        this.input = input;
        next = 0;
        position = 0;
        word = null;
        result = DONE;
        previousWord = null;
        previousEnd = -1;
    }

    public CharSequence getInput() {
        return input;
    }

    /**
     * Goes on to the next problem in the input and returns what it is: 0 when there is none
     * left, 1 a word having an automatic replacement, 2 an unknown word, 3 a word with wrong
     * capitals, 4 a duplicated word, 5 bad punctuation. getPosition and getWord then give where
     * and what it is.
     */
    public int checkNext() throws SpellException {
        requireLanguage();
        WordSet personalWords = personalWords();
        if (input == null) {
            return DONE;
        }

        CharSequence text = input;
        int n = text.length();
        int i = next;
        while (i < n) {
            char c = text.charAt(i);
            if (!Character.isLetterOrDigit(c)) {
                if (checkPunctuation && i == previousEnd && Character.isWhitespace(c)) {
                    int j = i;
                    while (j < n && Character.isWhitespace(text.charAt(j))) {
                        ++j;
                    }
                    if (j < n && isBadAfterSpace(text.charAt(j))) {
                        return report(BAD_PUNCTUATION, i, text.subSequence(i, j + 1).toString());
                    }
                }
                ++i;
                continue;
            }

            int runEnd = i;
            while (runEnd < n && !Character.isWhitespace(text.charAt(runEnd))) {
                ++runEnd;
            }
            if (ignoreURL && isURL(text.subSequence(i, runEnd).toString())) {
                i = runEnd;
                previousWord = null;
                continue;
            }

            int start = i;
            int end = wordEnd(text, start);
            String w = text.subSequence(start, end).toString();
            boolean repeated = previousWord != null && w.equalsIgnoreCase(previousWord)
                && isBlank(text, previousEnd, start);
            previousWord = w;
            previousEnd = end;
            i = end;
            next = end;

            if (isSkipped(w)) {
                continue;
            }
            if (repeated && !ignoreDuplicates) {
                return report(DUPLICATED_WORD, start, w);
            }
            if (autoReplace && replacements().containsKey(w)) {
                return report(REPLACE, start, w);
            }
            int status = spell(w, personalWords, true);
            if (status != DONE) {
                return report(status, start, w);
            }
        }
        next = n;
        return DONE;
    }

    private int report(int status, int start, String w) {
        result = status;
        position = start;
        word = w;
        next = start + w.length();
        return status;
    }

    /** Where the last problem found by checkNext starts in the input. */
    public int getPosition() {
        return position;
    }

    /** The text of the last problem found by checkNext. */
    public String getWord() {
        return word;
    }

    private boolean isBadAfterSpace(char c) {
        String bad = selected.name.startsWith("fr") ? ",." : ",.;:!?";
        return bad.indexOf(c) >= 0;
    }

    private static boolean isBlank(CharSequence text, int from, int to) {
        for (int i = from; i < to; ++i) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isURL(String run) {
        return run.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")
            || run.regionMatches(true, 0, "www.", 0, 4)
            || run.matches("(?s)[^@]+@[^@]+\\.[A-Za-z]{2,}\\W*");
    }

    /**
     * The end of the word at start: letters and digits, joined by apostrophes and hyphens, and,
     * when file extensions are allowed, a "." followed by one to four letters or digits.
     */
    private int wordEnd(CharSequence text, int start) {
        int n = text.length();
        int j = start;
        while (j < n) {
            char c = text.charAt(j);
            if (Character.isLetterOrDigit(c)) {
                ++j;
            } else if ((c == '\'' || c == '\u2019' || c == '-')
                       && j + 1 < n && Character.isLetterOrDigit(text.charAt(j + 1))) {
                j += 2;
            } else if (c == '.' && allowFileExtensions) {
                int k = j + 1;
                while (k < n && Character.isLetterOrDigit(text.charAt(k))) {
                    ++k;
                }
                if (k - j - 1 < 1 || k - j - 1 > 4) {
                    break;
                }
                j = k;
            } else {
                break;
            }
        }
        return j;
    }

    private boolean isSkipped(String w) {
        if (w.indexOf('.') >= 0) {
            return true; // A file name.
        }
        boolean digit = false;
        boolean upperAfterFirst = false;
        boolean lower = false;
        for (int i = 0; i < w.length(); ++i) {
            char c = w.charAt(i);
            digit |= Character.isDigit(c);
            lower |= Character.isLowerCase(c);
            upperAfterFirst |= i > 0 && Character.isUpperCase(c);
        }
        return (digit && ignoreDigits) || (upperAfterFirst && lower && ignoreMixedCase);
    }

    /** DONE, UNKNOWN_WORD or WRONG_CAPITALIZATION. */
    private int spell(String w, WordSet personalWords, boolean whole) {
        if (isKnown(w, personalWords)) {
            return DONE;
        }
        String variant = findIgnoreCase(w, personalWords);
        if (variant != null) {
            String lower = w.toLowerCase(Locale.ROOT);
            boolean title = Character.isUpperCase(w.charAt(0))
                && w.substring(1).equals(w.substring(1).toLowerCase(Locale.ROOT));
            if (ignoreCase || w.equals(w.toUpperCase(Locale.ROOT))
                || (title && isKnown(lower, personalWords))) {
                return DONE;
            }
            return WRONG_CAPITALIZATION;
        }
        if (whole && allowCompound && isCompound(w, personalWords)) {
            return DONE;
        }
        if (whole && allowPrefixes) {
            int quote = Math.max(w.indexOf('\''), w.indexOf('\u2019'));
            if (quote >= 1 && quote <= 3 && quote < w.length() - 1
                && spell(w.substring(quote + 1), personalWords, false) == DONE) {
                return DONE;
            }
        }
        return UNKNOWN_WORD;
    }

    private boolean isCompound(String w, WordSet personalWords) {
        if (w.indexOf('-') > 0) {
            for (String part : w.split("-")) {
                if (spell(part, personalWords, false) != DONE) {
                    return false;
                }
            }
            return true;
        }
        for (int k = 3; k <= w.length() - 3; ++k) {
            if (spell(w.substring(0, k), personalWords, false) == DONE
                && spell(w.substring(k), personalWords, false) == DONE) {
                return true;
            }
        }
        return false;
    }

    private boolean isKnown(String w, WordSet personalWords) {
        return dictionary.contains(w) || temporary.contains(w)
            || (personalWords != null && personalWords.contains(w));
    }

    private String findIgnoreCase(String w, WordSet personalWords) {
        String found = dictionary.findIgnoreCase(w);
        if (found == null) {
            found = temporary.findIgnoreCase(w);
        }
        if (found == null && personalWords != null) {
            found = personalWords.findIgnoreCase(w);
        }
        return found;
    }

    // -----------------------------------------------------------------------
    // Suggestions
    // -----------------------------------------------------------------------

    /**
     * For an unknown or wrongly capitalized word: the suggestions learned for it, its correct
     * capitalization, then the nearest words, written with the word's capitals. For an
     * automatically replaced word: its replacement. Otherwise empty.
     */
    public SuggestionList getSuggestions() throws SpellException {
        requireLanguage();
        Set<String> found = new LinkedHashSet<String>();
        if (word == null) {
            return new SuggestionList(new ArrayList<String>(found));
        }
        if (result == REPLACE) {
            found.add(replacements().get(word));
        }
        if (result != UNKNOWN_WORD && result != WRONG_CAPITALIZATION) {
            return new SuggestionList(new ArrayList<String>(found));
        }

        WordSet personalWords = personalWords();
        List<String> learned = suggestions().get(word);
        if (learned != null) {
            found.addAll(learned);
        }
        String variant = findIgnoreCase(word, personalWords);
        if (variant != null) {
            found.add(variant);
        }

        boolean strong = suggestionForce >= 5;
        int limit = strong ? 15 : 8;
        String lower = word.toLowerCase(Locale.ROOT);
        // Sorted by distance, then by whether the first letter is kept, then alphabetically.
        TreeSet<String[]> near = new TreeSet<String[]>((a, b) -> {
            int cmp = a[0].compareTo(b[0]);
            return (cmp != 0) ? cmp : a[1].compareTo(b[1]);
        });
        List<Collection<String>> lists = new ArrayList<Collection<String>>();
        lists.add(dictionary.words());
        lists.add(temporary.words());
        if (personalWords != null) {
            lists.add(personalWords.words());
        }
        for (Collection<String> list : lists) {
            for (String candidate : list) {
                if (Math.abs(candidate.length() - lower.length()) > 2) {
                    continue;
                }
                int d = distance(lower, candidate.toLowerCase(Locale.ROOT), 2);
                if (d <= 2) {
                    boolean sameFirst = Character.toLowerCase(candidate.charAt(0))
                        == lower.charAt(0);
                    near.add(new String[] {d + (sameFirst ? "a" : "b"), candidate});
                }
            }
        }
        boolean hasOneEdit = !near.isEmpty() && near.first()[0].startsWith("1");
        for (String[] entry : near) {
            if (!strong && hasOneEdit && entry[0].startsWith("2")) {
                break;
            }
            found.add(entry[1]);
        }

        List<String> list = new ArrayList<String>();
        boolean allUpper = word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT));
        boolean firstUpper = Character.isUpperCase(word.charAt(0));
        for (String s : found) {
            if (allUpper) {
                s = s.toUpperCase(Locale.ROOT);
            } else if (firstUpper && s.length() > 0) {
                s = s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
            }
            if (!s.equals(word) && !list.contains(s) && list.size() < limit) {
                list.add(s);
            }
        }
        return new SuggestionList(list);
    }

    /**
     * Edit distance with adjacent transpositions (optimal string alignment); any distance above
     * max is returned as max + 1.
     */
    private static int distance(String a, String b, int max) {
        int n = a.length();
        int m = b.length();
        int[] before = new int[m + 1];
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        for (int j = 0; j <= m; ++j) {
            previous[j] = j;
        }
        for (int i = 1; i <= n; ++i) {
            current[0] = i;
            int rowMin = current[0];
            for (int j = 1; j <= m; ++j) {
                int cost = (a.charAt(i - 1) == b.charAt(j - 1)) ? 0 : 1;
                int d = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1),
                                 previous[j - 1] + cost);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2)
                    && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d = Math.min(d, before[j - 2] + 1);
                }
                current[j] = d;
                rowMin = Math.min(rowMin, d);
            }
            if (rowMin > max) {
                return max + 1;
            }
            int[] t = before;
            before = previous;
            previous = current;
            current = t;
        }
        return Math.min(previous[m], max + 1);
    }

    // -----------------------------------------------------------------------
    // Learning
    // -----------------------------------------------------------------------

    private Map<String, List<String>> suggestions() {
        return learnedSuggestions.computeIfAbsent(selected.name,
            k -> new HashMap<String, List<String>>());
    }

    private Map<String, String> replacements() {
        return autoReplacements.computeIfAbsent(selected.name,
            k -> new HashMap<String, String>());
    }

    private static void checkDictionary(String dictionary) throws SpellException {
        if (!PERSONAL.equals(dictionary) && !TEMPORARY.equals(dictionary)) {
            throw new SpellException("unknown dictionary '" + dictionary
                                     + "': should be <personal> or <temporary>");
        }
    }

    /**
     * Accepts word from now on. "<personal>": also in the personal word list of the selected
     * language, written by savePersonalDictionaries; "<temporary>": for this checker only.
     */
    public void learnWord(String word, String dictionary) throws SpellException {
        checkDictionary(dictionary);
        requireLanguage();
        WordSet personalWords = personalWords();
        if (PERSONAL.equals(dictionary)) {
            if (personalWords == null) {
                throw new SpellException("no personal dictionary path");
            }
            personalWords.add(word);
            unsavedFiles.add(personalFile());
        } else {
            temporary.add(word);
        }
    }

    /** Makes replacement the first suggestion for word in the selected language. */
    public void learnSuggestion(String word, String replacement, String dictionary)
        throws SpellException {
        checkDictionary(dictionary);
        requireLanguage();
        List<String> list = suggestions().computeIfAbsent(word, k -> new ArrayList<String>());
        list.remove(replacement);
        list.add(0, replacement);
    }

    /** Makes word replaced by replacement (result 1) in the selected language. */
    public void learnAutoReplacement(String word, String replacement, String dictionary)
        throws SpellException {
        checkDictionary(dictionary);
        requireLanguage();
        replacements().put(word, replacement);
    }

    /** The automatic replacement of word in the selected language, or null. */
    public String getReplacement(String word) throws SpellException {
        requireLanguage();
        return replacements().get(word);
    }

    /** Writes the personal word lists changed since they were last written. */
    public void savePersonalDictionaries() throws IOException {
        for (String file : new ArrayList<String>(unsavedFiles)) {
            Set<String> sorted = new TreeSet<String>(personal.get(file).words());
            Files.write(Paths.get(file), sorted, StandardCharsets.UTF_8);
            unsavedFiles.remove(file);
        }
    }
}
