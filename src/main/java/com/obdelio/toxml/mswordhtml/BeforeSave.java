/*
 * Tidies an XHTML document before it is saved by joining adjacent sibling elements whose content
 * can be combined, after the inherited edit has run. Starting at the body, mergeBlocks joins runs
 * of directly adjacent blockquote elements and descends through block containers. Inside p, li and
 * h1 to h6 it hands over to mergeInlines, which joins adjacent inline elements with the same name
 * and equal attributes at every depth. Both rely on merge, which moves the later element's
 * children into the earlier one and joins touching text.
 */
package com.obdelio.toxml.mswordhtml;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

import java.util.IdentityHashMap;
import java.util.Iterator;

final class BeforeSave extends com.obdelio.toxml.process.BeforeSave {

    private final static Name BLOCKQUOTE_ELEM = 
        Name.get(Namespace.XHTML, "blockquote");
    private final static Name P_ELEM = Name.get(Namespace.XHTML, "p");
    private final static Name LI_ELEM = Name.get(Namespace.XHTML, "li");

    private final static Name H1_ELEM = Name.get(Namespace.XHTML, "h1");
    private final static Name H2_ELEM = Name.get(Namespace.XHTML, "h2");
    private final static Name H3_ELEM = Name.get(Namespace.XHTML, "h3");
    private final static Name H4_ELEM = Name.get(Namespace.XHTML, "h4");
    private final static Name H5_ELEM = Name.get(Namespace.XHTML, "h5");
    private final static Name H6_ELEM = Name.get(Namespace.XHTML, "h6");

    private final static String[] MERGEABLE_INLINE_LOCAL_NAMES = 
    {
        "abbr", "acronym", "b", "bdo", "big", "cite", 
        "code", "dfn", "em", "font", "i", "kbd", "q", 
        "s", "samp", "small", "span", "strike", 
        "strong", "sub", "sup", "tt", "u", "var"
    };

    /**
     * Used as a set of the names listed above. Identity lookup fits because names are compared
     * with == throughout, which relies on Name.get returning one shared instance per namespace and
     * local name.
     */
    private final static IdentityHashMap<Name,Name> MERGEABLE_INLINE_NAMES =
        new IdentityHashMap<Name,Name>();
    
    static 
    {
        for (String ln : MERGEABLE_INLINE_LOCAL_NAMES) {
            Name name = Name.get(Namespace.XHTML, ln);
            MERGEABLE_INLINE_NAMES.put(name, name);
        }
    }

    private static boolean isMergeableInline(Name name)
    {
        synchronized (MERGEABLE_INLINE_NAMES) {
            return MERGEABLE_INLINE_NAMES.containsKey(name);
        }
    }

    public BeforeSave()
    {
        super(true);
    }

    /**
     * The inherited edit runs first. The root's child element at index 1 is taken as the body, and
     * when there is none only the inherited edit takes effect.
     */
    public void edit(Document doc, Console console)
    {
        super.edit(doc, console);

        Element root = doc.getRootElement();
        Element body = root.getChildElement(1);

        if (body != null) {
            mergeBlocks(body);
        }
    }

    private static void mergeBlocks(Element parent)
    {
        // Merge directly successive <blockquote> elements.

        Element previous = null;
        Node next;

        // Any node between two blockquotes, even a whitespace-only text node, resets previous, so
        // only directly touching siblings are joined. When merge refuses because attributes
        // differ, the later blockquote becomes the target for the ones after it. next is read
        // before removeChild so the walk survives the removal.
        for (Node node = parent.getFirstChild(); node != null; node = next) {
            next = node.getNextSibling();

            if (node.getType() == Node.Type.ELEMENT) {
                Element blockquote = (Element) node;

                if (blockquote.getName() == BLOCKQUOTE_ELEM) {
                    if (previous != null && merge(blockquote, previous)) {
                        parent.removeChild(blockquote);
                    } else {
                        previous = blockquote;
                    }

                    continue;
                }
            }

            previous = null;
        }

        // Recursively merge directly successive inline elements having the
        // same name and the same attribute values.

        for (Node node = parent.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;
                Name name = element.getName();

                // Paragraph-like blocks switch to inline merging, and every other element, merged
                // blockquotes included, is searched again for blocks. Because this pass runs after
                // the joining pass, the combined children of a merged blockquote are visited only
                // once.
                if (name == P_ELEM || name == LI_ELEM ||
                    name == H1_ELEM || name == H2_ELEM || name == H3_ELEM ||
                    name == H4_ELEM || name == H5_ELEM || name == H6_ELEM) 
                {
                    mergeInlines(element);
                } else {
                    mergeBlocks(element);
                }
            }
        }
    }

    private static void mergeInlines(Element parent)
    {
        Element previous = null;
        Node next;

        // Same walk as in mergeBlocks, but previous must also carry the same name: for
        // <b>x</b><i>y</i><i>z</i> the two i elements join while b stays apart.
        for (Node node = parent.getFirstChild(); node != null; node = next) {
            next = node.getNextSibling();

            if (node.getType() == Node.Type.ELEMENT) {
                Element inline = (Element) node;
                Name name = inline.getName();

                if (isMergeableInline(name)) {
                    if (previous != null && previous.getName() == name && 
                        merge(inline, previous))
                    {
                        parent.removeChild(inline);
                    } else {
                        previous = inline;
                    }

                    continue;
                }
            }

            previous = null;
        }

        for (Node node = parent.getFirstChild(); node != null; 
             node = node.getNextSibling())
        {
            // Recursing only after joining lets content that was just brought together join as
            // well: <b><i>x</i></b><b><i>y</i></b> first becomes <b><i>x</i><i>y</i></b>, and the
            // call into b then yields <b><i>xy</i></b>.
            if (node.getType() == Node.Type.ELEMENT) {
                Element element = (Element) node;
                mergeInlines(element);
            }
        }
    }

    /**
     * Joins elem into target only when both carry the same number of attributes and every
     * attribute of elem has an equal value on target. On refusal nothing is moved and false is
     * returned. On success elem is left empty and the caller removes it.
     */
    private static boolean merge(Element elem, Element target)
    {
        assert(elem.getName() == target.getName());

        final int attributeCount = target.getAttributeCount();
        if (elem.getAttributeCount() != attributeCount) {
            return false;
        }

        if (attributeCount > 0) {
            boolean sameAttributes = true;

            for (Iterator<Attribute> e = elem.getAttributes(false);
                 e.hasNext(); )
            {
                Attribute attr = e.next();
                if (!attr.value.equals(target.getAttribute(attr.name))) {
                    sameAttributes = false;
                    break;
                }
            }

            if (!sameAttributes) {
                return false;
            }
        }

        // Can be merged.

        Node next;

        // Children move in order. A text child is appended to target's last child when that is
        // text, so the two runs become one text node, and any other child is appended as it is.
        for (Node child = elem.getFirstChild(); child != null; child = next) {
            next = child.getNextSibling();
            elem.removeChild(child);

            if (child.getType() == Node.Type.TEXT) {
                Node targetChild = target.getLastChild();

                if (targetChild != null &&
                    targetChild.getType() == Node.Type.TEXT) {
                    Text targetText = (Text) targetChild;
                    targetText.appendText(((Text)child).getText());
                } else {
                    target.appendChild(child);
                }
            } else {
                target.appendChild(child);
            }
        }

        return true;
    }
}
