/*
 * Tests the full XPath expression parser against one document that is rebuilt before each test. It
 * covers location paths and axes, operators and type conversions, string functions, Java extension
 * functions, variables, parse errors with their source positions, and match patterns. Expressions
 * are parsed by ExprParser into typed expressions, then evaluated against a context node with a
 * fresh OutermostExprContext. The str and nodes helpers wrap that for string results and for
 * node-sets turned into arrays.
 */
package com.obdelio.xml.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixToNamespace;

import org.junit.Before;
import org.junit.Test;

public class ExprParserTest
{
    private static final Namespace NS = Namespace.get("urn:test");
    /**
     * Only prefix "t" maps to urn:test. Any other prefix gives null, so a name using it cannot be
     * resolved.
     */
    private static final PrefixToNamespace PREFIXES = new PrefixToNamespace() {
        public Namespace prefixToNamespace(String prefix)
        {
            return prefix.equals("t") ? NS : null;
        }
    };

    private Document doc;
    private Element root;
    private Element sec1;
    private Element sec2;

    /*
     * <doc>
     *   <sec id="s1"><title>One</title><para>a</para><para>b</para></sec>
     *   <!--c-->
     *   <sec xml:id="s2" n="2"><title>Two</title><para>c</para><t:x/></sec>
     * </doc>
     */
    @Before
    public void setUp()
    {
        doc = new Document();
        root = new Element(Name.get("doc"));
        doc.appendChild(root);

        sec1 = element(root, "sec");
        sec1.putAttribute(Name.get("id"), "s1");
        text(element(sec1, "title"), "One");
        text(element(sec1, "para"), "a");
        text(element(sec1, "para"), "b");

        root.appendChild(new Comment("c"));

        sec2 = element(root, "sec");
        // sec2 carries xml:id, not a plain id attribute; the id() asserts below depend on this.
        sec2.putAttribute(Name.XML_ID, "s2");
        sec2.putAttribute(Name.get("n"), "2");
        text(element(sec2, "title"), "Two");
        text(element(sec2, "para"), "c");
        sec2.appendChild(new Element(Name.get(NS, "x")));
    }

    private static Element element(Element parent, String name)
    {
        Element e = new Element(Name.get(name));
        parent.appendChild(e);
        return e;
    }

    private static void text(Element parent, String text)
    {
        parent.appendChild(new Text(text));
    }

    private static String str(String expr, XNode context)
        throws Exception
    {
        return ExprParser.parseStringExpr(expr, PREFIXES)
            .eval(context, new OutermostExprContext());
    }

    private static XNode[] nodes(String expr, XNode context)
        throws Exception
    {
        NodeIterator iter = ExprParser.parseNodeSetExpr(expr, PREFIXES)
            .eval(context, new OutermostExprContext());
        return NodeListSorter.toArray(iter);
    }

    @Test
    public void locationPaths()
        throws Exception
    {
        assertEquals("Two", str("/doc/sec[2]/title", sec1));
        assertEquals("3", str("count(//para)", doc));
        // The path is absolute, so context sec2 does not limit it. [last()] applies within each
        // parent, giving para "b" of sec1 and para "c" of sec2, and the string of the set is its
        // first node, "b".
        assertEquals("b", str("//para[last()]", sec2));
        // The parentheses apply last() to the whole set of three paras, giving "c".
        assertEquals("c", str("(//para)[last()]", doc));
        // sec[1]/title is "One"; sec/para[2] selects only para "b", since sec2 has one para.
        assertEquals("Oneb", str("concat(sec[1]/title, sec/para[2])", root));
        // Reverse axes count positions nearest first, results come in document order.
        XNode para = nodes("//para", doc)[1];
        assertEquals("a", str("preceding-sibling::*[1]", para));
        assertEquals("One", str("preceding-sibling::*[2]", para));
        XNode lastPara = nodes("//para", doc)[2];
        // From para "c", preceding::* skips the ancestor sec2 and gives title Two, para b, para a,
        // title One, sec1, counting nearest first. So [2] is "b", and [5] is sec1, whose string is
        // "Oneab".
        assertEquals("b", str("preceding::*[2]", lastPara));
        assertEquals("Oneab", str("preceding::*[5]", lastPara));
        assertEquals(5, nodes("preceding::*", lastPara).length);
        assertEquals("sec", str("name(ancestor::*[1])", para));
        // The two ancestors are sec1 and root, and the array lists root first because it is in
        // document order.
        assertEquals(2, nodes("ancestor::*", para).length);
        assertEquals(root, nodes("ancestor::*", para)[0]);
        // Union is in document order without duplicates.
        XNode[] u = nodes("//title | //sec | //title", doc);
        // Two titles and two secs give four nodes; the repeated //title adds nothing. The order is
        // sec1, its title, sec2, its title.
        assertEquals(4, u.length);
        assertEquals(sec1, u[0]);
        assertEquals(sec2, u[2]);
        assertEquals("c", str("following::comment()", sec1));
        // From the second para, only para "c" in sec2 follows.
        assertEquals("1", str("count(following::para)", para));
        assertEquals("x", str("local-name(//t:*)", doc));
        assertEquals("urn:test", str("namespace-uri(//t:x)", doc));
        assertEquals("2", str("sec[@n]/@n", root));
        // Without a document type, only xml:id attributes are IDs.
        assertEquals("Two", str("id('s1 s2 s2')/title", doc));
        // A node-set argument is split per attribute value: "s1", "s2" and "2". Only "s2" names an
        // element.
        assertEquals("1", str("count(id(//@*))", doc));
    }

