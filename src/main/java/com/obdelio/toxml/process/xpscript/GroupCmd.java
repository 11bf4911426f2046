/*
 * Wraps runs of sibling elements in new container elements, driven by id, nesting and container
 * attributes in the group namespace. From the root element of the tree argument it recurses
 * depth-first and, for each body, th, td or div after its descendants, scans that element's child
 * elements with a stack of open groups: an element with a new id opens a group whose container,
 * built from its container attribute, takes its place, and later elements join the group their id
 * or nesting selects. The group attributes are then stripped from the whole tree.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.toxml.process.Constants;
import com.obdelio.toxml.process.HTMLElements;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.util.Stack;

final class GroupCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "tree", "Node", "(context node)",
    };

    // Elements whose child elements are grouped.
    private static final Name[] SECTION_NAMES = {
        Name.get(Namespace.XHTML, "body"),
        Name.get(Namespace.XHTML, "th"),
        Name.get(Namespace.XHTML, "td"),
        Name.get(Namespace.XHTML, "div"),
    };

    /**
     * Its value is a tag name optionally followed by pseudo-attributes, such as div
     * class='g{$nesting}', from which createContainer builds the container.
     */
    private static final Name CONTAINER_ATTR =
        Name.get(Constants.GROUP_NAMESPACE, "container");

    private static final Name ID_ATTR =
        Name.get(Constants.GROUP_NAMESPACE, "id");

    private static final Name NESTING_ATTR =
        Name.get(Constants.GROUP_NAMESPACE, "nesting");

    /**
     * An open group on the stack: the container that receives its members, its id, and its nesting
     * depth.
     */
    private static final class Group
    {
        public final Element container;
        public final String id;
        public final double nesting;

        public Group(Element container, String id, double nesting)
        {
            this.container = container;
            this.id = id;
            this.nesting = nesting;
        }

        public String toString()
        {
            StringBuilder buf = new StringBuilder();

            buf.append("Group[container=");
            buf.append(container.getLocalName());
            buf.append(", id=");
            buf.append(id);
            buf.append(", nesting=");
            buf.append(nesting);
            buf.append(']');

            return buf.toString();
        }
    }

    public void executeCommand(Object[] args, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws IllegalArgumentException, RuntimeException
    {
        Object[] arguments = parseArguments(
            args, ARG_SPEC, "group", contextNode, exprContext, nsPrefixMap
        );

        Element rootElement = null;

        Node tree = (Node) arguments[0];
        switch (tree.getType()) {
        case DOCUMENT:
            rootElement = ((Document) tree).getRootElement();
            break;
        case ELEMENT:
            rootElement = (Element) tree;
            break;
        }

        // A document without a root element, or a node of any other type, is rejected.
        if (rootElement == null) {
            throw new IllegalArgumentException(Msg.msg(
                "cannotEvaluateArgAs", "group", "tree", "Element"
            ));
        }

        processSections(rootElement, new Stack<Group>(), nsPrefixMap);

        // Runs after all sections have been grouped, so no element loses its group attributes
        // before its section is scanned; it also strips them from moved members.
        removeGroupAttributes(rootElement);
    }

    private void processSections(Element parent, Stack<Group> currentGroup,
        NamespacePrefixMap nsPrefixMap)
        throws RuntimeException
    {
        // Depth-first search.
        Node n = parent.getFirstChild();
        while (n != null) {
            Node nextSibling = n.getNextSibling();
            if (n.getType() == Node.Type.ELEMENT) {
                processSections((Element) n, currentGroup, nsPrefixMap);
            }
            n = nextSibling;
        }

        // Children are handled first, so inner sections are grouped before an enclosing section
        // moves their ancestors into containers.
        if (ArrayUtil.find(SECTION_NAMES, parent.getName()) >= 0) {
            processSection(parent, currentGroup, nsPrefixMap);
        }
    }

    private void processSection(Element parent, Stack<Group> currentGroup,
        NamespacePrefixMap nsPrefixMap)
        throws RuntimeException
    {
        // Clearing the stack keeps groups from continuing across sections.
        currentGroup.removeAllElements();

        Node n = parent.getFirstChild();
        while (n != null) {
            // The next sibling is read first because processing may move n into a container, after
            // which its sibling links point inside that container.
            Node nextSibling = n.getNextSibling();
            if (n.getType() == Node.Type.ELEMENT) {
                processElement((Element) n, currentGroup, nsPrefixMap);
            }
            n = nextSibling;
        }
    }

    /**
     * Places one child element of a section. Example with children A(id x), B(nesting 1), C(id x),
     * D(id y, nesting 1), E(id y), F: A opens group x, its container replacing A; B, deeper than
     * x, joins x; C rejoins x; D, deeper, opens group y whose container is appended to x's; E
     * joins y; F, nesting 0, finds no shallower group and stays where it is.
     */
    private void processElement(Element e, Stack<Group> currentGroup,
        NamespacePrefixMap nsPrefixMap)
        throws RuntimeException
    {
        final String id = e.getAttribute(ID_ATTR);
        final double nesting = e.getDoubleAttribute(NESTING_ATTR, 0);
        // If nesting is missing -> nesting = 0.

        Group group = currentGroup(currentGroup);

        // Before any group is open, elements without an id are left in place.
        if (group == null) {
            if (id != null) {
                pushGroup(null, e, id, nesting, currentGroup, nsPrefixMap);
            }
            else {
                // Ignore.
            }
        }
        else {
            if (id != null) {
                if (id.equals(group.id)) {
                    // Add member to current group.
                    addMember(group, e);
                }
                else {
                    if (nesting > group.nesting) {
                        // A group nested in the current group.
                        pushGroup(group, e, id, nesting, currentGroup, nsPrefixMap);
                    }
                    else {
                        Group g = null;

                        // Look for a group having this id or an outer group.
                        Group outer = null;
                        // Groups that neither have this id nor are shallower than the element are
                        // popped and closed for good; the loop stops at one to rejoin or to nest a
                        // new group in.
                        while (!currentGroup.empty()) {
                            outer = currentGroup.peek();
                            if (outer.id.equals(id) ||
                                outer.nesting < nesting) {
                                g = outer;
                                break;
                            }

                            currentGroup.pop();
                        }

                        // No match leaves g null and the new group becomes a top-level one whose
                        // container replaces e in place.
                        if (g == null || !g.id.equals(id)) {
                            pushGroup(g, e, id, nesting, currentGroup, nsPrefixMap);
                        }
                        else {
                            // An outer group!
                            addMember(g, e);
                        }
                    }
                }
            }
            else {
                if (nesting > group.nesting) {
                    // Member of current group.
                }
                else {
                    // Pops to the first group shallower than the element; if none is left, group
                    // stays null and addMember leaves the element where it is.
                    group = null;

                    // Member of an outer group or no group?
                    while (!currentGroup.empty()) {
                        Group g = currentGroup.peek();
                        if (g.nesting < nesting) {
                            group = g;
                            break;
                        }

                        currentGroup.pop();
                    }
                }

                addMember(group, e);
            }
        }
    }

    /**
     * Returns the top of the stack, or null when no group is open, instead of letting peek throw
     * on an empty stack.
     */
    private static Group currentGroup(Stack<Group> currentGroup)
    {
        if (currentGroup.empty()) {
            return null;
        }
        else {
            return currentGroup.peek();
        }
    }

    /**
     * Builds the container for an element that opens a group. When no container results, it throws
     * a RuntimeException naming the attribute and the element's XPath: missingAttribute for an
     * absent or empty attribute, invalidAttribute otherwise.
     */
    private static Element parseContainer(Element e,
        NamespacePrefixMap nsPrefixMap, int nestingLevel)
        throws RuntimeException
    {
        Element container = null;

        String pseudoAttributes = e.getAttribute(CONTAINER_ATTR);
        if (pseudoAttributes != null) {
            container = createContainer(
                pseudoAttributes, nsPrefixMap, nestingLevel
            );
        }

        if (container == null) {
            String message;
            if (pseudoAttributes == null || pseudoAttributes.length() == 0) {
                message = Msg.msg(
                    "missingAttribute",
                    (Object)CONTAINER_ATTR.format(true, nsPrefixMap),
                    e.getXPath()
                );
            }
            else {
                message = Msg.msg(
                    "invalidAttribute", pseudoAttributes,
                    CONTAINER_ATTR.format(true, nsPrefixMap),
                    e.getXPath()
                );
            }

            throw new RuntimeException(message);
        }

        return container;
    }

    /**
     * Parses a spec of a qualified tag name, a space, and pseudo-attributes. Example: div
     * class='level{$nesting}' at nesting level 2 gives a div with class level2. Returns null when
     * the tag name or any attribute name cannot be parsed.
     */
    private static Element createContainer(String spec,
        NamespacePrefixMap nsPrefixMap, int nestingLevel)
    {
        spec = spec.trim();

        // A negative level disables the substitution; pushGroup passes the stack depth plus one,
        // so it is at least 1.
        if (nestingLevel >= 0 && spec.indexOf("{$nesting}") >= 0) {
            spec = StringUtil.replaceAll(
                spec, "{$nesting}",
                Integer.toString(nestingLevel)
            );
        }

        String tagNameSpec, attrSpec;

        // The first space separates the tag name from the attributes; the spec was trimmed, so it
        // cannot be a leading one.
        int sep = spec.indexOf(' ');
        if (sep < 0) {
            tagNameSpec = spec;
            attrSpec = null;
        }
        else {
            tagNameSpec = spec.substring(0, sep);
            attrSpec = spec.substring(sep + 1);
        }

        Element elt = null;

        Name name = Name.parse(tagNameSpec, false, nsPrefixMap);
        if (name != null) {
            elt = new Element(name);

            if (attrSpec != null) {
                String[] attrs =
                    ProcessingInstruction.parsePseudoAttributes(attrSpec);
                int count = attrs.length;

                if (count > 0) {
                    // The parsed pseudo-attributes come as a flat name/value array.
                    for (int i = 0; i < count; i += 2) { // pairs
                        Name attrName = Name.parse(attrs[i], true, nsPrefixMap);
                        if (attrName == null) {
                            elt = null;
                            break;
                        }

                        elt.putAttribute(attrName, attrs[i + 1]);
                    }
                }
            }
        }

        return elt;
    }

    private static void pushGroup(Group outer, Element e, String id, double nesting,
        Stack<Group> currentGroup, NamespacePrefixMap nsPrefixMap)
        throws RuntimeException
    {
        // The level is the number of groups already open plus one, 1 for a top-level group,
        // counted before this group is pushed; it does not come from the nesting attribute.
        Element container = parseContainer(e, nsPrefixMap, currentGroup.size() + 1);

        // A top-level container takes e's place among its siblings; for a nested group, e is taken
        // out and the new container is added to the outer group like a member.
        if (outer == null) {
            Tree parent = e.getParent();
            parent.replaceChild(e, container);
            container.appendChild(e);
        }
        else {
            Tree parent = e.getParent();
            parent.removeChild(e);
            container.appendChild(e);
            doAddMember(outer, container);
        }

        Group g = new Group(container, id, nesting);
        currentGroup.push(g);
    }

    /**
     * A null group means no enclosing group, and the element stays where it is.
     */
    private static void addMember(Group g, Element e)
    {
        if (g != null) {
            Tree parent = e.getParent();
            parent.removeChild(e);
            doAddMember(g, e);
        }
    }

    /**
     * Descends from the group container through each last child element and appends e to the first
     * level whose element may contain it by HTMLElements.mayContain, or to the group container if
     * none may. For example, an li member of a ul container lands in the ul, while a p member
     * would go into the ul's last li if mayContain allows that.
     */
    private static void doAddMember(Group g, Element e)
    {
        Element container = null;

        Name name = e.getName();

        // Go down to the appropriate enclosed container.
        for (Element p = g.container; p != null; p = p.getLastChildElement()) {
            if (HTMLElements.mayContain(p.getName(), name)) {
                container = p;
                break;
            }
        }

        if (container == null) {
            container = g.container;
        }

        container.appendChild(e);
    }

    /**
     * Recurses through every descendant element, removing the three group attributes wherever
     * present.
     */
    private static void removeGroupAttributes(Element e)
    {
        e.removeAttribute(CONTAINER_ATTR);
        e.removeAttribute(ID_ATTR);
        e.removeAttribute(NESTING_ATTR);

        Node n = e.getFirstChild();
        while (n != null) {
            if (n.getType() == Node.Type.ELEMENT) {
                removeGroupAttributes((Element) n);
            }
            n = n.getNextSibling();
        }
    }
}
