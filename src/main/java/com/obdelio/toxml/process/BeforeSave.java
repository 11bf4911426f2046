/*
 * Edits a parsed XHTML document just before saving, removing traces of the style and group
 * namespaces. edit first drops those namespaces from the prefix preferences and deletes the
 * "styles" comment under the root's first child element. It then walks the whole tree with
 * cleanUp. Finally, unless allow-flow is "yes", it wraps loose inline content in generated
 * paragraphs, starting from the root's child element at index 1. Non-breaking space trimming is
 * off through the public constructor and only a subclass can turn it on.
 */
package com.obdelio.toxml.process;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BeforeSave extends EditStep {
    /**
     * When true, runs of U+00A0 at either end of each text node are replaced by one space.
     */
    protected boolean normalizeNonBreakingSpaces;

    /**
     * If false, inline content found in flow elements is wrapped
     * in paragraphs.
     */
    protected boolean allowFlow;

    public BeforeSave() {
        this(false);
    }

    protected BeforeSave(boolean normalizeNonBreakingSpaces) {
        this.normalizeNonBreakingSpaces = normalizeNonBreakingSpaces;
    }

    /**
     * Parameters:
     * <dl>
     * <dt>allow-flow</dt>
     * <dd>"yes" or "no" (default).</dd>
     * </dl>
     */
    public void setParameter(String name, String value)
        throws IllegalArgumentException {
        // Every parameter reaches the superclass first; any name other than allow-flow is then
        // also passed to unknownParameter.
        super.setParameter(name, value);

        if ("allow-flow".equals(name)) {
            // Any value but exactly "yes", including "Yes" or null, keeps paragraph wrapping on.
            allowFlow = "yes".equals(value);
        } else {
            unknownParameter(name);
        }
    }

    public void edit(Document document, Console console) {
        PrefixPreferences scope = (PrefixPreferences)
            document.getProperty(
                com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY);

        // A document without a prefix map skips this step, and the remaining steps still run.
        if (scope != null) {
            scope.remove(Constants.STYLE_NAMESPACE);
            scope.remove(Constants.GROUP_NAMESPACE);
        }

        Element documentElem = document.getRootElement();

        removeStylesComment(documentElem);

        ArrayList<Name> names = new ArrayList<Name>();
        cleanUp(documentElem, normalizeNonBreakingSpaces, names);

        if (!allowFlow) {
            // Only the child element at index 1 is converted. The null check covers documents with
            // too few child elements.
            Element bodyElem = documentElem.getChildElement(1);

            if (bodyElem != null) { // paranoid?
                noFlowContent(bodyElem);
            }
        }
    }

    // *** Remove <!-- styles --> comment. ***

    private static void removeStylesComment(Element documentElem) {
        Element head = documentElem.getFirstChildElement();

        if (head != null) {
            // Only the direct children of the root's first child element are searched. The loop
            // stops after the first comment whose text starts with "styles".
            for (Node node = head.getFirstChild(); node != null; ) {
                Node nextNode = node.getNextSibling();

                // There is only one such comment!

                if (node.getType() == Node.Type.COMMENT) {
                    Comment comment = (Comment) node;

                    if (comment.getText().startsWith("styles")) {
                        head.removeChild(comment);
                        break;
                    }
                }

                node = nextNode;
            }
        }
    }

    // *** Remove garbage namespace prefix/URI pairs. ***
    // *** Fix spurious non-breaking spaces. ***

    private static void cleanUp(
        Element element,
        boolean normalizeNonBreakingSpaces,
        List<Name> names) {

        // Remove the attributes in the style, group and "urn:x-prefix:"
        // namespaces.

        names.clear();

        // Names are collected first and removed afterwards, so attributes are not removed while
        // their iterator is in use.
        for (Iterator i = element.getAttributes(false); i.hasNext(); ) {
            Attribute attr = (Attribute) i.next();
            Namespace namespace = attr.name.namespace;

            // Style and group namespaces are matched by identity, while any namespace whose URI
            // begins with urn:x-prefix: is matched by text.
            if (namespace == Constants.STYLE_NAMESPACE ||
                namespace == Constants.GROUP_NAMESPACE ||
                namespace.uri.startsWith("urn:x-prefix:")) {
                names.add(attr.name);
            }
        }

        for (Name name : names) {
            element.removeAttribute(name);
        }

        for (Node node = element.getFirstChild(); node != null; ) {
            // The next sibling is taken before the node may be removed, so the walk keeps the
            // original order.
            Node nextNode = node.getNextSibling();

            switch (node.getType()) {
            case TEXT:
                if (normalizeNonBreakingSpaces) {
                    char[] ch = ((Text) node).getTextChars();

                    // Replaces &nbsp; before and after a text node
                    // by a single space.
                    //
                    // Non breaking spaces inside a text node
                    // are not removed.

                    int last = ch.length - 1;
                    int first = 0;

                    // For U+00A0 "ab" U+00A0, first ends at 1 and last at 2, so the node becomes "
                    // ab ". An all-U+00A0 node becomes a single space, and an empty node is left
                    // unchanged.
                    while (first <= last && ch[first] == '\u00A0') {
                        first++;
                    }

                    while (last > first && ch[last] == '\u00A0') {
                        last--;
                    }

                    if (first != 0 || last != ch.length - 1) {
                        StringBuilder buf = new StringBuilder();
                        buf.append(ch, first, last-first+1);
                        if (last != ch.length - 1) {
                            buf.append(' ');
                        }
                        if (first != 0) {
                            buf.insert(0, ' ');
                        }

                        ((Text) node).setText(buf.toString());
                    }
                }
                break;

            case ELEMENT:
                Element elem = (Element) node;
                Name elemName = elem.getName();

                // Elements in urn:x-prefix: namespaces are dropped with all their content and are
                // not visited.
                if (elemName.namespace.uri.startsWith("urn:x-prefix:")) {
                    element.removeChild(elem);
                    break;
                }

                // == matches only when the element carries the very Name instance held in
                // IMG_ELEM. A missing alt is then set to "???".
                if (elemName == IMG_ELEM && !elem.hasAttribute(ALT_ATTR)) {
                    // Insert an alt attribute for <img>.

                    elem.putAttribute(ALT_ATTR, "???");
                }

                // The recursion clears the shared names list, which is harmless because this
                // element's attributes were already removed.
                cleanUp(elem, normalizeNonBreakingSpaces, names);
                break;
            }

            node = nextNode;
        }
    }

    private static final Name IMG_ELEM =
        Name.get(Namespace.XHTML, "img");
    private static final Name ALT_ATTR =
        Name.get(Namespace.NONE, "alt");

    // *** Convert document to "no-flow" model. ***

    private static void noFlowContent(Element bodyElem) {
        // Only elements that HTMLElements classifies as flow get their loose inline content
        // wrapped; the rest are only descended into.
        if (HTMLElements.isFlow(bodyElem.getName())) {
            wrapInlines(bodyElem);
        }

        // The loop runs after wrapping, so generated p wrappers are among the children and are not
        // descended into.
        for (Node node = bodyElem.getFirstChild(); node != null;
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element) node;

                if (elem.getName() != P_ELEM) { // do not descend into <p>
                    noFlowContent(elem);
                }
            }
        }
    }

    /**
     * Moves each run of consecutive text nodes and inline elements into one new p. A non-inline
     * element ends the run, while comments and other node types neither move nor end it. For
     * children "a", <b>, <div>, "c" the result is p("a", <b>), <div>, p("c"). Whitespace-only text
     * is wrapped too.
     */
    private static void wrapInlines(Element elem) {
        Element wrapper = null;

        for (Node node = elem.getFirstChild(); node != null; ) {
            Node nextNode = node.getNextSibling();

            switch (node.getType()) {
            case TEXT:
                {
                    if (wrapper == null) {
                        wrapper = insertWrapper(elem, node);
                    }

                    Text text = (Text) node;

                    elem.removeChild(text);
                    wrapper.appendChild(text);
                }
                break;

            case ELEMENT:
                {
                    Element inline = (Element) node;

                    if (HTMLElements.isInline(inline.getName())) {
                        if (wrapper == null) {
                            wrapper = insertWrapper(elem, node);
                        }

                        elem.removeChild(inline);
                        wrapper.appendChild(inline);
                    } else {
                        wrapper = null;
                    }
                }
                break;
            }

            node = nextNode;
        }
    }

    /**
     * The wrapper is inserted through insertChild with node, the first member of the run, before
     * that node is moved into it.
     */
    private static Element insertWrapper(Element elem, Node node) {
        Element wrapper = new Element(P_ELEM);

        // Marks the generated paragraph.
        wrapper.putAttribute(CLASS_ATTR, "anonymous");

        elem.insertChild(node, wrapper);
        return wrapper;
    }

    private static final Name P_ELEM =
        Name.get(Namespace.XHTML, "p");
    private static final Name CLASS_ATTR =
        Name.get(Namespace.NONE, "class");
}
