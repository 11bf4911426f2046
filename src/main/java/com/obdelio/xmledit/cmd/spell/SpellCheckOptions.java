/*
 * Settings that control how a document is spell-checked: which attributes give an element's
 * language, the language to use when they give none, whether comments are checked, which
 * processing instruction targets are checked, which attributes are checked and which elements are
 * skipped. The spell-check helper reads them from the document property named by
 * SPELL_CHECK_OPTIONS_PROPERTY and uses USE_XML_LANG when that property is absent.
 */
package com.obdelio.xmledit.cmd.spell;

import com.obdelio.util.LinearHashtable;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;

final public class SpellCheckOptions {
	public static final Name SPELL_CHECK_OPTIONS_PROPERTY =
		Name.get(Constants.PROPERTY_NAMESPACE, "spellCheckOptions");

	public boolean useAutomaticSpellChecker;
	public Name[] languageAttributes;
	public String defaultLanguage;
	public boolean checkComments;
	public LinearHashtable<String, String> checkedProcessingInstructions;
	public AttributeMatcher checkedAttributes;
	public ElementMatcher skippedElements;

	/**
	 * Constructs options where every field has its default value.
	*/
	public SpellCheckOptions()
	{
		// With no language attributes and no default language, every element's language must come
		// from the last language the user chose.
		this(false,
		     // languageAttributes:
		     null,
		     // defaultLanguage:
		     null,
		     // checkComments:
		     false,
		     // checkedProcessingInstructions:
		     null,
		     // checkedAttributes:
		     null,
		     // skippedElements:
		     null);
	}

	/**
	 * @param useAutomaticSpellChecker if true use the automatic 
	 *                                 spell checker.
	*/
	public SpellCheckOptions(boolean useAutomaticSpellChecker, 
	                         Name[] languageAttributes,
	                         String defaultLanguage,
	                         boolean checkComments,
	                         LinearHashtable<String, String> checkedProcessingInstructions,
	                         AttributeMatcher checkedAttributes,
	                         ElementMatcher skippedElements)
	{
		this.useAutomaticSpellChecker = useAutomaticSpellChecker;
		this.languageAttributes = languageAttributes;
		this.defaultLanguage = defaultLanguage;
		this.checkComments = checkComments;
		this.checkedProcessingInstructions = checkedProcessingInstructions;
		this.checkedAttributes = checkedAttributes;
		this.skippedElements = skippedElements;
	}

	/**
	 * Fallback used when a document stores no options: the language comes only from xml:lang, and
	 * comments, processing instructions and attributes are not checked.
	 */
	public static final SpellCheckOptions USE_XML_LANG = new SpellCheckOptions(
			false,
			// languageAttributes:
			new Name[] { Name.XML_LANG },
			// defaultLanguage:
			null,
			// checkComments:
			false,
			// checkedProcessingInstructions:
			null,
			// checkedAttributes:
			null,
			// skippedElements:
			null);
}
