/*
 * Holds the options of a saveOptions configuration element, each paired with a bit in options that
 * records whether it was given. Setters store a value and set its bit, and some clear the bit
 * instead when given null, an empty array or a non-positive length. load calls these setters for
 * each attribute present. save writes an attribute only for each bit that is set, turning sentinel
 * values back into their keywords. unsetOption and hasOption let callers drop or test a single
 * option without touching its stored value.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

/**
 * <configuration ...>
 *     <saveOptions
 *         encoding="..."?
 *         indent="..."?
 *         maxLineLength="..."?
 *         addOpenLines="false|true"?
 *         cdataSectionElements="..."?
 *         saveCharsAsEntityRefs="false|true"?
 *         charsSavedAsEntityRefs="..."?
 *         favorInteroperability="false|true"?
 *         omitXMLDeclaration="auto|false|true"?
 *     />?
 * </configuration>
 *
 * Yes, a Bit Vector!!
 */
public final class SaveOptionsInfo extends Info
{
    /**
     * Each option is a distinct power of two, doubling from 1: ENCODING is 1, INDENT 2,
     * MAX_LINE_LENGTH 4, and so on up to OMIT_XML_DECLARATION at 256. Any combination therefore
     * fits in one int with no overlapping bits.
     */
    public static final int ENCODING_OPTION = 1;
    public static final int INDENT_OPTION = ENCODING_OPTION << 1;
    public static final int MAX_LINE_LENGTH_OPTION = INDENT_OPTION << 1;
    public static final int ADD_OPEN_LINES_OPTION = MAX_LINE_LENGTH_OPTION << 1;
    public static final int CDATA_SECTION_ELEMENTS_OPTION = ADD_OPEN_LINES_OPTION << 1;
    public static final int SAVE_CHARS_AS_ENTITY_REFS_OPTION = CDATA_SECTION_ELEMENTS_OPTION << 1;
    public static final int CHARS_SAVED_AS_ENTITY_REFS_OPTION = SAVE_CHARS_AS_ENTITY_REFS_OPTION << 1;
    public static final int FAVOR_INTEROPERABILITY_OPTION = CHARS_SAVED_AS_ENTITY_REFS_OPTION << 1;
     public static final int OMIT_XML_DECLARATION_OPTION = FAVOR_INTEROPERABILITY_OPTION << 1;

    /**
     * Bit set of the options that were given; save ignores the field behind a clear bit whatever
     * it holds, and zero means there is nothing to write.
     */
    private int options;

    private String encoding;
    private int indent;
    private int maxLineLength;
    private boolean addOpenLines;
    private XPath[] cdataSectionElements;
    private boolean saveCharsAsEntityRefs;
    private CharRange[] charsSavedAsEntityRefs;
    private boolean favorInteroperability;
    private Boolean omitXMLDeclaration;

    public SaveOptionsInfo()
    {
        super();

        // The other fields keep Java defaults, which have no effect on save while no bit is set.
        this.options = 0;
    }

    public int getOptions() {
        return options;
    }

    public boolean hasOption(int option) {
        // True if any bit of option is set in options; with options 5 (ENCODING and
        // MAX_LINE_LENGTH), hasOption(2) is false and hasOption(4) is true.
        return (options & option) != 0;
    }

    public void unsetOption(int option) {
        // Clears only the bit: the stored field keeps its value, but save no longer writes it.
        options &= ~option;
    }

    // ----------------------------------------------------------------------

    public void setEncoding(String encoding)
    {
        // null clears both the value and the bit, so setEncoding(null) removes the option.
        if (encoding == null) {
            this.encoding = null;
            options &= ~ENCODING_OPTION;
        } else {
            this.encoding = encoding;
            options |= ENCODING_OPTION;
        }
    }

    public String getEncoding() {
        return encoding;
    }

    public void setIndent(int indent)
    {
        // Always sets the bit; a negative indent is kept as is and written as "none" by save.
        this.indent = indent;
        options |= INDENT_OPTION;
    }

    public int getIndent() {
        return indent;
    }

