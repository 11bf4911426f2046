/*
 * Keeps the document-saving options of one saveOptions element and tracks, in a bit mask, which of
 * them are actually defined. Each setter stores its value and sets or clears its option bit. load
 * reads each attribute that is present and calls the matching setter. save writes one attribute
 * for each set bit, so an option that was never set is not written. A value that a setter treats
 * as empty, such as an unknown encoding, a non-positive line length or an empty array, clears the
 * bit instead. load does not clear the mask first, so loading into an instance that is already in
 * use adds to what it holds.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xmledit.doc.CharRange;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentWriter;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doc.XPath;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixToNamespace;

import java.util.ArrayList;

/**
 * XMLEditApp configuration: info about a <code>&lt;saveOptions&gt;</code>
 * element.
 *
 * @exclude
 */
public final class SaveOptionsInfo extends Info
{
    /**
     * Constant identifying the encoding option.
     */
    public static final int ENCODING_OPTION = 0x0001;
    /**
     * Constant identifying the indent option.
     */
    public static final int INDENT_OPTION = 0x0002;
    /**
     * Constant identifying the maxLineLength option.
     */
    public static final int MAX_LINE_LENGTH_OPTION = 0x0004;
    /**
     * Constant identifying the addOpenLines option.
     */
    public static final int ADD_OPEN_LINES_OPTION = 0x0008;
    /**
     * Constant identifying the cdataSectionElements option.
     */
    public static final int CDATA_SECTION_ELEMENTS_OPTION = 0x0010;
    /**
     * Constant identifying the saveCharsAsEntityRefs option.
     */
    public static final int SAVE_CHARS_AS_ENTITY_REFS_OPTION = 0x0020;
    /**
     * Constant identifying the charsSavedAsEntityRefs option.
     */
    public static final int CHARS_SAVED_AS_ENTITY_REFS_OPTION = 0x0040;
    /**
     * Constant identifying the favorInteroperability option.
     */
    public static final int FAVOR_INTEROPERABILITY_OPTION = 0x0080;

    /**
     * Uses bits 0x0001 through 0x0080, one per option constant; zero means there is nothing to
     * save.
     */
    private int options; // mask of ..._OPTION constants.

    private String encoding;
    private int indent;
    private int maxLineLength;
    private boolean addOpenLines;
    private XPath[] cdataSectionElements;
    private boolean saveCharsAsEntityRefs;
    private CharRange[] charsSavedAsEntityRefs;
    private boolean favorInteroperability;

    public SaveOptionsInfo()
    {
        options = 0;
    }

    /**
     * Returns mask of [save] options which are defined for this instance.
     */
    public int getOptions()
    {
        return options;
    }

    /**
     * Tests whether a specific option is defined for this instance.
     */
    public boolean hasOption(int option)
    {
        // True when any bit of the argument is set, so a combined mask such as ENCODING_OPTION |
        // INDENT_OPTION tests for either option.
        return (options & option) != 0;
    }

    /**
     * Unsets a specific option.
     */
    public void unsetOption(int option)
    {
        // Clears only the bit; the stored field keeps its value and is simply no longer written by
        // save.
        options &= ~option;
    }

    public void setEncoding(String encoding)
    {
        // Only names listed in DocumentWriter.KNOWN_ENCODINGS are kept; null or any other name
        // clears both the field and the bit.
        if (encoding != null &&
            StringUtil.contains(DocumentWriter.KNOWN_ENCODINGS, encoding)) {
            this.encoding = encoding;
            options |= ENCODING_OPTION;
        } else {
            this.encoding = null;
            options &= ~ENCODING_OPTION;
        }
    }

    public String getEncoding()
    {
        return encoding;
    }

    public void setIndent(int indent)
    {
        // Any int is accepted; a negative indent is how "none" is held, and save writes it back as
        // that word.
        this.indent = indent;
        options |= INDENT_OPTION;
    }

    public int getIndent()
    {
        return indent;
    }

    public void setMaxLineLength(int maxLineLength)
    {
        // Zero or a negative value means no limit was given and clears the option;
        // Integer.MAX_VALUE stands for "unbounded".
        if (maxLineLength <= 0) {
            this.maxLineLength = 0;
            options &= ~MAX_LINE_LENGTH_OPTION;
        } else {
            this.maxLineLength = maxLineLength;
            options |= MAX_LINE_LENGTH_OPTION;
        }
    }

    public int getMaxLineLength()
    {
        return maxLineLength;
    }

    public void setAddingOpenLines(boolean addOpenLines)
    {
        // The bit is set for false as well as for true, so an explicit false is still saved.
        this.addOpenLines = addOpenLines;
        options |= ADD_OPEN_LINES_OPTION;
    }

