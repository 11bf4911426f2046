/*
 * Checks that XMLUtil.loadXML decodes a file using the encoding named in its XML declaration or
 * shown by its byte order mark, and reports it in a one-slot array. Also checks that loadText uses
 * a given charset or a default, and that newSAXParser returns a namespace-aware parser.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

import javax.xml.parsers.SAXParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLUtilTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the bytes to a new temporary file and returns the file's URL.
     */
    private URL write(byte[] bytes)
        throws IOException
    {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file.toURI().toURL();
    }

    @Test
    public void loadXMLDetectsEncoding()
        throws Exception
    {
        String latin1 = "<?xml version='1.0' encoding='ISO-8859-1'?><a>\u00e9</a>";
        String[] encoding = new String[1];
        // In ISO-8859-1, é is one byte, which a UTF-8 reading would not turn back into é.
        assertEquals(latin1, XMLUtil.loadXML(write(latin1.getBytes("ISO-8859-1")), encoding));
        assertEquals("ISO-8859-1", encoding[0]);

        // Byte order mark.
        byte[] utf16 = "\ufeff<a>\u00e9</a>".getBytes("UTF-16BE");
        // The byte order mark is consumed, so the text starts at "<a>".
        assertEquals("<a>\u00e9</a>", XMLUtil.loadXML(write(utf16), encoding));
        assertEquals("UTF-16BE", encoding[0]);

        // Default.
        assertEquals("<a>\u00e9</a>",
                     XMLUtil.loadText(write("<a>\u00e9</a>".getBytes("UTF-8")), null));
        // Given ISO-8859-1 explicitly, the two UTF-8 bytes of é become two characters; the case
        // above shows that with null, é comes back intact.
        assertEquals("\u00c3\u00a9",
                     XMLUtil.loadText(write("\u00e9".getBytes("UTF-8")), "ISO-8859-1"));
    }

    @Test
    public void newSAXParserIsNamespaceAware()
        throws Exception
    {
        SAXParser parser = XMLUtil.newSAXParser();
        assertTrue(parser.isNamespaceAware());
    }
}
