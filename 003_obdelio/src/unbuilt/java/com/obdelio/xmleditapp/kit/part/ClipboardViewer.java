/*
 * A dialog showing what is on the editor's clipboard. If the clipboard holds no text but the
 * system clipboard has an image, the image is shown. Otherwise the text is shown, and content
 * flagged as XML can be re-indented and colored as HTML. createForm picks the content and builds
 * the widgets. showContent packs and shows the dialog, then fills the text pane on a later event.
 * close saves the scroller size and the colorize choice in static fields, so the next viewer opens
 * with them.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ClipboardUtil;
import com.obdelio.guiutil.DialogBase;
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
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.xml.sax.InputSource;

public final class ClipboardViewer extends DialogBase
{
    /**
     * <init>
     */
    public ClipboardViewer(Dialog dialogAnchor) {
	super(dialogAnchor, Msg.msg("viewClipboardContent"), 43);
        
        initGlassPane();
    }

    /**
     * <init>
     */
    public ClipboardViewer(Component dialogAnchor) {
	super(dialogAnchor, Msg.msg("viewClipboardContent"), 43);
        
        initGlassPane();
    }    

    protected Component createForm()
    {
	JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	
	// The scroller starts at the size saved by the last close, or 600x400 the first time.
	scroller = new JScrollPane();
	scroller.setPreferredSize(preferredSize);
	panel.add(scroller, BorderLayout.CENTER);

        XMLClipboard clipboard = XMLClipboard.getInstance();

        textContent = clipboard.get();
        isXMLContent = false;

        if(textContent != null) {
            // The XML flag is read only when text exists, so isXMLContent can be true only when
            // textContent is non-null.
            isXMLContent = clipboard.getInfo(null).isXMLContent;
        }
        
        // An image is used only when there is no text; if an image is reported but cannot be read,
        // an empty text view is shown instead.
        if(textContent == null && ClipboardUtil.hasImage()) {
            Image im = ClipboardUtil.getImage();
            if(im != null) {
                JLabel imageLabel = new JLabel(new ImageIcon(im));
                scroller.setViewportView(imageLabel);
            } else {
                textContent = "";
                isXMLContent = false;
            }
        }
        
        // textPane and colorizeToggle are created only here, so they stay null when an image is
        // shown.
        if(textContent != null) {
            textPane = new JEditorPane();
            textPane.setEditable(false);
            scroller.setViewportView(textPane);
        
            colorizeToggle = new JCheckBox(Msg.msg("colorizeXML"));
            // The box is ticked only for XML content when the last viewer left colorizing on, and
            // it is disabled for non-XML text.
            colorizeToggle.setSelected(isXMLContent && preferColorize);
            colorizeToggle.setEnabled(isXMLContent);
            colorizeToggle.addActionListener(this);
            // The command string matches the name of the toggleColorize method below.
            colorizeToggle.setActionCommand("toggleColorize");

            panel.add(colorizeToggle, BorderLayout.SOUTH);
        }

	return panel;
    }

    /**
     * toggleColorize
     */
    public void toggleColorize() 
    {
        waitCursor(true);
        try {
            updateTextPane();
        } finally {
            waitCursor(false);
        }
    }

    private void updateTextPane()
    {
        // The old text is cleared before the content type changes, so the previous document is not
        // reinterpreted as the new type.
        textPane.setText(null);

        String content;
        
        // XML with the box ticked is indented, then colored and loaded as HTML; anything else is
        // loaded as plain text.
        if(isXMLContent && colorizeToggle.isSelected()) {
            textPane.setContentType("text/html");
            content = colorizeXML(indentXML(textContent));
        } else {
            textPane.setContentType("text/plain");
            content = textContent;
        }

        try {
            // Reading from a StringReader; any IOException is ignored and the pane stays empty.
            textPane.read(new StringReader(content), null);
        } catch(IOException e) {
            // Ignored.
        }

        // Scrolls back to the top-left corner after each reload.
        textPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    /**
     * indentXML
     */
    private String indentXML(String content) 
    {
        // If parsing or writing fails, the input is returned unchanged, so the caller always gets
        // some text.
        Document doc = null;

        InputSource source = new InputSource(new StringReader(content));
        source.setSystemId(FileUtil.fileToURL(
            new File("(string)")).toExternalForm());

        DocumentLoader loader = new DocumentLoader();
        try {
            doc = loader.load(source);
        } catch(Exception ex) {
            // Nothing to do.
        }

        if(doc != null) {
            StringWriter strWriter = new StringWriter();
            DocumentIndenter writer = new DocumentIndenter(strWriter);
            // Output uses 2-space indentation and lines of at most 70 characters.
            writer.setIndent(2);
            writer.setMaxLineLength(70);
            writer.setAddOpenLines(false);
            
            PrefixEntry[] prefixEntries = doc.getPrefixPreferences(true);
            // The document's own prefix preferences are passed on when present, so the namespace
            // prefixes are kept.
            if(prefixEntries != null) {
                writer.setPrefixPreferences(prefixEntries);
            }

            try {
                writer.write(doc);

                StringBuilder buf = new StringBuilder();
                // Re-adds the text up to the first "?>" as a prolog, if there is one.
                int declEnd = content.indexOf("?>");
                // For "<?xml version='1.0'?><a/>", declEnd is 19, so the first 21 characters are
                // re-added, followed by a newline.
                if (declEnd >= 0) {
                    buf.append(content.substring(0, declEnd + 2));
                    buf.append("\n");
                }
                buf.append(strWriter.toString());
                content = buf.toString();
            } catch(Exception e) {
                // Nothing to do.
            }
        }

        return content;
    }

    /**
     * colorizeXML
     */
    private XMLColorizer colorizer;

    private String colorizeXML(String content)
    {
        StringBuilder buf = new StringBuilder();
        buf.append("<html><head><title></title></head>\n");
        buf.append("<body><pre>");

        // The colorizer is built once per dialog from the tree view's font and color settings,
        // then reused on every toggle.
        if(colorizer == null) {
            TreeViewSettings settings = Editor.getTreeViewFontsAndColors();

            colorizer = new XMLColorizer();
            
            colorizer.setProcessingInstructionColor(
                AWTUtil.toHexString(settings.piColor));

            String markupColor = AWTUtil.toHexString(settings.markupColor);
            // Doctype and entity share the markup color; text and CDATA share the text color.
            colorizer.setDoctypeColor(markupColor);
                
            colorizer.setElementColor(
                AWTUtil.toHexString(settings.elementNameColor));

            colorizer.setAttributeNameColor(
                AWTUtil.toHexString(settings.attributeNameColor));
            colorizer.setAttributeValueColor(
                AWTUtil.toHexString(settings.attributeValueColor));

            colorizer.setEntityColor(markupColor);

            String textColor = AWTUtil.toHexString(settings.textColor);
            colorizer.setTextColor(textColor);
            colorizer.setCdataColor(textColor);

            colorizer.setCommentColor(
                AWTUtil.toHexString(settings.commentColor));

            // Anything the colorizer cannot classify is shown in red.
            colorizer.setUnknownColor("red");
        }

        colorizer.colorize(content, buf);

        buf.append("</pre></body></html>\n");
        return buf.toString();
    }

    /**
     * close
     */
    public void close()
    {
	// The size is saved before dispose and kept at no less than 100x100; for example, 80x300 is
	// saved as 100x300.
	preferredSize = scroller.getSize();
	if(preferredSize.width < 100) {
	    preferredSize.width = 100;
	}
	if(preferredSize.height < 100) {
	    preferredSize.height = 100;
	}

        // Only XML viewers update the saved preference, so viewing plain text or an image leaves
        // it unchanged.
        if(isXMLContent) {
            preferColorize = colorizeToggle.isSelected();
        }
        
	setVisible(false);
	dispose();
    }
    
    /**
     * showContent
     */
    private JScrollPane scroller;
    private JEditorPane textPane;
    private JCheckBox colorizeToggle;
    
    private String textContent;
    private boolean isXMLContent;

    /**
     * Both statics are shared by every viewer instance.
     */
    private static Dimension preferredSize = new Dimension(600, 400);
    private static boolean preferColorize = true;

    public void showContent()
    {
	// The first dialog button becomes the default, triggered by Enter.
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

        // Only text needs filling; an image was already placed in the viewport by createForm.
        if(textContent != null) {
            // Fill the text pane once the dialog is shown.
            
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateTextPane();
                    }
                });
        }

        setVisible(true);
    }
}
