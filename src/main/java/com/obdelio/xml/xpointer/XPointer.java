/*
 * Parses and evaluates XPointers. A static registry maps scheme names to parsers; the static
 * initializer fills it with XPointerScheme and the element scheme. parse turns a bare NCName into
 * a single ID pointer. Otherwise it reads scheme(data) parts, resolving escapes, applying xmlns()
 * declarations to the parts that follow, and skipping unknown schemes. findNodes tries the parsed
 * parts in order, giving each a resolver that depends on its class, and returns the first
 * non-empty result.
 */
package com.obdelio.xml.xpointer;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.ExprContextImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An XPointer: a shorthand pointer (an ID) or a sequence of pointer parts
 * <code>scheme(data)</code>. Supported schemes are <code>element()</code>,
 * <code>xpointer()</code>, <code>xmlns()</code> (which declares a prefix
 * for the parts following it) and the schemes registered using
 * {@link #registerScheme}. Pointer parts of unknown schemes are skipped.
 */
public final class XPointer
{
    /**
     * Shared by all threads; every read and write goes through synchronized (schemes), since
     * HashMap itself is not synchronized.
     */
    private static final HashMap<Name, SimpleXPointerScheme> schemes = 
        new HashMap<Name, SimpleXPointerScheme>();

    private static final Name ELEMENT_SCHEME = Name.get("element");
    private static final Name XMLNS_SCHEME = Name.get("xmlns");

    static {
        // Runs at class initialization, so the built-in schemes exist before any parse; a later
        // registerScheme for the same names replaces them.
        registerScheme(new XPointerScheme());
        registerScheme(new SimpleXPointerScheme() {
            public Name[] getSchemeNames()
            {
                return new Name[] { ELEMENT_SCHEME };
            }

            public SimpleXPointer parseXPointer(Name schemeName, String data,
                                                PrefixToNamespace namespaceMap)
            {
                // The data arrives without the scheme name and parentheses, so they are put back
                // to give ElementXPointer.parse a whole pointer part.
                return ElementXPointer.parse("element(" + data + ")");
            }
        });
    }

    /**
     * Registers <code>scheme</code> for all its scheme names, replacing
     * the schemes previously registered for these names.
     */
    public static void registerScheme(SimpleXPointerScheme scheme)
    {
        synchronized (schemes) {
            // A scheme with several names is stored under each one; an empty name array registers
            // nothing.
            for (Name name : scheme.getSchemeNames()) {
                schemes.put(name, scheme);
            }
        }
    }

    /**
     * Returns the scheme registered for <code>name</code> or
     * <code>null</code>.
     */
    public static SimpleXPointerScheme getScheme(Name name)
    {
        synchronized (schemes) {
            return schemes.get(name);
        }
    }

    // -----------------------------------------------------------------------

    private final SimpleXPointer[] pointers;

    /**
     * Parses <code>xpointer</code>.
     *
     * @exception XPointerException if <code>xpointer</code> is invalid or
     * contains no supported pointer part
     */
    public XPointer(String xpointer)
        throws XPointerException
    {
        pointers = parse(xpointer);
    }

    /**
     * Returns the nodes pointed to in <code>doc</code> by the first pointer
     * part which finds some; an empty array if no part finds any.
     *
     * @exception XPointerException if no part finds nodes and a part cannot
     * be evaluated
     */
    public Node[] findNodes(final Document doc)
        throws XPointerException
    {
        // One ExprContextImpl serves both the ID lookups of element parts and the xpointer() parts
        // during this call.
        final ExprContextImpl exprContext = new ExprContextImpl();
        ElementXPointer.Context idContext = new ElementXPointer.Context() {
            public Element findElementById(Document document, String id)
            {
                try {
                    // A non-element result or a failed lookup both become null, meaning that no
                    // element has that ID.
                    XNode element = exprContext.findElementWithId(document, id);
                    return (element instanceof Element) ? 
                        (Element) element : null;
                } catch (EvalException e) {
                    return null;
                }
            }
        };

        // Only the most recent failure is kept; earlier exceptions are dropped.
        XPointerException error = null;
        for (SimpleXPointer pointer : pointers) {
            Object resolver;
            // The resolver type depends on the part's class: element parts get the ID context,
            // xpointer() parts get the expression context, and other parts get null.
            if (pointer instanceof ElementXPointer) {
                resolver = idContext;
            } else if (pointer instanceof XPointerXPointer) {
                resolver = exprContext;
            } else {
                resolver = null;
            }

            try {
                Node[] nodes = pointer.findNodes(doc, resolver);
                // A null or empty result falls through to the next part; the first non-empty
                // result wins, even if earlier parts threw.
                if (nodes != null && nodes.length > 0) {
                    return nodes;
                }
            } catch (XPointerException e) {
                error = e;
            }
        }

        // A failure is reported only when no part found any node.
        if (error != null) {
            throw error;
        }
        return new Node[0];
    }

    // -----------------------------------------------------------------------

    /**
     * Parses <code>xpointer</code> into its supported pointer parts, in
     * the order they appear.
     *
     * @exception XPointerException if <code>xpointer</code> is invalid or
     * contains no supported pointer part
     */
    public static SimpleXPointer[] parse(String xpointer)
        throws XPointerException
    {
        // Leading and trailing whitespace is ignored.
        String s = xpointer.trim();

        // A bare NCName such as "chap1" is a shorthand pointer: the whole string becomes one
        // ElementXPointer for that ID.
        if (XMLText.isNCName(s)) {
            return new SimpleXPointer[] { new ElementXPointer(s) };
        }

        // The map is filled by xmlns() parts as the loop advances and is read live, so a part
        // parsed here sees only the declarations before it.
        final HashMap<String, Namespace> namespaces = 
            new HashMap<String, Namespace>();
        PrefixToNamespace namespaceMap = new PrefixToNamespace() {
            public Namespace prefixToNamespace(String prefix)
            {
                return namespaces.get(prefix);
            }
        };

        ArrayList<SimpleXPointer> list = new ArrayList<SimpleXPointer>();
        int length = s.length();
        int pos = 0;

        while (pos < length) {
            // The scheme name runs from pos up to the next '('; trailing text with no '(' is a
            // syntax error.
            int open = s.indexOf('(', pos);
            if (open < 0) {
                throw new XPointerException("'" + xpointer + 
                                            "', syntax error: expected '('");
            }

            String qname = s.substring(pos, open).trim();
            // Prefixed scheme names resolve through earlier xmlns() parts; null means the name is
            // invalid.
            Name schemeName = Name.parse(qname, true, namespaceMap);
            if (schemeName == null) {
                throw new XPointerException("'" + xpointer + "', '" + qname +
                                            "' is not a valid scheme name");
            }

            // Scheme data: balanced parentheses; '^' escapes '(', ')' and
            // '^'.
            StringBuilder data = new StringBuilder();
            // depth counts unclosed parentheses, starting at 1 for the one at open; for "a(b(c)d)"
            // the data is "b(c)d" and the loop stops where depth drops to 0.
            int depth = 1;
            int i = open + 1;
            for (; i < length; ++i) {
                char c = s.charAt(i);
                if (c == '^') {
                    // '^' must be followed by '(', ')' or '^'; that character is appended
                    // literally without changing depth, so "x(a^)b)" gives the data "a)b".
                    if (i + 1 >= length || "()^".indexOf(s.charAt(i + 1)) < 0) {
                        throw new XPointerException("'" + xpointer + 
                                                    "', invalid escape '^'");
                    }
                    data.append(s.charAt(++i));
                    continue;
                }
                if (c == '(') {
                    ++depth;
                } else if (c == ')' && --depth == 0) {
                    break;
                }
                data.append(c);
            }
            // The string ended while parentheses were still open.
            if (depth != 0) {
                throw new XPointerException("'" + xpointer + 
                                            "', syntax error: missing ')'");
            }
            // Skips the ')' and any whitespace so that the next scheme name starts at pos.
            pos = i + 1;
            while (pos < length && XMLText.isXMLSpace(s.charAt(pos))) {
                ++pos;
            }

            // An xmlns() part yields no pointer: "p=ns" maps prefix p for later parts, and a
            // repeated prefix replaces the earlier mapping; data without '=' throws.
            if (XMLNS_SCHEME.equals(schemeName)) {
                String decl = data.toString();
                int eq = decl.indexOf('=');
                if (eq < 0) {
                    throw new XPointerException("'" + xpointer + "', '" + decl +
                                                "' invalid xmlns() data");
                }
                namespaces.put(decl.substring(0, eq).trim(), 
                               Namespace.get(decl.substring(eq + 1).trim()));
                continue;
            }

            SimpleXPointerScheme scheme = getScheme(schemeName);
            // Unknown schemes are skipped without error, so "foo(x) element(/1)" yields only the
            // element part.
            if (scheme == null) {
                // Unknown schemes are skipped.
                continue;
            }

            SimpleXPointer pointer = 
                scheme.parseXPointer(schemeName, data.toString(), namespaceMap);
            // A scheme returning null is treated as rejecting the data.
            if (pointer == null) {
                throw new XPointerException("'" + xpointer + "', invalid " +
                                            qname + "() pointer part");
            }
            list.add(pointer);
        }

        // Every part was xmlns() or of an unknown scheme, so there is nothing to evaluate.
        if (list.isEmpty()) {
            throw new XPointerException("'" + xpointer + 
                                        "' contains no supported pointer part");
        }
        return list.toArray(new SimpleXPointer[list.size()]);
    }
}
