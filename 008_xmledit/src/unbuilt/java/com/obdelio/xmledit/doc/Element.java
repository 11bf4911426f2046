package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.util.LinearHashtable;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.Namespace;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;
import com.obdelio.xmledit.xmlutil.NamespaceToPrefixes;
import com.obdelio.xmledit.xmlutil.PrefixEntry;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;

/**
 * An element node: a named node having attributes and child nodes.
 */
public final class Element extends Tree implements NamespacePrefixMap
{
    private Name name;
    /**
     * Maps Name to String value. It is null whenever there are no attributes: it is created on the
     * first put and dropped when the last one is removed, so it is never left empty.
     */
    private LinearHashtable attributes;
    /**
     * Set only by setDocument. While non-null, child and attribute changes are reported to this
     * document and setName is refused.
     */
    private Document document;

    /**
     * Creates a new Element.
     *
     * @param name the name of this Element.
     */
    public Element(Name name)
    {
        this.name = name;
    }

    /**
     * The copy gets the same name, cloned property and attribute tables, the same readOnly flag
     * and recursive copies of the children. Its document field is left null, so it starts detached
     * and can be renamed.
     */
    public Node copy()
    {
        Element copy = new Element(name);

        if (properties != null)
        {
            copy.properties = (LinearHashtable) properties.clone();
        }

        copy.readOnly = readOnly;

        if (attributes != null)
        {
            copy.attributes = (LinearHashtable) attributes.clone();
        }

        // Each child is copied and appended in order, so the copy's children follow the original's
        // order.
        for (Node child = getFirstChild(); child != null;
             child = child.getNextSibling())
        {
            copy.appendChild(child.copy());
        }

        return copy;
    }

    // non-standard
    /**
     * Returns the name of this Element.
     *
     * @return the name of this Element.
     */
    public Name getName()
    {
        return name;
    }

    // non-standard
    /**
     * Returns the namespace of this Element.
     *
     * @return the namespace of this Element.
     */
    public Namespace getNamespace()
    {
        return name.getNamespace();
    }

    // non-standard
    /**
     * Returns the local name of this Element.
     *
     * @return the local name of this Element.
     */
    public String getLocalName()
    {
        return name.getLocalPart();
    }

    // non-standard
    /**
     * Changes the name of this Element.
     *
     * @param name a new name for this Element.
     * @throws IllegalStateException if this Element belongs to a Document.
     */
    public void setName(Name name) throws IllegalStateException
    {
        // Renaming is refused once attached, because the document is never told about a name
        // change.
        if (document != null)
        {
            throw new IllegalStateException();
        }

        this.name = name;
    }

    /**
     * Returns the node type of elements.
     *
     * @return the node type of elements.
     */
    public int getNodeType()
    {
        return 4;
    }

    /**
     * Returns the Document object associated with this Node.
     *
     * @return the Document object associated with this Node.
     */
    public Document getDocument()
    {
        return document;
    }

    /**
     * Inserts newChild  before refChild.
     *
     * @param refChild the Node before which newChild must be inserted.
     * If refChild == null, newChild is appended at the end of the list of
     * children of this node.
     * @param newChild the Node to be inserted.
     */
    public void insertChild(Node refChild, Node newChild)
    {
        // The insertion happens first, so listeners see the tree already changed. A null refChild
        // means newChild went at the end.
        super.insertChild(refChild, newChild);

        if (document != null)
        {
            document.elementStructureNotification(this,
                ElementStructureEvent.CHILD_ADDED, refChild, null, newChild);
        }
    }

    /**
     * Replaces oldChild with newChild if oldChild is a child of this Node;
     * removes oldChild if newChild == null.
     *
     * @param oldChild the Node to be replaced.
     * @param newChild the Node which is going to replace oldChild.
     */
    public void replaceChild(Node oldChild, Node newChild)
    {
        // Read before the replacement so the event reports the position oldChild held. It is null
        // when oldChild was last.
        Node nextSibling = oldChild.getNextSibling();

        super.replaceChild(oldChild, newChild);

        if (document != null)
        {
            // A null newChild means a plain removal, so it is reported as CHILD_REMOVED rather
            // than CHILD_REPLACED.
            if (newChild == null)
            {
                document.elementStructureNotification(this,
                    ElementStructureEvent.CHILD_REMOVED, nextSibling,
                    oldChild, null);
            }
            else
            {
                document.elementStructureNotification(this,
                    ElementStructureEvent.CHILD_REPLACED, nextSibling,
                    oldChild, newChild);
            }
        }
    }

