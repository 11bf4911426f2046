/*
 * Runs four application edit commands, each fetched by name from the command table once both
 * registries are filled for the class. Every test builds a document view from the shared DTD plus
 * a body, and sets a selection, a caret or a mark. It then calls prepareCommand to see whether the
 * command applies, or runs the command through run and compares the resulting element tree.
 * Behaviour that depends on the configuration comes from a system property keyed by the
 * configuration name. The paste test replaces a private static clipboard field by reflection, and
 * the @After method undoes both changes.
 */
package com.obdelio.xmleditapp.cmd.edit;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.ElementTemplate;
import com.obdelio.xmledit.edit.ElementTemplates;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The application's edit commands joined to the command table: list items demoted and promoted
 * as a configuration's list item specification says, preformatted text normalized, text styles
 * toggled, the clipboard pasted as element templates.
 */
public class EditCommandsTest
{
    /**
     * Internal subset used by every test: li may hold p or ul, so one item's paragraph can move
     * into the item before it. pre has a fixed xml:space of preserve, which p lacks, and p is the
     * element the normalization command is expected to refuse.
     */
    private static final String DTD =
        "<!DOCTYPE doc [<!ELEMENT doc (p|ul|pre)*>" +
        "<!ELEMENT p (#PCDATA|b)*><!ELEMENT b (#PCDATA)>" +
        "<!ELEMENT ul (li+)><!ELEMENT li (p|ul)+>" +
        "<!ELEMENT pre (#PCDATA)>" +
        "<!ATTLIST pre xml:space (preserve) #FIXED 'preserve'>]>";

    /**
     * Set only by the paste test; while it is null, restore leaves the clipboard alone.
     */
    private Field clipboardField;
    /**
     * Value the reflected field held before the paste test replaced it; written back after each
     * test.
     */
    private Object savedClipboard;

