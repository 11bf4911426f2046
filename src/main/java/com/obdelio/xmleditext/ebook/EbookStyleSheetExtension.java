/*
 * Stylesheet extension functions that build the header content shown for ebook structural elements
 * in the styled view. The constructor reads an optional first parameter that turns page titles on.
 * It also registers dependencies on a few attributes and on the children of the structural
 * elements. sectionHeader assembles the whole header as a list of StyleValues, while idIcon and
 * pageIcons expose two of its pieces as separate functions; the small static helpers create
 * StyleValue items and append arguments.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

public final class EbookStyleSheetExtension implements Constants {
    private final boolean showPageTitles;

    public EbookStyleSheetExtension(String[] params,
				    StyledViewFactory svf) {
	// Only the exact string true as the first parameter enables page titles; no parameters or any
	// other value leaves them off.
	showPageTitles = (params.length > 0) && "true".equals(params[0]);

	// ---

	String[] attributes = {"xml:id", "href", "samepage", "pagename"};
	for (String a : attributes) {
	    Namespace ns;
	    String localName;
	    // A name such as xml:id is split into the XML namespace and the local name id; the other
	    // names are unprefixed attributes.
	    if (a.startsWith("xml:")) {
		ns = Namespace.XML;
		localName = a.substring(4);
	    } else {
		ns = Namespace.NONE;
		localName = a;
	    }
	    svf.addDependency(EBOOK_NS, null, ns, localName);
	}

	String[] elements = {
	    "book", "frontmatter", "backmatter", 
	    "part", "appendices", "chapter", "appendix", "section"
	};
	for (String e : elements) {
	    svf.addDependencyOnChildren(EBOOK_NS, e);
	}
    }

    /**
     * Items are added in a fixed order: collapser, space, element label, the id piece, then
     * optionally the linked page's title, the href link, and the page icons.
     */
    public StyleValue sectionHeader(StyleValue[] parameters,   
				    Node target, StyledViewFactory svf) {
	Element sect = (Element) target;

	StyleValue list = StyleValue.createList(new StyleValue[0]);
	functionArgument(list, collapser());
	functionArgument(list, string(" "));
	functionArgument(list, function("element-label"));

	StyleValue id = idIcon(sect);
	if (id != null) {
	    functionArgument(list, id);
	}	    

	// ---
	// Process eb:href  (if any)
	    
	String URI = sect.getAttribute(HREF_ATTR);
	// A blank or whitespace-only href is treated as absent, so neither the page title nor the link
	// is shown for it.
	if (URI != null) {
	    URI = URI.trim();
	    if (URI.length() == 0) {
		URI = null;
	    }
	}

	// If the section points to an HTML page and has no title of its
	// own, also show the contents of the page's <html:title>.
	if (showPageTitles && URI != null &&
	    (endsWith(URI, ".html") ||
	     endsWith(URI, ".xhtml") ||
	     endsWith(URI, ".htm") ||
	     endsWith(URI, ".xhtm") ||
	     endsWith(URI, ".xht") ||
	     endsWith(URI, ".shtml")) &&

	    !hasTitle(sect)) {
	    
	    // Example: href chap1.html yields document('chap1.html',.)/descendant::html:title[1],
	    // which loads the page relative to the current node and takes its first title element.
	    StringBuilder buf = new StringBuilder();
	    buf.append("document('");
	    buf.append(URI);
	    buf.append("',.)/descendant::html:title[1]");

	    StyleValue titleIcon = function("label",
					    identifier("xpath"),
					    string(buf.toString()),
					    // keepWS
					    identifier("word-wrap"),
					    identifier("yes"),
					    // async
					    identifier("async"),
					    identifier("yes"));
	    functionArgument(titleIcon, identifier("font-family"));
	    functionArgument(titleIcon, identifier("serif"));
	    functionArgument(titleIcon, identifier("font-weight"));
	    functionArgument(titleIcon, identifier("bold"));		

	    // Extra parameters are copied onto the title label as name/value pairs. An odd trailing
	    // parameter is dropped (n = 5 becomes 4), and copying stops at the first name that is not
	    // an identifier.
	    int n = parameters.length;
	    if (n > 0) {
		n = n / 2 * 2;
		for (int i = 0; i < n; i += 2) {
		    StyleValue name = parameters[i];
		    StyleValue value = parameters[i+1];

		    if (name.type != StyleValue.Type.IDENTIFIER) {
			break;
		    }

		    functionArgument(titleIcon, name.copy());
		    functionArgument(titleIcon, value.copy());
		}
	    }

	    functionArgument(list, string(" "));
	    functionArgument(list, titleIcon);
	}

	// ---
	// Show href if it is not null. Also append link icon.
	    
	if (URI != null) {
	    functionArgument(list, string(" "));
	    functionArgument(list, function("icon", 
					    identifier("right-link"),
					    identifier("navy")));

	    // eb:href values may contain %XX-escaped UTF-8 characters.
	    String pointer = URIComponent.decode(URI);

	    functionArgument(list, function("text", 
					    string(pointer),
					    identifier("color"),
					    identifier("navy")));
	}
	    
	// ---
	// Two icons: "add-icon", "tag-icon" (+ tooltips)
	    
	StyleValue pageIcons = pageIcons(sect, svf);
	if (pageIcons != null) {
	    functionArgument(list, pageIcons);
	}

	return list;
    }

    private static StyleValue collapser() {
	StyleValue collapsedIcon =
	    function("icon", identifier("pop-right"), number(0));
	StyleValue expandedIcon =
	    function("icon", identifier("pop-down"), number(0));

	return function("collapser",
			// collapsedIcon
			identifier("collapsed-icon"), collapsedIcon, 
			// expandedIcon
			identifier("expanded-icon"), expandedIcon, 
			// hideWhenLeaf
			identifier("hide-when-disabled"), identifier("yes"), 
			// showLevelMenu
			identifier("show-level-menu"), identifier("yes"));
    }

    // ---

    private static StyleValue function(String name, StyleValue... parameters) {
	return StyleValue.createFunction(name, parameters);
    }

    private static void functionArgument(StyleValue function, StyleValue arg) {
	// A freshly created function or list has a null argument array, so the first argument creates
	// it and every later one is appended.
	if (function.list == null) {
	    function.list = new StyleValue[] {arg};
	} else {
	    function.list = ArrayUtil.append(function.list, arg);
	}
    }

    private static StyleValue string(String s) {
	return StyleValue.createString(s);
    }

    private static StyleValue identifier(String id) {
	return StyleValue.createIdentifier(id);
    }

    private static StyleValue number(double value) {
	return StyleValue.createNumber(value);
    }

    private static StyleValue color(String rgb) {
	return StyleValue.createColor(AWTUtil.fromHexString(rgb));
    }

    /**
     * A relative icon path is resolved against the stylesheet's own URL, so icons/add.png is
     * looked up next to the stylesheet.
     */
    private static StyleValue uri(String path, StyledViewFactory svf) {
	StyleValue uri = StyleValue.createURI(path);
	uri.resolveURL(svf.getStyleSheet().getURL());
	return uri;
    }

    // ---

    private static boolean hasTitle(Element sect) {
	// A title counts only in one fixed position: the first child element is head, and head's first
	// child element is title. A head in any other position, or a title that is not head's first
	// child, is ignored.
	Element eb_head = sect.getFirstChildElement();
	if (eb_head == null || eb_head.getName() != EBOOK_HEAD_ELEM) {
	    return false;
	}

	Element eb_title = eb_head.getFirstChildElement();
	return eb_title != null && eb_title.getName() == EBOOK_TITLE_ELEM;
    }

    private static boolean endsWith(String s, String suffix) {
	int sLen = s.length();
	int suffixLen = suffix.length();

	if (sLen < suffixLen) {
	    return false;
	}
	// The suffix test ignores case, so PAGE.HTML matches .html; the length check above keeps the
	// start offset from going negative.
	return s.regionMatches(true, sLen-suffixLen, suffix, 0, suffixLen);
    }

    // ---

    public StyleValue idIcon(StyleValue[] parameters,
			     Node target, StyledViewFactory svf) {
	// The target is cast to Element, so this public form must only be applied to element nodes.
	return idIcon((Element) target);
    }

    /**
     * Returns null when xml:id is missing or blank. Otherwise it returns a list made of a space, a
     * target icon and the trimmed id in smaller type.
     */
    private static StyleValue idIcon(Element target) {
	String id = target.getAttribute(Name.XML_ID);
	if (id != null) {
	    id = id.trim();
	    if (id.length() > 0) {
		StyleValue subList = StyleValue.createList(new StyleValue[0]);
		functionArgument(subList, string(" "));
		functionArgument(subList, function("icon", 
						   identifier("left-target"), 
						   number(0)));
		functionArgument(subList, function("text", 
						   string(id), 
						   identifier("font-size"), 
						   identifier("smaller")));
		return subList;
	    }
	}

	return null;
    }

    // ---

    public StyleValue pageIcons(StyleValue[] parameters,
				Node target, StyledViewFactory svf) {
	return pageIcons((Element) target, svf);
    }

    /**
     * Returns null when there is neither a pagename token nor samepage set to true, so
     * sectionHeader then adds nothing for this part.
     */
    private static StyleValue pageIcons(Element target, 
					StyledViewFactory svf) {
	String pagename = target.getTokenAttribute(PAGENAME_ATTR, null);
	boolean samepage = target.getBooleanAttribute(SAMEPAGE_ATTR,
						      false);
	if (pagename == null && !samepage) {
	    return null;
	}
	    
	StyleValue list = StyleValue.createList(new StyleValue[0]);

	if (samepage) {
	    functionArgument(list, string(" "));
	    functionArgument(list, function("icon", 
					    uri("icons/add.png", svf),
					    identifier("green"),
					    number(0),
					    string("samepage=\"true\"")));
	}

	if (pagename != null) {
	    functionArgument(list, string(" "));

	    StringBuilder buf = new StringBuilder();
	    buf.append("pagename=");
	    // The tooltip becomes pagename= followed by the value as quoted by XMLText.quoteXML.
	    XMLText.quoteXML(pagename, buf);

	    functionArgument(list, function("icon", 
					    uri("icons/tag.png", svf),
					    color("#4080FF"),
					    number(0),
					    string(buf.toString())));
	}

	return list;
    }
}
