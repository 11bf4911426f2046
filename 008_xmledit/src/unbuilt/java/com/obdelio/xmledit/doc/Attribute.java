/*
 * Attribute node of a document tree that holds its owning element, its name and its value, and
 * exposes them through the XNode interface. It has no children or siblings: navigation returns
 * null except for parent and document, which go through the owning element. Location and namespace
 * lookups also delegate to that element. Identity depends on element and name only.
 */
package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.net.URL;
import java.util.Enumeration;

public
class Attribute implements Cloneable, XNode
{
    public Element element;
    public Name name;
    public String value;

    public
    Attribute()
    {
    }

    public
    Attribute(Element element, Name name, String value)
    {
	this.element = element;
	this.name = name;
	this.value = value;
    }

    /**
     * Shallow clone: the copy shares the same element, Name object and value string. On failure it
     * prints the trace and returns null.
     */
    public Attribute
    copy()
    {
	Attribute attr;

	try
	{
	    attr = (Attribute) clone();
	}
	catch (CloneNotSupportedException e)
	{
	    e.printStackTrace();
	    attr = null;
	}

	return attr;
    }

    /**
     * Combines identity hashes of element and name to match equals, which compares both by
     * reference and ignores value. Two attributes that differ only in value are therefore equal.
     */
    public int
    hashCode()
    {
	return System.identityHashCode(element) ^ 
	    System.identityHashCode(name);
    }

    public boolean
    equals(Object o)
    {
	if (o == null || ! (o instanceof Attribute))
	    return false;

	Attribute attr = (Attribute) o;
	
	return (element == attr.element && name == attr.name);
    }

    public String
    toString()
    {
	// Builds the element's string, then "/@", then the attribute name formatted against the
	// element.
	StringBuffer buf = new StringBuffer();
	buf.append(element.toString());
	buf.append("/@");
	buf.append(name.format(true, element));
	return buf.toString();
    }

    // XNode --------------------------------------------------------

    public int 
    type()
    {
	return 6;
    }

    public XNode 
    document()
    {
	return element.document();
    }

    public XNode 
    parent()
    {
	return element;
    }

    public XNode 
    firstChild()
    {
	return null;
    }

    public XNode 
    lastChild()
    {
	return null;
    }

    public XNode 
    following()
    {
	return null;
    }

    public XNode 
    preceding()
    {
	return null;
    }

    public Name 
    name()
    {
	return name;
    }

    public String 
    data()
    {
	return value;
    }

    public NamespacePrefixMap 
    namespacePrefixMap()
    {
	// The owning element serves as the namespace prefix map, so prefixes resolve in that element's
	// scope.
	return element;
    }

    public String 
    attributeValue(Name attrName)
    {
	return null;
    }

    public Enumeration 
    attributes()
    {
	return null;
    }

    // Implementation -----------------------------------------------

    public URL
    location()
    {
	return element.getLocation();
    }

    public int
    compareTo(Object o)
    {
	return Node.compare(this, (XNode) o);
    }

    // Misc ---------------------------------------------------------

    public XNode
    deepCopy()
    {
	// An attribute owns no child nodes, so deepCopy is the same shallow copy.
	return copy();
    }
}