    @Test
    public void operatorsAndConversions()
        throws Exception
    {
        assertEquals("true", str("//para = 'c'", doc));
        // Comparison with a node-set holds if any node passes, so both = and != are true here.
        assertEquals("true", str("//para != 'c'", doc));
        assertEquals("false", str("//para = 'd'", doc));
        assertEquals("true", str("sec/@n = 2", root));
        assertEquals("true", str("1 < '2' and not(2 <= '1')", doc));
        assertEquals("true", str("true() = 5", doc));
        assertEquals("false", str("true() < 1", doc));
        assertEquals("0.5", str("1 div 2", doc));
        // The result takes the sign of the dividend: -5 mod 2 is -1.
        assertEquals("-1", str("-5 mod 2", doc));
        assertEquals("NaN", str("number('x') + 1", doc));
        assertEquals("Infinity", str("1 div 0", doc));
        // Halves round up, so 2.5 gives 3.
        assertEquals("3", str("round(2.5)", doc));
        assertEquals("6", str("2*3", doc));
        // The only n attribute is "2", so the sum is 2 and times 6 gives 12.
        assertEquals("12", str("sum(//@n) * 6", doc));
        assertEquals(0.1 + 0.2, Converter.toNumber(Converter.toString(0.1 + 0.2)), 0);
        assertEquals(Double.NaN, Converter.toNumber("1e3"), 0);
        assertEquals(-12.5, Converter.toNumber(" -12.5 "), 0);
    }

    @Test
    public void stringFunctions()
        throws Exception
    {
        // a maps to A and b to B; r has no counterpart and is removed, so "bar" gives "BA".
        assertEquals("BA", str("translate('bar', 'abr', 'AB')", doc));
        assertEquals("a b", str("normalize-space('  a \n b ')", doc));
        assertEquals("12", str("substring-before('12:30', ':')", doc));
        assertEquals("30", str("substring-after('12:30', ':')", doc));
        // Characters are taken at positions p with round(1.5)=2 ≤ p < 2+round(2.6)=5, so positions
        // 2 to 4 give "234".
        assertEquals("234", str("substring('12345', 1.5, 2.6)", doc));
        assertEquals("true", str("contains('abc', 'b') and starts-with('abc', 'ab')", doc));
        // The string value of sec1 joins its descendant texts, "One"+"a"+"b", which is 5
        // characters.
        assertEquals("5", str("string-length(sec[1])", root));
        assertEquals("One", str("string()", nodes("//title", doc)[0]));
    }

    @Test
    public void extensionFunctionsWithPrimitiveOverloads()
        throws Exception
    {
        PrefixToNamespace java = new PrefixToNamespace() {
            public Namespace prefixToNamespace(String prefix)
            {
                // The m prefix names java.lang.Math, and every other prefix names
                // java.math.BigDecimal.
                return prefix.equals("m") ? Namespace.get("java:java.lang.Math")
                    : Namespace.get("java:java.math.BigDecimal");
            }
        };
        // XPath numbers reach Java as Double: the double overload is the one that matches.
        assertEquals("2.5", ExprParser.parseStringExpr("m:max(1, 2.5)", java)
                     .eval(doc, new OutermostExprContext()));
        assertEquals("3", ExprParser.parseStringExpr("m:abs(-3)", java)
                     .eval(doc, new OutermostExprContext()));
        assertEquals("2.5", ExprParser.parseStringExpr("b:new(2.5)", java)
                     .eval(doc, new OutermostExprContext()));
    }

