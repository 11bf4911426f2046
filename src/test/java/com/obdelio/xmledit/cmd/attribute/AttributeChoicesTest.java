/*
 * Tests where the values proposed for an attribute come from: a SetAttribute.List computed from
 * the document by XPath or given as fixed items, the registered extension chosen for an element
 * and configuration, and the list of IDs in a document. Extensions are kept in a static registry
 * in SetAttribute, so tearDown empties it after each test.
 */
package com.obdelio.xmledit.cmd.attribute;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.xpath.ExprParser;
import com.obdelio.xmledit.cmd.attribute.SetAttribute.Extension;
import com.obdelio.xmledit.cmd.attribute.SetAttribute.ListItem;
import com.obdelio.xmledit.view.DocumentViews;

import org.junit.After;
import org.junit.Test;

/**
 * The values proposed for an attribute: lists computed by XPath from the
 * document, the extension chosen for an element, the IDs of a document.
 */
public class AttributeChoicesTest
{
    private static final Name TYPE = Name.get("type");

    @After
    public void tearDown()
    {
        // Without this, extensions registered in one test would still be picked by getExtension in
        // the tests that follow.
        SetAttribute.unregisterAllExtensions();
    }

    private static Document load(String xml)
        throws Exception
    {
        // The URL becomes the document's source URL, which the ID test finds again in each item's
        // location.
        return DocumentViews.load(xml, "file:/tmp/choices.xml");
    }

    /**
     * Prints each item as [value|description], with a missing description printed as "null".
     */
    private static String format(ListItem[] items)
    {
        StringBuilder b = new StringBuilder();
        for (ListItem item : items) {
            b.append('[').append(item.value).append('|')
             .append(item.description).append(']');
        }
        return b.toString();
    }

    @Test
    public void xpathListGivesTrimmedUniqueSortedValues()
        throws Exception
    {
        Document doc = load(
            "<doc><def k=' b '><t>Bee</t></def><def k='a'><t> </t></def>" +
            "<def k='b'><t>second b</t></def><def k='  '><t>blank</t></def>" +
            "<def k='C'/><use/></doc>");
        // Index 5 is the sixth child element, use, after the five def elements.
        Element use = doc.getRootElement().getChildElement(5);

        // Each expression is passed together with its source text. Traced: " b " is trimmed to "b"
        // and keeps "Bee", "a" has a blank description and gets null, the later "b" is dropped
        // together with "second b", the blank "  " is dropped, and "C" has no t, so its
        // description is null.
        SetAttribute.List list = new SetAttribute.List(
            ExprParser.parseNodeSetExpr("//def", null), "//def",
            ExprParser.parseStringExpr("@k", null), "@k",
            ExprParser.parseStringExpr("t", null), "t",
            false, false, false);

        // Values are trimmed, blank ones dropped, the first of equal values
        // kept (with its description), blank descriptions dropped; sorted
        // by code unit ("C" before "a").
        assertEquals("[C|null][a|null][b|Bee]", format(list.listItems(use)));

        // Computed anew from the current document.
        doc.getRootElement().getChildElement(4).putAttribute(
            Name.get("k"), "d");
        assertEquals("[a|null][b|Bee][d|null]", format(list.listItems(use)));

        // Multiple values imply that any value and whitespace are allowed.
        SetAttribute.List fixed = new SetAttribute.List(
            new ListItem[] { new ListItem("y", "1"), new ListItem("x", null),
                             new ListItem("y", "2") },
            false, false, true);
        // Of the two "y" items only the first is kept, with description "1".
        assertEquals("[x|null][y|1]", format(fixed.listItems(use)));
        assertTrue(fixed.allowAnyValue());
        assertTrue(fixed.allowWhitespace());
        assertFalse(list.allowAnyValue());
    }

    @Test
    public void latestMatchingExtensionForTheConfigurationWins()
        throws Exception
    {
        Document doc = load("<doc><p type='x'/><q/></doc>");
        Element p = doc.getRootElement().getChildElement(0);
        Element q = doc.getRootElement().getChildElement(1);

        Extension any = new Extension(TYPE, null, "*", Name.ANY_NAME,
                                      null, null);
        Extension forP = new Extension(TYPE, null, "p", Name.get("p"),
                                       null, null);
        Extension pattern = new Extension(
            TYPE, ExprParser.parsePattern("doc/*[@type]", null),
            "doc/*[@type]", null, null, null);
        Extension other = new Extension(TYPE, null, "q", Name.get("q"),
                                        null, null);
        other.setConfigurationName("Other");

        // Registration order is forP, any, pattern, other. For p, forP, any and pattern all match,
        // and pattern, registered latest, is the one returned. For q, other belongs to the
        // configuration "Other", so only any applies, and no extension exists for the attribute
        // id.
        SetAttribute.registerExtension(forP);
        SetAttribute.registerExtension(any);
        SetAttribute.registerExtension(pattern);
        SetAttribute.registerExtension(other);

        assertSame(pattern, SetAttribute.getExtension(p, TYPE));
        // Another configuration's extension does not apply.
        assertSame(any, SetAttribute.getExtension(q, TYPE));
        assertNull(SetAttribute.getExtension(q, Name.get("id")));

        doc.putProperty(Constants.CONFIGURATION_NAME_PROPERTY, "Other");
        // Once the document's configuration name is "Other", the extension of that configuration
        // applies to q.
        assertSame(other, SetAttribute.getExtension(q, TYPE));

        // Registering an equal extension again moves it last: it wins.
        SetAttribute.registerExtension(
            new Extension(TYPE, null, "p", Name.get("p"), null, null));
        // The new extension is equal to forP but is a different instance, which shows that the
        // newly registered object is the one returned.
        assertEquals(forP, SetAttribute.getExtension(p, TYPE));
        assertNotSame(forP, SetAttribute.getExtension(p, TYPE));
    }

    @Test
    public void idChoicesListTheIdsOfTheDocument()
        throws Exception
    {
        // Without a schema, xml:id is the only ID attribute.
        Document doc = load(
            "<doc><sec xml:id='s2'><title>Two</title></sec><p id='no'/>" +
            "<sec xml:id='s1'><title>One</title></sec></doc>");
        // The p's id attribute is not an ID here. The items are sorted by value, so s1 comes
        // before s2, and each description is the element name in angle brackets followed by its
        // title text.
        ListItem[] items = IDChoicesFactory.collectItems(doc, null);
        assertEquals("[s1|<sec> One][s2|<sec> Two]", format(items));
        assertEquals(doc.getSourceURL(), items[0].location);
    }
}
