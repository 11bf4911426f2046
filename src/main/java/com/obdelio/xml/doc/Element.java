package com.obdelio.xml.doc;

import com.obdelio.util.IdentityLinearHashtable;
import com.obdelio.util.KeyValuePair;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.StringList;
import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixEntry;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Element node.
 *
 * <p>An element in an XML document can hold the following:
 * <ul>
 * <li>Attributes represented by {@link Attribute} instances.
 * <li>Child nodes.
 * </ul></p>
 */
public final class Element extends Tree implements NamespacePrefixMap {
	/*--------------------------------------------------------------------
	 * Variables.
	 *------------------------------------------------------------------*/

	private Name name;

	// Maps an attribute name to its value.
	private IdentityLinearHashtable<Name, String> attributes; 

	private Document document;

	/*--------------------------------------------------------------------
	 * Constructor.
	 *------------------------------------------------------------------*/

	public Element(Name name) {
		this.name = name;
	}

	/*
	 * Node.
	 */

	public Node copy() {
		Element elt = new Element(name);
		copyProperties(elt);

		if (attributes != null) {
			// The attribute table is cloned so that the copy and this element never share it.
			// Copied children are appended after the attributes, and the copy has no document
			// until it is attached.
			elt.attributes = 
					(IdentityLinearHashtable<Name, String>) attributes.clone();
		}

		for (Node child=first; child != null; child = child.next) {
			elt.appendChild(child.copy());
		}

		return elt;
	}

	public Type getType() {
		return Type.ELEMENT;
	}

	public Document getDocument() {
		return document;
	}

	/*--------------------------------------------------------------------
	 * Methods related to this element.
	 *------------------------------------------------------------------*/

	/**
	 * Sets the name of this element and fires an ELEMENT_NAME_CHANGED event.
	 */
	public void setName(Name name) {
		Name oldName = this.name;
		this.name = name;

		if (document != null && name != oldName) {
			document.fireElementNameChanged(this, oldName);
		}
	}

	/**
	 * Returns the name of this element
	 */
	public Name getName() {
		return name;
	}

	/**
	 * Returns the namespace of this element
	 */
	public Namespace getNamespace() {
		return name.namespace;
	}

	/**
	 * Returns the local part of this element's name. It is equivalent to
	 * <code>getName().localPart</code>.
	 */
	public String getLocalName() {
		return name.localPart;
	}

	/*
	 * Setting, removing, getting attributes.
	 */

	/**
	 * Sets the specified attribute. If the attribute already exists, 
	 * its value is updated.
	 *
	 * @return The previous value of the specified attribute. 
	 * <code>null</code> if the attribute did not exist.
	 */
	public String putAttribute(Name name, String value) {
		if (attributes == null) {
			attributes = new IdentityLinearHashtable<Name, String>();
		}

		// The table is keyed by identity, so two Name objects that are equal but not the same
		// instance count as different attributes. put returns null for a new key, which is how an
		// addition is told apart from a change.
		String oldValue = attributes.put(name, value);
		if (oldValue == null) {
			if (document != null) {
				document.fireAttributeChanged(this, 
					DocumentEvent.Type.ATTRIBUTE_ADDED, name, null, value);
			}
		} else {
			// value must not be null when the attribute already exists. Rewriting an identical
			// value fires no event.
			if (!value.equals(oldValue)) {
				if (document != null) {
					document.fireAttributeChanged(this, 
						DocumentEvent.Type.ATTRIBUTE_CHANGED, 
						name, oldValue, value);
				}
			}
		}

		return oldValue;
	}

	/**
	 * Removes the specified attribute.
	 *
	 * @return The value of the attribute. <code>null</code> if the
	 * attribute did not exist.
	 */
	public String removeAttribute(Name name) {
		if (attributes == null) {
			return null;
		}

		String oldValue = attributes.remove(name);
		// The table is dropped once it becomes empty, so that "attributes == null" always means
		// "no attributes". The getters and iterators rely on that test.
		if (attributes.size() == 0) {
			attributes = null;
		}

		if (oldValue != null) {
			if (document != null) {
				document.fireAttributeChanged(this, 
					DocumentEvent.Type.ATTRIBUTE_REMOVED, name, oldValue, null);
			}
		}

		return oldValue;
	}