    @BeforeClass
    public static void registerCommands()
    {
        // Runs once per class, before any Commands.getCommand call below.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    @After
    public void restore() throws Exception
    {
        // The key is the configuration name, a space, then listItemSpecification; clearing it
        // keeps the specification from reaching other tests.
        System.clearProperty("EditCommandsTest listItemSpecification");
        // Null unless the paste test ran, so the other tests skip the reflective write.
        if (clipboardField != null)
            clipboardField.set(null, savedClipboard);
    }

    @Test
    public void listItemsDemotedAndPromotedAsTheConfigurationSays()
        throws Exception
    {
        DocumentView view = view(DTD + "<doc><ul><li><p>One</p></li>" +
                                 "<li><p>Two</p></li></ul></doc>",
                                 "file:/tmp/lists.xml");
        Document doc = view.getDocument();
        Element ul = doc.getRootElement().getChildElement(0);
        Command demote = Commands.getCommand("demoteListItem");
        Command promote = Commands.getCommand("promoteListItem");

        // The list item specification is a property of the document's configuration.
        doc.putProperty(com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY,
                        "EditCommandsTest");
        // Newline-separated key=value pairs naming the paragraph, item and list elements, here the
        // p, li and ul of the DTD.
        System.setProperty("EditCommandsTest listItemSpecification",
                           "paragraph=p\nitem=li\nlist=ul");

        // The first item has no item before it.
        view.selectNode(ul.getChildElement(0));
        // A false prepareCommand means the command does not apply here and the document is left
        // unchanged.
        assertFalse(demote.prepareCommand(view, null, 0, 0));

        // The second item becomes a paragraph of the first one, and back.
        view.selectNode(ul.getChildElement(1));
        // Demoting item two moves its p into item one, leaving the ul with a single li that holds
        // both paragraphs.
        assertTrue(run(demote, view, null));
        assertEquals("doc(ul(li(p p)))", tree(doc.getRootElement()));

        // The moved paragraph is now child 1 of the first li; promoting it makes a second li
        // again, so the text Two is back in item two.
        view.selectNode(ul.getChildElement(0).getChildElement(1));
        assertTrue(run(promote, view, null));
        assertEquals("doc(ul(li(p) li(p)))", tree(doc.getRootElement()));
        assertEquals("Two", ul.getChildElement(1).getChildElement(0).getText());

        // A configuration without a list item specification.
        view = view(DTD + "<doc><ul><li><p>One</p></li><li><p>Two</p></li></ul></doc>",
                    "file:/tmp/lists2.xml");
        view.getDocument().putProperty(
            com.obdelio.xml.doc.Constants.CONFIGURATION_NAME_PROPERTY, "NoLists");
        view.selectNode(view.getDocument().getRootElement().getChildElement(0)
                        .getChildElement(1));
        // Same selection that could be demoted above; only the configuration name differs, and no
        // specification property is set for it.
        assertFalse(demote.prepareCommand(view, null, 0, 0));
    }

    @Test
    public void preformattedTextLosesItsTabsAndCommonIndentation()
        throws Exception
    {
        // The first line starts with two tabs, the second with three, and the text ends with a
        // newline.
        DocumentView view = view(DTD + "<doc><pre>\t\tindented\n\t\t\tmore\n</pre>" +
                                 "<p>x</p></doc>", "file:/tmp/pre.xml");
        Element doc = view.getDocument().getRootElement();
        Command cmd = Commands.getCommand("normalizeWhiteSpacePre");

        // Caret at offset 2 of the pre's text, inside the leading tabs; this places the command
        // inside the pre.
        caret(view, (TextNode) doc.getChildElement(0).getFirstChild(), 2);
        // With tab width 4 the tabs become 8 and 12 spaces, the 8 spaces both lines share are
        // removed, and 0 and 4 remain; the final newline is kept.
        assertTrue(run(cmd, view, "4"));
        assertEquals("indented\n    more\n", doc.getChildElement(0).getText());

        // A tab width out of 1 to 16, and an element which does not preserve space.
        assertFalse(cmd.prepareCommand(view, "17", 0, 0));
        view.selectNode(doc.getChildElement(1));
        assertFalse(cmd.prepareCommand(view, "4", 0, 0));
    }

    @Test
    public void textStyleToggledOnTheSelectedText()
        throws Exception
    {
        DocumentView view = view(DTD + "<doc><p>Second paragraph</p></doc>",
                                 "file:/tmp/style.xml");
        Element p = view.getDocument().getRootElement().getChildElement(0);
        Command cmd = Commands.getCommand("toggleTextStyle");

        // The mark at offset 0 and the caret at offset 6 delimit the word Second.
        view.getMarkManager().set("MARK", (TextNode) p.getFirstChild(), 0);
        caret(view, (TextNode) p.getFirstChild(), 6);
        // Toggling b on plain text wraps it in a new b element, the only child element of p.
        assertTrue(run(cmd, view, "b"));
        assertEquals("p(b)", tree(p));
        assertEquals("Second", p.getChildElement(0).getText());

        // With the b element selected, the same toggle unwraps it, so p has no child element and
        // its text is whole again.
        view.selectNode(p.getChildElement(0));
        assertTrue(run(cmd, view, "b"));
        assertEquals("p", tree(p));
        assertEquals("Second paragraph", p.getText());
    }

    @Test
    public void clipboardLinesPastedAsAnElementTemplate()
        throws Exception
    {
        DocumentView view = view(DTD + "<doc><p>x</p></doc>", "file:/tmp/paste.xml");
        Document doc = view.getDocument();
        Command cmd = Commands.getCommand("pasteAs");
        // The after location with its bracketed option, then a #template reference naming the
        // element ul and the template name items, both as registered below.
        String param = "after[implicitElement] #template(ul,items)";

        // No display here: a local clipboard stands in for the system one.
        Field field = com.obdelio.guiutil.ClipboardUtil.class
            .getDeclaredField("systemClipboard");
        // The field is private and static, so it is made accessible and read and written with a
        // null receiver.
        field.setAccessible(true);
        // Saved and recorded in clipboardField before the replacement, so restore puts it back
        // even if an assertion below fails.
        savedClipboard = field.get(null);
        clipboardField = field;
        java.awt.datatransfer.Clipboard clipboard =
            new java.awt.datatransfer.Clipboard("test");
        field.set(null, clipboard);
        // Two lines, each ending with a newline; the expected result holds two paragraphs, so the
        // trailing newline adds none.
        clipboard.setContents(new StringSelection("Apples\nPears\n"), null);

        caret(view, (TextNode) doc.getRootElement().getChildElement(0).getFirstChild(), 0);
        // The document has no element templates.
        assertFalse(cmd.prepareCommand(view, param, 0, 0));

        ElementTemplates templates = new ElementTemplates();
        // Template body: each clipboard line yields a p inside the single li, {$line} taking that
        // line's text, which is why the second p holds Pears.
        Element ul = view("<ul><li><p>{$line}</p></li></ul>", "file:/tmp/t.xml")
            .getDocument().getRootElement();
        // Named items to match the #template reference in param, and marked selectable.
        templates.put(new ElementTemplate("items", (Element) ul.copy(), null,
                                          ElementTemplate.Selectable.TRUE));
        // Element templates are found through this document property; the earlier refusal came
        // before it was set.
        doc.putProperty(Constants.ELEMENT_TEMPLATES_PROPERTY, templates);

        assertTrue(run(cmd, view, param));
        // Pasted after the first p, so the new ul is the root's second child element.
        Element pasted = doc.getRootElement().getChildElement(1);
        assertEquals("ul(li(p p))", tree(pasted));
        assertEquals("Pears", pasted.getChildElement(0).getChildElement(1).getText());
    }
}
