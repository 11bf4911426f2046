/*
 * Collects settings for saving XML, with a bit mask that records which of them were set
 * explicitly, so only those are written back. Each setter stores its value and sets its bit. The
 * setters for encoding, line length and the two arrays instead clear the bit when given null, zero
 * or less, or an empty array. load reads each attribute present and calls the matching setter, so
 * it merges onto whatever is already set. save appends a saveOptions child with one attribute per
 * set bit and writes nothing when the mask is zero.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.save.CharRange;
import com.obdelio.xml.sxpath.XPath;

import java.util.List;

public final class SaveOptionsInfo extends Info
{
	/**
	 * One bit per option, from 1 for ENCODING up to 256 for OMIT_XML_DECLARATION; these are the
	 * bits kept in options and tested by hasOption.
	 */
	public static final int ENCODING_OPTION =			1 << 0;
	public static final int INDENT_OPTION =				1 << 1;
	public static final int MAX_LINE_LENGTH_OPTION =	1 << 2;
	public static final int ADD_OPEN_LINES_OPTION =		1 << 3;
	public static final int CDATA_SECTION_ELEMENTS_OPTION = 1 << 4;
	public static final int SAVE_CHARS_AS_ENTITY_REFS_OPTION = 1 << 5;
	public static final int CHARS_SAVED_AS_ENTITY_REFS_OPTION = 1 << 6;
	public static final int FAVOR_INTEROPERABILITY_OPTION = 1 << 7;
	public static final int OMIT_XML_DECLARATION_OPTION = 1 << 8;

	public SaveOptionsInfo()
	{
	}

	/**
	 * The arrays are assigned, not cloned, so the copy shares the CDATA XPath and character range
	 * arrays with this object.
	 */
	public SaveOptionsInfo copy()
	{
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

	public int getOptions()
	{
		return options;
	}

	public boolean hasOption(int option)
	{
		return (options & option) != 0;
	}

	/**
	 * Clears the bit but keeps the stored value, so save skips the option while the getter still
	 * returns the old value.
	 */
	public void unsetOption(int option)
	{
		options &= ~option;
	}

	/**
	 * A null encoding clears both the value and its bit, so save omits the attribute.
	 */
	public void setEncoding(String encoding)
	{
		if (encoding == null) {
			this.encoding = null;
			options &= ~ENCODING_OPTION;
		} else {
			this.encoding = encoding;
			options |= ENCODING_OPTION;
		}
	}

	public String getEncoding()
	{
		return encoding;
	}

	/**
	 * Any int is accepted; a negative indent is the "none" setting.
	 */
	public void setIndent(int indent)
	{
		this.indent = indent;
		options |= INDENT_OPTION;
	}

	public int getIndent()
	{
		return indent;
	}

	public void setMaxLineLength(int maxLineLength)
	{
		// Example: setMaxLineLength(0) stores 0 and clears bit 4, while setMaxLineLength(80)
		// stores 80 and sets it. Integer.MAX_VALUE stands for unbounded.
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
		this.addOpenLines = addOpenLines;
		options |= ADD_OPEN_LINES_OPTION;
	}

	public boolean isAddingOpenLines()
	{
		return addOpenLines;
	}

	/**
	 * Null and an empty array both count as unset and store null, so save never meets an empty
	 * list.
	 */
	public void setCdataSectionElements(XPath[] cdataSectionElements)
	{
		if (cdataSectionElements == null || cdataSectionElements.length == 0) {
			this.cdataSectionElements = null;
			options &= ~CDATA_SECTION_ELEMENTS_OPTION;
		} else {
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
		this.saveCharsAsEntityRefs = saveCharsAsEntityRefs;
		options |= SAVE_CHARS_AS_ENTITY_REFS_OPTION;
	}

	public boolean getSaveCharsAsEntityRefs()
	{
		return saveCharsAsEntityRefs;
	}

	/**
	 * Same rule as for the CDATA elements: null or empty clears the bit and stores null.
	 */
	public void setCharsSavedAsEntityRefs(CharRange[] charsSavedAsEntityRefs)
	{
		if (charsSavedAsEntityRefs == null || charsSavedAsEntityRefs.length == 0) {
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

	/**
	 * Null is a valid value here meaning "auto", and it still sets the bit.
	 */
	public void setOmitXMLDeclaration(Boolean omitXMLDeclaration)
	{
		this.omitXMLDeclaration = omitXMLDeclaration;
		options |= OMIT_XML_DECLARATION_OPTION;
	}

	public Boolean getOmitXMLDeclaration()
	{
		return omitXMLDeclaration;
	}

	public boolean load(Element elem, LoadContext context, List<LoadError> errors)
	{
		String encoding = elem.getTokenAttribute(ENCODING_ATTRIBUTE, null);
		if (encoding != null) {
			setEncoding(encoding);
		}

		// A negative result is the -1 fallback. Only then is the raw token checked for "none", and
		// any other token leaves indent unset.
		int indent = elem.getIntAttribute(INDENT_ATTRIBUTE, 0, Integer.MAX_VALUE, -1);
		if (indent < 0) {
			String s = elem.getTokenAttribute(INDENT_ATTRIBUTE, null);
			if ("none".equals(s)) {
				setIndent(-1);
			}
		} else {
			setIndent(indent);
		}

		// Same pattern with a minimum of 1: "unbounded" maps to Integer.MAX_VALUE, which save
		// turns back into that keyword.
		int maxLineLength = elem.getIntAttribute(MAX_LINE_LENGTH_ATTRIBUTE, 1, Integer.MAX_VALUE, -1);
		if (maxLineLength < 0) {
			String s = elem.getTokenAttribute(MAX_LINE_LENGTH_ATTRIBUTE, null);
			if ("unbounded".equals(s)) {
				setMaxLineLength(Integer.MAX_VALUE);
			}
		} else {
			setMaxLineLength(maxLineLength);
		}

		// For the boolean options, hasAttribute decides whether the setter runs at all, so an
		// absent attribute leaves both value and bit as they were.
		if (elem.hasAttribute(ADD_OPEN_LINES_ATTRIBUTE)) {
			setAddingOpenLines(elem.getBooleanAttribute(ADD_OPEN_LINES_ATTRIBUTE, false));
		}

		XPath[] cdataSectionElements = null;

		String[] elements = elem.getListAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE, null);

		if (elements != null) {
			int N = elements.length;
			cdataSectionElements = new XPath[N];

			// One unparsable XPath rejects the element, but settings applied above stay applied,
			// since load writes through the setters as it goes.
			for (int i = 0; i < N; ++i) {
				cdataSectionElements[i] = XPath.fromString(elements[i], elem);
				if (cdataSectionElements[i] == null) {
					LoadError.add(errors, elem, "invalidAttribute", "cdataSectionElements");
					return false;
				}
			}
		}

		if (cdataSectionElements != null) {
			setCdataSectionElements(cdataSectionElements);
		}

		if (elem.hasAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE)) {
			setSaveCharsAsEntityRefs(elem.getBooleanAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE, false));
		}

		CharRange[] charsSavedAsEntityRefs = null;

		String ranges = elem.getAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE);
		if (ranges != null) {
			// Settings applied above also stay in place when the range list fails to parse.
			charsSavedAsEntityRefs = CharRange.parseRanges(ranges);
			if (charsSavedAsEntityRefs == null) {
				LoadError.add(errors, elem, "invalidAttribute", "charsSavedAsEntityRefs");
				return false;
			}
		}

		if (charsSavedAsEntityRefs != null) {
			setCharsSavedAsEntityRefs(charsSavedAsEntityRefs);
		}

		if (elem.hasAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE)) {
			setFavorInteroperability(elem.getBooleanAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE, false));
		}

		if (elem.hasAttribute(OMIT_XML_DECLARATION_ATTRIBUTE)) {
			// Any value other than "auto" or "true" ends up as FALSE.
			String value = elem.getNmtokenAttribute(OMIT_XML_DECLARATION_ATTRIBUTE, "false");
			if ("auto".equals(value)) {
				setOmitXMLDeclaration(null);
			} else {
				if ("true".equals(value)) {
					setOmitXMLDeclaration(Boolean.TRUE);
				} else { // "false"
					setOmitXMLDeclaration(Boolean.FALSE);
				}
			}
		}

		return true;
	}

	/**
	 * nsToPrefixes is used only to print the CDATA XPaths.
	 */
	public boolean save(NamespaceToPrefixes nsToPrefixes, Element parent)
	{
		if (options == 0) {
			return false;
		}

		Element elem = new Element(Name.get(Namespace.CONFIGURATION, "saveOptions"));
		parent.appendChild(elem);

		if ((options & ENCODING_OPTION) != 0) {
			elem.putAttribute(ENCODING_ATTRIBUTE, encoding);
		}

		if ((options & INDENT_OPTION) != 0) {
			// A negative indent is written as "none", mirroring load.
			elem.putAttribute(INDENT_ATTRIBUTE,
				indent < 0 ? "none" : Integer.toString(indent));
		}

		if ((options & MAX_LINE_LENGTH_OPTION) != 0) {
			elem.putAttribute(MAX_LINE_LENGTH_ATTRIBUTE,
				maxLineLength == Integer.MAX_VALUE ? "unbounded" :
					Integer.toString(maxLineLength));
		}

		if ((options & ADD_OPEN_LINES_OPTION) != 0) {
			elem.putAttribute(ADD_OPEN_LINES_ATTRIBUTE, Boolean.toString(addOpenLines));
		}

		if ((options & CDATA_SECTION_ELEMENTS_OPTION) != 0) {
			StringBuilder buf = new StringBuilder();

			for (int i = 0; i < cdataSectionElements.length; ++i) {
				if (i > 0) {
					buf.append(' ');
				}

				buf.append(cdataSectionElements[i].toString(nsToPrefixes));
			}

			elem.putAttribute(CDATA_SECTION_ELEMENTS_ATTRIBUTE, buf.toString());
		}

		if ((options & SAVE_CHARS_AS_ENTITY_REFS_OPTION) != 0) {
			elem.putAttribute(SAVE_CHARS_AS_ENTITY_REFS_ATTRIBUTE,
				Boolean.toString(saveCharsAsEntityRefs));
		}

		if ((options & CHARS_SAVED_AS_ENTITY_REFS_OPTION) != 0) {
			StringBuilder buf = new StringBuilder();

			// Each range becomes decimal code points separated by spaces: first 200 and last 210
			// give "200:210", and first equal to last gives just "200".
			for (int i = 0; i < charsSavedAsEntityRefs.length; ++i) {
				CharRange range = charsSavedAsEntityRefs[i];

				if (i > 0) {
					buf.append(' ');
				}

				if (range.first == range.last) {
					buf.append((int) range.first);
				} else {
					buf.append((int) range.first);
					buf.append(':');
					buf.append((int) range.last);
				}
			}

			elem.putAttribute(CHARS_SAVED_AS_ENTITY_REFS_ATTRIBUTE, buf.toString());
		}

		if ((options & FAVOR_INTEROPERABILITY_OPTION) != 0) {
			elem.putAttribute(FAVOR_INTEROPERABILITY_ATTRIBUTE,
				Boolean.toString(favorInteroperability));
		}

		if ((options & OMIT_XML_DECLARATION_OPTION) != 0) {
			String value;
			if (omitXMLDeclaration == null) {
				value = "auto";
			} else {
				if (omitXMLDeclaration == Boolean.TRUE) {
					value = "true";
				} else {
					value = "false";
				}
			}

			elem.putAttribute(OMIT_XML_DECLARATION_ATTRIBUTE, value);
		}

		return true;
	}

	/**
	 * Bit mask of the explicitly set options; save consults only this and ignores any field whose
	 * bit is clear.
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
