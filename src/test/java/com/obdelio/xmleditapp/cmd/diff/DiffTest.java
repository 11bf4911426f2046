/*
 * Saves a document with serial numbers, derives a revision by editing the saved XML text, reloads
 * both, and checks the changes Diff produces: their order and the nodes they point at. canDiff
 * returns null when two documents can be compared and a message otherwise. diff throws a
 * DiffException carrying that same message. The diff load and save support is installed once for
 * the class, and its class names are cleared afterwards.
 */
package com.obdelio.xmleditapp.cmd.diff;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.view.DocumentViews;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Comparing two revisions of a document: elements are paired by the serial
 * numbers saved with them (xxe-sn processing instructions), attributes and
 * contents are compared word by word.
 */
public class DiffTest
{
    @BeforeClass
    public static void installDiffSupport()
    {
        // As the editor's document loader does.
        DiffSupport.installCustomLoadSaveDocument();
    }

    @AfterClass
    public static void uninstallDiffSupport()
    {
        LoadDocument.setLoadDocumentStepClassName(null);
        SaveDocument.setDocumentWriterClassName(null);
        SaveDocument.setDocumentIndenterClassName(null);
    }

    private static Document load(String xml)
        throws Exception
    {
        return DocumentViews.load(xml, "file:/tmp/diff.xml");
    }

    /** Saves doc and returns the text written. */
    private static String save(Document doc)
        throws Exception
    {
        File file = File.createTempFile("diff", ".xml");
        try {
            SaveDocument.save(doc, file);
            return new String(Files.readAllBytes(file.toPath()),
                              StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
    }

    /**
     * Both offsets must be in the same text node, and the last one is inclusive, hence the +1. For
     * " two" in "one two three", the offsets are 3 and 6 and substring(3, 7) is " two".
     */
    private static String text(Object first, Object last)
    {
        TextOffset a = (TextOffset) first;
        TextOffset b = (TextOffset) last;
        assertSame(a.text, b.text);
        return a.text.getText().substring(a.offset, b.offset + 1);
    }

    @Test
    public void savedSerialNumbersPairTheElementsOfTwoRevisions()
        throws Exception
    {
        Document first = load(
            "<doc><p a='1' c='x'>one two three</p><p>gone</p><q>same</q></doc>");
        // Without serial numbers even a document compared with itself cannot be diffed, so canDiff
        // returns a message.
        assertNotNull(Diff.canDiff(first, first));
        DiffSupport.addSerialNumbers(first);
        String saved = save(first);

        // The revision: attributes changed, added and removed, one word
        // changed, an element deleted and a new one added.
        String revisedText = saved
            .replaceFirst("a=\"1\"\\s+c=\"x\"", "a=\"2\" b=\"n\"")
            .replace("one two three", "one 2 three")
            .replaceFirst("<p\\s*><\\?xxe-sn [^?]*\\?>gone</p\\s*>", "")
            .replace("</doc", "<r>new</r></doc");
        // Fails if none of the edits matched the saved text, for instance if its quoting or
        // attribute order differed from the patterns.
        assertNotEquals(saved, revisedText);

        Document original = load(saved);
        Document revised = load(revisedText);
        // Both are loaded from the same saved text, so they share serial numbers and can be
        // compared.
        assertNull(Diff.canDiff(original, revised));

        List<Change> changes = new ArrayList<Change>();
        new Diff().diff(original, revised, changes);

        Element oRoot = original.getRootElement();
        Element rRoot = revised.getRootElement();
        // Six changes: two in the root's content, three attribute changes and one word change.
        assertEquals(6, changes.size());

        // The root's content first: p "gone" deleted, r added at the end.
        ContentChange deleted = (ContentChange) changes.get(0);
        assertSame(oRoot.getChildElement(1), deleted.originalFirst);
        assertNull(deleted.revisedFirst);
        // deletionBefore is the revised element before which the deleted one stood: q, now the
        // second child of the revised root.
        assertSame(rRoot.getChildElement(1), deleted.deletionBefore);

        ContentChange added = (ContentChange) changes.get(1);
        assertSame(rRoot.getChildElement(2), added.revisedFirst);
        assertNull(added.originalFirst);
        // A null insertionBefore marks r as added at the end of the content.
        assertNull(added.insertionBefore);

        // Then the paired p: its attributes sorted by name, then its words.
        Element oP = oRoot.getChildElement(0);
        Element rP = rRoot.getChildElement(0);
        // Each row holds the attribute name, the original value and the revised value, with null
        // where the attribute is absent.
        String[][] attributes = {
            { "a", "1", "2" }, { "b", null, "n" }, { "c", "x", null }
        };
        for (int i = 0; i < 3; ++i) {
            AttributeChange change = (AttributeChange) changes.get(2 + i);
            assertSame(oP, change.originalElement);
            assertSame(rP, change.revisedElement);
            // Name.get is expected to return one shared instance per name, which is what lets
            // assertSame compare names.
            assertSame(Name.get(attributes[i][0]), change.attributeName);
            assertEquals(attributes[i][1], change.originalValue);
            assertEquals(attributes[i][2], change.revisedValue);
        }

        ContentChange word = (ContentChange) changes.get(5);
        assertEquals(" two", text(word.originalFirst, word.originalLast));
        assertEquals(" 2", text(word.revisedFirst, word.revisedLast));

        // Identical revisions: no change at all.
        new Diff().diff(original, load(saved), changes);
        assertEquals(0, changes.size());
    }

    @Test
    public void documentsWithoutCommonOriginCannotBeCompared()
        throws Exception
    {
        Document a = load("<doc><p>x</p></doc>");
        Document b = load("<doc><p>x</p></doc>");
        // Two documents loaded separately get their serial numbers independently, so they have no
        // common origin even with identical content.
        DiffSupport.addSerialNumbers(a);
        DiffSupport.addSerialNumbers(b);

        assertNotNull(Diff.canDiff(a, b));
        try {
            new Diff().diff(a, b, new ArrayList<Change>());
            fail();
        } catch (DiffException expected) {
            assertEquals(Diff.canDiff(a, b), expected.getMessage());
        }
    }
}
