/*
 * Part of a small replacement for the spell-checker engine com.obdelio.spellcheck, written from
 * this project's callers: a set of words that also answers case-insensitive look-ups.
 */
package com.obdelio.spellcheck.engine;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class WordSet {
    private final Set<String> words = new LinkedHashSet<String>();
    /** Lower-case form to the first word having it. */
    private final Map<String, String> byLowerCase = new HashMap<String, String>();

    void add(String word) {
        if (words.add(word)) {
            byLowerCase.putIfAbsent(word.toLowerCase(Locale.ROOT), word);
        }
    }

    boolean contains(String word) {
        return words.contains(word);
    }

    /** A word equal to word but for case, or null. */
    String findIgnoreCase(String word) {
        return byLowerCase.get(word.toLowerCase(Locale.ROOT));
    }

    Collection<String> words() {
        return words;
    }

    boolean isEmpty() {
        return words.isEmpty();
    }
}
