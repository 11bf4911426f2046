/*
 * Parses a topic from an in-memory byte stream, so the document has no source URL, and checks that
 * DITALinkScheme.checkLinks still returns a diagnostics array for it. The only link is an xref to
 * the topic's own id.
 */
package com.obdelio.xmleditext.dita;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.validate.Diagnostic;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.InputSource;

public class DITALinkSchemeTest
{
    @Test
    public void checksLinksOfAnUnsavedDocument()
        throws Exception
    {
        String xml = "<topic id='t1'><title>T</title><body><p><xref href='#t1'/></p></body></topic>";
        Document doc = new DocumentLoader().load(new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
        // The input source has no system id, so the document has no source URL, which is the case
        // under test.
        assertNull(doc.getSourceURL());

        Diagnostic[] diagnostics = new DITALinkScheme().checkLinks(doc, null);
        assertNotNull(diagnostics);
    }
}
