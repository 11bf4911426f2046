/*
 * Loads one DocBook assembly from a string and exercises what the Assembly commands rely on
 * without their dialogs. It covers ResourceInfo lookup and ID creation, EditRelationship
 * converting a relationship element to a Relationship and back, and EditModule applying an
 * EditModuleDialog.Info to a module element. Each test reloads the document, so edits made in one
 * test do not reach another. Element and attribute names come from the implemented Constants
 * interface.
 */
package com.obdelio.xmleditext.assembly;

import static org.junit.Assert.*;

import com.obdelio.assembly.Instance;
import com.obdelio.assembly.Linking;
import com.obdelio.assembly.Relationship;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.ElementEditor;

import java.io.StringReader;
import java.net.URL;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * What the Assembly menu's commands rest on, without their dialogs: the resources of an assembly,
 * the relationship read from and written back to its element, and a module edited from the result
 * of EditModuleDialog.
 */
public class AssemblyEditTest implements Constants
{
    /**
     * xml:base "topics/" on resources makes hrefs resolve under file:/tmp/asm/topics/. The three
     * resources cover one with an href, one without xml:id and one inline. The association holds a
     * double space, and the third instance has no linkend.
     */
    private static final String ASSEMBLY =
        "<assembly xmlns='http://docbook.org/ns/docbook' version='5.1'>" +
        "<resources xml:base='topics/'>" +
        "<resource xml:id='intro' href='intro.xml'/>" +
        "<resource href='noid.xml'/>" +
        "<resource xml:id='inline'><para>Inline</para></resource>" +
        "</resources>" +
        "<structure xml:id='guide' defaultformat='html'>" +
        "<module resourceref='intro' contentonly='true' renderas='chapter'/>" +
        "</structure>" +
        "<relationships><relationship type='seealso' xml:id='r1'>" +
        "<info><title>T</title></info><association>See  also</association>" +
        "<instance linkend='intro'/><instance linkend='guide' linking='targetonly'/>" +
        "<instance linking='none'/>" +
        "</relationship></relationships></assembly>";

    private static Document load() throws Exception
    {
        InputSource source = new InputSource(new StringReader(ASSEMBLY));
        // The system ID gives the document its URL; xml:base and hrefs resolve against it, and an
        // inline resource reports it as its own URL.
        source.setSystemId("file:/tmp/asm/book.xml");
        return new DocumentLoader().load(source);
    }

