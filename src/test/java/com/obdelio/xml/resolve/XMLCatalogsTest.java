/*
 * Checks XMLCatalogs: a catalog list is set from a ';'-separated string, public and system IDs
 * resolve to local files through an OASIS XML catalog, rewriteURI maps URI prefixes, and unmatched
 * hrefs resolve against a base URL. The catalog list is static, so it is cleared after each test.
 */
package com.obdelio.xml.resolve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obdelio.util.FileUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCatalogsTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Resets the static catalog list after every test so other tests do not resolve through it.
     */
    @After
    public void clearCatalogs()
    {
        XMLCatalogs.set(null);
    }

    @Test
    public void resolvesIdsAndURIsToLocalFiles()
        throws Exception
    {
        // book.dtd is created empty while other.dtd is never written; both still resolve, so
        // resolution maps names without opening the target.
        File dtd = folder.newFile("book.dtd");
        File catalog = new File(folder.getRoot(), "catalog.xml");
        Files.write(catalog.toPath(), (
            "<catalog xmlns='urn:oasis:names:tc:entity:xmlns:xml:catalog'>\n" +
            "<public publicId='-//Test//DTD Book//EN' uri='book.dtd'/>\n" +
            "<system systemId='http://example.invalid/other.dtd'" +
            " uri='other.dtd'/>\n" +
            "<rewriteURI uriStartString='http://example.invalid/xsl/'" +
            " rewritePrefix='xsl/'/>\n" +
            "</catalog>\n").getBytes(StandardCharsets.UTF_8));

        // ';'-separated list; blank components are skipped.
        XMLCatalogs.setList(" ; " + catalog.getPath() + " ;");
        // The blank components before and after the path are skipped, leaving one catalog.
        assertEquals(1, XMLCatalogs.get().length);

        // The folder URL may lack a trailing slash; one is added so expected URLs are built as
        // base plus file name.
        String base = FileUtil.fileToURL(folder.getRoot()).toExternalForm();
        if (!base.endsWith("/")) {
            base += "/";
        }

        // The public ID wins over an unknown system ID.
        assertEquals(base + "book.dtd",
                     XMLCatalogs.getCatalogResolver().getResolvedEntity(
                         "-//Test//DTD Book//EN", "http://example.invalid/x.dtd"));
        assertEquals(base + "other.dtd",
                     XMLCatalogs.getCatalogResolver().getResolvedEntity(
                         null, "http://example.invalid/other.dtd"));
        // A system ID no entry matches resolves to null.
        assertNull(XMLCatalogs.getCatalogResolver().getResolvedEntity(
                       null, "http://example.invalid/unknown.dtd"));

        // resolveURI keeps the fragment; an unmatched href is resolved against
        // the base URL.
        assertEquals(base + "xsl/a.xsl#f",
                     XMLCatalogs.resolveURI("http://example.invalid/xsl/a.xsl#f"));
        URL docBase = new URL("http://example.org/doc/a.xml");
        // b.xml matches no catalog entry, so it is resolved against the document's base, giving a
        // sibling of a.xml.
        assertEquals(new URL("http://example.org/doc/b.xml"),
                     XMLCatalogs.resolveURI("b.xml", docBase));
    }
}
