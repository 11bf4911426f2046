package com.obdelio.xmledit.edit;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Undo and redo of document edits: typing merges into one step, an edit is one step, a new edit
 * drops the redo history, the history is bounded and the document state goes back with undo.
 */
public class UndoManagerTest
{
    private static Document load(String xml) throws Exception
    {
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // The bytes come from the stream; the system id only gives the document an address.
        source.setSystemId("file:/tmp/undo.xml");
        return new DocumentLoader().load(source);
    }

    /** Element names and texts of the root's children, e.g. "p[ab] q[]". */
    private static String content(Document doc)
    {
        StringBuilder sb = new StringBuilder();
        for (Element e = doc.getRootElement().getFirstChildElement(); e != null;
             e = e.getNextElement()) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(e.getLocalName()).append('[');
            // The cast expects each child's first child to be a Text or absent; any other node
            // kind throws ClassCastException.
            Text t = (Text) e.getFirstChild();
            if (t != null)
                sb.append(t.getText());
            sb.append(']');
            String a = e.getAttribute(Name.get("a"));
            if (a != null)
                sb.append('@').append(a);
        }
        return sb.toString();
    }

    @Test
    public void undoesAndRedoesEditsInSteps() throws Exception
    {
        Document doc = load("<r><p>ab</p></r>");
        // A limit of three steps, so the bounded-history check at the end can count the undos.
        UndoManager undo = new UndoManager(doc, 3);
        Element root = doc.getRootElement();
        Text text = (Text) root.getFirstChildElement().getFirstChild();
        int state0 = undo.getDocumentState();

        // Typing "xyz" after "ab": one merged step.
        text.insertText(2, "x");
        text.insertText(3, "y");
        text.insertText(4, "z");
        int state1 = undo.getDocumentState();
        assertNotEquals(state0, state1);

        // A tree edit made of several changes: one step.
        doc.beginEdit();
        Element q = new Element(Name.get("q"));
        root.appendChild(q);
        q.putAttribute(Name.get("a"), "1");
        doc.endEdit();
        assertEquals("p[abxyz] q[]@1", content(doc));

        assertTrue(undo.undo());
        assertEquals("p[abxyz]", content(doc));
        assertEquals(state1, undo.getDocumentState());
        assertTrue(undo.undo());
        assertEquals("p[ab]", content(doc));
        assertEquals(state0, undo.getDocumentState());
        assertFalse(undo.canUndo());
        assertFalse(undo.undo());

        assertTrue(undo.redo());
        assertTrue(undo.redo());
        assertEquals("p[abxyz] q[]@1", content(doc));
        assertFalse(undo.canRedo());

        // Undo once, then a new edit: the redo history is gone.
        undo.undo();
        // This edit comes after an undo, so it clears the redo history.
        text.deleteText(0, 1);
        assertFalse(undo.canRedo());
        assertEquals("p[bxyz]", content(doc));

        // Only three steps are kept.
        text.insertText(0, "1");
        text.insertText(0, "22");
        text.insertText(0, "333");
        int steps = 0;
        while (undo.undo())
            ++steps;
        assertEquals(3, steps);
        assertEquals("p[bxyz]", content(doc));
    }
}
