package com.obdelio.xmledit.doc;

import com.obdelio.xmledit.xmlutil.Name;
import com.obdelio.xmledit.xmlutil.NamespacePrefixMap;

import java.net.URL;
import java.util.Enumeration;

/**
 * Read-only view of a node; the type constants double as Node's node types, as used by Traversal.
 */
public interface XNode extends Comparable {
    public static final int TEXT_NODE = 0;
    public static final int COMMENT_NODE = 1;
    public static final int PROCESSING_INSTRUCTION_NODE = 2;
    public static final int DOCUMENT_TYPE_DECLARATION_NODE = 3;
    public static final int ELEMENT_NODE = 4;
    public static final int DOCUMENT_NODE = 5;
    /**
     * Only attributes get this type; Traversal has no case for it.
     */
    public static final int ATTRIBUTE_NODE = 6;

    int type();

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

    // Returns an Enumeration of attribute XNodes.
    Enumeration attributes();

    URL location(); 

    boolean equals(Object other);
    /**
     * Comparable takes an Object here, so comparing with a node of another kind may throw at run
     * time.
     */
    int compareTo(Object other);

    XNode deepCopy();

    String toString();
}
