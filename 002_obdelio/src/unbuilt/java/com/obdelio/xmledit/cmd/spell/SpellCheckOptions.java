package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * These options are read from the document property each time a check starts. With no property
 * set, only non-blank text nodes are checked, and only in the language the user last selected.
 */
public final class SpellCheckOptions
{
    // Name of the global document property holding an instance of this class.
    public static final Name SPELL_CHECK_OPTIONS_PROPERTY = Name.get(
	Constants.PROPERTY_NAMESPACE, "spellCheckOptions");
    
    // Whether automatic spell checking should be used.
    public boolean useAutomaticSpellChecker;
    
    // Name of the attribute specifying the language of an element.
    public Name languageAttribute;
    // If null, no default language.
    public String defaultLanguage;
    
    // If true, comments are also checked.
    public boolean checkComments;
    // Keys = (String) processing instruction targets.
    public LinearHashtable<String, String> checkedProcessingInstructions;
    // If null, no attribute is checked.
    public AttributeMatcher checkedAttributes;
    // If null, no element is skipped.
    public ElementMatcher skippedElements;
}
