/*
 * Tests a set of registered commands by fetching each one by name and running it on a document
 * view built from inline XML. The commands cover section promotion and demotion for DocBook 4
 * numbered and DocBook 5 recursive sections, resizeSVG's choice of the element it acts on, and
 * copyToClipboard; the value parsing of the SVG resize dialog's Info is tested too. Each test
 * selects nodes, checks whether prepareCommand accepts that state, runs the command and compares
 * the resulting tree shape. The clipboard test replaces static fields by reflection before its
 * first copy, so that step must come first.
 */
package com.obdelio.xmleditapp.command;

import static com.obdelio.xmledit.view.DocumentViews.tree;
import static org.junit.Assert.*;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.SystemSelection;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;

import java.awt.datatransfer.DataFlavor;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The earlier version's section level, SVG resize and clipboard commands,
 * created by the application's command table and run on a document view.
 */
public class CommandsTest
{
    /**
     * Every command below is found by name, so both registries are filled once, before any test
     * runs.
     */
    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    /**
     * All views here share one file URL; only the XML differs.
     */
    private static DocumentView view(String xml)
        throws Exception
    {
        return DocumentViews.view(xml, "file:/tmp/commands.xml");
    }

    /**
     * Looks the command up by name and hands it to DocumentViews.run; the boolean it returns is
     * what the tests assert.
     */
    private static boolean run(String name, DocumentView view, String param)
    {
        return DocumentViews.run(Commands.getCommand(name), view, param);
    }

    @Test
    public void sectionLevelsOfDocBook4NumberedSections()
        throws Exception
    {
        // The second sect1 holds a sect2, so demoting it also has a subsection to push down.
        DocumentView view = view(
            "<article><title>A</title>" +
            "<sect1><title>One</title><para>1</para></sect1>" +
            "<sect1><title>Two</title><para>2</para>" +
            "<sect2><title>Two.1</title><para>3</para></sect2></sect1>" +
            "</article>");
        Element article = view.getDocument().getRootElement();

        // A top-level sect1 cannot be promoted.
        view.selectNode(article.getChildElement(2));
        // Only preparation is checked here: the selected section at index 2, titled Two, is a
        // child of article.
        assertFalse(Commands.getCommand("decrSectionLevel")
                    .prepareCommand(view, null, 0, 0));

        // Demoting wraps the section in a new sect1 with an empty title;
        // the section and its subsections go one level down.
        assertTrue(run("incrSectionLevel", view, null));
        // The tree is written as name(children): the selected sect1 became a sect2 inside a new
        // sect1, and its own sect2 became a sect3.
        assertEquals("article(title sect1(title para) " +
                     "sect1(title sect2(title para sect3(title para))))",
                     tree(article));
        // The wrapper took the selected section's place at index 2; its first child is the new
        // empty title and its second is the demoted section, whose title is still Two.
        Element wrapper = article.getChildElement(2);
        assertEquals("", wrapper.getChildElement(0).getText());
        assertEquals("Two", wrapper.getChildElement(1)
                     .getChildElement(0).getText());

        // Promoting it back moves it after its parent, which, left with its
        // title only, gets a paragraph.
        view.selectNode(wrapper.getChildElement(1));
        // The selection is the demoted section inside the wrapper, at index 1 after the title.
        assertTrue(run("decrSectionLevel", view, null));
        // The wrapper stays at index 2 with its empty title plus an added para; the promoted
        // section follows it at index 3, with its sect2 back in place.
        assertEquals("article(title sect1(title para) sect1(title para) " +
                     "sect1(title para sect2(title para)))",
                     tree(article));

        // A section holding the deepest level cannot be demoted.
        view = view("<article><sect1><title/><sect2><title/><sect3><title/>" +
                    "<sect4><title/><sect5><title/><para/></sect5></sect4>" +
                    "</sect3></sect2></sect1></article>");
        // This sect1 has a chain of descendants down to sect5, and sect5 has no deeper numbered
        // level below it.
        view.selectNode(view.getDocument().getRootElement().getChildElement(0));
        assertFalse(Commands.getCommand("incrSectionLevel")
                    .prepareCommand(view, null, 0, 0));
    }

    @Test
    public void sectionLevelsOfDocBook5RecursiveSections()
        throws Exception
    {
        // Names in braces are namespace-qualified, so the parameter lists the section, title and
        // para elements of the DocBook namespace, separated by spaces.
        String ns = "{http://docbook.org/ns/docbook}";
        String param = ns + "section " + ns + "title " + ns + "para";
        DocumentView view = view(
            "<article xmlns='http://docbook.org/ns/docbook'><title>A</title>" +
            "<section><title>One</title><para>1</para></section>" +
            "<section><title>Two</title><para>2</para></section>" +
            "<section><title>Three</title><para>3</para></section></article>");
        Element article = view.getDocument().getRootElement();

        // Two sibling sections selected together go down into one section.
        view.selectNodeRange(article.getChildElement(2), article.getChildElement(3));
        // Two and Three, at indexes 2 and 3, were selected as a range; they now sit in one new
        // section whose title comes first.
        assertTrue(run("incrSectionLevel", view, param));
        assertEquals("article(title section(title para) " +
                     "section(title section(title para) section(title para)))",
                     tree(article));

        // Promoting the first of them splits its parent: the sections after
        // it go into a new section after it.
        Element parent = article.getChildElement(2);
        // Selects Two, the first section inside the new section, at index 1 after its title.
        view.selectNode(parent.getChildElement(1));
        assertTrue(run("decrSectionLevel", view, param));
        // The parent is left with a title and a para; Two follows it, and then a new section
        // holding Three.
        assertEquals("article(title section(title para) section(title para) " +
                     "section(title para) section(title section(title para)))",
                     tree(article));
        // Index 3 is the promoted section, still titled Two.
        assertEquals("Two", article.getChildElement(3).getChildElement(0).getText());

        // Without the names of the DocBook 5 elements, these are no sections.
        view.selectNode(article.getChildElement(1));
        assertFalse(Commands.getCommand("incrSectionLevel")
                    .prepareCommand(view, null, 0, 0));
    }