	/**
	 * Removes all attributes.
	 */
	public void removeAllAttributes() {
		if (attributes == null) {
			return;
		}

		// The keys are copied out first because removeAttribute changes the table and may set it
		// to null during the loop. Going through removeAttribute also fires one ATTRIBUTE_REMOVED
		// event per attribute.
		Name [] key = new Name[attributes.size()];
		attributes.copyKeysInto(key);

		for (int i=0; i < key.length; ++i) {
			removeAttribute(key[i]);
		}
	}

	/**
	 * Returns <code>true</code> if this element has the specified attribute.
	 */
	public boolean hasAttribute(Name name) {
		if (attributes == null) {
			return false;
		} else {
			return (attributes.get(name) != null);
		}
	}

	/**
	 * Returns the value of the specified attribute. 
	 *
	 * @return <code>null</code> if this element does not have the specified 
	 * attribute.
	 *
	 * @see #lookupAttribute
	 */
	public String getAttribute(Name name) {
		return (attributes == null ? null : attributes.get(name));
	}

	/**
	 * Returns the value of the specified <em>inheritable</em> attribute. 
	 * The value is looked up by searching first this element, then its 
	 * ancestors.
	 *
	 * @return <code>null</code> if neither this element nor its ancestors 
	 * have the specified attribute.
	 */
	public String lookupAttribute(Name name) {
		Tree tr = this;
		while (true) {
			// The cast holds because the loop only continues while tr is an element. The climb
			// stops at the first non-element ancestor, such as the document node.
			String value = ((Element) tr).getAttribute(name);
			if (value != null) {
				return value;
			}

			tr = tr.parent;
			if (tr == null || tr.getType() != Type.ELEMENT) {
				break;
			}
		}

		return null;
	}

	/*
	 * Enumerating attributes (only).
	 */

	/**
	 * Returns the number of attributes of this element.
	 * @see #getAllAttributes
	 * @see #getAttributes()
	 */
	public int getAttributeCount() {
		return (attributes == null ? 0 : attributes.size());
	}

	private static final Attribute [] NO_ATTRIBUTES = new Attribute[0];

	/**
	 * Allocates and returns an array of all the attributes of this element.
	 *
	 * @see #getAttributeCount
	 * @see #getAttributes()
	 * @see #getAttributes(boolean)
	 */
	public Attribute [] getAllAttributes() {
		if (attributes == null) {
			return NO_ATTRIBUTES;
		}

		// The order of the returned array follows the table's entry order, not the document order
		// of the attributes.
		Attribute [] array = new Attribute[attributes.size()];
		int index = 0;

		Iterator<KeyValuePair<Name, String>> pairs = attributes.entries(); 
		while (pairs.hasNext()) {
			KeyValuePair<Name, String> pair = pairs.next();
			Attribute attr = 
				new Attribute(this, pair.key, pair.value);
			array[index++] = attr;
		}

		return array;
	}

	/*
	 * Iterating over attributes.
	 */

	/**
	 * Returns an <code>Iterator</code> enabling one to iterate over all of 
	 * the attributes of this element. The values returned by the 
	 * <code>next()</code> method are of type {@link Attribute}.
	 *
	 * <p><strong>Notes</strong>
	 * <ul>
	 * <li>This method is equivalent to <code>getAttributes(false)</code>.
	 * In other words, the same {@link Attribute} instance is returned by 
	 * each call to <code>next()</code>; the {@link Attribute#copy} method 
	 * needs to be called in order to keep a returned attribute.
	 * <li>The {@link Iterator#remove} method is not supported.
	 * </ul></p>
	 *
	 * @see #getAttributes(boolean)
	 * @see #getAttributeCount()
	 * @see #getAllAttributes() 
	 */
	public Iterator<Attribute> getAttributes() {
		return getAttributes(false);
	}

