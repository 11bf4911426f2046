/*
 * Builds the styled-view content for a DITA map reference element. The result is a paragraph
 * holding a collapser, the element name and the attributes not rendered specially. Then come keys,
 * navtitle, the href or keyref with its type, and a chunk icon. Small helpers wrap StyleValue
 * creation. functionArgument grows a function's argument list one value per call, so the order of
 * calls below is the order shown on screen.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.Iterator;

public final class MapStyleSheetExtension
{
    public MapStyleSheetExtension(String[] filterCommands,
	StyledViewFactory factory)
    {
	factory.addDependency(Namespace.NONE, null, Namespace.NONE, null);
    }

    public StyleValue topicrefContent(StyleValue[] args, Node target,
	StyledViewFactory factory)
    {
	Element ref = (Element) target;
	StyleValue container = null;
	StyleValue function;

	// The optional first argument is used as a font-size value, applied to the navtitle text only.
	if (args.length > 0) {
	    container = args[0];
	}

	function = function("content");

	functionArgument(function, collapser());
	
	functionArgument(function, string(" "));

	// Element name followed by the attributes not shown elsewhere.

	functionArgument(function, function("element-name"));

	for (Iterator attrs = ref.getAttributes(); attrs.hasNext(); ) {
	    Attribute attr = (Attribute) attrs.next();
	    Name name = attr.name;

	    boolean skipped = false;

	    // Names are compared with ==, so an attribute is skipped only when its Name is the same
	    // object as one in SKIPPED_NAMES.
	    for (Name name2 : SKIPPED_NAMES) {
		if (name2 == name) {
		    skipped = true;
		    break;
		}
	    }

	    if (skipped) {
		continue;
	    }

	    // Each remaining attribute becomes smaller text of the form " name=value", with the name
	    // formatted by Name.format against this element.
	    StringBuilder buf = new StringBuilder();
	    buf.append(' ');
	    buf.append(attr.name.format(true, ref));
	    buf.append('=');
	    buf.append(attr.value);

	    functionArgument(function, function("text",
		    string(buf.toString()),
		    identifier("font-size"), identifier("smaller")));
	}

	// The other properties.

	// @keys.
	String keys = ref.getAttribute(KEYS_NAME);
	// Whitespace in @keys is collapsed, so "a   b" shows as "a b" after a key icon; a value that
	// is all whitespace adds nothing.
	if (keys != null && (keys=XMLText.collapseWhiteSpace(keys)).length() > 0) {
	    functionArgument(function, string(" "));
	    functionArgument(function, function("icon", identifier("key")));
	    functionArgument(function, string(keys));
	}

	// @navtitle.
	String navTitle = ref.getAttribute(NAVTITLE_NAME);
	// An absent or blank navtitle adds nothing, and @locktitle is then never read.
	if (navTitle == null || (navTitle=navTitle.trim()).length() == 0) {
	    // NOP.
	} else {
	    StyleValue navFunction = function("text",
		string(navTitle),
		identifier("font-family"), identifier("serif"),
		identifier("font-weight"), identifier("bold"));

	    if (container != null) {
		functionArgument(navFunction, identifier("font-size"));
		functionArgument(navFunction, container);
	    }

	    // @locktitle.
	    String lockTitle = ref.getAttribute(LOCKTITLE_NAME);

	    // Only the trimmed value "yes" italicizes the title.
	    if (lockTitle != null && (lockTitle=lockTitle.trim()).equals("yes")) {
		functionArgument(navFunction, identifier("font-style"));
		functionArgument(navFunction, identifier("italic"));
	    }

	    functionArgument(function, string(" "));
	    functionArgument(function, navFunction);
	}

	// @href and @keyref.
	String href = null;
	boolean keyrefUsed = true;

	// A non-blank @keyref takes precedence; @href is read only when keyref is absent or blank, and
	// keyrefUsed is then false.
	if ((href = ref.getAttribute(Constants.KEYREF_NAME)) == null ||
		(href=href.trim()).length() == 0) {
	    href = ref.getAttribute(Constants.HREF_NAME);
	    keyrefUsed = false;
	}

	if (href == null || (href=href.trim()).length() == 0) {
	    // NOP
	} else {
	    functionArgument(function, string(" "));

	    if (keyrefUsed) {
		functionArgument(function, function("icon",
			identifier("external-link-small")));
		functionArgument(function, string(href));
	    } else {
		// An href is shown as a drop site that runs "ditamap.dropHref" with parameter "href
		// '%{value}'", while a keyref is plain text after an icon.
		functionArgument(function, function("drop-site",
			identifier("icon"),
			function("icon", identifier("right-link")),
			identifier("icon-gap"), number(0),
			identifier("text"), string(href),
			identifier("command"), string("ditamap.dropHref"),
			identifier("parameter"),
			string("href '%{value}'")));
	    }

	    // @type.
	    String type = ref.getAttribute(TYPE_NAME);

	    // @type appears only next to a shown reference, in parentheses, e.g. " (concept)".
	    if (type != null && (type=type.trim()).length() > 0) {
		StringBuilder buf = new StringBuilder();
		buf.append(" (");
		buf.append(type);
		buf.append(')');

		functionArgument(function, function("text",
			string(buf.toString()),
			identifier("font-size"), identifier("smaller")));
	    }
	}

	// @chunk.
	StyleValue chunkIcon = chunkIcon(ref);
	if (chunkIcon != null) {
	    functionArgument(function, string(" "));
	    functionArgument(function, chunkIcon);
	}

	return function("paragraph", function);
    }

    private static StyleValue collapser()
    {
	return function("collapser",
	    identifier("collapsed-icon"),
	    function("icon", identifier("pop-right")),
	    identifier("expanded-icon"),
	    function("icon", identifier("pop-down")));
    }

    private static StyleValue function(String name, StyleValue... args)
    {
	return StyleValue.createFunction(name, args);
    }

    /**
     * A null list means this is the first argument; otherwise ArrayUtil.append yields a list one
     * longer.
     */
    private static void functionArgument(StyleValue function, StyleValue arg)
    {
	if (function.list == null) {
	    function.list = new StyleValue[] {arg};
	} else {
	    function.list = (StyleValue[]) ArrayUtil.append(function.list, arg);
	}
    }

    private static StyleValue string(String str)
    {
	return StyleValue.createString(str);
    }

    private static StyleValue identifier(String str)
    {
	return StyleValue.createIdentifier(str);
    }

    private static StyleValue number(double number)
    {
	return StyleValue.createNumber(number);
    }

    // ---

    public StyleValue chunkIcon(StyleValue[] args, Node target,
	StyledViewFactory factory)
    {
	return chunkIcon((Element) target);
    }

    private static StyleValue chunkIcon(Element ref)
    {
	String chunk = ref.getAttribute(CHUNK_NAME);

	if (chunk == null || (chunk=chunk.trim()).length() == 0) {
	    return null;
	}

	String baseIcon;

	if (chunk.indexOf("to-content")>=0) {
	    baseIcon = "pin-down";
	} else {
	    baseIcon = "pin-left";
	}

	StringBuilder htmlToolTip = new StringBuilder();
	htmlToolTip.append("<html>chunk=");
	XMLText.quoteXML(chunk, htmlToolTip);

	String copyTo = ref.getAttribute(COPY_TO_NAME);
	if (copyTo != null && (copyTo=copyTo.trim()).length() > 0) {
	    htmlToolTip.append("<br>copy-to=");
	    XMLText.quoteXML(copyTo, htmlToolTip);
	}

	return function("icon",
	    identifier(baseIcon), number(0),
	    identifier("transparent"), string(htmlToolTip.toString()));
    }

    // ---

    private static final Name KEYS_NAME = Name.get("keys");
    private static final Name NAVTITLE_NAME = Name.get("navtitle");
    private static final Name LOCKTITLE_NAME = Name.get("locktitle");
    private static final Name TYPE_NAME = Name.get("type");
    private static final Name CHUNK_NAME = Name.get("chunk");
    private static final Name COPY_TO_NAME = Name.get("copy-to");
    private static final Name FORMAT_NAME = Name.get("format");
    private static final Name SCOPE_NAME = Name.get("scope");
    private static final Name PROCESSING_ROLE_NAME = Name.get("processing-role");

    /**
     * These attributes are left out of the generic name=value list. Keys, navtitle, locktitle,
     * href, keyref, type, chunk and copy-to are rendered separately above; format, scope and
     * processing-role are not shown at all.
     */
    private static final Name[] SKIPPED_NAMES = new Name[] {
	KEYS_NAME,
	NAVTITLE_NAME, LOCKTITLE_NAME,
	Constants.HREF_NAME, Constants.KEYREF_NAME, TYPE_NAME,
	CHUNK_NAME, COPY_TO_NAME,
	FORMAT_NAME, SCOPE_NAME, PROCESSING_ROLE_NAME
    };
}
