/*
 * Runs xed scripts, loaded from source text, against small XHTML documents built in memory, then
 * compares each result through a compact text form made by shape. The group command is driven by
 * paragraphs carrying id, container and nesting attributes in the GROUP namespace, and it runs
 * once with a test context that has its own content model and once with the default one. The other
 * tests cover the extension functions, invoke with a command class given by name, error messages
 * that carry the script location, and the identity of scripts kept by ScriptCache.
 */
package com.obdelio.xml.xed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obdelio.toxml.process.xpscript.Command;
import com.obdelio.toxml.process.xpscript.Script;
import com.obdelio.toxml.process.xpscript.ScriptCache;
import com.obdelio.toxml.process.xpscript.ScriptExprContext;
import com.obdelio.toxml.process.xpscript.ScriptLoader;
import com.obdelio.util.Console;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.NamespacePrefixMap;
import com.obdelio.xml.xpath.ExprContext;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

import org.junit.Test;

/**
 * Scripts run through the script engine with the xed commands (group, invoke) on small XHTML
 * documents.
 */
public class XedScriptTest {
    /**
     * Attributes in this namespace mark the paragraphs that group gathers; the first test shows
     * that none of them remain afterwards.
     */
    private static final Namespace GROUP =
        Namespace.get("urn:x-mlmind:namespace:group");

    /**
     * Discards every message, so running a script prints nothing during the tests.
     */
    private static final Console QUIET = new Console() {
        public void showMessage(String text, MessageType messageType) {
        }
    };

    /**
     * A context whose content model lets ul and ol hold p, and p hold ul and ol, like the
     * paste-from-Word engine's context does with the HTML model.
     */
    private static ScriptExprContext context(Document doc) {
        return new ScriptExprContext(doc) {
            // Under this model p accepts only ul and ol, and every other parent accepts only p:
            // isChildElement(ul, p) is true, isChildElement(ul, ol) is false and isChildElement(p,
            // ol) is true. This is why the first test nests the ol inside the last p.
            public boolean isChildElement(Name parentName, Name childName) {
                String parent = parentName.localPart;
                String child = childName.localPart;
                if ("p".equals(parent)) {
                    return "ul".equals(child) || "ol".equals(child);
                }
                return "p".equals(child);
            }
        };
    }

    private static Element xhtml(String localName) {
        return new Element(Name.get(Namespace.XHTML, localName));
    }

    /**
     * A null argument leaves that group attribute off, so a paragraph with all nulls belongs to no
     * group.
     */
    private static Element p(String text, String id, String container, String nesting) {
        Element p = xhtml("p");
        p.appendChild(new Text(text));
        if (id != null) {
            p.putAttribute(Name.get(GROUP, "id"), id);
        }
        if (container != null) {
            p.putAttribute(Name.get(GROUP, "container"), container);
        }
        if (nesting != null) {
            p.putAttribute(Name.get(GROUP, "nesting"), nesting);
        }
        return p;
    }

    private static Document page(Element... paragraphs) {
        Element body = xhtml("body");
        for (Element p : paragraphs) {
            body.appendChild(p);
        }
        Element html = xhtml("html");
        html.appendChild(body);
        Document doc = new Document();
        // The html element becomes the root element, which is what shape and the scripts' //p
        // paths start from.
        doc.appendChild(html);
        return doc;
    }

