/*
 * Reads, caches and applies a per-document description of how lists are built: which elements
 * count as inline content, paragraphs, list items and lists, and which list element and attribute
 * give each list type. get parses the description once from a system property keyed by the
 * document's configuration name and stores the result as a document property. The instance methods
 * then classify nodes and map the current selection to paragraphs or list items. They also build,
 * wrap, unwrap and remove element ranges for the promoteListItem and demoteListItem commands. Item
 * boundaries recorded by saveItemBoundaries are read back and removed by the next createListItems
 * call.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Attribute;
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
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable description parsed from the configuration, plus two lazily built caches; one instance
 * is shared by all callers working on the same document.
 */
final class ListItemSpec
{
    // Members

    ////////////////////////////////////////////////////////////////////////
    // Inline names, paragraph names, list item names (like "li"), list names
    // (like "ol" or "ul"), list type attribute specific to various list
    // types (like "-", "1", "a", "A", "i", and "I").  itemNames and
    // listNames may have more than one member.

    public final IdentityHashMap<Name,Name> inlineNames; // WARNING: can be null
    public final Name[] paragraphNames; // can be null
    /**
     * Never empty on an instance returned by get; itemNames[0] is the name used whenever a new
     * list item is created.
     */
    public final Name[] itemNames;
    /**
     * Never empty on an instance returned by get; listNames[0] is the default list name for new
     * lists and for lookupListName.
     */
    public final Name[] listNames;

    // WARNING: can be null
    public final HashMap<String,Attribute> listTypeMap;

    /**
     * Built on the first isValidListItemChild call for an element and reused afterwards, even if
     * the document type lookup failed at that time.
     */
    private IdentityHashMap<Name,Name> listItemChildNames; // WARNING: Lazy init
    /**
     * Created once by getListMockup; the same element is returned on every later call.
     */
    private Element listTemplate; // WARNING: Lazy init

    // Private constructor

    private ListItemSpec(IdentityHashMap<Name,Name> inlineNames,
            Name[] paragraphNames, Name[] itemNames, Name[] listNames,
            HashMap<String,Attribute> listTypeMap)
    {
        // Only get builds the all-null placeholder, which marks a document whose specification
        // could not be parsed.
        this.inlineNames = inlineNames;
        this.paragraphNames = paragraphNames;
        this.itemNames = itemNames;
        this.listNames = listNames;
        this.listTypeMap = listTypeMap;
    }

    // Debug

    @Override
    public String toString()
    {
        // Debug dump with one line per field, each followed by its names separated by spaces; null
        // fields print as an empty list.
        StringBuilder buf = new StringBuilder();
        buf.append("ListItemSpec");
        buf.append("{\n");

        buf.append("inline=");
        if(inlineNames != null)
            appendAll(inlineNames.values().toArray(Name.EMPTY_LIST), buf);
        buf.append('\n');

        buf.append("paragraph=");
        if(paragraphNames != null)
            appendAll(paragraphNames, buf);
        buf.append('\n');

        buf.append("item=");
        if(itemNames != null)
            appendAll(itemNames, buf);
        buf.append('\n');

        buf.append("list=");
        if(listNames != null)
            appendAll(listNames, buf);
        buf.append('\n');

        if(listTypeMap != null && !listTypeMap.isEmpty()) {
            buf.append("list=");
            // Each list type entry prints as the list element name, an optional [attr="value"]
            // condition, then ';' and the type character.
            for(Map.Entry<String,Attribute> e : listTypeMap.entrySet()) {
                String s = e.getKey();
                Attribute a = e.getValue();

                buf.append(' ');
                buf.append(a.element.getName().toString());

                if(a.name != null) {
                    buf.append('[');
                    buf.append(a.name.toString());
                    buf.append("=\"");
                    buf.append(a.value);
                    buf.append("\"]");
                }

                buf.append(';');
                buf.append(s);
            }
            buf.append('\n');
        }

        buf.append("}");
        return buf.toString();
    }

    private static void appendAll(Object[] objects, StringBuilder buf)
    {
        for(Object o : objects) {
            buf.append(' ');
            buf.append(o.toString());
        }
    }

    // Get instance used by promoteListItem and demoteListItem
    //--------------------------------------------------------

