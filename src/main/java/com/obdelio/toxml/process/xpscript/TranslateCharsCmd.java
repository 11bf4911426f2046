/*
 * Implements translate-chars: each character of from is mapped to the character at the same
 * position in to. The mapping covers the text of text, comment and processing-instruction nodes in
 * the given node and, for elements and documents, in all their descendants. Attribute values are
 * not touched.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

// --- translate-chars ----------------------------------------------

final class TranslateCharsCmd extends Command
{
    private static final String[] ARG_SPEC = new String[] {
        "from", "String", null,
        "to", "String", null,
        "node", "Node", "(context node)",
    };

    public TranslateCharsCmd()
    {
    }

    public void executeCommand(Object[] argv,
                               XNode contextNode,
                               ExprContext context,
                               NamespacePrefixMap prefixMap,
                               Console console)
        throws IllegalArgumentException
    {
        Object[] args = 
            parseArguments(argv, ARG_SPEC, "translate-chars", 
                           contextNode, context, prefixMap);

        char[] froms = ((String) args[0]).toCharArray(); 
        char[] tos = ((String) args[1]).toCharArray(); 
        Node node = (Node) args[2];

        translateChars(node, froms, tos); 
    }

    /**
     * For each character the first match in froms picks the index k. A match with no position in
     * tos deletes the character, as in XPath translate(). Example: froms 'abca' with tos 'AB'
     * turns 'cab' into 'AB': c sits at index 2 with no counterpart, and the second 'a' in froms is
     * never reached.
     */
    private static void translateChars(Node node, char[] froms, char[] tos)
    {
        switch (node.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION: {
            final TextNode n = (TextNode) node; 
            final StringBuilder sb = new StringBuilder();
            final char[] chars = n.getTextChars();

            for (int i = 0; i < chars.length; ++i) {
                char c = chars[i];
                int k = -1;

                for (int j = 0; j < froms.length; ++j) {
                    if (c == froms[j]) {
                        k = j;
                        break;
                    }
                }

                // A char without a counterpart in tos is deleted.
                if (k < 0) {
                    sb.append(c);
                } else if (k < tos.length) {
                    sb.append(tos[k]);
                }
            } 

            n.setText(sb.toString());
            break;
        }

        // The recursion follows child nodes only; node types not listed here are left unchanged.
        case ELEMENT:
        case DOCUMENT: {
            final Tree t = (Tree) node; // Element or Document

            for (Node n = t.getFirstChild(); n != null; n = n.getNextSibling()) {
                translateChars(n, froms, tos);
            } 
            break;
        }

        default:
            // Ignore other node types.
            break;
        }
    }
}
