/*
 * A small replacement for the suggestion list of the spell-checker engine com.obdelio.spellcheck,
 * written from this project's callers: the replacements SpellChecker.getSuggestions proposes, best
 * first.
 */
package com.obdelio.spellcheck.engine;

import java.util.List;

public final class SuggestionList {
    private final String[] suggestions;

    SuggestionList(List<String> suggestions) {
        this.suggestions = suggestions.toArray(new String[suggestions.size()]);
    }

    public String[] toArray() {
        return suggestions.clone();
    }
}