    public void setMaxLineLength(int maxLineLength)
    {
        // Zero or a negative length disables the option, while Integer.MAX_VALUE stands for
        // unbounded and is written as that keyword.
        if (maxLineLength <= 0) {
            this.maxLineLength = 0;
            options &= ~MAX_LINE_LENGTH_OPTION;
        } else {
            this.maxLineLength = maxLineLength;
            options |= MAX_LINE_LENGTH_OPTION;
        }
    }

    public int getMaxLineLength() {
        return maxLineLength;
    }

    public void setAddingOpenLines(boolean addOpenLines)
    {
        this.addOpenLines = addOpenLines;
        options |= ADD_OPEN_LINES_OPTION;
    }

    public boolean isAddingOpenLines() {
        return addOpenLines;
    }

    public void setCdataSectionElements(XPath[] cdataSectionElements)
    {
        // Null and empty arrays both clear the option, so in the shown code a set bit always comes
        // with a non-empty array.
        if (cdataSectionElements == null || cdataSectionElements.length == 0) {
            this.cdataSectionElements = null;
            options &= ~CDATA_SECTION_ELEMENTS_OPTION;
        } else {
            this.cdataSectionElements = cdataSectionElements;
            options |= CDATA_SECTION_ELEMENTS_OPTION;
        }
    }

    public XPath[] getCdataSectionElements() {
        return cdataSectionElements;
    }

    public void setSaveCharsAsEntityRefs(boolean saveCharsAsEntityRefs)
    {
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        options |= SAVE_CHARS_AS_ENTITY_REFS_OPTION;
    }

    public boolean getSaveCharsAsEntityRefs() {
        return saveCharsAsEntityRefs;
    }

    public void setCharsSavedAsEntityRefs(CharRange[] charsSavedAsEntityRefs)
    {
        // Follows the same rule as cdataSectionElements: a set bit goes with a non-empty range
        // array.
        if (charsSavedAsEntityRefs == null || charsSavedAsEntityRefs.length == 0)
        {
            this.charsSavedAsEntityRefs = null;
            options &= ~CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        } else {
            this.charsSavedAsEntityRefs = charsSavedAsEntityRefs;
            options |= CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        }
    }

    public CharRange[] getCharsSavedAsEntityRefs() {
        return charsSavedAsEntityRefs;
    }

    public void setFavorInteroperability(boolean favorInteroperability)
    {
        this.favorInteroperability = favorInteroperability;
        options |= FAVOR_INTEROPERABILITY_OPTION;
    }

    public boolean getFavorInteroperability() {
        return favorInteroperability;
    }

    public void setOmitXMLDeclaration(Boolean omitXMLDeclaration)
    {
        // Always sets the bit, even for null, because null is a real value here that save writes
        // as auto.
        this.omitXMLDeclaration = omitXMLDeclaration;
        options |= OMIT_XML_DECLARATION_OPTION;
    }

    public Boolean getOmitXMLDeclaration() {
        return omitXMLDeclaration;
    }

    // ----------------------------------------------------------------------

    public SaveOptionsInfo copy() {
        // This is a shallow copy: the XPath and CharRange arrays are shared with the original, not
        // duplicated.
        SaveOptionsInfo info = new SaveOptionsInfo();
        info.options = options;
        info.encoding = encoding;
        info.indent = indent;
        info.maxLineLength = maxLineLength;
        info.addOpenLines = addOpenLines;
        info.cdataSectionElements = cdataSectionElements;
        info.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        info.charsSavedAsEntityRefs = charsSavedAsEntityRefs;
        info.favorInteroperability = favorInteroperability;
        info.omitXMLDeclaration = omitXMLDeclaration;
        return info;
    }