	/**
	 * Same as the other {@link #getAttributes} method. If 
	 * <code>copyAttributes</code> is <code>true</code>, the 
	 * <code>next()</code> method returns a copy of the attribute.
	 */
	public Iterator<Attribute> getAttributes(boolean copyAttributes) {
		if (attributes == null) {
			return NO_ATTRIBUTE_ITERATOR;
		} else {
			return new AttributeIterator(this, attributes, copyAttributes);
		}
	}

	private static final class NoAttributeIterator 
		implements Iterator<Attribute> 
	{
		public boolean hasNext() {
			return false;
		}
		public Attribute next() {
			throw new NoSuchElementException();
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static final NoAttributeIterator NO_ATTRIBUTE_ITERATOR = 
		new NoAttributeIterator();

	private static final class AttributeIterator 
		implements Iterator<Attribute> 
	{
		private Element element;
		private Iterator<KeyValuePair<Name, String>> pairs; 
		private boolean copyAttributes;

		// Reused by each call to next().
		private Attribute attr = new Attribute();

		public AttributeIterator(
			Element element,
			IdentityLinearHashtable<Name, String> attributes,
			boolean copyAttributes) 
		{
			this.element = element;
			this.pairs = attributes.entries();
			this.copyAttributes = copyAttributes;
		}

		public boolean hasNext() {
			return pairs.hasNext();
		}
		public Attribute next() {
			KeyValuePair<Name, String> pair = pairs.next();

			attr.element = element;
			attr.name = pair.key;
			attr.value = pair.value;

			// With copyAttributes true, each result is independent of the reused instance.
			return (copyAttributes ? attr.copy() : attr);
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	/*
	 * Mixed contents.
	 */

	/**
	 * Checks whether this element has no content. An element has no content 
	 * if it does not contain any "visible" child. In other words if this element
	 * has no children or contains only comments and processing instructions.
	 *
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 */
	public boolean hasNoContent() {
		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			default:
				return false;
			}
		}

		return true;
	}

	/**
	 * Returns the number of "visible" children of this element.
	 * In other words the number of children which are not comments or
	 * processing instructions.
	 *
	 * @see #hasNoContent
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 */
	public int getContentChildCount() {
		int count = 0;

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			default:
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the first visible child of this element.
	 *
	 * @return The first non-comment/PI child of this element, or 
	 * <code>null</code> if this element has no visible child.
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getLastContentChild
	 * 
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 */
	public Node getFirstContentChild() {
		Node child=first;

		while (child != null) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				child = child.next;
				break;
			default:
				/* Loop ends. */
				return child;
			}
		}

		return null;
	}

	/**
	 * Returns the last visible child of this element.
	 *
	 * @return <code>null</code> if this element has no visible child.
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 */
	public Node getLastContentChild() {
		Node child = getLastChild();

		while (child != null) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				child = child.previous;
				break;
			default:
				/* Loop ends. */
				return child;
			}
		}