    /**
     * The Tree part is updated first, then this element remembers the document that later
     * notifications go to.
     */
    void setDocument(Document document, int flags)
    {
        super.setDocument(document, flags);
        this.document = document;
    }

    /**
     * Adds an attribute with the specified name and value. If the name
     * already exists, the old value is replaced with value.
     *
     * @param name the name of the attribute to set.
     * @param value the value to assign to the attribute.
     * @return the previous value of the attribute, if any.
     */
    public String putAttribute(Name name, String value)
    {
        // The table is created lazily, because most elements have no attributes.
        if (attributes == null)
        { 
            attributes = new LinearHashtable();
        }
        
        // On a replacement, value must be non-null, since it is compared with the old value below.
        String oldValue = (String) attributes.put(name, value);

        // No previous value means the attribute is new, so listeners get ATTRIBUTE_ADDED with a
        // null old value.
        if (oldValue == null)
        {
            if (document != null)
            {
                document.elementAttributeNotification(this,
                    ElementAttributeEvent.ATTRIBUTE_ADDED,
                    name, null, value);
            }
        }
        else
        {
            // Writing back the same value fires no event, but the old value is still returned.
            if (!value.equals(oldValue) && document != null)
            {
                document.elementAttributeNotification(this,
                    ElementAttributeEvent.ATTRIBUTE_CHANGED,
                    name, oldValue, value);
            }
        }

        return oldValue;
    }

    /**
     * Removes an attribute by name.
     *
     * @param name the name of the attribute to remove.
     * @return the previous value of the attribute, if any.
     */
    public String removeAttribute(Name name)
    {
        if (attributes == null)
        { 
            return null;
        }
        
        String oldValue = (String) attributes.remove(name);

        // Dropping the empty table keeps the rule that attributes is null exactly when there are
        // none.
        if (attributes.size() == 0)
        {
            attributes = null;
        }
        
        // Removing an absent attribute fires nothing and returns null.
        if (oldValue != null && document != null)
        {
            document.elementAttributeNotification(this,
                ElementAttributeEvent.ATTRIBUTE_REMOVED,
                name, oldValue, null);
        }

        return oldValue;
    }

    /**
     * Says whether this Element has an attribute with the name name.
     *
     * @param name the name of the attribute.
     * @return true if this Element has an attribute with the name name.
     */
    public boolean hasAttribute(Name name)
    { 
        return (attributes == null) ? false : (attributes.get(name) != null);
    }

    /**
     * Retrieves an attribute value by name.
     *
     * @param name the name of the attribute to retrieve.
     * @return the attribute value, or null if this Element has no such
     * attribute.
     */
    public String getAttribute(Name name)
    {
        return (attributes == null) ? null : (String) attributes.get(name);
    }

    /**
     * A shared empty result, so elements without attributes allocate nothing. Callers must not
     * write into it.
     */
    private static final Attribute NO_ATTRIBUTES[] = new Attribute[0];
    
    /**
     * Returns the number of attributes.
     *
     * @return the number of attributes.
     */
    public int getAttributeCount()
    { 
        return (attributes == null) ? 0 : attributes.size();
    }

    /**
     * Returns all the attributes of this Element.
     *
     * @return all the attributes of this Element.
     */
    public Attribute[] getAllAttributes()
    { 
        if (attributes == null)
        { 
            return NO_ATTRIBUTES;
        }
        
        // The array is sized from the table, and each Attribute holds the name and value read at
        // this moment.
        Attribute array[] = new Attribute[attributes.size()];
        int i = 0;
        Enumeration entries = attributes.entries();
        while (entries.hasMoreElements())
        {
            Object entry[] = (Object[]) entries.nextElement();
            array[i++] = new Attribute(this, (Name) entry[0], (String) entry[1]);
        }

        return array;
    }

    /**
     * Returns the attributes of this Element.
     *
     * <p>Modifying the attributes of this Element while following the
     * enumeration is unsafe.
     */
    public Enumeration getAttributes()
    { 
        return getAttributes(false);
    }

