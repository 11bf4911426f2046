package com.obdelio.xmledit.spellchecker;

public interface SpellChecker {
    /**
     * Result codes of checkNext(). The values 0 to 5 must stay distinct because callers compare
     * them directly.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_REPLACE = 1;
    public static final int ERR_UNKNOWN_WORD = 2;
    public static final int ERR_WRONG_CAP = 3;
    public static final int ERR_DUPLICATE = 4;
    public static final int ERR_PUNCTUATION = 5;

    // Note: getSelectedLanguage() returns null as long as no language has
    //       been selected.
    public boolean setSelectedLanguage(String language);
    
    public String getSelectedLanguage();
    
    public void setInput(CharSequence input);
    
    public CharSequence getInput();
    
    /**
     * NoSpellChecker returns ERR_NONE on every call.
     */
    public int checkNext();
    
    public int getPosition();
    
    public String getWord();
    
    // Post: return != null.
    public String[] getSuggestions();
    
    // returns a boolean indicating whether the word was learnt or not. 
    public boolean learnWord(String word, boolean learn);
    
    public boolean learnSuggestion(String word, String replacement);
    
    public boolean learnAutoReplacement(String word, String replacement);
    
    public String getReplacement(String word);
}
