package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;

/**
 * A <tt>let</tt> element: a variable whose value is computed by an XPath
 * expression. Schema, phase and pattern variables are evaluated once with
 * the document node as the context node, rule variables for each node
 * matched by their rule.
 */
final class LetVariable
{
    /**
     * The name of the variable, as written in the schema (possibly
     * prefixed).
     */
    public final String name;

    public final VariantExpr expr;

    /**
     * The source of <code>expr</code>.
     */
    public final String value;

    /**
     * The URL of the file defining the variable: relative URIs passed to
     * the document() function by <code>expr</code> are resolved against
     * it.
     */
    public final URL baseURL;

    public LetVariable(String name, VariantExpr expr, String value, 
                       URL baseURL)
    {
        this.name = name;
        this.expr = expr;
        this.value = value;
        this.baseURL = baseURL;
    }

    /**
     * Returns true if <code>varName</code>, the name of a variable
     * reference, designates this variable: same local part, prefixed
     * (namespace other than none) if and only if <code>name</code> is
     * prefixed.
     */
    public boolean matches(Name varName)
    {
        // Only the local part is compared. A prefixed name matches a reference in any namespace
        // other than none, so "p:x" also matches q:x.
        int colon = name.indexOf(':');
        if (colon < 0) {
            return varName.namespace == Namespace.NONE &&
                name.equals(varName.localPart);
        } else {
            return varName.namespace != Namespace.NONE &&
                name.substring(colon + 1).equals(varName.localPart);
        }
    }

    /**
     * value is written back rather than expr, so the output holds the expression as it was
     * written.
     */
    public void writeXML(Writer out, int indent)
        throws IOException
    {
        KeySpec.writeIndent(out, indent);
        out.write("<sch:let name=");
        out.write(XMLText.quoteXML(name));
        out.write(" value=");
        out.write(XMLText.quoteXML(value));
        out.write("/>\n");
    }
}