    /**
     * Depth-first, pre-order search that returns the first element whose name is the given Name,
     * or null if there is none. Names are compared by identity with ==.
     */
    private static Element find(Element element, Name name)
    {
        if (element.getName() == name) {
            return element;
        }
        for (Element child : element.getChildElements()) {
            Element found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void resourcesAreFoundAndNewIdsSuggested() throws Exception
    {
        Document doc = load();

        // A resource without xml:id is ignored; an inline one is at the document's URL.
        ResourceInfo[] all = ResourceInfo.getAll(doc);
        assertEquals(2, all.length);
        assertEquals("intro", all[0].id);
        assertEquals("file:/tmp/asm/topics/intro.xml", all[0].url.toExternalForm());
        assertEquals("file:/tmp/asm/book.xml", all[1].url.toExternalForm());

        assertEquals(all[0].url, ResourceInfo.find("intro", doc).url);
        // "guide" is the xml:id of a structure, not of a resource, so find returns null.
        assertNull(ResourceInfo.find("guide", doc));
        assertEquals("intro",
            ResourceInfo.find(new URL("file:/tmp/asm/topics/intro.xml"), doc).id);

        // Taken IDs (of any element) get a counter; non-NCName characters become '_'.
        assertEquals("intro_2", ResourceInfo.createId(new URL("file:/x/intro.xml"), doc));
        // "guide" is taken by the structure element, not a resource, and still gets a counter.
        assertEquals("guide_2", ResourceInfo.createId(new URL("file:/x/guide.dbk"), doc));
        // %20 decodes to a space, giving "1 part". The space becomes '_', giving "1_part", and an
        // NCName cannot start with a digit, so a '_' is prefixed: "_1_part".
        assertEquals("_1_part", ResourceInfo.createId(new URL("file:/x/1%20part.xml"), doc));
    }

    @Test
    public void relationshipIsReadAndWrittenBack() throws Exception
    {
        Element old = find(load().getRootElement(), RELATIONSHIP_ELEM);

        // An instance without linkend is dropped.
        Relationship r = EditRelationship.toRelationship(old);
        assertEquals("seealso", r.type);
        // The double space of "See  also" is collapsed to one.
        assertEquals("See also", r.association);
        // Of the three instances, the one with linking="none" and no linkend is left out, so two
        // remain.
        assertEquals(2, r.instances.length);
        assertEquals("intro", r.instances[0].resourceId);
        // An instance without a linking attribute gives a null linking.
        assertNull(r.instances[0].linking);
        assertEquals(Linking.TARGET_ONLY, r.instances[1].linking);

        // As RelationshipEditor returns it: reordered, linking changed, association emptied.
        r.association = "";
        r.instances = new Instance[] {
            new Instance(Linking.SOURCE_ONLY, "guide"), new Instance(null, "intro")
        };
        // toElement reuses old. It keeps its xml:id, type and info child, writes the instances in
        // their new order and writes no association element for the empty association: info plus
        // two instances makes three children.
        Element e = EditRelationship.toElement(r, old);
        assertEquals("r1", e.getAttribute(Name.XML_ID));
        assertEquals("seealso", e.getAttribute(TYPE_ATTR));
        Element[] children = e.getChildElements();
        assertEquals(3, children.length);
        assertEquals(INFO_ELEM, children[0].getName());
        assertEquals("guide", children[1].getAttribute(LINKEND_ATTR));
        assertEquals("sourceonly", children[1].getAttribute(LINKING_ATTR));
        // A null linking writes no linking attribute.
        assertFalse(children[2].hasAttribute(LINKING_ATTR));

        // Adding: a new element, no type.
        r.type = null;
        r.association = "Next";
        // With no old element a new one is built. Its children are the association ("Next")
        // followed by the two instances.
        e = EditRelationship.toElement(r, null);
        assertFalse(e.hasAttribute(TYPE_ATTR));
        assertEquals("Next", e.getChildElement(0).getText());
        assertEquals(3, e.getChildElementCount());
    }

    @Test
    public void moduleEditDeclaresTheNewResource() throws Exception
    {
        Document doc = load();
        Element module = find(doc.getRootElement(), MODULE_ELEM);

        // fromElement reads resourceref and contentonly="true" into the Info fields.
        EditModuleDialog.Info info = EditModuleDialog.Info.fromElement(module);
        assertEquals("intro", info.resourceRef);
        assertTrue(info.contentOnly);

        // A non-null newResourceURL makes applyInfo also declare a resource with the id given in
        // resourceRef, here "new".
        info.newResourceURL = new URL("file:/tmp/asm/topics/sub/new.xml");
        info.resourceRef = "new";
        info.contentOnly = false;
        info.omitTitles = true;
        info.renderAs = null;
        assertTrue(EditModule.applyInfo(module, info, new ElementEditor()));

        // The href is relative to the base URL of the resources element.
        ResourceInfo declared = ResourceInfo.find("new", doc);
        assertEquals("file:/tmp/asm/topics/sub/new.xml", declared.url.toExternalForm());
        // The resources base is file:/tmp/asm/topics/, so file:/tmp/asm/topics/sub/new.xml is
        // written as "sub/new.xml" on the resource appended last.
        assertEquals("sub/new.xml", find(doc.getRootElement(), RESOURCES_ELEM)
                     .getLastChildElement().getAttribute(HREF_ATTR));

        assertEquals("new", module.getAttribute(RESOURCEREF_ATTR));
        assertEquals("true", module.getAttribute(OMITTITLES_ATTR));
        // contentOnly false and a null renderAs remove their attributes, while omitTitles true
        // writes "true".
        assertFalse(module.hasAttribute(CONTENTONLY_ATTR));
        assertFalse(module.hasAttribute(RENDERAS_ATTR));

        // Nothing to change.
        info.newResourceURL = null;
        // The same Info applied again with no new resource changes nothing, so applyInfo returns
        // false.
        assertFalse(EditModule.applyInfo(module, info, new ElementEditor()));
    }
}
