/*
 * Builds and recognises XInclude references to parts of a loaded document, and lists the parts of
 * a document that such references can point at. createSimpleInclusion first checks that the start
 * and end nodes are siblings holding no XInclude element, then turns them into an XPointer and
 * wraps it in an XInclude built on the document's source URL. computeXPointer picks the element()
 * scheme for one element and the xpointer() scheme for anything else. Both schemes rely on an
 * element-to-ID map built from the document type, so any element carrying an ID ends the upward
 * path walk. listIncludables uses the same ID collection to offer one entry per identified
 * element, plus the root.
 */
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
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xml.validate.IdEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

/** XInclude scheme.
 */
public final class XIncludeScheme implements SimpleInclusionScheme
{
    public static final XIncludeScheme INSTANCE = new XIncludeScheme();

    /**
     * Single-element array holding INSTANCE, for callers that take a list of schemes.
     */
    public static final SimpleInclusionScheme[] AS_LIST = 
        { INSTANCE };

    // --------------------------------------------------------------------
    // SimpleInclusionScheme
    // --------------------------------------------------------------------

    @Override
    public String getSchemeName()
    {
        return "XInclude";
    }

    @Override
    public boolean detectXInclusion(Node[] nodes, boolean deferError, 
                                    XInclusion[] result)
        throws InclusionException
    {
	// Only a first node that is an xi:include element counts, and only when deferError is true;
	// the result slot is filled just when the caller passes an array.
	if (deferError && nodes[0].getType() == Node.Type.ELEMENT &&
	    ((Element) nodes[0]).getName() == Name.XI_INCLUDE) {
	    if (result != null) {
		result[0] = XInclude.fromElement((Element) nodes[0]);
	    }

	    return true;
	}

	return false;
    }

    @Override
    public boolean createSimpleInclusion(Node startNode, Node endNode,
                                         boolean useHrefInsteadOfXPointer,
                                         String specifiedHref,
                                         Object repeat, 
                                         SimpleInclusion[] result)
    {
        Document document = startNode.getDocument();
        if (document == null || document.getSourceURL() == null) {
            return false;
	}

        Element parent = startNode.getParentElement();
        Element rootElement = document.getRootElement();
        // A node without a parent element is accepted only when it is the root element selected on
        // its own.
        if (parent == null && (startNode != endNode || startNode != rootElement)) {
            return false;
        }
        
        // 'startNode' and 'endNode' must be siblings.
	boolean siblings = false;
        // Walks forward from startNode, so endNode must come at or after startNode among the same
        // siblings; meeting an XInclude-namespace element first rejects the whole range.
        for (Node node = startNode; node != null; node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT &&
                ((Element) node).getNamespace() == Namespace.XI) {
                return false; // XIncludes cannot be simply re-included.
            }

            if (node == endNode) {
                siblings = true;
                break;
            }
        }
        if (!siblings) {
	    return false;
	}

        // A repeated inclusion must target a single element that is either the root or has an ID
        // attribute name in its document type.
        if (repeat == Boolean.TRUE) {
            if (startNode != endNode || startNode.getType() != Node.Type.ELEMENT) { 
                return false;
            }                

            if (startNode != rootElement && 
                DocumentTypeUtil.getIdAttributeName((Element) startNode) == null) {
                return false;
            }
        }

	// With a null result array the call only reports whether an inclusion could be built.
	if (result == null) { // Just test
	    return true;
	}

	String xpointer = computeXPointer(rootElement, parent,
                                          startNode, endNode);
	URL sourceURL = document.getSourceURL();

	String href = null;
	// The href stays null unless asked for; it is then the given href, or else the document's own
	// URL in external form.
	if (useHrefInsteadOfXPointer) {
            if (specifiedHref != null) {
                href = specifiedHref;
            }
            else {
                href = sourceURL.toExternalForm();
            }
	}

        try {
            result[0] = new XInclude(sourceURL, href, xpointer,
                                     false, // 'ignoreUnavailableResource'
                                     null, null);
        }
        catch (InclusionException e) {
            // Will never happen.
            e.printStackTrace();
        }

