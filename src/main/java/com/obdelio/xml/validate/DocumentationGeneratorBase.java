package com.obdelio.xml.validate;

import com.obdelio.util.SystemUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespaceToPrefixes;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

/**
 * Base class for generating HTML documentation for <code>DocumentType</code>s.
 */

public abstract class DocumentationGeneratorBase
    implements NamespaceToPrefixes
{
    /**
     * Name of the index HTML page.
     */
    public static final String INDEX_PAGE_NAME = "index.html";

    /**
     * Name of the HTML page containing the documentation for all namespaces.
     */
    public static final String NAMESPACES_PAGE_NAME = "namespaces.html";

    /**
     * Constant for navigation bars at top.
     */
    public static final byte TOP_NAVIGATION_BAR = 1<<0;

    /**
     * Constant for navigation bars at bottom.
     */
    public static final byte BOTTOM_NAVIGATION_BAR = 1<<1;

    /**
     * Constant for navigation bars at top <b>and</b> at bottom.
     */
    public static final byte BOTH_NAVIGATION_BARS =
	(byte)(TOP_NAVIGATION_BAR | BOTTOM_NAVIGATION_BAR);

    /*
     * 'css' contains either a fully qualified URI or an adequately
     * quoted relative URI.
     */
    protected String css = null;
    /**
     * When true, appendPageStart writes a Content-Type meta tag naming charset, or
     * SystemUtil.defaultEncoding() when charset is null.
     */
    protected boolean addContentMeta = true;
    protected String charset = null;

    /**
     * When non-null, this mapping replaces preferredPrefix both for namespaceToPrefixes and on the
     * namespaces page.
     */
    protected PrefixPreferences userPreferredPrefix = null;
    /**
     * Starts empty. namespaceToPrefixes fills it on demand, and only while userPreferredPrefix is
     * null.
     */
    protected PrefixPreferences preferredPrefix = new PrefixPreferences();

    /**
     * Bit mask of TOP_NAVIGATION_BAR and BOTTOM_NAVIGATION_BAR. Both bars are on by default.
     */
    protected byte navigationBars = BOTH_NAVIGATION_BARS;

    /**
     * Sets the URI of the style sheet (CSS) that will be referenced in
     * the <code>LINK</code> element of each generated page.
     *
     * @param cssURI a full URI or simple file name. Depending on which
     * representation is chosen, the link will be absolute or relative to
     * the generated page.
     */
    public void setCSS(String cssURI)
    {
	css = cssURI;
    }

    /**
     * Returns the URI of the style sheet (CSS) that will be referenced in
     * the <code>LINK</code> element of each generated page.
     * Caution, this method may return <code>null</code>.
     */
    public String getCSS()
    {
	return css;
    }

    public void setContentMetaAdded(boolean addContentMeta)
    {
	this.addContentMeta = addContentMeta;
    }

    public boolean isContentMetaAdded()
    {
	return addContentMeta;
    }

    /**
     * Sets character encoding to be used in generated HTML pages.
     *
     * @param charset charset for HTML pages. When <code>null</code>,
     * <code>SystemUtil.defaultEncoding()</code> is used.
     */
    public void setCharset(String charset)
    {
	this.charset = charset;
    }

    public String getCharset()
    {
	return charset;
    }

    /**
     * Sets a user-specified preferred namespace prefixes mapping.
     * When specified, this mapping is used instead of the internally
     * computed one.
     */
    public void setPrefixPreferences(PrefixPreferences prefixes)
    {
	userPreferredPrefix = prefixes;
    }

    public PrefixPreferences getPrefixPreferences()
    {
	return userPreferredPrefix;
    }

    /**
     * Sets which navigation bars to be included in the generated
     * documentation pages.
     */
    public void setNavigationBars(int bars)
    {
	// The cast keeps the low 8 bits. appendNavigationBar tests only bits 0 and 1, so other bits
	// have no effect.
	navigationBars = (byte)bars;
    }

    public int getNavigationBars()
    {
	return navigationBars;
    }

    /**
     * Specifies the documented <code>SubDocumentType</code>. Must be
     * invoked before generating any page.
     */
    public abstract void initSubDocumentType(SubDocumentType subDocumentType);

    /**
     * Returns the documented <code>SubDocumentType</code>.
     */
    public abstract SubDocumentType getSubDocumentType();

//----------------------------------------------------------------------
// Documentation generation.
//----------------------------------------------------------------------

    /**
     * Generates all documentation pages.
     *
     * @param destDir destination directory.
     */
    public abstract void generateAll(File destDir) throws IOException;

    /**
     * Generates page <i>index.html</i> for the {@link #getSubDocumentType
     * documented SubDocumentType}.
     */
    public abstract void generateIndexPage(PageInfo pageInfo);

    /**
     * Generates page <i>namespaces.html</i> for the {@link #getSubDocumentType
     * documented SubDocumentType}.
     */
    public abstract void generateNamespacesPage(PageInfo pageInfo);

    /**
     * Returns the element type having specified name.
     */
    public abstract ElementType getElementType(String pageName);

    /**
     * Generates the page documenting specified element type.
     */
    public abstract boolean generateElementPage(ElementType elementType,
	PageInfo pageInfo);

    /*
     * Keeps track of generated HTML files.
     */
    public static final class PageInfo
    {
	/**
	 * Filled by the generate*Page methods. html is the complete page text, name is its file name
	 * and title is its title.
	 */
	public String html;
	public String name;
	public String title;
    }

    protected static final String indexPageTitle =
	Msg.msg("DG.indexPageTitle");

    protected static final String namespacesPageTitle =
	Msg.msg("DG.namespacesPageTitle");

    protected static final String namespacePrefixLabel =
	Msg.msg("DG.namespacePrefix");

    protected static final String namespaceURILabel =
	Msg.msg("DG.namespaceURI");

    protected static final String defaultNamespaceLabel =
	Msg.msg("DG.defaultNamespace");

    /**
     * Generates page <i>namespaces.html</i> for the {@link #getSubDocumentType
     * documented SubDocumentType}, which shows the mapping between namespaces
     * and usual namespace prefixes.
     *
     * @param extraEntries may be <code>null</code>
     */
    protected void generateNamespacesPage(PrefixEntry[] extraEntries,
	PageInfo pageInfo)
    {
	// The user mapping wins. Otherwise the internal one is used, holding whatever
	// namespaceToPrefixes has added so far.
	final PrefixPreferences userPrefix = (userPreferredPrefix == null ?
						preferredPrefix :
						userPreferredPrefix);
	final Namespace defaultNamespace = userPrefix.getDefaultNamespace();
	final PrefixEntry[] entries = userPrefix.getAll();

	// Sorts the array returned by getAll in place. Arrays.sort requires PrefixEntry to be
	// Comparable.
	if (entries.length > 1) {
	    Arrays.sort(entries);
	}

	final StringBuffer buffer = new StringBuffer();

	// Order matters: appendPageStart leaves head open so the title can go in, and appendPageMiddle
	// then closes head and opens body.
	appendPageStart(buffer);

	buffer.append("<title>");
	buffer.append(XMLText.escapeXML(namespacesPageTitle));
	buffer.append("</title>\n");

	// Yes, we always want a link to index.html.
	appendPageMiddle(true, false, buffer);
	buffer.append("<h1>");
	buffer.append(XMLText.escapeXML(namespacesPageTitle));
	buffer.append("</h1>\n");

	buffer.append("<table border='1'>\n");

	buffer.append("<tr><th>");
	buffer.append(XMLText.escapeXML(namespacePrefixLabel));
	buffer.append("</th><th>");
	buffer.append(XMLText.escapeXML(namespaceURILabel));
	buffer.append("</th></tr>\n");

	// The default namespace has no prefix, so it gets a non-breaking space to keep the cell from
	// being empty.
	if (defaultNamespace != null) {
	    // Put the default namespace in first row.
	    buffer.append("<tr><td>&#160;</td><td><b>");
	    buffer.append(XMLText.escapeXML(defaultNamespace.toString()));
	    buffer.append("</b> (");
	    buffer.append(XMLText.escapeXML(defaultNamespaceLabel));
	    buffer.append(")</td></tr>\n");
	}

	for (int i = 0; i < entries.length; ++i) {
	    final PrefixEntry entry = entries[i];

	    buffer.append("<tr><td>");
	    buffer.append(XMLText.escapeXML(entry.prefix));
	    buffer.append("</td><td>");
	    buffer.append(XMLText.escapeXML(entry.namespace.toString()));
	    buffer.append("</td></tr>\n");
	}

	if (extraEntries != null) {
	    for (int i = 0; i < extraEntries.length; ++i) {
		final PrefixEntry entry = extraEntries[i];
		// An extra entry is shown unless the chosen mapping already gives this namespace the same
		// prefix. A different prefix for a listed namespace still gets its own row.
		final String userPrefix_i = userPrefix.get(entry.namespace);

		if (userPrefix_i == null ||
		    !entry.prefix.equals(userPrefix_i)) {
		    // Do not display twice the same pair <prefix/namespace>.
		    buffer.append("<tr><td>");
		    buffer.append(XMLText.escapeXML(entry.prefix));
		    buffer.append("</td><td>");
		    buffer.append(XMLText.escapeXML(entry.namespace.toString()));
		    buffer.append("</td></tr>\n");
		}
	    }
	}

	buffer.append("</table>\n");

	appendPageEnd(true, false, buffer);

	// The page is only stored in pageInfo. Writing it to a file is left to the caller.
	pageInfo.html = buffer.toString();
	pageInfo.name = NAMESPACES_PAGE_NAME;
	pageInfo.title = namespacesPageTitle;
    }

    /**
     * Opens html and head but does not close head. appendPageMiddle does that.
     */
    protected void appendPageStart(StringBuffer buffer)
    {
	buffer.append("<html>\n<head>\n");

	if (addContentMeta) {
	    buffer.append("<meta http-equiv='Content-Type'");
	    buffer.append(" content='text/html; charset=");
	    buffer.append(charset == null ? SystemUtil.defaultEncoding() :
				charset);
	    buffer.append("'>\n");
	}

	if (css != null) {
	    buffer.append("<link href='");
	    // Appended without escaping, so css must already be quoted for a single-quoted attribute.
	    buffer.append(css);
	    buffer.append("' rel='stylesheet' type='text/css'>\n");
	}
    }

    protected void appendPageMiddle(boolean indexLink, boolean namespacesLink,
	StringBuffer buffer)
    {
	buffer.append("</head>\n<body>\n");
	appendNavigationBar(indexLink, namespacesLink, false, buffer);
    }

    protected void appendPageEnd(boolean indexLink, boolean namespacesLink,
	StringBuffer buffer)
    {
	appendNavigationBar(indexLink, namespacesLink, true, buffer);
	buffer.append("</body>\n</html>\n");
    }

    protected void appendNavigationBar(
	boolean indexLink, boolean namespacesLink,
	boolean bottomNavigationBar, StringBuffer buffer)
    {
	// Writes nothing when the bar for this position, top or bottom, is not enabled in
	// navigationBars.
	if ((bottomNavigationBar && (navigationBars & BOTTOM_NAVIGATION_BAR) == 0) ||
	    (!bottomNavigationBar && (navigationBars & TOP_NAVIGATION_BAR) == 0)) {
	    return;
	}

	if (namespacesLink &&
	    getSubDocumentType().getSchemaKind() == SchemaKind.DTD) {
	    // namespaces.html doesn't exist for DTDs.
	    namespacesLink = false;
	}

	// With no link at all, neither the table nor the horizontal rule is written.
	if (indexLink || namespacesLink) {
	    // The rule goes above a bottom bar and below a top bar, so it always separates the bar
	    // from the page content.
	    if (bottomNavigationBar) {
		buffer.append("<p></p>\n");
		buffer.append("<hr>\n");
	    }

	    buffer.append("<table border='0' cellpadding='0' cellspacing='0'>\n");
	    buffer.append("<tr>\n");
	}

	// Table row:

	if (indexLink) {
	    buffer.append("<td><small>");

	    buffer.append("<a href='");
	    buffer.append(INDEX_PAGE_NAME);
	    buffer.append("'>");
	    buffer.append(XMLText.escapeXML(indexPageTitle));
	    buffer.append("</a>");

	    buffer.append("</small></td>\n");
	}

	if (indexLink && namespacesLink) {
	    // The spacer cell is written only when both links are present.
	    buffer.append("<td><small>&#160;&#160;&#160;&#160;</small></td>\n");
	}

	if (namespacesLink) {
	    buffer.append("<td><small>");

	    buffer.append("<a href='");
	    buffer.append(NAMESPACES_PAGE_NAME);
	    buffer.append("'>");
	    buffer.append(XMLText.escapeXML(namespacesPageTitle));
	    buffer.append("</a>");

	    buffer.append("</small></td>\n");
	}

	// Table end:

	if (indexLink || namespacesLink) {
	    buffer.append("</tr>\n");
	    buffer.append("</table>\n");

	    if (!bottomNavigationBar) {
		buffer.append("<hr>\n");
		buffer.append("<p></p>\n");
	    }
	}
    }

//----------------------------------------------------------------------
// Other.
//----------------------------------------------------------------------

    protected abstract Namespace[] getTargetNamespaces();

    /**
     * Without a user mapping, the first call seeds the internal mapping. The first target
     * namespace other than NONE and XML gets prefix "ns" and becomes the default namespace.
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
	if (userPreferredPrefix == null) {
	    // Seeding is attempted only while the internal mapping is empty. Line 430 usually fills it
	    // on the first call.
	    if (preferredPrefix.size() == 0) {
		/*
		 * Default prefix mapping: based on the "target namespace".
		 * Note that this mapping is not used if 'userPreferredPrefix'
		 * is specified.
		 */

		final Namespace[] targetNamespaces = getTargetNamespaces();

		if (targetNamespaces != null) {
		    final Namespace[] ignore = new Namespace[] {
			Namespace.NONE, Namespace.XML };

		loop:
		    for (int i = 0; i < targetNamespaces.length; ++i) {
			Namespace ns = targetNamespaces[i];

			for (int j = 0; j < ignore.length; ++j) {
			    // NONE and XML are compared by identity, not by equals.
			    if (ns == ignore[j]) {
				continue loop;
			    }
			}

			preferredPrefix.add(ns, "ns");
			preferredPrefix.setDefaultNamespace(ns);
			break loop;
		    }
		}
	    }

	    // Every namespace asked about that is not yet mapped is added with prefix "ns". Several
	    // namespaces can therefore share "ns", and the mapping grows with each new namespace.
	    if (preferredPrefix.get(namespace) == null) {
		preferredPrefix.add(namespace, "ns");
	    }

	    return preferredPrefix.namespaceToPrefixes(namespace);
	}
	else {
	    return userPreferredPrefix.namespaceToPrefixes(namespace);
	}
    }
}
