package com.obdelio.xmleditext.xhtml.csstoxsl;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmledit.cssparser.ParseUtil;
import com.obdelio.xmledit.stylesheet.StyleParser;
import com.obdelio.xmledit.stylesheet.StyleSheet;
import com.obdelio.xmledit.stylesheet.StyleSheetLoader;
import com.obdelio.xmledit.stylesheet.StyleSpec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Looks for user defined style sheet(s) in the head of an XHTML document.
 * For example in the &lt;head> section of such document:
 * <pre>
 *&lt;head>
 *   <!-- Styles of the same set are merged. -->
 *   &lt;link rel="stylesheet" title="Main" type="text/css" href="prefs/a.css"/>
 *   &lt;link rel="stylesheet" title="Main" type="text/css" href="prefs/b.css"/>
 *
 *   <!-- Alternate style sheet. -->
 *   &lt;link rel="alternate stylesheet" title="Other" type="text/css" href="prefs/other.css"/>
 *
 *   <!-- Selects the set in effect. The first one found is used. -->
 *   &lt;meta http-equiv="default-style" content="Main"/>
 *
 *   <!-- Embedded style sheets -->
 *   &lt;style title="Main" type="text/css">
 *     ...
 *   &lt;/style>
 *&lt;/head>
 * </pre>
 */
public final class UserStyleSheets
{
    public final String[] handledMedia;
    public final Console console;

    private final StyleSheetLoader loader;
    private Document document;
    private StyleSheet styleSheet;

    /**
     * Constructor.
     *
     * @param handledMedia
     *      An array of values for media="..." for which to load matching
     *		user style sheet(s). Might be null.
     *      <br>For example:
     *      <pre>
     *new String[] { "tty", "screen", "print" }
     *      </pre>
     *      <p>
     *      Media returned by {@link StyleSheetLoader#getDefaultHandledMedia}
     *      are always accepted too.
     * @param console
     *      An optional Console via which to report warnings.
     */
    public UserStyleSheets(String[] handledMedia, Console console)
    {
        this.handledMedia = handledMedia;
        this.console = console;

        loader = new StyleSheetLoader();
        // With null handledMedia the loader keeps its own default media; hasCompatibleMedia then
        // checks only the default handled media.
        if (handledMedia != null)
            loader.setHandledMedia(handledMedia);
	}

    /**
     * Constructor using handledMedia = {@link StyleSheetLoader#SCREEN}.
     *
	 * @param console
     *      An optional Console via which to report warnings.
	 */
	public UserStyleSheets(Console console)
	{
		this(StyleSheetLoader.SCREEN, console);
	}

    /**
     * Prepare to load user styles from another document.
     */
    public void reset()
    {
        // Clearing document forces findStyleSpec to call loadFrom again.
        if (document != null) {
            document = null;
            styleSheet = null;
        }
    }

    /**
     * @see StyleSheet#findStyleSpec
     */
    public int findStyleSpec(Element element, StyleSpec[] styleSpecs)
    {
		Document doc = element.getDocument();

        // Update styles if document has changed (see reset()).
        if (doc != this.document)
            loadFrom(doc);

		// Returns 0 when the document defines no user style sheet in the current set.
		return (styleSheet != null) ?
			styleSheet.findStyleSpec(element, styleSpecs) : 0;
	}

    ///////////////////////////////////////////////////////////////////////////

	public static final Name HEAD_ELEMENT = Name.get(Namespace.XHTML, "head");
	public static final Name META_ELEMENT = Name.get(Namespace.XHTML, "meta");
	public static final Name LINK_ELEMENT = Name.get(Namespace.XHTML, "link");
	public static final Name STYLE_ELEMENT = Name.get(Namespace.XHTML, "style");

	public static final Name HTTP_EQUIV_ATTR =
		Name.get(Namespace.NONE, "http-equiv");
	public static final Name CONTENT_ATTR =
		Name.get(Namespace.NONE, "content");
	public static final Name TITLE_ATTR =
		Name.get(Namespace.NONE, "title");
	public static final Name REL_ATTR =
		Name.get(Namespace.NONE, "rel");
	public static final Name HREF_ATTR =
		Name.get(Namespace.NONE, "href");
	public static final Name TYPE_ATTR =
		Name.get(Namespace.NONE, "type");
	public static final Name MEDIA_ATTR =
		Name.get(Namespace.NONE, "media");
	public static final Name SCOPED_ATTR =
		Name.get(Namespace.NONE, "scoped");

    ///////////////////////////////////////////////////////////////////////////

    private void loadFrom(Document document)
    {
        // The document is recorded before loading, so a null document or one with no usable styles
        // is not scanned again on every findStyleSpec call.
        this.document = document;
        styleSheet = null;

        if (document != null) {
            String setName = findSetName(document);

            // One-element array used as an out parameter; sheets are merged into its first slot in
            // head order, so later sheets are merged into earlier ones.
            StyleSheet[] styleSheets = new StyleSheet[1];
            doLoadFrom(document, setName, styleSheets);
            styleSheet = styleSheets[0];
        }
    }

