package com.obdelio.xml.save;

import com.obdelio.xml.sxpath.XPath;

/**
 * With this class you create a set of options that customize the
 * way an XML document has to be saved.
 * @see Constants
 */
public final class SaveOptions
{
    /**
     * Well-known set of options (all options use default values).
     */
    public static final SaveOptions INSTANCE = new SaveOptions();

    //---------------------------------------------------------------------
    // XML declaration
    //---------------------------------------------------------------------

    /**
     * Possible value 1 for {@link #version}.
     */
    public static final String V_1_0 = "1.0";

    /**
     * Possible value 2 for {@link #version}.
     */
    public static final String V_1_1 = "1.1";

    /**
     * Special version value. Output the same version as the original
     * document ({@link Constants#XML_DECLARATION_PROPERTY}), if any.
     */
    public static final String ORIGINAL_VERSION = "ORIGINAL_VERSION";

    /**
     * Default value for {@link #version} if {@link #version} is
     * {@link #ORIGINAL_VERSION} and original document is not available.
     */
    public static final String FALLBACK_VERSION = "1.0";

    /**
     * XML version that must be output in XML declaration.
     * "1.0" or "1.1" or {@link #ORIGINAL_VERSION}. Default value is
     * {@link #ORIGINAL_VERSION}.
     */
    public String version = ORIGINAL_VERSION;

    /**
     * Special encoding value. Output the same encoding as the original
     * document ({@link Constants#XML_DECLARATION_PROPERTY}), if any.
     */
    public static final String ORIGINAL_ENCODING = "ORIGINAL_ENCODING";

    /**
     * Default value for {@link #encoding} if {@link #encoding} is
     * {@link #ORIGINAL_ENCODING} and original document is not available.
     */
    public static final String FALLBACK_ENCODING = "UTF-8";

    /**
     * Encoding that must be output in XML declaration. Encoding must be one
     * of:
     * <ul>
     * <li>UTF-8</li>
     * <li>UTF-16</li>
     * <li>ISO-8859-1</li>
     * <li>ISO-8859-2</li>
     * <li>etc. see {@link com.obdelio.util.SystemUtil#listEncodings()}</li>
     * </ul>
     *
     * <p>Default value is {@link #ORIGINAL_ENCODING}.</p>
     */
    public String encoding = ORIGINAL_ENCODING;

    /**
     * To be used as {@link #standalone} value.
     * @see #standalone
     */
    public static final String YES = "yes";

    /**
     * To be used as {@link #standalone} value.
     * @see #standalone
     */
    public static final String NO = "no";

    /**
     * Special standalone value. Output the same standalone pseudo-attribute
     * as the original document ({@link Constants#XML_DECLARATION_PROPERTY}),
     * if any.
     *
     * @see #standalone
     */
    public static final String ORIGINAL_STANDALONE = "ORIGINAL_STANDALONE";

    /**
     * Standalone pseudo-attribute that must be output in XML declaration. Its
     * value must be one of: {@link #YES}, {@link #NO} or
     * {@link #ORIGINAL_STANDALONE}; or null. Default value is null.
     * @see #ORIGINAL_STANDALONE
     */
    public String standalone = null;

    /**
     * If true, write the document preserving its original prefixes as much as
     * possible.
     */
    public boolean useOriginalPrefixes = true;

    /**
     * If true, retain the default namespace (as in xmlns="...") if any;
     * used together with {@link #useOriginalPrefixes}.
     */
    public boolean useDefaultNamespace = true;

    /**
     * If true, inclusions are preserved when saving.
     */
    public boolean preserveInclusions = true;

    /**
     * If true, duplicate IDs are filtered out when saving.
     */
    public boolean filterDuplicateIDs = false;

    /**
     * If true, output as entity references the characters that have
     * an entity in the {@link CharEntities} associated with
     * the document (see {@link Constants#ENTITIES_PROPERTY}).
     *
     * @see #charsSavedAsEntityRefs
     */
    public boolean saveCharsAsEntityRefs = true;

    /**
     * Ranges of characters that must be output as character or entity
     * references.
     *
     * <p>Null by default.</p>
     *
     * @see #saveCharsAsEntityRefs
     */
    public CharRange[] charsSavedAsEntityRefs = null;

    /**
     * Elements whose content is output in the form:
     * <pre>
     * &lt;![CDATA[
     * ...
     * ]]&gt;
     * </pre>
     *
     * <p>Null by default.</p>
     */
    public XPath[] cdataSectionElements = null;

    //---------------------------------------------------------------------
    // Options used when saving in a HTML format.
    //---------------------------------------------------------------------
    /**
     * If true, the indenter favors interoperability with HTML browsers
     * when saving.
     */
    public boolean favorInteroperability = false;

    /**
     * If {@link Boolean#FALSE}, the XML declaration is always output.
     * If {@link Boolean#TRUE}, the XML declaration is omitted. If null, the
     * XML declaration is omitted only if the root element is an XHTML html
     * element whose first child element is head, containing a meta element
     * which specifies the text/html media type and the UTF-8 charset.
     *
     * Default value is {@link Boolean#FALSE}.
     */
    public Boolean omitXMLDeclaration = Boolean.FALSE;

    /**
     * Value of {@link #indent} meaning: do not indent.
     *
     * @see #INDENT
     */
    public static final int NO_INDENT = -1;

    /**
     * Returns a negative integer that is interpreted as a number of spaces per
     * level of indentation, or {@link #NO_INDENT} if nspaces is negative.
     */
    public static int INDENT(int nspaces)
    {
	// Encodes n as -2-n so the result never collides with NO_INDENT (-1): for example, INDENT(0)
	// gives -2 and INDENT(2) gives -4. A negative n gives NO_INDENT.
	return nspaces < 0 ? NO_INDENT : (-2 - nspaces);
    }

    /**
     * Number of spaces by which nested elements are indented.
     * A value &gt;= 0 always indents. A value returned by INDENT(nspaces)
     * indents by nspaces only if the document has a document type.
     * {@link #NO_INDENT} turns off indentation. Default value is INDENT(2).
     *
     * @see #NO_INDENT
     * @see #INDENT
     */
    public int indent = INDENT(2);

    /**
     * Maximum line length used by the indenter.
     */
    public int maxLineLength = 78;

    /**
     * Open lines option passed to the indenter.
     */
    public boolean addOpenLines = true;
}
