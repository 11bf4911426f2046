package com.obdelio.xmledit.cmd.xsearch;

import static com.obdelio.xmledit.view.DocumentViews.run;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The structured search/replace ("find" commands, the replace of the
 * search/replace dialog) and the XPath search, run on a document view.
 */
public class SearchReplaceTest
{
    /**
     * The class attribute, in no namespace.
     */
    private static final Name CLASS = Name.get("class");

    @BeforeClass
    public static void registerCommands()
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
    }

    /** A view showing xml. */
    static DocumentView view(String xml)
        throws Exception
    {
        return DocumentViews.view(xml, "file:/tmp/search.xml");
    }

    /**
     * Follows child-element indexes down from the root; no index returns the root itself.
     */
    private static Element element(DocumentView view, int... path)
    {
        Element e = view.getDocument().getRootElement();
        for (int i : path) {
            e = e.getChildElement(i);
        }
        return e;
    }

    /**
     * With a single element selected, the second selected node may be either null or that same
     * element.
     */
    private static void assertSelected(DocumentView view, Element first,
                                       Element last)
    {
        assertSame(first, view.getSelectedNode());
        if (last == first) {
            assertTrue(view.getSelectedNode2() == null ||
                       view.getSelectedNode2() == first);
        } else {
            assertSame(last, view.getSelectedNode2());
        }
    }

    @Test
    public void findWalksDocumentOrderFromTheSelectionOrTheCaret()
        throws Exception
    {
        // p1 has class "a b", p2 class "x" and a child element, p3 class "b".
        DocumentView view = view(
            "<doc><sec><p class='a b'>one</p><p class='x'>two <b>bold</b></p>" +
            "</sec><p class='b'>three</p></doc>");
        Element p1 = element(view, 0, 0);
        Element p3 = element(view, 1);
        SearchReplace cmd =
            (SearchReplace) Commands.getCommand("searchReplaceElement");

        // The caret is in p1: searching forwards starts after the element
        // containing it, so the class item "b" is next found in p3.
        assertNotNull(view.getMarkManager().getDot());
        // ~= tests for a whitespace-separated item, so "a b" and "b" both hold the item b.
        assertTrue(run(cmd, view, "find {}p {}class ~= b"));
        assertSame(p3, view.getSelectedNode());

        // Nothing follows p3: the selection stays.
        assertFalse(run(cmd, view, "find {}p {}class ~= b"));
        assertSame(p3, view.getSelectedNode());

        // Backwards, in reverse document order: b, p2 (class x), then p1,
        // whose class holds the item b ("a b" does not equal "b").
        assertTrue(run(cmd, view, "findBackwards {}p {}class ~= b"));
        assertSame(p1, view.getSelectedNode());

        // A text test applies to elements holding text only: p2 has a child
        // element, so the regex ^t finds p3, not p2.
        view.selectNode(p1);
        assertTrue(run(cmd, view, "find {}p - - - #text =~ ^t"));
        assertSame(p3, view.getSelectedNode());

        // A malformed specification is refused before anything runs.
        assertFalse(cmd.prepare(view, "find {}p - - - text", 0, 0));
        // The unbalanced "(" cannot compile as a regex.
        assertFalse(cmd.prepare(view, "find {}p {}class =~ (", 0, 0));
    }

    @Test
    public void replaceAllAppliesRegexGroupsInOneUndoableEdit()
        throws Exception
    {
        DocumentView view = view(
            "<doc><p class='red-old'>one</p><q class='blue-old'>x</q>" +
            "<p class='keep'>two</p><p class='green-old big'>o<b/></p></doc>");
        Element root = view.getDocument().getRootElement();
        view.selectNode(root);

        // Group 1 captures the word before "-old"; only the matched part is replaced, so
        // "green-old big" keeps " big".
        SearchReplaceInfo info = SearchReplaceInfo.fromString(
            "{}p {}class =~ ([a-z]+)-old - - - - *= $1-new");
        assertTrue(info.isReplace());

        // A one-element array lets replaceAll report whether it selected anything.
        boolean[] selected = new boolean[1];
        SearchReplaceHelper helper = new SearchReplaceHelper(view);
        assertTrue(helper.replaceAll(info, false, selected));
        assertTrue(selected[0]);

        assertEquals("red-new", root.getChildElement(0).getAttribute(CLASS));
        // q is not a p, so its class is left as it is.
        assertEquals("blue-old", root.getChildElement(1).getAttribute(CLASS));
        // "keep" has no "-old", so it does not match.
        assertEquals("keep", root.getChildElement(2).getAttribute(CLASS));
        assertEquals("green-new big",
                     root.getChildElement(3).getAttribute(CLASS));
        // The last element replaced is selected.
        assertSame(root.getChildElement(3), view.getSelectedNode());

        // Texts: "o" is replaced in the p's holding text only.
        info = SearchReplaceInfo.fromString(
            "{}p - - - #text *= o - - - - - - *= 0");
        view.selectNode(root);
        assertTrue(helper.replaceAll(info, false, selected));
        assertEquals("0ne", root.getChildElement(0).getText());
        assertEquals("tw0", root.getChildElement(2).getText());
        assertEquals("x", root.getChildElement(1).getText());
        // p4 holds an element besides "o", so it is not a text-only element and is left as it is.
        assertNull(root.getChildElement(3).getText());

        // Each replace-all is one undo step.
        assertTrue(view.getUndoManager().undo());
        assertEquals("one", root.getChildElement(0).getText());
        assertEquals("two", root.getChildElement(2).getText());
        assertEquals("red-new", root.getChildElement(0).getAttribute(CLASS));
        // The second undo reverts the first replace-all as a whole, attributes of p1 and p4
        // together.
        assertTrue(view.getUndoManager().undo());
        assertEquals("red-old", root.getChildElement(0).getAttribute(CLASS));
        assertEquals("green-old big",
                     root.getChildElement(3).getAttribute(CLASS));

        // Nothing left to replace: no edit.
        view.selectNode(root);
        // No p has the class "none".
        info = SearchReplaceInfo.fromString(
            "{}p {}class = none - - - - = x");
        assertFalse(helper.replaceAll(info, false, selected));
        // With nothing replaced, the flag is reset to false.
        assertFalse(selected[0]);
    }

    @Test
    public void specificationSurvivesItsTextForm()
    {
        // A quoted "-" is a value, an unquoted one an unset field.
        SearchReplaceInfo info = SearchReplaceInfo.fromString(
            "{urn:x}* {}id = \"-\" #text =~ \"a b\" {}q = \"-\" " +
            "{}n X - = \"\"");
        assertEquals("-", info.searchAttrValue);
        assertEquals("a b", info.searchTextValue);
        assertEquals(EditOp.REMOVE, info.editAttrOp);
        assertNull(info.editAttrValue);
        assertEquals(ReplaceOp.PUT, info.replaceTextOp);
        // An empty quoted string gives an empty value, distinct from an unset field, which is
        // null.
        assertEquals("", info.replaceTextValue);

        SearchReplaceInfo back =
            SearchReplaceInfo.fromString(info.toString().replace('\n', ' '));
        assertEquals(info, back);
        // {urn:x}* matches any local name in urn:x, and nothing outside that namespace.
        assertTrue(back.searchName.matches(Name.get("urn:x", "any")));
        assertFalse(back.searchName.matches(Name.get("any")));
    }

    @Test
    public void xpathSearchSelectsAdjacentMatchesOnly()
        throws Exception
    {
        DocumentView view = view(
            "<doc xmlns:n='urn:n'><p>1</p><p>2</p><n:q a='v'>3</n:q><p>4</p>" +
            "</doc>");
        Element root = view.getDocument().getRootElement();
        // Created directly, not taken from the command table.
        XPathSearch cmd = new XPathSearch();

        // The caret is in the first p; without an implicit option a caret
        // is no context.
        assertFalse(cmd.prepare(view, "//p", 0, 0));

        // Adjacent siblings form a range (the context is the element
        // holding the caret, p1, so the relative path finds its siblings).
        assertTrue(run(cmd, view,
                       "[implicitElement] following-sibling::p[1] | ."));
        assertSelected(view, root.getChildElement(0), root.getChildElement(1));

        // A match after a gap ends the range at its first match.
        view.selectNode(root);
        assertTrue(run(cmd, view, "//p"));
        assertSelected(view, root.getChildElement(0), root.getChildElement(0));

        // An attribute selects its element; a braced URI stands for a prefix.
        view.selectNode(root);
        assertTrue(run(cmd, view, "//{urn:n}q/@a"));
        assertSelected(view, root.getChildElement(2), root.getChildElement(2));

        // "[again]" replays the last search.
        view.selectNode(root);
        assertTrue(run(cmd, view, "[again]"));
        assertSelected(view, root.getChildElement(2), root.getChildElement(2));

        // No match: the selection stays; a syntax error is refused.
        assertFalse(run(cmd, view, "//none"));
        assertSelected(view, root.getChildElement(2), root.getChildElement(2));
        assertFalse(cmd.prepare(view, "//p[", 0, 0));
    }
}
