/*
 * Restructures an element tree by wrapping runs of sibling elements into newly created container
 * elements, driven by attributes in the group namespace. The tree is walked in post-order from the
 * root. Any element with at least one child carrying a container attribute is treated as a
 * section, and its element children are scanned left to right against a stack of open groups that
 * is emptied at the start of each section. An id opens a group or rejoins one, nesting values
 * decide when groups close, and members are moved into containers. The three group attributes are
 * stripped from every element only after the whole walk.
 */
package com.obdelio.xml.xed;

import com.obdelio.toxml.process.Constants;
import com.obdelio.toxml.process.xpscript.Command;
import com.obdelio.toxml.process.xpscript.Msg;
import com.obdelio.toxml.process.xpscript.WithVariables;
import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.util.Stack;

public final class GroupCmd extends Command {
    /**
     * Argument specification handed to parseArguments: a single argument named tree of type Node,
     * with a third entry naming the context node.
     */
    private static final String ARG_SPEC[] = { 
        "tree", "Node", "(context node)"
    };

    private static final Name CONTAINER_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "container");

    private static final Name ID_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "id");

    private static final Name NESTING_ATTR = Name.get(
        Constants.GROUP_NAMESPACE, "nesting");

    /**
     * One open group on the stack: the container its members go into, the id that rejoins it, and
     * the nesting value that decides whether later elements open a child group or close this one.
     */
    private static final class Group {
        public final Element container;
        public final String id;
        public final double nesting;

        public Group(Element container, String id, double nesting) {
            this.container = container;
            this.id = id;
            this.nesting = nesting;
        }
        
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("Group[container=");
            s.append(this.container.getLocalName());
            s.append(", id=");
            s.append(this.id);
            s.append(", nesting=");
            s.append(this.nesting);
            s.append(']');
            
            return s.toString();
        }
    }

    public void executeCommand(
        Object[] args, XNode context, ExprContext xcontext,
        NamespacePrefixMap prefixMap, Console console)
        throws IllegalArgumentException, RuntimeException {

        Object[] v = parseArguments(
            args, ARG_SPEC, "group", context, xcontext, prefixMap);

        Element root = null;

        // A document contributes its root element and an element is used as is; any other node
        // type leaves root null and is rejected below.
        Node tree = (Node) v[0];
        switch (tree.getType()) {
        case DOCUMENT: {
            root = ((Document) tree).getRootElement();
            break;
        }

        case ELEMENT: {
            root = (Element) tree;
            break;
        }

        default:
            break;
        }

        if (root == null) {
            throw new IllegalArgumentException(
                Msg.msg(
                    "cannotEvaluateArgAs", "group", "tree", "Element"));
        }

        // The one stack is shared by every section, and processSection empties it before use, so
        // groups never span sections.
        Stack<Group> groups = new Stack<Group>();
        processSections(root, groups, xcontext, prefixMap);

        // Attributes are removed only after grouping because processElement reads id and nesting,
        // and parseContainer reads container, from elements that may already have been moved.
        removeGroupAttributes(root);
    }

    private void processSections(
        Element element, Stack<Group> groups, 
        ExprContext xcontext, NamespacePrefixMap prefixMap)
        throws RuntimeException {
    
        // Post-order processing.

        for (Node child = element.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getType() == Node.Type.ELEMENT) {
                processSections(
                    (Element) child, groups, xcontext, prefixMap);
            }
            child = next;
        }
        
        // Runs after the children, so inner sections are grouped before this element's own
        // children are rearranged; isSection looks only at direct children.
        if (isSection(element)) {
            processSection(element, groups, xcontext, prefixMap);
        }
    }

    private static boolean isSection(Element element) {
        for (Node child = element.getFirstChild(); 
             child != null;
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT &&
                ((Element) child).hasAttribute(CONTAINER_ATTR)) {
                return true;
            }
        }
        
        return false;
    }

    private void processSection(
        Element element, Stack<Group> groups,
        ExprContext xcontext, NamespacePrefixMap prefixMap)
        throws RuntimeException {

        groups.removeAllElements();

        for (Node child = element.getFirstChild(); child != null; ) {
            // next is taken first because processElement may detach child or wrap it into a
            // container, so child's own sibling link can't be followed afterwards.
            Node next = child.getNextSibling();
            if (child.getType() == Node.Type.ELEMENT) {
                processElement(
                    (Element) child, groups, xcontext, prefixMap);
            }
            child = next;
        }
    }

    private void processElement(
        Element element, Stack<Group> groups,
        ExprContext xcontext, NamespacePrefixMap prefixMap)
        throws RuntimeException {

        String id = element.getAttribute(ID_ATTR);
        // A missing nesting attribute counts as 0.0, so such an element never opens a child group
        // under a group of nesting 0 or more, and closes such groups instead.
        double nesting = element.getDoubleAttribute(NESTING_ATTR, 0.0d);
        
        Group group = currentGroup(groups);
        
        // Outside any group, an element without an id stays where it is; an id opens a top-level
        // group whose container takes the element's place in the section.
        if (group == null) {
            if (id != null) {
                pushGroup(
                    null, element, id, nesting,
                    groups, xcontext, prefixMap);
            }
        } else {
            if (id == null) {
                // No @id.
                
                if (nesting <= group.nesting) {
                    // Back to a parent group.
                    group = null;
                    // Pops until a group with smaller nesting is on top; e.g. with stack nestings
                    // 1 then 2 and an element at 2, the nesting-2 group is popped and the element
                    // joins the nesting-1 group, while an element at 0 empties the stack and stays
                    // in place.
                    while (!groups.empty()) {
                        {
                        Group g = groups.peek();
                        if (g.nesting < nesting) {
                            group = g;
                            break;
                        } 
                        }
                        groups.pop();
                    }
                }
        
                // When nesting is greater than the current group's, nothing is popped and the
                // element simply joins the current group.
                addMember(group, element, xcontext);
            } else {
                // @id present.
                
                if (id.equals(group.id)) {
                    // Id of a sibling group.
                    
                    addMember(group, element, xcontext);
                    
                } else {
                    // A new id at a deeper nesting opens a group whose container becomes a member
                    // of the current group.
                    if (nesting > group.nesting) {
                        // Start a child group.
                        pushGroup(
                            group, element, id, nesting, 
                            groups, xcontext, prefixMap);
        
                    } else {
                        // Back to a parent or uncle group ("sibling
                        // group which is not descendant of a sibling
                        // group").
                        
                        group = null;
                        while (!groups.empty()) {
                            {
                            Group g = groups.peek();
                            // Stops at a group with the same id, which is rejoined, or at the
                            // first shallower group, which becomes the parent of a new one; e.g.
                            // stack a(1), b(2) and an element with id a at nesting 2 pops b and
                            // rejoins a.
                            if (g.id.equals(id) || g.nesting < nesting) {
                                group = g;
                                break;
                            }
                            }
                            groups.pop();
                        }
                        
                        // A null group here means the stack was emptied, so pushGroup starts a new
                        // top-level group in the section.
                        if (group != null && group.id.equals(id)) {
                            // Back to a (non-parent) uncle group.

                            addMember(group, element, xcontext);
    
                        } else {
                            // Not a uncle, but a parent.
                            // Start a child group.
                            
                            pushGroup(
                                group, element, id, nesting, 
                                groups, xcontext, prefixMap);
                        }
                    }
                }
            }
        }
    }

    private static Group currentGroup(Stack<Group> groups) {
        return groups.empty() ? null : groups.peek();
    }

    /**
     * Builds the container from the element's container attribute; a null result, whether the
     * attribute is absent or createContainer can't parse its text, becomes a RuntimeException
     * naming the attribute and the element's XPath.
     */
    private static Element parseContainer(
        Element element, NamespacePrefixMap prefixMap, int nesting) 
        throws RuntimeException {
        
        Element container = null;
        
        String container_s = element.getAttribute(CONTAINER_ATTR);
        if (container_s != null) {
            container = createContainer(container_s, prefixMap, nesting);
        }

        if (container == null) {
            String detail;
            // An empty value is reported as missing, and any other unusable value as invalid.
            if (container_s == null || container_s.length() == 0) {
                detail = Msg.msg(
                    "missingAttribute",
                    CONTAINER_ATTR.format(true, prefixMap), 
                    element.getXPath());
            } else {
                detail = Msg.msg(
                    "invalidAttribute",
                    container_s,
                    CONTAINER_ATTR.format(true, prefixMap), 
                    element.getXPath());
            }
            throw new RuntimeException(detail);
        }

        return container;
    }
    
    /**
     * Parses an element name, then after the first space, pseudo-attribute text. E.g. with nesting
     * 2, ul class='level{$nesting}' becomes ul class='level2', which splits into the name ul and
     * the attribute text class='level2'.
     */
    private static Element createContainer(
        String container_s, NamespacePrefixMap prefixMap,
        int nesting) {

        container_s = container_s.trim();
        // A negative nesting leaves the placeholder untouched; pushGroup always passes the new
        // stack depth, which is at least 1.
        if (nesting >= 0 &&
            container_s.indexOf("{$nesting}") >= 0) {
            container_s = StringUtil.replaceAll(
                container_s, "{$nesting}", 
                Integer.toString(nesting));
        }   

        String elemName;
        String attrs;
        
        int space = container_s.indexOf(' ');
        if (space < 0) {
            elemName = container_s;
            attrs = null;
        } else {
            elemName = container_s.substring(0, space);
            attrs = container_s.substring(space + 1);
        }
        
        Element container = null;
        
        // A name that fails to parse leaves container null, which parseContainer reports as an
        // invalid attribute.
        Name name = Name.parse(elemName, false, prefixMap);
        if (name != null) {
            container = new Element(name);
            
            if (attrs != null) {
                String[] pa = ProcessingInstruction.parsePseudoAttributes(
                    attrs);

                int count;                    
                if (pa != null && 
                    (count = pa.length) > 0) {
                    // pa holds names at even indexes and values at the following odd ones; one
                    // unparsable attribute name discards the whole container.
                    for (int i = 0; i < count; i += 2) {
                        Name attrName = Name.parse(
                            pa[i], true, prefixMap);

                        if (attrName == null) {
                            container = null;
                            break;
                        }
                        
                        container.putAttribute(attrName, pa[i + 1]);
                    }
                }
            }
        }

        return container;
    }

    private static void pushGroup(
        Group parent, Element element, String id, double nesting, 
        Stack<Group> groups, ExprContext xcontext, NamespacePrefixMap prefixMap) 
        throws RuntimeException {
        
        // The placeholder number is the depth the new group will have on the stack, not its
        // nesting attribute: a top-level group gets 1, and a group opened beneath it gets 2.
        Element container = parseContainer(element, prefixMap, groups.size() + 1);
        
        // A top-level container takes the element's position in the section, while a child
        // container is placed through doAddMember inside its parent group's container.
        if (parent == null) {
            // Replace "element" with "container".
            element.getParent().replaceChild(element, container); 
            container.appendChild(element);
        } else {
            // Move "element" within "container".
            
            element.getParent().removeChild(element);
            container.appendChild(element);

            doAddMember(parent, container, xcontext);
        }

        // The group is pushed only after the container is in the tree, so a container attribute
        // that fails to parse leaves both the stack and the tree unchanged.
        groups.push(new Group(container, id, nesting));
    }

    private static void addMember(
        Group group, Element element, ExprContext xcontext) {

        // A null group leaves the element where it is, which is how elements after every group has
        // closed stay in the section.
        if (group != null) {
            element.getParent().removeChild(element);
            doAddMember(group, element, xcontext);
        }
    }

    private static void doAddMember(
        Group group, Element member, ExprContext xcontext) {

        Element parent = null;
        
        // The expression context must also be a WithVariables.
        WithVariables support = (WithVariables) xcontext;
        Name memberName = member.getName();

        // Descends from the container through each last child element and appends the member under
        // the first element that isChildElement accepts, falling back to the container. E.g. if
        // the container refuses the member but its last child accepts it, the member goes into
        // that last child.
        Element current = group.container;
        while (current != null) {
            if (support.isChildElement(
                    current.getName(), memberName)) {
                parent = current;
                break;
            }

            current = current.getLastChildElement();
        }
        
        if (parent == null) {
            parent = group.container;
        }
        parent.appendChild(member);
    }

    /**
     * Recurses over the final tree, so members and containers that were moved under root are
     * stripped too.
     */
    private static void removeGroupAttributes(Element element) {
        element.removeAttribute(CONTAINER_ATTR);
        element.removeAttribute(ID_ATTR);
        element.removeAttribute(NESTING_ATTR);
        
        for (Node child = element.getFirstChild(); 
             child != null; 
             child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                removeGroupAttributes((Element) child);
            }
        }
    }
}
