/*
 * Shared names for the mark pairs that bracket misspelled words, and for the document property
 * that holds the active checker.
 */
package com.obdelio.xmleditapp.autospell;

interface Constants
{
    String MARK_NAME = "misspelled";
    String MARK2_NAME = "misspelled2";

    /**
     * Lengths are computed once so that a mark id can be cut after its name while keeping the
     * leading dot.
     */
    int MARK_NAME_LENGTH = MARK_NAME.length();
    int MARK2_NAME_LENGTH = MARK2_NAME.length();
    
    String MARK_PREFIX = MARK_NAME + ".";
    String MARK2_PREFIX = MARK2_NAME + ".";

    String AUTO_SPELL_CHECKER_PROPERTY = 
        "com.obdelio.xmleditapp.autospell.AUTO_SPELL_CHECKER";
}
