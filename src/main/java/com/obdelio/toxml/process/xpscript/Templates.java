/*
 * Turns XML template trees into a form where each '{expr}' is replaced by one placeholder
 * character tied to a parsed XPath string expression, and later expands that form either by
 * evaluating the expressions or by writing their source text back. prepare walks a copy of the
 * tree and rewrites attribute values and the text of text, comment and processing-instruction
 * nodes. It stores the code-to-entry map on the result as a tree property. expand and format read
 * that map from the tree they are given, so only trees returned by prepare get rewritten; any
 * other tree passes through unchanged. The string form of expand runs both steps at once with maps
 * of its own.
 */
package com.obdelio.toxml.process.xpscript;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xml.save.DocumentWriter;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContext;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xml.xpath.ParseException;
import com.obdelio.xml.xpath.StringExpr;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

// [Un]Escaping a template
// ====================================================================

// When a template is expanded, we must somehow differentiate the
// escaped braces from the braces that indicate an XPath expression.
// Let's replace {{ and }} by the characters E000 and E001.

// When an escaped template is expanded, each character representing
// an escaped brace is replaced by the actual character:
// E000 => {, E001 => }

public final class Templates
{
    /**
     * One placeholder holds three things: the character code written into the prepared text, the
     * parsed expression (null for the two escaped braces), and the text written back when
     * formatting. Equality and hash use only code, so a probe entry with the same code finds the
     * stored one in exprMap; code must not be changed on an entry that is already a map key.
     */
    private static final class ExprEntry
    {
        public char code;
        public StringExpr expr;
        public String stringForm;

        public ExprEntry(char code, StringExpr expr, String stringForm)
        {
            this.code = code;
            this.expr = expr;
            this.stringForm = stringForm;
        }

        public int hashCode()
        {
            return (int) this.code;
        }

        public boolean equals(Object o)
        {
            if (o != null && (o instanceof ExprEntry)) {
                return (this.code == ((ExprEntry) o).code);
            }

            return false;
        }
    }

    /**
     * Shared placeholders for doubled braces. They carry no expression, and expand tells them
     * apart by identity, which works because exprMap stores each entry as its own value.
     */
    private static final ExprEntry OPEN_BRACE = 
        new ExprEntry('\uE000', null, "{{"); 
    private static final ExprEntry CLOSE_BRACE =
        new ExprEntry('\uE001', null, "}}"); 