    /**
     * A shared empty table that stands in for a missing attribute table. It must never be
     * modified.
     */
    private static final LinearHashtable NO_ATTRIBUTE_SET = new LinearHashtable();

    /**
     * Returns the attributes of this Element.
     *
     * <p>Modifying the attributes of this Element while following the
     * enumeration is unsafe.
     *
     * @param copyAttributes if true attributes are returned as copied
     * Attributes.  Otherwise, attributes are Attributes whose state
     * changes as one follows the enumeration.
     */
    public Enumeration getAttributes(boolean copyAttributes)
    {
        if (attributes == null)
        {
            // With no attributes there is nothing to hand out, so copyAttributes makes no
            // difference here.
            return new AttributeEnumeration(this, Element.NO_ATTRIBUTE_SET, 
                                            false);
        }
        else
        {
            return new AttributeEnumeration(this, attributes, copyAttributes);
        }
    }

    /**
     * Walks the attribute table of one element. Without copying, the same Attribute object is
     * refilled on every call, so a caller keeping one across calls must copy it.
     */
    private static final class AttributeEnumeration implements Enumeration
    {
        private Element element;
        private Enumeration entries;
        private boolean copyAttributes;
        private Attribute attr = new Attribute();

        public AttributeEnumeration(Element element, LinearHashtable attributes, 
                                    boolean copyAttributes)
        {
            this.element = element;
            this.entries = attributes.entries();
            this.copyAttributes = copyAttributes;
        }
        
        public boolean hasMoreElements()
        {
            return entries.hasMoreElements();
        }
        
        public Object nextElement()
        {
            Object entry[] = (Object[]) entries.nextElement();

            attr.element = element;
            attr.name = (Name) entry[0];
            attr.value = (String) entry[1];

            // With copying, each call returns a separate Attribute. Without it, the value returned
            // earlier now shows the latest entry.
            return copyAttributes ? attr.copy() : attr;
        }
    }

    /**
     * Convenience method. Recursively removes the properties identified by
     * the flags argument from the elements contained in this element.
     *
     * @param flags a combination of:
     * <ul>
     * <li>1: LOCATION_INFO
     * <li>2: LINE_COLUMN
     * <li>4: DECLARED_PREFIXES
     * <li>8: INCLUSION_INFO
     * </ul>
     */
    public void removeProperties(final int flags)
    {
        // The flags are tested independently. For example, flags 5 (1 | 4) removes LOCATION_INFO
        // and DECLARED_PREFIXES from each element entered.
        Traversal.traverse(this, new Traversal.HandlerBase() {
                public Object enterElement(Element element) {
                    if ((flags & 1) != 0) 
                    {
                        element.removeProperty("LOCATION_INFO");
                    }
                    
                    if ((flags & 2) != 0) 
                    {
                        element.removeProperty("LINE_COLUMN");
                    }
                    
                    if ((flags & 4) != 0) 
                    {
                        element.removeProperty("DECLARED_PREFIXES");
                    }
                    
                    if ((flags & 8) != 0) 
                    {
                        element.removeProperty("INCLUSION_INFO");
                    }
                    
                    return null;
                }
            });
    }

    /**
     * {@inheritDoc}
     */
    public Namespace prefixToNamespace(String prefix)
    {
        // A NAMESPACE_PREFIX_MAP property on the document overrides every in-tree declaration, and
        // its answer is returned as is, even when it is null.
        if (document != null)
        {
            NamespacePrefixMap map = (NamespacePrefixMap) document.getProperty(
                "NAMESPACE_PREFIX_MAP");

            if (map != null)
            {
                return map.prefixToNamespace(prefix);
            }
        }

        // Searches from this element up through its ancestors, so the nearest declaration of
        // prefix wins. Within one element, the first matching entry wins. prefix must be non-null.
        for (Tree tree = this; tree != null; tree = tree.getParent())
        {
            PrefixEntry prefixEntries[] = 
                (PrefixEntry[]) tree.getProperty("DECLARED_PREFIXES");

            if (prefixEntries != null)
            {
                for (int i = 0; i < prefixEntries.length; ++i)
                {
                    if (prefix.equals(prefixEntries[i].prefix))
                    {
                        return prefixEntries[i].namespace;
                    }
                }
            }
        } 

        // The xml prefix resolves even when it is never declared. Any other undeclared prefix
        // gives null.
        return "xml".equals(prefix) ? Namespace.XML : null;
    }
    
