/*
 * Holds spell-checking settings from a configuration element. The options bit mask records which
 * settings were actually given, so unset ones keep whatever SpellCheckOptions starts with. Every
 * setter stores its value, updates the matching bit and drops the cached SpellCheckOptions;
 * getSpellCheckOptions rebuilds that object from the flagged fields only. load applies each
 * attribute through these setters and stops at the first invalid one. save writes back one
 * attribute per set bit.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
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
     * One bit per setting; a value is used or saved only while its bit is set in options. For
     * example, giving useAutomaticSpellChecker and defaultLanguage yields options 1 | 4 = 5.
     */
    public static final int USE_AUTOMATIC_SPELL_CHECKER_OPTION =
        1 << 0;

    public static final int LANGUAGE_ATTRIBUTES_OPTION =
        1 << 1;
    public static final int DEFAULT_LANGUAGE_OPTION =
        1 << 2;

    public static final int CHECK_COMMENTS_OPTION =
        1 << 3;
    public static final int CHECKED_PROCESSING_INSTRUCTIONS_OPTION =
        1 << 4;
    public static final int CHECKED_ATTRIBUTES_OPTION =
        1 << 5;
    public static final int SKIPPED_ELEMENTS_OPTION =
        1 << 6;

    // .........................................................................

    private int options = 0;

    /**
     * Meaningful only while USE_AUTOMATIC_SPELL_CHECKER_OPTION is set. The same holds for each
     * field below and its own bit.
     */
    private boolean useAutomaticSpellChecker;

    private Name[] languageAttributes;

    private String defaultLanguage;

    private boolean checkComments;

    private String[] checkedProcessingInstructions;

    private XPath[] checkedAttributes;

    private XPath[] skippedElements;

    // Derived.
    private SpellCheckOptions spellCheckOptions;

    // .........................................................................

    public SpellCheckOptionsInfo()
    {
    }

    public SpellCheckOptionsInfo copy()
    {
        // Copies the bit mask and the field references, so arrays are shared with this instance.
        // The cached SpellCheckOptions is not copied; the copy builds its own on demand.
        SpellCheckOptionsInfo copy = new SpellCheckOptionsInfo();

        copy.options = this.options;
        copy.useAutomaticSpellChecker = this.useAutomaticSpellChecker;
        copy.languageAttributes = this.languageAttributes;
        copy.defaultLanguage = this.defaultLanguage;
        copy.checkComments = this.checkComments;
        copy.checkedProcessingInstructions =
            this.checkedProcessingInstructions;
        copy.checkedAttributes = this.checkedAttributes;
        copy.skippedElements = this.skippedElements;

        return copy;
    }

    public int getOptions()
    {
        return options;
    }

    public boolean hasOption(int option)
    {
        // True when any bit of the given mask is set.
        return ((options & option) != 0);
    }

    public void unsetOption(int option)
    {
        // Clearing a bit leaves the stored value in place, but getSpellCheckOptions and save then
        // ignore it.
        options &= ~option;
        spellCheckOptions = null;
    }

    public void setUseAutomaticSpellChecker(boolean useAutomaticSpellChecker)
    {
        this.useAutomaticSpellChecker = useAutomaticSpellChecker;
        // Boolean settings count as given whether true or false; only unsetOption clears their
        // bit.
        options |= USE_AUTOMATIC_SPELL_CHECKER_OPTION;
        spellCheckOptions = null;
    }

    public boolean getUseAutomaticSpellChecker()
    {
        return useAutomaticSpellChecker;
    }

    public void setLanguageAttributes(Name[] languageAttributes)
    {
        // A null or empty array clears both the value and its bit, so an empty list means no
        // setting rather than an empty one. The other list setters follow the same rule.
        if (languageAttributes != null &&
            languageAttributes.length != 0) {
            this.languageAttributes = languageAttributes;
            options |= LANGUAGE_ATTRIBUTES_OPTION;
        } else {
            this.languageAttributes = null;
            options &= ~LANGUAGE_ATTRIBUTES_OPTION;
        }

        spellCheckOptions = null;
    }

    public Name[] getLanguageAttributes()
    {
        return languageAttributes;
    }

    public void setDefaultLanguage(String defaultLanguage)
    {
        // Takes the value unchecked; load is where the language code is validated.
        if (defaultLanguage == null) {
            this.defaultLanguage = null;
            options &= ~DEFAULT_LANGUAGE_OPTION;
        } else {
            this.defaultLanguage = defaultLanguage;
            options |= DEFAULT_LANGUAGE_OPTION;
        }

        spellCheckOptions = null;
    }

    public String getDefaultLanguage()
    {
        return defaultLanguage;
    }

    public void setCheckComments(boolean checkComments)
    {
        this.checkComments = checkComments;
        options |= CHECK_COMMENTS_OPTION;
        spellCheckOptions = null;
    }

    public boolean getCheckComments()
    {
        return checkComments;
    }

    public void setCheckedProcessingInstructions(String[] targets)
    {
        if (targets != null &&
            targets.length != 0) {
            this.checkedProcessingInstructions = targets;
            options |= CHECKED_PROCESSING_INSTRUCTIONS_OPTION;
        } else {
            this.checkedProcessingInstructions = null;
            options &= ~CHECKED_PROCESSING_INSTRUCTIONS_OPTION;
        }

        spellCheckOptions = null;
    }

    public String[] getCheckedProcessingInstructions()
    {
        return checkedProcessingInstructions;
    }

    public void setCheckedAttributes(XPath[] checkedAttributes)
    {
        if (checkedAttributes != null &&
            checkedAttributes.length != 0) {
            this.checkedAttributes = checkedAttributes;
            options |= CHECKED_ATTRIBUTES_OPTION;
        } else {
            this.checkedAttributes = null;
            options &= ~CHECKED_ATTRIBUTES_OPTION;
        }

        spellCheckOptions = null;
    }

    public XPath[] getCheckedAttributes()
    {
        return checkedAttributes;
    }

    public void setSkippedElements(XPath[] skippedElements)
    {
        if (skippedElements != null &&
            skippedElements.length != 0) {
            this.skippedElements = skippedElements;
            options |= SKIPPED_ELEMENTS_OPTION;
        } else {
            this.skippedElements = null;
            options &= ~SKIPPED_ELEMENTS_OPTION;
        }

        spellCheckOptions = null;
    }

    public XPath[] getSkippedElements()
    {
        return skippedElements;
    }

    public SpellCheckOptions getSpellCheckOptions()
    {
        // Built once and reused until a setter or unsetOption sets it back to null.
        if (spellCheckOptions == null) {
            spellCheckOptions = new SpellCheckOptions();

            if ((options & USE_AUTOMATIC_SPELL_CHECKER_OPTION) != 0)
                spellCheckOptions.useAutomaticSpellChecker =
                    useAutomaticSpellChecker;

            if ((options & LANGUAGE_ATTRIBUTES_OPTION) != 0)
                spellCheckOptions.languageAttributes =
                    languageAttributes;

            if ((options & DEFAULT_LANGUAGE_OPTION) != 0)
                spellCheckOptions.defaultLanguage =
                    defaultLanguage;

            if ((options & CHECK_COMMENTS_OPTION) != 0)
                spellCheckOptions.checkComments =
                    checkComments;

            // Processing-instruction targets go into a LinearHashtable that maps each target to
            // itself, sized at twice the target count.
            if ((options & CHECKED_PROCESSING_INSTRUCTIONS_OPTION) != 0) {
                int len = checkedProcessingInstructions.length;
                LinearHashtable t = new LinearHashtable(2 * len);
                for (int i = 0; i < len; ++i) {
                    String s = checkedProcessingInstructions[i];
                    t.put(s, s);
                }

                spellCheckOptions.checkedProcessingInstructions = t;
            }

            // The XPath arrays are wrapped in an AttributeMatcher and an ElementMatcher built from
            // the stored arrays.
            if ((options & CHECKED_ATTRIBUTES_OPTION) != 0)
                spellCheckOptions.checkedAttributes =
                    new AttributeMatcher(checkedAttributes);

            if ((options & SKIPPED_ELEMENTS_OPTION) != 0)
                spellCheckOptions.skippedElements =
                    new ElementMatcher(skippedElements);
        }

        return spellCheckOptions;
    }

    // .........................................................................

    public static final Name USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE =
        Name.get(Namespace.NONE, "useAutomaticSpellChecker");

    /**
     * These attribute names are in no namespace, so they appear unprefixed on the configuration
     * element.
     */
    public static final Name LANGUAGE_ATTRIBUTE_ATTRIBUTE =
        Name.get(Namespace.NONE, "languageAttribute");

    public static final Name DEFAULT_LANGUAGE_ATTRIBUTE =
        Name.get(Namespace.NONE, "defaultLanguage");

    public static final Name CHECK_COMMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "checkComments");

    public static final Name CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE =
        Name.get(Namespace.NONE, "checkedProcessingInstructions");

    public static final Name CHECKED_ATTRIBUTES_ATTRIBUTE =
        Name.get(Namespace.NONE, "checkedAttributes");

    public static final Name SKIPPED_ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "skippedElements");

    public boolean load(Element element, LoadContext loadContext,
                List<LoadError> errors)
    {
        // Attributes are handled in a fixed order, and each valid one is applied through its
        // setter at once. A failure on a later attribute therefore returns false with earlier
        // settings already changed. An absent attribute leaves its setting and bit untouched.
        if (element.hasAttribute(USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE)) {
            setUseAutomaticSpellChecker(
                element.getBooleanAttribute(USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE,
                    false));
        }

        String s = element.getAttribute(LANGUAGE_ATTRIBUTE_ATTRIBUTE);
        if (s != null) {
            Name[] ary = null;

            // The value is a list of names, each parsed by Name.parse with element as context. One
            // unparsable name, or an attribute with no tokens at all, rejects the whole list.
            String [] tokens = XMLText.splitList(s);
            int n = tokens.length;
            if (n > 0) {
                ary = new Name[n];
                for (int i = 0; i < n; ++i) {
                    ary[i] = Name.parse(tokens[i], true, element);
                    if (ary[i] == null) {
                        ary = null;
                        break;
                    }
                }
            }

            if (ary == null) {
                LoadError.add(errors, element, "invalidAttribute",
                    LANGUAGE_ATTRIBUTE_ATTRIBUTE.localPart);
                return false;
            }

            setLanguageAttributes(ary);
        }

        s = element.getAttribute(DEFAULT_LANGUAGE_ATTRIBUTE);
        if (s != null) {
            // The trimmed value must be accepted by LanguageType.BASE, which throws
            // InvalidDataException otherwise. The trimmed form is what gets stored.
            s = s.trim();

            try {
                LanguageType.BASE.valueOf(s);
            } catch (InvalidDataException e) {
                LoadError.add(errors, element, "invalidAttribute",
                    DEFAULT_LANGUAGE_ATTRIBUTE.localPart);
                return false;
            }

            setDefaultLanguage(s);
        }

        if (element.hasAttribute(CHECK_COMMENTS_ATTRIBUTE)) {
            setCheckComments(
                element.getBooleanAttribute(CHECK_COMMENTS_ATTRIBUTE, false));
        }

        {
            // Every listed target must be a legal processing-instruction target. If the array
            // comes back empty, the setter clears the option instead of storing it.
            String[] targets = element.getListAttribute(
                CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE, null);

            if (targets != null) {
                for (int i = 0; i < targets.length; ++i) {
                    if (!XMLText.isPITarget(targets[i])) {
                        LoadError.add(errors, element, "invalidAttribute",
                            CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE.localPart);
                        return false;
                    }
                }

                setCheckedProcessingInstructions(targets);
            }
        }

        {
            String[] xpaths = element.getListAttribute(
                CHECKED_ATTRIBUTES_ATTRIBUTE, null);

            if (xpaths != null) {
                // toXPaths returns null when any entry fails to parse, which rejects the whole
                // attribute.
                XPath[] ary = toXPaths(xpaths, element);
                if (ary == null) {
                    LoadError.add(errors, element, "invalidAttribute",
                        CHECKED_ATTRIBUTES_ATTRIBUTE.localPart);
                    return false;
                }
                setCheckedAttributes(ary);
            }
        }

        {
            String[] xpaths = element.getListAttribute(
                SKIPPED_ELEMENTS_ATTRIBUTE, null);

            if (xpaths != null) {
                XPath[] ary = toXPaths(xpaths, element);
                if (ary == null) {
                    LoadError.add(errors, element, "invalidAttribute",
                        SKIPPED_ELEMENTS_ATTRIBUTE.localPart);
                    return false;
                }
                setSkippedElements(ary);
            }
        }

        return true;
    }

    /**
     * Parses each string with contextElem as context and stops at the first failure, discarding
     * the partly filled array.
     */
    private static final XPath[] toXPaths(String[] xpaths, Element contextElem)
    {
        int len = xpaths.length;
        XPath[] ary = new XPath[len];

        for (int i = 0; i < len; ++i) {
            ary[i] = XPath.fromString(xpaths[i], contextElem);
            if (ary[i] == null)
                return null;
        }

        return ary;
    }

    public boolean save(NamespaceToPrefixes prefixes, Element whereToSave)
    {
        // With no bit set nothing is written and false tells the caller so, even if fields still
        // hold values whose bits were cleared.
        if (options == 0)
            return false;

        // The element is appended before its attributes are set. Only flagged settings become
        // attributes, so unset ones are left out rather than written with default values.
        Element spellCheckElem = new Element(
            Name.get(Namespace.CONFIGURATION, "spellCheckOptions"));
        whereToSave.appendChild(spellCheckElem);

        if ((options & USE_AUTOMATIC_SPELL_CHECKER_OPTION) != 0) {
            spellCheckElem.putAttribute(USE_AUTOMATIC_SPELL_CHECKER_ATTRIBUTE,
                Boolean.toString(useAutomaticSpellChecker));
        }

        // Each name is formatted with the prefixes mapping, and the results are joined with single
        // spaces, the list form load splits.
        if ((options & LANGUAGE_ATTRIBUTES_OPTION) != 0) {
            StringBuilder buffer = new StringBuilder();

            int len = languageAttributes.length;
            for (int i = 0; i < len; ++i) {
                if (i > 0)
                    buffer.append(' ');

                buffer.append(languageAttributes[i].format(true, prefixes));
            }

            spellCheckElem.putAttribute(LANGUAGE_ATTRIBUTE_ATTRIBUTE,
                buffer.toString());
        }

        if ((options & DEFAULT_LANGUAGE_OPTION) != 0) {
            spellCheckElem.putAttribute(DEFAULT_LANGUAGE_ATTRIBUTE,
                defaultLanguage);
        }

        if ((options & CHECK_COMMENTS_OPTION) != 0) {
            spellCheckElem.putAttribute(CHECK_COMMENTS_ATTRIBUTE,
                Boolean.toString(checkComments));
        }

        if ((options & CHECKED_PROCESSING_INSTRUCTIONS_OPTION) != 0) {
            spellCheckElem.putAttribute(CHECKED_PROCESSING_INSTRUCTIONS_ATTRIBUTE,
                StringUtil.join(' ', checkedProcessingInstructions));
        }

        if ((options & CHECKED_ATTRIBUTES_OPTION) != 0) {
            spellCheckElem.putAttribute(CHECKED_ATTRIBUTES_ATTRIBUTE,
                joinXPaths(checkedAttributes, prefixes));
        }

        if ((options & SKIPPED_ELEMENTS_OPTION) != 0) {
            spellCheckElem.putAttribute(SKIPPED_ELEMENTS_ATTRIBUTE,
                joinXPaths(skippedElements, prefixes));
        }

        return true;
    }

    /**
     * Serializes each XPath with the prefixes mapping and joins them with single spaces, the list
     * form load reads back through getListAttribute.
     */
    private static final String joinXPaths(XPath[] xpaths,
                NamespaceToPrefixes prefixes)
    {
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < xpaths.length; ++i) {
            if (i > 0)
                buffer.append(' ');
            buffer.append(xpaths[i].toString(prefixes));
        }

        return buffer.toString();
    }
}
