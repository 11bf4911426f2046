package com.obdelio.xmledit.styledgadget;

/**
 * Indicates that the class implementing this interface has a style.
 *
 * @see Style
 */
public interface Styled
{
    /**
     * Returns the style.
     *
     * @return The style object.
     */
    public Style getStyle();
}
