package com.obdelio.xmledit.cssparser;

/**
 * Representation of an <em>attribute selector</em>.
 */
public class AttributeSelector {
    /**
     * The namespace prefix associated with the matched attribute if the name
     * can be seen as qualified by a namespace prefix. null otherwise.
     */
    public String prefix = null;
    
    /**
     * The name of the queried attribute.
     */
    public String name = null;

    /**
     * The type of value comparison that shall be used to select matching
     * elements.
     */
    public String matcher = null;

    /**
     * The value compared to that of the queried attribute using the
     * comparison specified by matcher.
     */
    public String value = null;
}
