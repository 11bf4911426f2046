package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;

/**
 * A concrete pattern (abstract patterns are instantiated by the loader).
 */
final class Pattern
{
    /**
     * May be null.
     */
    public final String id;

    public final LetVariable[] letVariables;
    public final Rule[] rules;

    /**
     * The URL of the file defining the pattern: relative URIs passed to the
     * document() function without a base node are resolved against it.
     */
    public final URL baseURL;

    public Pattern(String id, LetVariable[] letVariables, Rule[] rules,
                   URL baseURL)
    {
        this.id = id;
        this.letVariables = letVariables;
        this.rules = rules;
        this.baseURL = baseURL;
    }

    /**
     * Visits all the nodes of <code>document</code> in document order. Each
     * node fires the first rule of this pattern whose context it matches,
     * if any.
     */
    public void validate(Document document, ValidateExprContext context,
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        URL savedBaseURL = context.defaultBaseURL;
        context.defaultBaseURL = baseURL;

        if (letVariables.length > 0) {
            context.pushVariables(letVariables, document);
        }
        try {
            for (XNode node : context.getNodes(document)) {
                for (Rule rule : rules) {
                    if (rule.matches(node, context)) {
                        rule.fire(node, context, diagnostics);
                        break;
                    }
                }
            }
        } finally {
            if (letVariables.length > 0) {
                context.popVariables();
            }
            context.defaultBaseURL = savedBaseURL;
        }
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:pattern");
        if (id != null) {
            out.write(" id=");
            out.write(XMLText.quoteXML(id));
        }
        out.write(">\n");

        for (LetVariable var : letVariables) {
            var.writeXML(out, indent + 2);
        }
        for (Rule rule : rules) {
            rule.writeXML(out, indent + 2);
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:pattern>\n");
    }
}
