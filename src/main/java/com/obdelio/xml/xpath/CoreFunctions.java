/*
 * Fills a name-to-Function map with the XPath 1.0 core functions plus a few extra ones. For each
 * name there is one Function object, and when a call is built it converts its argument expressions
 * into the typed forms it needs (string, number, boolean, node-set or variant). It does this once
 * and returns a new expression that uses those forms on each evaluation. Because node-set
 * arguments are converted when the call is built, count, sum, the name functions and the set
 * functions reject a non-node-set, non-variant argument with a ParseException at that point.
 * Positions, sizes, IDs and languages are read at evaluation, from the ExprContext or from the
 * context node.
 */
package com.obdelio.xml.xpath;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.name.PrefixToNamespace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * The functions of the XPath 1.0 library which have no class of their own,
 * plus ends-with, lower-case, upper-case, pow, intersection and difference.
 */
final class CoreFunctions
{
    /**
     * Private so that a class holding only static code cannot be instantiated from outside.
     */
    private CoreFunctions() {}

    /**
     * Uses HashMap.put, so any entry already in the map under one of these names is replaced.
     */
    static void register(HashMap<String, Function> functions)
    {
        functions.put("last", new Function0() {
            ConvertibleExpr makeCallExpr()
            {
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // last() and position() ignore the context node and read the ExprContext,
                        // so a DelegateExprContext that overrides these methods changes what they
                        // return.
                        return cx.getLastPosition();
                    }
                };
            }
        });

        functions.put("position", new Function0() {
            ConvertibleExpr makeCallExpr()
            {
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        return cx.getPosition();
                    }
                };
            }
        });

        functions.put("count", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
                throws ParseException
            {
                // Converted once, when the call is built; an argument that is neither a node-set
                // nor a variant makes makeNodeSetExpr throw ParseException here.
                final NodeSetExpr nodes = arg.makeNodeSetExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        NodeIterator iter = nodes.eval(context, cx);
                        // Walks the whole iterator, with null marking its end; an empty node-set
                        // gives 0.
                        int count = 0;
                        while (iter.next() != null) {
                            ++count;
                        }
                        return count;
                    }
                };
            }
        });

        functions.put("sum", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
                throws ParseException
            {
                final NodeSetExpr nodes = arg.makeNodeSetExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        NodeIterator iter = nodes.eval(context, cx);
                        // Starts at 0, so sum of an empty node-set is 0.
                        double sum = 0;
                        for (;;) {
                            XNode node = iter.next();
                            if (node == null) {
                                break;
                            }
                            // Each node contributes the number obtained from its string-value, the
                            // same two steps Converter applies to any node.
                            sum += Converter.toNumber(Converter.toString(node));
                        }
                        return sum;
                    }
                };
            }
        });

        functions.put("id", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                // IdExpr keeps the argument as a variant because id() treats a node-set
                // differently from any other value.
                return new IdExpr(arg);
            }
        });

        functions.put("local-name", new NameFunction(NameFunction.LOCAL_NAME));
        functions.put("namespace-uri", 
                      new NameFunction(NameFunction.NAMESPACE_URI));
        functions.put("name", new NameFunction(NameFunction.QNAME));

        functions.put("concat", new Function() {
            public ConvertibleExpr makeCallExpr(ConvertibleExpr[] args,
                                                PrefixToNamespace prefixes,
                                                boolean acceptUnknownPrefix)
                throws ParseException
            {
                // concat checks its own arity because it takes two or more arguments; concat('a')
                // fails when the call is built.
                if (args.length < 2) {
                    throw new ParseException("expected at least two arguments");
                }
                // Every argument is converted to a string expression once, here, not on each
                // evaluation.
                final StringExpr[] strings = new StringExpr[args.length];
                for (int i = 0; i < args.length; ++i) {
                    strings[i] = args[i].makeStringExpr();
                }
                return new ConvertibleStringExpr() {
                    public String eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // Appends in argument order: concat('ab', 'cd', 'e') gives 'abcde'.
                        StringBuilder buffer = new StringBuilder();
                        for (StringExpr s : strings) {
                            buffer.append(s.eval(context, cx));
                        }
                        return buffer.toString();
                    }
                };
            }
        });

        functions.put("contains", new StringPredicate(StringPredicate.CONTAINS));
        functions.put("ends-with", new StringPredicate(StringPredicate.ENDS_WITH));

        functions.put("substring-before", new Function2() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                         ConvertibleExpr arg2)
            {
                final StringExpr s1 = arg1.makeStringExpr();
                final StringExpr s2 = arg2.makeStringExpr();
                return new ConvertibleStringExpr() {
                    public String eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        String s = s1.eval(context, cx);
                        // Only the first occurrence counts: substring-before('1999/04/01', '/') is
                        // '1999'. An empty second string matches at index 0 and gives ''.
                        int index = s.indexOf(s2.eval(context, cx));
                        return (index < 0) ? "" : s.substring(0, index);
                    }
                };
            }
        });

        functions.put("substring-after", new Function2() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                         ConvertibleExpr arg2)
            {
                final StringExpr s1 = arg1.makeStringExpr();
                final StringExpr s2 = arg2.makeStringExpr();
                return new ConvertibleStringExpr() {
                    public String eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        String s = s1.eval(context, cx);
                        String sub = s2.eval(context, cx);
                        int index = s.indexOf(sub);
                        // substring-after('1999/04/01', '/') is '04/01'. With an empty second
                        // string the index is 0 and the whole first string is returned.
                        return (index < 0) ? "" : 
                            s.substring(index + sub.length());
                    }
                };
            }
        });

        functions.put("string-length", new FunctionOpt1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                final StringExpr s = arg.makeStringExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // A character outside the Basic Multilingual Plane takes two chars, so
                        // length() would give 2 where codePointCount gives 1.
                        String string = s.eval(context, cx);
                        // Characters, not UTF-16 chars.
                        return string.codePointCount(0, string.length());
                    }
                };
            }
        });

        // true selects upper case; both directions use Locale.ROOT.
        functions.put("lower-case", new CaseFunction(false));
        functions.put("upper-case", new CaseFunction(true));

        functions.put("boolean", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                // boolean() builds no new expression: the argument's own boolean conversion is the
                // result.
                return arg.makeBooleanExpr();
            }
        });

        functions.put("not", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                final BooleanExpr b = arg.makeBooleanExpr();
                return new ConvertibleBooleanExpr() {
                    public boolean eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        return !b.eval(context, cx);
                    }
                };
            }
        });

        // Each call builds an expression that returns the fixed value without looking at the
        // context.
        functions.put("true", new BooleanConstant(true));
        functions.put("false", new BooleanConstant(false));

        functions.put("lang", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                final StringExpr s = arg.makeStringExpr();
                return new ConvertibleBooleanExpr() {
                    public boolean eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // lang() is decided from the context node, not from the argument, which
                        // only supplies the language to match.
                        return lang(context, s.eval(context, cx));
                    }
                };
            }
        });

        functions.put("number", new FunctionOpt1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                // number() is the argument's number conversion and nothing more.
                return arg.makeNumberExpr();
            }
        });

        functions.put("floor", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                final NumberExpr n = arg.makeNumberExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // Math.floor returns NaN, infinities and zeros unchanged.
                        return Math.floor(n.eval(context, cx));
                    }
                };
            }
        });

        functions.put("ceiling", new Function1() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            {
                final NumberExpr n = arg.makeNumberExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // Math.ceil gives -0.0 for values between -1 and 0, e.g. ceiling(-0.5).
                        return Math.ceil(n.eval(context, cx));
                    }
                };
            }
        });

        // pow, intersection and difference: the spreadsheet formulas translate their "^" operator
        // and their functions of these names to them.
        functions.put("pow", new Function2() {
            ConvertibleExpr makeCallExpr(ConvertibleExpr arg1,
                                         ConvertibleExpr arg2)
            {
                final NumberExpr x = arg1.makeNumberExpr();
                final NumberExpr y = arg2.makeNumberExpr();
                return new ConvertibleNumberExpr() {
                    public double eval(XNode context, ExprContext cx)
                        throws EvalException
                    {
                        // Math.pow: pow(2, 10) is 1024, and pow(x, 0) is 1 even when x is NaN.
                        return Math.pow(x.eval(context, cx), y.eval(context, cx));
                    }
                };
            }
        });

        // true builds intersection, false builds difference.
        functions.put("intersection", new SetFunction(true));
        functions.put("difference", new SetFunction(false));
    }

    /**
     * The nodes of the first node-set which are (intersection) or are not (difference) in the
     * second one, in document order.
     */
    private static final class SetFunction extends Function2
    {
        /**
         * true keeps the nodes of the first set that are in the second; false keeps those that are
         * not.
         */
        private final boolean intersection;

        SetFunction(boolean intersection)
        {
            this.intersection = intersection;
        }

        ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                     ConvertibleExpr arg2)
            throws ParseException
        {
            final NodeSetExpr nodes1 = arg1.makeNodeSetExpr();
            final NodeSetExpr nodes2 = arg2.makeNodeSetExpr();
            return new ConvertibleNodeSetExpr() {
                public NodeIterator eval(XNode context, ExprContext cx)
                    throws EvalException
                {
                    // The second set is gathered into a hash set first so that each membership
                    // test is a lookup; membership depends on XNode's equals and hashCode.
                    HashSet<XNode> set2 = new HashSet<XNode>();
                    NodeIterator iter = nodes2.eval(context, cx);
                    for (XNode node = iter.next(); node != null; node = iter.next()) {
                        set2.add(node);
                    }

                    ArrayList<XNode> result = new ArrayList<XNode>();
                    iter = nodes1.eval(context, cx);
                    for (XNode node = iter.next(); node != null; node = iter.next()) {
                        // One comparison serves both functions: for first set {a, b, c} and second
                        // set {b}, intersection keeps b and difference keeps a and c.
                        if (set2.contains(node) == intersection) {
                            result.add(node);
                        }
                    }
                    // The result keeps the order in which the first set's iterator yields its
                    // nodes; no sort or duplicate removal is applied here.
                    return new ArrayNodeIterator(result.toArray(new XNode[result.size()]));
                }
            };
        }
    }

    /**
     * The xml:lang of the context node (or of its nearest ancestor having
     * one) is <code>lang</code> or a sublanguage of <code>lang</code>,
     * ignoring case.
     */
    private static boolean lang(XNode node, String lang)
    {
        // A non-element context node starts the search at its parent.
        if (node.type() != XNode.Type.ELEMENT) {
            node = node.parent();
        }

        for (; node != null; node = node.parent()) {
            // Non-element ancestors carry no xml:lang and are passed over.
            if (node.type() != XNode.Type.ELEMENT) {
                continue;
            }

            String value = node.attributeValue(Name.XML_LANG);
            // The nearest xml:lang decides; once one is found, no higher ancestor is consulted.
            if (value != null) {
                // lang('en') is true for 'en', 'EN' and 'en-US' but false for 'english', because
                // the char right after the matched prefix must be '-'.
                return value.equalsIgnoreCase(lang) ||
                    (value.length() > lang.length() && 
                     value.charAt(lang.length()) == '-' &&
                     value.substring(0, lang.length()).equalsIgnoreCase(lang));
            }
        }
        // Reached when no element on the path up carries xml:lang.
        return false;
    }

    // -----------------------------------------------------------------------

    private static final class BooleanConstant extends Function0
    {
        private final boolean value;

        BooleanConstant(boolean value)
        {
            this.value = value;
        }

        ConvertibleExpr makeCallExpr()
        {
            return new ConvertibleBooleanExpr() {
                public boolean eval(XNode context, ExprContext cx)
                {
                    return value;
                }
            };
        }
    }

    private static final class StringPredicate extends Function2
    {
        /**
         * kind picks which of the two tests the built expression applies at each evaluation.
         */
        static final int CONTAINS = 0;
        static final int ENDS_WITH = 1;

        private final int kind;

        StringPredicate(int kind)
        {
            this.kind = kind;
        }

        ConvertibleExpr makeCallExpr(ConvertibleExpr arg1, 
                                     ConvertibleExpr arg2)
        {
            final StringExpr s1 = arg1.makeStringExpr();
            final StringExpr s2 = arg2.makeStringExpr();
            return new ConvertibleBooleanExpr() {
                public boolean eval(XNode context, ExprContext cx)
                    throws EvalException
                {
                    String s = s1.eval(context, cx);
                    String sub = s2.eval(context, cx);
                    // An empty second argument gives true for both, since every Java string
                    // contains and ends with "".
                    return (kind == CONTAINS) ? 
                        s.contains(sub) : s.endsWith(sub);
                }
            };
        }
    }

    private static final class CaseFunction extends Function1
    {
        private final boolean upper;

        CaseFunction(boolean upper)
        {
            this.upper = upper;
        }

        ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
        {
            final StringExpr s = arg.makeStringExpr();
            return new ConvertibleStringExpr() {
                public String eval(XNode context, ExprContext cx)
                    throws EvalException
                {
                    String string = s.eval(context, cx);
                    // Locale.ROOT keeps the mapping independent of the default locale; under a
                    // Turkish default, 'i' would upper-case to a dotted capital. The length can
                    // change, e.g. upper-case of 'ß' is 'SS'.
                    return upper ? string.toUpperCase(Locale.ROOT) :
                        string.toLowerCase(Locale.ROOT);
                }
            };
        }
    }

    /**
     * local-name(), namespace-uri(), name(): of the first node of the
     * argument (the context node by default); "" for the empty node-set and
     * for nodes without a name.
     */
    private static final class NameFunction extends FunctionOpt1
    {
        static final int LOCAL_NAME = 0;
        static final int NAMESPACE_URI = 1;
        static final int QNAME = 2;

        /**
         * One of LOCAL_NAME, NAMESPACE_URI or QNAME; any other value falls into the QNAME branch.
         */
        private final int kind;

        NameFunction(int kind)
        {
            this.kind = kind;
        }

        ConvertibleExpr makeCallExpr(ConvertibleExpr arg)
            throws ParseException
        {
            // Node-set conversion happens when the call is built, so a string or number argument
            // is rejected then.
            final NodeSetExpr nodes = arg.makeNodeSetExpr();
            return new ConvertibleStringExpr() {
                public String eval(XNode context, ExprContext cx)
                    throws EvalException
                {
                    // Only the first node of the argument is used; the rest are never read.
                    XNode node = nodes.eval(context, cx).next();
                    // An empty node-set and a node whose name() is null both lead to "".
                    Name name = (node == null) ? null : node.name();
                    if (name == null) {
                        return "";
                    }

                    switch (kind) {
                    case LOCAL_NAME:
                        return name.localPart;
                    case NAMESPACE_URI:
                        return name.namespace.uri;
                    default:
                        {
                            // A processing instruction's name is returned as its bare local part.
                            if (node.type() == XNode.Type.PROCESSING_INSTRUCTION) {
                                return name.localPart;
                            }
                            // The prefixes come from the node itself; without a map, any prefix is
                            // dropped and only the local part is returned.
                            NamespacePrefixMap prefixes = 
                                node.namespacePrefixMap();
                            if (prefixes == null) {
                                return name.localPart;
                            }
                            // The first argument is true only for attribute nodes.
                            return name.format(
                                node.type() == XNode.Type.ATTRIBUTE, prefixes);
                        }
                    }
                }
            };
        }
    }

    /**
     * id(): the elements having the IDs found in the string-value of each
     * node of a node-set argument, or in a string argument.
     */
    private static final class IdExpr extends ConvertibleNodeSetExpr
    {
        private final VariantExpr arg;

        IdExpr(ConvertibleExpr arg)
        {
            // Held as a variant so that whether the value is a node-set is decided at each
            // evaluation.
            this.arg = arg.makeVariantExpr();
        }

        public NodeIterator eval(XNode context, ExprContext cx)
            throws EvalException
        {
            Variant value = arg.eval(context, cx);
            StringBuilder ids = new StringBuilder();

            // The string-values are joined with a space after each, so IDs from different nodes
            // stay separate tokens: nodes 'a b' and 'c' give 'a b c '.
            if (value.isNodeSet()) {
                NodeIterator nodes = value.convertToNodeSet();
                for (;;) {
                    XNode node = nodes.next();
                    if (node == null) {
                        break;
                    }
                    ids.append(Converter.toString(node));
                    ids.append(' ');
                }
            } else {
                ids.append(value.convertToString());
            }

            String[] tokens = XMLText.splitList(ids.toString());
            // Sized for the case where every token matches; count tracks the matches, and IDs with
            // no element are dropped.
            XNode[] elements = new XNode[tokens.length];
            int count = 0;
            for (String token : tokens) {
                XNode element = cx.findElementWithId(context, token);
                if (element != null) {
                    elements[count++] = element;
                }
            }

            // The same element can be found more than once, e.g. by id('x x'), so the matches are
            // sorted into document order before UniqueNodeIterator.
            return new UniqueNodeIterator(NodeListSorter.sort(
                new ArrayNodeIterator(elements, 0, count), 
                new DocumentOrderComparator()));
        }
    }
}