    // Find the style set which is in effect for this document.

    private String findSetName(Document document)
    {
        String theDefaultSetName = null;
        String theAlternateSetName = null;

		// The head is looked for only as the root's first child element; if anything else comes
		// first, no user styles are found at all.
		Element head = document.getRootElement().getChildElement(0);
		if (head != null && head.getName() == HEAD_ELEMENT) {
			boolean[] alternate = new boolean[1];

			for (Node node = head.getFirstChild(); node != null;
				 node = node.getNextSibling()) {
				if (node.getType() != Node.Type.ELEMENT)
					continue;

				Element element = (Element) node;
				Name name = element.getName();

				// The first titled persistent link (rel="stylesheet") names the preferred set;
				// later ones do not replace it, and alternate links never supply it.
				if (theAlternateSetName == null &&
					name == LINK_ELEMENT &&
					hasCompatibleMedia(element) &&
					isCSSLink(element, alternate) != null &&
					!alternate[0]) {

					String value = element.getAttribute(TITLE_ATTR);
					if (value != null) {
						value = XMLText.collapseWhiteSpace(value);
						if (value.length() > 0)
							theAlternateSetName = value.toLowerCase();
					}

					continue;
				}

				if (name == META_ELEMENT) {
					String value = element.getAttribute(HTTP_EQUIV_ATTR);
					if (value == null)
						continue;

					value = value.trim().toLowerCase();
					if (!value.equals("default-style"))
						continue;

					value = element.getAttribute(CONTENT_ATTR);
					if (value == null)
						continue;

					value = XMLText.collapseWhiteSpace(value);
					if (value.length() > 0) {
						// A meta default-style overrides any preferred set from a link and ends
						// the scan, so the first such meta wins even if it comes after the links.
						theDefaultSetName = value.toLowerCase();
						break;
					}
				}
			}
		}

        // Both names are lowercased here because isMemberOfSet compares lowercased titles against
        // this value. May be null, in which case only untitled sheets are loaded.
        return (theDefaultSetName != null) ?
			theDefaultSetName : theAlternateSetName;
    }

    private boolean hasCompatibleMedia(Element element)
    {
		String value = element.getAttribute(MEDIA_ATTR);
		if (value == null)
			return true; // No media attribute means for all media.

		value = value.toLowerCase();
		// Media values are matched as substrings, not as separate tokens, so any media string
		// containing "all" or a handled medium is accepted.
		if (value.indexOf("all") >= 0)
			return true; // Attribute media="... all ..."

        if (handledMedia != null) {
            for (String medium : handledMedia) {
                if (value.indexOf(medium) >= 0)
                    // Attribute media="... [screen|print|tv|...] ..."
                    return true;
            }
        }

        for (String medium : StyleSheetLoader.getDefaultHandledMedia()) {
			if (value.indexOf(medium) >= 0)
				// Attribute media="... [screen|print|tv|...] ..."
				return true;
		}

		return false;
	}

	// Is <link rel="..." title="..." type="..." href="...">.
	// Returns the href value or null if this is not a valid link.

	private static String isCSSLink(Element link, boolean[] alternate)
	{
		{
			String rel = link.getAttribute(REL_ATTR);
			if (rel == null)
				return null; // No rel attribute.

			rel = XMLText.collapseWhiteSpace(rel).toLowerCase();

			if ("stylesheet".equals(rel)) {
				if (alternate != null)
					alternate[0] = false;
			} else if ("alternate stylesheet".equals(rel)) {
				if (alternate != null)
					alternate[0] = true;
			} else
				return null; // Invalid rel.
		}

		String href = link.getAttribute(HREF_ATTR);
		if (href == null || (href = href.trim()).length() == 0)
			return null; // Missing href attribute

		{
			String type = link.getAttribute(TYPE_ATTR);
			if (type == null) {
				// An href shorter than four characters gives a negative offset, which
				// regionMatches rejects, so such a link without a type is not taken as CSS.
				if (href.regionMatches(true, href.length()-4, ".css", 0, 4)) {
					/*
					  No type attribute, but href="....css":
					  assume a text/css link.
					*/
				} else
					return null;
			} else {
				if (!type.trim().toLowerCase().equals("text/css"))
					return null; // Not a text/css link.
			}
		}

		return href;
	}

	private void doLoadFrom(Document document, String setName,
		StyleSheet[] styleSheets)
	{
		Element head = document.getRootElement().getChildElement(0);
		if (head == null || head.getName() != HEAD_ELEMENT)
			return;

		for (Node node = head.getFirstChild(); node != null;
			 node = node.getNextSibling()) {
			if (node.getType() == Node.Type.ELEMENT)
				doLoadFrom((Element) node, setName, styleSheets);
		}
	}

