package com.obdelio.xml.doc;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;

import java.net.URL;
import java.util.Iterator;

/**
 * Read-only view of a node, as seen by XPath: implemented by {@link Node} and
 * by {@link Attribute}.
 */
public interface XNode extends Comparable<XNode> {
    /**
     * The type of an XNode. Only attributes get type ATTRIBUTE; the other
     * values match the types of {@link Node}.
     */
    public static enum Type {
        TEXT, COMMENT, PROCESSING_INSTRUCTION,
        DOCUMENT_TYPE_DECLARATION, ELEMENT, DOCUMENT, ATTRIBUTE
    }

    Type type();

    XNode document();

    XNode parent();

    XNode following(); 
    
    XNode preceding(); 

    Name name(); 

    String data(); 

    NamespacePrefixMap namespacePrefixMap();

    XNode firstChild();

    XNode lastChild();

    String attributeValue(Name name);

    /**
     * Returns an Iterator over the attribute XNodes, or null for a node
     * which cannot have attributes.
     */
    Iterator<XNode> attributes();

    /**
     * Returns the URL of the document which initially contained this node.
     */
    URL getSourceURL();

    /**
     * Returns the base URL for relative references of this node.
     */
    URL getBaseURL();

    boolean equals(Object other);

    /**
     * Orders nodes by document order.
     */
    int compareTo(XNode other);

    XNode deepCopy();

    String toString();
}