    /**
     * {@inheritDoc}
     */
    public String[] namespaceToPrefixes(Namespace namespace)
    {
        // The same document-level override applies as in prefixToNamespace.
        if (document != null)
        {
            NamespacePrefixMap map = (NamespacePrefixMap) document.getProperty(
                "NAMESPACE_PREFIX_MAP");

            if (map != null)
            {
                return map.namespaceToPrefixes(namespace);
            }
        }

        // found records every prefix already met on this element or a nearer ancestor, whatever
        // namespace it was bound to.
        LinearHashtable found = null;
        String prefixes[] = null;

        for (Tree tree = this; tree != null; tree = tree.getParent())
        {
            PrefixEntry prefixEntries[] =
                (PrefixEntry[]) tree.getProperty("DECLARED_PREFIXES");

            if (prefixEntries != null)
            {
                if (found == null)
                {
                    found = new LinearHashtable();
                }
                
                for (int i = 0; i < prefixEntries.length; ++i)
                {
                    PrefixEntry prefixEntry = prefixEntries[i];
                    Namespace ns = prefixEntry.namespace;
                    String prefix = prefixEntry.prefix;

                    // A prefix redeclared closer to this element hides
                    // the same prefix declared by an ancestor.
                    if (namespace == ns &&
                        !found.containsKey(prefix))
                    {
                        if (prefixes == null)
                        {
                            prefixes = new String[] { prefix };
                        }
                        else
                        {
                            prefixes = StringUtil.append(prefixes, prefix);
                        }
                    }

                    // The prefix is recorded even when it names another namespace, so it still
                    // hides declarations made further up.
                    found.put(prefix, prefix);
                }
            }
        }
        
        // The xml namespace always has its prefix, even when never declared. Any other namespace
        // with no visible prefix gives null, not an empty array.
        if (prefixes == null && namespace == Namespace.XML)
        {
            return NamespaceToPrefixes.XML_PREFIXES;
        }
        
        return prefixes;
    }

