/*
 * Runs a group of patterns over one document. The phase's let variables are pushed once with the
 * document node as their context, then each active pattern validates the whole document in array
 * order, all adding to the same diagnostics list. The variables are popped in a finally block, so
 * the shared expression context is back to its prior state even when evaluation throws.
 */
package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.xpath.EvalException;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * A phase: the patterns it activates and its let variables. The reserved
 * phase "#ALL" activates all the patterns of the schema.
 */
final class Phase
{
    public final String id;
    public final Pattern[] patterns;
    public final LetVariable[] letVariables;

    public Phase(String id, Pattern[] patterns, LetVariable[] letVariables)
    {
        this.id = id;
        this.patterns = patterns;
        this.letVariables = letVariables;
    }

    /**
     * Adds to <code>diagnostics</code> what the active patterns find in
     * <code>document</code>.
     */
    public void validate(Document document, ValidateExprContext context,
                         ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // The push is skipped for an empty list, and the pop below repeats the same test, so
        // pushes and pops always pair up.
        if (letVariables.length > 0) {
            context.pushVariables(letVariables, document);
        }
        try {
            for (Pattern pattern : patterns) {
                pattern.validate(document, context, diagnostics);
            }
        } finally {
            if (letVariables.length > 0) {
                context.popVariables();
            }
        }
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:phase id=");
        out.write(XMLText.quoteXML(id));
        out.write(">\n");

        for (LetVariable var : letVariables) {
            var.writeXML(out, indent + 2);
        }
        // Each active pattern is written only as a reference to its id, not with its content.
        for (Pattern pattern : patterns) {
            KeySpec.writeIndent(out, indent + 2);
            out.write("<sch:active pattern=");
            out.write(XMLText.quoteXML(pattern.id));
            out.write("/>\n");
        }

        KeySpec.writeIndent(out, indent);
        out.write("</sch:phase>\n");
    }
}
