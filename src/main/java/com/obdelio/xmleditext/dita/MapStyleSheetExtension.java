/*
 * Builds the styled-view content for DITA map references: topicrefContent assembles, for one
 * element, a list of style values drawing a collapser, the element name, its other attributes,
 * keys, a bold label, type, keyref, href and a chunk icon. The constructor reads one option,
 * whether to show titles of referenced documents, and registers fixed parent/child dependencies
 * with the view factory. topicrefContent adds further dependencies the first time it meets each
 * element name. Small static helpers wrap StyleValue factory calls and append arguments to a
 * function value in place, and one hrefParts buffer is reused by every call.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.util.IdentityHashMap;
import java.util.Iterator;

public final class MapStyleSheetExtension implements Constants {

    private final boolean showTopicTitles;
    /**
     * Used as an identity set of element names whose dependencies are already registered; names
     * are compared by reference, as with SKIPPED_NAMES.
     */
    private final IdentityHashMap<Name,Name> dependantNames;
    /**
     * Scratch array refilled by DITAHelp.splitHref on each call and shared across calls, so its
     * contents hold only right after that split.
     */
    private String[] hrefParts = new String[3];

    public MapStyleSheetExtension(String[] args,
                                  StyledViewFactory factory) {
        // Only an exact first argument "true" enables the document-title lookup; no arguments or
        // any other value leave it off.
        showTopicTitles = (args.length > 0 && "true".equals(args[0]));

        String[] parents = new String[] {
            "map", "bookmap", "frontmatter", "backmatter", "booklists"
        };

        String[] children = new String[] {
            "title", "chunk", "locktitle"
        };

        // Registers all 15 pairs (5 parents by 3 children), each in no namespace.
        for (String parent : parents) {
            for (String child : children) {
                factory.addDependency(Namespace.NONE, parent,
                                      Namespace.NONE, child);
            }
        }

        dependantNames = new IdentityHashMap<Name,Name>();
    }

    public StyleValue topicrefContent(StyleValue[] args,
                                      Node context,
                                      StyledViewFactory factory) {
        Element elem = (Element) context;
        Name eltName = elem.getName();
        
        // Registers these dependencies once per element name: one with a null child name, plus one
        // on the element's children.
        if (!dependantNames.containsKey(eltName)) {
            dependantNames.put(eltName, eltName);
            String localName = eltName.localPart;

            factory.addDependency(Namespace.NONE, localName,
                                  Namespace.NONE, null);
            factory.addDependencyOnChildren(Namespace.NONE, localName);
        }

        // An optional first argument is later applied as the label's font-size.
        StyleValue inherit = null;
        if (args.length > 0)
            inherit = args[0];

        // Pieces are appended in display order, with a space string before most of them.
        StyleValue stylized = StyleValue.createList(new StyleValue[0]);

        functionArgument(stylized, collapser());

        functionArgument(stylized, string(" "));

        functionArgument(stylized,
                         function("element-name"));

        // Lists every attribute not in SKIPPED_NAMES as smaller " name=value" text, for example "
        // outputclass=x"; the value is shown as stored, not trimmed.
        Name[] skipped = SKIPPED_NAMES;
        Iterator attributes = elem.getAttributes();

        while (attributes.hasNext()) {
            Attribute attr = (Attribute) attributes.next();
            Name attrName = attr.name;
            boolean found = false;

            for (int i = 0; i < skipped.length; ++i) {
                if (skipped[i] == attrName) {
                    found = true;
                    break;
                }
            }

            if (found == false) {
                StringBuilder buf = new StringBuilder();
                buf.append(' ');
                buf.append(attr.name.format(true, elem));
                buf.append('=');
                buf.append(attr.value);

                functionArgument(stylized,
                                 function("text",
                                          string(buf.toString()),
                                          identifier("font-size"),
                                          identifier("smaller")));
            }
        }

        String keys = elem.getAttribute(KEYS_NAME);
        // Whitespace is collapsed before the emptiness test, so keys="  a   b " shows as "a b" and
        // an all-blank value shows nothing.
        if (keys != null && (keys = XMLText.collapseWhiteSpace(keys)).length() > 0) {
            functionArgument(stylized, string(" "));

            functionArgument(stylized,
                             function("icon",
                                      identifier("key"),
                                      number(0)));

            functionArgument(stylized,
                             string(keys));
        }

        // Label priority: a navtitle child element, then a nonblank navtitle attribute, then, only
        // when showTopicTitles is set, the first title of the referenced document.
        StyleValue label = null;

        if (DITAHelp.getNavtitleElement(elem) != null) {
            label = function("label",
                             identifier("xpath"),
                             string("topicmeta/navtitle"),
                             identifier("word-wrap"),
                             identifier("yes"));
        } else {
            String navtitle = elem.getAttribute(NAVTITLE_NAME);
            if (navtitle != null && (navtitle = navtitle.trim()).length() > 0) {
                label = function("text",
                                 string(navtitle));
            }
        }

        String href = elem.getAttribute(HREF_NAME);
        // A blank href counts as absent, so it gets neither a title lookup nor a link.
        if (href != null && (href = href.trim()).length() == 0)
            href = null;

        // splitHref must succeed and give a file part in hrefParts[0], and that part must end with
        // .dita, .ditamap or .xml in any letter case.
        if (showTopicTitles && label == null && href != null &&
                DITAHelp.splitHref(href, hrefParts) &&
                hrefParts[0] != null &&
                (endsWith(hrefParts[0], ".dita") ||
                    endsWith(hrefParts[0], ".ditamap") ||
                        endsWith(hrefParts[0], ".xml"))) {
            // Show the title of the referenced document.

            StringBuilder buf = new StringBuilder();
            // The XPath opens the whole href, fragment included, relative to the current node and
            // takes its first title descendant; the label is also marked dimmed and async.
            buf.append("document('");
            buf.append(href);
            buf.append("',.)/descendant::title[1]");

            label = function("label",
                             identifier("xpath"),
                             string(buf.toString()),
                             identifier("word-wrap"),
                             identifier("yes"),
                             identifier("dimmed"),
                             identifier("yes"),
                             identifier("async"),
                             identifier("yes"));
        }
        
        // Options are appended as name/value pairs after the label's existing arguments.
        if (label != null) {
            functionArgument(label, identifier("font-family"));
            functionArgument(label, identifier("serif"));

            functionArgument(label, identifier("font-weight"));
            functionArgument(label, identifier("bold"));

            if (inherit != null) {
                functionArgument(label, identifier("font-size"));
                functionArgument(label, inherit);
            }

            if (DITAHelp.lookupLocktitle(elem)) {
                functionArgument(label, identifier("font-style"));
                functionArgument(label, identifier("italic"));
            }

            functionArgument(stylized, string(" "));
            functionArgument(stylized, label);
        }

        String type = elem.getAttribute(TYPE_NAME);
        if (type != null && (type = type.trim()).length() > 0) {
            StringBuilder buf = new StringBuilder();
            buf.append(" (");
            buf.append(type);
            buf.append(')');

            functionArgument(stylized,
                             function("text",
                                      string(buf.toString()),
                                      identifier("font-size"),
                                      identifier("smaller")));
        }

        String keyref = elem.getAttribute(KEYREF_NAME);
        if (keyref != null && (keyref = keyref.trim()).length() > 0) {
            functionArgument(stylized, string(" "));

            functionArgument(stylized,
                             function("icon",
                                      identifier("external-link-small"),
                                      number(0)));

            functionArgument(stylized, string(keyref));
        }

        if (href != null) {
            functionArgument(stylized, string(" "));

            functionArgument(stylized,
                             function("icon",
                                      identifier("right-link"),
                                      number(0)));

            functionArgument(stylized, string(URIComponent.decode(href)));
        }

        StyleValue chunkIcon = chunkIcon(elem);
        if (chunkIcon != null) {
            functionArgument(stylized, string(" "));
            functionArgument(stylized, chunkIcon);
        }

        return stylized;
    }

    private static StyleValue collapser() {
        return function(
            "collapser",
            identifier("collapsed-icon"),
            function(
                "icon",
                identifier("pop-right"),
                number(0)),
            identifier("expanded-icon"),
            function(
                "icon",
                identifier("pop-down"),
                number(0)),
            identifier("hide-when-disabled"),
            identifier("yes"),
            identifier("show-level-menu"),
            identifier("yes"));
    }

    private static StyleValue function(String functionName,
                                       StyleValue... args) {
        return StyleValue.createFunction(functionName, args);
    }

    /**
     * Changes function in place: creates its argument array on first use, otherwise stores the
     * result of ArrayUtil.append back into it.
     */
    private static void functionArgument(StyleValue function,
                                         StyleValue argument) {
        if (function.list == null)
            function.list = new StyleValue[] { argument };
        else
            function.list = ArrayUtil.append(function.list, argument);
    }

    private static StyleValue string(String str) {
        return StyleValue.createString(str);
    }

    private static StyleValue identifier(String id) {
        return StyleValue.createIdentifier(id);
    }

    private static StyleValue number(double value) {
        return StyleValue.createNumber(value);
    }

    /**
     * Case-insensitive suffix test, so Topic.DITA ends with .dita; a string shorter than the
     * suffix returns false before regionMatches runs.
     */
    private static boolean endsWith(String string, String suffix) {
        int len = string.length();
        int suffixLen = suffix.length();

        return (len >= suffixLen) &&
            string.regionMatches(true, len-suffixLen, suffix, 0, suffixLen);
    }

    /**
     * Gives the same icon for the context element; args and factory are ignored.
     */
    public StyleValue chunkIcon(StyleValue[] args, Node context,
                                StyledViewFactory factory) {
        return chunkIcon((Element) context);
    }

    /**
     * Returns null when chunk is missing or blank. Otherwise the icon is cog, or file2 when the
     * value contains to-content, and it carries an HTML string with chunk and, if nonblank,
     * copy-to, both escaped by XMLText.quoteXML.
     */
    private static StyleValue chunkIcon(Element elem) {
        String chunk = elem.getAttribute(CHUNK_NAME);

        if (chunk != null && (chunk = chunk.trim()).length() > 0) {
            String iconName = "cog";

            if (chunk.indexOf("to-content") >= 0)
                iconName = "file2";

            StringBuilder buf = new StringBuilder();
            buf.append("<html>");
            buf.append("chunk=");
            XMLText.quoteXML(chunk, buf);

            String copyTo = elem.getAttribute(COPY_TO_NAME);
            if (copyTo != null && (copyTo = copyTo.trim()).length() > 0) {
                buf.append("<br>");
                buf.append("copy-to=");
                XMLText.quoteXML(copyTo, buf);
            }

            return function("icon",
                            identifier(iconName),
                            number(0),
                            identifier("transparent"),
                            string(buf.toString()));
        }

        return null;
    }

    /**
     * Attributes kept out of the generic name=value listing: most are drawn by dedicated parts of
     * topicrefContent, while format, scope and processing-role are not drawn at all.
     */
    private static final Name[] SKIPPED_NAMES = {
        KEYS_NAME,
        NAVTITLE_NAME,
        LOCKTITLE_NAME,
        HREF_NAME,
        KEYREF_NAME,
        TYPE_NAME,
        CHUNK_NAME,
        COPY_TO_NAME,
        FORMAT_NAME,
        SCOPE_NAME,
        PROCESSING_ROLE_NAME
    };
}
