/*
 * Tests the document tree's child edits on elements and documents, inclusion range updates,
 * renaming, edit grouping, deep copies and text replacement. A Recorder listener collects copies
 * of the events a Document fires. The tests check that each event carries enough to undo its
 * change when events are replayed in reverse. childNames walks the sibling chain, checking parent
 * and back links, and renders the children as one string.
 */
package com.obdelio.xml.doc;

import static org.junit.Assert.*;

import com.obdelio.xml.name.Name;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TreeTest
{
    /** Records copies of all the events it receives. */
    private static final class Recorder extends DocumentListenerBase
    {
        /**
         * Copies are stored so later assertions see each event's values as they were when it
         * fired.
         */
        final List<DocumentEvent> events = new ArrayList<DocumentEvent>();

        public void editStarted(EditEvent e, int i) { events.add(e.copy()); }
        public void editCompleted(EditEvent e, int i) { events.add(e.copy()); }
        public void treeChanged(TreeEvent e, int i) { events.add(e.copy()); }
        public void inclusionUpdated(InclusionUpdatedEvent e, int i) { events.add(e.copy()); }
        public void elementNameChanged(ElementNameEvent e, int i) { events.add(e.copy()); }
        public void eventHappened(DocumentEvent e, int i) { events.add(e.copy()); }
    }

    private static final class TestInclusion implements Inclusion
    {
    }

    /**
     * Creates a detached element named through Name.get.
     */
    private static Element element(String name)
    {
        return new Element(Name.get(name));
    }

    private static String childNames(Tree tree)
    {
        StringBuilder sb = new StringBuilder();
        // Each element adds its local name and each text node its text, so children a, b, c give
        // "abc".
        for (Node n = tree.getFirstChild(); n != null; n = n.getNextSibling()) {
            sb.append(n.getType() == Node.Type.ELEMENT ? 
                      ((Element) n).getLocalName() : ((TextNode) n).getText());
            // Links must be consistent both ways.
            assertSame(tree, n.getParent());
            if (n.getNextSibling() != null) {
                assertSame(n, n.getNextSibling().getPreviousSibling());
            }
        }
        return sb.toString();
    }

    @Test
    public void childEditsFireEventsWhichAllowReverting()
    {
        Document doc = new Document();
        Element root = element("root");
        doc.appendChild(root);
        Element a = element("a"), b = element("b"), c = element("c");
        root.appendChild(a);
        root.appendChild(c);

        Recorder rec = new Recorder();
        // The listener is added after a and c are attached, so only the three edits below are
        // recorded.
        doc.addDocumentListener(rec, false);

        // The new child b goes before c.
        root.insertChild(c, b);
        assertEquals("abc", childNames(root));
        assertSame(doc, b.getDocument());

        Element d = element("d");
        // The replaced child a is fully detached: no document, parent or next sibling.
        root.replaceChild(a, d);
        assertEquals("dbc", childNames(root));
        assertNull(a.getDocument());
        assertTrue(a.getParent() == null && a.getNextSibling() == null);

        root.removeChild(c);
        assertEquals("db", childNames(root));
        assertNull(c.getDocument());

        assertEquals(3, rec.events.size());
        // Each TreeEvent records the child that follows the edit point. That child is c for the
        // insertion, b for the replacement, and null for removing c, which was last.
        TreeEvent added = (TreeEvent) rec.events.get(0);
        assertEquals(DocumentEvent.Type.CHILD_ADDED, added.getType());
        assertSame(root, added.getElementSource());
        assertSame(c, added.getBeforeChild());
        assertNull(added.getOldChild());
        assertSame(b, added.getNewChild());

        TreeEvent replaced = (TreeEvent) rec.events.get(1);
        assertEquals(DocumentEvent.Type.CHILD_REPLACED, replaced.getType());
        assertSame(b, replaced.getBeforeChild());
        assertSame(a, replaced.getOldChild());
        assertSame(d, replaced.getNewChild());

        TreeEvent removed = (TreeEvent) rec.events.get(2);
        assertEquals(DocumentEvent.Type.CHILD_REMOVED, removed.getType());
        assertNull(removed.getBeforeChild());
        assertSame(c, removed.getOldChild());
        assertNull(removed.getNewChild());

        // Reverting in reverse order, the way the undo manager does, restores the children.
        doc.removeDocumentListener(rec);
        // Inverse edits run in reverse order, starting from "db". Re-inserting c before null
        // appends it, giving "dbc"; putting a back in place of d gives "abc"; removing b gives
        // "ac", the state before recording began.
        removed.getTreeSource().insertChild(removed.getBeforeChild(), removed.getOldChild());
        replaced.getTreeSource().replaceChild(replaced.getNewChild(), replaced.getOldChild());
        added.getTreeSource().removeChild(added.getNewChild());
        assertEquals("ac", childNames(root));
    }

    @Test
    public void treeEventOfDocumentHasNoElementSource()
    {
        Document doc = new Document();
        Recorder rec = new Recorder();
        doc.addDocumentListener(rec, true);

        Element root = element("root");
        doc.appendChild(root);

        TreeEvent e = (TreeEvent) rec.events.get(0);
        assertSame(doc, e.getTreeSource());
        // The source of an edit on the Document itself is the Document, so there is no element
        // source.
        assertNull(e.getElementSource());
        assertSame(root, doc.getRootElement());

        // Removing the root element also clears getRootElement.
        doc.removeChild(root);
        assertNull(doc.getRootElement());
    }

    @Test
    public void invalidChildEditsAreRejectedWithoutChange()
    {
        Element root = element("root");
        Element a = element("a");
        root.appendChild(a);

        Element other = element("other");
        Element b = element("b");
        other.appendChild(b);

        try {
            // b already has a parent, so appending it elsewhere is refused.
            root.appendChild(b); // Attached elsewhere.
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            root.insertChild(b, element("x")); // b is not a child of root.
            fail();
        } catch (IllegalArgumentException expected) {
        }
        try {
            // The replacement is refused because b is still attached to other.
            root.replaceChild(a, b);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // Each refused call left both trees as they were.
        assertEquals("a", childNames(root));
        assertEquals("b", childNames(other));
    }

    @Test
    public void updateInclusionReplacesRange()
    {
        Document doc = new Document();
        Element root = element("root");
        doc.appendChild(root);
        Element a = element("a"), b = element("b"), c = element("c"), 
            d = element("d");
        root.appendChild(a);
        root.appendChild(b);
        root.appendChild(c);
        root.appendChild(d);

        TestInclusion inclusion = new TestInclusion();
        Element x = element("x"), y = element("y"), z = element("z");
        // The event's inclusion is read from INCLUSION_PROPERTY of the first new node, x.
        x.putProperty(Constants.INCLUSION_PROPERTY, inclusion);

        Recorder rec = new Recorder();
        doc.addDocumentListener(rec, false);

        // The inclusive range b..c is replaced by x, y, z. The single event records the old and
        // new children, the inclusion and d, the node after the range.
        root.updateInclusion(b, c, new Node[] { x, y, z });
        assertEquals("axyzd", childNames(root));
        assertNull(b.getDocument());
        assertSame(doc, y.getDocument());

        assertEquals(1, rec.events.size());
        InclusionUpdatedEvent e = (InclusionUpdatedEvent) rec.events.get(0);
        assertEquals(DocumentEvent.Type.INCLUSION_UPDATED, e.getType());
        assertSame(root, e.getElementSource());
        assertSame(inclusion, e.getInclusion());
        assertArrayEquals(new Node[] { b, c }, e.getOldChildren());
        assertArrayEquals(new Node[] { x, y, z }, e.getNewChildren());
        assertSame(d, e.getBeforeChild());

        // Undo: the new range is replaced by the old children.
        root.updateInclusion(x, z, e.getOldChildren());
        assertEquals("abcd", childNames(root));

        // First children replaced.
        root.updateInclusion(a, a, new Node[] { x });
        // A range starting at the first child works too, and x becomes the first child.
        assertEquals("xbcd", childNames(root));
        assertSame(x, root.getFirstChild());

        try {
            // The first node must not come after the last, so c..b is refused.
            root.updateInclusion(c, b, new Node[] { y }); // Not in order.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void renamingElementFiresEventOnlyWhenAttachedAndChanged()
    {
        Document doc = new Document();
        Element root = element("root");
        doc.appendChild(root);
        Recorder rec = new Recorder();
        doc.addDocumentListener(rec, false);

        root.setName(Name.get("root"));
        assertTrue(rec.events.isEmpty());

        root.setName(Name.get("top"));
        ElementNameEvent e = (ElementNameEvent) rec.events.get(0);
        assertEquals(DocumentEvent.Type.ELEMENT_NAME_CHANGED, e.getType());
        assertSame(root, e.getElementSource());
        assertSame(Name.get("root"), e.getOldName());

        // A detached element is renamed without an event, so the count stays 1.
        element("detached").setName(Name.get("other"));
        assertEquals(1, rec.events.size());
    }

    @Test
    public void nestedEditSequenceFiresOnePairAndPropertyEvents()
    {
        Document doc = new Document();
        Element root = element("root");
        doc.appendChild(root);
        Recorder rec = new Recorder();
        doc.addDocumentListener(rec, false);

        // Nested beginEdit and endEdit calls produce one EDIT_STARTED and one EDIT_COMPLETED
        // carrying the outer argument "arg"; changes in between are still reported.
        doc.beginEdit("arg");
        doc.beginEdit("nested");
        root.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        doc.endEdit();
        doc.endEdit();
        doc.endEdit(); // Unbalanced: ignored.

        assertEquals(3, rec.events.size());
        EditEvent started = (EditEvent) rec.events.get(0);
        assertEquals(DocumentEvent.Type.EDIT_STARTED, started.getType());
        assertEquals("arg", started.getArgument());

        PropertyEvent pe = (PropertyEvent) rec.events.get(1);
        assertEquals(DocumentEvent.Type.PROPERTY_CHANGED, pe.getType());
        assertSame(root, pe.getNodeSource());
        assertSame(Constants.READ_ONLY_PROPERTY, pe.getName());
        // The property had no value before, so the old value is null.
        assertNull(pe.getOldValue());
        assertEquals(Boolean.TRUE, pe.getNewValue());

        EditEvent completed = (EditEvent) rec.events.get(2);
        assertEquals(DocumentEvent.Type.EDIT_COMPLETED, completed.getType());
        assertEquals("arg", completed.getArgument());
    }

    @Test
    public void copiesAreDeepAndKeepProperties()
    {
        Element root = element("root");
        Text text = new Text("hello");
        text.putProperty(Constants.READ_ONLY_PROPERTY, Boolean.TRUE);
        root.appendChild(text);
        root.appendChild(new Comment("note"));
        root.appendChild(
            new DocumentTypeDeclaration("root", "-//X//DTD", "x.dtd", null));

        // The copy is deep, so each child is a new object that keeps its properties.
        Element copy = (Element) root.copy();
        assertEquals(3, copy.getChildCount());
        Text textCopy = (Text) copy.getFirstChild();
        assertNotSame(text, textCopy);
        assertEquals("hello", textCopy.getText());
        assertTrue(textCopy.isReadOnly());

        // Changing the copy's text leaves the original unchanged.
        textCopy.appendText("!");
        assertEquals("hello", text.getText());

        assertEquals(Node.Type.COMMENT, copy.getChild(1).getType());
        DocumentTypeDeclaration dt = (DocumentTypeDeclaration) copy.getChild(2);
        // publicId is read as a field.
        assertEquals("-//X//DTD", dt.publicId);
    }

    @Test
    public void replaceTextWithZeroCountInserts()
    {
        Text text = new Text("ad");
        // With a count of 0, "bc" is inserted at offset 1 and nothing is removed: "ad" becomes
        // "abcd".
        text.replaceText(1, 0, "bc");
        assertEquals("abcd", text.getText());
    }
}
