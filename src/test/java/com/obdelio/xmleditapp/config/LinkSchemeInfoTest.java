package com.obdelio.xmleditapp.config;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;
import com.obdelio.xmleditapp.cmd.link.LinkContext;
import com.obdelio.xmleditapp.cmd.link.LinkType;

import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * A configuration's linkScheme element gives its documents the link context of the link pane and
 * the addLink command.
 */
public class LinkSchemeInfoTest
{
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    private static Configuration load(String linkScheme) throws Exception
    {
        String xml = "<configuration name='Notes' xmlns='" + NS + "'>" + linkScheme +
            "</configuration>";
        InputSource source = new InputSource(new StringReader(xml));
        source.setSystemId("file:/tmp/notes.xxe");
        Configuration conf = new Configuration();
        new Loader().load(source, conf);
        return conf;
    }

    @Test
    public void schemeGivesDocumentsALinkContext() throws Exception
    {
        LinkSchemeInfo info = (LinkSchemeInfo) load(
            "<linkScheme><scheme name='Notes'>" +
            "<anchor attribute='id' value='$anchor'/>" +
            "<link element='ref' attribute='to' value='$anchor'/>" +
            "</scheme></linkScheme>").get("linkScheme");

        InputSource source = new InputSource(new StringReader("<notes/>"));
        source.setSystemId("file:/tmp/notes.xml");
        Document doc = new DocumentLoader().load(source);
        LinkContext context = info.attachLinkContext(doc, null);
        assertSame(context, doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY));

        // The link element, unprefixed, is in no namespace (not the configuration's).
        LinkType[] types = context.linkScheme.getLinkTypes();
        assertEquals(1, types.length);
        assertSame(Name.get("ref"), types[0].getElementTemplate().getName());
    }

    @Test
    public void schemeWithoutLinkIsRefused() throws Exception
    {
        Configuration conf = load("<linkScheme><scheme name='Notes'>" +
                                  "<anchor attribute='id' value='$anchor'/>" +
                                  "</scheme></linkScheme>");
        LinkSchemeInfo info = (LinkSchemeInfo) conf.get("linkScheme");
        assertTrue(info == null || info.getLinkScheme() == null);
    }
}