    public boolean isAddingOpenLines()
    {
        return addOpenLines;
    }

    public void setCdataSectionElements(XPath[] cdataSectionElements)
    {
        // A null or empty array clears the option, so save never writes an empty list attribute.
        if (cdataSectionElements == null ||
            cdataSectionElements.length == 0) {
            this.cdataSectionElements = null;
            options &= ~CDATA_SECTION_ELEMENTS_OPTION;
        } else {
            // The caller's array is kept by reference, not copied.
            this.cdataSectionElements = cdataSectionElements;
            options |= CDATA_SECTION_ELEMENTS_OPTION;
        }
    }

    public XPath[] getCdataSectionElements()
    {
        return cdataSectionElements;
    }

    public void setSaveCharsAsEntityRefs(boolean saveCharsAsEntityRefs)
    {
        // As with the other boolean setters, the option becomes defined whatever the value.
        this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
        options |= SAVE_CHARS_AS_ENTITY_REFS_OPTION;
    }

    public boolean getSaveCharsAsEntityRefs()
    {
        return saveCharsAsEntityRefs;
    }

    public void setCharsSavedAsEntityRefs(CharRange[] charsSavedAsEntityRefs)
    {
        // Follows the same empty rule as setCdataSectionElements: null or zero ranges clears the
        // option.
        if (charsSavedAsEntityRefs == null ||
            charsSavedAsEntityRefs.length == 0) {

            this.charsSavedAsEntityRefs = null;
            options &= ~CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        } else {
            this.charsSavedAsEntityRefs = charsSavedAsEntityRefs;
            options |= CHARS_SAVED_AS_ENTITY_REFS_OPTION;
        }
    }

    public CharRange[] getCharsSavedAsEntityRefs()
    {
        return charsSavedAsEntityRefs;
    }

    public void setFavorInteroperability(boolean favorInteroperability)
    {
        this.favorInteroperability = favorInteroperability;
        options |= FAVOR_INTEROPERABILITY_OPTION;
    }

    public boolean getFavorInteroperability()
    {
        return favorInteroperability;
    }

    public boolean load(Element root, PrefixToNamespace p2ns,
                        ArrayList errors)
    {
        // Restricting the value to KNOWN_ENCODINGS means an unlisted name yields null and leaves
        // the encoding option as it was, without an error.
        String encoding =
            root.getEnumAttribute(Constants.ENCODING_ATTRIBUTE,
                                  DocumentWriter.KNOWN_ENCODINGS, null);
        if (encoding != null) {
            setEncoding(encoding);
        }

        /*
         * indent.
         */

        int value = root.getIntAttribute(Constants.INDENT_ATTRIBUTE,
                                         0, Integer.MAX_VALUE, -1);
        // A result of -1 means no integer in 0..Integer.MAX_VALUE was read, so the attribute is
        // read again as the token "none", which is stored as indent -1; any other text is ignored
        // without an error.
        if (value < 0) {
            String s = root.getTokenAttribute(Constants.INDENT_ATTRIBUTE,
                                              null);
            if ("none".equals(s)) {
                setIndent(-1);
            }
        } else {
            setIndent(value);
        }

        /*
         * maxLineLength.
         */

        value = root.getIntAttribute(Constants.MAX_LINE_LENGTH_ATTRIBUTE,
                                     1, Integer.MAX_VALUE, -1);
        // Follows the same pattern with a lower bound of 1: "unbounded" becomes Integer.MAX_VALUE,
        // maxLineLength="80" stores 80, and "0" or any other word leaves the option unchanged.
        if (value < 0) {
            String s = root.getTokenAttribute(Constants.MAX_LINE_LENGTH_ATTRIBUTE,
                                              null);
            if ("unbounded".equals(s)) {
                setMaxLineLength(Integer.MAX_VALUE);
            }
        } else {
            setMaxLineLength(value);
        }

        /*
         * addOpenLines.
         */

        if (root.hasAttribute(Constants.ADD_OPEN_LINES_ATTRIBUTE)) {
            setAddingOpenLines(root.getBooleanAttribute
                               (Constants.ADD_OPEN_LINES_ATTRIBUTE, false));
        }

        /*
         * cdataSectionElements.
         */

        String[] s = root.getListAttribute
            (Constants.CDATA_SECTION_ELEMENTS_ATTRIBUTE, null);

        if (s != null) {
            XPath[] paths = new XPath[s.length];

            for (int i = 0; i < s.length; ++i) {
                // Each list item is parsed into an XPath with root passed as context; if any item
                // fails, the whole load stops with invalidAttribute, and options already set
                // earlier in this call stay set.
                paths[i] = XPath.fromString(s[i], root, true);
                if (paths[i] == null) {
                    LoadError.add(errors, root, "invalidAttribute", "cdataSectionElements");
                    return false;
                }
            }

            setCdataSectionElements(paths);
        }

        /*
         * saveCharsAsEntityRefs.
         */

        if (root.hasAttribute(Constants.SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE)) {
            setSaveCharsAsEntityRefs
                (root.getBooleanAttribute(Constants.SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE,
                                          false));
        }

        /*
         * charsSavedAsEntityRefs.
         */

        String chars =
            root.getAttribute(Constants.CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE);
        if (chars != null) {
            // The raw attribute text goes to CharRange.parseRanges; a null result reports
            // invalidAttribute and ends the load.
            CharRange[] ranges = CharRange.parseRanges(chars);
            if (ranges == null) {
                LoadError.add(errors, root, "invalidAttribute", "charsSavedAsEntityRefs");
                return false;
            }

            setCharsSavedAsEntityRefs(ranges);
        }

        /*
         * favorInteroperability.
         */

        if (root.hasAttribute(Constants.FAVOR_INTEROPERABILITY_ATTRIBUTE)) {
            setFavorInteroperability
                (root.getBooleanAttribute(Constants.FAVOR_INTEROPERABILITY_ATTRIBUTE,
                                          false));
        }

        return true;
    }

