package com.obdelio.xmleditapp.kit;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.DTDSpec;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.load.DocumentTypeSpec;
import com.obdelio.xml.validate.SchemaKind;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Detection of the configuration of an opened document: first matching configuration wins, the
 * document's own grammar takes precedence over the configuration's, and only the first detection
 * after a reset (the top-level document) is recorded.
 */
public class AppDocumentTypeDetectorTest
{
    private static final String NS = "http://www.obdelio.com/xmleditor/schema/configuration";

    private static Configuration config(String name, String body) throws Exception
    {
        Configuration conf = new Loader().load(
            "<configuration name='" + name + "' xmlns='" + NS + "'>" + body + "</configuration>");
        // The name identifies which body failed to load.
        assertNotNull(name, conf);
        return conf;
    }

    private static Element root(String xml) throws Exception
    {
        InputSource source = new InputSource(new StringReader(xml));
        // The file: system ID is the base for relative DTD system IDs, so book.dtd becomes
        // file:/tmp/book.dtd.
        source.setSystemId("file:/tmp/doc.xml");
        return new DocumentLoader().load(source).getRootElement();
    }

    @Test
    public void detectsFirstMatchingConfiguration() throws Exception
    {
        // Order matters. NoDetect has no detect element and does not match. AnyBook also matches a
        // book root, but Book comes first and must win.
        final Configuration[] configs = {
            config("NoDetect", "<dtd systemId='none.dtd'/>"),
            config("Book", "<detect><or><rootElementLocalName>book</rootElementLocalName>" +
                   "<dtdPublicId>-//Book//DTD</dtdPublicId></or></detect>" +
                   "<dtd publicId='-//Book//DTD' systemId='book.dtd'/>"),
            config("AnyBook", "<detect><rootElementLocalName>book</rootElementLocalName>" +
                   "</detect>"),
        };
        AppDocumentTypeDetector detector = new AppDocumentTypeDetector(() -> configs);
        final List<Configuration> heard = new ArrayList<Configuration>();
        // The listener hears every detection, recorded or not, and hears a null configuration when
        // nothing matches.
        detector.addListener((root, dtd, conf, docType) -> heard.add(conf));

        // The grammar comes from the configuration when the document gives none.
        detector.resetDetectedConfiguration(null);
        DocumentTypeSpec spec = detector.detectDocumentType(root("<book/>"), null);
        assertSame(configs[1], detector.getDetectedConfiguration());
        assertEquals(SchemaKind.DTD, spec.mainDocumentTypeSpec.schemaKind);
        assertEquals("-//Book//DTD", spec.mainDocumentTypeSpec.dtdPublicId);
        assertTrue(spec.mainDocumentTypeSpec.dtdSystemId.toString().endsWith("/book.dtd"));

        // A later document (e.g. an included one) is detected but not recorded; its own DOCTYPE
        // wins over the configuration's DTD, and is matched by public ID.
        DTDSpec own = new DTDSpec("article", "-//Book//DTD", "own.dtd", new URL("file:/tmp/"));
        // The article root matches Book through the or's dtdPublicId branch.
        spec = detector.detectDocumentType(root("<article/>"), own);
        assertEquals("own.dtd", spec.mainDocumentTypeSpec.dtdSpec.systemId);

        // No configuration and no grammar: no document type.
        assertNull(detector.detectDocumentType(root("<other/>"), null));
        // Later detections, including a failed one, leave the recorded configuration unchanged.
        assertSame(configs[1], detector.getDetectedConfiguration());

        // One event per detection: three calls, the last with no configuration.
        assertEquals(3, heard.size());
        assertSame(configs[1], heard.get(0));
        assertSame(configs[1], heard.get(1));
        assertNull(heard.get(2));
    }
}
