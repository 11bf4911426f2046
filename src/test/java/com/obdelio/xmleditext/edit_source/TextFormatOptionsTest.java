package com.obdelio.xmleditext.edit_source;

import static org.junit.Assert.*;

import com.obdelio.util.Preferences;

import java.awt.Component;
import java.awt.Container;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The text files sheet of the edit source add-on, as the Options dialog uses it.
 */
public class TextFormatOptionsTest
{
    private static <T> T find(Container c, Class<T> type, int index)
    {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && index-- == 0) {
                return type.cast(child);
            }
        }
        return null;
    }

    @Test
    public void suffixesEncodingAndLineSeparatorAreStored() throws Exception
    {
        TextFormat format = new TextFormat();
        TextFormatOptions sheet = new TextFormatOptions(format);
        Container pane = sheet.getPane();
        JTextArea suffixes =
            (JTextArea) find(pane, javax.swing.JScrollPane.class, 0).getViewport().getView();
        JComboBox<?> encoding = find(pane, JComboBox.class, 0);
        JComboBox<?> lineSeparator = find(pane, JComboBox.class, 1);

        // By default: the suffixes of the syntaxes but XML and HTML, sorted.
        Preferences prefs = new Preferences();
        sheet.fillPane(prefs);
        List<String> shown = Arrays.asList(suffixes.getText().split(" "));
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("css", "java", "txt")));
        assertFalse(shown.contains("xml"));
        assertFalse(shown.contains("htm"));
        assertTrue(shown.indexOf("css") < shown.indexOf("txt"));

        // Typed suffixes are stored in lower case and sorted; the labels of the first two choices
        // are stored as "(original)" and "(system)".
        suffixes.setText(" TXT md\ncss ");
        encoding.setSelectedItem("UTF-8");
        lineSeparator.setSelectedIndex(1);
        assertTrue(sheet.validatePane(prefs));
        assertArrayEquals(new String[] { "css", "md", "txt" },
                          prefs.getStrings("textformat.suffixes", null));
        assertEquals("UTF-8", prefs.getString("textformat.encoding", null));
        assertEquals("(system)", prefs.getString("textformat.lineSeparator", null));

        // Shown again as stored; applying them makes the text format compute its suffixes again.
        sheet.fillPane(prefs);
        assertEquals("css md txt", suffixes.getText());
        assertEquals(1, lineSeparator.getSelectedIndex());
        format.supportedSuffixSet = new HashSet<String>();
        sheet.applyPreferences(prefs);
        assertNull(format.supportedSuffixSet);
    }
}