    /**
     * Says whether this Element has no content. An Element has a content
     * if it has at least one child Node of any type except comment or
     * instruction.
     *
     * @return true if this Element has no content.
     */
    public boolean hasNoContent()
    {
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            // Child types 1 and 2 are skipped. Any other child type counts as content.
            switch (child.getNodeType())
            {
            case 1:
            case 2:
                break;

            default:
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the number of child nodes which are the content of this
     * element (see {@link #hasNoContent hasNoContent}).
     *
     * @return the number of child nodes which are the content of this
     * element (see {@link #hasNoContent hasNoContent}).
     */
    public int getContentChildCount()
    {
        int nchildren = 0;

        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            // This uses the same test as hasNoContent: every child except types 1 and 2 is
            // counted.
            switch (child.getNodeType())
            {
            case 1:
            case 2:
                break;

            default:
                ++nchildren;
                break;
            }
        }

        return nchildren;
    }

    /**
     * Returns the first child Node which is the content of this element
     * (see {@link #hasNoContent hasNoContent}).
     *
     * @return the first child Node which is the content of this element
     * (see {@link #hasNoContent hasNoContent}). null if this element has
     * no content of any kind.
     */
    public Node getFirstContentChild()
    {
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            case 1:
            case 2:
                break;

            default:
                return child;
            }
        }

        return null;
    }

    /**
     * Returns the last child Node which is the content of this element
     * (see {@link #hasNoContent hasNoContent}).
     *
     * @return the last child Node which is the content of this element
     * (see {@link #hasNoContent hasNoContent}). null if this element has
     * no content of any kind.
     */
    public Node getLastContentChild()
    {
        for (Node child = getLastChild(); child != null;
             child = child.getPreviousSibling())
        {
            switch (child.getNodeType())
            {
            case 1:
            case 2:
                break;

            default:
                return child;
            }
        }

        return null;
    }

    /**
     * Says whether this Element has at least one child which is neither
     * a text, a comment nor an instruction.
     *
     * @return true if this Element has child elements.
     */
    public boolean hasChildElements()
    {
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            // Types 0, 1 and 2 are not elements. Every other child type is taken to be an Element
            // here and in the methods below.
            switch (child.getNodeType())
            {
            case 0:
            case 1:
            case 2:
                break;

            default:
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the number of child Elements of this Element.
     *
     * @return the number of child Elements of this Element.
     */
    public int getChildElementCount()
    {
        int count = 0;

        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            case 0:
            case 1:
            case 2:
                break;

            default:
                ++count;
                break;
            }
        }

        return count;
    }

    /**
     * Returns a specific child Element.
     *
     * @param index the index of an Element, from 0 to the number of child
     * Elements - 1.
     */
    public Element getChildElement(int index)
    {
        int count = 0;

        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            case 0:
            case 1:
            case 2:
                break;

            default:
                // Children of types 0, 1 and 2 are not counted. A negative or too large index
                // finds nothing, and null is returned.
                if (count == index)
                {
                    return (Element) child;
                }
                else
                {
                    ++count;
                }
            }
        }

        return null;
    }

    /**
     * Returns the index in this Element of a particular child Element.
     *
     * @param child an Element now or soon to be a child of this Element.
     * @return the index of the child element or -1 if child is not a child
     * of this Element.
     */
    public int indexOfChildElement(Element child)
    {
        int index = 0;

        for (Node child_ = first; child_ != null;
             child_ = child_.getNextSibling())
        {
            switch (child_.getNodeType())
            {
            case 0:
            case 1:
            case 2:
                break;

            default:
                // The test is by identity, so an equal but distinct Element is not found.
                if (child_ == child)
                {
                    return index;
                }
                else
                {
                    ++index;
                }
            }
        }

        return -1;
    }
    
    private static final Element NO_ELEMENTS[] = new Element[0];

    /**
     * Returns all elements contained in this Element.
     *
     * @return the children Elements of this Element or an empty array.
     */
    public Element[] getChildElements()
    {
        // The first pass sizes the array exactly. The second pass casts, relying on every child
        // that is not of type 0, 1 or 2 being an Element.
        int childCount = getChildElementCount();
        if (childCount == 0)
        {
            return NO_ELEMENTS;
        }

        Element children[] = new Element[childCount];

        int i = 0;
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            case 0:
            case 1:
            case 2:
                break;

            default:
                children[i++] = (Element) child;
                break;
            }
        }

