package com.obdelio.xmledit.cssparser;

////////////////////////////////////////////////////////////////////////////////

/**
 * <code>TypeSelector</code> contains information relative to a
 * CSS type selector or universal selector, possibly with a namespace prefix.
 *
 * @see SimpleSelector
 */
public final class TypeSelector extends SimpleSelector
{
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Element name of this type selector.
     * May be <code>*</code> for a universal selector.
     */
    public String elementName;
    
    /**
     * Namespace prefix of this <code>TypeSelector</code>.
     * May be <code>null</code> if no namespace prefix was specified.
     * May be <code>*</code>.
     */
    public String elementPrefix;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates an empty <code>TypeSelector</code>.
     *
     * @see #toString()
     */
    public TypeSelector()
    {}

    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the string representation of this <code>TypeSelector</code>.
     * Names other than <code>*</code> are escaped as CSS identifiers.
     *
     * @see #toString(StringBuilder)
     */
    @Override
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        toString(buffer);
        return buffer.toString();
    }

    /**
     * Appends the string representation of this <code>TypeSelector</code> to
     * a <code>StringBuilder</code>.
     */
    @Override
    public void toString(StringBuilder buffer)
    {
        // Negation wraps the whole selector, prefix included. A negated selector with prefix svg
        // and name rect prints :not(svg|rect).
        if(negated) {
            buffer.append(":not(");
        }

        // A null prefix writes no '|', so the name prints alone. A prefix of * prints as *|rect.
        if(this.elementPrefix != null) {
            buffer.append(FormatUtil.escapeIdentOrStar(this.elementPrefix));
            buffer.append('|');
        }

        buffer.append(FormatUtil.escapeIdentOrStar(this.elementName));

        if(negated) {
            buffer.append(')');
        }
    }
}
