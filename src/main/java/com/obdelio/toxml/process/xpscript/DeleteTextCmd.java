/*
 * Implements delete-text, which deletes the first regular-expression match, or every match with
 * the a flag, from the text of a node. A text, comment or processing-instruction node has the
 * match removed from its own text. For an element or document, the text of all descendant text
 * nodes is concatenated so a match can span element boundaries; matches are found in that string
 * and then cut out of the text nodes they cover while the tree is walked in the same order.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class DeleteTextCmd extends Command
{
    private static final String[] ARG_SPEC = {
        "pattern", "String", null,
        "flags", "String", "",
        "from", "Node", "(context node)",
    };

    public void executeCommand(Object[] args, XNode contextNode,
        ExprContext exprContext, NamespacePrefixMap nsPrefixMap,
        Console console)
        throws IllegalArgumentException
    {
        Object[] arguments = parseArguments(
            args, ARG_SPEC, "delete-text", contextNode, exprContext,
            nsPrefixMap
        );

        String pattern = (String) arguments[0];

        String flags = (String) arguments[1];
        // Each flag letter adds a Pattern option: i for case-insensitive Unicode matching, m
        // multiline, s dotall, l literal; other letters add nothing here, so flags "ia" yields
        // CASE_INSENSITIVE|UNICODE_CASE and sets deleteAll below.
        int f = 0;
        if (flags.indexOf('i') >= 0) {
            f |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        }
        if (flags.indexOf('m') >= 0) {
            f |= Pattern.MULTILINE;
        }
        if (flags.indexOf('s') >= 0) {
            f |= Pattern.DOTALL;
        }
        if (flags.indexOf('l') >= 0) {
            f |= Pattern.LITERAL;
        }

        Pattern re = null;
        try {
            re = Pattern.compile(pattern, f);
        }
        catch (PatternSyntaxException x) {
            illegalArgument("delete-text", "pattern", ThrowableUtil.reason(x));
        }

        boolean deleteAll = flags.indexOf('a') >= 0;

        Node from = (Node) arguments[2];
        switch (from.getType()) {
        case TEXT:
        case COMMENT:
        case PROCESSING_INSTRUCTION: {
            TextNode textNode = (TextNode) from;

            Matcher m = re.matcher(textNode.getText());
            String text = (deleteAll ? m.replaceAll("") : m.replaceFirst(""));
            textNode.setText(text);
            break;
            }
        case DOCUMENT:
        case ELEMENT: {
            Tree container = (Tree) from;

            StringBuilder buf = new StringBuilder();
            getText(container, buf);

            Matcher m = re.matcher(buf.toString());
            ArrayList<int[]> matches = new ArrayList<int[]>();
            findMatches(deleteAll, m, matches);

            if (matches.size() > 0) {
                // A one-element array serves as a counter shared across the recursive calls: the
                // start position, in the concatenated string, of the text node being visited.
                int[] offset = new int[1];
                offset[0] = 0;
                
                deleteText(container, matches, offset);
            }
            break;
            }
        }
    }

    /**
     * Appends text nodes only, recursing into elements; comments and processing instructions
     * contribute nothing, and deleteText skips the same node types so positions line up.
     */
    private static void getText(Tree container, StringBuilder buf)
    {
        Node n = container.getFirstChild();
        while (n != null) {
            switch (n.getType()) {
            case TEXT:
                char[] text = ((Text) n).getTextChars();
                buf.append(text, 0, text.length);
                break;
            case ELEMENT:
                getText((Element) n, buf);
                break;
            }

            n = n.getNextSibling();
        }
    }

    /**
     * Records each match as a {start, end} pair in ascending order; without the a flag only the
     * first match is kept.
     */
    private static void findMatches(boolean deleteAll, Matcher m,
        List<int[]> matches)
    {
        int start = 0;
        while (m.find(start)) {
            int matchStart = m.start();
            int matchEnd = m.end();

            matches.add(new int[] {matchStart, matchEnd});

            if (!deleteAll) {
                break;
            }

            start = matchEnd;
            if (matchEnd == matchStart) {
                // Step past an empty match so that the search advances.
                if (++start > m.regionEnd()) {
                    break;
                }
            }
        }
    }

    private static void deleteText(Tree container, List<int[]> matches,
        int[] offset)
    {
        Node n = container.getFirstChild();
        while (n != null && matches.size() > 0) {
            switch (n.getType()) {
            case TEXT: {
                Text text = (Text) n;
                // The length is read before deleting because offset[0] counts positions in the
                // original concatenated string, not in the shrinking node.
                int length = text.getTextLength();
                deleteText(text, matches, offset);
                offset[0] += length;
                break;
                }
            case ELEMENT:
                deleteText((Element) n, matches, offset);
                break;
            }

            n = n.getNextSibling();
        }
    }

    /**
     * Deletes the parts of the pending matches that fall in this node, in order. off starts at the
     * node's original position and grows by each deleted count, since deletions shift the
     * remaining text left. Example: nodes "abc" and "def" with match {2,5}: in "abc" count is 1,
     * giving "ab", and the match becomes {3,5}; in "def" (off 3) it covers 0 to 2, giving "f", and
     * is removed.
     */
    private static void deleteText(Text node, List<int[]> matches, int[] offset)
    {
        int off = offset[0];
        for (Iterator<int[]> iter = matches.iterator(); iter.hasNext(); ) {
            int[] match = iter.next();

            int matchStart = match[0] - off;
            int matchEnd = match[1] - off;

            int length = node.getTextLength();

            // Matches are sorted, so the first one starting beyond this node ends the loop for
            // this node.
            if (matchStart < 0 || matchStart >= length) { // ok if length == 0
                break;
            }

            int count;
            if (matchEnd <= length) {
                // Delete the whole match.
                count = matchEnd - matchStart;
                iter.remove();
            } else {
                // Delete only a part of the match.
                count = (length - matchStart);
                // Moving the start by count points it at the next node's original position, so the
                // remainder is deleted there.
                match[0] += count;
            }

            node.deleteText(matchStart, count);
            off += count;
        }
    }
}