        return children;
    }

    /**
     * Returns the first child Element.
     *
     * @return the first child Element or null if Element has no child Element.
     */
    public Element getFirstChildElement()
    {
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            // Unlike the type-code methods above, this tests the Java class.
            if (child instanceof Element)
            {
                return (Element) child;
            }
        }

        return null;
    }

    /**
     * Returns the last child Element.
     *
     * @return the last child Element or null if element has no child Element.
     */
    public Element getLastChildElement()
    {
        for (Node child = getLastChild(); child != null;
             child = child.getPreviousSibling())
        {
            if (child instanceof Element)
            {
                return (Element) child;
            }
        }

        return null;
    }

    /**
     * Concatenates the character data of all children of this Element which
     * are Texts. Returns null if any child of this Element is an Element.
     *
     * @return null if any child of this Element is an Element.
     */
    public String getText()
    {
	StringBuffer buffer = new StringBuffer();

        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            switch (child.getNodeType())
            {
            // Text children are joined in document order, and children of types 1 and 2 are
            // skipped. With no text at all the result is "", not null.
            case 0:
                buffer.append(((Text) child).getTextChars());
                break;

            case 1:
            case 2:
                break;

            // Any other child type, such as a child Element, makes the whole result null.
            default:
                return null;
            }
        }

        return buffer.toString();
    }

    /**
     * Sets the character data of the first child of this Element which
     * is a Text and removes the other children which are Texts. Nothing
     * is done if this Element has no child Text.
     *
     * @param text a new character data for this to possess.
     * @return true if setting the text was successful.  false if this
     * Element contains a child Element or has no child Text.
     */
    public boolean setText(String text)
    {
        // A first pass rejects elements with child Elements before anything is modified, so a
        // refusal leaves the children untouched.
        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                return false;
            }
        }

        boolean done = false;

        for (Node child = first; child != null;
             child = child.getNextSibling())
        {
            if (child instanceof Text)
            {
                Text textChild = (Text) child;

                // Only the first Text receives the new value, and later Texts are removed. Batch
                // editing starts only once a Text is found, so begin and end stay paired through
                // done.
                if (!done)
                {
                    done = true;

                    if (document != null)
                    {
                        document.beginBatchEditing();
                    }

                    textChild.setText(text);
                }
                else
                {
                    removeChild(textChild);
                }
            }
        }

        // With no Text child, nothing changed and no batch was opened, so false is returned.
        if (done && document != null)
        {
            document.endBatchEditing();
        }

        return done;
    }

    /**
     * Retrieves the value of the attribute xml:space for this element,
     * using {@link PreserveSpaceDefaultValue} when this attribute is
     * missing.
     *
     * @return the value of the attribute xml:space.
     */
    public String getSpaceAttribute()
    {
        return getAttribute(
            Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
    }

    // non-standard
    /**
     * Retrieves an attribute value by name and returns a default value when
     * the attribute is missing from this Element.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue provides the value to return when the attribute
     * is missing. May be null.
     * @return the attribute value, or the default value, or null.
     */
    public String getAttribute(Name name, AttributeDefaultValue defaultValue)
    {
        String value = getAttribute(name);

        // defaultValue is consulted only when the attribute is really absent. An explicit empty
        // value is returned as is.
        if (value == null)
        {
            if (defaultValue != null)
            {
                value = defaultValue.getAttributeDefaultValue(this, name);
            }
        }

        return value;
    }
    
    // non-standard
    /**
     * Retrieves an attribute value by name from the nearest Element in the
     * entire {@link Tree Tree} hierarchy with this Element.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue provides the value used when the attribute is
     * missing from an Element. May be null.
     * @return the attribute value, or null if not found.
     */
    public String lookupAttribute(Name name, AttributeDefaultValue defaultValue)
    {
        // The walk stops at the first parent that is not an Element.
        for (Tree tree = this; tree instanceof Element; tree = tree.parent)
        {
            // The default applies at each level, so a non-null default on a nearer element ends
            // the search before an explicit value on an ancestor is seen.
            String value = ((Element) tree).getAttribute(name, defaultValue);
            if (value != null)
            {
                return value;
            }
        }

        return null;
    }
    
    /**
     * Retrieves the value of the attribute xml:space for for this element
     * and returns true if it is "preserve" or false otherwise. Lookup for
     * the value in the entire {@link Tree Tree} hierarchy with this Element.
     *
     * @return true if the value of the attribute xml:space is "preserve".
     */
    public boolean hasPreserveSpace()
    {
        String xmlSpace = lookupAttribute(
            Name.XML_SPACE, PreserveSpaceDefaultValue.INSTANCE);
        
        if (xmlSpace == null)
        {
            return false;
        }
        else
        {
            // Surrounding whitespace is ignored, but the comparison is case-sensitive: "Preserve"
            // gives false.
            xmlSpace = xmlSpace.trim();
            return xmlSpace.equals("preserve");
        }
    }

    /**
     * Retrieves a typed (integer) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing or cannot be converted into an int.
     */
    public int getIntAttribute(Name name, int defaultValue)
    {
        int number = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            try
            {
                // Surrounding whitespace is allowed: " 12 " gives 12. "12px" or a number beyond
                // the int range throws, and the default is kept.
                number = Integer.parseInt(stringValue.trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        
        return number;
    }

    /**
     * Retrieves a typed (bounded integer) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param min a minimum value for this attribute.
     * @param max a maximum value for this attribute.
     * @param defaultValue a default value, returned when the attribute is
     * missing or cannot be converted into an int or violates the boundaries.
     */
    public int getIntAttribute(Name name, int min, int max, int defaultValue)
    {
        int number = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            try
            {
                number = Integer.parseInt(stringValue.trim());
                // Both bounds are inclusive. With min 0 and max 10, "10" gives 10 and "11" gives
                // the default.
                if (number < min || number > max)
                {
                    number = defaultValue;
                }
            }
            catch (NumberFormatException e)
            {
            }
        }
        
        return number;
    }    

    /**
     * Retrieves a typed (boolean) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing or is neither "true" nor "false".
     */
    public boolean getBooleanAttribute(Name name, boolean defaultValue)
    {
        boolean value = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            stringValue = stringValue.trim();
            
            // The match is exact and case-sensitive after trimming: "TRUE" or "1" leaves the
            // default.
            if (stringValue.equals("true"))
            {
                value = true;
            }
            else if (stringValue.equals("false"))
            {
                value = false;
            }
        }
        
        return value;
    }

    /**
     * Retrieves a typed (token) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing.
     */
    public String getTokenAttribute(Name name, String defaultValue)
    {
        String value = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            // Whitespace is only collapsed, not checked, so any present value is returned.
            value = XMLUtil.collapseWhiteSpace(stringValue);
        }
        
        return value;
    }

    /**
     * Retrieves a typed (Nmtoken) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing or violates the Nmtoken syntax.
     */
    public String getNmtokenAttribute(Name name, String defaultValue)
    {
        String value = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            value = XMLUtil.collapseWhiteSpace(stringValue);
            // The syntax is checked after collapsing, so " a " passes as "a" and "a b" gives the
            // default.
            if (!XMLUtil.isNmtoken(value))
            {
                value = defaultValue;
            }
        }
        
        return value;
    }

    /**
     * Retrieves a typed (normalizedString) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing.
     */
    public String getNormalizedStringAttribute(Name name, 
                                               String defaultValue)
    {
        String value = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            value = XMLUtil.replaceWhiteSpace(stringValue);
        }
        
        return value;
    }
    
    /**
     * Retrieves a typed (enumerated) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param enumeration an array of possible values for this attribute.
     * @param defaultValue a default value, returned when the attribute is
     * missing or violates the enumeration.
     */
    public String getEnumAttribute(Name name, 
                                   String enumeration[],
                                   String defaultValue)
    {
        // Values are compared after whitespace collapsing and are case-sensitive. enumeration is
        // read only when the attribute is present.
        String value = getTokenAttribute(name, null);
        if (value != null)
        {
            boolean found = false;
            for (int i = 0; i < enumeration.length; ++i)
            {
                if (value.equals(enumeration[i]))
                {
                    found = true;
                    break;
                }
            }
        
            if (!found)
            {
                value = defaultValue;
            }
        }
        else
        {
            value = defaultValue;
        }
        
        return value;
    }

    /**
     * Retrieves a typed (list) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing.
     */
    public String[] getListAttribute(Name name, String[] defaultValue)
    {
        String[] value = defaultValue;
        
        String stringValue = getAttribute(name);
        if (stringValue != null)
        {
            value = XMLUtil.splitList(stringValue);
        }
        
        return value;
    }
    
    /**
     * Retrieves a typed (anyURI) attribute value.
     *
     * @param name the name of the attribute to retrieve.
     * @param defaultValue a default value, returned when the attribute is
     * missing or violates the anyURI syntax.
     */
    public String getAnyURIAttribute(Name name, String defaultValue)
    {
        String value = getAttribute(name);
        if (value == null)
        {
            return defaultValue;
        }

        String trimmed = value.trim();
        
        URI uri = null;
        try
        {
            // java.net.URI is used only as a syntax check. The trimmed string is returned, not the
            // parsed URI.
            uri = new URI(trimmed);
        }
        catch (URISyntaxException e)
        {
        }
        
        if (uri == null)
        {
            return defaultValue;
        }
        else
        {
            return trimmed;
        }
    }

    /**
     * Same as {@link #getName getName}.
     */
    public Name name()
    {
        return name;
    }

    /**
     * Returns this Element.
     */
    public NamespacePrefixMap namespacePrefixMap()
    {
        // Prefix lookups through this map go to prefixToNamespace and namespaceToPrefixes above.
        return this;
    }

    /**
     * Same as {@link #getAttribute(Name) getAttribute}.
     */
    public String attributeValue(Name name)
    {
        return getAttribute(name);
    }

    /**
     * Same as getAttributes(true).
     */
    public Enumeration attributes()
    {
        // This form copies, so each returned Attribute stays valid after the enumeration moves on.
        return getAttributes(true);
    }
}
