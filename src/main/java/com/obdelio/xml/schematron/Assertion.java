package com.obdelio.xml.schematron;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.XNode;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DiagnosticImpl;
import com.obdelio.xml.xpath.BooleanExpr;
import com.obdelio.xml.xpath.EvalException;
import com.obdelio.xml.xpath.StringExpr;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;

/**
 * An <tt>assert</tt> (reported when its test is false) or a
 * <tt>report</tt> (reported when its test is true) of a rule.
 */
final class Assertion
{
    /**
     * A part of a message which is computed: a <tt>value-of</tt> or a
     * <tt>name</tt> element.
     */
    public static final class MessageExpr
    {
        /**
         * <tt>value-of</tt> or <tt>name</tt>.
         */
        public final String elementName;

        /**
         * The select attribute of a <tt>value-of</tt>, the path attribute
         * of a <tt>name</tt> (null when absent).
         */
        public final String source;

        public final StringExpr expr;

        public MessageExpr(String elementName, String source, StringExpr expr)
        {
            this.elementName = elementName;
            this.source = source;
            this.expr = expr;
        }
    }

    public final boolean isReport;
    public final String id;
    public final String role;

    public final BooleanExpr test;
    public final String testString;

    /**
     * Strings (whitespace compressed) and MessageExprs.
     */
    public final Object[] message;

    public Assertion(boolean isReport, String id, String role,
                     BooleanExpr test, String testString, Object[] message)
    {
        this.isReport = isReport;
        this.id = id;
        this.role = role;
        this.test = test;
        this.testString = testString;
        this.message = message;
    }

    /**
     * Evaluates the test with <code>node</code> as the context node and
     * adds a Diagnostic to <code>diagnostics</code> when an assert fails or
     * a report succeeds. The severity is a semantic warning when the role
     * is <tt>warning</tt>, <tt>warn</tt>, <tt>info</tt> or
     * <tt>information</tt>, a semantic error otherwise.
     */
    public void check(XNode node, ValidateExprContext context, 
                      ArrayList<Diagnostic> diagnostics)
        throws EvalException
    {
        // Returns when there is nothing to report: an assert whose test is true, or a report whose
        // test is false.
        if (test.eval(node, context) != isReport) {
            return;
        }

        StringBuilder buffer = new StringBuilder();
        for (Object part : message) {
            if (part instanceof String) {
                buffer.append((String) part);
            } else {
                // An EvalException from a message expression propagates, and no diagnostic is
                // added.
                buffer.append(((MessageExpr) part).expr.eval(node, context));
            }
        }
        // Whitespace is collapsed after the computed parts are inserted. A message that ends up
        // empty falls back to a generic text built from the test string.
        String text = XMLText.collapseWhiteSpace(buffer.toString());
        if (text.length() == 0) {
            text = Msg.msg(isReport ? "reportSucceeded" : "assertFailed", 
                           testString);
        }

        Diagnostic.Severity severity = Diagnostic.Severity.SEMANTIC_ERROR;
        // Roles are compared case-sensitively; a null or any other role gives a semantic error.
        if ("warning".equals(role) || "warn".equals(role) ||
            "info".equals(role) || "information".equals(role)) {
            severity = Diagnostic.Severity.SEMANTIC_WARNING;
        }

        diagnostics.add(new DiagnosticImpl(getElement(node), text, severity));
    }

    /**
     * Returns the element which best represents <code>node</code>: the
     * node itself, the element of an attribute, the parent element of a
     * text, the root element for the document node.
     */
    private static Element getElement(XNode node)
    {
        // Climbs parents until an element is reached. A document node yields its root element
        // instead.
        while (node.type() != XNode.Type.ELEMENT) {
            if (node.type() == XNode.Type.DOCUMENT) {
                return ((Document) node).getRootElement();
            }
            node = node.parent();
        }
        return (Element) node;
    }

    public void writeXML(Writer out, int indent)
        throws IOException
    {
        String elementName = isReport ? "sch:report" : "sch:assert";

        KeySpec.writeIndent(out, indent);
        out.write('<');
        out.write(elementName);
        if (id != null) {
            out.write(" id=");
            out.write(XMLText.quoteXML(id));
        }
        if (role != null) {
            out.write(" role=");
            out.write(XMLText.quoteXML(role));
        }
        out.write(" test=");
        out.write(XMLText.quoteXML(testString));
        out.write('>');

        for (Object part : message) {
            if (part instanceof String) {
                // Text parts are escaped and attribute values quoted, so the written message
                // matches the loaded one.
                out.write(XMLText.escapeXML((String) part));
            } else {
                MessageExpr expr = (MessageExpr) part;
                out.write("<sch:");
                out.write(expr.elementName);
                if (expr.source != null) {
                    // Only value-of gets select; any other message element, that is name, gets
                    // path.
                    out.write(Constants.VALUE_OF.equals(expr.elementName) ?
                              " select=" : " path=");
                    out.write(XMLText.quoteXML(expr.source));
                }
                out.write("/>");
            }
        }

        out.write("</");
        out.write(elementName);
        out.write(">\n");
    }
}
