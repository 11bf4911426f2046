package com.obdelio.xmleditext.docbook.table;

import static org.junit.Assert.*;

import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpec;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmleditapp.config.CommandInfo;
import com.obdelio.xmleditapp.config.Configuration;
import com.obdelio.xmleditapp.config.Loader;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.DocumentViews;

import java.awt.Color;
import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CALS tables of the DocBook add-on: a column inserted through its configuration's command, and
 * the cell styles (spans, column widths, borders) of its style sheet's table extension.
 */
public class CALSTableTest
{
    /**
     * c3's colwidth "wide" is not a valid width. A's morerows pushes B of the third row into c2,
     * and the last entry turns its separators off.
     */
    private static final String ARTICLE =
        "<article xmlns='http://docbook.org/ns/docbook' version='5.0'>" +
        "<informaltable><tgroup cols='3'>" +
        "<colspec colname='c1' colwidth='1*'/><colspec colname='c2' colwidth='2*+10pt'/>" +
        "<colspec colname='c3' colwidth='wide'/>" +
        "<spanspec spanname='all' namest='c1' nameend='c3'/>" +
        "<tbody>" +
        "<row><entry spanname='all'>S</entry></row>" +
        "<row><entry morerows='1'>A</entry><entry namest='c2' nameend='c3'>BC</entry></row>" +
        "<row><entry>B</entry><entry rowsep='0' colsep='0'>C</entry></row>" +
        "</tbody></tgroup></informaltable></article>";

    @BeforeClass
    public static void registerCommands()
    {
        // The view's default bindings name these commands.
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
    }

    /**
     * Each test gets a fresh view, because the command edits the document.
     */
    private static DocumentView view() throws Exception
    {
        return DocumentViews.view(ARTICLE, "file:/tmp/cals.xml");
    }

    /** tgroup, then the path below it. */
    private static Element at(DocumentView view, int... path)
    {
        // article, informaltable, tgroup. Below it, 0 to 2 are the colspecs, 3 the spanspec and 4
        // the tbody.
        Element e = view.getDocument().getRootElement().getChildElement(0).getChildElement(0);
        for (int i : path) {
            e = e.getChildElement(i);
        }
        return e;
    }

    private static String attr(Element e, String name)
    {
        return e.getAttribute(Name.get(name));
    }

    @Test
    public void columnInsertedByTheConfigurationsCommand() throws Exception
    {
        Loader loader = new Loader();
        Configuration conf = loader.load(new File("src/main/addon/docbook/docbook5.xxe"));
        assertEquals(0, loader.getErrors().length);
        ((CommandInfo) conf.get("command")).registerCommands();
        Command cmd = Commands.getCommand("docbook.tableEdit");

        DocumentView view = view();
        // Outside a table the command is disabled.
        view.selectNode(view.getDocument().getRootElement());
        assertFalse(cmd.prepareCommand(view, "insertColumnAfter", 0, 0));

        // After the column of B (c2).
        view.selectNode(at(view, 4, 2, 0));
        assertTrue(cmd.prepareCommand(view, "insertColumnAfter", 0, 0));
        // Only the EXECUTION_FAILED result counts as a failure here.
        assertNotSame(Command.EXECUTION_FAILED,
                      cmd.executeCommand(view, "insertColumnAfter", 0, 0));

        Element tgroup = at(view);
        assertEquals("4", attr(tgroup, "cols"));
        // The new colspec follows c2; the spans still end at c3, now the fourth column.
        assertEquals("colspec", at(view, 2).getLocalName());
        // The inserted colspec gets no colname; the existing names are not shifted.
        assertNull(attr(at(view, 2), "colname"));
        assertEquals("c3", attr(at(view, 3), "colname"));
        // The spanspec is still at index 4 even though a colspec was inserted before it.
        assertEquals("c3", attr(at(view, 4), "nameend"));
        Element body = at(view, 5);
        // The first row's entry spans through the spanspec, so it needs no new entry.
        assertEquals(1, body.getChildElement(0).getChildElementCount());
        assertEquals("c3", attr(body.getChildElement(1).getChildElement(1), "nameend"));
        // The row without a spanning cell gets a new entry between B and C.
        Element row3 = body.getChildElement(2);
        // Only the third row gets a new cell; in the second row BC's span already covers the new
        // column.
        assertEquals(3, row3.getChildElementCount());
        assertEquals("", row3.getChildElement(1).getText());
        assertEquals("C", row3.getChildElement(2).getText());
    }

    @Test
    public void cellStylesFollowSpansWidthsAndSeparators() throws Exception
    {
        DocumentView view = view();
        StyledViewFactory factory = new StyledViewFactory(view);
        Color gray = Color.GRAY, light = Color.LIGHT_GRAY;
        com.obdelio.xmleditext.docbook.StyleSpecsImpl specs =
            new com.obdelio.xmleditext.docbook.StyleSpecsImpl(factory, gray, light);
        // Each call fills s, so s is cleared between calls.
        StyleSpec s = new StyleSpec();
        StyleSpec[] ss = { s };

        // The spanspec spans the three columns.
        assertEquals(1, specs.findStyleSpec(at(view, 4, 0, 0), ss));
        assertEquals(0, (int) s.startColumn.number);
        assertEquals(3, (int) s.columnSpan.number);

        s.clear();
        specs.findStyleSpec(at(view, 4, 1, 0), ss);
        // morerows='1' spans the cell over two rows, and colwidth 1* gives a width of 1.
        assertEquals(2, (int) s.rowSpan.number);
        assertEquals(StyleValue.Type.DIMENSION, s.width.type);
        assertEquals(1, s.width.number, 0);

        // namest/nameend: two columns from the second; no column width.
        s.clear();
        specs.findStyleSpec(at(view, 4, 1, 1), ss);
        assertEquals(1, (int) s.startColumn.number);
        assertEquals(2, (int) s.columnSpan.number);
        // A cell spanning several columns gets no single column's width.
        assertNull(s.width);

        // "2*+10pt": a fixed and a proportional width. Inner borders are drawn at the right, the
        // last row has none at the bottom.
        s.clear();
        specs.findStyleSpec(at(view, 4, 2, 0), ss);
        assertEquals(1, (int) s.startColumn.number);
        assertEquals(StyleValue.Type.LIST, s.width.type);
        // The fixed part comes first in the list, then the proportional one.
        assertEquals(StyleValue.Type.LENGTH_PT, s.width.list[0].type);
        assertEquals(10, s.width.list[0].number, 0);
        assertEquals(2, s.width.list[1].number, 0);
        assertEquals(gray, s.borderRightColor.color);
        // The cell is in the last row.
        assertEquals(light, s.borderBottomColor.color);
        assertEquals(light, s.borderTopColor.color);

        // An unknown colwidth is ignored; the last column has no separator at its right.
        s.clear();
        specs.findStyleSpec(at(view, 4, 2, 1), ss);
        // C's rowsep and colsep of 0 do not matter at the right, since c3 is the last column
        // anyway.
        assertEquals(2, (int) s.startColumn.number);
        assertNull(s.width);
        assertEquals(light, s.borderRightColor.color);

        // The table's frame (all, by default) is drawn around its only tgroup.
        s.clear();
        // The tgroup itself gets the frame.
        assertEquals(1, specs.findStyleSpec(at(view), ss));
        assertEquals(gray, s.borderTopColor.color);
        assertEquals(gray, s.borderBottomColor.color);
        assertEquals(gray, s.borderLeftColor.color);

        // Not a table element.
        assertEquals(0, specs.findStyleSpec(view.getDocument().getRootElement(), ss));
    }
}
