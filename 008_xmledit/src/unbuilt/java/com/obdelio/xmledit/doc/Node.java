package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.net.URL;
import java.util.Enumeration;

/**
 * The base class for the different types of XML nodes. Since Document
 * is a node, this class provides methods for obtaining navigational
 * information to other nodes, etc.
 */
public abstract class Node
    implements XNode
{
    /**
     * Text node (An Element's {@link Content Content}
     * children).
     */
    public static final int TEXT = 0;

    /**
     * {@link Comment Comment} node.
     */
    public static final int COMMENT = 1;

    /**
     * {@link ProcessingInstruction ProcessingInstruction}
     * node.
     */
    public static final int PROCESSING_INSTRUCTION = 2;

    /**
     * {@link DocumentTypeDeclaration
     * DocumentTypeDeclaration} node.
     */
    public static final int DOCUMENT_TYPE_DECLARATION = 3;

    /**
     * {@link Element Element} node.
     */
    public static final int ELEMENT = 4;

    /**
     * Document node.
     */
    public static final int DOCUMENT = 5;

    /**
     * Indexed by the node type constants TEXT=0 through DOCUMENT=5, so order must match those
     * values.
     */
    private static final String[] nodeTypeNames = {
        "text",
        "comment",
        "processing-instruction",
        "document-type-declaration",
        "element",
        "document"
    };

    /**
     * Returns the String description of given node type. Can be any of
     * TEXT, ELEMENT, etc. Returns null for an unknown node type.
     */
    public static String getNodeTypeName(int nodeType)
    {
	// The range check keeps out-of-range types such as 6, used elsewhere for attributes, from
	// throwing ArrayIndexOutOfBounds.
	return (nodeType >= 0 && nodeType <= DOCUMENT)? 
	    nodeTypeNames[nodeType] : null;
    }

    /**
     * Pointer to the parent {@link Tree Tree node}. Set to
     * null if no parent.
     */
    protected Tree parent;

    /**
     * Pointer to the previous node. Set to null if no
     * previous node.
     */
    protected Node previous;

    /**
     * Pointer to the next node. Set to null if no next node.
     */
    protected Node next;

    /**
     * Array of document listener-specific data, one item per
     * listener. Null if there is no listener.
     */
    protected Object[] listenerData;

    /**
     * Default constructor.
     */
    protected Node()
    {
    }

    /**
     * Returns a copy of this node.
     */
    public abstract Node copy();

    /**
     * Returns the node type. Can be any of TEXT,
     * COMMENT, PROCESSING_INSTRUCTION,
     * DOCUMENT_TYPE_DECLARATION, ELEMENT or DOCUMENT.
     */
    public abstract int getNodeType();
    
    /**
     * Returns true if this node can be edited. A node without a
     * parent is editable; otherwise the parent decides.
     */
    public boolean isEditable()
    {
	// Walks up the ancestors, so the nearest ancestor that overrides isEditable decides.
	return (parent == null)? true : parent.isEditable();
    }

    /**
     * Returns the document this node belongs to. Returns null
     * if this node does not belong to a document.
     */
    public Document getDocument()
    {
	return (parent == null)? null : parent.getDocument();
    }

    /**
     * Returns the parent of this node. Returns null if this
     * node has never been attached to a parent or if it was
     * detached from its parent.
     */
    public final Tree getParent()
    {
	return parent;
    }

    /**
     * Returns the previous sibling node. Returns null if
     * there is no previous sibling node.
     */
    public final Node getPreviousSibling()
    {
	return this.previous;
    }

    /**
     * Returns the next sibling node. Returns null if there is
     * no next sibling node.
     */
    public final Node getNextSibling()
    {
	return this.next;
    }

    /**
     * Sets the document listener-specific data for given listener
     * index.
     */
    public final void setDocumentListenerData(int index, 
					      Object data)
    {
        // listenerData is null when there are no listeners, so calling with any index then throws
        // NullPointerException.
        listenerData[index] = data;
    }

    /**
     * Returns the document listener-specific data for given listener
     * index.
     */
    public final Object getDocumentListenerData(int index)
    {
	return listenerData[index];
    }

    /**
     * Returns the index of document listener-specific data in
     * listenerData (linear search). Returns -1 if given
     * object is not found.
     */
    public final int documentListenerIndex(Object data)
    {
	// Same null rule as the accessors; uses identity, not equals.
	for (int i = 0; i < listenerData.length; ++i) {
	    if (listenerData[i] == data) {
		return i;
	    }
	}
	
	return -1;
    }

    //
    // Methods used by Tree
    //

    /**
     * Sets previous sibling.
     */
    void setPrevious(Node previous)
    {
	this.previous = previous;
    }

    /**
     * Sets next sibling.
     */
    void setNext(Node next)
    {
	this.next = next;
    }

    /**
     * Sets parent, previous sibling and next sibling.
     */
    void setAttached(Tree parent, 
                     Node previous, 
                     Node next)
    {
	this.parent = parent;
	this.previous = previous;
	this.next = next;
	
	// Parent must be non-null here. Attaching to a document resets listenerData to fresh empty
	// slots, one per listener.
	Document document = parent.getDocument();
	if (document != null) {
	    // Auto init document listener states if document is available.

	    setDocument(document, document.getDocumentListenerCount(true));
	}
    }

    /**
     * Sets parent, previous sibling and next sibling to null.
     */
    void setDetached()
    {
	parent = null;
	previous = null;
	next = null;

	// getDocument is computed from parent, which was just set to null, so this check is false for
	// plain Node; it only matters for subclasses overriding getDocument.
	if (getDocument() != null) {
	    // Detach from document.

	    setDocument(null, -1);
	}
    }

    /**
     * Attach to a document and initialize document listener states.
     */
    void setDocument(Document document, int listenerCount)
    {
	// A null document leaves listenerData untouched.
	if (document != null) {
	    if (listenerCount > 0) {
		listenerData = new Object[listenerCount];
	    } else {
		listenerData = null;
	    }
	}
    }

    /**
     * Returns true if this node has no parent and no siblings.
     */
    boolean isDetached()
    {
        return (parent == null && next == null && previous == null);
    }

    //
    // Methods used by Document
    //

    /**
     * Increase listener data size.
     */
    void listenerAdded(boolean atBeginning)
    {
	// Keeps listenerData in step with the document's listener list: adding at the beginning shifts
	// the old entries right by one, e.g. [a,b] becomes [null,a,b].
	if (listenerData == null) {
	    listenerData = new Object[1];
	} else {
	    Object[] temp = new Object[listenerData.length + 1];
	    
	    if (atBeginning) {
		// Leave the first slot free for the new listener.

		System.arraycopy(listenerData, 0, temp, 1, 
				 listenerData.length);
	    } else {
		System.arraycopy(listenerData, 0, temp, 0, 
				 listenerData.length);
	    }

	    listenerData = temp;
	}
    }

    /**
     * Decrease listener data size.
     */
    void listenerRemoved(int index)
    {
	// Removes slot index, shifting later ones left, e.g. [a,b,c] with index 1 becomes [a,c]. When
	// the last slot goes, the array returns to null.
	if (listenerData.length == 1) {
	    listenerData = null;
	} else {
	    Object[] temp = new Object[listenerData.length - 1];

	    if (index > 0) {
		System.arraycopy(listenerData, 0, temp, 0, index);
	    }
	    
	    int j = index + 1;
	    int count = listenerData.length - j;
	    if (count > 0) {
		System.arraycopy(listenerData, j, temp, index, count);
	    }

	    listenerData = temp;
	}
    }

    /**
     * Returns the parent {@link Element Element node} of this
     * node. Returns null if this node has never been attached
     * to a parent or if it was detached from its parent or if
     * the parent exists but is not an Element.
     */
    public final Element getParentElement()
    {
	return (parent instanceof Element)? (Element)parent : null;
    }

    /**
     * Returns the previous sibling {@link Element Element node}.
     * Returns null if there is no previous sibling Element node.
     */
    public final Element getPreviousElement()
    {
	Node previous = this.previous;
	while (previous != null) {
	    if (previous instanceof Element) {
		return (Element)previous;
	    }

	    previous = previous.previous;
	}

	return null;
    }

    /**
     * Returns the next sibling {@link Element Element node}. Returns
     * null if there is no next sibling Element.
     */
    public final Element getNextElement()
    {
	Node next = this.next;
	while (next != null) {
	    if (next instanceof Element) {
		return (Element)next;
	    }

	    next = next.next;
	}

	return null;
    }

    //--

    /** 
     * Tests whether this node is an ancestor of given node (or given
     * node itself). Returns true if this node is an ancestor of given
     * node.
     */
    public final boolean isAncestorOf(Node node)
    {
	// Inclusive: a node counts as its own ancestor.
	while (node != null) {
	    if (node == this) {
		return true;
	    }
	    
	    node = node.parent;
	}

	return false;
    }

    /** 
     * Tests whether this node is a descendant of given node (or given
     * node itself). Returns true if this node is a descendant of given
     * node.
     */
    public final boolean isDescendantOf(Node node)
    {
	Node n = this;
	while (n != null) {
	    if (n == node) {
		return true;
	    }
	    
	    n = n.parent;
	}

	return false;
    }

    /**
     * Returns the (nearest) common ancestor of this node and
     * given node. Returns null if both nodes have no common
     * ancestor. Returned node is either this node or given node
     * or an ancestor of both.
     */
    public final Node findCommonAncestor(Node other)
    {
	// Quick check first.

	if (isAncestorOf(other)) {
	    return this;
	}
	
	// Walks up from other; the first of its ancestors that contains this node is the nearest
	// common one. Nodes in unrelated trees give null.
	while (other != null) { 
	    if (other.isAncestorOf(this)) {
		return other;
	    }

	    other = other.parent;
	}
	
	return null;
    }

    /**
     * Returns the first sibling node. Returns null if
     * there is no previous sibling node.
     */
    public final Node getFirstSibling()
    {
	// Returns null, not this, when this node is already first; getLastSibling behaves the same way
	// at the end.
	Node sibling = this.previous;

	if (sibling == null) {
	    return sibling;
	}

	while (sibling.previous != null) {
	    sibling = sibling.previous;
	}

	return sibling;
    }

    /**
     * Returns the last sibling node. Returns null if
     * there is no next sibling node.
     */
    public final Node getLastSibling()
    {
	Node sibling = this.next;

	if (sibling == null) {
	    return sibling;
	}

	while (sibling.next != null) {
	    sibling = sibling.next;
	}

	return sibling;
    }

    /**
     * Tests whether this node is a sibling of given node.
     * Returns true if this node is a sibling of given node.
     */
    public boolean isSiblingOf(Node node)
    {
	// Two detached nodes are never siblings, even though their parents are both null.
	return (parent != null && parent == node.parent);
    }
    
    //--
    
    /**
     * Converts this Node to its String form.
     */
    public String toString()
    {
	StringBuffer buf = new StringBuffer();

	Tree t;
	boolean separate;

	// Builds a slash path from the top down by inserting at the front. Non-Element ancestors, such
	// as the document, add only a separator, so the path starts with "/".
	switch (getNodeType()) {
	case DOCUMENT:
	    return "/";

	case Node.ELEMENT:
	    t = (Tree)this;
	    separate = false;

	    break;

	default:
	    buf.append('#');
	    buf.append(Node.getNodeTypeName(getNodeType()));

	    t = parent;
	    separate = true;
	    break;
	}

	// separate skips the separator before the first element step so an element path does not end
	// in "/".
	while (t != null) {
	    if (!separate) {
		separate = true;
	    } else {
		buf.insert(0, '/');
	    }
	    
	    if (t instanceof Element) {
		Element element = (Element)t;
		buf.insert(0, element.getName().format(false, element));
	    }

	    t = t.parent;
	}
	
	return buf.toString();
    }

    /**
     * Creates a short label based on this Node.
     */
    public String toLabel()
    {
	Element element;

	switch (getNodeType()) {
	case Node.ELEMENT:
	    element = (Element)this;
	    return element.getName().format(false, element);

	case DOCUMENT:
	    return "/";

	default:
	    StringBuffer buf = new StringBuffer();
	    buf.append('#');
	    buf.append(Node.getNodeTypeName(getNodeType()));

	    // Label is the parent element's name followed by the type, e.g. "para#text", or
	    // "/#comment" under the document.
	    if (parent != null) {
		if (parent instanceof Element) {
		    element = (Element)parent;

		    buf.insert(0, element.getName().format(false, element));
		} else {
		    buf.insert(0, '/');
		}
	    }

	    return buf.toString();
	}
    }

    /**
     * Returns an XPath expression which selects this node. 
     * Each {@link com.obdelio.xmledit.doc.Element Element} step uses
     * the element name formatted with its namespace prefix.
     * 
     * <blockquote class="note"><strong>Note:</strong> each step having
     * a parent is followed by a predicate
     * (i.e. [<span class="resource">position</span>]) giving its
     * {@link #getPositionInParent() position in parent}.</blockquote>
     */
    public String toXPath()
    {
	StringBuffer buf = new StringBuffer();

	Tree t;
	boolean separate;
	int position;

	switch (getNodeType()) {
	case DOCUMENT:
	    return "/";

	case Node.ELEMENT:
	    t = (Tree)this;
	    separate = false;

	    break;

	default:
	    buf.append(Node.getNodeTypeName(getNodeType()));

	    if (getNodeType() == Node.PROCESSING_INSTRUCTION) {
		String target = 
		    ((ProcessingInstruction)this).getTarget();

		// Same quote choice as for entity system ids; a target with both kinds of quote is not
		// escaped.
		char quoteChar = (target.indexOf('"') < 0)? '"' : '\'';

		buf.append('(');
		buf.append(quoteChar);
		buf.append(target);
		buf.append(quoteChar);
		buf.append(')');
	    } else {
		buf.append("()");
	    }

	    // The predicate is omitted for detached nodes, whose position is 0.
	    position = getPositionInParent();
	    if (position > 0) {
		buf.append('[');
		buf.append(position);
		buf.append(']');
	    }

	    t = parent;
	    separate = true;
	    break;
	}

	while (t != null) {
	    if (!separate) {
		separate = true;
	    } else {
		buf.insert(0, '/');
	    }
	    
	    if (t instanceof Element) {
		position = t.getPositionInParent();
		if (position > 0) {
		    buf.insert(0, ']');
		    // Inserting ']', then the number, then '[' at the front yields "[n]" in the right
		    // order.
		    buf.insert(0, position);
		    buf.insert(0, '[');
		}

		Element element = (Element)t;
		// Format flag true differs from toString, which passes false.
		buf.insert(0, element.getName().format(true, element));
	    }

	    t = t.parent;
	}
	
	return buf.toString();
    }

    /**
     * Returns the relative position of this node in parent's
     * children. Only previous siblings of the same node type are
     * considered; notably, if this node is an {@link
     * com.obdelio.xmledit.doc.Element Element}, only those with the same
     * {@link Name Name} and if it is a {@link 
     * com.obdelio.xmledit.doc.ProcessingInstruction ProcessingInstruction},
     * only those with the same target. The smallest returned value is
     * 1; returns 0 if this node has no parent.
     */
    public int getPositionInParent()
    {
	if (parent == null) {
	    return 0;
	}

	int position = 1;

	int nodeType = getNodeType();

	Name name;
	String target;

	if (nodeType == Node.ELEMENT) {
	    name = ((Element)this).getName(); 
	    target = null;
	} else if (nodeType == Node.PROCESSING_INSTRUCTION) {
	    name = null;
	    target = ((ProcessingInstruction)this).getTarget();
	} else {
	    name = null;
	    target = null;
	}

	Node sibling = getPreviousSibling();
	while (sibling != null) {
	    if (sibling.getNodeType() == nodeType) {
		// Element names are compared with ==, which assumes Name instances are interned; PI
		// targets use equals.
		if ((name == null || ((Element)sibling).getName() == name) &&
		    (target == null || 
		     ((ProcessingInstruction)sibling).getTarget().equals(target))) {
		    ++position;
		}
	    }
	    
	    sibling = sibling.getPreviousSibling();
	}
	
	return position;
    }

    //
    // Implementation of XNode interface
    //
    
    /**
     * Implementation of {@link XNode#type() XNode.type()}.
     */
    public int type()
    {
	return getNodeType();
    }

    /**
     * Implementation of {@link XNode#document() XNode.document()}.
     */
    public XNode document()
    {
	return getDocument();
    }

    /**
     * Implementation of {@link XNode#parent() XNode.parent()}.
     */
    public XNode parent()
    {
	return parent;
    }

    /**
     * Implementation of {@link XNode#following() XNode.following()}.
     */
    public XNode following()
    {
	return next;
    }

    /**
     * Implementation of {@link XNode#preceding() XNode.preceding()}.
     */
    public XNode preceding()
    {
	return previous;
    }

    /**
     * Implementation of {@link XNode#name() XNode.name()}.
     */
    public Name name()
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#data() XNode.data()}.
     */
    public String data()
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#namespacePrefixMap() 
     * XNode.namespacePrefixMap()}.
     */
    public NamespacePrefixMap namespacePrefixMap()
    {
	return (parent == null)? null : parent.namespacePrefixMap();
    }

    /**
     * Implementation of {@link XNode#firstChild() XNode.firstChild()}.
     */
    public XNode firstChild()
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#lastChild() XNode.lastChild()}.
     */
    public XNode lastChild()
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#attributeValue(Name) 
     * XNode.attributeValue(name)}.
     */
    public String attributeValue(Name name)
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#attributes() XNode.attributes()}.
     */
    public Enumeration attributes()
    {
	return null;
    }

    /**
     * Implementation of {@link XNode#location() XNode.location()}.
     */
    public URL location()
    {
	return (parent == null)? null : parent.getLocation();
    }
    
    /**
     * Simple identity test.
     */
    public boolean equals(Object other)
    {
	// Identity only, while hashCode stays the Object default, so equal nodes also hash alike.
	if (other != null && other instanceof Node) {
	    return (this == other);
	} else {
	    return false;
	}
    }
    
    //
    // Comparison
    //
    
    /**
     * Compares this node with given node in document order.
     */
    public int compareTo(Object other)
    {
	// Throws ClassCastException for an object that is not an XNode.
	return compare(this, (XNode)other);
    }
    
    /**
     * Compares two nodes in document order. Node type 6 is an
     * attribute.
     */
    static final int compare(XNode o1, XNode n2)
    {
	// Type 6 stands for an attribute. A document comes before its own nodes and an attribute after
	// its element; nodes in different documents are ordered by document location.
	int result;
	
	switch (o1.type()) {
	case DOCUMENT:
	    switch (n2.type()) {
	    case DOCUMENT:
		if (o1 == n2) {
		    return 0;
		} else {
		    // Compare documents using their location.

		    result = compareDocuments((Document)o1, (Document)n2);
		    return result;
		}
		
	    case 6:
		// o1 = document (A)
		// n2 = attribute (B of document C)
		
		Document docC = (Document)n2.document();
		if (o1 == docC) {
		    // A < B
		    return -1; 
		} else {
		    // Compare documents using their location.

		    result = compareDocuments((Document)o1, docC);
		    return result;
		}
		
	    default:
		// o1 = document (A)
		// n2 = (B of document C)
		
		XNode docParent = (XNode)n2.document();
		if (o1 == docParent) {
		    // A < B
		    return -1; 
		} else {
		    // Compare documents using their location.

		    result = compareDocuments((Document)o1, (Document)docParent);
		    return result;
		}
	    }
	    
	case 6:
	    switch (n2.type()) {
	    case DOCUMENT:
		// o1 = attribute (A of document B)
		Document docB = (Document)o1.document();
		if (docB == n2) {
		    // A > B
		    return 1; 
		} else {
		    // Compare documents using their location.

		    result = compareDocuments(docB, (Document)n2);
		    return result;
		}

	    case 6:
		// o1 = attribute (B of A)    A vs C
		// n2 = attribute (D of C)    
		
		XNode elemA = o1.parent();
		XNode elemC = n2.parent();
		
		if (elemA == elemC) {
		    // Attribute compare: use alphabetical order.

		    result = o1.name().compareTo(n2.name());
		    return result;
		} else {
		    result = compare(elemA, elemC);
		    return result;
		}
	    
	    default:
		// o1 = attribute (B of A)  A vs C
		// n2 = element (C)
		
		XNode aParent = o1.parent();
		if (aParent == n2) {
		    // B > C
		    return +1; 
		} else {
		    result = compare(aParent, n2);
		    return result;
		}
	    }
	    
	default:
	    switch (n2.type()) {
	    case DOCUMENT:
		// o1 = element (A of document B)

		Document docB = (Document)o1.document();
		
		if (docB == n2) {
		    // A > B
		    return 1; 
		} else {
		    // Compare documents using their location.

		    result = compareDocuments(docB, (Document)n2);
		    return result;
		}
	    
	    case 6:
		// o1 = element (B)           A vs B
		// n2 = attribute (C of B)    
		
		XNode attrParent = n2.parent();
		if (o1 == attrParent) {
		    // A < B
		    return -1; 
		} else {
		    result = compare(o1, attrParent);
		    return result;
		}
	    	    
	    default:
		// o1 = element (B)           A vs B
		// n2 = element (C)           
		
		if (o1 == n2) {
		    return 0;
		}
		
		// Determine whether O1 is an ancestor of N2
		for (XNode n = n2.parent(); n != null; n = n.parent()) {
		    if (n == o1) {
			// A < B
			return -1;
		    }
		}

		// Walk up from N2 until reaching an ancestor of O1.
		// node1 is the child of that ancestor on N2's side.
		XNode node1 = null;
		// node1 tracks the child on n2's side of the common ancestor and node2 the child on o1's
		// side; scanning the siblings after node1 for node2 decides the order.
		for (XNode n = n2; n != null; n = n.parent()) {

		    // Determine whether N is an ancestor of O1
		    XNode node2 = o1, nTemp;
		    boolean yes = false;
		    for (XNode o = o1.parent(); o != null; o = o.parent()) {
			if (o == n) {
			    yes = true;	// N is an ancestor
			    break;
			}
			node2 = o;  // save the child
		    }
		    if (yes) {  // n is an ancestor
			if (node1 == null) {
			    // N2 is an ancestor of O1
			    return 1;
			}

			// Determine whether node2 follows node1
			for (nTemp = node1.following(); nTemp != null; 
			     nTemp = nTemp.following()) {
			    if (nTemp == node2) {
				return 1;
			    }
			}
			return -1;
		    }
		    node1 = n;  // save the child
		}
		
		// There is no common ancestor if the two nodes
		// are from different documents or fragments.
		Document doc = (Document)o1.document();
		Document doc2 = (Document)n2.document();

		if (doc == null && doc2 == null) {
		    // Both nodes are fragments: use identity.

		    result = System.identityHashCode(o1) - 
                        System.identityHashCode(n2);
		} else {
		    // Compare documents using their location.

		    result = compareDocuments(doc, doc2);
		}

		return result;
	    }
	}
    }

    // Compares two (possibly null) documents using their location.
    private static final int compareDocuments(Document doc1, Document doc2)
    {
	if (doc1 == doc2) {
	    return 0;
	} else {
	    String s1, s2;
			    
	    URL url1 = (doc1 == null)? null : doc1.getLocation();
	    URL url2 = (doc2 == null)? null : doc2.getLocation();

	    if (url1 == null && url2 == null) {
                // Neither document has a location: use identity.

                return System.identityHashCode(doc1) - 
                    System.identityHashCode(doc2);
            } else {
		// A document without location sorts as "" and therefore before every located one.
		s1 = (url1 == null)? "" : url1.toExternalForm();
		s2 = (url2 == null)? "" : url2.toExternalForm();

		return s1.compareTo(s2);
	    }
	}
    }
    
    /**
     * Implementation of {@link XNode#deepCopy() XNode.deepCopy()}.
     * Calls {@link #copy() copy()}.
     */
    public XNode deepCopy()
    {
	return copy();
    }
}