    @Test
    public void variablesAndPositions()
        throws Exception
    {
        // The wrapper keeps the evaluated nodes so that the variable can be read several times.
        final Variant paras = new PermanentNodeSetVariant(
            ExprParser.parseNodeSetExpr("//para", null).eval(doc, new OutermostExprContext()));
        ExprContext cx = new OutermostExprContext() {
            public Variant getVariableValue(Name name, XNode node)
            {
                // Only a variable with local name p has a value; $q gets null, and evaluating it
                // throws EvalException.
                return name.localPart.equals("p") ? paras : null;
            }
        };

        // A permanent node-set can be read by each reference.
        assertEquals(3.0, ExprParser.parseNumberExpr("count($p) * count($p[. != 'a']) div 2", null)
                     .eval(doc, cx), 0);
        assertEquals("c", ExprParser.parseStringExpr("$p[position() = last()]", null).eval(doc, cx));

        try {
            ExprParser.parseStringExpr("$q", null).eval(doc, cx);
            fail();
        } catch (EvalException expected) {
        }
    }

    @Test
    public void parseErrors()
    {
        // The expressions fail for these reasons: unclosed call, unknown function, unclosed
        // predicate, missing operand, unterminated literal, prefix with no resolver, count on a
        // string, missing node test, and unknown axis.
        String[] bad = { "foo(", "unknown-function()", "//para[", "1 +", "'abc",
                         "p:x", "count('a')", "child::", "bogus::x" };
        for (String expr : bad) {
            try {
                ExprParser.parseVariantExpr(expr, null);
                fail(expr);
            } catch (ParseException expected) {
            }
        }

        // The parser stops before an illegal character and after an unexpected token.
        ExprParser parser = new ExprParser("x $a + 1 { y", 2, 10, null);
        try {
            parser.parseVariantExpr();
            fail();
        } catch (IllegalCharacterException expected) {
            assertEquals(9, parser.getSourceFirst());
        } catch (ParseException e) {
            fail(e.toString());
        }

        // The stray ')' at index 14 is the unexpected token, and the reported position 15 lies
        // just past it.
        parser = new ExprParser("concat($a, 1) ) z", 0, 17, null);
        try {
            parser.parseVariantExpr();
            fail();
        } catch (UnexpectedTokenException expected) {
            assertEquals(15, parser.getSourceFirst());
        } catch (ParseException e) {
            fail(e.toString());
        }
    }

    @Test
    public void patterns()
        throws Exception
    {
        ExprContext cx = new OutermostExprContext();
        XNode[] paras = nodes("//para", doc);
        XNode id = nodes("//@id", doc)[0];

        assertTrue(ExprParser.parsePattern("sec/para", null).matches(paras[0], cx));
        assertTrue(ExprParser.parsePattern("/doc//para", null).matches(paras[2], cx));
        // /para needs para to be a child of the document node, which it is not.
        assertFalse(ExprParser.parsePattern("/para", null).matches(paras[0], cx));
        assertTrue(ExprParser.parsePattern("para[2]", null).matches(paras[1], cx));
        // paras[2] is the first para inside sec2, so it has position 1, not 2.
        assertFalse(ExprParser.parsePattern("para[2]", null).matches(paras[2], cx));
        assertTrue(ExprParser.parsePattern("sec[@n='2']/para | title", null).matches(paras[2], cx));
        assertTrue(ExprParser.parsePattern("@id", null).matches(id, cx));
        // * matches only elements, never attributes.
        assertFalse(ExprParser.parsePattern("*", null).matches(id, cx));
        assertTrue(ExprParser.parsePattern("id('s2')/title", null)
                   .matches(nodes("//title", doc)[1], cx));
        // "/" matches the document node itself.
        assertTrue(ExprParser.parsePattern("/", null).matches(doc, cx));
        assertTrue(ExprParser.parsePattern("t:x", PREFIXES).matches(nodes("//t:x", doc)[0], cx));
    }
}
