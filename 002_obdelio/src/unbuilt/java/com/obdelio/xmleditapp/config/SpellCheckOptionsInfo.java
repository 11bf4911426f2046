/*
 * Holds the spell-check settings read from and written to a spellCheckOptions configuration
 * element, and turns them into a SpellCheckOptions object for the spell checker. Each setting has
 * its own bit in options. The bit is set when a value is given and cleared when it is removed, so
 * load, save and getSpellCheckOptions act only on settings that were specified.
 * getSpellCheckOptions builds its result once and caches it. Every setter and unsetOption drop
 * that cache, so the next call reflects the change. load validates each attribute before it calls
 * the matching setter.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.sxpath.AttributeMatcher;
import com.obdelio.xml.sxpath.ElementMatcher;
import com.obdelio.xml.sxpath.XPath;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.LanguageType;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;

import java.util.List;

public final class SpellCheckOptionsInfo extends Info
{
	/**
	 * Each constant is a distinct bit, so several can be combined in options; for example 9 (1
	 * plus 8) means only the automatic-checker and check-comments settings were given.
	 */
	public static final int USE_AUTOMATIC_SPELL_CHECKER_OPTION = (1 << 0);
	public static final int LANGUAGE_ATTRIBUTE_OPTION = (1 << 1);
	public static final int DEFAULT_LANGUAGE_OPTION = (1 << 2);
	public static final int CHECK_COMMENTS_OPTION = (1 << 3);
	public static final int CHECKED_PROCESSING_INSTRUCTIONS_OPTION =
		(1 << 4);
	public static final int CHECKED_ATTRIBUTES_OPTION = (1 << 5);
	public static final int SKIPPED_ELEMENTS_OPTION = (1 << 6);

	/**
	 * Bit set of the *_OPTION flags telling which fields below hold a specified value; a field
	 * whose bit is clear is ignored by getSpellCheckOptions and save even if it still holds an old
	 * value.
	 */
	private int options;
	private boolean useAutomaticSpellChecker;
	private Name languageAttribute;
	private String defaultLanguage;
	private boolean checkComments;
	private String[] checkedProcessingInstructions;
	private XPath[] checkedAttributes;
	private XPath[] skippedElements;
	/**
	 * Cached result of getSpellCheckOptions, null whenever it must be rebuilt.
	 */
	private SpellCheckOptions spellCheckOptions;

	public SpellCheckOptionsInfo()
	{
		options = 0;
	}
	
	public int getOptions()
	{
		return options;
	}

	/**
	 * True if any bit of option is set, so several flags ORed together test whether at least one
	 * of them is present.
	 */
	public boolean hasOption(int option)
	{
		return ((options & option) != 0);
	}

	/**
	 * Clears only the flag bits; the stored value stays in its field but is no longer used, and
	 * the cached options are discarded.
	 */
	public void unsetOption(int option)
	{
		options &= ~option;
		spellCheckOptions = null;
	}

	/**
	 * A boolean setting always marks its flag as given, even for false, so save still writes an
	 * explicit false.
	 */
	public void setUseAutomaticSpellChecker(boolean useAutomaticSpellChecker)
	{
		this.useAutomaticSpellChecker = useAutomaticSpellChecker;
		this.options |= USE_AUTOMATIC_SPELL_CHECKER_OPTION;
		this.spellCheckOptions = null;
	}

	public boolean getUseAutomaticSpellChecker()
	{
		return this.useAutomaticSpellChecker;
	}

	/**
	 * Null means not specified: the field and its flag are cleared together, which keeps a set
	 * flag always paired with a non-null value.
	 */
	public void setLanguageAttribute(Name languageAttribute)
	{
		if (languageAttribute == null) {
			this.languageAttribute = null;
			options &= ~LANGUAGE_ATTRIBUTE_OPTION;
		} else {
			this.languageAttribute = languageAttribute;
			options |= LANGUAGE_ATTRIBUTE_OPTION;
		}

		this.spellCheckOptions = null;
	}

	public Name getLanguageAttribute()
	{
		return languageAttribute;
	}

	public void setDefaultLanguage(String defaultLanguage)
	{
		if (defaultLanguage == null) {
			this.defaultLanguage = null;
			options &= ~DEFAULT_LANGUAGE_OPTION;
		} else {
			this.defaultLanguage = defaultLanguage;
			options |= DEFAULT_LANGUAGE_OPTION;
		}

		this.spellCheckOptions = null;
	}

	public String getDefaultLanguage()
	{
		return defaultLanguage;
	}

	public void setCheckComments(boolean checkComments)
	{
		this.checkComments = checkComments;
		options |= CHECK_COMMENTS_OPTION;
		this.spellCheckOptions = null;
	}

	public boolean getCheckComments()
	{
		return checkComments;
	}

	/**
	 * A null and an empty array both count as not specified, so the flag is set only when at least
	 * one target is stored; the array is kept by reference. The two XPath setters below follow the
	 * same rule.
	 */
	public void setCheckedProcessingInstructions(
		String[] checkedProcessingInstructions)
	{
		if (checkedProcessingInstructions == null ||
		    checkedProcessingInstructions.length == 0)
		{
			this.checkedProcessingInstructions = null;
			options &= ~CHECKED_PROCESSING_INSTRUCTIONS_OPTION;
		} else {
			this.checkedProcessingInstructions =
				checkedProcessingInstructions;
			options |= CHECKED_PROCESSING_INSTRUCTIONS_OPTION;
		}

		this.spellCheckOptions = null;
	}

	public String[] getCheckedProcessingInstructions()
	{
		return checkedProcessingInstructions;
	}

	public void setCheckedAttributes(XPath[] checkedAttributes)
	{
		if (checkedAttributes == null || checkedAttributes.length == 0) {
			this.checkedAttributes = null;
			options &= ~CHECKED_ATTRIBUTES_OPTION;
		} else {
			this.checkedAttributes = checkedAttributes;
			options |= CHECKED_ATTRIBUTES_OPTION;
		}

		this.spellCheckOptions = null;
	}

	public XPath[] getCheckedAttributes()
	{
		return checkedAttributes;
	}

	public void setSkippedElements(XPath[] skippedElements)
	{
		if (skippedElements == null || skippedElements.length == 0) {
			this.skippedElements = null;
			options &= ~SKIPPED_ELEMENTS_OPTION;
		} else {
			this.skippedElements = skippedElements;
			options |= SKIPPED_ELEMENTS_OPTION;
		}

		spellCheckOptions = null;
	}

	public XPath[] getSkippedElements()
	{
		return skippedElements;
	}

	/**
	 * A setting whose flag is clear keeps the default that SpellCheckOptions gives its field, so
	 * only specified values override it.
	 */
	public SpellCheckOptions getSpellCheckOptions()
	{
		if (spellCheckOptions == null) {
			spellCheckOptions = new SpellCheckOptions();

			if ((options & USE_AUTOMATIC_SPELL_CHECKER_OPTION) != 0) {
				spellCheckOptions.useAutomaticSpellChecker =
					useAutomaticSpellChecker;
			}

			if ((options & LANGUAGE_ATTRIBUTE_OPTION) != 0) {
				spellCheckOptions.languageAttribute = languageAttribute;
			}

			if ((options & DEFAULT_LANGUAGE_OPTION) != 0) {
				spellCheckOptions.defaultLanguage = defaultLanguage;
			}

			if ((options & CHECK_COMMENTS_OPTION) != 0) {
				spellCheckOptions.checkComments = checkComments;
			}

			// The names go into a hashtable that maps each name to itself and serves as a set; its
			// capacity is twice the count, so three names give a table of 6, and a name listed
			// twice is stored once.
			if ((options & CHECKED_PROCESSING_INSTRUCTIONS_OPTION) != 0) {
				int n = checkedProcessingInstructions.length;
				LinearHashtable<String,String> checkedPI =
					new LinearHashtable<String,String>(2*n);
				for (int i = 0; i < n; ++i) {
					String pi = checkedProcessingInstructions[i];
					checkedPI.put(pi, pi);
				}

				spellCheckOptions.checkedProcessingInstructions = checkedPI;
			}

			// The XPath arrays are wrapped in new matchers each time the cache is rebuilt.
			if ((options & CHECKED_ATTRIBUTES_OPTION) != 0) {
				spellCheckOptions.checkedAttributes =
					new AttributeMatcher(checkedAttributes);
			}

			if ((options & SKIPPED_ELEMENTS_OPTION) != 0) {
				spellCheckOptions.skippedElements =
					new ElementMatcher(skippedElements);
			}
		}

		return spellCheckOptions;
	}

	/**
	 * Attributes are handled in a fixed order, and the method returns false at the first invalid
	 * one after adding a LoadError; settings applied before that point stay set, and absent
	 * attributes leave current values untouched.
	 */
	public boolean load(Element element, PrefixToNamespace resolver,
		List<LoadError> errors)
	{
		if (element.hasAttribute(USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE)) {
			setUseAutomaticSpellChecker(
				element.getBooleanAttribute(
					USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE, false));
		} 

		String value = element.getAttribute(LANGUAGE_ATTRIBUTE_ATTRIBUTE);
		if (value != null) {
			// The trimmed value is parsed as a qualified name, with element supplying the
			// namespace context; a null result means it could not be parsed.
			Name languageAttribute =
				Name.parse(value.trim(), true, element);
			if (languageAttribute == null) {
				LoadError.add(errors, element,
					"invalidAttribute", "languageAttribute");
				return false;
			}

			setLanguageAttribute(languageAttribute);
		}

		value = element.getAttribute(DEFAULT_LANGUAGE_ATTRIBUTE);
		if (value != null) {
			value = value.trim();
			try {
				// The call only validates the language code: an InvalidDataException rejects the
				// load, and otherwise the trimmed string is stored as written.
				LanguageType.BASE.valueOf(value);
			} catch (InvalidDataException ex) {
				LoadError.add(errors, element,
					"invalidAttribute", "defaultLanguage");
				return false;
			}

			setDefaultLanguage(value);
		}

		if (element.hasAttribute(CHECK_COMMENTS_ATTRIBUTE)) {
			setCheckComments(
				element.getBooleanAttribute(CHECK_COMMENTS_ATTRIBUTE,
					false));
		} 

		String[] checkedPI =
			element.getListAttribute(CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE, null);

		// Every entry must be a legal processing-instruction target; one bad name rejects the
		// whole list.
		if (checkedPI != null) {
			for (int i = 0; i < checkedPI.length; ++i) {
				if (!XMLText.isPITarget(checkedPI[i])) {
					LoadError.add(errors, element,
						"invalidAttribute", "checkedProcessingInstructions");
					return false;
				}
			}

			setCheckedProcessingInstructions(checkedPI);
		}

		String[] xpaths =
			element.getListAttribute(CHECKED_ATTRIBUTES_ATTRIBUTE, null);
		if (xpaths != null) {
			XPath[] checkedAttributes = toXPaths(xpaths, element);
			if (checkedAttributes == null) {
				LoadError.add(errors, element,
					"invalidAttribute", "checkedAttributes");
				return false;
			}

			setCheckedAttributes(checkedAttributes);
		}

		xpaths = element.getListAttribute(SKIPPED_ELEMENTS_ATTRIBUTE, null);
		if (xpaths != null) {
			XPath[] skippedElements = toXPaths(xpaths, element);
			if (skippedElements == null) {
				LoadError.add(errors, element,
					"invalidAttribute", "skippedElements");
				return false;
			}

			setSkippedElements(skippedElements);
		}

		return true;
	}

	/**
	 * Parses each expression, with context supplying namespace prefixes, and returns null at the
	 * first failure so callers get all or nothing; an empty input gives an empty array.
	 */
	private final static XPath[] toXPaths(String[] xpaths, Element context)
	{
		XPath[] res = new XPath[xpaths.length];

		for (int i = 0; i < xpaths.length; ++i) {
			res[i] = XPath.fromString(xpaths[i], context, false);
			if (res[i] == null) {
				return null;
			}
		}

		return res;
	}

	/**
	 * Returns false and appends nothing when no flag is set; otherwise appends one
	 * spellCheckOptions element with an attribute for each set flag, so only the specified
	 * settings are written.
	 */
	public boolean save(NamespaceToPrefixes resolver, Element parent)
	{
		if (options == 0) {
			return false;
		}

		Element element =
			new Element(Name.get(Namespace.CONFIGURATION,
					"spellCheckOptions"));
		parent.appendChild(element);

		if ((options & USE_AUTOMATIC_SPELL_CHECKER_OPTION) != 0) {
			element.putAttribute(
				USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE,
				Boolean.toString(useAutomaticSpellChecker));
		}

		if ((options & LANGUAGE_ATTRIBUTE_OPTION) != 0) {
			// The name is formatted with prefixes taken from resolver.
			element.putAttribute(LANGUAGE_ATTRIBUTE_ATTRIBUTE,
				languageAttribute.format(true, resolver));
		}

		if ((options & DEFAULT_LANGUAGE_OPTION) != 0) {
			element.putAttribute(DEFAULT_LANGUAGE_ATTRIBUTE,
				defaultLanguage);
		}

		if ((options & CHECK_COMMENTS_OPTION) != 0) {
			element.putAttribute(CHECK_COMMENTS_ATTRIBUTE,
				Boolean.toString(checkComments));
		}

		if ((options & CHECKED_PROCESSING_INSTRUCTIONS_OPTION) != 0) {
			// The names are joined with single spaces into one list-valued attribute.
			element.putAttribute(CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE,
				StringUtil.join(' ', checkedProcessingInstructions));
		}

		if ((options & CHECKED_ATTRIBUTES_OPTION) != 0) {
			element.putAttribute(CHECKED_ATTRIBUTES_ATTRIBUTE,
				joinXPaths(checkedAttributes, resolver));
		}

		if ((options & SKIPPED_ELEMENTS_OPTION) != 0) {
			element.putAttribute(SKIPPED_ELEMENTS_ATTRIBUTE,
				joinXPaths(skippedElements, resolver));
		}

		return true;
	}

	/**
	 * Joins each XPath's string form, using prefixes from resolver, with single spaces; two paths
	 * a and b give "a b".
	 */
	private final static String joinXPaths(XPath[] xpaths,
		NamespaceToPrefixes resolver)
	{
		StringBuilder buffer = new StringBuilder();

		for (int i = 0; i < xpaths.length; ++i) {
			if (i > 0) {
				buffer.append(' ');
			}

			XPath xpath = xpaths[i];
			buffer.append(xpath.toString(resolver));
		}

		return buffer.toString();
	}

	/**
	 * Default value = <code>false</code>.
	 */
	public final static Name USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE =
		Name.get(Namespace.NONE, "useAutomaticSpellChecker");

	/**
	 * Default value = none.
	 */
	public final static Name LANGUAGE_ATTRIBUTE_ATTRIBUTE =
		Name.get(Namespace.NONE, "languageAttribute");

	/**
	 * Default value = not set.
	 */
	public final static Name DEFAULT_LANGUAGE_ATTRIBUTE =
		Name.get(Namespace.NONE, "defaultLanguage");

	/**
	 * Default value = <code>false</code>.
	 */
	public final static Name CHECK_COMMENTS_ATTRIBUTE =
		Name.get(Namespace.NONE, "checkComments");

	/**
	 * Value = list of processing-instruction names. Default value = none.
	 */
	public final static Name CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE =
		Name.get(Namespace.NONE, "checkedProcessingInstructions");

	/**
	 * Value = XPath expressions. Default value = none.
	 */
	public final static Name CHECKED_ATTRIBUTES_ATTRIBUTE =
		Name.get(Namespace.NONE, "checkedAttributes");

	/**
	 * Value = XPath expressions. Default value = none.
	 */
	public final static Name SKIPPED_ELEMENTS_ATTRIBUTE =
		Name.get(Namespace.NONE, "skippedElements");
}
