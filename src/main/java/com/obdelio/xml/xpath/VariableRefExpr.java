package com.obdelio.xml.xpath;

import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;

/**
 * A variable reference: <code>$name</code>. The value is asked to the
 * ExprContext each time the expression is evaluated.
 */
class VariableRefExpr extends ConvertibleVariantExpr
{
    private final Name name;

    VariableRefExpr(Name name)
    {
        this.name = name;
    }

    public Variant eval(XNode context, ExprContext exprContext)
        throws EvalException
    {
        // Looked up on every evaluation, with the context node; a null value means undefined and
        // is an error, never returned.
        Variant value = exprContext.getVariableValue(name, context);
        if (value == null) {
            throw new EvalException("undefined variable '$" + name + "'");
        }
        return value;
    }
}
