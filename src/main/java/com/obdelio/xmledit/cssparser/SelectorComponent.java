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

    // Element name (possibly '*') and optional prefix. The parser always sets it, to '*' when
    // the component has no explicit type selector.
    public TypeSelector typeSelector = null;

    // IDs, classes, attribute selectors, pseudo-classes and pseudo-elements, in source order.
    public SimpleSelector[] simpleSelectors = null;
}
