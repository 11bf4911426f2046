/*
 * A SpellChecker that checks nothing: every check reports ERR_NONE, no language can be selected,
 * nothing is learnt and no suggestions or replacements exist. Only the input is stored and
 * returned, and since INSTANCE is shared, so is that input.
 */
package com.obdelio.xmledit.spellchecker;

import com.obdelio.util.StringUtil;

public final class NoSpellChecker implements SpellChecker {
    public static final NoSpellChecker INSTANCE = new NoSpellChecker();
    
    private CharSequence input;
    
    public boolean setSelectedLanguage(String language) {
        return false;
    }
    
    public String getSelectedLanguage() {
        return null;
    }
    
    public void setInput(CharSequence input) {
        this.input = input;
    }
    
    public CharSequence getInput() {
        return input;
    }
    
    public int checkNext() {
        return ERR_NONE;
    }
    
    public int getPosition() {
        return 0;
    }
    
    public String getWord() {
        return null;
    }
    
    /**
     * An empty array rather than null, matching the interface's non-null contract.
     */
    public String[] getSuggestions() {
        return StringUtil.EMPTY_LIST;
    }
    
    public boolean learnWord(String word, boolean learn) {
        return false;
    }
    
    public boolean learnSuggestion(String word, String replacement) {
        return false;
    }
    
    public boolean learnAutoReplacement(String word, String replacement) {
        return false;
    }
    
    public String getReplacement(String word) {
        return null;
    }
}
