package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;

/**
 * Options for spelling checking. It holds the value of the
 * {@link #SPELL_CHECK_OPTIONS_PROPERTY} property.
 */
public final class SpellCheckOptions {
    /**
     * The name of property holding options for spelling checking. Its value is
     * a {@link com.obdelio.xmledit.cmd.spell.SpellCheckOptions} instance.
     */
    public static final Name SPELL_CHECK_OPTIONS_PROPERTY =
	Name.get(Constants.PROPERTY_NAMESPACE, "spellCheckOptions");

    /**
     * Whether to use the automatic spell checker.
     */
    public boolean useAutomaticSpellChecker;

    /**
     * An array holding the names of attributes used to specify language.
     */
    public Name[] languageAttributes;

    /** Default language. */
    public String defaultLanguage;

    /**
     * Whether to check XML comments.
     */
    public boolean checkComments;

    /**
     * The processing instructions whose content must be checked.
     */
    public LinearHashtable<String, String> checkedProcessingInstructions;

    /**
     * A matcher of attributes whose values must be checked.
     */
    public AttributeMatcher checkedAttributes;

    /**
     * A matcher of elements whose content must <u>not</u> be checked.
     */
    public ElementMatcher skippedElements;
}
