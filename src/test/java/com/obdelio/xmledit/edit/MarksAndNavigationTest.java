package com.obdelio.xmledit.edit;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.xml.sax.InputSource;

/**
 * Marks follow the edits of their document, bookmarks list in document order, and the navigation
 * history keeps its entries (and their marks) within capacity while going back and forward.
 */
public class MarksAndNavigationTest
{
    private static Document load(String xml, String systemId) throws Exception
    {
        InputSource source = new InputSource(
            new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        source.setSystemId(systemId);
        return new DocumentLoader().load(source);
    }

    private static Text text(Element root, int index)
    {
        return (Text) root.getChildElement(index).getFirstChild();
    }

    @After
    public void resetHistory()
    {
        // NavigationHistory is static; resetting it keeps one test's capacity and entries from
        // reaching another.
        NavigationHistory.setCapacity(NavigationHistory.DEFAULT_CAPACITY);
        NavigationHistory.clear();
    }

    @Test
    public void marksFollowTextAndTreeEdits() throws Exception
    {
        Document doc = load("<r><p>hello</p><p>world</p><p>end</p></r>", "file:/tmp/marks.xml");
        Element root = doc.getRootElement();
        Text t1 = text(root, 0), t2 = text(root, 1);
        MarkManager marks = new MarkManager(doc);
        // DOT is added automatically, as a cursor at the start of the first text.
        assertSame(t1, marks.getDot().getTextNode());

        // Bookmarks are set out of document order; getAllBookmarks returns them sorted by
        // position.
        marks.set("bookmark.b", t2, 1);
        marks.set("bookmark.a", t1, 3);
        marks.set("bookmark.c", t1, 1);
        // "other" lacks the "bookmark." prefix, so it is not listed.
        marks.set("other", t1, 0);
        TextLocation[] bookmarks = marks.getAllBookmarks();
        assertEquals(3, bookmarks.length);
        // c is at t1 offset 1, a at t1 offset 3, b at t2 offset 1.
        assertEquals("bookmark.c", bookmarks[0].getId());
        assertEquals("bookmark.a", bookmarks[1].getId());
        assertEquals("bookmark.b", bookmarks[2].getId());

        // Insertion at or before a mark shifts it; a mark before the offset stays.
        t1.insertText(1, "xx"); // hxxello
        // Two characters inserted at 1: c moves from 1 to 3, a from 3 to 5, while other at 0
        // stays.
        assertEquals(3, ((TextLocation) marks.get("bookmark.c")).getOffset());
        assertEquals(5, ((TextLocation) marks.get("bookmark.a")).getOffset());
        assertEquals(0, ((TextLocation) marks.get("other")).getOffset());

        // Deleting the text around a mark removes it, but moves a cursor to the deletion point.
        marks.getDot().moveTo(t1, 4);
        // Removes four characters from offset 2, "xell": c at 3 and a at 5 fall inside and are
        // removed, the dot at 4 moves to 2.
        t1.deleteText(2, 4); // hxo
        assertFalse(marks.contains("bookmark.c"));
        assertFalse(marks.contains("bookmark.a"));
        assertEquals(2, marks.getDot().getOffset());

        // Removing the element holding text: its marks go, the cursor moves to the end of the
        // previous text.
        marks.getDot().moveTo(t2, 2);
        // The dot was in t2; it moves to the end of t1, "hxo", at offset 3.
        root.removeChild(root.getChildElement(1));
        assertFalse(marks.contains("bookmark.b"));
        assertSame(t1, marks.getDot().getTextNode());
        assertEquals(3, marks.getDot().getOffset());
        // bookmark.b was the only bookmark left.
        assertEquals(0, marks.getAllBookmarks().length);
    }

    @Test
    public void cursorBeforeASplitStaysInItsText() throws Exception
    {
        Document doc = load("<r><p>hello world</p></r>", "file:/tmp/split.xml");
        Element root = doc.getRootElement();
        Element p = root.getChildElement(0);
        Text t = text(root, 0);
        MarkManager marks = new MarkManager(doc);
        marks.getDot().moveTo(t, 2);

        // Splitting at 5 moves " world" to a new text node; the dot at 2 is not in it.
        new ElementEditor(null, p).insert(t, 5, new Node[] {new Element(Name.get("b"))}, 1);
        assertEquals("hello", t.getText());
        assertSame(t, marks.getDot().getTextNode());
        assertEquals(2, marks.getDot().getOffset());
    }

    @Test
    public void historyGoesBackAndForwardWithinCapacity() throws Exception
    {
        Document doc = load("<r><p>a</p><p>b</p><p>c</p><p>d</p><p>e</p><p>f</p></r>",
                            "file:/tmp/nav.xml");
        Element root = doc.getRootElement();
        MarkManager marks = new MarkManager(doc);
        // The history adds its marks to this manager, as the markId checks below show.
        doc.putProperty(Constants.MARK_MANAGER_PROPERTY, marks);

        NavigationHistory.clear();
        // With capacity 3, a fourth entry drops the oldest.
        NavigationHistory.setCapacity(3);

        NavigationHistory.Location[] at = new NavigationHistory.Location[6];
        for (int i = 0; i < 6; ++i) {
            // Moving DOT to the start of text i gives at[i]: six locations, one per p.
            marks.set("DOT", text(root, i), 0);
            at[i] = NavigationHistory.locationFromMarks(marks);
        }

        NavigationHistory.Entry first = NavigationHistory.add(at[0]);
        assertNotNull(first);
        // add returns null for a location equal to the last entry.
        assertNull(NavigationHistory.add(at[0])); // same as the last entry
        NavigationHistory.add(at[1]);
        NavigationHistory.add(at[2]);
        NavigationHistory.add(at[3]);
        // The oldest entry and its mark are dropped.
        assertEquals(3, NavigationHistory.getSize());
        // The entries left are at[1], at[2] and at[3].
        assertFalse(marks.contains(first.markId));
        assertFalse(NavigationHistory.canGoForward());
        assertTrue(NavigationHistory.canGoBack());

        // Going back from the end goes to the last entry and appends "home" for the place left.
        NavigationHistory.Entry e = NavigationHistory.goBack(at[5]);
        assertSame(NavigationHistory.getEntry(2), e);
        assertEquals(4, NavigationHistory.getSize());
        assertTrue(NavigationHistory.getEntry(3).isHome);
        // Back once more to index 1, which is at[2], whose mark is on text 2.
        e = NavigationHistory.goBack(at[3]);
        assertEquals(1, NavigationHistory.getCurrentIndex());
        Object marked = ((TextLocation) marks.get(e.markId)).getTextNode();
        assertSame(text(root, 2), marked);

        // Forward to home removes it: no current entry any more.
        NavigationHistory.goForward(at[2]);
        // Forward to index 2, then to the home entry, which is removed: the size is back to 3.
        NavigationHistory.Entry home = NavigationHistory.goForward(at[3]);
        assertTrue(home.isHome);
        assertNull(NavigationHistory.getCurrentEntry());
        assertEquals(3, NavigationHistory.getSize());

        // Adding after going back drops the entries ahead of the current one.
        NavigationHistory.goBack(at[5]);
        NavigationHistory.goBack(at[3]);
        NavigationHistory.add(at[4]);
        NavigationHistory.Entry[] all = NavigationHistory.getAllEntries();
        assertEquals(3, all.length);
        assertSame(text(root, 4), ((TextLocation) marks.get(all[2].markId)).getTextNode());
        assertSame(text(root, 2), ((TextLocation) marks.get(all[1].markId)).getTextNode());
        assertFalse(NavigationHistory.canGoForward());
    }
}
