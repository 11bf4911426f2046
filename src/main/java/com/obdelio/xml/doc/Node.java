package com.obdelio.xml.doc;

import com.obdelio.util.ArrayUtil;
import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The Node class is the abstract base class for all the nodes of a
 * {@link Document}. There are {@link Text}, {@link Comment}, {@link
 * ProcessingInstruction}, {@link DocumentTypeDeclaration} and {@link Tree}
 * (see this latter class) which extends Node.
 *
 * @see Tree
 */
public abstract class Node
	implements XNode, Serializable
{
	/**
	 * The type of a Node.
	 */
	public static enum Type
	{
		TEXT, COMMENT, PROCESSING_INSTRUCTION,
		DOCUMENT_TYPE_DECLARATION, ELEMENT, DOCUMENT;

		public String
		toString()
		{
			switch (this) {
			case TEXT:
				return "text";
			case COMMENT:
				return "comment";
			case PROCESSING_INSTRUCTION:
				return "processing-instruction";
			case DOCUMENT_TYPE_DECLARATION:
				return "document-type-declaration";
			case ELEMENT:
				return "element";
			case DOCUMENT:
				return "document";
			default:
				return "???";
			}
		}
	}

	/**
	 * Special value which can be passed to
	 * {@link Node#removeProperties removeProperties}.
	 */
	public static final Name[] ALL_PROPERTIES = new Name[0];

	/**
	 * A shared empty array of Nodes; it must not be modified.
	 */
	public static final Node[] EMPTY_LIST = new Node[0];

	protected Tree parent;
	protected Node previous;
	protected Node next;
	/**
	 * Tri-state: UNSET means no readOnly property, so lookups fall through to the ancestors.
	 */
	protected transient byte readOnly = UNSET;
	protected transient IdentityLinearHashtable<Name,Object> properties;

	/**
	 * One slot per document listener, indexed in the same order as the owner document's listeners.
	 * The array is null when there are none.
	 */
	protected transient Object[] listenerData;

	// Values for field readOnly.
	protected static final byte UNSET = -1;
	protected static final byte FALSE = 0;
	protected static final byte TRUE = 1;

	protected Node()
	{
	}

	/**
	 * Creates a copy of this Node.
	 *
	 * @see XNode#deepCopy
	 */
	public abstract Node copy();

	/**
	 * Copies this Node's properties into the target.
	 * <p>
	 * Useful when creating a copy of this Node.
	 */
	public final void
	copyProperties(Node target)
	{
		// The readOnly flag is kept in its own field, not in the properties table, so it must be
		// copied separately.
		target.readOnly = readOnly;

		// The table is cloned so that later puts and removes on the target do not affect this
		// node. The values themselves are shared.
		if (properties == null) {
			target.properties = null;
		} else {
			// Yes, shallow copy.
			target.properties = 
				(IdentityLinearHashtable<Name,Object>) properties.clone();
		}
	}

	/**
	 * Returns the type of this Node.
	 * <ul>
	 * <li>Text nodes return {@link Type#TEXT Type.TEXT}.
	 * <li>Comment nodes return {@link Type#COMMENT Type.COMMENT}.
	 * <li>Processing-instruction nodes return
	 * {@link Type#PROCESSING_INSTRUCTION Type.PROCESSING_INSTRUCTION}.
	 * <li>Document-type-declaration nodes return
	 * {@link Type#DOCUMENT_TYPE_DECLARATION Type.DOCUMENT_TYPE_DECLARATION}.
	 * <li>Element nodes return {@link Type#ELEMENT Type.ELEMENT}.
	 * <li>Document nodes return {@link Type#DOCUMENT Type.DOCUMENT}.
	 * </ul>
	 */
	public abstract Type getType();

	/**
	 * Returns the document that contains this Node.
	 */
	public Document
	getDocument()
	{
		return (parent == null) ? null : parent.getDocument();
	}

	/**
	 * Returns the parent Tree of this Node.
	 */
	public final Tree
	getParent()
	{
		return parent;
	}

	/**
	 * Returns the previous sibling Node of this Node.
	 * Returns <samp>null</samp> if this Node has no previous sibling.
	 */
	public final Node
	getPreviousSibling()
	{
		return previous;
	}

	/**
	 * Returns the next sibling Node of this Node.
	 * Returns <samp>null</samp> if this Node has no next sibling.
	 */
	public final Node
	getNextSibling()
	{
		return next;
	}

	/**
	 * Stores data on behalf of the document listener at index <var>key</var>.
	 */
	public final void
	setDocumentListenerData(int key, Object data)
	{
		// Assumes listenerData was sized by setDocument or listenerAdded. It throws if the node
		// has no listener slots.
		listenerData[key] = data;
	}

	/**
	 * Returns the data stored on behalf of the document listener at index
	 * <var>key</var>.
	 */
	public final Object
	getDocumentListenerData(int key)
	{
		return listenerData[key];
	}

	/**
	 * Returns the index of the specified listener data (compared by
	 * identity) or -1 if not found.
	 */
	public final int
	indexOfDocumentListenerData(Object data)
	{
		for (int i = 0; i < listenerData.length; ++i) {
			if (listenerData[i] == data) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Puts a property.
	 * <p>
	 * Property <samp>readOnly</samp> is a special property having values
	 * {@link Boolean#TRUE Boolean.TRUE} and {@link Boolean#FALSE
	 * Boolean.FALSE}. See {@link Constants#READ_ONLY_PROPERTY}.
	 *
	 * @return previous value of property <var>name</var> or <samp>null</samp> if
	 * this property is associated to no value.
	 */
	public final Object
	putProperty(Name name, Object value)
	{
		Object old;

		// READ_ONLY_PROPERTY is compared by identity and stored in readOnly, never in the table.
		// The value must be a non-null Boolean or the cast fails.
		if (name == Constants.READ_ONLY_PROPERTY) {
			switch (readOnly) {
			case FALSE:
				old = Boolean.FALSE;
				break;
			case TRUE:
				old = Boolean.TRUE;
				break;
			default:
				old = null;
				break;
			}

			if (((Boolean) value).booleanValue()) {
				readOnly = TRUE;
			} else {
				readOnly = FALSE;
			}
		} else {
			if (properties == null) {
				properties = new IdentityLinearHashtable<Name,Object>();
			}
			old = properties.put(name, value);
		}

		// The change is reported only while the node belongs to a document. A detached node
		// changes silently.
		Document doc = getDocument();
		if (doc != null) {
			doc.firePropertyChanged(this, name, old, value);
		}

		return old;
	}

	/**
	 * Returns the value of a property.
	 * The value returned is the one associated to the exact <var>name</var> of
	 * the property.
	 * <p>
	 * Property <samp>readOnly</samp> is a special property having values
	 * {@link Boolean#TRUE Boolean.TRUE} and {@link Boolean#FALSE
	 * Boolean.FALSE}. See {@link Constants#READ_ONLY_PROPERTY}.
	 *
	 * @return value of property <var>name</var> associated to this Node or
	 * <samp>null</samp> if this Node has no such property.
	 *
	 * @see #lookupProperty
	 */
	public final Object
	getProperty(Name name)
	{
		if (name == Constants.READ_ONLY_PROPERTY) {
			switch (readOnly) {
			case FALSE:
				return Boolean.FALSE;
			case TRUE:
				return Boolean.TRUE;
			default:
				return null;
			}
		}

		return (properties == null) ? null : properties.get(name);
	}

	/**
	 * Removes a property.
	 * <p>
	 * Property <samp>readOnly</samp> is a special property having values
	 * {@link Boolean#TRUE Boolean.TRUE} and {@link Boolean#FALSE
	 * Boolean.FALSE}. See {@link Constants#READ_ONLY_PROPERTY}.
	 *
	 * @return value of property <var>name</var> associated to this Node or
	 * <samp>null</samp> if this Node has no such property.
	 */
	public final Object 
	removeProperty(Name name)
	{
		Object old = null;

		if (name == Constants.READ_ONLY_PROPERTY) {
			switch (readOnly) {
			case FALSE:
				old = Boolean.FALSE;
				readOnly = UNSET;
				break;
			case TRUE:
				old = Boolean.TRUE;
				readOnly = UNSET;
				break;
			default:
				break;
			}
		} else {
			if (properties != null) {
				old = properties.remove(name);
				// The table is dropped once it becomes empty, so a null properties field always
				// means there are no properties.
				if (old != null && properties.size() == 0) {
					properties = null;
				}
			}
		}

		// No event is fired when nothing was removed.
		if (old != null) {
			Document doc = getDocument();
			if (doc != null) {
				doc.firePropertyChanged(this, name, old, null);
			}
		}

		return old;
	}

	/**
	 * Removes the specified properties.
	 * <p>
	 * Property <samp>readOnly</samp> is a special property. See
	 * {@link Constants#READ_ONLY_PROPERTY}.
	 *
	 * @param names names of the properties to remove.
	 * Pass {@link #ALL_PROPERTIES} to remove all the properties of this Node.
	 * @param all not used by this implementation.
	 */
	public void
	removeProperties(Name[] names, boolean all)
	{
		// Compared by identity: only this exact array means all properties. Any other empty array
		// removes nothing.
		if (names == ALL_PROPERTIES) {
			// A snapshot is taken first, because removeProperty may null out the table during the
			// loop.
			names = getPropertyNames();
		}

		for (int i = 0; i < names.length; ++i) {
			removeProperty(names[i]);
		}
	}

	/**
	 * Returns <samp>true</samp> if this Node has a property associated to
	 * the exact <var>name</var> of the property.
	 *
	 * @see #getProperty
	 * @see #lookupProperty
	 */
	public final boolean
	hasProperty(Name name)
	{
		if (name == Constants.READ_ONLY_PROPERTY) {
			return (readOnly == UNSET) ? false : true;
		}

		return (properties == null) ? false : properties.containsKey(name);
	}

	/**
	 * Returns the number of properties associated to this Node.
	 *
	 * @see #getPropertyNames
	 * @see #getProperties
	 */
	public final int
	getPropertyCount()
	{
		int count = 0;

		if (readOnly != UNSET) {
			++count;
		}

		if (properties != null) {
			count += properties.size();
		}

		return count;
	}

	protected static final Name[] NO_NAMES = new Name[0];

	/**
	 * Returns an array containing the names of the properties
	 * associated to this Node.
	 *
	 * @return non-<samp>null</samp> array ; you should not modify
	 * this array.
	 *
	 * @see #getProperties
	 */
	public final Name[]
	getPropertyNames()
	{
		int count = 0;

		if (properties != null) {
			count += properties.size();
		}
		if (readOnly != UNSET) {
			++count;
		}

		if (count == 0) {
			return NO_NAMES;
		}

		Name[] names = new Name[count];
		if (properties != null) {
			properties.copyKeysInto(names);
		}
		if (readOnly != UNSET) {
			// readOnly always takes the last slot, after the table keys. For example, 2 table keys
			// plus readOnly gives keys at 0 and 1 and READ_ONLY_PROPERTY at 2.
			names[count - 1] = Constants.READ_ONLY_PROPERTY;
		}

		return names;
	}

	/**
	 * An iterator over the properties associated to a Node.
	 *
	 * @see #getProperties
	 */
	protected static final class PropertyIterator
		implements Iterator<KeyValuePair<Name,Object>>
	{
		/**
		 * Holds a mix of single KeyValuePair entries and nested iterators, consumed in order.
		 */
		private Object[] delegates;
		private int current;

		public void
		add(Name name, Object value)
		{
			delegates = ArrayUtil.append(
				delegates, 
				(Object) new KeyValuePair<Name,Object>(name, value));
		}

		public void
		add(Iterator<KeyValuePair<Name,Object>> p)
		{
			delegates = ArrayUtil.append(delegates, p);
		}

		////////////////////////////////////////////////////////////////////
		// Implementation of the Iterator interface.
		////////////////////////////////////////////////////////////////////

		{
			delegates = new Object[0];
			current = 0;
		}

		public boolean
		hasNext()
		{
			// A nested iterator is added only from a non-empty table, and is skipped after its
			// last element, so hasNext can trust the delegate at current.
			if (current >= delegates.length) {
				return false;
			}

			Object delegate = delegates[current];
			if (delegate instanceof Iterator) {
				return ((Iterator) delegate).hasNext();
			} else {
				return true;
			}
		}

		public KeyValuePair<Name,Object>
		next()
		{
			if (current >= delegates.length) {
				throw new NoSuchElementException();
			}

			KeyValuePair<Name,Object> result;
			Object delegate = delegates[current];

			if (delegate instanceof Iterator) {
				Iterator<KeyValuePair<Name,Object>> p = 
					(Iterator<KeyValuePair<Name,Object>>) delegate;
				result = p.next();
				// Advances past a nested iterator as soon as it is exhausted, so that hasNext
				// stays correct.
				if (! p.hasNext()) {
					++current;
				}
			} else {
				result = (KeyValuePair<Name,Object>) delegate;
				++current;
			}

			return result;
		}

		public void
		remove()
		{
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Shared empty instance. It holds no entries, so handing it out repeatedly is harmless.
	 */
	protected static final PropertyIterator NO_PROPERTY_ITERATOR =
		new PropertyIterator();

	/**
	 * Returns an {@link Iterator} over the properties associated to this
	 * Node.
	 * The ordering of the returned properties is unspecified.
	 *
	 * @see #getPropertyNames
	 */
	public final Iterator<KeyValuePair<Name,Object>>
	getProperties()
	{
		if (readOnly == UNSET && properties == null) {
			return NO_PROPERTY_ITERATOR;
		}

		PropertyIterator pi = new PropertyIterator();

		if (readOnly != UNSET) {
			pi.add(Constants.READ_ONLY_PROPERTY,
			       readOnly == TRUE ? Boolean.TRUE : Boolean.FALSE);
		}

		if (properties != null) {
			pi.add(properties.entries());
		}

		return pi;
	}

	/**
	 * Returns the value of a property.
	 * Contrary to {@link #getProperty getProperty}, looks for a property
	 * having <var>name</var> in this Node and, if not found, in the parent
	 * and ancestors of this Node. <samp>null</samp> is returned if not found.
	 * <p>
	 * Property <samp>readOnly</samp> is a special property having values
	 * {@link Boolean#TRUE Boolean.TRUE} and {@link Boolean#FALSE
	 * Boolean.FALSE}. See {@link Constants#READ_ONLY_PROPERTY}.
	 *
	 * @see #getProperty
	 */
	public final Object
	lookupProperty(Name name)
	{
		Node node;
		Object result = null;

		if (name == Constants.READ_ONLY_PROPERTY) {
			// The nearest explicit readOnly setting on this node or an ancestor wins. The result
			// is null if none is set.
			node = this;
			while (node != null) {
				switch (node.readOnly) {
				case FALSE:
					return Boolean.FALSE;
				case TRUE:
					return Boolean.TRUE;
				default:
					node = node.parent;
					break;
				}
			}
		} else {
			node = this;
			while (node != null) {
				if (node.properties != null) {
					result = node.properties.get(name);
					// A property whose value is null is treated as absent, so the search continues
					// upward.
					if (result != null) {
						break;
					}
				}
				node = node.parent;
			}
		}

		return result;
	}

	public final boolean
	isEditable()
	{
		Node n = this;

		// Inherits the nearest explicit readOnly setting. Nodes with no setting anywhere are
		// editable.
		while (n != null) {
			switch (n.readOnly) {
			case FALSE:
				return true;

			case TRUE:
				return false;

			default:
				n = n.parent;
				break;
			}
		}

		return true;
	}

	/**
	 * Same as
	 * <pre>
	 * node.getProperty(Constants.READ_ONLY_PROPERTY) == Boolean.TRUE
	 * </pre>
	 * but more efficient.
	 */
	public final boolean
	isReadOnly()
	{
		// Only this node's own flag is checked, unlike isEditable, which inherits.
		return readOnly == TRUE;
	}

	/**
	 * Returns the Inclusion property of this Node.
	 * Returns <samp>null</samp> if this Node has no such property.
	 */
	public final Inclusion
	getInclusion()
	{
		return (properties == null) ? null : (Inclusion)
			properties.get(Constants.INCLUSION_PROPERTY);
	}

	/**
	 * Returns the Inclusion property of this Node or, if it has none,
	 * of its nearest ancestor having one.
	 * Returns <samp>null</samp> if no such Inclusion is found.
	 *
	 * @see #getInclusion
	 */
	public final Inclusion
	lookupInclusion()
	{
		return lookupInclusion(null);
	}

	/**
	 * Same as {@link #lookupInclusion() lookupInclusion()}, but in addition,
	 * if <var>node</var> is not <samp>null</samp> and an Inclusion is found,
	 * stores the Node having this Inclusion property in
	 * <var>node[0]</var>.
	 *
	 * @see #getInclusion
	 * @see #lookupInclusion
	 */
	public final Inclusion
	lookupInclusion(Node[] node)
	{
		Inclusion result = null;
		Node n = this;

		while (n != null) {
			if (n.properties != null) {
				result = (Inclusion) 
					n.properties.get(Constants.INCLUSION_PROPERTY);
				if (result != null) {
					if (node != null) {
						node[0] = n;
					}
					break;
				}
			}

			n = n.parent;
		}

		return result;
	}

	/**
	 * Helper method used to detect {@link Inclusion} boundaries.
	 *
	 * @return <samp>true</samp> if both Nodes are (inside) the same Inclusion,
	 * <samp>false</samp> otherwise.
	 */
	public static final boolean
	sameInclusion(Node node1, Node node2)
	{
		if (node1 == null || node2 == null) {
			return false;
		}

		Inclusion inc1 = (Inclusion)
			node1.getProperty(Constants.INCLUSION_PROPERTY);
		if (inc1 == null) {
			return false;
		}

		Inclusion inc2 = (Inclusion)
			node2.getProperty(Constants.INCLUSION_PROPERTY);
		if (inc2 == null) {
			return false;
		}

		// Two nodes are in the same Inclusion only when both carry the identical Inclusion object
		// directly. Inherited inclusions do not count.
		return (inc1 == inc2);
	}

	/**
	 * Tells whether the range of sibling nodes delimited by
	 * <var>fragment1</var> and <var>fragment2</var> can be replaced without
	 * crossing an Inclusion boundary.
	 *
	 * @return <samp>true</samp> if the range can be replaced,
	 * <samp>false</samp> otherwise, including when the two nodes are not
	 * siblings.
	 */
	public static final boolean
	canReplace(Node fragment1, Node fragment2)
	{
		// fragment1 is dereferenced without a null check, so a null argument throws.
		Tree p = fragment1.getParent();
		if (p == null || fragment2.getParent() != p) {
			return false;
		}

		Node fmin, fmax;
		boolean inOrder = false;

		// Determines which node comes first among the siblings, so that the range's outer
		// neighbours are taken on the correct sides.
		for (Node f = fragment1; f != null; f = f.getNextSibling()) {
			if (f == fragment2) {
				inOrder = true;
				break;
			}
		}

		if (inOrder) {
			fmin = fragment1;
			fmax = fragment2;
		} else {
			fmin = fragment2;
			fmax = fragment1;
		}

		Node prev = fmin.getPreviousSibling();
		Node next = fmax.getNextSibling();

		// The range cannot be replaced if either end shares an Inclusion with the neighbour just
		// outside it, which would split that Inclusion.
		return !(sameInclusion(fmin, prev) || sameInclusion(fmax, next));
	}

	/**
	 * Tells whether it is possible to insert a fragment before specified
	 * node without getting caught in an Inclusion boundary.
	 *
	 * @param  node specified node; may be <samp>null</samp>
	 * @return <samp>true</samp> if <var>node</var> is <samp>null</samp>
	 * or if <var>node</var> and its previous sibling are not in the same
	 * Inclusion, <samp>false</samp> otherwise.
	 */
	public static final boolean
	canInsertBefore(Node node)
	{
		return (node == null) ?
			true : !sameInclusion(node, node.getPreviousSibling());
	}

	////////////////////////////////////////////////////////////////////
	// Implementation of the XNode interface.
	////////////////////////////////////////////////////////////////////

	/**
	 * Returns the URL of the document which initially contained this Node,
	 * that is, the value of property
	 * {@link Constants#SOURCE_URL_PROPERTY} of this Node or of its nearest
	 * ancestor having this property.
	 *
	 * @return the URL of this Node or <samp>null</samp> if no URL can be
	 * associated to this Node.
	 * @see #getBaseURL
	 */
	public final URL
	getSourceURL()
	{
		return (URL) lookupProperty(Constants.SOURCE_URL_PROPERTY);
	}

	/**
	 * Returns the base URL for relative references of this Node.
	 * <p>
	 * For this Node and then for each of its ancestors, the <a
	 * href="http://www.w3.org/TR/xmlbase/">xml:base</a> attribute, if any, is
	 * first resolved using {@link XMLCatalogs}. Otherwise it is parsed as an
	 * absolute URL or, failing that, resolved against the base URL of the
	 * parent. If no URL is obtained that way, the
	 * {@link Constants#SOURCE_URL_PROPERTY} property of the node is used.
	 * The first URL found is returned.
	 *
	 * @return the base URL to be used for resolving relative references or
	 * <samp>null</samp> if no base URL can be associated to this Node.
	 * @see #getSourceURL
	 */
	public final URL
	getBaseURL()
	{
		URL baseurl = null;

		Node node = this;
		while (node != null) {
			Tree parent = node.parent;

			if (node.getType() == Type.ELEMENT) {
				String s = ((Element) node).getAttribute(Name.XML_BASE);
				if (s != null) {
					// Relax XML Base spec a bit by first employing
					// XMLCatalogs.
					String xmlBase = XMLCatalogs.resolveURI(s);
					if (xmlBase != null) {
						try {
							baseurl = URLUtil.createURL(xmlBase);
						} catch (MalformedURLException ex) {
						}
					} else {
						try {
							baseurl = URLUtil.createURL(s);
						} catch (MalformedURLException ex) {
						}

						// A relative xml:base is resolved against the parent's base URL, which
						// recurses up the tree.
						if (baseurl == null) {
							if (parent != null) {
								URL p = parent.getBaseURL();
								if (p != null) {
									try {
										baseurl = URLUtil.createURL(p, s);
									} catch (MalformedURLException ex) {
									}
								}
							}
						}
					}
				}
			}

			// The source URL is used only when xml:base gave nothing at this level. Then the walk
			// continues with the parent.
			if (baseurl == null) {
				baseurl = (URL)
					node.getProperty(Constants.SOURCE_URL_PROPERTY);
			}

			if (baseurl != null) {
				// Found a base URL.
				break;
			}

			node = parent;
		}

		return baseurl;
	}
	
	/**
	 * Returns this Node's parent Element. Returns <samp>null</samp> if this
	 * Node has no parent or if its parent is not an Element.
	 */
	public final Element
	getParentElement()
	{
		return
			(parent != null && parent.getType() == Type.ELEMENT) ?
			(Element) parent : null;
	}

	/**
	 * Returns the nearest previous sibling of this Node which is a preceding
	 * Element. Returns <samp>null</samp> if Node has no previous sibling
	 * Elements.
	 */
	public final Element
	getPreviousElement()
	{
		Element result = null;

		Node n = previous;
		while (n != null) {
			if (n.getType() == Type.ELEMENT) {
				result = (Element) n;
				break;
			}

			n = n.previous;
		}

		return result;
	}

	/**
	 * Returns the nearest next sibling of this Node which is a following
	 * Element. Returns <samp>null</samp> if Node has no next sibling Elements.
	 */
	public final Element
	getNextElement()
	{
		Element result = null;

		Node n = next;
		while (n != null) {
			if (n.getType() == Type.ELEMENT) {
				result = (Element) n;
				break;
			}

			n = n.next;
		}

		return result;
	}

	/**
	 * Tells whether this Node is an ancestor of another Node.
	 * Returns <samp>true</samp> if this Node is <var>other</var> itself or
	 * one of its ancestors.
	 * Returns <samp>false</samp> otherwise.
	 */
	public final boolean
	isAncestorOf(Node other)
	{
		for (Node n = other; n != null; n = n.parent) {
			if (n == this) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Tells whether this Node is a descendant of another Node.
	 * Returns <samp>true</samp> if this Node is <var>other</var> itself or
	 * one of its descendants.
	 * Returns <samp>false</samp> otherwise.
	 */
	public final boolean
	isDescendantOf(Node other)
	{
		for (Node n = this; n != null; n = n.parent) {
			if (n == other) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the common ancestor Node. Returns <samp>null</samp> if the two
	 * Nodes are not part of the same tree.
	 */
	public final Node
	findCommonAncestor(Node other)
	{
		Node ancestor;

		if (isAncestorOf(other)) {
			ancestor = this;
		} else {
			ancestor = null;
			for (Node n = other; n != null; n = n.parent) {
				if (n.isAncestorOf(this)) {
					ancestor = n;
					break;
				}
			}
		}

		return ancestor;
	}

	/**
	 * Returns the Node's first sibling. Returns <samp>null</samp> if the
	 * Node has no previous siblings.
	 */
	public final Node
	getFirstSibling()
	{
		Node first = previous;

		if (first != null) {
			while (first.previous != null) {
				first = first.previous;
			}
		}

		return first;
	}

	/**
	 * Returns the Node's last sibling.
	 * Returns <samp>null</samp> if the Node has no next siblings.
	 */
	public final Node
	getLastSibling()
	{
		Node last = next;

		if (last != null) {
			while (last.next != null) {
				last = last.next;
			}
		}

		return last;
	}

	/**
	 * checks if this Node is a sibling of the given Node.
	 */
	public final boolean
	isSiblingOf(Node node)
	{
		return (parent == null) ? false : (parent == node.parent);
	}


	////////////////////////////////////////////////////////////////////
	// Implementation of the java.lang.Object interface.
	////////////////////////////////////////////////////////////////////


	public String
	toString()
	{
		return getLabel();
	}


	/**
	 * Returns a path-like label identifying this Node in its tree.
	 */
	public String
	getLabel()
	{
		StringBuilder buffer = new StringBuilder();
		Type type = getType();
		boolean addSeparator;
		Tree tree;

		switch (type) {
		case ELEMENT:
			addSeparator = false;
			tree = (Tree) this;
			break;
		case DOCUMENT:
			return "/";
		default:
			buffer.append('#');
			buffer.append(type.toString());
			addSeparator = true;
			tree = parent;
			break;
		}

		for (; tree != null; tree = tree.parent) {
			if (addSeparator) {
				// Segments are prepended while climbing, so the root's segment ends up first. For
				// an element, no separator is added before its own name.
				buffer.insert(0, '/');
			} else {
				addSeparator = true;
			}

			if (tree.getType() == Type.ELEMENT) {
				Element element = (Element) tree;
				buffer.insert(0, element.getName().format(false, element));
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns a short label identifying this Node: its name for an
	 * Element, otherwise its type prefixed by the name of its parent.
	 */
	public String
	getShortLabel()
	{
		Type type = getType();

		switch (type) {
		case ELEMENT:
			{
				Element element = (Element) this;
				return element.getName().format(false, element);
			}
		case DOCUMENT:
			return "/";
		default:
			{
				StringBuilder buffer = new StringBuilder();
				buffer.append('#');
				buffer.append(type.toString());

				if (parent != null) {
					if (parent.getType() == Type.ELEMENT) {
						Element parentElement = (Element) parent;
						buffer.insert(0, parentElement.getName().format(
							false, parentElement));
					} else {
						buffer.insert(0, '/');
					}
				}

				return buffer.toString();
			}
		}
	}

	/**
	 * Returns an XPath expression locating this Node in its tree.
	 */
	public String
	getXPath()
	{
		StringBuilder buffer = new StringBuilder();
		Type type = getType();
		boolean addSeparator;
		Tree tree;

		switch (type) {
		case ELEMENT:
			addSeparator = false;
			tree = (Tree) this;
			break;
		case DOCUMENT:
			return "/";
		default:
			{
				buffer.append(type.toString());

				if (type == Type.PROCESSING_INSTRUCTION) {
					String target =
						((ProcessingInstruction) this).getTarget();
					// Uses single quotes when the target itself contains a double quote.
					char quote = (target.indexOf('"') < 0) ? '"' : '\'';

					buffer.append('(');
					buffer.append(quote);
					buffer.append(target);
					buffer.append(quote);
					buffer.append(')');
				} else {
					buffer.append("()");
				}

				int position = getPosition();
				// The position is 0 only when there is no parent, and then the predicate is
				// omitted.
				if (position > 0) {
					buffer.append('[');
					buffer.append(position);
					buffer.append(']');
				}

				addSeparator = true;
				tree = parent;
				break;
			}
		}

		for (; tree != null; tree = tree.parent) {
			if (addSeparator) {
				buffer.insert(0, '/');
			} else {
				addSeparator = true;
			}

			if (tree.getType() == Type.ELEMENT) {
				int position = tree.getPosition();
				if (position > 0) {
					buffer.insert(0, ']');
					buffer.insert(0, position);
					buffer.insert(0, '[');
				}

				Element element = (Element) tree;
				buffer.insert(0, element.getName().format(true, element));
			}
		}

		return buffer.toString();
	}

	/**
	 * Returns the 1-based position of this Node among its preceding siblings
	 * of the same type (and same name for Elements, same target for
	 * processing instructions). Returns 0 if this Node has no parent.
	 */
	public int
	getPosition()
	{
		if (parent == null) {
			return 0;
		}

		int position = 1;
		Type type = getType();
		Name name =
			(type == Type.ELEMENT) ? ((Element) this).getName() : null;
		String target = (type == Type.PROCESSING_INSTRUCTION) ?
			((ProcessingInstruction) this).getTarget() : null;

		for (Node n = previous; n != null; n = n.previous) {
			// Element names are compared by identity, which relies on Name instances being shared.
			// Processing instructions are compared by target string.
			if (n.getType() == type &&
			    (name == null || ((Element) n).getName() == name) &&
			    (target == null ||
			     ((ProcessingInstruction) n).getTarget().equals(target))) {
				++position;
			}
		}

		return position;
	}


	////////////////////////////////////////////////////////////////////
	// Implementation of the XNode interface.
	////////////////////////////////////////////////////////////////////


	/** @see com.obdelio.xml.doc.XNode#type */
	public XNode.Type
	type()
	{
		Type t = getType();

		switch (t) {
		case TEXT:
			return XNode.Type.TEXT;
		case COMMENT:
			return XNode.Type.COMMENT;
		case PROCESSING_INSTRUCTION:
			return XNode.Type.PROCESSING_INSTRUCTION;
		case DOCUMENT_TYPE_DECLARATION:
			return XNode.Type.DOCUMENT_TYPE_DECLARATION;
		case ELEMENT:
			return XNode.Type.ELEMENT;
		default:
			return XNode.Type.DOCUMENT;
		}
	}

	/** @see com.obdelio.xml.doc.XNode#document */
	public XNode
	document()
	{
		return getDocument();
	}

	/** @see com.obdelio.xml.doc.XNode#parent */
	public XNode
	parent()
	{
		return parent;
	}

	/** @see com.obdelio.xml.doc.XNode#following */
	public XNode
	following()
	{
		return next;
	}

	/** @see com.obdelio.xml.doc.XNode#preceding */
	public XNode
	preceding()
	{
		return previous;
	}

	/** @see com.obdelio.xml.doc.XNode#name */
	public Name
	name()
	{
		return null;
	}

	/** @see com.obdelio.xml.doc.XNode#data */
	public String
	data()
	{
		return null;
	}

	/** @see com.obdelio.xml.doc.XNode#namespacePrefixMap */
	public NamespacePrefixMap
	namespacePrefixMap()
	{
		return (parent == null) ? null : parent.namespacePrefixMap();
	}

	/** @see com.obdelio.xml.doc.XNode#firstChild */
	public XNode
	firstChild()
	{
		return null;
	}

	/** @see com.obdelio.xml.doc.XNode#lastChild */
	public XNode
	lastChild()
	{
		return null;
	}

	/** @see com.obdelio.xml.doc.XNode#attributeValue */
	public String
	attributeValue(Name name)
	{
		return null;
	}

	/** @see com.obdelio.xml.doc.XNode#attributes */
	public Iterator<XNode>
	attributes()
	{
		return null;
	}

	/**
	 * Two Nodes are equal only if they are the same object.
	 */
	public boolean
	equals(Object obj)
	{
		// Equality is identity, consistent with the inherited hashCode.
		return (obj == null || ! (obj instanceof Node)) ? false : (this == obj);
	}

	/** @see com.obdelio.xml.doc.XNode#compareTo */
	public int
	compareTo(XNode node)
	{
		return compare(this, node);
	}

	/**
	 * Orders two nodes by document order: an ancestor sorts before its descendants, a document
	 * before every node it contains, and an attribute after its owner element but before that
	 * element's children. Nodes of different documents are ordered by their document's source URL.
	 */
	static final int
	compare(XNode n1, XNode n2)
	{
		final XNode.Type t1 = n1.type();
		final XNode.Type t2 = n2.type();

		int result;

		switch (t1) {
		case DOCUMENT:
			if (t2 == XNode.Type.DOCUMENT) {
				if (n1 == n2) {
					result = 0;
				} else {
					// Two distinct documents are ordered by source URL, not by tree position.
					result = compareDocuments((Document) n1, (Document) n2);
				}
			} else {
				Document doc1 = (Document) n1;
				Document doc2 = (Document) n2.document();

				// A document precedes every node it contains.
				result = (doc1 == doc2) ? -1 : compareDocuments(doc1, doc2);
			}
			break;

		// An attribute is ordered through its parent element; two attributes of the same element
		// are ordered by name.
		case ATTRIBUTE:
		    {
			switch (t2) {
			case DOCUMENT:
				Document doc1 = (Document) n1.document();
				Document doc2 = (Document) n2;

				result = (doc1 == doc2) ? 1 : compareDocuments(doc1, doc2);
				break;

			case ATTRIBUTE:
			    {
				XNode parent1 = n1.parent();
				XNode parent2 = n2.parent();
				if (parent1 == parent2) {
					result = n1.name().compareTo(n2.name());
				} else {
					result = compare(parent1, parent2);
				}
				break;
			    }

			default:
				XNode parent1 = n1.parent();
				// An attribute follows its own parent element, hence 1 when n2 is that parent.
				result = (parent1 == n2) ? 1 : compare(parent1, n2);
				break;
			}
			break;
		    }

		default:
			switch (t2) {
			case DOCUMENT:
			    {
				Document doc1 = (Document) n1.document();
				Document doc2 = (Document) n2;

				result = (doc1 == doc2) ? 1 : compareDocuments(doc1, doc2);
				break;
			    }

			case ATTRIBUTE:
				XNode parent2 = n2.parent();
				// Symmetric to the attribute case above: an element precedes its own attributes.
				result = (n1 == parent2) ? -1 : compare(n1, parent2);
				break;

			default:
			    {
				if (n1 == n2) {
					result = 0;
				} else {
					// Labeled block so that each branch can leave with break find once result is
					// set, keeping a single exit to the return.
					find: {
					    // First checks whether n1 is an ancestor of n2, in which case n1 comes
					    // first.
					    XNode ancestor = n2.parent();
					    while (ancestor != null) {
						if (ancestor == n1) {
							result = -1;
							break find;
						}

						ancestor = ancestor.parent();
					    }

					    // Find common ancestor. child2 is the child of
					    // this ancestor which contains n2 (null when the
					    // ancestor is n2 itself).

					    XNode child2 = null;
					    // Walks up from n2. At each level, climbs from n1 until it reaches the
					    // same ancestor, so that child1 and child2 are the siblings under the
					    // common ancestor that lead to n1 and n2.
					    ancestor = n2;
					    while (ancestor != null) {
						// child1 is the child of ancestor which contains
						// n1, if ancestor is an ancestor of n1.
						XNode child1 = n1;
						XNode parent = n1.parent();
						while (parent != null && parent != ancestor) {
							child1 = parent;
							parent = parent.parent();
						}

						if (parent != null) {
							if (child2 == null) {
								// n2 is an ancestor of n1.
								result = 1;
								break find;
							}

							// Compare those two sibling nodes reached
							// from n1 and n2.

							XNode sibling = child2.following();
							while (sibling != null) {
								if (sibling == child1) {
									result = 1;
									break find;
								}

								sibling = sibling.following();
							}

							result = -1;
							break find;
						}

						// child2 is set only after the first iteration, so on the first pass it
						// stays null, which marks that n2 itself is the ancestor of n1.
						child2 = ancestor;
						ancestor = ancestor.parent();
					    }

					    // Should happen when one or two of the
					    // specified nodes are detached.

					    Document doc1 = (Document) n1.document();
					    Document doc2 = (Document) n2.document();

					    if (doc1 == null && doc2 == null) {
						// For two detached nodes the order depends only on identity hash codes. It
						// is arbitrary, and the subtraction can overflow and flip its sign for
						// extreme hash values.
						result = System.identityHashCode(n1) -
							System.identityHashCode(n2);
					    } else {
						result = compareDocuments(doc1, doc2);
					    }
					}
				}
				break;
			    }
			}
			break;
		}

		return result;
	}

	/**
	 * Documents without a source URL compare as the empty string against a document that has one.
	 * When neither has a URL, the order comes from identity hash codes.
	 */
	private static final int
	compareDocuments(Document doc1, Document doc2)
	{
		if (doc1 == doc2) {
			return 0;
		}

		URL url1 = (doc1 == null) ? null : doc1.getSourceURL();
		URL url2 = (doc2 == null) ? null : doc2.getSourceURL();

		if (url1 == null && url2 == null) {
			return System.identityHashCode(doc1) - System.identityHashCode(doc2);
		} else {
			return
				((url1 == null) ? "" : url1.toExternalForm()).compareTo
				((url2 == null) ? "" : url2.toExternalForm());
		}
	}

	/** @see com.obdelio.xml.doc.XNode#deepCopy */
	public XNode
	deepCopy()
	{
		return copy();
	}


	////////////////////////////////////////////////////////////////////
	// Methods for the exclusive use of Document and its friends.
	////////////////////////////////////////////////////////////////////


	final boolean
	isDetached()
	{
		// A node is detached only when all three links are cleared.
		return parent == null && next == null && previous == null;
	}

	/**
	 * link this detached Node in its new Tree and Node position.
	 */
	final void
	setAttached(Tree parent, Node previous, Node next)
	{
		this.parent = parent;
		this.previous = previous;
		this.next = next;

		// parent must be non-null here. When notifications are disabled, the listener slots are
		// left unchanged.
		Document doc = parent.getDocument();
		if (doc != null) {
			setDocument(doc,
			    doc.isNotifyDisabled(),
			    doc.getDocumentListenerCount(true));
		}
	}

	/**
	 * unlink this Node from its Tree and Node position.
	 */
	final void
	setDetached()
	{
		parent = null;
		previous = null;
		next = null;

		// The document is read after the links are cleared, so for a base node it is already null
		// and setDocument is skipped.
		if (getDocument() != null) {
			setDocument(null, false, -1);
		}
	}

	/**
	 * inform this Node that it has been attached/detached to/from its new
	 * Document.
	 */
	void
	setDocument(Document doc, boolean disabled, int count)
	{
		if (! disabled && doc != null) {
			if (count > 0) {
				listenerData = new Object[count];
			} else {
				listenerData = null;
			}
		}
	}

	/**
	 * inform this Node that a listener has been added to the owner document.
	 *
	 * @param front <samp>true</samp> if a listener has been added in first
	 * position ; <samp>false</samp> if a listener has been added in last
	 * position.
	 */
	final void
	listenerAdded(boolean front)
	{
		if (listenerData == null) {
			listenerData = new Object[1];
		} else {
			Object[] copy = new Object[listenerData.length + 1];
			// Adding at the front shifts the existing data right by one, keeping slot indices
			// aligned with the listener order.
			if (front) {
				System.arraycopy(listenerData, 0, copy, 1, listenerData.length);
			} else {
				System.arraycopy(listenerData, 0, copy, 0, listenerData.length);
			}
			listenerData = copy;
		}
	}

	/**
	 * inform this Node that a listener has been removed from the owner
	 * document.
	 */
	final void
	listenerRemoved(int position)
	{
		// Assumes listenerData is non-null and that position is a valid index. A single slot
		// collapses to null.
		if (listenerData.length == 1) {
			listenerData = null;
		} else {
			Object[] copy = new Object[listenerData.length - 1];

			if (position > 0) {
				System.arraycopy(listenerData, 0, copy, 0, position);
			}
			// Copies the tail after the removed slot one place left. For example, length 4 and
			// position 1 copy slot 0, then slots 2 and 3 into slots 1 and 2.
			++position;
			int remaining = listenerData.length - position;

			if (remaining > 0) {
				System.arraycopy(
				    listenerData, position, copy, position - 1, remaining);
			}
			listenerData = copy;
		}
	}
}
