/*
 * Dialog showing the current clipboard content: XML or plain text in a read-only editor pane, or
 * an image when there is no text. createForm reads the clipboard once and builds the form, and
 * showContent packs and shows the dialog and queues the text rendering. The checkbox switches
 * between plain text and an indented, colourized HTML rendering through toggleColorize. The last
 * scroller size and the colourize choice are kept in static fields shared by all instances,
 * written by close and read by the next createForm.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.save.DocumentIndenter;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.TreeViewSettings;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

import org.xml.sax.InputSource;

public final class ClipboardViewer extends DialogBase
{
    /**
     * Clipboard text read once in createForm; null means no text, and an empty string marks an
     * image that could not be read.
     */
    private String textContent;
    private boolean isXMLContent;

    private JScrollPane scroller;
    private JEditorPane textPane;

    // Created only when there is text content; enabled only for XML content.
    private JCheckBox colorizeToggle;

    private XMLColorizer colorizer;

    /**
     * Null until the first dialog builds its form, which then sets both defaults.
     */
    private static Dimension preferredSize;
    private static boolean preferColorize;

    public ClipboardViewer(Component dialogAnchor)
    {
        super(dialogAnchor, Msg.msg("viewClipboardContent"), 43);
        initGlassPane();
    }

    protected Component createForm()
    {
        if(preferredSize == null)
        {
            // First opening uses 600 by 400 scaled pixels with colourizing on; later openings
            // reuse what close saved.
            preferredSize = DialogUtil.pxDimension(600, 400);
            preferColorize = true;
        }

        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        panel.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        scroller = new JScrollPane();
        scroller.setPreferredSize(preferredSize);
        panel.add(scroller, BorderLayout.CENTER);

        XMLClipboard clip = XMLClipboard.getInstance();
        textContent = clip.get();
        isXMLContent = false;

        // The XML flag is only queried when text exists; otherwise it stays false.
        if(textContent != null)
        {
            XMLClipboard.Info clipInfo = clip.getInfo(null);
            isXMLContent = clipInfo.isXMLContent;
        }

        // An image is shown only when there is no text; if the clipboard reports an image but
        // returns none, an empty text pane is shown instead.
        if(textContent == null && ClipboardUtil.hasImage())
        {
            Image image = ClipboardUtil.getImage();
            if(image != null)
            {
                JLabel label = new JLabel(new ImageIcon(image));
                scroller.setViewportView(label);
            }
            else
            {
                textContent = "";
                isXMLContent = false;
            }
        }

        // colorizeToggle exists only on this branch. For image content it stays null, but
        // isXMLContent stays false there too, so close and updateTextPane never reach it.
        if(textContent != null)
        {
            textPane = new JEditorPane();
            HTMLEditorKit htmlKit = (HTMLEditorKit)
                textPane.getEditorKitForContentType("text/html");
            textPane.setEditorKit(htmlKit);
            textPane.setEditable(false);

            scroller.setViewportView(textPane);

            colorizeToggle = new JCheckBox(Msg.msg("colorizeXML"));
            // Starts checked only for XML content when the saved preference is on, and is disabled
            // for non-XML, so plain text is never colourized.
            colorizeToggle.setSelected(isXMLContent && preferColorize);
            colorizeToggle.setEnabled(isXMLContent);
            colorizeToggle.addActionListener(this);
            colorizeToggle.setActionCommand("toggleColorize");

            panel.add(colorizeToggle, BorderLayout.SOUTH);
        }

        return panel;
    }

    public void toggleColorize()
    {
        // Rendering runs under the dialog's wait cursor, which is reset in finally even if
        // rendering throws.
        waitCursor(true);
        try
        {
            updateTextPane();
        }
        finally
        {
            waitCursor(false);
        }
    }

    private void updateTextPane()
    {
        // Clears the old document before the content type changes, then loads the new text through
        // read, which uses the editor kit of the type just set.
        textPane.setText(null);

        String text;
        if(isXMLContent && colorizeToggle.isSelected())
        {
            textPane.setContentType("text/html");

            text = indentXML(textContent);

            text = colorizeXML(text);
        }
        else
        {
            textPane.setContentType("text/plain");
            text = textContent;
        }

        try
        {
            textPane.read(new StringReader(text), null);
        }
        catch(IOException ex)
        {
            // Can't happen
        }

        // Scrolls back to the top-left corner after loading.
        textPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * Returns the text unchanged if parsing or writing fails.
     */
    private String indentXML(String text)
    {
        Document doc = null;

        InputSource in = new InputSource(new StringReader(text));
        // The parser gets a file URL as its system id, giving relative references a base.
        in.setSystemId(FileUtil.fileToURL(new File("(string)")).toExternalForm());
        DocumentLoader loader = new DocumentLoader();
        try
        {
            doc = loader.load(in);
        }
        catch(Exception ex)
        {
        }

        if(doc != null)
        {
            StringWriter sw = new StringWriter();
            DocumentIndenter indenter = new DocumentIndenter(sw);
            indenter.setIndent(2);
            indenter.setMaxLineLength(70);
            indenter.setAddOpenLines(false);

            // Only prefixes actually used in the document are passed as preferences, and only when
            // any exist.
            PrefixEntry[] preferences =
                doc.getPrefixPreferences(true/*onlyUsed*/);
            if(preferences != null)
                indenter.setPrefixPreferences(preferences);

            try
            {
                indenter.write(doc);
                // The indented output is preceded by everything up to and including the first "?>"
                // of the original text, plus a newline; e.g. "<?xml version='1.0'?><a/>" has "?>"
                // at index 19, so its first 21 characters are kept. With no "?>", only the
                // indented output is returned.
                int declEnd = text.indexOf("?>");
                text = (declEnd < 0 ? "" : text.substring(0, declEnd+2) +
                    "\n") + sw.toString();
            }
            catch(Exception ex)
            {
            }
        }

        return text;
    }

    private String colorizeXML(String text)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<html><head><title></title></head>\n");
        buf.append("<body><pre>");

        // The colorizer is built on first use and reused for later toggles within this dialog.
        // Colours come from the tree view settings: doctype and entities share the markup colour,
        // CDATA uses the text colour, and anything unrecognized is shown in red.
        if(colorizer == null)
        {
            TreeViewSettings colors = Editor.getTreeViewFontsAndColors();

            colorizer = new XMLColorizer();
            colorizer.setProcessingInstructionColor(
                AWTUtil.toHexString(colors.piColor));
            String markupColor = AWTUtil.toHexString(colors.markupColor);
            colorizer.setDoctypeColor(markupColor);
            colorizer.setElementColor(
                AWTUtil.toHexString(colors.elementNameColor));
            colorizer.setAttributeNameColor(
                AWTUtil.toHexString(colors.attributeNameColor));
            colorizer.setAttributeValueColor(
                AWTUtil.toHexString(colors.attributeValueColor));
            colorizer.setEntityColor(markupColor);
            String textColor = AWTUtil.toHexString(colors.textColor);
            colorizer.setTextColor(textColor);
            colorizer.setCdataColor(textColor);
            colorizer.setCommentColor(
                AWTUtil.toHexString(colors.commentColor));
            colorizer.setUnknownColor("red");
        }

        colorizer.colorize(text, buf);

        buf.append("</pre></body></html>\n");

        return buf.toString();
    }

    public void close()
    {
        // Saves the current scroll area size for the next opening, raising each side to at least
        // 100 scaled pixels; e.g. 80 by 500 becomes 100 by 500 when the scale factor is 1.
        preferredSize = scroller.getSize();

        int small = AWTUtil.px(100);

        if(preferredSize.width < small)
            preferredSize.width = small;
        if(preferredSize.height < small)
            preferredSize.height = small;

        // The choice is remembered only for XML content, where the checkbox is enabled.
        if(isXMLContent)
            preferColorize = colorizeToggle.isSelected();

        setVisible(false);
        dispose();
    }

    public void showContent()
    {
        // dialogButtons[0] becomes the root pane's default button, triggered by Enter.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        if(textContent != null)
        {
            // May take a while.

            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    updateTextPane();
                }
            });
        }

        setVisible(true);
    }
}
