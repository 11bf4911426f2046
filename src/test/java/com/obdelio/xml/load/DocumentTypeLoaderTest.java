/*
 * Checks that a DTD cached through SubDocumentTypeCacheImpl, installed as LoadDocument's static
 * cache, is reloaded when a module file it pulls in through a parameter entity changes. The
 * document is validated before and after the module declares the id attribute.
 */
package com.obdelio.xml.load;

import static org.junit.Assert.assertEquals;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.validate.DocumentType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DTDs loaded through the schema cache of the editor (memory and folder).
 */
public class DocumentTypeLoaderTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception
    {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static int errorCount(File file) throws Exception
    {
        // Null error and warning lists are passed; only the validation diagnostics are counted.
        Document doc = LoadDocument.load(file, 2, null, null, null);
        DocumentType type = (DocumentType) doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        return type.checkDocument(doc).length;
    }

    @Test
    public void cachedDTDIsReloadedWhenOneOfItsModulesChanges() throws Exception
    {
        File module = write("attrs.mod", "<!ENTITY % id.att ''>");
        write("book.dtd", "<!ENTITY % attrs SYSTEM 'attrs.mod'> %attrs;\n"
              + "<!ELEMENT book (#PCDATA)> <!ATTLIST book %id.att;>");
        File doc = write("doc.xml", "<!DOCTYPE book SYSTEM 'book.dtd'><book id='b1'>x</book>");

        // The cache is global state, removed in the finally block so other tests load DTDs without
        // it.
        LoadDocument.setSubDocumentTypeCache(
            new SubDocumentTypeCacheImpl(10, tmp.newFolder("schema")));
        try {
            assertEquals(1, errorCount(doc)); // id not declared

            write("attrs.mod", "<!ENTITY % id.att 'id ID #IMPLIED'>");
            // Moving the modification time two seconds forward makes the change visible even on
            // file systems with coarse timestamps.
            module.setLastModified(module.lastModified() + 2000L);
            assertEquals(0, errorCount(doc));
        } finally {
            LoadDocument.setSubDocumentTypeCache(null);
        }
    }
}