	private void doLoadFrom(Element element, String setName,
		StyleSheet[] styleSheets)
	{
        StyleSheet styleSheet = null;

		Name name = element.getName();
		boolean[] alternate = new boolean[1];
		String href;

		if (name == LINK_ELEMENT &&
			hasCompatibleMedia(element) &&
			(href = isCSSLink(element, alternate)) != null &&
			isMemberOfSet(element, setName, alternate)) {

			styleSheet = loadStyleSheet(href, element);

		} else if (name == STYLE_ELEMENT &&
				   hasCompatibleMedia(element) &&
				   isMemberOfSet(element, setName, null) &&
				   isCSS(element)) {

			styleSheet = loadStyleSheet(null, element);
		}

		if (styleSheet != null)
			mergeStyleSheet(styleSheet, styleSheets);
	} 

	private static boolean isCSS(Element element)
	{
		String type = element.getAttribute(TYPE_ATTR);
		return (type == null ?  true :
				type.trim().toLowerCase().equals("text/css"));
	}

	private static boolean isMemberOfSet(Element element, String setName,
		boolean[] alternate)
	{
		String title = element.getAttribute(TITLE_ATTR);

		// Untitled sheets are persistent and always apply, except an untitled rel="alternate
		// stylesheet" link, which is never loaded. Style elements pass null and so are always
		// taken when untitled.
		if (title == null)
			return ((alternate != null) ? !alternate[0] : true);
		else {
			title = XMLText.collapseWhiteSpace(title);
			// A title never matches a null setName, so titled sheets are skipped when no set was
			// found.
			return title.toLowerCase().equals(setName);
		}
	}

	private StyleSheet loadStyleSheet(String href, Element element)
	{
        StyleSheet styleSheet = null;

		if (href == null) {
			// Embedded style sheet

			String source = loadStyleSource(element);
			if (source != null) {
				try {
					// Relative URLs inside embedded CSS resolve against the style element's base
					// URL.
					styleSheet = loader.load(source, element.getBaseURL(),
						null, null);
					// Parser warnings are fetched right after each load, before the shared loader
					// is used again.
					reportWarnings(loader.getWarnings());
				} catch (IOException ex) {
					reportWarning(element,
						Msg.msg("cannotLoadStyle", element.getXPath(),
							ThrowableUtil.reason(ex)));
				}
			}

		} else {
			// External style sheet

			URL url = null;
			try {
				// A malformed href is handled like one the catalogs cannot resolve and is reported
				// as an invalid href attribute.
				url = XMLCatalogs.resolveURI(href, element.getBaseURL());
			} catch (MalformedURLException ignored) {
			}

			if (url == null) {
				reportWarning(element, Msg.msg("invalidAttr", href, "href"));
			} else {
				try {
					// External sheets use their own resolved URL as base, so their relative
					// references resolve against the CSS file, not the document.
					styleSheet = loader.load(ParseUtil.loadSource(url), url,
						null, null);
					reportWarnings(loader.getWarnings());
				} catch (IOException ex) {
					// Load failures only produce a warning; the sheet is skipped and the other
					// sheets are still merged.
					reportWarning(element,
						Msg.msg("cannotLoadCSS", URLUtil.toLabel(url),
							ThrowableUtil.reason(ex)));
				}
			}
		}

		return styleSheet;
	}

	// Returns the character data within embedded <style>...</style> element.

	private static String loadStyleSource(Element element)
	{
		StringBuilder source = new StringBuilder();

		for (Node node = element.getFirstChild(); node != null;
			 node = node.getNextSibling()) {

			switch (node.getType()) {
			// Comment nodes are kept, so CSS wrapped in an XML comment inside the style element is
			// still loaded.
			case COMMENT:
			case TEXT:
				source.append(((TextNode) node).getText());
				break;

			default:
				// Ignored.
			}
		}

		String result = source.toString().trim();
		// Whitespace-only content yields null, and then no sheet is loaded for this element.
		return (result.length() > 0 ? result : null);
	}

	private void reportWarnings(StyleParser.Warning[] warnings)
	{
		// Without a console, warnings are silently dropped.
		if (console != null) {
			for (StyleParser.Warning w : warnings) {
				console.showMessage(w.toString(),
								 Console.MessageType.WARNING);
			}
		}
	}

	private void reportWarning(Element element, String message)
	{
		if (console != null) {
			console.showMessage(StyleParser.Warning.toString(element, message),
							 Console.MessageType.WARNING);
		}
	}

	private static void mergeStyleSheet(StyleSheet styleSheet,
		StyleSheet[] styleSheets)
	{
		// The first loaded sheet becomes the result itself; every later sheet is merged into it.
		if (styleSheets[0] == null)
			styleSheets[0] = styleSheet;
		else
			styleSheets[0].merge(styleSheet);
	}
}
