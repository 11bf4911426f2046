/*
 * Runs two helper commands fetched by name once both command registries are filled. makeParagraphs
 * reads text from a clipboard swapped in by reflection and returns markup. Its prepareCommand
 * results show which parameters and clipboard contents it accepts. preview is only prepared, never
 * run, and applies when given a file or when a previewed URL is recorded on the view.
 */
package com.obdelio.xmleditapp.cmd.helper;

import static com.obdelio.xmledit.view.DocumentViews.*;
import static org.junit.Assert.*;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.datatransfer.StringSelection;
import java.lang.reflect.Field;
import java.net.URL;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * makeParagraphs turns the text of the clipboard into paragraphs to be pasted (its result, which
 * a macro passes to paste); preview previews a file or the last converted one.
 */
public class HelperCommandsTest
{
    /**
     * Set only by the clipboard test; restoreClipboard writes the saved value back when it is not
     * null.
     */
    private Field clipboardField;
    private Object savedClipboard;

    @After
    public void restoreClipboard() throws Exception
    {
        if (clipboardField != null)
            clipboardField.set(null, savedClipboard);
    }

    @BeforeClass
    public static void registerCommands()
    {
        com.obdelio.xmledit.cmd.RegisterAll.registerAll();
        com.obdelio.xmleditapp.cmd.RegisterAll.registerAll();
    }

    @Test
    public void makeParagraphsOfTheClipboardText()
        throws Exception
    {
        // No display here: a local clipboard stands in for the toolkit's.
        java.awt.datatransfer.Clipboard clipboard =
            new java.awt.datatransfer.Clipboard("test");
        // Private static field read and replaced with a null receiver; the old value is kept for
        // restoreClipboard.
        Field field = Clipboard.class.getDeclaredField("clipboard");
        field.setAccessible(true);
        savedClipboard = field.get(null);
        clipboardField = field;
        field.set(null, clipboard);

        DocumentView view = view("<doc><p>x</p></doc>", "file:/tmp/paras.xml");
        Command cmd = Commands.getCommand("makeParagraphs");

        // Two lines, a blank line, then a line with leading spaces, an ampersand and a trailing
        // space.
        clipboard.setContents(new StringSelection("Apples\nPears\n\n  Plums & co "), null);
        // With [blocks], a blank line separates paragraphs: Apples and Pears join with one space,
        // and the third line is trimmed with its & escaped.
        assertTrue(cmd.prepareCommand(view, "[blocks] para", 0, 0));
        String blocks = (String) cmd.executeCommand(view, "[blocks] para", 0, 0);
        assertTrue(blocks, blocks.contains(
            "<para xmlns=''>Apples Pears</para><para xmlns=''>Plums &amp; co</para>"));

        // Without [blocks], each non-blank line is a paragraph, so the four lines give three para
        // elements.
        assertTrue(cmd.prepareCommand(view, "para", 0, 0));
        String lines = (String) cmd.executeCommand(view, "para", 0, 0);
        assertEquals(3, lines.split("<para ").length - 1);

        // No element name; XML on the clipboard.
        assertFalse(cmd.prepareCommand(view, "[blocks]", 0, 0));
        // Text that begins with an XML declaration is refused even though the element name is
        // valid.
        clipboard.setContents(new StringSelection("<?xml version='1.0'?><p/>"), null);
        assertFalse(cmd.prepareCommand(view, "para", 0, 0));
    }

    @Test
    public void previewNeedsAFileOrALastConvertedOne()
        throws Exception
    {
        DocumentView view = view("<doc/>", "file:/tmp/preview.xml");
        Command cmd = Commands.getCommand("preview");

        assertTrue(cmd.prepareCommand(view, "preview.html", 0, 0));
        assertFalse(cmd.prepareCommand(view, null, 0, 0));
        // With no previewed URL recorded, [lastConverted] has nothing to preview.
        assertFalse(cmd.prepareCommand(view, "[lastConverted]", 0, 0));

        // Records a URL on this view, after which the same prepare call succeeds.
        SelectConvertedFile.setPreviewedURL(view, new URL("file:/tmp/out.html"));
        assertTrue(cmd.prepareCommand(view, "[lastConverted]", 0, 0));
    }
}
