/*
 * Finds CSS style specs for elements by building one merged StyleSheet from the link and style
 * elements in an XHTML document's head, and caching it per document. findStyleSpec reloads
 * whenever the element's document differs from the cached one. findSetName picks the active style
 * set, taken from a default-style meta or else from the first titled persistent CSS link.
 * doLoadFrom then filters head children by media, type, rel and set membership, loads each match
 * and merges them in document order. Load problems and parser warnings go to the console when one
 * is given.
 */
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

public final class UserStyleSheets
{
    /**
     * May be null; then every warning is silently dropped.
     */
    public final Console console;
    /**
     * One loader serves every load, and its warnings are read right after each load call.
     */
    private final StyleSheetLoader loader;
    /**
     * The document whose sheets are cached in styleSheet; compared by reference in findStyleSpec.
     */
    private Document document;
    private StyleSheet styleSheet;

    // ---
    
    public static final Name HEAD_ELEMENT = Name.get(Namespace.XHTML, "head");
    /**
     * Element and attribute names are compared with == throughout, so these shared Name instances
     * are what the checks match against.
     */
    public static final Name META_ELEMENT = Name.get(Namespace.XHTML, "meta");
    public static final Name LINK_ELEMENT = Name.get(Namespace.XHTML, "link");
    public static final Name STYLE_ELEMENT = Name.get(Namespace.XHTML, "style");

    public static final Name HTTP_EQUIV_ATTR = Name.get(Namespace.NONE, "http-equiv");
    public static final Name CONTENT_ATTR = Name.get(Namespace.NONE, "content");
    public static final Name TITLE_ATTR = Name.get(Namespace.NONE, "title");
    public static final Name REL_ATTR = Name.get(Namespace.NONE, "rel");
    public static final Name HREF_ATTR = Name.get(Namespace.NONE, "href");
    public static final Name TYPE_ATTR = Name.get(Namespace.NONE, "type");
    public static final Name MEDIA_ATTR = Name.get(Namespace.NONE, "media");
    public static final Name SCOPED_ATTR = Name.get(Namespace.NONE, "scoped");

    // ---

    public UserStyleSheets(Console console)
    {
	this.console = console;
        loader = new StyleSheetLoader();
    }

    public void reset()
    {
	// After a reset the next findStyleSpec call rescans, even for the same document.
	if (document != null) {
	    document = null;
	    styleSheet = null;
	}
    }

    public int findStyleSpec(Element element, StyleSpec[] result)
    {
	Document currDocument = element.getDocument();

	if (currDocument != document) {
	    // "document" may have changed since last call to findStyleSpec:
	    // re-(pre)scan followed style sheets.

	    loadFrom(currDocument);
	}

	// A null sheet means the head had no usable style sheet, so no specs are found.
	if (styleSheet != null)
	    return styleSheet.findStyleSpec(element, result);
	else
	    return 0;
    }

    // Loads the CSS style sheets linked or embedded in the HEAD of the
    // document which target the screen and belong to the selected style set.

    private void loadFrom(Document doc)
    {
	// The document is recorded before loading, so a document with no usable sheets caches null and
	// is not rescanned on every call.
	document = doc;
	styleSheet = null;

	if (document == null)
	    return;

	String setName = findSetName(document);

	StyleSheet[] result = new StyleSheet[1];
	doLoadFrom(document, setName, result);
	styleSheet = result[0];
    }

    // Determine the name of the style set (document.styleSheetSet) for which
    // style sheets for the document must be loaded.

