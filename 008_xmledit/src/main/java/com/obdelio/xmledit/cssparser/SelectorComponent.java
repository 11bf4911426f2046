package com.obdelio.xmledit.cssparser;

/**
 * Data structure used for representing a selector component.
 */
public class SelectorComponent
{
    /**
     * Character code 0 marks the absence of a combinator, since no combinator character has that
     * code.
     */
    static public final char NONE = (char) 0x0000;

    // NONE or a combinator character.
    public char combinator = NONE;

    // Optional.
    public String elementPrefix = null; 
    // Either a name or '*'.
    public String elementName = null;

    public AttributeSelector[] attributeSelectors = null;

    // Pseudo-classes and pseudo-elements.
    public ValueComponent[] pseudos = null;
}
