/*
 * Scans every Messages.properties file under the classpath root for screen texts that only restate
 * their key. It also builds a ConversionParametersPane and looks for shown texts that still
 * contain a raw "CPE." key. collectTexts walks the Swing component tree, scan walks the directory
 * tree, and words reduces both keys and values to lowercase words so they can be compared.
 */
package com.obdelio.util;

import static org.junit.Assert.assertEquals;

import com.obdelio.xmleditapp.kit.ConversionParametersPane;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Test;

/**
 * The titles, prompts, hints, headers and tool tips that the screens show must say something,
 * not merely repeat the words of their key ("OCE.title=Title", "pickToolTip=Pick tool tip"),
 * and be found in their package's messages.
 */
public class MessagesTextTest
{
    @Test
    public void screenTextsDoNotRepeatTheirKey() throws Exception
    {
        // Four parents up from com/obdelio/guiutil/Messages.properties is the directory holding
        // the com folder, which is the root of the compiled resources.
        File root = new File(Localizer.class.getResource(
            "/com/obdelio/guiutil/Messages.properties").toURI())
            .getParentFile().getParentFile().getParentFile().getParentFile();
        List<String> found = new ArrayList<String>();
        scan(root, found);
        // Comparing with an empty list makes a failure print every offending file and key.
        assertEquals(new ArrayList<String>(), found);
    }

    @Test
    public void conversionParametersPaneShowsNoKey()
    {
        List<String> found = new ArrayList<String>();
        collectTexts(new ConversionParametersPane(), found);
        // Only texts still holding a "CPE." key are kept, since those are keys the pane showed
        // without resolving.
        found.removeIf(text -> !text.contains("CPE."));
        assertEquals(new ArrayList<String>(), found);
    }

    private static void collectTexts(Container container, List<String> found)
    {
        for (Component c : container.getComponents()) {
            if (c instanceof JLabel) {
                found.add(((JLabel) c).getText());
            } else if (c instanceof JTextComponent) {
                found.add(((JTextComponent) c).getText());
            } else if (c instanceof AbstractButton) {
                found.add(((AbstractButton) c).getText());
            } else if (c instanceof JScrollPane) {
                // Each scroll pane in this pane is taken to wrap a table with at least two
                // columns, and the first two headers are joined into one text.
                JTable table = (JTable) ((JScrollPane) c).getViewport().getView();
                found.add(table.getColumnName(0) + table.getColumnName(1));
            }
            // Labels, text components and buttons are Containers too, so every component is
            // descended into after its own text is taken.
            if (c instanceof Container) {
                collectTexts((Container) c, found);
            }
        }
    }

    private static void scan(File dir, List<String> found) throws Exception
    {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                scan(file, found);
            } else if (file.getName().equals("Messages.properties")) {
                Properties messages = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    messages.load(in);
                }
                for (String key : messages.stringPropertyNames()) {
                    // The key's last dot-separated part, so "OCE.title" gives "title" and a key
                    // without a dot is used whole.
                    String name = key.substring(key.lastIndexOf('.') + 1);
                    String raw = messages.getProperty(key);
                    String value = words(raw);
                    // For example, "pickToolTip" with value "Pick tool tip" gives "pick tool tip"
                    // on both sides and matches KINDS, so it is reported. A value of exactly
                    // "Title" is reported under any key, and "nameLabel" with the raw value "name"
                    // is reported through the Label rule.
                    if ((value.equals(words(name)) && name.matches(KINDS))
                        || raw.matches("Title|Prompt|Hint")
                        || (name.endsWith("Label")
                            && raw.equals(words(name.replaceAll("Label$", ""))))) {
                        found.add(file.getPath() + ": " + key);
                    }
                }
            }
        }
    }

    /**
     * Must match the whole last key part: names ending in a tool tip, numbered hint, prompt,
     * header or info kind, or names starting with "about" or "hint" before a capital.
     */
    private static final String KINDS =
        ".+(ToolTip|Hint\\d*|Prompt|Header|Info)|about[A-Z].*|hint[A-Z].*";

    private static String words(String s)
    {
        // For example, "Save {0} fooBar" becomes "Save   fooBar", then "Save   foo Bar", then
        // "save foo bar": placeholders and non-letters collapse to single spaces and camel case is
        // split.
        return s.replaceAll("\\{\\d+\\}", " ").replaceAll("([a-z])([A-Z])", "$1 $2")
            .replaceAll("[^A-Za-z]+", " ").trim().toLowerCase();
    }
}
