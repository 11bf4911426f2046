package com.obdelio.xmleditext.edit_source;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.LoadError;
import com.obdelio.xml.validate.DocumentType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextArea;

import org.fife.ui.autocomplete.Completion;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Completions proposed while typing the XML source of a document whose DTD is known: what is
 * being typed is found from the text before the caret.
 */
public class XMLCompletionProviderTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static final String DTD =
        "<!ELEMENT book (title, chapter+)>\n" +
        "<!ELEMENT title (#PCDATA)>\n" +
        "<!ELEMENT chapter (title, para*)>\n" +
        "<!ATTLIST chapter id ID #IMPLIED\n" +
        "                  kind (intro|body) \"body\">\n" +
        "<!ELEMENT para (#PCDATA)>\n";

    private static final String DOC =
        "<!DOCTYPE book SYSTEM \"book.dtd\">\n" +
        "<book><title>T</title><chapter><title>C</title></chapter></book>";

    private File write(String name, String text) throws Exception
    {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private XMLCompletionProvider provider() throws Exception
    {
        write("book.dtd", DTD);
        File file = write("book.xml", DOC);
        ArrayList<LoadError> errors = new ArrayList<LoadError>();
        Document doc = LoadDocument.load(file, 2, null, errors, null);
        assertTrue(errors.isEmpty() ? "" : errors.get(0).getErrorMessage(), errors.isEmpty());
        DocumentType docType = (DocumentType)
            doc.getProperty(Constants.DOCUMENT_TYPE_PROPERTY);
        assertNotNull(docType);
        return new XMLCompletionProvider(docType, doc.getRootElement(), null, null);
    }

    private static String complete(XMLCompletionProvider provider, String text)
    {
        JTextArea area = new JTextArea(text);
        area.setCaretPosition(text.length());
        List<String> list = new ArrayList<String>();
        for (Completion completion : provider.getCompletions(area)) {
            list.add(completion.getReplacementText());
        }
        return provider.getAlreadyEnteredText(area) + " " + list;
    }

    @Test
    public void completesNamesAndValuesFromTheContext() throws Exception
    {
        XMLCompletionProvider provider = provider();

        // Element names: the root, then the children of the enclosing element; a closed element
        // and a comment do not enclose.
        assertEquals(" [book]", complete(provider, "<"));
        assertEquals(" [chapter, title]", complete(provider, "<book><"));
        assertEquals("p [para]",
            complete(provider, "<book><title>T</title><chapter><!-- <x> --><p"));

        // Attribute names, leaving out those already in the tag.
        assertEquals(" [id, kind]", complete(provider, "<book><chapter "));
        assertEquals(" [kind]", complete(provider, "<book><chapter id='c1' "));

        // Attribute values, quoted as typed.
        assertEquals(" [\"body\", \"intro\"]", complete(provider, "<book><chapter kind="));
        assertEquals("'i ['intro']", complete(provider, "<book><chapter kind='i"));

        // Nothing in an end tag or in text.
        assertEquals(" []", complete(provider, "<book></"));
        assertEquals(" []", complete(provider, "<book><title>T"));
    }
}
