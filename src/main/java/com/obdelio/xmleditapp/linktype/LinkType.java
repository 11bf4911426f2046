package com.obdelio.xmleditapp.linktype;

/**
 * A type of link.
 */ 
public interface LinkType extends Constants
{
    /**
     * Presentation name of this link type. 
     */
    public String getName();

    /**
     * Return true if we need to traverse the entire XML document to 
     * find the references of this link type.
     */
    public boolean hasGlobalRefs();

    /**
     * Return true if the parser associated with this link type needs the
     * ElementType passed as an argument to parseLink.
     */
    public boolean needsElementType();

    /**
     * Return a new LinkParser instance associated with this link type.
     */
    public LinkParser getLinkParser();
}
