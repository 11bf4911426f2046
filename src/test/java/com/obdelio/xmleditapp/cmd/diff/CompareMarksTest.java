/*
 * Builds two revisions of one document that share serial numbers, diffs them, wraps each change in
 * a marked change as the compare pane does, and checks the highlights each view then reports. The
 * original is saved with serial numbers. The revision is made from that saved text by changing one
 * attribute value and one word and removing the second p together with its serial number
 * instruction. Each document gets its own MarkManager before its view is created, so marks added
 * later appear as highlights of that view. Class setup installs the diff load and save support and
 * both command registries; class teardown clears the load and save class names.
 */
package com.obdelio.xmleditapp.cmd.diff;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;
import com.obdelio.xmledit.view.Highlight;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The marks that the compare pane puts on two compared revisions
 * (MarkedAttributeChange, MarkedContentChange) are drawn by the views of both
 * documents.
 */
public class CompareMarksTest
{
    @BeforeClass
    public static void install()
    {
        // Must come before any load or save, so that saving writes the serial number instructions
        // and loading reads back the numbers the diff pairs elements by.
        DiffSupport.installCustomLoadSaveDocument();
        // As the editor starts: the commands that the views' bindings name,
        // then those of the application, which register the highlights of
        // the diff marks.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    @AfterClass
    public static void uninstall()
    {
        // Clears the load step, writer and indenter class names so the diff support does not stay
        // in place for other test classes.
        LoadDocument.setLoadDocumentStepClassName(null);
        SaveDocument.setDocumentWriterClassName(null);
        SaveDocument.setDocumentIndenterClassName(null);
    }

    private static Document load(String xml)
        throws Exception
    {
        return DocumentViews.load(xml, "file:/tmp/compare.xml");
    }

    /** A view of doc sharing its mark manager, as an opened document's views do. */
    private static DocumentView view(Document doc)
    {
        // The manager is put on the document before the view exists, so the view and the marked
        // changes share it.
        doc.putProperty(Constants.MARK_MANAGER_PROPERTY, new MarkManager(doc));
        return DocumentViews.view(doc);
    }

    /**
     * Uses Class.isInstance so subclasses are counted too, and type.cast so the list is typed
     * without an unchecked cast.
     */
    private static <T> List<T> highlights(DocumentView view, Class<T> type)
    {
        List<T> list = new ArrayList<T>();
        for (Highlight h : view.getAllHighlights()) {
            if (type.isInstance(h)) {
                list.add(type.cast(h));
            }
        }
        return list;
    }

    @Test
    public void changesAreMarkedInBothRevisions()
        throws Exception
    {
        Document first =
            load("<doc><p a='1'>one two three</p><p>gone</p><q>kept</q></doc>");
        DiffSupport.addSerialNumbers(first);
        // The temporary file is deleted in finally even if saving fails; saved keeps the written
        // text, serial numbers included.
        File file = File.createTempFile("compare", ".xml");
        String saved;
        try {
            SaveDocument.save(first, file);
            saved = new String(Files.readAllBytes(file.toPath()),
                               StandardCharsets.UTF_8);
        } finally {
            file.delete();
        }
        // The pattern removes the whole second p including its xxe-sn instruction, allowing
        // whitespace before each closing bracket. The attribute is matched with double quotes, as
        // the saved text writes it.
        String revisedText = saved
            .replace("a=\"1\"", "a=\"2\"")
            .replace("one two three", "one 2 three")
            .replaceFirst("<p\\s*><\\?xxe-sn [^?]*\\?>gone</p\\s*>", "");

        Document original = load(saved);
        Document revised = load(revisedText);
        DocumentView oriView = view(original);
        DocumentView revView = view(revised);

        List<Change> changes = new ArrayList<Change>();
        // Three changes are expected: attribute a, the word two replaced by 2, and the deleted p.
        new Diff().diff(original, revised, changes);
        assertEquals(3, changes.size());
        // As the compare pane does.
        for (Change change : changes) {
            if (change instanceof AttributeChange) {
                // The marked change is not kept; constructing it is what puts its marks on the
                // documents, as the highlight checks below show.
                new MarkedAttributeChange((AttributeChange) change);
            } else {
                new MarkedContentChange((ContentChange) change);
            }
        }

        // Original: the deleted p filled, the changed attribute's element
        // outlined, the changed word struck through.
        List<DiffNodeHighlight> oriNodes =
            highlights(oriView, DiffNodeHighlight.class);
        // Two node highlights: one for the deleted p and one for the element whose attribute
        // changed.
        assertEquals(2, oriNodes.size());
        boolean filled = false;
        for (DiffNodeHighlight h : oriNodes) {
            DiffNodeHighlight.Settings s =
                (DiffNodeHighlight.Settings) h.getSettings();
            // Compared by identity with the original's second child, the deleted p, which must get
            // a texture and COLOR_D.
            if (h.getMark().getNode() ==
                original.getRootElement().getChildElement(1)) {
                filled = (s.texture != null);
                assertEquals(MarkConstants.COLOR_D, s.color);
            } else {
                // Settings objects are shared per kind, so assertSame against the instance
                // getSettings returns for a key identifies the kind.
                assertSame(DiffNodeHighlight.getSettings("ad"), s);
            }
        }
        assertTrue(filled);
        List<DiffTextHighlight> oriTexts =
            highlights(oriView, DiffTextHighlight.class);
        assertEquals(1, oriTexts.size());
        assertSame(DiffTextHighlight.SETTINGS_cd, oriTexts.get(0).getSettings());

        // Revised: the attribute's element, the corner of q, before which
        // the deleted p stood, the new word underlined.
        List<DiffNodeHighlight> revNodes =
            highlights(revView, DiffNodeHighlight.class);
        assertEquals(2, revNodes.size());
        for (DiffNodeHighlight h : revNodes) {
            // In the revision the second child is q, the element the deleted p stood before, so it
            // gets the R settings; the other node highlight belongs to the p whose attribute
            // changed.
            boolean before = (h.getMark().getNode() ==
                              revised.getRootElement().getChildElement(1));
            assertSame(DiffNodeHighlight.getSettings(before ? "R" : "aa"),
                       h.getSettings());
        }
        List<DiffTextHighlight> revTexts =
            highlights(revView, DiffTextHighlight.class);
        assertEquals(1, revTexts.size());
        assertSame(DiffTextHighlight.SETTINGS_ca, revTexts.get(0).getSettings());
        // The text highlight spans from its first mark to its second; the text between their
        // offsets is " 2", so the change includes the space before the word.
        TextLocation start = (TextLocation) revTexts.get(0).getMark();
        TextLocation end = (TextLocation) revTexts.get(0).getMark2();
        assertEquals(" 2", ((Text) start.getNode()).getText()
                     .substring(start.getOffset(), end.getOffset()));
    }
}