    private static String findSetName(Document doc)
    {
	Element rootElement = doc.getRootElement();

	// Look for the first element child of rootElement: HEAD or BODY.

	String linkTitle = null;
	String metaTitle = null;

	// Only a head that is the root's first element child counts; otherwise there is no set name,
	// and only untitled sheets will match later.
	Element head = rootElement.getChildElement(0);
	if (head == null || head.getName() != HEAD_ELEMENT)
	    return null;

	// Now visit the element children of HEAD.

	boolean[] alternate = new boolean[1]; 

	Node n = head.getFirstChild();
	while (n != null) {
	    if (n.getType() == Node.Type.ELEMENT) {
		Element element = (Element) n;
		Name name = element.getName();

		// Only a persistent (rel "stylesheet") CSS link with a non-blank title sets linkTitle. A
		// link without a title leaves it null, so a later link can still set it.
		if (linkTitle == null && name == LINK_ELEMENT &&
		    hasCompatibleMedia(element) &&
		    isCSSLink(element, alternate) != null &&
		    !alternate[0]) {
		    String value = element.getAttribute(TITLE_ATTR);
		    if (value != null) {
			String style = XMLText.collapseWhiteSpace(value);

			if (style.length() > 0) {
			    linkTitle = style.toLowerCase();
			}
		    }
		} else if (name == META_ELEMENT) {
		    String equiv = element.getAttribute(HTTP_EQUIV_ATTR);
		    if (equiv != null &&
			equiv.trim().toLowerCase().equals("default-style")) {
			String value = element.getAttribute(CONTENT_ATTR);

			if (value != null) {
			    String style = XMLText.collapseWhiteSpace(value);

			    if (style.length() > 0) {
				metaTitle = style.toLowerCase();
				// A default-style meta wins and ends the scan. For example, content=" Plain "
				// gives "plain" even when a link titled "Fancy" came first.
				break;
			    }
			}
		    }
		}
	    }

	    n = n.getNextSibling();
	}

	return (metaTitle != null) ? metaTitle : linkTitle;
    }

    private static boolean hasCompatibleMedia(Element element)
    {
	String media = element.getAttribute(MEDIA_ATTR);
	if (media == null)
	    return true;

	// This is a substring test: "screen, print" and "screen and (color)" pass, while "print" alone
	// fails.
	return (media.indexOf("screen") >= 0 ||
		media.indexOf("obdelio-xml-editor") >= 0 ||
		media.indexOf("all") >= 0);
    }

    /**
     * Returns the trimmed href of a CSS link or null. As a side effect it sets alternate[0] from
     * rel, which must be exactly "stylesheet" or "alternate stylesheet" after whitespace
     * collapsing and lowercasing.
     */
    private static String isCSSLink(Element element, boolean[] alternate)
    {
	String value = element.getAttribute(REL_ATTR);
	if (value == null) {
	    // <link rel="..."> is required.
	    return null;
	}

	value = XMLText.collapseWhiteSpace(value).toLowerCase();
	if ("stylesheet".equals(value)) {
	    if (alternate != null)
		alternate[0] = false;
	} else if ("alternate stylesheet".equals(value)) {
	    if (alternate != null)
		alternate[0] = true;
	} else
	    return null;

	String href = element.getAttribute(HREF_ATTR);
	if (href == null || ((href = href.trim()).length() == 0))
	    return null;

	String type = element.getAttribute(TYPE_ATTR);
	if (type == null) {
	    // Without a type, the href must end in ".css" in any case, so "a.CSS" passes. An href
	    // shorter than four characters gives a negative offset, which makes regionMatches return
	    // false.
	    if (!href.regionMatches(true, href.length() - 4, ".css", 0, 4))
		return null;
	} else if (!type.trim().toLowerCase().equals("text/css"))
	    return null;

	return href;
    }

    private void doLoadFrom(Document doc, String styleSheetSet, StyleSheet[] result)
    {
	Element rootElement = doc.getRootElement();

	// Look for the first element child of rootElement: HEAD or BODY.

	Element head = rootElement.getChildElement(0);
	if (head == null || head.getName() != HEAD_ELEMENT)
	    return;

	// Now visit the element children of HEAD.

	Node n = head.getFirstChild();
	// Only direct children of head are checked; merge order follows document order.
	while (n != null) {
	    if (n.getType() == Node.Type.ELEMENT) {
		doLoadFrom((Element) n, styleSheetSet, result);
	    }

	    n = n.getNextSibling();
	}
    }

