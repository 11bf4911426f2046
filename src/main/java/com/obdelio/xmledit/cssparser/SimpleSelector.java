package com.obdelio.xmledit.cssparser;

////////////////////////////////////////////////////////////////////////////////

/**
 * <code>SimpleSelector</code> is the abstract base class of the
 * simple selectors making up a CSS selector.
 *
 * @see TypeSelector
 */
public abstract class SimpleSelector
{
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Whether or not the CSS <code>:not()</code> construct was applied on
     * this simple selector.
     */
    public boolean negated;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Appends the string representation of this <code>SimpleSelector</code>
     * to a <code>StringBuilder</code>.
     */
    public abstract void toString(StringBuilder buffer);
}
