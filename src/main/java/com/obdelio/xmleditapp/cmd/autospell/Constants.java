/*
 * Names shared by the spell-checking classes: the two mark names for misspelled words, with their
 * prefixes and lengths, and the document property key under which the checker is stored.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xml.name.Name;

interface Constants
{
    static final String MARK_NAME = "misspelled";
    static final String MARK2_NAME = "misspelled2";
    static final int MARK_NAME_LENGTH = MARK_NAME.length();
    static final int MARK2_NAME_LENGTH = MARK2_NAME.length();

    // "misspelled."
    static final String MARK_PREFIX = MARK_NAME + ".";

    // "misspelled2."
    static final String MARK2_PREFIX = MARK2_NAME + ".";

    static final Name AUTO_SPELL_CHECKER_PROPERTY =
        Name.get(com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, 
                 "autoSpellChecker");
}