    @Test
    public void resizeSVGActsOnTheEnclosingSVGElement()
        throws Exception
    {
        // The svg element is the second child of doc and contains a rect.
        DocumentView view = view(
            "<doc><p>x</p><svg xmlns='http://www.w3.org/2000/svg' width='4in'>" +
            "<rect width='10' height='10'/></svg></doc>");
        Element root = view.getDocument().getRootElement();
        Command cmd = Commands.getCommand("resizeSVG");

        // With the rect inside svg selected, the command finds an SVG element to act on; with p
        // selected, it finds none.
        view.selectNode(root.getChildElement(1).getChildElement(0));
        assertTrue(cmd.prepareCommand(view, null, 0, 0));
        view.selectNode(root.getChildElement(0));
        assertFalse(cmd.prepareCommand(view, null, 0, 0));
    }

    @Test
    public void resizeSVGDialogReadsAndWritesTheSVGAttributes()
    {
        // Info is used without its dialog; the resolution of 96 is what converts inch lengths to
        // pixels below.
        ResizeSVGDialog.Info info = new ResizeSVGDialog.Info();
        info.resolution = 96;

        // Surrounding spaces are accepted, and the number comes back as a double with its unit
        // kept: " 10cm " reads back as 10.0cm, and a bare 200 as 200.0.
        assertTrue(info.setWidthAttribute(" 10cm "));
        assertTrue(info.setHeightAttribute("200"));
        assertEquals("10.0cm", info.getWidthAttribute());
        assertEquals("200.0", info.getHeightAttribute());
        // A negative width is refused, and the value set before is left as it was.
        assertFalse(info.setWidthAttribute("-3px"));
        assertEquals("10.0cm", info.getWidthAttribute());

        // viewBox lengths are converted to pixels; width and height must be
        // positive.
        assertTrue(info.setViewBoxAttribute("0 -10 1in 50"));
        // 1in at 96 per inch becomes 96.0, while the negative y of -10 is kept as it is.
        assertEquals("0.0 -10.0 96.0 50.0", info.getViewBoxAttribute());
        // A zero width is refused.
        assertFalse(info.setViewBoxAttribute("0 0 0 50"));
        // Three numbers instead of four are refused as well.
        assertFalse(info.setViewBoxAttribute("0 0 50"));
        assertEquals("0.0 -10.0 96.0 50.0", info.getViewBoxAttribute());

        // A leading defer is dropped from the stored value, while the alignment and slice are
        // kept.
        assertTrue(info.setPreserveAspectRatioAttribute("defer xMinYMax slice"));
        assertEquals("xMinYMax slice", info.getPreserveAspectRatioAttribute());
        // crop is refused, so the previous value remains.
        assertFalse(info.setPreserveAspectRatioAttribute("xMinYMax crop"));
        assertEquals("xMinYMax slice", info.getPreserveAspectRatioAttribute());
        // none on its own is accepted and replaces the previous value.
        assertTrue(info.setPreserveAspectRatioAttribute("none"));
        assertEquals("none", info.getPreserveAspectRatioAttribute());
    }

    @Test
    public void copyToClipboardPutsItsParameter()
        throws Exception
    {
        // No display here: a clipboard and the private system selection
        // stand in for the toolkit's.
        java.awt.datatransfer.Clipboard clipboard =
            new java.awt.datatransfer.Clipboard("test");
        set(Clipboard.class, "clipboard", clipboard);
        set(SystemSelection.class, "initialized", true);

        DocumentView view = view("<doc>x</doc>");
        // The parameter starts with a bracketed target, and the rest is the text to copy.
        assertTrue(run("copyToClipboard", view, "[clipboard]Hello, world"));
        assertEquals("Hello, world",
                     clipboard.getData(DataFlavor.stringFlavor));

        // Copying to the system selection leaves the text copied earlier on the clipboard
        // untouched.
        assertTrue(run("copyToClipboard", view, "[systemSelection]<b/>"));
        assertEquals("<b/>", SystemSelection.get(view.getPanel()));
        assertEquals("Hello, world",
                     clipboard.getData(DataFlavor.stringFlavor));

        // Nothing to copy.
        assertFalse(Commands.getCommand("copyToClipboard")
                    .prepareCommand(view, "[clipboard]", 0, 0));
    }

    /**
     * Writes a private static field by reflection; null works as the target object because the
     * field is static.
     */
    private static void set(Class<?> c, String name, Object value)
        throws Exception
    {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