    /**
     * Element names, attributes (local name = value) and text, e.g. "body(p[a=b]{x},ul(p{y}))".
     */
    private static String shape(Element element) {
        StringBuilder buf = new StringBuilder(element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getType() == Node.Type.ELEMENT) {
                // The opening parenthesis comes just before the first child element, so text that
                // precedes it stays outside: a p holding "b" and then an ol prints as p{b}(ol...).
                buf.append(n == element.getFirstChildElement() ? "(" : ",");
                buf.append(shape((Element) n));
            } else if (n.getType() == Node.Type.TEXT) {
                // Only element and text children are printed; other node types leave no trace.
                buf.append('{').append(((Text) n).getText()).append('}');
            }
        }
        if (element.getFirstChildElement() != null) {
            buf.append(')');
        }
        // Attributes follow the children and are printed by local name only, with nothing between
        // them, e.g. [a=1b=2].
        if (element.getAttributeCount() > 0) {
            buf.append('[');
            for (com.obdelio.xml.doc.Attribute a : element.getAllAttributes()) {
                buf.append(a.name.localPart).append('=').append(a.value);
            }
            buf.append(']');
        }
        return buf.toString();
    }

    private static void run(String source, Document doc) throws Exception {
        // The script is parsed once and then run against the test context defined above.
        Script script = new ScriptLoader().load(source, null);
        script.run(context(doc), QUIET);
    }

    @Test
    public void groupWrapsMarkedSiblingsAndNestsDeeperGroupsInTheLastMember()
        throws Exception {
        // a and b form group L at nesting 1 with container ul, while c alone forms group M at
        // nesting 2 with the container template "ol class='n{$nesting}'". In the expected result
        // the ol sits inside b, the last member of L, and its class becomes n2 from c's nesting.
        Document doc = page(
            p("intro", null, null, null),
            p("a", "L", "ul", "1"),
            p("b", "L", null, "1"),
            p("c", "M", "ol class='n{$nesting}'", "2"),
            p("outro", null, null, "0"));

        run("group();", doc);

        // "outro" has a nesting lower than every open group, so it stays where it is; the
        // container of the nested group is numbered by its depth; no group attribute remains.
        assertEquals(
            "html(body(p{intro},ul(p{a},p{b}(ol(p{c})[class=n2])),p{outro}))",
            shape(doc.getRootElement()));
    }

    @Test
    public void groupWithTheHTMLContentModelPutsNestedListsInTheLastItem() throws Exception {
        Element a = p("a", "L", "ul", "1");
        Element b = p("b", "M", "ol", "2");
        a.setName(Name.get(Namespace.XHTML, "li"));
        b.setName(Name.get(Namespace.XHTML, "li"));
        // Only a, the first member of group L, carries a container. The failing test at the end
        // shows that a group whose first member lacks one is rejected even when a later member has
        // it.
        Document doc = page(a, b, p("c", "L", null, "1"));

        // The default context follows HTML: ul holds li, and a nested ol or a p, which ul may not
        // contain, goes into the last li.
        Script script = new ScriptLoader().load("group();", null);
        // Here the plain ScriptExprContext is used, not the test context, so the HTML content
        // model decides where the nested elements go.
        script.run(new ScriptExprContext(doc), QUIET);

        assertEquals("html(body(ul(li{a}(ol(li{b}),p{c}))))", shape(doc.getRootElement()));
    }

    @Test
    public void scriptsCallTheExtensionFunctions() throws Exception {
        Document doc = page(p("x", null, null, null));

        // Each p receives both attributes. check-id turns "#1 a" into "#__a". parse-list-value
        // reads "(xiv)" as lower-case roman 14 and "AB." as alphabetic 28 (26 for A to Z, then 2).
        // For "x", which matches no decimal number, the result 7 equals its last argument.
        // cm(2.54) and px(96) are both one inch, which gives 72.
        run("for-each //p {\n"
            + "  set-attribute('id', check-id('#1 a'));\n"
            + "  set-attribute('n', concat(parse-list-value('i', '(%1)', '(xiv)', ''), ' ',\n"
            + "    parse-list-value('a', '%1.', 'AB.', ''), ' ',\n"
            + "    parse-list-value('1', '%1.', 'x', '7'), ' ', cm(2.54), ' ', px(96)));\n"
            + "}\n", doc);

        Element p = doc.getRootElement().getFirstChildElement().getFirstChildElement();
        assertEquals("#__a", p.getAttribute(Name.get("id")));
        assertEquals("14 28 7 72 72", p.getAttribute(Name.get("n")));

        try {
            // check-id called without an argument makes run throw, and the message names the
            // function.
            run("set-attribute('id', check-id());", doc);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("check-id"));
        }
    }

    @Test
    public void groupWithoutContainerAttributeFailsWithTheActionLocation()
        throws Exception {
        Document doc = page(p("a", "L", null, "1"), p("b", "L", "ul", "1"));
        try {
            // The leading newline puts the call on the second script line, so the message starts
            // with the location ":2:".
            run("\ngroup();", doc);
            fail();
        } catch (Exception expected) {
            String message = expected.getMessage();
            assertTrue(message, message.startsWith(":2:"));
            assertTrue(message, message.contains("group"));
            assertTrue(message, message.contains("container"));
        }
    }

    /**
     * Marks its context element with the attribute given as argument.
     */
    public static final class Mark extends Command {
        /**
         * Describes the one String argument, named value, that parseArguments returns in v[0].
         */
        private static final String[] ARG_SPEC = { "value", "String", null };

        public void executeCommand(Object[] args, XNode context, ExprContext xcontext,
            NamespacePrefixMap prefixMap, Console console) {
            // The cast assumes an element context, which the for-each over //p provides.
            Object[] v = parseArguments(args, ARG_SPEC, "mark", context, xcontext, prefixMap);
            ((Element) context).putAttribute(Name.get("mark"), (String) v[0]);
        }
    }

    @Test
    public void invokeRunsTheNamedCommandWithTheRemainingArguments() throws Exception {
        Document doc = page(p("a", null, null, null), p("b", null, null, null));

        // Only the p whose text is "b" is selected; invoke creates the command named by its first
        // argument, here the binary name of this nested class, and passes it concat('seen-', .),
        // which is "seen-b". The final invoke('') completes without an error.
        run("for-each //p[. = 'b'] {\n"
            + "  invoke(\"" + Mark.class.getName() + "\", concat('seen-', .));\n"
            + "}\n"
            + "invoke('');\n", doc);

        assertEquals("html(body(p{a},p{b}[mark=seen-b]))", shape(doc.getRootElement()));

        try {
            // A class name that cannot be found makes run throw, and the message names that class.
            run("invoke('no.such.Command');", doc);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage(),
                       expected.getMessage().contains("no.such.Command"));
        }
    }

    @Test
    public void scriptCacheKeepsLoadedScriptsUntilCleared() throws Exception {
        // The file lives outside the temporary folder rule, so deleteOnExit removes it when the
        // JVM exits.
        File file = File.createTempFile("xed", ".xed");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write("group();\n".getBytes("UTF-8"));
        out.close();
        URL url = file.toURI().toURL();

        Script script = ScriptCache.load(url, null);
        // A second load of the same URL returns the very same Script object.
        assertSame(script, ScriptCache.load(url, null));

        ScriptCache.clear();
        // ScriptCache is static, and clear drops what it holds, so the next load reads the file
        // again and builds a new Script.
        assertNotSame(script, ScriptCache.load(url, null));
    }
}