    /**
     * Applies each present attribute on top of the current state through the setters, leaving
     * absent options as they were. Because setters run as attributes are read, an error returns
     * false after earlier options have already been stored.
     */
    public boolean load(Element element, LoadContext context,
        List<LoadError> errorList)
    {
        String encoding =
            element.getTokenAttribute(ENCODING_ATTRIBUTE, null);
        if (encoding != null) {
            setEncoding(encoding);
        }

        int indent =
            element.getIntAttribute(INDENT_ATTRIBUTE, 0, Integer.MAX_VALUE, -1);
        // -1 is the fallback passed to getIntAttribute; in that case only the token none is
        // accepted, and it is stored as -1. So indent="none" sets -1, indent="4" sets 4, and any
        // other text sets nothing and reports no error.
        if (indent < 0) {
            String indentString =
                element.getTokenAttribute(INDENT_ATTRIBUTE, null);
            if ("none".equals(indentString)) {
                setIndent(-1);
            }
        } else {
            setIndent(indent);
        }

        int maxLineLength = element.getIntAttribute(MAX_LINE_LENGTH_ATTRIBUTE,
            1, Integer.MAX_VALUE, -1);
        // The minimum here is 1, so 0 is not taken as a length. The token unbounded maps to
        // Integer.MAX_VALUE, and any other unreadable text is ignored without error.
        if (maxLineLength < 0) {
            String maxLineLengthString =
                element.getTokenAttribute(MAX_LINE_LENGTH_ATTRIBUTE, null);
            if ("unbounded".equals(maxLineLengthString)) {
                setMaxLineLength(Integer.MAX_VALUE);
            }
        } else {
            setMaxLineLength(maxLineLength);
        }

        boolean b;
        // A boolean is set only when its attribute is present, so an absent attribute leaves its
        // bit untouched.
        if (element.hasAttribute(ADD_OPEN_LINES_ATTRIBUTE)) {
            b = element.getBooleanAttribute(ADD_OPEN_LINES_ATTRIBUTE, false);
            setAddingOpenLines(b);
        }

        String[] paths = element.getListAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE,
            null);
        if (paths != null) {
            XPath[] xpaths = new XPath[paths.length];
            for (int i = 0; i < xpaths.length; ++i) {
                // Prefixes in each path are resolved through the element itself, and one bad path
                // rejects the whole attribute.
                xpaths[i] = XPath.fromString(paths[i], element);
                if (xpaths[i] == null) {
                    LoadError.add(errorList, element,
                        "invalidAttribute", "cdataSectionElements");
                    return false;
                }
            }

            // An attribute that lists no paths gives a zero-length array, which the setter turns
            // into a cleared option.
            setCdataSectionElements(xpaths);
        }

