/*
 * Scans the target folder for add-on specs and points the XML catalogs at the catalog URLs found
 * there only while MIMETypes is loaded. It then checks lookups by file name and by extension
 * against the loaded types.
 */
package com.obdelio.xmleditapp.xkit.part;

import static org.junit.Assert.*;

import com.obdelio.xml.resolve.XMLCatalogs;
import com.obdelio.xmleditapp.app.ScanFiles;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The file types of the browse and search files panes, read from the add-ons' configuration
 * folder ("xxe-config:common/mime_types/", through the catalogs the editor finds there).
 */
public class MIMETypesTest
{
    @Test
    public void fileTypesComeFromTheConfigurationFolder() throws Exception
    {
        Map<String, Object> specs = new HashMap<String, Object>();
        // Fills specs from the files under target; the test uses only its xmlCatalogURLs entry.
        new ScanFiles().scanFiles(new File("target"), null, false, specs);
        // The global catalogs are saved and restored in finally, so other tests keep their setting
        // even if loading fails.
        URL[] saved = XMLCatalogs.get();
        XMLCatalogs.set((URL[]) specs.get("xmlCatalogURLs"));
        MIMETypes types;
        try {
            types = MIMETypes.getMIMETypes(null);
        } finally {
            XMLCatalogs.set(saved);
        }

        MIMETypes.Info xml = types.get(null, "notes.xml");
        assertEquals("application/xml", xml.mimeType);
        assertTrue(xml.isXMLDocument());
        assertNotNull(xml.icon);
        assertTrue(types.get(null, "book.epub").isZipArchive);
        // Extension lookup is expected to ignore case: the upper-case "PNG" still gives image/png.
        assertEquals("image/png", types.getMIMETypeForExtension("PNG"));
        // An unknown extension yields null rather than a default type.
        assertNull(types.get(null, "notes.unknown"));
    }
}
