package com.obdelio.xmledit.cssparser;

/**
 * Pseudo-class or pseudo-element.
 */
public final class Pseudo extends SimpleSelector
{
    /**
     * Identifier.
     * E.g. <tt>:link</tt> or <tt>:before</tt>.
     * <tt>null</tt> if this object represents a pseudo class or pseudo element
     * in functional notation.
     */
    public String identifier;

    /**
     * Function name.
     * E.g. function name is <tt>lang</tt> in <tt>:lang(en-US)</tt>.
     * <tt>null</tt> if this object represents a pseudo class or pseudo element
     * in IDENT only notation.
     */
    public String functionName;

    /**
     * Function arguments.
     * E.g. function arguments are <tt>"en-US"</tt> in <tt>:lang(en-US)</tt>.
     * <tt>null</tt> if this object represents a pseudo class or pseudo element
     * in IDENT only notation.
     */
    public ValueComponent[] functionArguments;

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        toString(sb);
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void toString(StringBuilder sb)
    {
        // A negated pseudo is written wrapped, e.g. ":not(:link)".
        if (negated)
            sb.append(":not(");

        sb.append(':');

        // Exactly one of identifier or functionName is expected to be set; a functional form
        // prints as e.g. ":lang(en-US)".
        if (identifier != null)
            sb.append(FormatUtil.escapeIdent(identifier));
        else {
            sb.append(FormatUtil.escapeIdent(functionName));
            sb.append('(');
            // Empty arguments still produce "()", e.g. ":foo()".
            if (functionArguments.length > 0)
                ValueComponent.toString(functionArguments, sb);
            sb.append(')');
        }

        if (negated)
            sb.append(')');
    }
}
