/*
 * Names the DocBook sectioning context of the first node in a node set and turns that name into a
 * maximum section nesting level. docbookHierarchyName finds the node's element and uses
 * lookupHierarchyName to find its nearest sectioning ancestor; for chapter, appendix, article,
 * part and book it adds "-sect1" when sectN elements are involved. docbookSectionMaxLevel maps
 * those names to numbers, with -1 for anything else.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.NodeIterator;

public final class XPathFunctions {
    private XPathFunctions() {}

    public static String docbookHierarchyName(NodeIterator nodes) {
        String hierarchy = null;
        Element element = toElement(nodes);

        if (element != null) {
            // A root element gives its own local name, whatever it is; for example a root "para"
            // yields "para".
            if (element.getParentElement() == null) {
                // element is the top-level root.
                hierarchy = element.getLocalName();
            } else {
                hierarchy = lookupHierarchyName(element);
            }
        }

        // "book" is the fallback when there is no usable node or no sectioning ancestor.
        return (hierarchy != null) ? hierarchy : "book";
    }

    private static Element toElement(NodeIterator nodes) {
        XNode xnode = null;

        try {
            // Only the first node is looked at; an evaluation error is treated like an empty node
            // set.
            xnode = nodes.next();
        } catch (EvalException e) {
            // Ignored.
        }

        // Items that are not Node instances yield null, which becomes "book" above.
        if (xnode == null || !(xnode instanceof Node)) {
            // Only document nodes are handled.
            return null;
        }

        Element element;
        if (xnode.type() == XNode.Type.ELEMENT) {
            element = (Element) xnode;
        } else {
            // A non-element node, such as text, is judged by its parent element.
            element = ((Node) xnode).getParentElement();
        }

        return element;
    }

    /**
     * The search starts at the parent, not at the element. Example: a para inside sect2 inside
     * chapter gives "sect2"; a sect1 directly under chapter gives "chapter-sect1"; a para in a
     * chapter containing no sectN element gives "chapter".
     */
    public static String lookupHierarchyName(Element element) {
        Element section = null;
        String hierarchy = null;

        for (Element parent = element.getParentElement();
             parent != null;
             parent = parent.getParentElement()) {
            String localName = parent.getLocalName();

            if ("sect5".equals(localName) ||
                "sect4".equals(localName) ||
                "sect3".equals(localName) ||
                "sect2".equals(localName) ||
                "sect1".equals(localName) ||

                "section".equals(localName) ||

                "chapter".equals(localName) ||
                "appendix".equals(localName) ||

                "article".equals(localName) ||
                "part".equals(localName) ||
                "book".equals(localName)) {

                section = parent;
                hierarchy = localName;
                break;
            }
        }

        // Names such as "sect2" or "section" are returned unchanged; only the larger containers
        // can get the suffix.
        if (hierarchy != null) {
            if ("chapter".equals(hierarchy) ||
                "appendix".equals(hierarchy) ||
                "article".equals(hierarchy) ||
                "part".equals(hierarchy) ||
                "book".equals(hierarchy)) {

                boolean findSect1;

                String localName = element.getLocalName();

                // If the element is itself a sectN, the suffix applies without searching.
                if ("sect5".equals(localName) ||
                    "sect4".equals(localName) ||
                    "sect3".equals(localName) ||
                    "sect2".equals(localName) ||
                    "sect1".equals(localName)) {

                    findSect1 = true;
                } else {
                    // Otherwise the container's whole subtree is searched for any sectN element.
                    findSect1 = findSect(section);
                }

                if (findSect1) {
                    hierarchy = hierarchy + "-sect1";
                }
            }
        }

        return hierarchy;
    }

    /**
     * Depth-first search of the element and its descendant elements; recursion depth equals tree
     * depth.
     */
    private static boolean findSect(Element element) {
        String localName = element.getLocalName();

        if ("sect5".equals(localName) ||
            "sect4".equals(localName) ||
            "sect3".equals(localName) ||
            "sect2".equals(localName) ||
            "sect1".equals(localName)) {

            return true;
        }

        for (Node child = element.getFirstChild();
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT &&
                findSect((Element) child)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Traced: "book-sect1" gives 7, "chapter-sect1" 6, "sect3" 3, while a plain "book", "chapter"
     * or "section" gives -1.
     */
    public static double docbookSectionMaxLevel(NodeIterator nodes) {
        int maxLevel;
        String hierarchy = docbookHierarchyName(nodes);

        if ("book-sect1".equals(hierarchy) ||
            "part-sect1".equals(hierarchy)) {

            maxLevel = 7;

        } else if ("article-sect1".equals(hierarchy) ||
                   "chapter-sect1".equals(hierarchy) ||
                   "appendix-sect1".equals(hierarchy)) {

            maxLevel = 6;

        } else if ("sect1".equals(hierarchy)) {
            maxLevel = 5;

        } else if ("sect2".equals(hierarchy)) {
            maxLevel = 4;

        } else if ("sect3".equals(hierarchy)) {
            maxLevel = 3;

        } else if ("sect4".equals(hierarchy)) {
            maxLevel = 2;

        } else if ("sect5".equals(hierarchy)) {
            maxLevel = 1;

        } else {
            maxLevel = -1;
        }

        return maxLevel;
    }
}
