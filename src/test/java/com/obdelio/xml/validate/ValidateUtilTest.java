/*
 * Checks the validation helpers against small element trees built in memory: content-type guessing
 * from an element's children, attribute lookup that climbs from an element to its ancestors and
 * consults a default-value callback, ID collection and lookup on AnyDocumentType, and generation
 * of unique IDs. Each test builds its own tree with the element helper, so no state is shared
 * between tests.
 */
package com.obdelio.xml.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.name.Name;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ValidateUtilTest
{
    /**
     * Shorthand for a new Element whose name comes from Name.get, used to build every tree in
     * these tests.
     */
    private static Element element(String name)
    {
        return new Element(Name.get(name));
    }

    @Test
    public void guessContentTypeFollowsActualChildren()
    {
        // The same element grows step by step, so each assertion sees all children appended so
        // far: a lone comment gives EMPTY, whitespace-only text gives DATA, an element child then
        // gives ELEMENT_ONLY even with that whitespace present, and non-blank text gives MIXED2.
        Element e = element("e");
        e.appendChild(new Comment("c"));
        assertEquals(ContentType.EMPTY, ContentTypeUtil.guessContentType(e));

        e.appendChild(new Text("  "));
        assertEquals(ContentType.DATA, ContentTypeUtil.guessContentType(e));

        e.appendChild(element("child"));
        assertEquals(ContentType.ELEMENT_ONLY,
                     ContentTypeUtil.guessContentType(e));

        e.appendChild(new Text("word"));
        assertEquals(ContentType.MIXED2, ContentTypeUtil.guessContentType(e));
    }

    @Test
    public void lookupAttributeTriesNamesOnEachElementBeforeItsParent()
    {
        Element parent = element("p");
        parent.putAttribute(Name.XML_LANG, "fr");
        Element child = element("c");
        child.putAttribute(Name.LANG, "en");
        parent.appendChild(child);

        Name[] names = { Name.XML_LANG, Name.LANG };
        // The child has only LANG while the list puts XML_LANG first; getting "en" rather than the
        // parent's "fr" shows every name is tried on one element before moving up.
        assertEquals("en", AttributeUtil.lookupAttribute(child, names, null));
        assertEquals("fr", AttributeUtil.lookupAttribute(parent, names, null));
        // Neither element carries XML_SPACE and no default callback is given, so the lookup ends
        // with null.
        assertNull(AttributeUtil.lookupAttribute(child, Name.XML_SPACE, null));

        // The default value is asked for, element by element.
        AttributeDefaultValue preserveOnP = new AttributeDefaultValue() {
                public String getAttributeDefaultValue(Element e, Name n) {
                    return "p".equals(e.getLocalName()) ? "preserve" : null;
                }
            };
        // The callback returns null for the child "c" and "preserve" for "p", so the value comes
        // from the parent's default.
        assertEquals("preserve", AttributeUtil.lookupAttribute(
                         child, Name.XML_SPACE, preserveOnP));
        // Unlike lookupAttribute, getAttribute stays on the child, whose callback result is null.
        assertNull(AttributeUtil.getAttribute(child, Name.XML_SPACE,
                                              preserveOnP));
    }

    @Test
    public void anyDocumentTypeCollectsXMLIds()
    {
        Element root = element("root");
        Element a = element("a");
        a.putAttribute(Name.XML_ID, " x ");
        Element b = element("b");
        b.putAttribute(Name.XML_ID, "x");
        Element c = element("c");
        c.putAttribute(Name.XML_ID, "y");
        root.appendChild(a);
        root.appendChild(b);
        a.appendChild(c);

        // The pre-seeded "stale" entry is absent afterwards, since the size is 2 with only keys
        // "x" and "y".
        Map<String, IdEntry> ids = new HashMap<String, IdEntry>();
        ids.put("stale", new IdEntry("stale", root));
        AnyDocumentType.INSTANCE.collectIds(root, ids);

        // " x " and "x" fall under one key, so values are trimmed before keying; a comes first,
        // and the nested c is collected too.
        assertEquals(2, ids.size());
        assertEquals(2, ids.get("x").elements.length);
        assertTrue(ids.get("x").elements[0] == a);
        assertTrue(ids.get("y").elements[0] == c);

        // With true, only a is returned although a and b share the id; with false and an unknown
        // id the result is null.
        Element[] found =
            AnyDocumentType.INSTANCE.findElementById(root, "x", true);
        assertEquals(1, found.length);
        assertTrue(found[0] == a);
        assertNull(AnyDocumentType.INSTANCE.findElementById(root, "z", false));
    }

    @Test
    public void generatedIdsAreUniqueNCNames()
    {
        String id1 = DocumentTypeUtil.generateUniqueId();
        String id2 = DocumentTypeUtil.generateUniqueId();
        // Each generated id must be an NCName, and two calls must give different values.
        assertTrue(XMLText.isNCName(id1));
        assertNotEquals(id1, id2);
    }
}