    // WARNING: Result can be null.
    public static ListItemSpec get(Document doc)
    {
        // The parsed spec, or the placeholder, is cached on the document, so the system property
        // is read and parsed at most once per document.
        ListItemSpec spec = (ListItemSpec)doc.getProperty(
            LIST_ITEM_SPEC_PROPERTY);
        if(spec == null) {
            spec = doGet(doc);

            // Caching a placeholder on failure stops the error from being reported again on every
            // command.
            if(spec == null)
                spec = new ListItemSpec(null, null, null, null, null);

            doc.putProperty(LIST_ITEM_SPEC_PROPERTY, spec);
        }

        // A successful parse always sets paragraphNames, so a null value here identifies the
        // placeholder and the caller gets null.
        return (spec.paragraphNames != null) ? spec : null;
    }

    // WARNING: Result can be null.
    private static ListItemSpec doGet(Document doc)
    {
        ListItemSpec spec = null;

        String configName = (String)doc.getProperty(
                Constants.CONFIGURATION_NAME_PROPERTY);

        if(configName != null) {
            // For a configuration named "xhtml" the system property looked up is "xhtml
            // listItemSpecification"; its value holds newline-separated field lines.
            String propName = configName + " listItemSpecification";
            String propValue = System.getProperty(propName);
            if(propValue != null && (propValue=propValue.trim()).length() > 0) {
                spec = parse(propValue, doc);
            } else {
                reportError("missing or empty property '" +propName+ "'");
            }
        } else {
            reportError("document not associated to a configuration");
        }

        return spec;
    }

    private static void reportError(String msg)
    {
        System.err.println("Error in the list item specification " +
            "used by the promoteListItem and demoteListItem commands:\n" + msg);
    }

    // WARNING: Result can be null.
    private static ListItemSpec parse(String spec, Document doc)
    {
        // Element names given through container(...) are expanded from the document type, so
        // parsing cannot go on without one.
        DocumentType dt = DocumentTypeUtil.getDocumentType(doc);
        if(dt == null) {
            reportError("no document type");
            return null;
        }

        IdentityHashMap<Name,Name> inlineNames = new IdentityHashMap<Name,Name>();
        // Stays true only if no "inline=" line appears, in which case the inline names come from
        // AddBlockInFlow's own default list.
        boolean defaultInline = true;

        ArrayList<Name> paragraphes = new ArrayList<Name>();
        ArrayList<Name> itemes = new ArrayList<Name>();
        ArrayList<Name> listes = new ArrayList<Name>();

        HashMap<String,Attribute> typeMap = new HashMap<String,Attribute>();

        // Lines are trimmed first; blank lines and lines starting with '#' are skipped, and any
        // other line must start with one of the four field headers.
        for(String line : StringUtil.split(spec, '\n')) {
            line = line.trim();
            if(line.length() == 0 || line.startsWith("#"))
                continue;
            
            boolean okay = true;
            final String inlineHeader = "inline=";

            if(line.startsWith(inlineHeader)) {
                // An "inline=" line with nothing after it still turns the default off, so the spec
                // ends up with no inline names.
                defaultInline = false;

                String names = line.substring(inlineHeader.length()).trim();
                if(names.length() == 0) {
                    // No inline elements.
                } else {
                    if(!parseNames(names, doc, dt, inlineNames, null))
                        okay = false;
                }
            } else if(line.startsWith("paragraph=")) {
                // The offsets 10 and 5 are the lengths of "paragraph=" and "item=" / "list="; a
                // field may appear on several lines and its names accumulate.
                if(!parseNames(line.substring(10), doc, dt, paragraphes, null))
                    okay = false;
            } else if(line.startsWith("item=")) {
                if(!parseNames(line.substring(5), doc, dt, itemes, null))
                    okay = false;
            } else if(line.startsWith("list=")) {
                // Only the list field passes typeMap, so only list names may carry [attr="value"]
                // and ;type suffixes.
                if(!parseNames(line.substring(5), doc, dt, listes, typeMap))
                    okay = false;
            } else {
                okay = false;
            }

            if(!okay) {
                reportError("syntax error in line '" + line + "'");
                return null;
            }
        }

        if(defaultInline)
            AddBlockInFlow.parseInlineElementNames(doc, dt, inlineNames);
        // An empty set is stored as null; other methods test inlineNames for null to decide
        // whether list items hold inline content directly or wrap it in paragraphs.
        if(inlineNames.size() == 0)
            inlineNames = null;

        // The paragraph, item and list fields are all required; the first missing one fails the
        // whole parse.
        if(paragraphes.size() == 0) {
            reportError("missing or invalid 'paragraph' field");
            return null;
        }
        Name[] paragraphNames = paragraphes.toArray(Name.EMPTY_LIST);

        if(itemes.size() == 0) {
            reportError("missing or invalid 'item' field");
            return null;
        }
        Name[] itemNames = itemes.toArray(Name.EMPTY_LIST);

        if(listes.size() == 0) {
            reportError("missing or invalid 'list' field");
            return null;
        }
        Name[] listNames = listes.toArray(Name.EMPTY_LIST);

        return new ListItemSpec(inlineNames, paragraphNames, itemNames,
            listNames, typeMap);
    }

