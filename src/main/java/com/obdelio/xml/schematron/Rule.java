/*
 * Holds one rule: a context pattern selecting nodes, and the let variables and assertions applied
 * to each of those nodes. A caller first asks matches for a node and, on success, calls fire. fire
 * binds the rule's variables with that node as their context and checks every assertion in order,
 * so the assertions can read those variables. It then pops the variables in a finally block, which
 * keeps the shared expression context balanced even when an assertion throws.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.PathPattern;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A concrete rule of a pattern, its abstract rules (<tt>extends</tt>)
 * being already expanded.
 */
final class Rule
{
    public final PathPattern context;
    public final String contextString;

    public final LetVariable[] letVariables;
    public final Assertion[] assertions;

    public Rule(PathPattern context, String contextString,
                LetVariable[] letVariables, Assertion[] assertions)
    {
        this.context = context;
        this.contextString = contextString;
        this.letVariables = letVariables;
        this.assertions = assertions;
    }

    public boolean matches(XNode node, ValidateExprContext exprContext)
        throws EvalException
    {
        return context.matches(node, exprContext);
    }

    /**
     * Checks all the assertions of this rule, <code>node</code> being the
     * context node.
     */
    public void fire(XNode node, ValidateExprContext exprContext,
                     ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // Rule variables are evaluated again for each node the rule fires on; an empty list skips
        // both the push and the pop.
        if (letVariables.length > 0) {
            exprContext.pushVariables(letVariables, node);
        }
        try {
            for (Assertion assertion : assertions) {
                assertion.check(node, exprContext, diagnostics);
            }
        } finally {
            if (letVariables.length > 0) {
                exprContext.popVariables();
            }
        }
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:rule context=");
        out.write(XMLText.quoteXML(contextString));
        out.write(">\n");

        for (LetVariable var : letVariables) {
            var.writeXML(out, indent + 2);
        }
        // Assertions are written after the variables, the same order in which they are evaluated.
        for (Assertion assertion : assertions) {
            assertion.writeXML(out, indent + 2);
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:rule>\n");
    }
}
