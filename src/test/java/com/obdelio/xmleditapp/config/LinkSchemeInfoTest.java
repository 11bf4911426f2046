/*
 * Tests how a configuration's linkScheme element is loaded into a LinkScheme and saved back. The
 * load helper wraps the given markup in a configuration element of the configuration namespace and
 * loads it with the caller's Loader. It returns the resulting scheme, or null when the loader
 * returns no configuration. The tests then read that loader's errors after each load and inspect
 * the scheme's anchor and link specs directly.
 */
package com.obdelio.xmleditapp.config;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.link.BasicLinkScheme;
import com.obdelio.xmleditapp.cmd.link.LinkScheme;

import org.junit.Test;

/**
 * The linkScheme element of a configuration: a scheme of anchors and links, or a class; the
 * scheme is saved back as it was written.
 */
public class LinkSchemeInfoTest
{
    /**
     * The configuration namespace; the element the scheme is saved into uses the same URI.
     */
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    private static LinkScheme load(Loader loader, String linkScheme)
        throws Exception
    {
        Configuration conf = loader.load(
            "<configuration name='Links' xmlns='" + NS + "'>" + linkScheme +
            "</configuration>");
        // A failed load gives null; otherwise the linkScheme entry is cast to LinkSchemeInfo to
        // reach its scheme.
        return (conf == null) ? null :
            ((LinkSchemeInfo) conf.get("linkScheme")).getLinkScheme();
    }

    @Test
    public void schemeOfAnchorsAndLinks()
        throws Exception
    {
        Loader loader = new Loader();
        BasicLinkScheme scheme = (BasicLinkScheme) load(loader,
            "<linkScheme><scheme name='Memo'>" +
            "<anchor attribute='id' value='$anchor' />" +
            "<link element='ref' attribute='target' value='$anchor' />" +
            "</scheme></linkScheme>");
        assertEquals(0, loader.getErrors().length);
        assertEquals("Memo", scheme.getName());
        // Names without a prefix are in no namespace, as elsewhere in a configuration.
        assertSame(Name.get("ref"), scheme.linkSpecs[0].elementName);
        // The first anchor spec holds the value $anchor exactly as written, with no substitution
        // at load time.
        assertEquals("$anchor", scheme.anchorSpecs[0].attributeValues[0]);

        Element saved = new Element(Name.get(NS, "configuration"));
        // Saving into an empty configuration element adds linkScheme and then scheme, whose
        // children follow the loaded order, so the link is the scheme's second child.
        assertTrue(new LinkSchemeInfo(scheme).save(null, saved));
        Element link = saved.getChildElement(0).getChildElement(0).getChildElement(1);
        assertEquals("link", link.getLocalName());
        assertEquals("ref", link.getAttribute(Name.get("element")));
        assertEquals("target", link.getAttribute(Name.get("attribute")));

        // The same loader is reused here; a class element names an implementation class, and an
        // instance of that class is returned instead of a BasicLinkScheme.
        assertTrue(load(loader, "<linkScheme><class>" +
                        "com.obdelio.xmleditext.docbook.DB5LinkScheme</class></linkScheme>")
                   instanceof com.obdelio.xmleditext.docbook.DB5LinkScheme);
    }

    @Test
    public void badSchemesGiveLoadErrors()
        throws Exception
    {
        Loader loader = new Loader();

        // A scheme needs anchors and links; $anchor stands once in each.
        assertNull(load(loader, "<linkScheme><scheme name='x'>" +
                        "<anchor attribute='id' value='$anchor' /></scheme></linkScheme>"));
        // The anchor is there but no link is, so this load fails with exactly one error.
        assertEquals(1, loader.getErrors().length);
        // The anchor's value here is the literal id, so $anchor appears in the link only.
        assertNull(load(loader, "<linkScheme><scheme name='x'>" +
                        "<anchor attribute='id' value='id' />" +
                        "<link element='ref' attribute='target' value='$anchor' />" +
                        "</scheme></linkScheme>"));
        assertEquals(1, loader.getErrors().length);

        // A class which is no LinkScheme.
        assertNull(load(loader, "<linkScheme><class>java.lang.Object</class></linkScheme>"));
        // Each load's count is exactly 1, so errors from the previous loads are not carried over.
        assertEquals(1, loader.getErrors().length);
    }
}