    // WARNING: Lists of names in container(...) specifications must be added
    // to target.
    private static boolean parseNames(String spec, Document doc,
                DocumentType dt, Object target, Map<String,Attribute> typeMap)
    {
        // target is either an identity map (inline names, where key and value are the same name)
        // or a list of names that rejects duplicates.
        String[] specs = splitNameList(spec);
        int n = specs.length;
        if(n == 0) {
            reportError("empty specification");
            return false;
        }

        for(int i=0; i<n; ++i) {
            spec = specs[i];

            boolean container = false;
            Attribute a = null;
            String type = null;

            // container(x) stands for every element allowed as a child of x in the document type;
            // the suffix syntax is not parsed inside it.
            if(spec.startsWith("container(") && spec.endsWith(")")) {
                spec = spec.substring(10, spec.length() - 1);
                container = true;
            } else if(typeMap != null) {
                // name[attr="v"];type

                boolean ok = true;
                // For "ol[type=\"a\"];a" the bracket part is cut out first, leaving "ol;a", and
                // the text after the last ';' then becomes the type "a" with name "ol".
                int left = spec.indexOf('[');

                if(left >= 0) {
                    int right = spec.lastIndexOf(']');

                    if(right > left) {
                        String x = spec.substring(left+1, right);
                        // The element name is what remains once the bracketed text is cut out;
                        // text after ']' is kept so that the ;type suffix can still be found.
                        spec = spec.substring(0, left) + spec.substring(right+1);

                        a = parseAttribute(x);
                        if(a == null) {
                            reportError("'" + x + "', not an attribute specification");
                            ok = false;
                        }
                    }
                }

                int colon = spec.lastIndexOf(';');
                if(colon >= 0) {
                    String x = spec.substring(colon+1);
                    spec = spec.substring(0, colon);

                    if(ok) {
                        type = parseListType(x);
                        if(type == null) {
                            reportError("'" + x + "', not a list type specification");
                            ok = false;
                        }
                    }
                }
            }

            // After the suffixes are removed, what remains must parse as a Name, otherwise the
            // whole field fails.
            Name name = Name.fromString(spec);
            if(name == null) {
                reportError("'"+ spec + "', not a Name");
                return false;
            }

            if(container) {
                if(!AddBlockInFlow.getChildElementNames(dt, name, target)) {
                    reportError("cannot determine the names of the child " +
                        "elements of " + name);
                    return false;
                }
            } else {
                // Inline names go into the identity map, where a repeated put of the same name is
                // harmless.
                if(target instanceof Map<?,?>) {
                    ((Map<Name,Name>)target).put(name, name);
                } else {
                    List<Name> list = (List<Name>)target;

                    // Names are compared with ==, the same reference equality the identity maps in
                    // this class rely on.
                    boolean isNew = true;
                    for(Name n2 : list) {
                        if(n2 == name) {
                            isNew = false;
                            break;
                        }
                    }

                    if(isNew)
                        list.add(name);
                }

                // A type without an attribute condition, such as "ul;-", still gets an Attribute
                // whose element is set, so the type maps to the bare list element; a later entry
                // for the same type replaces an earlier one.
                if(typeMap != null && type != null) {
                    if(a == null)
                        a = new Attribute();
                    a.element = new Element(name);

                    typeMap.put(type, a);
                }
            }
        }
        
        return true;
    }

