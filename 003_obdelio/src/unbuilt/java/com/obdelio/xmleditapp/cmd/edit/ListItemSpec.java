/*
 * Holds a per-document description of which element names act as inline content, paragraphs, list
 * items and lists, and offers the tree operations the list item commands need. The description is
 * parsed from a system property keyed by the document's configuration name. get() parses it once
 * and caches the result, or a failure marker, as a document property, so later calls are cheap and
 * keep returning null while the description is unusable. getSelectionInfo() classifies the current
 * selection, createListItems() and wrapListItem() build new item elements from sibling ranges, and
 * unwrapListItem() does the reverse. saveItemBoundaries() passes item start flags to the next
 * createListItems() call through a second document property, which that call consumes.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.edit.AddBlockInFlow;
import com.obdelio.xmledit.edit.EditUtil;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * List item specification used by the promoteListItem and
 * demoteListItem commands.
 */
final class ListItemSpec
{
    /**
     * Used as a set in which each key maps to itself, with lookups by object identity. It is null
     * when the specification has no inline= line, and that null is what the other methods test to
     * decide whether text sits directly in list items instead of in paragraphs.
     */
    public final IdentityHashMap<Name,Name> inlineNames;
    /**
     * Never empty in a usable spec, and element [0] is the name used whenever a paragraph must be
     * created. isParagraph() compares names with ==, so a name matches only when it is the same
     * Name object.
     */
    public final Name[] paragraphNames;
    /**
     * Element [0] names every list item this class creates, even when several item names are
     * listed.
     */
    public final Name[] itemNames;
    /**
     * Element [0] names the template list and is the fallback of lookupListName().
     */
    public final Name[] listNames;

    /**
     * Built lazily by compileListItemChildNames() on the first element passed to
     * isValidListItemChild(), then reused for as long as this spec is cached on the document.
     */
    private IdentityHashMap<Name,Name> listItemChildNames;
    /**
     * Built on the first getListMockup() call, after which the same instance is returned.
     */
    private Element listTemplate;

    private ListItemSpec(IdentityHashMap<Name,Name> inlineNames,
                         Name[] paragraphNames, 
                         Name[] itemNames,
                         Name[] listNames)
    {
        this.inlineNames = inlineNames;
        this.paragraphNames = paragraphNames;
        this.itemNames = itemNames;
        this.listNames = listNames;
    }