        if (element.hasAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE)) {
            b = element.getBooleanAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE,
                false);
            setSaveCharsAsEntityRefs(b);
        }

        String ranges =
            element.getAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE);
        if (ranges != null) {
            // A null result from CharRange.parseRanges means the text could not be parsed, and it
            // is reported as invalid.
            CharRange[] r = CharRange.parseRanges(ranges);
            if (r == null) {
                LoadError.add(errorList, element, "invalidAttribute",
                    "charsSavedAsEntityRefs");
                return false;
            }

            setCharsSavedAsEntityRefs(r);
        }

        if (element.hasAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE)) {
            b = element.getBooleanAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE,
                false);
            setFavorInteroperability(b);
        }

        if (element.hasAttribute(OMIT_XML_DECLARATION_ATTRIBUTE)) {
            String omitXMLDeclarationString =
                element.getNmtokenAttribute(OMIT_XML_DECLARATION_ATTRIBUTE,
                    "false");

            Boolean omitXMLDeclaration;
            // Only the exact tokens auto and true are recognized; any other value, including
            // false, gives Boolean.FALSE.
            if ("auto".equals(omitXMLDeclarationString)) {
                // This is OK since hasAttribute() returns true.
                omitXMLDeclaration = null;
            } else if ("true".equals(omitXMLDeclarationString)) {
                omitXMLDeclaration = Boolean.TRUE;
            } else {
                omitXMLDeclaration = Boolean.FALSE;
            }

            setOmitXMLDeclaration(omitXMLDeclaration);
        }

        return true;
    }

    public boolean save(NamespaceToPrefixes n2p, Element preparedElement)
    {
        // When no bit is set, no saveOptions element is appended at all.
        if (options == 0) {
            return false;
        }

        Element saveOptionsElement = new Element(
            Name.get(Namespace.CONFIGURATION, "saveOptions"));
        preparedElement.appendChild(saveOptionsElement);

        if ((options & ENCODING_OPTION) != 0) {
            saveOptionsElement.putAttribute(ENCODING_ATTRIBUTE, encoding);
        }

        if ((options & INDENT_OPTION) != 0) {
            // The -1 stored for an indent of none goes back to the keyword "none".
            saveOptionsElement.putAttribute(INDENT_ATTRIBUTE,
                indent < 0 ? "none" : Integer.toString(indent));
        }

        if ((options & MAX_LINE_LENGTH_OPTION) != 0) {
            saveOptionsElement.putAttribute(MAX_LINE_LENGTH_ATTRIBUTE,
                (maxLineLength == Integer.MAX_VALUE) ? "unbounded" :
                    Integer.toString(maxLineLength));
        }

        if ((options & ADD_OPEN_LINES_OPTION) != 0) {
            saveOptionsElement.putAttribute(ADD_OPEN_LINES_ATTRIBUTE,
                Boolean.toString(addOpenLines));
        }

        if ((options & CDATA_SECTION_ELEMENTS_OPTION) != 0) {
            StringBuilder builder = new StringBuilder();

            // Paths are joined by one space, with prefixes taken from n2p.
            for (int i = 0; i < cdataSectionElements.length; ++i) {
                if (i > 0) {
                    builder.append(' ');
                }

                builder.append(cdataSectionElements[i].toString(n2p));
            }

            saveOptionsElement.putAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE,
                builder.toString());
        }

        if ((options & SAVE_CHARS_AS_ENTITY_REFS_OPTION) != 0) {
            saveOptionsElement.putAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE,
                    Boolean.toString(saveCharsAsEntityRefs));
        }

        if ((options & CHARS_SAVED_AS_ENTITY_REFS_OPTION) != 0) {
            StringBuilder builder = new StringBuilder();
            CharRange r;

            for (int i = 0; i < charsSavedAsEntityRefs.length; ++i) {
                r = charsSavedAsEntityRefs[i];

                if (i > 0) {
                    builder.append(' ');
                }

                // Each range is written as decimal code points: a single number when first equals
                // last, otherwise first:last. Ranges 128..255 and 300..300 give "128:255 300".
                if (r.first == r.last) {
                    builder.append((int) r.first);
                } else {
                    builder.append((int) r.first);
                    builder.append(':');
                    builder.append((int) r.last);
                }
            }

            saveOptionsElement.putAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE,
                builder.toString());
        }

        if ((options & FAVOR_INTEROPERABILITY_OPTION) != 0) {
            saveOptionsElement.putAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE,
                Boolean.toString(favorInteroperability));
        }

        if ((options & OMIT_XML_DECLARATION_OPTION) != 0) {
            String omitXMLDeclarationString;
            // null maps back to "auto", which load turns into null again, so the three-way value
            // survives a save and reload.
            if (omitXMLDeclaration == null) {
                omitXMLDeclarationString = "auto";
            } else if (omitXMLDeclaration == Boolean.TRUE) {
                omitXMLDeclarationString = "true";
            } else {
                omitXMLDeclarationString = "false";
            }

            saveOptionsElement.putAttribute(OMIT_XML_DECLARATION_ATTRIBUTE,
                omitXMLDeclarationString);
        }

        return true;
    }

    // ----------------------------------------------------------------------

    public static final Name ADD_OPEN_LINES_ATTRIBUTE =
        Name.get(Namespace.NONE, "addOpenLines");

    public static final Name CDATA_SECTION_ELEMENTS_ATTRIBUTE =
        Name.get(Namespace.NONE, "cdataSectionElements");

    public static final Name CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE =
        Name.get(Namespace.NONE, "charsSavedAsEntityRefs");

    public static final Name ENCODING_ATTRIBUTE =
        Name.get(Namespace.NONE, "encoding");

    public static final Name FAVOR_INTEROPERABILITY_ATTRIBUTE =
        Name.get(Namespace.NONE, "favorInteroperability");

    public static final Name INDENT_ATTRIBUTE =
        Name.get(Namespace.NONE, "indent");

    public static final Name MAX_LINE_LENGTH_ATTRIBUTE =
        Name.get(Namespace.NONE, "maxLineLength");

    public static final Name SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE =
        Name.get(Namespace.NONE, "saveCharsAsEntityRefs");

    public static final Name OMIT_XML_DECLARATION_ATTRIBUTE =
        Name.get(Namespace.NONE, "omitXMLDeclaration");
}