    private static String[] splitNameList(String spec)
    {
        // Split on whitespace, keeping [...] and (...) groups whole.

        ArrayList<String> list = new ArrayList<String>();
        // For "container(ol) ol[type=\"a b\"];a" the result is two tokens, because whitespace
        // inside brackets or parentheses does not split.
        StringBuilder buf = new StringBuilder();
        int n = spec.length();

        for(int i=0; i<n; ++i) {
            char c = spec.charAt(i);

            if(Character.isWhitespace(c)) {
                if(buf.length() > 0) {
                    list.add(buf.toString());
                    buf.setLength(0);
                }
            } else if(c == '[' || c == '(') {
                char c2 = ']';
                if(c == '(')
                    c2 = ')';

                buf.append(c);

                // Only the same bracket kind is counted, so "[a[b]]" stays one token; an unclosed
                // bracket takes the rest of the string into the token.
                int level = 1;

                for(++i; i<n; ++i) {
                    char d = spec.charAt(i);
                    buf.append(d);

                    if(d == c) {
                        ++level;
                    } else if(d == c2) {
                        if(--level == 0)
                            break;
                    }
                }
            } else {
                buf.append(c);
            }
        }

        // Flushes the last token, since the input need not end with whitespace.
        if(buf.length() > 0)
            list.add(buf.toString());
        return list.toArray(StringUtil.EMPTY_LIST);
    }

    private static Attribute parseAttribute(String spec)
    {
        // n=v

        int i = spec.indexOf('=');
        if(i < 0) {
            reportError("'" + spec + "', invalid attribute specification");
            return null;
        }

        // The text before the first '=' is the attribute name; everything after it is the value,
        // so the value may itself contain '='.
        String s = spec.substring(0, i).trim();
        Name name = Name.fromString(s);
        if(name == null) {
            reportError("'"+ s + "', not a Name");
            return null;
        }

        String value = spec.substring(i + 1).trim();
        int n = value.length();
        // Matching surrounding double or single quotes are removed: type="a" and type='a' both
        // give the value a. The returned attribute has no element until parseNames sets one.
        if(n >= 2 && ((value.charAt(0)=='"' && value.charAt(n-1)=='"') ||
                      (value.charAt(0)=='\'' && value.charAt(n-1)=='\''))) {
            value = value.substring(1, n - 1);
        }

        return new Attribute(null, name, value);
    }

    private static String parseListType(String spec)
    {
        String type = spec;
        // "*" is accepted as another spelling of "-"; only the six types "-", "1", "a", "A", "i"
        // and "I" are valid.
        if("*".equals(type))
            type = "-";

        if("-".equals(type) || "1".equals(type) ||
            "a".equals(type) || "A".equals(type) ||
            "i".equals(type) || "I".equals(type)) {
            return type; 
        } else {
            return null;
        }
    }

    // Miscellaneous
    //--------------

    public boolean isInline(Node node)
    {
        // Any node that is not an element, such as text or a comment, is never inline.
        return (node != null && node.getType() == Node.Type.ELEMENT) ?
            isInline((Element)node) : false;
    }

    public boolean isInline(Element elem)
    {
        // Lookup is by name identity in the inline set.
        return (inlineNames.containsKey(elem.getName()));
    }

    public boolean isParagraph(Node node)
    {
        return (node != null && node.getType() == Node.Type.ELEMENT) ?
            isParagraph((Element)node) : false;
    }

    public boolean isParagraph(Element elem)
    {
        Name name = elem.getName();

        for(Name n : paragraphNames) {
            if(name == n)
                return true;
        }

        return false;
    }

    public boolean isListItem(Element elem)
    {
        Name name = elem.getName();

        // An element counts as a list item only if its name is an item name and its parent element
        // is a list, so the same name used elsewhere is not treated as an item.
        boolean maybe = false;
        for(Name n : itemNames) {
            if(name == n) {
                maybe = true;
                break;
            }
        }
        if(maybe) {
            Element parent = elem.getParentElement();
            if(parent != null) {
                if(isList(parent))
                    return true;
            }
        }

        return false;
    }

    public boolean isList(Node node)
    {
        return (node != null && node.getType() == Node.Type.ELEMENT) ?
            isList((Element)node) : false;
    }

    public boolean isList(Element elem)
    {
        Name name = elem.getName();

        for(Name n : listNames) {
            if(name == n)
                return true;
        }

        return false;
    }

    // WARNING: Result can be null.
    public Attribute getListTypeAttribute(String type)
    {
        // Accepts "*" for "-", matching how types were stored by parseListType.
        if("*".equals(type))
            type = "-";
        return (listTypeMap == null) ? null : listTypeMap.get(type);
    }

    // Return character selection info

    public static final class SelectionInfo
    {
        /**
         * Results of getSelectionInfo: the inclusive sibling range to act on and which of the two
         * special cases applies.
         */
        public Node firstNode;
        public Node lastNode;
        public boolean isListItem;
        public boolean isContinuationParagraph;

        public void clear() {
            firstNode = null;
            lastNode = null;
            isListItem = false;
            isContinuationParagraph = false;
        }
    };

