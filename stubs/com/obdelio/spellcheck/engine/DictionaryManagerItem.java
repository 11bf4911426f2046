/*
 * A small replacement for DictionaryManagerItem of the spell-checker engine
 * com.obdelio.spellcheck, written from this project's callers: one dictionary, a plain word list
 * (UTF-8 text, one word per line, lines starting with '#' ignored) read from its URL the first
 * time its language is selected.
 */
package com.obdelio.spellcheck.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class DictionaryManagerItem {
    /**
     * The name the dictionary was defined with, e.g. "en-US/default"; callers may rename it
     * (e.g. to "en-US"), the checker then selects it by its new name.
     */
    public String name;
    /** The language's name in English, e.g. "French (Switzerland)". */
    public final String english;
    /** The language's name in itself, e.g. "français (Suisse)". */
    public final String local;

    final URL location;
    private WordSet words;

    DictionaryManagerItem(String name, URL location) {
        this.name = name;
        this.location = location;

        // "fr-CH/default" or "fr_CH" is the language tag "fr-CH".
        int slash = name.indexOf('/');
        String tag = ((slash >= 0) ? name.substring(0, slash) : name).replace('_', '-');
        Locale locale = Locale.forLanguageTag(tag);
        String en = locale.getDisplayName(Locale.ENGLISH);
        String loc = locale.getDisplayName(locale);
        english = (en.length() == 0) ? tag : en;
        local = (loc.length() == 0) ? english : loc;
    }

    synchronized WordSet words() throws IOException {
        if (words == null) {
            WordSet set = new WordSet();
            try (BufferedReader in = new BufferedReader(new InputStreamReader(
                     location.openStream(), StandardCharsets.UTF_8))) {
                String line;
                boolean first = true;
                while ((line = in.readLine()) != null) {
                    if (first && line.startsWith("\uFEFF")) {
                        line = line.substring(1); // Byte order mark.
                    }
                    first = false;
                    line = line.trim();
                    if (line.length() > 0 && line.charAt(0) != '#') {
                        set.add(line);
                    }
                }
            }
            words = set;
        }
        return words;
    }
}