    private static final Name LIST_ITEM_SPEC_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "listItemSpec");

    /**
     * Returns null both when the specification cannot be obtained and on every later call for the
     * same document, because the failure is cached as a ListItemSpec whose fields are all null.
     * The error message is therefore printed only on the first call.
     */
    public static ListItemSpec get(Document document)
    {
        ListItemSpec spec = (ListItemSpec) 
              document.getProperty(LIST_ITEM_SPEC_PROPERTY);

        if (spec == null) {
            spec = doGet(document);

            if (spec == null) {
                // Remember that doGet() has been called on 'document' and 
                // that it did not work.
                spec = new ListItemSpec(null, null, null, null);
            }

            document.putProperty(LIST_ITEM_SPEC_PROPERTY, spec);
        }

        // A null paragraphNames identifies the cached failure marker, because a parsed spec always
        // has at least one paragraph name.
        return spec.paragraphNames == null ? null : spec;
    }

    /**
     * Written by saveItemBoundaries() and removed, and thereby consumed, by createListItems().
     */
    private static final Name LIST_ITEM_BOUNDARIES_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "listItemBoundaries");

    /**
     * For a configuration named X, reads the system property 'X listItemSpecification'. It prints
     * a message and returns null when the document has no configuration name, when the property is
     * missing or blank, or when parse() fails.
     */
    private static ListItemSpec doGet(Document document)
    {
        ListItemSpec spec = null;

        String confName = (String) document.getProperty(
                                        Constants.CONFIGURATION_NAME_PROPERTY);

        if (confName != null) {
            String key = confName + " listItemSpecification";
            String text = System.getProperty(key);

            if (text != null) {
                text = text.trim();

                if (text.length() > 0) {
                    spec = parse(text, document);
                } else {
                    reportError("missing or empty property '" + key + "'");
                }
            } else {                
                reportError("missing or empty property '" + key + "'");
            }
        } else {
            reportError("document not associated to a configuration");
        }

        return spec; // may be null
    }

    /**
     * Errors go only to standard error, and callers learn of a failure only through a null result.
     */
    private static void reportError(String message)
    {
        String _message =
            "Error in the list item specification used by " +
            "the promoteListItem and demoteListItem commands:\n" +
            message;

        System.err.println(_message);
    }

    // The specification is made of lines starting with "inline=",
    // "paragraph=", "item=" or "list=", followed by whitespace-separated
    // Names or "container(Name)", the latter standing for the names of the
    // child elements of Name. Empty lines and lines starting with '#' are
    // ignored. The "inline=" line is optional.

    private static ListItemSpec parse(String text, Document document)
    {
        // Each of the four kinds accumulates across lines, so a second 'item=' line adds to the
        // earlier names instead of replacing them, and duplicates are kept in the arrays.
        IdentityHashMap<Name,Name> inlineNames = new IdentityHashMap<Name,Name>();
        final ArrayList<Name> paragraphNames = new ArrayList<Name>();
        final ArrayList<Name> itemNames = new ArrayList<Name>();
        final ArrayList<Name> listNames = new ArrayList<Name>();

        String[] lines = StringUtil.split(text, '\n');
        int lineCount = lines.length;

        int i;
        for (i = 0; i < lineCount; ++i) {
            String line = lines[i];
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }

            boolean ok = true;

            if (line.startsWith("inline=")) {
                // The substring offsets equal the prefix lengths: 'inline=' is 7 characters,
                // 'paragraph=' is 10, and 'item=' and 'list=' are 5 each, so 'item=li' yields
                // 'li'.
                ok = parseNames(line.substring(7), document, inlineNames);
            } else if (line.startsWith("paragraph=")) {
                ok = parseNames(line.substring(10), document, paragraphNames);
            } else if (line.startsWith("item=")) {
                ok = parseNames(line.substring(5), document, itemNames);
            } else if (line.startsWith("list=")) {
                ok = parseNames(line.substring(5), document, listNames);
            } else {
                // Any other non-comment line is a syntax error, and a single bad line discards the
                // whole specification.
                ok = false;
            }

            if (! ok) {
                reportError("syntax error in line '" + line + "'");
                return null;
            }
        }

        // An empty inline map becomes null, which is the marker the other methods test.
        if (inlineNames.size() == 0) {
            inlineNames = null;
        }

        if (paragraphNames.size() == 0) {
            reportError("missing or invalid 'paragraph' field");
            return null;
        }
        // Only the first element of each array is used when elements are created, so the order of
        // names in the property matters.
        Name[] theParagraphNames = (Name[]) paragraphNames.toArray(Name.EMPTY_LIST);

        if (itemNames.size() == 0) {
            reportError("missing or invalid 'item' field");
            return null;
        }
        Name[] theItemNames = (Name[]) itemNames.toArray(Name.EMPTY_LIST);

        if (listNames.size() == 0) {
            reportError("missing or invalid 'list' field");
            return null;
        }
        Name[] theListNames = (Name[]) listNames.toArray(Name.EMPTY_LIST);

        return new ListItemSpec(inlineNames, 
                                theParagraphNames, theItemNames, theListNames);
    }

    /**
     * aNames is either an IdentityHashMap, for inline names, or an ArrayList, and names are added
     * to it in place. Names added before a failure stay in the collection, but parse() then
     * returns null, so they are never used.
     */
    private static boolean parseNames(String text, Document document,
                                      Object aNames)
    {
        String[] names = StringUtil.split(text.trim());

        int nameCount = names.length;
        // A value with no names is rejected, so a bare 'item=' line is a syntax error.
        if (nameCount == 0) {
            return false;
        }

        int i;
        for (i = 0; i < nameCount; ++i) {
            String name = names[i];

            boolean isContainer = false;

            if (name.startsWith("container(") && name.endsWith(")")) {
                // Strips 'container(', which is 10 characters, and the closing parenthesis, so
                // 'container(ul)' becomes 'ul'.
                name = name.substring(10, name.length()-1);
                isContainer = true;
            }

            // A null result means the token is not a valid name, and parse() then reports its own
            // syntax error for the whole line as well.
            Name n = Name.fromString(name);

            if (n != null) {
                if (isContainer) {
                    boolean ok = addChildNames(n, document, aNames);
                    if (! ok) {
                        return false;
                    }
                } else {
                    if (aNames instanceof Map) {
                        Map<Name,Name> _aNames = (Map<Name,Name>) aNames;
                        _aNames.put(n, n);
                    } else {
                        List<Name> _aNames = (List<Name>) aNames;
                        _aNames.add(n);
                    }
                }
            } else {
                reportError("'" + name + "', not a Name");
                return false;
            }
        }

        return true;
    }

    /**
     * Expands a container token into the child element names that the document type allows in that
     * element. It fails, with a printed message, when the document has no document type or when
     * the child names cannot be determined.
     */
    private static boolean addChildNames(Name containerName,
                                         Document document, Object aNames)
    {
        DocumentType docType = DocumentTypeUtil.getDocumentType(document);
        if (docType == null) {
            reportError("no document type");
            return false;
        }

        Name[] children = AddBlockInFlow.getChildElementNames(docType, containerName);
        if (children == null) {
            reportError("cannot determine the names of the child elements of " + containerName);
            return false;
        }

        if (aNames instanceof Map) {
            Map<Name,Name> _aNames = (Map<Name,Name>) aNames;

            for (Name child : children) {
                _aNames.put(child, child);
            }
        } else {
            List<Name> _aNames = (List<Name>) aNames;

            for (Name child : children) {
                _aNames.add(child);
            }
        }

        return true;
    }

    // -------------------------------------------------------------------- //

    public boolean isInline(Node node)
    {
        // The Node overloads return false for null and for non-element nodes before delegating to
        // the Element overloads.
        if (node != null && node.getType() == Node.Type.ELEMENT) {
            return isInline((Element) node);
        } else {
            return false;
        }
    }

    public boolean isInline(Element element)
    {
        // Membership is decided by the identity of the Name object.
        return inlineNames.containsKey(element.getName());
    }

    public boolean isParagraph(Node node)
    {
        if (node != null && node.getType() == Node.Type.ELEMENT) {
            return isParagraph((Element) node);
        } else {
            return false;
        }
    }

    public boolean isParagraph(Element element)
    {
        Name name = element.getName();

        for (Name pname : paragraphNames) {
            if (name == pname) {
                return true;
            }
        }

        return false;
    }

    /**
     * An element counts as a list item only if its name is an item name and its parent element is
     * a list, so an item name outside a list, or on an element with no parent element, is
     * rejected.
     */
    public boolean isListItem(Element element)
    {
        boolean b = false;
        Name name = element.getName();
        for (Name iname : itemNames) {
            if (name == iname) {
                b = true;
                break;
            }
        }

        if (b) {
            Element parent = element.getParentElement();
            return parent != null ? isList(parent) : false;
        } else {
            return false;
        }
    }

    public boolean isList(Node node)
    {
        if (node != null && node.getType() == Node.Type.ELEMENT) {
            return isList((Element) node);
        } else {
            return false;
        }
    }

    public boolean isList(Element element)
    {
        Name name = element.getName();

        for (Name lname : listNames) {
            if (name == lname) {
                return true;
            }
        }

        return false;
    }

    // -------------------------------------------------------------------- //

    public static final class SelectionInfo
    {
        /**
         * After a true return from getSelectionInfo(), these are siblings that bound the selected
         * range in document order, and they may be the same node.
         */
        public Node firstNode, lastNode;
        public boolean isListItem, isContinuationParagraph;

        // isListItem == true - a list item or a sequence of list items.
        // isListItem == false - a paragraph or a sequence of paragraphs
        // (in that case, isContinuationParagraph tells whether the paragraph
        // is not the first child of its list item).

        public void clear()
        {
            lastNode = firstNode = null;
            isListItem = isContinuationParagraph = false;
        }
    }

    // Returns false if not applicable to the current selection.
    public boolean getSelectionInfo(DocumentView view, SelectionInfo info)
    {
        // Clearing first keeps the results of an earlier call from leaking into this one.
        info.clear();

        MarkManager mm = view.getMarkManager();
        if (mm == null) {
            return false;
        }

        NodeMark nodeMark = mm.getSelected();

        if (nodeMark == null) {
            // No node selection: use the paragraph or list item containing
            // the caret.

            TextLocation caret = mm.getDot();
            // The caret branch applies only when there is a caret and no mark; when a text range
            // is selected, the method returns false.
            if (caret != null && mm.getMark() == null) {
                Element parent = caret.getTextNode().getParentElement();
                if (parent == null) {
                    return false;
                }

                // Walks up from the text node's parent. The loop exits before testing any element
                // whose parent is null, so the root element is never chosen.
                for (;;) {
                    Element grandParent = parent.getParentElement();
                    if (grandParent == null) {
                        return false;
                    }

                    if (isParagraph(parent)) {
                        if (isListItem(grandParent)) {
                            // A paragraph that is the first child of its list item stands for the
                            // whole item, which is then reported as a list item. Any other
                            // paragraph in an item is a continuation paragraph, and any preceding
                            // sibling, even a text node, makes it one.
                            if (parent.getPreviousSibling() == null) {
                                info.lastNode = info.firstNode = grandParent;
                                info.isListItem = true;
                            } else {
                                info.lastNode = info.firstNode = parent;
                                info.isContinuationParagraph = true;
                            }
                        } else {
                            info.lastNode = info.firstNode = parent;
                        }

                        break;
                    } else if (isListItem(parent)) {
                        info.lastNode = info.firstNode = parent;
                        info.isListItem = true;
                        break;
                    }

                    parent = grandParent;
                }

                if (info.firstNode == null) {
                    return false;
                }

                return true;
            }

            return false;
        }

        // From here on a node selection exists, and firstNode starts at the selected node.
        info.firstNode = nodeMark.getNode();

        Element parent = info.firstNode.getParentElement();
        if (parent == null) {
            return false;
        }

        // Make sure that the selected range is valid.

        NodeMark nodeMark2 = mm.getSelected2();
        if (nodeMark2 != null) {
            info.lastNode = nodeMark2.getNode();

            // checkRange() compares the two marks under parent. REVERSED means the second mark
            // comes before the first, so the two are swapped to keep firstNode ahead of lastNode.
            switch (EditUtil.checkRange(parent, info.firstNode, info.lastNode)) {
            case INVALID:
                return false;
            case REVERSED:
                {
                    Node node = info.lastNode;
                    info.lastNode = info.firstNode;
                    info.firstNode = node;
                }
                break;
            }
        } else {
            // User has selected a single node.
            info.lastNode = info.firstNode;
        }

        if (isList(parent)) {
            // Walks forward from firstNode. isListItem becomes true only when lastNode is reached
            // and every node up to it is an element with an item name, so a comment or text node
            // between selected items makes the selection inapplicable.
            for (Node node = info.firstNode; node != null; node = node.getNextSibling()) {
                // All nodes must be list items.
                if (node.getType() != Node.Type.ELEMENT) {
                    return false;
                }
                Element element = (Element) node;
                if (ArrayUtil.find(itemNames, element.getName()) < 0) {
                    return false;
                }

                if (node == info.lastNode) {
                    info.isListItem = true;
                    break;
                }
            }

            if (! info.isListItem) {
                return false;
            }
        } else {
            if (info.firstNode.getType() != Node.Type.ELEMENT) {
                return false;
            }
            Element first = (Element) info.firstNode;

            if (isParagraph(first)) {
                // A paragraph selection is accepted outside list items. Inside a list item it is
                // accepted only when the first selected paragraph has a preceding sibling, in
                // which case it is marked as a continuation.
                if (isListItem(parent)) {
                    if (info.firstNode.getPreviousSibling() == null) {
                        return false;
                    }
                    info.isContinuationParagraph = true;
                }
            } else {
                // Must be a single whole list.
                if (! isList(first) || info.lastNode != first) {
                    return false;
                }

                info.firstNode = getFirstListItem(first);
                if (info.firstNode == null) {
                    return false;
                }
                info.lastNode = getLastListItem(first);
                info.isListItem = true;
            }
        }

        return true;
    }

    /**
     * Scans the list's children from the front and skips non-element children and elements whose
     * names are not item names; getLastListItem() does the same scan from the back.
     */
    private Element getFirstListItem(Element list)
    {
        for (Node node = list.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element item = (Element) node;

                if (ArrayUtil.find(itemNames, item.getName()) >= 0) {
                    return item;
                }
            }
        }

        return null;
    }

    private Element getLastListItem(Element list)
    {
        for (Node node = list.getLastChild(); node != null; node = node.getPreviousSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                Element item = (Element) node;
                if (ArrayUtil.find(itemNames, item.getName()) >= 0) {
                    return item;
                }
            }
        }

        return null;
    }

    // -------------------------------------------------------------------- //

    public boolean isValidListItemChild(Node newChild)
    {
        // Decides whether a node may be placed directly inside a list item.
        switch (newChild.getType()) {
        case TEXT:
            // Text is allowed directly in a list item only when inline
            // names are specified.
            return inlineNames != null;

        case ELEMENT:
            // Lazy.
            if (listItemChildNames == null) {
                // The allowed names are computed once, from the content model of itemNames[0]
                // only, using the document type reached through newChild.
                compileListItemChildNames(newChild);
            }

            return listItemChildNames.containsKey(((Element) newChild).getName());

        default:
            // All other Nodes (e.g., Comment, ...) can be added to a list item.
            return true;
        }
    }

    /**
     * Combines the inline names with the child names allowed in itemNames[0]. If the child names
     * cannot be determined, the map holds only the inline names and the message is printed once,
     * because a non-null map is never rebuilt.
     */
    private void compileListItemChildNames(Node newChild)
    {
        listItemChildNames = new IdentityHashMap<Name,Name>();

        if (inlineNames != null) {
            listItemChildNames.putAll(inlineNames);
        }

        Name[] children = null;

        DocumentType docType = DocumentTypeUtil.getDocumentType(newChild);
        if (docType != null) {
            children = AddBlockInFlow.getChildElementNames(docType, itemNames[0]);
        }

        if (children != null) {
            for (Name name : children) {
                listItemChildNames.put(name, name);
            }
        } else {
            reportError("cannot determine the names of the child elements of " + itemNames[0]);
        }
    }

    // -------------------------------------------------------------------- //

    public Element getListMockup()
    {
        // Builds a list holding one item. With inline names the item holds an empty text node;
        // otherwise the item holds a paragraph containing one.
        if (listTemplate == null) {
            listTemplate = new Element(listNames[0]);

            Element item = new Element(itemNames[0]);
            listTemplate.appendChild(item);

            if (inlineNames != null) {
                // No paragraph: text directly in the item.
                item.appendChild(new Text());
            } else {
                Element paragraph = new Element(paragraphNames[0]);
                item.appendChild(paragraph);
                paragraph.appendChild(new Text());
            }
        }

        return listTemplate;
    }

    /**
     * Appends one entry for each container from index i to the end, TRUE for index i and FALSE for
     * each later one. With 4 containers and i = 1 it adds TRUE, FALSE, FALSE, and with i at or
     * past the size it adds nothing.
     */
    public static void addItemBoundary(
        List<Node> containers, int i, List<Boolean> boundaries)
    {
        int theContainerCount = containers.size();

        if (i < theContainerCount) {
            // The node at index i starts a new item; the following ones don't.
            boundaries.add(Boolean.TRUE);

            int start = i + 1;
            for (i = start; i < theContainerCount; ++i) {
                boundaries.add(Boolean.FALSE);
            }
        }
    }

    /**
     * Stores the two lists interleaved as [node0, flag0, node1, flag1, ...] so that
     * createListItems() can pair them, which requires boundaries to have at least as many entries
     * as containers. An empty containers list removes any earlier saved value instead.
     */
    public static void saveItemBoundaries(Document document,
                                          List<Node> containers,
                                          List<Boolean> boundaries)
    {
        int theContainerCount = containers.size();
        Object[] theResult;

        if (theContainerCount == 0) {
            theResult = null;
        } else {
            theResult = new Object[2 * theContainerCount];
            int j = 0;
            for (int i = 0; i < theContainerCount; ++i) {
                theResult[j++] = containers.get(i);
                theResult[j++] = boundaries.get(i);
            }
        }

        if (theResult == null) {
            document.removeProperty(LIST_ITEM_BOUNDARIES_PROPERTY);
        } else {
            document.putProperty(LIST_ITEM_BOUNDARIES_PROPERTY, theResult);
        }
    }

    /**
     * Groups the sibling range firstNode..lastNode into new list items. Each node flagged TRUE
     * starts an item that runs up to the node before the next TRUE. The flags come from
     * saveItemBoundaries() when they match the range; otherwise each paragraph starts an item.
     */
    public Element[] createListItems(
        Document document, Node firstNode, Node lastNode)
    {
        // Pairs (node, starts a new item) saved by saveItemBoundaries().

        Object[] containers = (Object[]) 
            document.removeProperty(LIST_ITEM_BOUNDARIES_PROPERTY);

        int theContainerCount = -1;

        if (containers != null) {
            theContainerCount = containers.length;

            // Discard saved boundaries which do not match the nodes
            // firstNode...lastNode.

            int i = 0; // 2*n
            boolean invalid = false;
            for (Node aNode = firstNode; aNode != null; aNode = aNode.getNextSibling()) {
                // Each range node must sit at the next even index, in order. i advances by 2 per
                // node, so a match leaves i equal to the array length; three range nodes, for
                // example, need exactly 6 entries.
                if (i >= theContainerCount || containers[i] != aNode) {
                    invalid = true;
                    break;
                }

                i += 2;

                if (aNode == lastNode) {
                    break;
                }
            }
            if (invalid || i != theContainerCount) {
                containers = null;
            }
        }

        if (containers == null) {
            // Each paragraph starts a new item.
            ArrayList<Object> theContainers = new ArrayList<Object>();
            for (Node aNode = firstNode; aNode != null; aNode = aNode.getNextSibling()) {
                theContainers.add(aNode);
                theContainers.add(isParagraph(aNode)? Boolean.TRUE : Boolean.FALSE);

                if (aNode == lastNode) {
                    break;
                }
            }

            containers = theContainers.toArray();
            theContainerCount = containers.length;
        }

        ArrayList<Element> theItems = new ArrayList<Element>();

        int firstIndex = -1;

        int i;
        // Trace with nodes P1, UL and P2 flagged TRUE, FALSE, TRUE: index 0 sets firstIndex to 0,
        // and index 4 wraps containers[0]..containers[2] (P1 and UL) and sets firstIndex to 4.
        // After the loop, containers[4]..containers[4] (P2) is wrapped. Nodes before the first
        // TRUE flag go into no item.
        for (i = 0; i < theContainerCount; i += 2) {
            if (containers[i+1] == Boolean.TRUE) {
                if (firstIndex >= 0) {
                    Element item = wrapListItem((Node) containers[firstIndex],
                                                (Node) containers[i-2]);
                    theItems.add(item);
                }

                firstIndex = i;
            }
        }

        if (firstIndex >= 0) {
            Element item = wrapListItem((Node) containers[firstIndex],
                                        (Node) containers[theContainerCount-2]);
            theItems.add(item);
        }

        Element[] items = new Element[theItems.size()];
        theItems.toArray(items);

        return items;
    }

    /**
     * Appends copies of the item's children to nodes and leaves the item unchanged. With inline
     * names, runs of text and inline elements are gathered into new paragraphs named
     * paragraphNames[0], and a non-inline element ends the current run. Example: children "Hi", an
     * inline b, a non-inline ul and "x" give paragraph(Hi, b), ul, paragraph(x).
     */
    public void unwrapListItem(Element item, List<Node> nodes)
    {
        if (inlineNames != null) {
            Element paragraph = null; // generate <paragraph>

            Node child = item.getFirstChild();
            while (child != null) {
                Node theChild = child.copy();

                switch (child.getType()) {
                case TEXT:
                    if (paragraph == null) {
                        paragraph = new Element(paragraphNames[0]);
                        nodes.add(paragraph);
                    }
                    paragraph.appendChild(theChild);
                    break;

                case ELEMENT:
                    if (isInline(child)) {
                        if (paragraph == null) {
                            paragraph = new Element(paragraphNames[0]);
                            nodes.add(paragraph);
                        }
                        paragraph.appendChild(theChild);
                    } else {
                        nodes.add(theChild);
                        paragraph = null;
                    }
                    break;

                default:
                    // Comments and other nodes join an open paragraph, or are added on their own
                    // without closing the run.
                    if (paragraph != null) {
                        paragraph.appendChild(theChild);
                    } else {
                        nodes.add(theChild);
                    }
                    break;
                }

                child = child.getNextSibling();
            }
        } else {
            Node child = item.getFirstChild();
            while (child != null) {
                nodes.add(child.copy());
                child = child.getNextSibling();
            }
        }
    }

    /**
     * Builds a new item from copies of firstNode through lastNode, which must be siblings, with
     * lastNode at or after firstNode; if lastNode is never reached, copying continues to the last
     * sibling. With inline names, a leading paragraph is replaced by copies of its children, the
     * reverse of unwrapListItem(). Only the first node is flattened.
     */
    public Element wrapListItem(Node firstNode, Node lastNode)
    {
        Element item = new Element(itemNames[0]);

        if (inlineNames != null && 
            firstNode.getType() == Node.Type.ELEMENT && 
            isParagraph((Element) firstNode))
        {
            // Flatten.
            Node child = ((Element) firstNode).getFirstChild();
            while (child != null) {
                item.appendChild(child.copy());
                child = child.getNextSibling();
            }

            if (firstNode == lastNode) {
                // Setting both to null skips the copy loop when the lone paragraph was the whole
                // range.
                lastNode = firstNode = null;
            } else {
                firstNode = firstNode.getNextSibling();
            }
        }

        Node node = firstNode;
        while (node != null) {
            item.appendChild(node.copy());

            if (node != lastNode) {
                node = node.getNextSibling();
            } else {
                break;
            }
        }

        return item;
    }

    /**
     * Returns the name of the nearest list among context and its ancestors, or listNames[0] when
     * there is none.
     */
    public Name lookupListName(Element context)
    {
        while (context != null) {
            if (isList(context)) {
                return context.getName();
            }

            context = context.getParentElement();
        }

        return listNames[0];
    }

    /**
     * Adds an item only when the list has no child element with an item name, placing an empty
     * text node in the item directly or inside a paragraph depending on whether inline names
     * exist. The first flag puts the new item before the current first child instead of at the
     * end.
     */
    public void ensureContainsAnItem(Element list, boolean first)
    {
        boolean found = false;
        Node child = list.getFirstChild();
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element child2 = (Element) child;
                if (ArrayUtil.find(itemNames, child2.getName()) >= 0) {
                    found = true;
                    break;
                }
            }

            child = child.getNextSibling();
        }

        if (! found) {
            Element item = new Element(itemNames[0]);

            if (inlineNames != null) {
                item.appendChild(new Text());
            } else {
                Element paragraph = new Element(paragraphNames[0]);
                paragraph.appendChild(new Text());
                item.appendChild(paragraph);
            }

            if (first) {
                list.insertChild(list.getFirstChild(), item);
            } else {
                list.appendChild(item);
            }
        }
    }

    // firstNode and lastNode, not null, must have the same parent, which is not 
    // null.

    public static void removeChildRange(
        Element parent, Node firstNode, Node lastNode)
    {
        // A null newElement makes replaceChildRange() only remove the range.
        replaceChildRange(parent, firstNode, lastNode, null);
    }

    /**
     * Removes firstNode through lastNode from parent. When newElement is given, it is inserted
     * before firstNode first, so that it takes the range's place.
     */
    public static void replaceChildRange(
        Element parent, Node firstNode, Node lastNode, Element newElement)
    {
        Node child = firstNode;
        while (child != null) {
            // The next sibling is read before removeChild() so that the walk does not depend on
            // the links of the removed node.
            Node nextSibling = child.getNextSibling();

            if (child == firstNode && newElement != null) {
                parent.insertChild(child, newElement);
            }

            parent.removeChild(child);

            if (child == lastNode) {
                break;
            }

            child = nextSibling;
        }
    }
}
