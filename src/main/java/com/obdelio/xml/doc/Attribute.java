package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Comparator;
import java.util.Iterator;

/**
 * An Attribute. An Attribute is not a Node.
 */
public final class Attribute implements Cloneable, XNode
{
    /**
     * Orders Attributes by their names.
     */
    public static final Comparator<Attribute> COMPARE_BY_NAME =
	new Comparator<Attribute>() {
	    public int compare(Attribute a1, Attribute a2)
	    {
		return a1.name.compareTo(a2.name);
	    }
	};

    /**
     * The Element this Attribute belongs to.
     */
    public Element element;

    /**
     * Attribute name.
     */
    public Name name;

    /**
     * Attribute Value.
     */
    public String value;

    /**
     * Creates an empty Attribute.
     */
    public Attribute()
    {
    }

    /**
     * Creates an Attribute.
     */
    public Attribute(Element element, Name name, String value)
    {
	this.element = element;
	this.name = name;
	this.value = value;
    }

    /**
     * Creates a shallow copy of this Attribute.
     */
    public Attribute copy()
    {
	Attribute copy = null;

	try {
	    // Object.clone copies fields only, so the copy shares element, name and value with this
	    // Attribute.
	    copy = (Attribute) clone();
	}
	catch (CloneNotSupportedException e) {
	    // Attribute implements Cloneable, so this branch is not expected to run; if it did, null
	    // would be returned.
	    e.printStackTrace();
	}

	return copy;
    }

    //
    // Object overrides
    //

    /**
     * Returns a hash-code for this Attribute.
     */
    public int hashCode()
    {
	// Uses identity hashes of the Element and the Name, matching equals, which compares both by
	// reference. Two Attributes with equal values but distinct Element objects never hash or
	// compare alike.
	return 
	    System.identityHashCode(element) ^
	    System.identityHashCode(name);
    }

    /**
     * Two Attributes are equal if they have the same name and are attached
     * to the same Element.
     */
    public boolean equals(Object other)
    {
	Attribute otherobj;
	boolean result = false;

	if (other != null && other instanceof Attribute) {
	    otherobj = (Attribute) other;
	    // Names are compared with ==, so this holds only if equal names share one Name instance.
	    // The value is ignored: one Element cannot hold two attributes of the same name.
	    result = (element == otherobj.element && name == otherobj.name);
	}
	return result;
    }

    /**
     * Returns the String representation of this Attribute.
     */
    public String toString()
    {
	return getLabel();
    }

    /**
     * Returns a debug label associated with this Attribute: the label of
     * its Element followed by <code>/@</code> and the attribute name.
     */
    public String getLabel()
    {
	StringBuilder sbuf = new StringBuilder();

	sbuf.append(element.getLabel());
	sbuf.append("/@");
	// The name is formatted against the owning Element, so its prefix is resolved in the scope of
	// that Element. A detached Attribute (element null) throws here.
	sbuf.append(name.format(true, element));

	return sbuf.toString();
    }

    /**
     * Returns a short debug label associated with this Attribute: the short
     * label of its Element followed by <code>/@</code> and the attribute
     * name.
     */
    public String getShortLabel()
    {
	StringBuilder sbuf = new StringBuilder();

	sbuf.append(element.getShortLabel());
	sbuf.append("/@");
	sbuf.append(name.format(true, element));

	return sbuf.toString();
    }

    /**
     * Returns the XPath location corresponding to this Attribute.
     */
    public String getXPath()
    {
	StringBuilder sbuf = new StringBuilder();

	sbuf.append(element.getXPath());
	sbuf.append("/@");
	sbuf.append(name.format(true, element));

	return sbuf.toString();
    }

    /**
     * Returns ATTRIBUTE.
     */
    public XNode.Type type()
    {
	return XNode.Type.ATTRIBUTE;
    }

    /**
     * Returns the Document containing this Attribute.
     */
    public XNode document()
    {
	return element.document();
    }

    /**
     * Returns the Element this Attribute belongs to.
     */
    public XNode parent()
    {
	return element;
    }

    /**
     * Returns null.
     */
    public XNode following()
    {
	return null;
    }

    /**
     * Returns null.
     */
    public XNode preceding()
    {
	return null;
    }

    /**
     * Returns the name of this Attribute.
     */
    public Name name()
    {
	return name;
    }

    /**
     * Returns the value of this Attribute.
     */
    public String data()
    {
	return value;
    }

    /**
     * Returns the Element this Attribute belongs to.
     */
    public NamespacePrefixMap namespacePrefixMap()
    {
	// The owning Element serves as the prefix map, so prefixes resolve in the scope of the
	// Element.
	return element;
    }

    /**
     * Returns null.
     */
    public XNode firstChild()
    {
	return null;
    }

    /**
     * Returns null.
     */
    public XNode lastChild()
    {
	return null;
    }

    /**
     * Returns null.
     */
    public String attributeValue(Name name)
    {
	return null;
    }

    /**
     * Returns null.
     */
    public Iterator<XNode> attributes()
    {
	return null;
    }

    /**
     * Compares this Attribute with the given node for order using
     * Node.compare.
     *
     * @param other the node to be compared.
     */
    public int compareTo(XNode other)
    {
	return Node.compare(this, other);
    }

    /**
     * Returns a shallow copy of this Attribute.
     */
    public XNode deepCopy()
    {
	// Attributes have no children, so a deep copy is the same as a shallow one.
	return copy();
    }

    /**
     * Returns the source URL of the Element this Attribute belongs to.
     */
    public URL getSourceURL()
    {
	return element.getSourceURL();
    }

    /**
     * Returns the base URL of the Element this Attribute belongs to.
     */
    public URL getBaseURL()
    {
	return element.getBaseURL();
    }
}