	return true;
    }

    /** Computes the "pointer" part of an XInclude element that references
     * the sibling nodes specified as arguments. Returned value is
     * <code>null</code> if an error occurred. Returned value otherwise
     * starts with a 'scheme' part, followed by a '(' (left parenthesis), and
     * ends with a ')' (right parenthesis).
     * @param startNode First sibling.
     * @param endNode Last sibling.
     */
    public static String computeXPointer(Node startNode, Node endNode)
    {
        Document document = startNode.getDocument();
        if (document == null) {
            return null;
        }

	Element rootElement = document.getRootElement();
	Element parent = startNode.getParentElement();

        if (parent == null && (startNode != endNode || startNode != rootElement)) {
            return null;
        }

        return computeXPointer(rootElement, parent, startNode, endNode); 
    }

    /**
     * Returns the pointer text for a range of siblings of parent that has already passed the
     * checks in the public callers, so parent is null only for the root element.
     */
    private static String computeXPointer(Element root, Element parent,
                                          Node startNode, Node endNode)
    {
	// Common case: single element => "element(ID)" scheme.

	if (startNode == endNode && startNode.getType() == Node.Type.ELEMENT) {
            String result;

            Element element = (Element) startNode;
            // For a non-root element, elementXPointer returns false when the element itself
            // carries an ID, so the bare ID is returned as a shorthand pointer without the
            // element() wrapper. Example: the third child element of an element with ID "sec1"
            // gives "element(sec1/3)".
            if (element == root) {
                result = "element(/1)";
            }
            else {
                IdentityHashMap<Element, String> IDs = elementToIdMap(root);
                StringBuilder text = new StringBuilder();

                if (elementXPointer(element, IDs, text)) {
                    // Full or partial.
                    text.insert(0, "element(");
                    text.append(')');
                }
                
                result = text.toString();
            }

            return result;
        }

        // ---------------------------------------------------------------
	// Other cases: "xpointer()" scheme, referencing one or more
        // sibling nodes (possibly text nodes) of 'parent'.
        // ---------------------------------------------------------------

        IdentityHashMap<Element, String> IDs = elementToIdMap(root);
        // The parent's path is built first, then wrapped in "xpointer(". The "/node()" test runs
        // before the single-node test, so a lone child, even a text node, is pointed at as
        // "/node()".
        StringBuilder xpointee = new StringBuilder();

        // First build subscript (incomplete XPointer)...
	xpointerXPointer(parent, IDs, xpointee);

        // Insert initial part (scheme) at the beginning of subscript.
        xpointee.insert(0, "xpointer(");

        // Then insert middle part i.e. <argument> at the end of subscript.
        if (startNode.getPreviousSibling() == null &&
	    endNode.getNextSibling() == null) {
            // All children of parent are referenced by an XInclude.
            xpointee.append("/node()");
        }
        else if (startNode == endNode) {
            // A single non-element node is indexed only among siblings of its own type. Example:
            // the second text child gives "/text()[2]".
            Node.Type nodeType = startNode.getType();
            switch (nodeType) {
            case TEXT:                      
                xpointee.append("/text()[");
                break;
            case COMMENT:                   
                xpointee.append("/comment()[");
                break;
            case PROCESSING_INSTRUCTION:    
                xpointee.append("/processing-instruction()[");
                break;
            default:
                xpointee.append("/*[");
                break;
            }

            xpointee.append(indexOfNode(startNode, nodeType));
	    xpointee.append(']');
	}
	else if (isElementRange(startNode, endNode)) {
	    xpointee.append("/*[position() >= ");
	    xpointee.append(indexOfNode(startNode, Node.Type.ELEMENT));
	    xpointee.append(" and position() <= ");
	    xpointee.append(indexOfNode(endNode, Node.Type.ELEMENT));
	    xpointee.append(']');
	}
        else { // Mixed content...
            // Mixed ranges count every child node, so indexes here differ from element-only
            // indexes.
            xpointee.append("/node()[position() >= ");
	    xpointee.append(indexOfNode(startNode, null));
	    xpointee.append(" and position() <= ");
	    xpointee.append(indexOfNode(endNode, null));
	    xpointee.append(']');
        }	    

        // Finally insert terminator (right parenthesis) at the end of subscript.
	xpointee.append(')');

        return xpointee.toString();
    }

    /**
     * Maps each ID's first listed element to its ID, by identity, so that path building can stop
     * at the nearest identified ancestor.
     */
    private static IdentityHashMap<Element, String> elementToIdMap(Element root)
    {
        DocumentType documentType = DocumentTypeUtil.getDocumentType(root);
	HashMap<String, IdEntry> IDs = new HashMap<String, IdEntry>();
	DocumentTypeUtil.collectIds(documentType, root, IDs);

        IdentityHashMap<Element, String> elementToIdMap = 
            new IdentityHashMap<Element, String>();

	for (IdEntry entry : IDs.values()) {
	    // Only elements[0] of each entry is mapped.
	    elementToIdMap.put(entry.elements[0], entry.id);
        }

        return elementToIdMap;
    }

    /**
     * Prepends one "/index" step per ancestor level until it reaches an element with an ID, which
     * is inserted bare, or the root, written as "/1". It returns true as soon as at least one
     * index step was added.
     */
    private static boolean elementXPointer(Element element, 
                                           IdentityHashMap<Element, String> IDs,
                                           StringBuilder result)
    {
        boolean partial = false;

	do { 
            Element parent = element.getParentElement();

	    if (parent == null) { 
		result.insert(0, "/1");
		break;
	    }

            String id = IDs.get(element);
            if (id != null) {
                result.insert(0, id);
                break;
            }

            result.insert(0, indexOfNode(element, Node.Type.ELEMENT));
            result.insert(0, '/');
            partial = true;

            element = parent;
	} while (true);

        return partial;
    }

    /**
     * Returns the 1-based position of node among its siblings of the given type, or among all
     * siblings when type is null. Example: for children text, elem, text, elem, the last elem is 2
     * for ELEMENT and 4 for null.
     */
    private static int indexOfNode(Node node, Node.Type type)
    {
	int index = 1;

        // The parent of 'node' is not null.
        for (Node sibling = node.getParent().getFirstChild(); sibling != null;
	     sibling = sibling.getNextSibling()) {
            if (type == null || sibling.getType() == type) {
                if (sibling == node) {
                    return index;
                }

                ++index;
            }
        }

	return -1; // Will never happen.
    }

    private static void xpointerXPointer(Element element, 
                                         IdentityHashMap<Element, String> IDs,
                                         StringBuilder result)
    {
        do { 
            Element parent = element.getParentElement();

	    if (parent == null) { 
		result.insert(0, "/*");
		break;
	    }

            String id = IDs.get(element);
            if (id != null) {
                result.insert(0, "')");
                result.insert(0, id);
                result.insert(0, "id('");
                break;
            }

	    result.insert(0, ']');
            result.insert(0, indexOfNode(element, Node.Type.ELEMENT));
	    result.insert(0, "/*[");

            element = parent;
	} while (true);
    }

    /**
     * Returns false as soon as a non-element node appears between first and last inclusive.
     */
    private static boolean isElementRange(Node first, Node last)
    {
        for (Node node = first; node != null; node = node.getNextSibling()) {
            if (node.getType() != Node.Type.ELEMENT) {
	        return false;
            }

            if (node == last) {
		break;
            }
        }        

	return true;
    }

    // --------------------------------------------------------------------
    // SimpleInclusionScheme
    // --------------------------------------------------------------------

    @Override
    public Includable[] listIncludables(Document document)
    {
        // Uses the document's recorded type, falling back to AnyDocumentType, so the IDs listed
        // match those that computeXPointer would find.
        DocumentType documentType = 
            (DocumentType) document.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        if (documentType == null) {
            documentType = AnyDocumentType.INSTANCE;
        }

        Element root = document.getRootElement();

        HashMap<String, IdEntry> IDs = new HashMap<String, IdEntry>();
	DocumentTypeUtil.collectIds(documentType, root, IDs);
        List<Includable> includables = new ArrayList<Includable>();

        boolean createRootEntry = true;
        
	if (IDs.size() > 0) {
            for (IdEntry entry : IDs.values()) {
                Element element = entry.elements[0];
                // Elements already inside an inclusion are skipped and cannot be offered again.
                if (element.lookupInclusion() != null) {
                    continue;
                }

                boolean isRoot = (element == root);
                if (isRoot) {
                    createRootEntry = false;
                }

		includables.add(new Includable(element, element, 
                                               entry.id, elementLabel(element, isRoot)));
	    }
        }

        // The "-" root entry is added only if the root was not already listed under an ID and is
        // not itself included.
        if (createRootEntry && root.getInclusion() == null) { 
	    includables.add(new Includable(root, root, "-", 
                                           elementLabel(root, true))); 
	}

        Includable[] result = new Includable[includables.size()];
        includables.toArray(result);

        return result;
    }

    /**
     * Formats the element name between angle brackets, then appends the root pseudo label or the
     * element's description, fetched with a limit of 20, when there is one.
     */
    private static final String elementLabel(Element element, boolean isRoot)
    {
        StringBuilder text = new StringBuilder();

        text.append('<');
        text.append(element.getName().format(false, element));
        text.append('>');

        if (isRoot) {
            text.append(' ');
            text.append(Includable.ROOT_ELEMENT_PSEUDO_LABEL);
        }
        else {
            String desc = element.getDescription(20);
            if (desc != null) {
                text.append(' ');
                text.append(desc);
           }
        }            

        return text.toString();
    }
}
