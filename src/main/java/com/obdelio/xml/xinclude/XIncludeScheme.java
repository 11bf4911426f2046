package com.obdelio.xml.xinclude;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.InclusionException;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusion;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.validate.AnyDocumentType;
import com.obdelio.xml.validate.AnyElementType;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Field;
import com.obdelio.xml.validate.IDDataType;
import com.obdelio.xml.validate.IdEntry;
import com.obdelio.xml.validate.Structure;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Simple inclusion scheme based on XInclude.
 * This class provides methods for detecting and creating XIncludes.
 */
public final class XIncludeScheme
    implements SimpleInclusionScheme {
    /**
     * Shared stateless-looking instance, but hasID relies on a static Structure buffer, so calls
     * from several threads must not overlap.
     */
    public final static XIncludeScheme INSTANCE = new XIncludeScheme();

    public final static SimpleInclusionScheme[] AS_LIST = {INSTANCE};

    /**
     * The keys of the options of
     * {@link #createSimpleInclusion createSimpleInclusion}, whose values are
     * Booleans.
     */
    public static enum Option {
        /**
         * Allows the inclusion of anything an xpointer() pointer can
         * address, instead of a single element having an ID (or the root
         * element).
         */
        ALLOW_ADVANCED_XPOINTER,

        /**
         * The created inclusion may be included several times in the same
         * document.
         */
        SUPPORT_MULTIPLE_INSTANCES
    }

    public String getSchemeName() {
        return "XInclude";
    }

    /**
     * Only the first node is examined, so nodes must hold at least one element, and nodes[0] must
     * be an Element whenever element is true. A null dest means the caller only asks
     * whether an xi:include is present.
     */
    public boolean detectXInclusion(Node[] nodes, boolean element,
                                    XInclusion[] dest)
        throws InclusionException {
        if (element) {
            Element elem = (Element) nodes[0];
            // Names are compared by identity, which relies on Name instances for xi:include being
            // shared.
            if (elem.getName() == Name.XI_INCLUDE) {
                if (dest != null) {
                    dest[0] = XInclude.fromElement(elem);
                }

                return true;
            }
        }

        return false;
    }

    public boolean createSimpleInclusion(Node firstNode, Node lastNode,
                                         boolean flag, String href,
                                         Map<Object, Object> options,
                                         SimpleInclusion[] dest) {
        Document doc = firstNode.getDocument();

        // Without a source URL the new inclusion has nothing to point to, so no inclusion can be
        // offered.
        if ((doc == null) || (doc.getSourceURL() == null)) {
            return false;
        }

        Element parentElem = firstNode.getParentElement();
        Element rootElem = doc.getRootElement();

        // A node without a parent element may only be the root element on its own. Any other range
        // must lie inside the root element, because the XPointer is built from the parent element.
        if ((parentElem == null) &&
            ((firstNode != lastNode) || (firstNode != rootElem))) {
            // In all other cases, firstNode must be a descendant of
            // rootElem.

            return false;
        }

        boolean foundLast = false;
        Node child = firstNode;

        // Walks siblings from firstNode. If lastNode is never reached it is not a later sibling,
        // and the range is rejected.
        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                if (((Element) child).getNamespace() == Namespace.XI) {
                    // Do not allow to include an incomplete xi:include
                    // element, or an xi:fallback element, or anything
                    // inside a xi:fallback element.

                    return false;
                }
            }

            if (child == lastNode) {
                foundLast = true;

                break;
            }

            child = child.getNextSibling();
        }

        if (!foundLast) {
            return false;
        }

        // Unless advanced XPointers are allowed, the target must be one element that an element()
        // pointer can reach, either the root or an element with an ID.
        if (options == null ||
            options.get(Option.ALLOW_ADVANCED_XPOINTER) != Boolean.TRUE) {
            // Without advanced XPointers, only a single element can be included.
            if ((firstNode != lastNode) ||
                (firstNode.getType() != Node.Type.ELEMENT)) {
                return false;
            }

            // An element other than the root element must have an ID
            // to be referenced.
            if (firstNode != rootElem) {
                if (!hasID((Element) firstNode)) {
                    return false;
                }
            }
        }

        if (dest == null) {
            // Only checking whether an inclusion can be created.
            return true;
        }

        String xpointer = computeXPointer(rootElem, parentElem,
                                          firstNode, lastNode);

        URL baseURL = doc.getSourceURL();
        String baseURI = null;

        // When flag is false, baseURI stays null and only baseURL is given to the XInclude.
        if (flag) {
            if (href != null) {
                baseURI = href;
            } else {
                baseURI = baseURL.toExternalForm();
            }
        }

        InclusionException ex = null;

        // A failure to build the XInclude is only printed. The method still returns true and
        // dest[0] stays unset, so callers must check dest[0] for null.
        try {
            dest[0] = new XInclude(baseURL, baseURI, xpointer,
                                   false, null, null);
        } catch (InclusionException e) {
            ex = e;
        }

        if (ex != null) {
            ex.printStackTrace();
        }

        return true;
    }

    /**
     * Public entry point. It returns null when firstNode has no document, or when it has no parent
     * element and is not the root alone.
     */
    public static String computeXPointer(Node firstNode, Node lastNode) {
        Document doc = firstNode.getDocument();

        if (doc == null) {
            return null;
        }

        Element rootElem = doc.getRootElement();
        Element parentElem = firstNode.getParentElement();

        if ((parentElem == null) &&
            ((firstNode != lastNode) || (firstNode != rootElem))) {
            // In all other cases, firstNode must be a descendant of
            // rootElem.

            return null;
        }

        return computeXPointer(rootElem, parentElem, firstNode, lastNode);
    }

    private static String computeXPointer(Element rootElem,
                                          Element parentElem,
                                          Node firstNode, Node lastNode) {
        String xptr = null;

        if ((firstNode == lastNode) &&
            (firstNode.getType() == Node.Type.ELEMENT)) {
            // firstNode is an element in a one-element inclusion.

            Element firstElem = (Element) firstNode;

            if (firstElem == rootElem) {
                xptr = "element(/1)";
            } else {
                IdentityHashMap<Element, String> elemToID =
                    elementToIdMap(rootElem);
                StringBuilder sbuf = new StringBuilder();

                // A false return means elementXPointer stopped on an ID of firstElem itself, so
                // sbuf is a bare shorthand pointer and needs no wrapping.
                if (elementXPointer(firstElem, elemToID, sbuf)) {
                    // A child sequence was produced; wrap it in the
                    // element() scheme.

                    sbuf.insert(0, "element(");
                    sbuf.append(')');
                }

                xptr = sbuf.toString();
            }
        } else {
            // firstNode and lastNode are more than one consecutive
            // children of parentElem.

            IdentityHashMap<Element, String> elemToID =
                elementToIdMap(rootElem);

            StringBuilder sbuf = new StringBuilder();
            xpointerXPointer(parentElem, elemToID, sbuf);

            sbuf.insert(0, "xpointer(");

            // The range covers every child of parentElem, so no position predicate is needed.
            if ((firstNode.getPreviousSibling() == null) &&
                (lastNode.getNextSibling() == null)) {
                sbuf.append("/node()");
            } else if (firstNode == lastNode) {
                Node.Type type = firstNode.getType();

                // The index counts only siblings of the same type, so it matches the type test
                // emitted just before it.
                switch (type) {
                case TEXT:
                    sbuf.append("/text()[");
                    break;
                case COMMENT:
                    sbuf.append("/comment()[");
                    break;
                case PROCESSING_INSTRUCTION:
                    sbuf.append("/processing-instruction()[");
                    break;
                default:
                    sbuf.append("/*[");
                    break;
                }

                sbuf.append(indexOfNode(firstNode, type));
                sbuf.append(']');
            } else {
                // When every node in the range is an element, positions count elements only.
                // Otherwise they count all child nodes.
                if (isElementRange(firstNode, lastNode)) {
                    sbuf.append("/*[position() >= ");
                    sbuf.append(indexOfNode(firstNode, Node.Type.ELEMENT));
                    sbuf.append(" and position() <= ");
                    sbuf.append(indexOfNode(lastNode, Node.Type.ELEMENT));
                    sbuf.append(']');
                } else {
                    sbuf.append("/node()[position() >= ");
                    sbuf.append(indexOfNode(firstNode, null));
                    sbuf.append(" and position() <= ");
                    sbuf.append(indexOfNode(lastNode, null));
                    sbuf.append(']');
                }
            }

            sbuf.append(')');

            xptr = sbuf.toString();
        }

        return xptr;
    }

    /**
     * Reports whether any attribute of element has an ID data type under its element type, falling
     * back to AnyElementType when none is declared.
     */
    private static boolean hasID(Element element) {
        if (element.getAttributeCount() == 0) {
            // A common case.

            return false;
        }

        ElementType elemType = DocumentTypeUtil.getElementType(element);

        if (elemType == null) {
            elemType = AnyElementType.INSTANCE;
        }

        // This is a shared static buffer, so this method is not reentrant or thread safe.
        Structure structure = XIncludeScheme.structure;

        if (!elemType.getAttributeStructure(element, false, structure)) {
            return false;
        }

        int nattrs = structure.attributeFieldCount;
        Name[] attrNames = structure.attributeNames;
        Field[] attrFields = structure.attributeFields;

        for (int i = 0; i < nattrs; ++i) {
            AttributeType attrType = elemType.getAttributeType(attrFields[i],
                                                               attrNames[i]);
            if (attrType != null) {
                if (attrType.getAttributeDataType() instanceof IDDataType) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Maps each element to one of its IDs. Only the first element of each IdEntry is kept, so with
     * duplicate IDs only that element is found.
     */
    private static IdentityHashMap<Element, String> elementToIdMap(Element elem) {
        DocumentType docType = DocumentTypeUtil.getDocumentType(elem);

        HashMap<String, IdEntry> idEntries = new HashMap<String, IdEntry>();
        DocumentTypeUtil.collectIds(docType, elem, idEntries);

        IdentityHashMap<Element, String> idMap =
            new IdentityHashMap<Element, String>();

        for (IdEntry entry : idEntries.values()) {
            idMap.put(entry.elements[0], entry.id);
        }

        return idMap;
    }

    // -----------------------------------------------------------------

    private static boolean elementXPointer(Element startElem,
                                           IdentityHashMap<Element, String> elemToID,
                                           StringBuilder sbuf) {
        boolean relative = false;
        Element elem;

        for (elem = startElem; elem != null; elem = elem.getParentElement()) {
            Element parentElem = elem.getParentElement();

            // Reaching the root emits "/1", since the root is the only element child of the
            // document.
            if (parentElem == null) {
                // Produce a child sequence starting at the root
                // element.

                sbuf.insert(0, "/1");

                break;
            }

            String id;

            if ((id = elemToID.get(elem)) != null) {
                // Produce a shorthand pointer based on this ID.

                sbuf.insert(0, id);

                break;
            }

            // Produce a child sequence of some sort.

            sbuf.insert(0, indexOfNode(elem, Node.Type.ELEMENT));
            sbuf.insert(0, '/');

            relative = true;
        }

        return relative;
    }

    /**
     * Gives the 1-based position of node among its parent's children, counting only nodeType when
     * it is not null. Returns -1 if node is not found. node must have a parent.
     */
    private static int indexOfNode(Node node, Node.Type nodeType) {
        int i = 1;

        Node child = node.getParent().getFirstChild();

        while (child != null) {
            if ((nodeType != null) && (child.getType() != nodeType)) {
                child = child.getNextSibling();

                continue;
            }

            if (child == node) {
                return i; // 1 based index.
            }

            // Don't count other types of nodes.
            ++i;

            child = child.getNextSibling();
        }

        return -1;
    }

    private static void xpointerXPointer(Element startElem,
                                         IdentityHashMap<Element, String> elemToID,
                                         StringBuilder sbuf) {

        Element elem;

        for (elem = startElem; elem != null; elem = elem.getParentElement()) {
            Element parentElem = elem.getParentElement();

            if (parentElem == null) {
                // Produce a child sequence.

                sbuf.insert(0, "/*");

                break;
            }

            String id;

            if ((id = elemToID.get(elem)) != null) {
                // This is an absolute pointer.

                sbuf.insert(0, "')");
                sbuf.insert(0, id);
                sbuf.insert(0, "id('");

                break;
            }

            // Produce a child sequence.

            sbuf.insert(0, ']');
            sbuf.insert(0, indexOfNode(elem, Node.Type.ELEMENT));
            sbuf.insert(0, "/*[");
        }
    }

    /**
     * True when every node from firstNode through lastNode is an element. This assumes lastNode
     * follows firstNode, which createSimpleInclusion checks first.
     */
    private static boolean isElementRange(Node firstNode, Node lastNode) {
        Node child = firstNode;

        while (child != null) {
            if (child.getType() != Node.Type.ELEMENT) {
                return false;
            }

            if (child == lastNode) {
                break;
            }

            child = child.getNextSibling();
        }

        return true;
    }

    // -----------------------------------------------------------------

    public Includable[] listIncludables(Document sourceDoc) {
        // Falls back to AnyDocumentType when the document carries no document type.
        DocumentType docType = (DocumentType)
            sourceDoc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (docType == null) {
            docType = AnyDocumentType.INSTANCE;
        }

        Element rootElement = sourceDoc.getRootElement();
        HashMap<String, IdEntry> idEntries = new HashMap<String, IdEntry>();
        DocumentTypeUtil.collectIds(docType, rootElement, idEntries);

        ArrayList<Includable> allIncludables = new ArrayList<Includable>();
        boolean addRootElement = true;

        if (idEntries.size() > 0) {
            for (IdEntry entry : idEntries.values()) {
                // Process all distinct shortcut ids provided by
                // idEntries.

                Element elem = entry.elements[0];
                         // may have multiple alternative ids but whatever.

                if (elem.lookupInclusion() != null) {
                    continue;
                }

                boolean isRootElement = (elem == rootElement);

                if (isRootElement) {
                    addRootElement = false;
                }

                allIncludables.add(new Includable
                                   (elem, elem, entry.id,
                                    elementLabel(elem, isRootElement)));
            }
        }

        // The root is offered with the "-" placeholder ID when it has no ID of its own and is not
        // itself an inclusion.
        if (addRootElement &&
            (rootElement.getInclusion() == null)) {
            // The root element has no ID: use a placeholder one.

            allIncludables.add(new Includable
                               (rootElement, rootElement,
                                "-",
                                elementLabel(rootElement, true)));
        }

        Includable[] includables = new Includable[allIncludables.size()];
        allIncludables.toArray(includables);

        return includables;
    }

    private final static String elementLabel(Element elem, boolean top) {
        StringBuilder sbuf = new StringBuilder();
        sbuf.append('<');
        sbuf.append(elem.getName().format(false, elem));
        sbuf.append('>');

        if (top) {
            sbuf.append(' ');
            sbuf.append(Includable.ROOT_ELEMENT_PSEUDO_LABEL);
        } else {
            // Non-root labels get a short description of at most 20, as passed to getDescription,
            // after the element name.
            String snippet = elem.getDescription(20);
            if (snippet != null) {
                 sbuf.append(' ');
                 sbuf.append(snippet);
            }
        }

        return sbuf.toString();
    }

    // static buffers to avoid generating garbage. Not thread safe.
    private static Structure structure = new Structure();
}