    // getSelectionInfo acts as follows:
    //
    // 1. If selection is within a single paragraph (when mark is not set), let
    // firstNode and lastNode be that paragraph. If that paragraph is located
    // within a list item (which means the nearest ancestor element is a list
    // item) then:
    //
    //   - if that paragraph is the first one then let firstNode and lastNode be
    //     the containing list item and set isListItem to true
    //
    //   - otherwise that paragraph is a continuation paragraph and this
    //     method sets isContinuationParagraph to true.
    //
    // 2. Otherwise let [firstNode ... lastNode] (inclusive) be the siblings
    //    corresponding to the selected range.
    //
    //    If firstNode is a list and lastNode is that same list, replace
    //    firstNode and lastNode by, respectively, the first and last list
    //    items of that list and set isListItem to true.
    //
    // 3. If [firstNode ... lastNode] are all list items of a list, set
    //    isListItem to true.
    //
    // 4. Otherwise, return false.

    public boolean getSelectionInfo(DocumentView view, SelectionInfo info)
    {
        // Cleared first so that no field keeps a value from an earlier call when this one returns
        // false.
        info.clear();

        MarkManager markManager = view.getMarkManager();

        if(markManager == null)
            return false;

        NodeMark nodeMark = markManager.getSelected();
        if(nodeMark == null) {
            TextLocation textLocation = markManager.getDot();
            if(textLocation == null || markManager.getMark() != null) {
                // no cursor or text selection
                return false;
            }

            // With a caret and no text range, the search starts at the element that contains the
            // caret's text node.
            Element elem = textLocation.getTextNode().getParentElement();
            if(elem == null)
                return false;

            // Walks up the ancestors and stops at the first paragraph or list item; reaching the
            // root element (no parent) means there is nothing to act on.
            for(;;) {
                Element parent = elem.getParentElement();
                if(parent == null)
                    return false;

                // At each level the paragraph test comes before the item test, so a paragraph
                // inside an item is classified by its position rather than by the item.
                if(isParagraph(elem)) {
                    if(isListItem(parent)) {
                        if(elem.getPreviousSibling() == null) {
                            info.firstNode = parent;
                            info.lastNode = parent;
                            info.isListItem = true;
                        } else {
                            info.firstNode = elem; // a continuation paragraph
                            info.lastNode = elem;
                            info.isContinuationParagraph = true;
                        }
                    } else {
                        // A true paragraph.
                        info.firstNode = elem;
                        info.lastNode = elem;
                    }
                    break;
                } else if(isListItem(elem)) {
                    info.firstNode = elem;
                    info.lastNode = elem;
                    info.isListItem = true;
                    break;
                }

                elem = parent;
            }

            // Set on every break out of the loop above; a null here means no match was found.
            if(info.firstNode == null)
                return false;
        } else {
            // some range of nodes selected
            info.firstNode = nodeMark.getNode();

            Element parent = info.firstNode.getParentElement();
            if(parent == null)
                return false;

            NodeMark nodeMark2 = markManager.getSelected2();
            if(nodeMark2 != null) {
                info.lastNode = nodeMark2.getNode();

                // A reversed range is swapped so that firstNode always precedes lastNode for the
                // sibling walks below.
                switch(EditUtil.checkRange(parent, info.firstNode, info.lastNode)) {
                    case INVALID:
                        return false;
                    case REVERSED:
                    {
                        Node node = info.lastNode;
                        info.lastNode = info.firstNode;
                        info.firstNode = node;
                        break;
                    }
                    default:
                        break;
                }
            } else {
                info.lastNode = info.firstNode;
            }

            // Walks forward from firstNode through element siblings that are items; the range
            // counts only if lastNode is reached before a non-element or non-item sibling.
            if(isList(parent)) {
                // [firstNode ... lastNode] must all be list items of parent.
                for(Node sibling = info.firstNode;
                    sibling != null && sibling.getType() == Node.Type.ELEMENT;
                    sibling = sibling.getNextSibling()) {
                    if(ArrayUtil.find(itemNames,
                          ((Element)sibling).getName()) < 0) {
                        break;
                    }

                    if(sibling == info.lastNode) {
                        info.isListItem = true;
                        break;
                    }
                }

                if(!info.isListItem)
                    return false;
            } else {
                // [firstNode ... lastNode] are some siblings which are not
                // list items of parent.

                if(info.firstNode.getType() != Node.Type.ELEMENT)
                    return false;

                // A selected paragraph must be a continuation paragraph inside an item; the first
                // paragraph of an item is not accepted in this node-selection branch.
                Element elem = (Element)info.firstNode;
                if(isParagraph(elem)) {
                    // [firstNode] is a paragraph.
                    if(isListItem(parent)) {
                        if(info.firstNode.getPreviousSibling() != null)
                            info.isContinuationParagraph = true;
                        else
                            return false;
                    } else {
                        // A true paragraph.
                    }
                } else if(isList(elem) && info.lastNode == elem) {
                    // [firstNode] is a list.
                    info.firstNode = getFirstListItem(elem);
                    // A single selected list becomes the range of its first through last items; a
                    // list with no items is rejected. Since the first item was found, the last one
                    // is too.
                    if(info.firstNode == null)
                        return false;

                    info.lastNode = getLastListItem(elem);

                    // Setting isListItem to true lets the caller treat the
                    // selected range as a *single* list.
                    info.isListItem = true;
                } else {
                    return false;
                }
            }
        }

        return true;
    }