    private void doLoadFrom(Element element, String setName, 
	StyleSheet[] result)
    {
	StyleSheet current = null;

	Name name = element.getName();
	boolean[] alternate = new boolean[1]; // false
	String href;

	// The && order matters: isCSSLink fills alternate before isMemberOfSet reads it.
	if (name == LINK_ELEMENT &&
	    hasCompatibleMedia(element) && 
	    (href = isCSSLink(element, alternate)) != null &&
	    isMemberOfSet(element, setName, alternate)) {
	    current = loadStyleSheet(href, element);
	} else if (name == STYLE_ELEMENT &&
		   hasCompatibleMedia(element) && 
		   isMemberOfSet(element, setName, null) &&
		   isCSS(element)) {
	    current = loadStyleSheet(null, element);
	}

	if (current != null)
	    mergeStyleSheet(current, result);
    }

    private static boolean isCSS(Element element)
    {
	String type = element.getAttribute(TYPE_ATTR);
	if (type == null) {
	    // <style type="..."> is required. But some bad authors
	    // omit it.
	    return true;
	}

	return (type.trim().toLowerCase().equals("text/css"));
    }

    private static boolean isMemberOfSet(Element element, String setName,
					 boolean[] alternate)
    {
	String title = element.getAttribute(TITLE_ATTR);

	// Set unnamed style sheets (title == null) as persistent (not
	// alternate).

	if (title == null) {
	    // Untitled alternate sheets are excluded; untitled persistent ones belong to every set.
	    if (alternate != null && alternate[0])
		return false;
	    return true;
	}

	// When setName is null, equals returns false, so no titled sheet is ever loaded.
	return XMLText.collapseWhiteSpace(title).toLowerCase().equals(setName);
    }

    private StyleSheet loadStyleSheet(String href, Element current)
    {
	StyleSheet sheet = null;

	// A null href means inline CSS taken from the element's own content, resolved against the
	// element's base URL.
	if (href == null) {
	    String source = loadStyleSource(current);

	    if (source != null) {
		try {
		    sheet = loader.load(source, current.getBaseURL(), 
			StyleSheetLoader.SCREEN, null);
		    reportWarnings(loader.getWarnings());
		} catch (IOException e) {
		    // On a failed load the sheet stays null and doLoadFrom skips the merge.
		    reportWarning(current, Msg.msg("cannotLoadStyle", 
			current.getXPath(), ThrowableUtil.reason(e)));
		}
	    }
	} else {
	    URL url = null;

	    // A malformed href leaves url null and is reported as an invalid attribute below.
	    try {
		url = XMLCatalogs.resolveURI(href, current.getBaseURL());
	    } catch (MalformedURLException e) {
		// Ignored.
	    }

	    if (url != null) {
		try {
		    sheet = loader.load(
			ParseUtil.loadSource(url), url, 
			StyleSheetLoader.SCREEN, null);
		    reportWarnings(loader.getWarnings());
		} catch (IOException e) {
		    reportWarning(current, Msg.msg("cannotLoadCSS", 
			URLUtil.toLabel(url), ThrowableUtil.reason(e)));
		}
	    } else {
		reportWarning(current, Msg.msg("invalidAttr", href, "href"));
	    }
	}

	return sheet;
    }

    private static String loadStyleSource(Element element)
    {
	StringBuilder buffer = new StringBuilder();

	Node n = element.getFirstChild();
	while (n != null) {
	    switch (n.getType()) {
	    // Comment children count as CSS text, so rules wrapped in a comment inside a style element
	    // are still read.
	    case COMMENT:
	    case TEXT:
		buffer.append(((TextNode) n).getText());
		break;
	    }

	    n = n.getNextSibling();
	}

	String style = buffer.toString().trim();
	// Whitespace-only content gives null, so no loader call and no warning follow.
	if (style.length() > 0)
	    return style;
	else
	    return null;
    }

    private void reportWarnings(StyleParser.Warning[] warnings)
    {
	if (console != null) {
	    for (StyleParser.Warning w : warnings) {
		console.showMessage(w.toString(), Console.MessageType.WARNING);
	    }
	}
    }

    private void reportWarning(Element element, String msg)
    {
	if (console != null)
	    console.showMessage(StyleParser.Warning.toString(element, msg), Console.MessageType.WARNING);
    }

    private static void mergeStyleSheet(StyleSheet sheet, StyleSheet[] result)
    {
	// The first loaded sheet becomes the result, and each later one is merged into it via merge.
	if (result[0] == null)
	    result[0] = sheet;
	else
	    result[0].merge(sheet);
    }
}