    public boolean save(NamespaceToPrefixes ns2p, Document document)
    {
        // With no bit set, no element is appended and false is returned, so an empty configuration
        // adds nothing.
        if (options == 0) {
            return false;
        }

        Element saveOptions = new Element
            (Name.get(Constants.CONFIGURATION_NAMESPACE, "saveOptions"));
        document.getRootElement().appendChild(saveOptions);

        if ((options & ENCODING_OPTION) != 0) {
            saveOptions.putAttribute(Constants.ENCODING_ATTRIBUTE,
                                     encoding);
        }

        if ((options & INDENT_OPTION) != 0) {
            // A negative indent, as stored for "none", is written back as that word so that load
            // restores -1.
            saveOptions.putAttribute
                (Constants.INDENT_ATTRIBUTE,
                 (indent < 0)? "none" : Integer.toString(indent));
        }

        if ((options & MAX_LINE_LENGTH_OPTION) != 0) {
            // Integer.MAX_VALUE is written as "unbounded", mirroring load; any other length such
            // as 72 is written as "72".
            saveOptions.putAttribute
                (Constants.MAX_LINE_LENGTH_ATTRIBUTE,
                 (maxLineLength == Integer.MAX_VALUE)?
                 "unbounded" : Integer.toString(maxLineLength));
        }

        if ((options & ADD_OPEN_LINES_OPTION) != 0) {
            saveOptions.putAttribute(Constants.ADD_OPEN_LINES_ATTRIBUTE,
                                     Boolean.toString(addOpenLines));
        }

        if ((options & CDATA_SECTION_ELEMENTS_OPTION) != 0) {
            StringBuffer val = new StringBuffer();
            for (int i = 0; i < cdataSectionElements.length; ++i) {
                if (i > 0) {
                    val.append(' ');
                }
                // Paths are rendered with ns2p and joined by single spaces in array order, e.g.
                // two paths give "p1 p2".
                val.append(cdataSectionElements[i].toString(ns2p));
            }
            saveOptions.putAttribute(Constants.CDATA_SECTION_ELEMENTS_ATTRIBUTE,
                                     val.toString());
        }

        if ((options & SAVE_CHARS_AS_ENTITY_REFS_OPTION) != 0) {
            saveOptions.putAttribute(Constants.SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE,
                                     Boolean.toString(saveCharsAsEntityRefs));
        }

        if ((options & CHARS_SAVED_AS_ENTITY_REFS_OPTION) != 0) {
            StringBuffer val = new StringBuffer();
            for (int i = 0; i < charsSavedAsEntityRefs.length; ++i) {
                CharRange r = charsSavedAsEntityRefs[i];
                if (i > 0) {
                    val.append(' ');
                }

                // Each range is written as decimal code points: a single character such as 169 as
                // "169", a span from 160 to 255 as "160:255", with ranges separated by spaces.
                if (r.getFirst() == r.getLast()) {
                    val.append((int) r.getFirst());
                } else {
                    val.append((int) r.getFirst());
                    val.append(':');
                    val.append((int) r.getLast());
                }
            }
            saveOptions.putAttribute(Constants.CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE,
                                     val.toString());
        }

        if ((options & FAVOR_INTEROPERABILITY_OPTION) != 0) {
            saveOptions.putAttribute(Constants.FAVOR_INTEROPERABILITY_ATTRIBUTE,
                                     Boolean.toString(favorInteroperability));
        }

        return true;
    }
};
