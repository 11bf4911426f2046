/*
 * A small replacement for DictionaryManager of the spell-checker engine com.obdelio.spellcheck,
 * written from this project's callers: the dictionaries a SpellChecker can select. Besides those
 * defined by name and URL, it finds the built-in languages (en, fr, de, es, it, pt, nl and their
 * regional variants) as word lists "/<code>/default" on its class path; none ships with this
 * replacement, so they appear only when such a list is added to the class path.
 */
package com.obdelio.spellcheck.engine;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class DictionaryManager {
    private static final String[] BUILT_IN = {
        "en", "en-CA", "en-GB", "en-US",
        "fr", "fr-BE", "fr-CA", "fr-CH",
        "de", "es", "it",
        "pt", "pt-PT", "pt-BR",
        "nl", "nl-NL", "nl-BE"
    };

    private final List<DictionaryManagerItem> items = new ArrayList<DictionaryManagerItem>();

    public DictionaryManager() {
        for (String code : BUILT_IN) {
            URL url = DictionaryManager.class.getResource("/" + code + "/default");
            if (url != null) {
                defineDictionary(code + "/default", url);
            }
        }
    }

    /**
     * Adds the word list at location under name (e.g. "sv/default" for Swedish); a dictionary
     * already defined under name is replaced.
     */
    public synchronized void defineDictionary(String name, URL location) {
        DictionaryManagerItem item = new DictionaryManagerItem(name, location);
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).name.equals(name)) {
                items.set(i, item);
                return;
            }
        }
        items.add(item);
    }

    /** The dictionaries in the order they were defined; the items themselves, not copies. */
    public synchronized DictionaryManagerItem[] listLanguages() {
        return items.toArray(new DictionaryManagerItem[items.size()]);
    }

    synchronized DictionaryManagerItem find(String name) {
        for (DictionaryManagerItem item : items) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }
}