    /**
     * Key under which prepare stores the code-to-entry map on the prepared tree.
     */
    private static final Name EXPR_MAP_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "Templates.exprMap");

    private Templates()
    {
    }

    /**
     * Returns a copy holding the map when the tree contains at least one expression or doubled
     * brace, and otherwise the argument itself. strMap gives repeated expression text one shared
     * code across the whole tree. freeCode is a one-element array, so every recursive call draws
     * from the same counter, which starts after the two brace codes: the first distinct expression
     * gets E002, the next E003. A ParseException from any expression ends the walk.
     */
    public static Tree prepare(Tree tree, PrefixToNamespace prefixMap)
         throws ParseException
    {
        Map<String, ExprEntry> strMap = new HashMap<String, ExprEntry>();
        Map<ExprEntry, ExprEntry> exprMap = new HashMap<ExprEntry, ExprEntry>();
        int[] freeCode = { (int) '\uE002' };

        Tree copy = copyTree(tree);

        prepare(copy, prefixMap, strMap, freeCode, exprMap);

        if (exprMap.size() > 0) {
            copy.putProperty(EXPR_MAP_PROPERTY, exprMap);
            return copy;
        } else {
            return tree;
        }
    }

    /**
     * Drops any map property on the copy, so the copy holds no map of its own; callers read the
     * map from the tree they were given.
     */
    private static Tree copyTree(Tree tree)
    {
        Tree copy = (Tree) tree.copy();
        copy.removeProperty(EXPR_MAP_PROPERTY);
        return copy;
    }

    /**
     * Rewrites attribute values when the node is an element, then handles text, comment and
     * processing-instruction children and recurses into child elements; children of other types
     * are left alone. The identity checks skip the write when the string pass returned its input
     * instance.
     */
    private static void prepare(Tree tree, PrefixToNamespace prefixMap,
                                Map<String, ExprEntry> strMap,
                                int[] freeCode,
                                Map<ExprEntry, ExprEntry> exprMap) 
         throws ParseException
    {
        if (tree.getType() == Node.Type.ELEMENT) {
            final Element element = (Element) tree;

            for (Attribute a : element.getAllAttributes()) {
                String value = a.value;             
                String newValue = 
                    prepare(value, prefixMap, strMap, freeCode, exprMap);

                if (newValue != value) {
                    element.putAttribute(a.name, newValue);
                }
            }
        } 

        for (Node n = tree.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getType()) {
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION: {
                final TextNode textNode = (TextNode) n; 

                String text = textNode.getText();
                String newText = 
                    prepare(text, prefixMap, strMap, freeCode, exprMap);

                if (newText != text) { 
                    textNode.setText(newText);
                }
                break;
            }

            case ELEMENT:
                prepare((Element) n, prefixMap, strMap, freeCode, exprMap);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Replaces each '{expr}' by its entry's code and each '{{' or '}}' outside an expression by a
     * brace code, copying other characters. start is the index of the opening brace of the
     * expression being read (-1 outside one), and depth counts braces inside it without regard to
     * quoting, so '{a{b}c}' yields the single expression 'a{b}c'. Example: 'x{$a}y{$a}{{' gives x,
     * E002, y, E002, E000, with only one parse.
     */
    private static String prepare(String s, PrefixToNamespace prefixMap,
                                  Map<String, ExprEntry> strMap,
                                  int[] freeCode,
                                  Map<ExprEntry, ExprEntry> exprMap)
         throws ParseException
    {
        // Here the same instance comes back, so callers can skip the write; for example 'a{{b' is
        // returned with its doubled brace as it is.
        if ((s.indexOf('{') < 0 || s.indexOf('}', s.indexOf('{') + 1) < 0)) {
            // No opening `{' with a matching closing `}' in s.
            return s;
        }

        final StringBuilder out = new StringBuilder();

        int start = -1;
        int depth = 0;
        final int slen = s.length();

        for (int i = 0; i < slen; ++i) {
            final char c = s.charAt(i);

            if (c == '{') {
                if (start >= 0) {
                    ++depth;
                } else {
                    // Outside an expression, a doubled '{' is an escape, a single one opens an
                    // expression, and a '{' in the last position is copied as is.
                    if (i+1 < slen) {
                        char c1 = s.charAt(i+1);

                        if (c1 == '{') {
                            exprMap.put(OPEN_BRACE, OPEN_BRACE);
                            out.append(OPEN_BRACE.code);

                            ++i; // resume after '{'
                        } else {
                            start = i; 
                            ++depth;
                        }
                    } else {
                        out.append(c); 
                    }
                }
            } else if (c == '}') {
                // Inside an expression a '}' closes one nesting level; only the one that brings
                // depth back to zero ends the expression.
                if (start >= 0) {
                    --depth;

                    if (depth == 0) {
                        // Hopefully we've reached the other end of 
                        // the XPath expression. 
                        
                        String exprStr = s.substring(start+1, i);
                        // The text strictly between the outer braces is handed on, even when empty
                        // as in '{}'.
                        ExprEntry entry = 
                            addEntry(exprStr, prefixMap, strMap, freeCode, exprMap);
                        out.append(entry.code);

                        start = -1;
                    }
                } else {
                    // Outside an expression '}}' is an escaped brace and a lone '}' is copied as
                    // is.
                    if (i+1 < slen && s.charAt(i+1) == '}') {
                        exprMap.put(CLOSE_BRACE, CLOSE_BRACE);
                        out.append(CLOSE_BRACE.code); 
                        ++i; // resume after '}'
                    } else {
                        out.append(c); 
                    }
                }
            } else {
                // Characters inside an expression are dropped here; they reach the output only
                // through the entry's code.
                if (start < 0) { // only the outside of {}
                    out.append(c); 
                }
            }
        }

        // An expression still open at the end of the string, such as 'a{b', fails the whole
        // prepare.
        if (start != -1) {
            throw new ParseException("missing '}'");
        }
        
        return out.toString();
    }

    /**
     * Parses exprStr only the first time it is seen in this prepare run and gives it the next free
     * code; later occurrences reuse that entry. A parse error throws before anything is recorded
     * for that text.
     */
    private static ExprEntry addEntry(String exprStr,
                                      PrefixToNamespace prefixMap,
                                      Map<String, ExprEntry> strMap,
                                      int[] freeCode,
                                      Map<ExprEntry, ExprEntry> exprMap)
         throws ParseException
    {
        ExprEntry entry = strMap.get(exprStr);

        if (entry == null) {
            ExprParser exprParser = createExprParser(exprStr, prefixMap);
            StringExpr expr = exprParser.parseStringExpr();

            entry = new ExprEntry((char) (freeCode[0]++), expr, exprStr);

            exprMap.put(entry, entry);
            strMap.put(exprStr, entry);
        }

        return entry;
    }

    private static ExprParser createExprParser(String s,
                                               PrefixToNamespace prefixMap)
    {
        ExprParser exprParser = new ExprParser(s, 0, s.length(), prefixMap);
        exprParser.setUnescapeLiterals(false);
        exprParser.setAllowDefaultNS(true);

        return exprParser;
    }

    /**
     * Turns a prepared tree back into XML text with expressions restored as "{expr}" and escaped
     * braces as doubled braces. Returns null if writing fails.
     */
    public static String format(Tree tree, boolean pretty,
                                 PrefixEntry[] prefixPrefs)
    {
        Map<ExprEntry, ExprEntry> exprMap = getMap(tree);
        Tree copy;

        // Only prepared trees are rewritten, and then on a copy; any other tree is written as
        // given.
        if (exprMap != null) {
            copy = copyTree(tree);

            // No MacroExprContext.

            try {
                // A null context makes expand write expressions back as '{expr}' and escaped
                // braces as '{{' and '}}'. Nothing is evaluated in that mode, so the catch only
                // meets the checked exception. The '\0' entry is a reusable lookup probe.
                expand(copy, exprMap, new ExprEntry('\0', null, null), null, null);
            } catch (EvalException ex) {
                // Ignore.
            } 
        } else {
            copy = tree;
        }

        StringWriter strWriter = new StringWriter();
        DocumentWriter writer;

        if (pretty) {
            DocumentIndenter indenter = new DocumentIndenter(strWriter);
            indenter.setAddOpenLines(true);
            writer = indenter;
        } else {
            writer = new DocumentWriter(strWriter);
        }

        if (prefixPrefs != null) {
            writer.setPrefixPreferences(prefixPrefs);
        }

        try {
            if (tree.getType() == Node.Type.ELEMENT) {
                writer.write((Element) copy);
            } else {
                writer.write((Document) copy);
            }

            writer.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        return strWriter.toString();
    }

    /**
     * Returns the map stored by prepare, or null for trees that prepare returned unchanged or
     * never saw.
     */
    private static Map<ExprEntry, ExprEntry> getMap(Tree tree)
    {
        return (Map<ExprEntry, ExprEntry>) tree.getProperty(EXPR_MAP_PROPERTY);
    }

    /**
     * Always returns a fresh copy, so the prepared template can be expanded again for other nodes.
     * When the map is present, each expression is evaluated against node and the escaped braces
     * become single braces.
     */
    public static Tree expand(Tree tree, XNode node, ExprContext context)
         throws EvalException
    {
        Tree copy = copyTree(tree);

        Map<ExprEntry, ExprEntry> exprMap = getMap(tree);

        if (exprMap != null) {
            expand(copy, exprMap, new ExprEntry('\0', null, null), node, context);
        } 

        return copy;
    } 

    /**
     * Walks the tree the same way prepare does, so every place that can hold a code is visited.
     */
    private static void expand(Tree tree, Map<ExprEntry, ExprEntry> exprMap,
                               ExprEntry tmpEntry, XNode node, 
                               ExprContext context)
         throws EvalException
    {
        if (tree.getType() == Node.Type.ELEMENT) {
            final Element element = (Element) tree;

            for (Attribute a : element.getAllAttributes()) {
                String value = a.value;          
                String newValue = expand(value, exprMap, tmpEntry, node, context);

                if (newValue != value) {
                    element.putAttribute(a.name, newValue);
                }
            }
        } 

        for (Node n = tree.getFirstChild(); n != null; n = n.getNextSibling()) {
            switch (n.getType()) {
            case TEXT:
            case COMMENT:
            case PROCESSING_INSTRUCTION: {
                final TextNode textNode = (TextNode) n; 

                String text = textNode.getText();
                String newText = expand(text, exprMap, tmpEntry, node, context);

                if (newText != text) { 
                    textNode.setText(newText);
                }
                break;
            }
            
            case ELEMENT:
                expand((Element) n, exprMap, tmpEntry, node, context);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Returns s itself when no character is at or above E000, which lets the tree walk skip the
     * write. Otherwise each such character is looked up through tmpEntry, a single probe whose
     * code is overwritten for each character. With a null context, expressions come back as
     * '{text}' and braces in their doubled form. With a context, braces become single and
     * expressions become their evaluated string. A code with no entry is copied unchanged.
     */
    private static String expand(String s,
                                 Map<ExprEntry, ExprEntry> exprMap, 
                                 ExprEntry tmpEntry, XNode node, 
                                 ExprContext context)
         throws EvalException
    {
        boolean escaped = false;

        final int slen = s.length();

        for (int i = 0; i < slen; ++i) {
            char c = s.charAt(i);

            if (c >= '\uE000') {
                escaped = true;
                break;
            }
        }

        if (!escaped) {
            return s; 
        }

        final StringBuilder out = new StringBuilder();

        for (int i = 0; i < slen; ++i) {
            final char c = s.charAt(i);

            if (c < '\uE000') {
                out.append(c);
                continue;
            }

            tmpEntry.code = c;
            ExprEntry entry = exprMap.get(tmpEntry);

            if (entry != null) {
                if (entry.expr == null) { // either OPEN_BRACE or CLOSE_BRACE
                    out.append((context == null) ? entry.stringForm
                               : (entry == OPEN_BRACE) ? "{" : "}");
                } else {
                    if (context == null) {
                        // Unescaping...
                        out.append('{');
                        out.append(entry.stringForm); 
                        out.append('}');
                    } else {
                        String value = entry.expr.eval(node, context);
                        out.append(value);
                    }
                }
            } else { 
                out.append(c); // weird!
            }
        }            

        return out.toString();
    }

    /**
     * Expands a single string in one pass, with maps local to this call; a parse error surfaces
     * before anything is evaluated. Example: '{{{$n}}}' prepares to E000, E002, E001, so with $n
     * evaluating to 3 the result is '{3}'.
     */
    public static String expand(String s, PrefixToNamespace prefixMap,
                                XNode node, ExprContext context)
         throws ParseException, EvalException
    {
        Map<String, ExprEntry> strMap = new HashMap<String, ExprEntry>();
        Map<ExprEntry, ExprEntry> exprMap = new HashMap<ExprEntry, ExprEntry>();
        int[] freeCode = { (int) '\uE002' };

        String newS = prepare(s, prefixMap, strMap, 
                              freeCode, exprMap);

        return expand(newS, exprMap, new ExprEntry('\0', null, null), 
                      node, context);
    } 
}
