/*
 * Turns plain text from the clipboard or system selection into an XML fragment of paragraph
 * elements for pasting. prepare parses the options, reads the text and keeps both in fields, so
 * doExecute depends on a successful prepare first. doExecute collapses white space in each line
 * and wraps each line, or with "[blocks]" each run of lines between blank lines, in the named
 * element inside the clipboard envelope element.
 */
package com.obdelio.xmleditapp.cmd.helper;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.guiutil.SystemSelection;
import com.obdelio.util.XMLText;
import com.obdelio.xml.clipboard.ClipboardFormat;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.view.DocumentView;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.util.ArrayList;

public class MakeParagraphs extends RecordableCommand {
    private Name elementName;
    private boolean systemSelection;
    private boolean blocks;

    private String pastable;

    @Override
    public boolean prepare(DocumentView view, String options,
                           int x, int y) {
        // Reset so a failed prepare leaves nothing from an earlier run.
        elementName = null;
        pastable = null;

        if (view.getDocument() == null) {
            return false;
        }
        if (options == null || options.length() == 0) {
            return false;
        }

        String s = null;
        
        // The element name follows the last "[...]" flag, if any.
        int i = options.lastIndexOf(']');
        if (i < 0) {
            s = options;
        } else if ((i + 1) < options.length()) {
            s = options.substring(i + 1);
        }
        
        if (s != null) {
            elementName = Name.fromString(s.trim());
        }
        if (elementName == null) {
            return false;
        }

        // Flags are found anywhere in the options, in any order.
        systemSelection = options.indexOf("[systemSelection]") >= 0;
        blocks = options.indexOf("[blocks]") >= 0;

        if (systemSelection) {
            pastable = SystemSelection.get(view.getPanel());
        } else {
            pastable = Clipboard.get(view.getPanel());
        }
        // Text that already starts with an XML declaration is refused, so only plain text is
        // converted.
        if (pastable == null || pastable.length() == 0 ||
            pastable.startsWith("<?xml ")) {
            return false;
        }

	return true;
    }

    @Override
    protected Object doExecute(DocumentView view, String options,
                               int x, int y) {
        ArrayList paragraphs = new ArrayList();
        StringBuilder block = new StringBuilder();

        LineNumberReader reader =
            new LineNumberReader(new StringReader(pastable));

        String line;
        while ((line = readLine(reader)) != null) {
            String s = XMLText.collapseWhiteSpace(line);
            // A blank line ends the current paragraph in blocks mode; in line mode it is simply
            // dropped.
            if (s.length() == 0) {
                if (blocks && block.length() > 0) {
                    paragraphs.add(block.toString());
                    block = new StringBuilder();
                }
                continue;
            } else {
                s = XMLText.filterText(s);
            }

            if (blocks) {
                // Lines of a block are joined by one space, so "a\nb\n\nc" gives the paragraphs "a
                // b" and "c".
                if (block.length() > 0) {
                    block.append(' ');
                }
                block.append(s);
            } else {
                paragraphs.add(s);
            }
        }
        // Flush the last block when the text does not end with a blank line.
        if (blocks && block.length() > 0) {
            paragraphs.add(block.toString());
        }

        int length = paragraphs.size();
        // Text made only of blank lines yields no paragraphs.
        if (length == 0) {
            return EXECUTION_FAILED;
        }
        
        StringBuilder result = new StringBuilder();
        result.append("<?xml version='1.0'?>");

        openTag(ClipboardFormat.ENVELOPE_NAME, result);
        for (int i = 0; i < length; ++i) {
            String s = (String) paragraphs.get(i);
            openTag(elementName, result);
            XMLText.escapeXML(s, result);
            closeTag(elementName, result);
        }
        closeTag(ClipboardFormat.ENVELOPE_NAME, result);
        
        return result.toString();
    }

    /**
     * On an IOException the trace is printed and null is returned, which ends the read loop early.
     */
    private static final String readLine(LineNumberReader reader) {
        try {
            return reader.readLine();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Each opening tag declares its own default namespace, so the envelope and paragraph elements
     * may use different namespaces.
     */
    private static final void openTag(Name name, StringBuilder buffer) {
        buffer.append('<');
        buffer.append(name.localPart);
        buffer.append(" xmlns='");
        buffer.append(name.namespace.uri);
        buffer.append("'>");
    }

    /**
     * Only the local part is written, matching the unprefixed opening tag.
     */
    private static final void closeTag(Name name, StringBuilder buffer) {
        buffer.append("</");
        buffer.append(name.localPart);
        buffer.append('>');
    }
}
