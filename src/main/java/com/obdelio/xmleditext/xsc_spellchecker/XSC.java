/*
 * Adapts one engine spell checker to the editor's SpellChecker interface by forwarding each call
 * to it. Calls that may fail catch any Exception, log it through the owning factory and return a
 * neutral value instead: false, 0, an empty array or null. When a word goes into the personal
 * dictionary, the wrapper also tells the factory, so that checker's personal dictionaries are
 * saved later.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.spellchecker.SpellChecker;

final class XSC implements SpellChecker {
    public final com.obdelio.spellcheck.engine.SpellChecker checker;
    public final XSCFactory factory;

    public XSC(com.obdelio.spellcheck.engine.SpellChecker checker, 
               XSCFactory factory) {
        this.checker = checker;
        this.factory = factory;
    }

    public boolean setSelectedLanguage(String language) {
        try {
            checker.setSelectedLanguage(language);
        } catch (Exception ex) {
            factory.logError(ex);
            return false;
        }

        return true;
    }

    public String getSelectedLanguage() {
        return checker.getSelectedLanguage();
    }

    public void setInput(CharSequence input) {
        checker.setInput(input);
    }

    public CharSequence getInput() {
        return checker.getInput();
    }

    public int checkNext() {
        try {
            return checker.checkNext();
        } catch (Exception ex) {
            factory.logError(ex);
            // On failure the caller receives 0, and the error reaches only the log.
            return 0;
        }
    }

    public int getPosition() {
        return checker.getPosition();
    }

    public String getWord() {
        return checker.getWord();
    }

    public String[] getSuggestions() {
        try {
            return checker.getSuggestions().toArray();
        } catch (Exception ex) {
            factory.logError(ex);
            // A failure yields the shared empty array, never null.
            return StringUtil.EMPTY_LIST;
        }
    }

    public boolean learnWord(String word, boolean personal) {
        // With no personal dictionary path, a personal word is learned as "<temporary>" instead
        // and nothing is queued for saving.
        if (personal && factory.getPersonalDictionaryPath() == null)
            personal = false;

        try {
            checker.learnWord(word, personal ? "<personal>" : "<temporary>");
            if (personal) {
                // This only queues the checker; the save happens the next time the factory
                // configures a checker.
                factory.mustSavePersonalDictionaries(checker);
            }
        } catch (Exception ex) {
            factory.logError(ex);
            return false;
        }

        return true;
    }

    public boolean learnSuggestion(String from, String to) {
        try {
            // Suggestions and auto-replacements always go to "<temporary>", so they never queue a
            // save.
            checker.learnSuggestion(from, to, "<temporary>");
        } catch (Exception ex) {
            factory.logError(ex);
            return false;
        }

        return true;
    }

    public boolean learnAutoReplacement(String from, String to) {
        try {
            checker.learnAutoReplacement(from, to, "<temporary>");
        } catch (Exception ex) {
            factory.logError(ex);
            return false;
        }

        return true;
    }

    public String getReplacement(String from) {
        try {
            return checker.getReplacement(from);
        } catch (Exception ex) {
            factory.logError(ex);
            return null;
        }
    }
}
