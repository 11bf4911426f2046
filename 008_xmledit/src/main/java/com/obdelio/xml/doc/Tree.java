package com.obdelio.xml.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.xmlutil.Name;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

/**
 * Abstract class implementing generic tree functionalities.
 */
public abstract class Tree extends Node {
    /**
     * One shared, always-empty enumeration returned when there are no properties, to avoid an
     * allocation.
     */
    private static final Enumeration NO_PROPERTY_ENUMERATION =
	new PropertyEnumeration(new LinearHashtable());

    protected LinearHashtable properties;
    protected boolean readOnly;
    /**
     * Head of the child list, which is linked through sibling pointers; there is no tail pointer,
     * so last-child lookups take linear time.
     */
    protected Node first;

    public final boolean isEditable() {
        // Read-only is inherited: the tree is not editable if it, or any ancestor, has the flag
        // set.
        for (Tree current=this; current!=null; current = current.parent) {
            if (current.readOnly) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the flag on this subtree only; a read-only ancestor still makes isEditable return
     * false.
     */
    public final void unsetReadOnly() {
        this.readOnly = false;

        for (Node child = this.first; child != null; child = child.getNextSibling()) {
            if (child instanceof Tree) {
                ((Tree) child).unsetReadOnly();
            }
        }
    }

    public final Tree findReadOnlyDescendant() {
        if (this.readOnly) {
            return this;
        }

        for (Node child = this.first; child != null; child = child.getNextSibling()) {
            if (child instanceof Tree) {
                Tree matchingNode = ((Tree) child).findReadOnlyDescendant();
                if (matchingNode != null) {
                    return matchingNode;
                }
            }
        }

        return null;
    }

    /**
     * Sets this node's read-only state.
     * @param readOnly whether this node should be read-only or not.
     */
    public final void setReadOnly(boolean readOnly) {
	this.readOnly = readOnly;
    }

    /**
     * Returns this node read-only state.
     * @return this node read-only state.
     */
    public final boolean isReadOnly() {
	return this.readOnly;
    }

    /**
     * Implementation of {@link Element#appendChild(Node)}.
     * @see Element#appendChild(Node)
     */
    public final void appendChild(Node child) {
	insertChild(null, child);
    }

    /**
     * Implementation of {@link Element#insertChild(Node,Node)}.
     * @see Element#insertChild(Node,Node)
     */
    public void insertChild(Node before, Node child) {
	// A node must be detached before it is inserted, so it never has two parents.
	if (! child.isDetached()) {
	    throw new IllegalArgumentException("added already attached");
	}

	Node previous;
	if (before == null) {
	    // Appending walks the whole child list to find the tail.
	    previous = getLastChild();
	} else {
	    if (before.getParent() != this) {
		throw new IllegalArgumentException("before not a child");
	    }
	    // Example: children A,B with before=B gives previous=A, so the list becomes A,child,B.
	    previous = before.getPreviousSibling();
	}

	if (previous != null) {
	    previous.setNext(child);
	}

	if (before != null) {
	    before.setPrevious(child);
	}

	child.setAttached(this, previous, before);

	// With before == null this is true only when the list is empty, so the child becomes first
	// only in that case.
	if (this.first == before) {
	    this.first = child;
	}
    }

    /**
     * Implementation of {@link Element#removeChild(Node)}.
     * @see Element#removeChild(Node)
     */
    public final void removeChild(Node child) {
	replaceChild(child, null);
    }

    /**
     * Implementation of {@link Element#replaceChild(Node,Node)}.
     * @see Element#replaceChild(Node,Node)
     */
    public void replaceChild(Node child, Node newChild) {
	// Check ownership before changing anything, so a bad call leaves both lists unchanged.
	if (child.getParent() != this) {
	    throw new IllegalArgumentException("removed not a child");
	}

	Node previous = child.getPreviousSibling();
	Node next = child.getNextSibling();

	if (newChild == null) {
	    // Called after previous and next were read, since detaching is expected to clear the
	    // child's links.
	    child.setDetached();

	    if (previous != null) {
		previous.setNext(next);
	    }

	    if (next != null) {
		next.setPrevious(previous);
	    }

	    if (child == this.first) {
		this.first = next;
	    }
	} else {
	    // Checked only after confirming ownership, but before any link is changed.
	    if (! newChild.isDetached()) {
		throw new IllegalArgumentException("added already attached");
	    }

	    child.setDetached();

	    if (previous != null) {
		previous.setNext(newChild);
	    }

	    if (next != null) {
		next.setPrevious(newChild);
	    }

	    newChild.setAttached(this, previous, next);

	    if (child == this.first) {
		this.first = newChild;
	    }
	}
    }

    /**
     * Implementation of {@link Element#getFirstChild()}.
     * @see Element#getFirstChild()
     */
    public final Node getFirstChild() {
	return this.first;
    }

    /**
     * Implementation of {@link Element#getLastChild()}.
     * @see Element#getLastChild()
     */
    public final Node getLastChild() {
	Node last = null;

	for (Node node = first; node != null; node = node.getNextSibling()) {
	    last = node;
	}

	return last;
    }

    /**
     * Implementation of {@link Element#getChildCount()}.
     * @see Element#getChildCount()
     */
    public final int getChildCount() {
	int nc = 0;

	for (Node node = first; node != null; node = node.getNextSibling()) {
	    ++nc;
	}

	return nc;
    }

    /**
     * Implementation of {@link Element#hasNoChildren()}.
     * @see Element#hasNoChildren()
     */
    public final boolean hasNoChildren() {
	return (this.first == null);
    }

    /**
     * Implementation of {@link Element#getChild(int)}.
     * @see Element#getChild(int)
     */
    public final Node getChild(int index) {
	int i = 0;

	for (Node child = first; child != null; child = child.getNextSibling()) {
	    if (i == index) {
		return child;
	    }

	    ++i;
	}

	// A negative or too-large index returns null rather than throwing.
	return null;
    }

    /**
     * Implementation of {@link Element#indexOfChild(Node)}.
     * @see Element#indexOfChild(Node)
     */
    public final int indexOfChild(Node child) {
	int i = 0;

	for (Node node = first; node != null; node = node.getNextSibling()) {
	    if (node == child) {
		return i;
	    }

	    ++i;
	}

	return -1;
    }

    /**
     * Implementation of {@link Element#getChildren()}.
     * @see Element#getChildren()
     */
    public final Node[] getChildren() {
	Node[] allChildren = new Node[getChildCount()];

	int i = 0;
	for (Node child = first; child != null; child = child.getNextSibling()) {
	    allChildren[i++] = child;
	}

	return allChildren;
    }

    /**
     * Removes all the children of this Tree.
     */
    public final void removeAllChildren() {
	Node child, nextChild;
	child = first;

	while (child != null) {
	    // The next sibling is read before removal because detaching clears the child's links.
	    nextChild = child.getNextSibling();
	    removeChild(child);
	    child = nextChild;
	}
    }

    /**
     * This method is overidden because we must set the document
     * for all the children of the Tree.
     */
    void setDocument(Document document, int documentNumber) {
	// Passed down recursively, so a whole subtree joins or leaves a document together.
	super.setDocument(document, documentNumber);

	Node child = first;
	while (child != null) {
	    child.setDocument(document, documentNumber);
	    child = child.getNextSibling();
	}
    }
    
    //
    // Virtual Properties.
    //

    /**
     * Associates a property with this Tree.
     * @return the previous value of the property, if any.
     */
    public Object putProperty(Object key, Object data) {
	if (properties == null) {
	    properties = new LinearHashtable();
	}

	return properties.put(key, data);
    }

    /**
     * Removes a property from this Tree.
     * @return the removed value of the property, if any.
     */
    public Object removeProperty(Object key) {
	if (properties == null) {
	    return null;
	}

	Object data = properties.remove(key);
	// The table is dropped once empty, so properties == null stays the only sign of "no
	// properties".
	if (properties.size() == 0) {
	    properties = null;
	}

	return data;
    }

    /**
     * Removes all the properties of this Tree.
     */
    public void removeAllProperties() {
	properties = null;
    }

    /**
     * Tells whether this Tree has a property with the specified key.
     */
    public boolean hasProperty(Object key) {
	// A key mapped to null counts as absent.
	return (properties == null) ? false : (properties.get(key) != null);
    }

    /**
     * Returns the value of a property of this Tree, if any.
     */
    public Object getProperty(Object key) {
	return (properties == null) ? null : properties.get(key);
    }

    public int getPropertyCount() {
	return (properties == null) ? 0 : properties.size();
    }

    public Enumeration getProperties() {
	if (properties == null) {
	    return NO_PROPERTY_ENUMERATION;
	} else {
	    return new PropertyEnumeration(properties);
	}
    }

    private static class PropertyEnumeration implements Enumeration {
	private LinearHashtable properties;
	private Enumeration keys;
	/**
	 * The same two-element array is returned on every nextElement call, so callers must copy the
	 * pair before advancing.
	 */
	private Object[] keyValuePair = new Object[2];

	public PropertyEnumeration(LinearHashtable properties) {
	    this.properties = properties;
	    this.keys = properties.keys();
	}

	public boolean hasMoreElements() {
	    return keys.hasMoreElements();
	}

	public Object nextElement() {
	    Object key = keys.nextElement();
	    keyValuePair[0] = key;
	    keyValuePair[1] = properties.get(key);
	    return keyValuePair;
	}
    }

    /**
     @param location may be a relative URL. 
     */
    public void putLocationInfo(String location, boolean xmlBaseAware) {
        // Stored as an ordinary property, so removeAllProperties also erases the location.
        putProperty("LOCATION_INFO", new LocationInfo(location, xmlBaseAware));
    }

    public URL getLocation() {
        Tree current, parent;
        LocationInfo info;
        URL location, parentLocation;
        for (current=this; current!=null; current=parent) {
            parent = current.getParent();
            info = (LocationInfo) current.getProperty("LOCATION_INFO");
            if (info != null) {
                location = null;
                try {
                    // An absolute location is used as is; a relative one fails here and is
                    // resolved against the parent.
                    location = new URL(info.location);
                } catch (MalformedURLException e) {
                }
                if ((location == null) && (parent != null)) {
                    // With xmlBaseAware, a relative location is resolved against the parent's
                    // xml:base chain instead of its location.
                    parentLocation = (info.xmlBaseAware) ? parent.getBase() : parent.getLocation();
                    if (parentLocation != null) {
                        try {
                            location = new URL(parentLocation, info.location);
                        } catch (MalformedURLException e) {
                        }
                    }
                }

                // The nearest tree that has location info decides the result, even when resolution
                // fails and the result is null.
                return location;
            }
        }

        return null;
    }

    public URL getBase() {
	Tree current, parent;

	for (current=this; current!=null; current=parent) {
	    parent = current.getParent();

	    if (current instanceof Element) {
                // The nearest xml:base wins; a relative value is resolved against the parent's
                // base.
                String xmlbase = ((Element) current).getAttribute(Name.XML_BASE);
                if (xmlbase != null) {
                    URL absoluteXmlBase = null;
                    try {
                        absoluteXmlBase = new URL(xmlbase);
                    } catch (MalformedURLException ignored1) {
                    }

                    if (absoluteXmlBase == null && parent != null) {
                        URL parentXmlBase = parent.getBase();
                        if (parentXmlBase != null) {
                            try {
                                absoluteXmlBase = new URL(parentXmlBase, xmlbase);
                            } catch (MalformedURLException ignored) { 
                            }
                        }
                    }

                    return absoluteXmlBase;
                }
	    } 

	    // Without xml:base, a tree that has location info gives its location as the base and stops
	    // the search.
	    if (current.hasProperty("LOCATION_INFO")) {
                return current.getLocation();
	    } 
	}

	return null;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // Implementation of methods from XNode
    ////////////////////////////////////////////////////////////////////////////////

    public XNode firstChild() { return getFirstChild(); }

    public XNode lastChild() { return getLastChild(); }

    public URL location() { return getLocation(); }
}