		return null;
	}

	/*
	 * Logical children (that is, non-Text nodes).
	 */

	/**
	 * Returns <code>true</code> if this element contains at least one
	 * sub-element, that is, one of its children is an element.
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 *
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 */
	public boolean hasChildElements() {
		// Any child that is not a comment, processing instruction or text counts as an element
		// here. getChildElement and getChildElements cast such children to Element directly.
		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
			case TEXT:
				break;
			default:
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the number of sub-elements (children which are Elements) of 
	 * this element.
	 *
	 * @see #hasChildElements
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public int getChildElementCount() {
		int count = 0;

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
			case TEXT:
				break;
			default:
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the child sub-element at the specified <code>index</code>.
	 *
	 * <p>This method does not have any 
	 * <strong>O(constant)</strong> performance. The only way to find the 
	 * <code>index</code>'th child sub-element is by counting the 
	 * sub-elements which precede it.</p>
	 *
	 * @return <code>null</code> if <code>index</code> is out of bounds.
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #indexOfChildElement
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public Element getChildElement(int index) {
		int count = 0;

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
			case TEXT:
				break;
			default:
				// index is zero-based and counts only sub-elements. A negative or too-large index
				// returns null.
				if (count == index) {
					return (Element) child;
				} else {
					++count;
				}
			}
		}

		return null;
	}

	/**
	 * Searches for the first occurrence of the specified child
	 * sub-element. Returns the index of the specified child 
	 * sub-element or -1 if <code>subElement</code> is not a child of 
	 * this element.
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #getChildElements()
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public int indexOfChildElement(Element subElement) {
		int index = 0;

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT :
			case PROCESSING_INSTRUCTION :
			case TEXT :
				break;
			default :
				if (child == subElement) {
					return index;
				} else {
					++index;
				}
			}
		}

		return -1;
	}

	private static final Element [] NO_ELEMENTS = new Element[0];

	/**
	 * Returns all the child sub-elements of this element. The returned array of
	 * sub-elements is allocated on the fly by this method.
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getFirstChildElement
	 * @see #getLastChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public Element [] getChildElements() {
		// The array is sized by a first pass over the children and filled by a second; both passes
		// use the same type filter, so the sizes match.
		int count = getChildElementCount();
		if (count == 0) {
			return NO_ELEMENTS;
		}

		Element [] array = new Element[count];
		int index = 0;

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT :
			case PROCESSING_INSTRUCTION :
			case TEXT :
				break;
			default :
				array[index++] = (Element) child;
			}
		}

		return array;
	}

	/**
	 * Returns the first sub-element in this element.
	 *
	 * @return <code>null</code> if this element has no child sub-elements.
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getLastChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public Element getFirstChildElement() {
		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case ELEMENT :
				return (Element) child;
			}
		}
		return null;
	}

	/**
	 * Returns the last sub-element in this element.
	 *
	 * @return <code>null</code> if this element has no child sub-elements.
	 *
	 * @see #hasChildElements
	 * @see #getChildElementCount
	 * @see #getChildElement(int)
	 * @see #indexOfChildElement
	 * @see #getFirstChildElement
	 *
	 * @see #hasNoContent
	 * @see #getContentChildCount
	 * @see #getFirstContentChild
	 * @see #getLastContentChild
	 */
	public Element getLastChildElement() {
		for (Node child=getLastChild(); child != null; child = child.previous) {
			switch (child.getType()) {
			case ELEMENT :
				return (Element) child;
			}
		}
		return null;
	}

	/*
	 * Text contents.
	 */

	/**
	 * When this element contains only text chunks, that is, no sub-element,
	 * returns the concatenation of all the text chunks held by this element.
	 * Returns <code>null</code> if this element contains at least one 
	 * sub-element.
	 */
	public String getText() {
		StringBuilder text = new StringBuilder();

		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case COMMENT:
			case PROCESSING_INSTRUCTION:
				break;
			case TEXT:
				// Only direct text children are joined; text inside comments or processing
				// instructions is ignored. Any other child type makes the result null, even if it
				// is not an element.
				text.append(((Text) child).getTextChars());
				break;
			case ELEMENT:
			default:
				return null;				
			}
		}

		return text.toString();
	}

	/**
	 * When this element does not contain any sub-element, sets the text of
	 * its first text child to <code>value</code> and removes all its other
	 * text children.
	 *
	 * <p>Does nothing and returns <code>false</code> if a subelement is found
	 * or if this element has no text child.
	 *
	 * @see #forceText
	 */
	public boolean setText(String value) {
		// A first pass rejects any element child before anything is changed, so a refused call
		// leaves the children untouched.
		for (Node child=first; child != null; child = child.next) {
			switch (child.getType()) {
			case ELEMENT :
				return false;
			}
		}

		boolean found = false;
		Node child = first;

		while (child != null) {
			// next is read before removeChild so that the walk survives unlinking the current
			// node.
			Node next = child.next;

			switch (child.getType()) {
			case TEXT :
			{  
				Text text = (Text) child;

				if (!found) {
					found = true;

					// The edit is opened only when the first text child is found, which is also
					// the only time found becomes true. endEdit is called under that same
					// condition, so begin and end stay paired.
					if (document != null) {
						document.beginEdit();
					}
					text.setText(value);
				} else {
					// Text children after the first are removed; comments and processing
					// instructions are kept.
					removeChild(text);
				}
				break;
			}
			}

			child = next;		
		}

		if (found && document != null) {
			document.endEdit();
		}

		return found;
	}

	/**
	 * Replaces all this element's children with a text node containing
	 * <code>value</code>.
	 *
	 * @see #setText
	 */
	public void forceText(String value) {
		// Removing every child and appending the new text form one edit. The text node is added
		// even when value is empty.
		if (document != null) {
			document.beginEdit();
		}

		Node child = first;

		while (child != null) {
			Node next = child.next;

			removeChild(child);
			child = next;
		}

		appendChild(new Text(value));

		if (document != null) {
			document.endEdit();
		}
	}

	/**
	 * Extracts a description (an excerpt)
	 * from the contents of this element.
	 *
	 * <p>The description is set to the whitespace-collapsed
	 * concatenation of all the text contents of this element. The 
	 * concatenation is truncated to the specified 
	 * <code>maxLength</code>.</p>
	 *
	 * @param maxLength Maximum length of the concatenated text.
	 * @return <code>null</code> when the description is empty 
	 * (zero-length).
	 */
	public String getDescription(int maxLength) {
		String description = null;

		StringBuilder buf = new StringBuilder();
		// A space is inserted before each sub-element's content, so words in adjacent elements do
		// not run together. Truncation happens before whitespace is collapsed, so the result may
		// be shorter than maxLength.
		getAllText(this, ' ', maxLength, buf);

		if (buf.length() > 0) {
			description = buf.toString();
			description = XMLText.collapseWhiteSpace(description);

			if (description.length() == 0) {
				description = null;
			}
		}

		return description;
	}

	/**
	 * Returns all the text chunks held by this element
	 * and its children.
	 *
	 * @param trimAndCollapseWhiteSpace <code>true</code> if 
	 * <code>XMLText.collapseWhiteSpace</code> must be applied to 
	 * the resulting text.
	 */
	public String getAllText(boolean trimAndCollapseWhiteSpace) {
		String text = null;

		StringBuilder buf = new StringBuilder();
		// '\0' means no separator, and Integer.MAX_VALUE effectively means no length limit.
		getAllText(this, '\0', Integer.MAX_VALUE, buf);

		// Without collapsing, whitespace-only text is returned as it is. With collapsing, it
		// becomes null.
		if (buf.length() > 0) {
			text = buf.toString();

			if (trimAndCollapseWhiteSpace) {
				text = XMLText.collapseWhiteSpace(text);

				if (text.length() == 0) {
					text = null;
				}
			}
		}

		return text;
	}

	private static boolean getAllText(
		Element source, 
		char separator, 
		int maxLength,
		StringBuilder dest)
	{
		for (Node child=source.first; child != null; child = child.next) {
			switch (child.getType()) {
			case TEXT:
				dest.append(((Text) child).getTextChars());
				// Once the limit is reached the buffer is cut to exactly maxLength, and false is
				// propagated so that every level of the recursion stops. For example, with
				// maxLength 5, "abc" followed by "defg" yields "abcde". A separator alone can push
				// the buffer past the limit without truncation.
				if (dest.length() >= maxLength) {
					dest.setLength(maxLength);		
					return false;
				}
				break;
			case ELEMENT:
				if (separator != '\0') {
					dest.append(separator);
				}
				if (!getAllText((Element) child, separator, maxLength, dest)) {
					return false;
				}
				break;
			default:
				break;
			}
		}

		return true;		
	}

	/*
	 * Getting the value of an attribute by type.
	 */

	/**
	 * Returns an integer attribute.
	 *
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is not an integer.
	 */
	public int getIntAttribute(Name name, int defaultValue) {
		return getIntAttribute(name, 
			Integer.MIN_VALUE, Integer.MAX_VALUE, defaultValue);
	}

	/**
	 * Returns a constrained integer attribute.
	 *
	 * @param min Minimum value for the returned integer.
	 * @param max Maximum value for the returned integer.
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is out of range or it is not an integer.
	 */
	public int getIntAttribute(Name name, int min, int max, int defaultValue) {
		int result = defaultValue;
		String value = getAttribute(name);

		if (value != null) {
			try {
				// Surrounding whitespace is ignored. Values that do not parse, and values outside
				// [min, max] inclusive, fall back to defaultValue.
				result = Integer.parseInt(value.trim());
				if (result < min || result > max) {
					result = defaultValue;
				}
			} catch (NumberFormatException e) {
				;
			}
		}

		return result;
	}

	/**
	 * Returns a real attribute.
	 *
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is not a real.
	 */
	public double getDoubleAttribute(Name name, double defaultValue) {
		// -Double.MAX_VALUE, not Double.MIN_VALUE, is the lowest finite double. NaN compares false
		// against both bounds and is therefore returned as parsed.
		return getDoubleAttribute(name, 
			-Double.MAX_VALUE, Double.MAX_VALUE, defaultValue);
	}

	/**
	 * Returns a constrained real attribute.
	 *
	 * @param min Minimum value for the returned real.
	 * @param max Maximum value for the returned real.
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is out of range or it is not a real.
	 */
	public double getDoubleAttribute(
		Name name, double min, double max, double defaultValue) 
	{
		double result = defaultValue;
		String value = getAttribute(name);

		if (value != null) {
			try {
				result = Double.parseDouble(value.trim());
				if (result < min || result > max) {
					result = defaultValue;
				}
			} catch (NumberFormatException e) {
				;
			}
		}

		return result;
	}

	/**
	 * Returns an <code>xsd:boolean</code> attribute.
	 *
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is neither &quot;true&quot; nor &quot;false&quot;.
	 */
	public boolean getBooleanAttribute(Name name, boolean defaultValue) {
		boolean result = defaultValue;
		String value = getAttribute(name);

		if (value != null) {
			value = value.trim();
			// Only the exact lowercase words are recognized; "1", "0" and "TRUE" fall back to
			// defaultValue.
			if (value.equals("true")) {
				result = true;
			} else if (value.equals("false")) {
				result = false;
			} 
		}

		return result;
	}

	/**
	 * Returns an <tt>xsd:token</tt> attribute.
	 *
	 * @param defaultValue Returned when the attribute does not have a value.
	 */
	public String getTokenAttribute(Name name, String defaultValue) {
		String result;
		String value = getAttribute(name);

		if (value != null) {
			result = XMLText.collapseWhiteSpace(value);
		} else {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Returns an <tt>xsd:NMTOKEN</tt> attribute.
	 *
	 * @param defaultValue Returned when the attribute does not have a value 
	 * or when this value is not an <tt>xsd:NMTOKEN</tt>.
	 */
	public String getNmtokenAttribute(Name name, String defaultValue) {
		String result;
		String value = getAttribute(name);

		if (value != null) {
			result = XMLText.collapseWhiteSpace(value);

			// Validation is done on the collapsed value, so surrounding whitespace does not cause
			// a rejection.
			if (!XMLText.isNmtoken(result)) {
				result = defaultValue;
			}
		} else {
			result = defaultValue;
		}

		return result;
	}

	/**
	 * Returns a space separated list attribute (e.g., a <tt>NMTOKENS</tt> 
	 * attribute).
	 *
	 * @param defaultValue Returned when the attribute does not have a value.
	 */
	public String [] getListAttribute(Name name, String [] defaultValue) {
		String [] result = defaultValue;
		String value = getAttribute(name);

		if (value != null) {
			result = XMLText.splitList(value);
		}

		return result;
	}

	/**
	 * Returns an URI accepted by <code>java.net.URI</code>.
	 *
	 * @return The trimmed value of the attribute. <code>defaultValue</code> 
	 * is returned if the attribute does not have a value or if this value is 
	 * not an URI accepted by <code>java.net.URI</code>.
	 */
	public String getAnyURIAttribute(Name name, String defaultValue) {
		String result;
		String value = getAttribute(name);

		if (value != null) {
			result = value.trim();
			try {
				// The URI is built only to validate the value; the trimmed string itself is
				// returned.
				new URI(result);
			} catch (URISyntaxException e1) {
				result = defaultValue;
			}
		} else {
			result = defaultValue;
		}

		return result;
	}

	/*------------------------------------------------------------
	 * Interface XNode.
	 *----------------------------------------------------------*/

	@Override
	public Name name() {
		return name;
	}

	@Override
	public NamespacePrefixMap namespacePrefixMap() {
		return this;
	}

	@Override
	public String attributeValue(Name attributeName) {
		return getAttribute(attributeName);
	}

	private static final class NoAttributeIterator2 
		implements Iterator<XNode> 
	{
		public boolean hasNext() {
			return false;
		}
		public XNode next() {
			throw new NoSuchElementException();
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	private static final NoAttributeIterator2 NO_ATTRIBUTE_ITERATOR2 = 
		new NoAttributeIterator2();

	private static final class AttributeIterator2 
		implements Iterator<XNode> 
	{
		private Element element;
		private Iterator<KeyValuePair<Name, String>> pairs; 

		public AttributeIterator2(
			Element element,
			IdentityLinearHashtable<Name, String> attributes) 
		{
			this.element = element;
			this.pairs = attributes.entries();
		}

		public boolean hasNext() {
			return pairs.hasNext();
		}
		public XNode next() {
			KeyValuePair<Name, String> pair = pairs.next();
			// Unlike getAttributes(), each call allocates a new Attribute, so returned nodes can
			// be kept.
			return new Attribute(element, pair.key, pair.value);
		}
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}

	@Override
	public Iterator<XNode> attributes() {
		if (attributes == null) {
			return NO_ATTRIBUTE_ITERATOR2;
		} else {
			return new AttributeIterator2(this, attributes);
		}
	}

	/*------------------------------------------------------------
	 * Interface NamespacePrefixMap.
	 *----------------------------------------------------------*/

	/**
	 * Returns the namespace associated with specified <code>prefix</code> in 
	 * this element.
	 *
	 * <p><strong>Note</strong> If this element is part of a document (that is,
	 * if {@link #getDocument} returns a non-<code>null</code> reference) and
	 * this document has a prefix map stored as its
	 * {@link Constants#NAMESPACE_PREFIX_MAP_PROPERTY} property, then
	 * this prefix map is used.</p>
	 *
	 * @param prefix A (potentially empty) prefix.
	 * @return The corresponding namespace. <code>null</code> when the prefix
	 * is undeclared.
	 */
	public Namespace prefixToNamespace(String prefix) {
		// Warning: prefix may be "".

		NamespacePrefixMap map = null;
		Document doc = document;

		// A document prefix map stored as a property takes precedence over the xmlns declarations
		// on this element and its ancestors; when one is present, the ancestor walk below is
		// skipped entirely.
		if (doc != null) {
			map = (NamespacePrefixMap) 
				doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
		}

		if (map != null) {
			return map.prefixToNamespace(prefix);
		} else {
			// Default: lookup the "xmlns:prefix" declarations going up the
			// tree from this element.

			Tree tree = this;
			while (tree != null) {
				PrefixEntry [] entries = 
					(PrefixEntry []) 
						tree.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
				if (entries != null) {
					for (int i=0, n=entries.length; i < n; ++i) {
						// The nearest declaration wins: this element is searched before its
						// ancestors, so a prefix redeclared lower in the tree shadows the same
						// prefix declared higher up. The empty prefix is matched like any other.
						if (prefix.equals(entries[i].prefix)) {
							return entries[i].namespace;
						}
					}
				}

				tree = tree.getParent();
			}

			// When unspecified, the xml prefix is mapped to Namespace.XML.
			if ("xml".equals(prefix)) {
				return Namespace.XML;
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the list of prefixes with which namespace is associated
	 * in this element.
	 *
	 * <p><strong>Note</strong> If this element is part of a document (that is,
	 * if {@link #getDocument} returns a non-<code>null</code> reference) and
	 * this document has a prefix map stored as its
	 * {@link Constants#NAMESPACE_PREFIX_MAP_PROPERTY} property, then
	 * this prefix map is used.</p>
	 *
	 * @return An array which contains at least one prefix (possibly 
	 * <code>""</code>). <code>null</code> when no prefix is currently 
	 * associated with the namespace.
	 */
	public String [] namespaceToPrefixes(Namespace namespace) {
		NamespacePrefixMap map = null;
		Document doc = document;

		if (doc != null) {
			map = (NamespacePrefixMap) 
				doc.getProperty(Constants.NAMESPACE_PREFIX_MAP_PROPERTY);
		}

		if (map != null) {
			return map.namespaceToPrefixes(namespace);
		} else {
			// Default: lookup the "xmlns:prefix" declarations going up the
			// tree from this element.
			String [] prefixes = null;

			// Prefixes found so far up the tree.
			LinearHashtable<String, String> ancestorPrefixes = null;

			Tree tree = this;
			while (tree != null) {
				PrefixEntry [] entries = 
					(PrefixEntry [])
						tree.getProperty(Constants.DECLARED_PREFIXES_PROPERTY);
				if (entries != null) {
					// Every prefix seen so far is recorded, whatever its namespace, so that a
					// prefix rebound to another namespace closer to this element hides the same
					// prefix declared by an ancestor.
					if (ancestorPrefixes == null) {
						ancestorPrefixes = new LinearHashtable<String,String>();
					}

					// Each entry is checked for shadowing before it is recorded. Otherwise a
					// prefix would shadow itself, and duplicate declarations on one element would
					// hide each other.
					for (PrefixEntry entry : entries) {
						Namespace ns = entry.namespace;
						String prefix = entry.prefix;

						// Has "xmlns:prefix" the appropriate namespace?
						if (namespace == ns) {
							// Yes, add if and only if that prefix has not been
							// "shadowed" by a prefix already seen.
							if (!ancestorPrefixes.containsKey(prefix)) {
								if (prefixes == null) {
									prefixes = new String[1];
									prefixes[0] = prefix;
								} else {
									// Prefixes are appended in discovery order, nearest element
									// first. For example, "a" on this element and "b" on its
									// parent, both bound to the namespace, give {"a", "b"}.
									prefixes = StringList.append(prefixes, prefix);
								}
							}
						}

						ancestorPrefixes.put(prefix, prefix);
					}
				}

				tree = tree.getParent();
			}

			// When unspecified, the xml prefix is mapped to Namespace.XML.
			if (prefixes == null && namespace == Namespace.XML) {
				return NamespacePrefixMap.XML_PREFIXES;
			} else {
				return prefixes;
			}
		}
	}

	/*------------------------------------------------------------
	 * Friend methods.
	 *----------------------------------------------------------*/

	// Also records the document this element belongs to.

	@Override
	void setDocument(Document doc, boolean disabled, int count) {
		super.setDocument(doc, disabled, count);
		// The document field is set after the superclass has processed the change, and getDocument
		// and every event and edit call in this class read it.
		this.document = doc;
	}	
}