    private Element getFirstListItem(Element list)
    {
        // Skips text and other non-item children, so leading whitespace text does not count as an
        // item.
        for(Node node = list.getFirstChild(); node != null;
                node = node.getNextSibling()) {
            if(node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element)node;
                if(ArrayUtil.find(itemNames, elem.getName()) >= 0)
                    return elem;
            }
        }

        return null;
    }

    private Element getLastListItem(Element list)
    {
        // Mirror of getFirstListItem, scanning backwards from the last child.
        for(Node node = list.getLastChild(); node != null;
                node = node.getPreviousSibling()) {
            if(node.getType() == Node.Type.ELEMENT) {
                Element elem = (Element)node;
                if(ArrayUtil.find(itemNames, elem.getName()) >= 0)
                    return elem;
            }
        }

        return null;
    }

    // Making sure the specified node is a valid child of a list item

    public boolean isValidListItemChild(Node node)
    {
        // Other node types, such as comments, are always accepted.
        switch(node.getType()) {
        case TEXT:
            // Text is allowed only if there are inline elements.
            return (inlineNames != null);
        case ELEMENT:
            // The cache is built from the document type of the first element checked.
            if(listItemChildNames == null)
                compileListItemChildNames(node);
            Element elem = (Element)node;
            return listItemChildNames.containsKey(elem.getName());
        default:
            return true;
        }
    }

    private void compileListItemChildNames(Node context)
    {
        // Allowed children are the inline names plus the children the document type allows in
        // itemNames[0]; the other item names are not consulted.
        listItemChildNames = new IdentityHashMap<Name,Name>();

        if(inlineNames != null)
            listItemChildNames.putAll(inlineNames);

        // On failure an error is reported and the set keeps only the inline names, so later checks
        // run against that reduced set.
        DocumentType dt = DocumentTypeUtil.getDocumentType(context);
        if(dt == null || !AddBlockInFlow.getChildElementNames(dt, itemNames[0],
                listItemChildNames)) {
            reportError("cannot determine the names of the child " +
                "elements of " + itemNames[0]);
        }
    }

    // Create list mockup

    public Element getListMockup()
    {
        // The mockup is an ol-like list with one item holding an empty text node, directly when
        // inline content is allowed, otherwise inside a paragraph.
        if(listTemplate == null) {
            listTemplate = new Element(listNames[0]);
            
            Element item = new Element(itemNames[0]);
            listTemplate.appendChild(item);

            if(inlineNames != null) {
                item.appendChild(new Text());
            } else {
                Element paragraph = new Element(paragraphNames[0]);
                item.appendChild(paragraph);
                paragraph.appendChild(new Text());
            }
        }

        return listTemplate;
    }

    // Unwrapping list items

    public static void addItemBoundary(List<Node> items, int i,
            List<Boolean> itemBoundaries)
    {
        // With 5 items and i=2 it appends TRUE, FALSE, FALSE; when itemBoundaries already had i
        // entries it ends up with one entry per item, TRUE marking the node that starts a new
        // item.
        int nitems = items.size();
        if(i < nitems) {
            itemBoundaries.add(Boolean.TRUE);
            for(++i; i<nitems; ++i)
                itemBoundaries.add(Boolean.FALSE);
        }
    }

    // Array of (Node, Boolean) pairs.
    public static void saveItemBoundaries(Document doc, List<Node> items,
            List<Boolean> itemBoundaries)
    {
        // Stored as alternating node and flag, for example [p1, TRUE, ul, FALSE]; itemBoundaries
        // must have at least as many entries as items.
        Object[] a;
        int nitems = items.size();
        if(nitems == 0) {
            a = null;
        } else {
            a = new Object[2*nitems];
            for(int i=0; i<nitems; ++i) {
                a[2*i] = items.get(i);
                a[2*i+1] = itemBoundaries.get(i);
            }
        }

        if(a == null)
            doc.removeProperty(LIST_ITEM_BOUNDARIES_PROPERTY);
        else
            doc.putProperty(LIST_ITEM_BOUNDARIES_PROPERTY, a);
    }

    // true==paragraph item, false==non-paragraph item
    public Element[] createListItems(Document doc, Node firstNode, Node lastNode)
    {
        // Removing the property means saved boundaries are used by at most one call.
        Object[] a = (Object[])doc.removeProperty(LIST_ITEM_BOUNDARIES_PROPERTY);
        int n = -1;

        if(a != null) {
            // Make sure siblings [firstNode ... lastNode] are those
            // identified by list item boundaries saved in document property
            // LIST_ITEM_BOUNDARIES_PROPERTY.

            n = a.length;
            int i = 0;
            boolean failed = false;

            // The saved nodes must be exactly the siblings from firstNode through lastNode, in
            // order and the same objects; any mismatch or count difference drops the saved data.
            for(Node sibling = firstNode; sibling != null;
                    sibling=sibling.getNextSibling()) {
                if(i >= n || a[i] != sibling) {
                    failed = true;
                    break;
                }
                i += 2;

                if(sibling == lastNode)
                    break;
            }

            if(failed || i != n) {
                // Obsolete list item boundary information.
                a = null;
            }
        }

        if(a == null) {
            // List item boundary information not available or obsolete.
            // Determine list item boundaries again.

            ArrayList<Object> list = new ArrayList<Object>();

            // Fallback rule: every paragraph starts a new item, and each other node joins the item
            // before it.
            for(Node sibling = firstNode; sibling != null;
                    sibling=sibling.getNextSibling()) {
                list.add(sibling);
                list.add(isParagraph(sibling) ? Boolean.TRUE : Boolean.FALSE);

                if(sibling == lastNode)
                    break;
            }

            a = list.toArray();
            n = a.length;
        }

        // Create list items

        ArrayList<Element> items = new ArrayList<Element>();
        int from = -1;

        // For [p1 TRUE, ul FALSE, p2 TRUE] (n=6) the TRUE at i=4 wraps a[0]..a[2] into one item
        // and starts another at 4. Nodes before the first TRUE entry are not placed in any item.
        for(int i=0; i<n; i+=2) {
            if(a[i+1] == Boolean.TRUE) {
                // Currently at the beginning of a new item.
                if(from >= 0)
                    items.add(wrapListItem((Node)a[from], (Node)a[i - 2]));
                from = i;
            }
        }

        // Closes the last open item, which runs to the last node a[n-2].
        if(from >= 0)
            items.add(wrapListItem((Node)a[from], (Node)a[n - 2]));

        Element[] elems = new Element[items.size()];
        items.toArray(elems);
        return elems;
    }

    public void unwrapListItem(Element item, List<Node> list)
    {
        // With inline names, runs of text and inline elements are gathered into new paragraphs
        // named paragraphNames[0], and a non-inline element is copied as is and ends the current
        // run.
        if(inlineNames != null) {
            Element paragraph = null;
            Node child = item.getFirstChild();

            // Example: an item holding "Hi <b>x</b> <ul/> end" becomes a paragraph with "Hi ", b
            // and " ", then ul, then a paragraph holding " end".
            while(child != null) {
                Node copy = child.copy();

                switch(child.getType()) {
                case TEXT:
                    if(paragraph == null) {
                        paragraph = new Element(paragraphNames[0]);
                        list.add(paragraph);
                    }
                    paragraph.appendChild(copy);
                    break;
                case ELEMENT:
                {
                    if(!isInline(child)) {
                        list.add(copy);
                        paragraph = null;
                    } else {
                        if(paragraph == null) {
                            paragraph = new Element(paragraphNames[0]);
                            list.add(paragraph);
                        }
                        paragraph.appendChild(copy);
                    }
                    break;
                }
                default:
                    // Other node types, such as comments, stay inside the open paragraph or else
                    // go straight into the output list.
                    if(paragraph != null)
                        paragraph.appendChild(copy);
                    else
                        list.add(copy);
                    break;
                }

                child = child.getNextSibling();
            }
        } else {
            // Without inline names an item already holds block content, so its children are copied
            // one by one into the output list.
            Node child = item.getFirstChild();

            while(child != null) {
                list.add(child.copy());
                child = child.getNextSibling();
            }
        }
    }

    public Element wrapListItem(Node firstNode, Node lastNode)
    {
        // The item gets copies; the nodes from firstNode through lastNode are left in place.
        Element item = new Element(itemNames[0]);

        Node sibling = firstNode;

        // The inverse of unwrapListItem: when inline content is allowed, a leading paragraph is
        // dissolved and its children become the item's first children.
        if(inlineNames != null && sibling.getType() == Node.Type.ELEMENT &&
                isParagraph((Element)sibling)) {
            // 'Inline' this paragraph.
            for(Node child = ((Element)sibling).getFirstChild();
                    child != null; child = child.getNextSibling()) {
                item.appendChild(child.copy());
            }

            // Setting sibling to null skips the copy loop when the paragraph was the whole range.
            if(sibling == lastNode) {
                lastNode = null;
                sibling = null;
            } else {
                sibling = sibling.getNextSibling();
            }
        }

        // lastNode must be a following sibling of firstNode, otherwise copying runs to the last
        // sibling.
        while(sibling != null) {
            item.appendChild(sibling.copy());

            if(sibling == lastNode)
                break;

            sibling = sibling.getNextSibling();
        }

        return item;
    }

    // Name of list containing 'node'

    public Name lookupListName(Element elem)
    {
        // Checks the element itself first, then each ancestor; the nearest list wins.
        while(elem != null) {
            if(isList(elem))
                return elem.getName();
            elem = elem.getParentElement();
        }

        // Falls back to the default list name when no ancestor is a list.
        return listNames[0];
    }

    // Make sure 'list' contains, at least, one item. If not, add one empty list item.

    public void ensureContainsAnItem(Element list, boolean before)
    {
        // Only children whose names are item names count; text and other elements do not.
        boolean hasItem = false;
        for(Node sibling = list.getFirstChild(); sibling != null;
                sibling = sibling.getNextSibling()) {
            if(sibling.getType() == Node.Type.ELEMENT) {
                if(ArrayUtil.find(itemNames, ((Element)sibling).getName()) >= 0) {
                    hasItem = true;
                    break;
                }
            }
        }

        if(!hasItem) {
            // No list item.
            Element item = new Element(itemNames[0]);

            // The new empty item has the same shape as the item in getListMockup.
            if(inlineNames != null) {
                item.appendChild(new Text());
            } else {
                Element paragraph = new Element(paragraphNames[0]);
                paragraph.appendChild(new Text());
                item.appendChild(paragraph);
            }

            // insertChild takes the reference node first, so the item goes before the current
            // first child.
            if(before) {
                Node first = list.getFirstChild();
                list.insertChild(first, item);
            } else {
                list.appendChild(item);
            }
        }
    }

    // Remove from parent all nodes between nodeFrom and nodeTo (inclusive)

    public static void removeChildRange(Element parent, Node nodeFrom,
            Node nodeTo)
    {
        replaceChildRange(parent, nodeFrom, nodeTo, null);
    }

    // Remove from parent all nodes between nodeFrom and nodeTo (inclusive) then
    // insert 'by'

    public static void replaceChildRange(Element parent, Node nodeFrom,
            Node nodeTo, Element by)
    {
        // The range must run forward from nodeFrom among parent's children; if nodeTo is never
        // met, every sibling to the end is removed.
        Node node = nodeFrom;

        while(node != null) {
            // Read before removal, while node is still linked to its siblings.
            Node nextSibling = node.getNextSibling();

            // The replacement is inserted before nodeFrom, so it takes the range's position once
            // the range is removed.
            if(node == nodeFrom && by != null)
                parent.insertChild(node, by);

            parent.removeChild(node);
            if(node == nodeTo)
                break;

            node = nextSibling;
        }
    }

    // Object property

    private static final Name LIST_ITEM_SPEC_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "listItemSpec");

    /**
     * Property key holding the flattened node and flag pairs written by saveItemBoundaries and
     * read once by createListItems.
     */
    private static final Name LIST_ITEM_BOUNDARIES_PROPERTY = Name.get(
        Constants.PROPERTY_NAMESPACE, "listItemBoundaries");
}
