package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.Converter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.NodeIterator;
import com.obdelio.xml.xpath.PathPattern;
import com.obdelio.xml.xpath.Variant;
import com.obdelio.xml.xpath.VariantExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A key usable by the key() function: an <tt>xsl:key</tt> element (ISO
 * Schematron) or a <tt>key</tt> element inside a rule (Schematron 1.5, the
 * context of the rule being the match pattern).
 */
final class KeySpec
{
    public final Name name;
    public final String nameString;

    public final PathPattern match;
    public final String matchString;

    public final VariantExpr use;
    public final String useString;

    public KeySpec(Name name, String nameString,
                   PathPattern match, String matchString,
                   VariantExpr use, String useString)
    {
        this.name = name;
        this.nameString = nameString;
        this.match = match;
        this.matchString = matchString;
        this.use = use;
        this.useString = useString;
    }

    /**
     * Adds to <code>index</code> the nodes of <code>nodes</code> (all the
     * nodes of a document) matched by this key, each one under all its key
     * values: the string values of the nodes of a node-set
     * <code>use</code>, otherwise the string value of <code>use</code>.
     */
    public void index(ArrayList<XNode> nodes, ExprContext context,
                      HashMap<String, ArrayList<XNode>> index)
        throws EvalException
    {
        for (XNode node : nodes) {
            if (!match.matches(node, context)) {
                continue;
            }

            // use is evaluated with the matched node, not the document node, as the context node.
            Variant value = use.eval(node, context);
            if (value.isNodeSet()) {
                NodeIterator iter = value.convertToNodeSet();
                XNode n;
                while ((n = iter.next()) != null) {
                    add(index, Converter.toString(n), node);
                }
            } else {
                add(index, value.convertToString(), node);
            }
        }
    }

    /**
     * The list of a key is created when the first node is found for it, so every list in index
     * holds at least one node.
     */
    private static void add(HashMap<String, ArrayList<XNode>> index,
                            String key, XNode node)
    {
        ArrayList<XNode> list = index.get(key);
        if (list == null) {
            list = new ArrayList<XNode>();
            index.put(key, list);
        }
        // A node-set use can yield the same string more than once. For example, two children with
        // the value "a" would otherwise list the node twice under "a".
        if (!list.contains(node)) {
            list.add(node);
        }
    }

    /**
     * Writes the key back as an xslt:key element. Schematron.writeXML binds the xslt prefix on the
     * schema element, so this output is only well formed inside that document.
     */
    public void writeXML(Writer out, int indent)
        throws IOException
    {
        writeIndent(out, indent);
        out.write("<xslt:key name=");
        out.write(XMLText.quoteXML(nameString));
        out.write(" match=");
        out.write(XMLText.quoteXML(matchString));
        out.write(" use=");
        out.write(XMLText.quoteXML(useString));
        out.write("/>\n");
    }

    /**
     * Shared by every writeXML method of this package. indent is a count of spaces, and zero or a
     * negative count writes nothing.
     */
    public static void writeIndent(Writer out, int indent)
        throws IOException
    {
        for (int i = 0; i < indent; ++i) {
            out.write(' ');
        }
    }
}
