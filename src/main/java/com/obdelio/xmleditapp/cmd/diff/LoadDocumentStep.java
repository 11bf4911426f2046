/*
 * Extends the document loading step so that certain processing instructions are used up during
 * parsing and turned into properties instead of tree nodes. A serial number instruction inside an
 * element is attached to that element. Revisions and legacy serial-number instructions at document
 * level are stored as raw strings. documentLoaded parses those strings once loading ends: the
 * legacy data, a list of edit sessions followed by a parenthesized encoding that mirrors the
 * element tree, is matched element by element against the document. After that, serial numbers are
 * completed and the revisions object is attached.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.Console;
import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.Tree;
import com.obdelio.xml.name.Name;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** 
 * This class simply loads incoming DT extension Processing Instructions such as
 * {@code <?xxe-sn ...?>}, {@code <?xxe-serial-numbers (...)?>}, 
 * {@code <?xxe-revisions ...?>} and converts them into 
 * {@linkplain DiffSupport#SERIAL_NUMBER_PROPERTY Document properties}.
 */
public final class LoadDocumentStep extends com.obdelio.xml.load.LoadDocumentStep
{
    public LoadDocumentStep(boolean twoPasses, int loadOptions, Console console)
    {
        super(twoPasses, loadOptions, console);
    }

    /**
     * Captures processing instructions that are to be converted into 
     * document properties.
     *
     * @param target processing instruction target.
     * @param data processing instruction data.
     */
    @Override
    public void processingInstruction(String target, String data) 
        throws SAXException
    {
        // insideDTD and top() come from the superclass. The type of top().tree tells whether the
        // instruction appears inside an element or at document level, and any tree that is not an
        // element is cast to Document below.
        if (! insideDTD) {
            Tree tree = top().tree;
            
            if (tree.getType() == Node.Type.ELEMENT) {
                // A serial number instruction inside an element is always used up. The parsed
                // value is stored on that element, and data that does not parse is dropped without
                // a message.
                if ("xxe-sn".equals(target)) {
                    SerialNumber sn = SerialNumber.fromString(data);
                    if (sn != null) {
                        tree.putProperty(DiffSupport.SERIAL_NUMBER_PROPERTY, sn);
                    }
                
                    return;
                }
            } else {
                Document doc = (Document) tree;
                
                // Document-level revisions and legacy serial numbers are captured only when the
                // document already has an element child; otherwise they fall through to ordinary
                // handling. Only the raw data is kept until documentLoaded, and a later
                // instruction with the same target overwrites it.
                if ("xxe-revisions".equals(target) && hasRootElement(doc)) {
                    revisionsData = data;
                    return;
                } else if ("xxe-serial-numbers".equals(target) && 
                           hasRootElement(doc)) {
                    legacySerialNumbers = data;
                    return;
                }
            }
        }

        // Everything not used up above, including every instruction inside a DTD, gets the default
        // handling.
        super.processingInstruction(target, data);
    }
    
    private static boolean hasRootElement(Document doc)
    {
        // True when any child of the document is an element.
        for (Node node = doc.getFirstChild(); node != null; 
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @param doc document whose collected serial numbers are to be added. 
     */
    @Override
    public void documentLoaded(Document doc)
    {
        // Legacy serial numbers are applied first, so the hasSerialNumbers check below can see
        // them. A parse failure is only reported as a warning, and loading continues.
        if (legacySerialNumbers != null) {
            if (console != null) {
                console.showMessage(Msg.msg("loadingSerialNumbers", "xxe-serial-numbers"),
                                    Console.MessageType.INFO);
            }
            
            try {
                loadSerialNumbers(legacySerialNumbers, doc);
            } catch (SAXParseException ex) {
                if (console != null) {
                    console.showMessage(format(ex), Console.MessageType.WARNING);
                }
            }
        }

        // Serial numbers are completed when any exist or when revisions data was captured, and
        // this happens before the revisions are loaded.
        if (DiffSupport.hasSerialNumbers(doc) || revisionsData != null) {
            DiffSupport.doAddSerialNumbers(doc);
        }
        
        if (revisionsData != null) {
            if (console != null) {
                console.showMessage(Msg.msg("loadingRevisions", "xxe-revisions"),
                                    Console.MessageType.INFO);
            }
            
            // revisionsData is cleared after one use. A null result from Revisions.load leaves the
            // document without the revisions property and logs a warning.
            Revisions r = Revisions.load(revisionsData, doc);
            revisionsData = null;
            
            if (r != null) {
                doc.putProperty(DiffSupport.REVISIONS_PROPERTY, r);
            } else {
                if (console != null) {
                    console.showMessage(Msg.msg("cannotParsePI", "xxe-revisions"),
                                        Console.MessageType.WARNING);
                }
            }
        }
    }

    // Legacy ----------------------------------------------------------------
    
    private String revisionsData;
    /**
     * Raw data of the document-level revisions and legacy serial-number instructions, held from
     * parsing until documentLoaded.
     */
    private String legacySerialNumbers;
    
    /**
     * One line of the legacy session list: a modification date and the editor for that session.
     * The line's position gives the session its 1-based number in the serial number encoding.
     */
    private static final class EditSession
    {
        public EditSession(long date, String editor)
        {
            this.date = date;
            this.editor = editor;
        }
    
        public static EditSession fromString(String s)
        {
            long date = -1;
            String who = null;
                    
            // The line splits at its first space into a base-36 date before it and an editor after
            // it, trimmed. For "10 someone" the date is 36 and the editor is "someone". A space at
            // the start or end, an unparseable or non-positive date, or an empty editor yields
            // null.
            int index = s.indexOf(' ');
            if (index > 0 && index < s.length() - 1) {
                who = s.substring(index + 1).trim();
                if (who.length() == 0) {
                    who = null;
                }
        
                try {
                    date = Long.parseLong(s.substring(0, index).trim(), 36);
                } catch (NumberFormatException ex) {
                    // Enough.
                }
            }
    
            if (date > 0 && who != null) {
                return new EditSession(date, who);
            } else {
                return null;
            }
        }
    
        public final long date;
        public final String editor;
    }
    
    private void loadSerialNumbers(String data, Document doc)
        throws SAXParseException
    {
        EditSession[] editSessions = null;
        String[] error = new String[1];

        // The data is the session lines followed by the '(' that opens the tree encoding. The
        // character just before '(' is dropped as a separator, so "A\nB\n(" gives the lines "A"
        // and "B". No '(' at all, or a '(' at the very start, leaves no sessions and ends in a
        // parse error.
        int index = data.indexOf('(');
        if (index > 0) {
            String s = data.substring(0, index - 1);
            String[] lines = StringUtil.split(s, '\n');

            int length = lines.length;
            if (length > 0) {
                editSessions = new EditSession[length];
                for (int i = 0; i < length; ++i) {
                    editSessions[i] = EditSession.fromString(lines[i]);
                    if (editSessions[i] == null) {
                        error[0] = "'" + lines[i] + "', invalid session specification";
                        editSessions = null;
                        break;
                    }

                    // Checked only when assertions are enabled: session dates must not decrease.
                    assert (i == 0 || editSessions[i].date >= editSessions[i - 1].date);
                }

                if (editSessions != null) {
                    s = data.substring(index);
                    length = s.length();

                    // The root's group must parse and end exactly at the end of the data. Trailing
                    // text or any failure discards the sessions and asks the root element to
                    // remove the serial number property.
                    if (loadSerialNumbers(doc.getRootElement(), 
                                          editSessions, s, 0, length, error) != length) {
                        editSessions = null;

                        Name[] properties = new Name[1];
                        properties[0] = DiffSupport.SERIAL_NUMBER_PROPERTY;
                        doc.getRootElement().removeProperties(properties, true);
                    }
                }
            }
        }

        // Every failure surfaces as one SAXParseException whose message includes the recorded
        // detail when there is one, positioned with the inherited locator.
        if (editSessions == null) {
            String msg = Msg.msg("cannotParsePI", "xxe-serial-numbers");
            if (error[0] != null) {
                msg += ":\n" + error[0];
            }

            throw new SAXParseException(msg, locator);
        }
    }

    /**
     * Parses one element's group starting at startIndex and returns the index just past its
     * closing ')', or -1 with a message in error[0]. A group is '(' followed by either '-' for an
     * element with an inclusion, or a base-36 serial number followed, for each child element in
     * order, by one whitespace separator and that child's group; then ')'. Non-element children
     * play no part.
     */
    private static int loadSerialNumbers(Element element, 
                                         EditSession[] editSessions,
                                         String s, int startIndex, int stopIndex,
                                         String[] error)
    {
        int index = startIndex;

        // --------

        if (charAt(s, index, stopIndex) != '(') {
            error[0] = "expected '(' at offset " +
                index + ", found " +
                formatChar(charAt(s, index, stopIndex));
            return -1;
        }
        ++index;

        boolean skeletonElem = (element.getInclusion() != null);
        // An included element is encoded as "(-)" with no child groups. A '-' on a normal element
        // only records a warning and parsing continues, while an included element without '-'
        // fails.
        if (charAt(s, index, stopIndex) == '-') { // skeleton element
            if (! skeletonElem) {
                error[0] = "warning: expected included element, found normal element " +
                    element.getXPath();
            }
            ++index;
        } else {
            if (skeletonElem) {
                error[0] = "expected normal element, found included element " +
                    element.getXPath() + " (" + element.getInclusion() + ')';
                return -1;
            }

            // N.B. Java parseLong chokes on leading '-' as well!
            int numberIndex = index;
            // The number is the run of ASCII letters and digits, and a leading '-' stops the scan.
            // An empty run, or a value Long.parseLong rejects in base 36, leaves 0, which fails
            // the check below.
            while (true) {
                char c = charAt(s, index, stopIndex);
                if ((c >= '0' && c <= '9') ||
                    (c >= 'a' && c <= 'z') ||
                    (c >= 'A' && c <= 'Z')) {
                    ++index;
                } else {
                    break;
                }
            }

            long encodedSerialNumber = 0;
            if (index > numberIndex) {
                String ss = s.substring(numberIndex, index);
                try {
                    encodedSerialNumber = Long.parseLong(ss, 36);
                } catch (NumberFormatException ex) {
                    // Enough.
                }
            }

            // High 32 bits: session number; low 32 bits: edit number.
            long sessionNumber =
                (encodedSerialNumber & ~0xffffffffL) >>> 32;
            long editNumber = encodedSerialNumber & 0xffffffffL;

            // Session numbers are 1-based and must name an existing session, and the edit number
            // must be nonzero. For the value (1 << 32) | 5 the session is 1 and the edit is 5,
            // which is valid whenever at least one session exists.
            if (sessionNumber <= 0 || sessionNumber > editSessions.length || editNumber == 0) {
                error[0] = "invalid serial number: sessionPart=" +
                    sessionNumber + " (<=0 or >" + editSessions.length +
                    "), numberPart=" + editNumber;
                return -1;
            }

            long sessionIndex = sessionNumber - 1;
            long modDate = editSessions[(int) sessionIndex].date;

            // The stored serial number keeps the same layout but uses the 0-based session index,
            // so (1 << 32) | 5 becomes 5, dated with the first session's date.
            encodedSerialNumber = 0;
            encodedSerialNumber |= (sessionIndex << 32);
            encodedSerialNumber |= editNumber;
            SerialNumber sn = new SerialNumber(modDate, encodedSerialNumber);

            element.putProperty(DiffSupport.SERIAL_NUMBER_PROPERTY, sn);

            // --------

            for (Node child = element.getFirstChild(); child != null; 
                 child = child.getNextSibling()) {
                if (child.getType() == Node.Type.ELEMENT) {
                    // Each child element's group is preceded by exactly one separator: a space, a
                    // '\n', a lone '\r' or "\r\n".
                    char c = charAt(s, index, stopIndex);
                    switch (c) {
                    case ' ':
                    case '\n':
                        ++index;
                        break;
                    case '\r':
                        ++index;
                        if (charAt(s, index, stopIndex) == '\n') {
                            ++index;
                        }
                        break;
                    default:
                        error[0] = "expected whitespace character at offset " +
                            index + ", found " +
                            formatChar(c);
                        return -1;
                    }

                    index = loadSerialNumbers((Element) child,
                                              editSessions, 
                                              s, index, stopIndex,
                                              error);
                    // A failure in any child ends the whole parse with -1.
                    if (index < 0) {
                        return -1;
                    }
                }
            }
        }

        // --------

        if (charAt(s, index, stopIndex) != ')') {
            error[0] = "expected ')' at offset " +
                index + ", found " +
                formatChar(charAt(s, index, stopIndex));
            return -1;
        }
        ++index;

        return index;
    }

    private static char charAt(String s, int index, int stopIndex)
    {
        // Returns 0 at or past stopIndex as an end-of-data marker, so lookahead never reads out of
        // range. formatChar shows 0 as the end of data, which a literal NUL in the data would also
        // show.
        return (index < stopIndex ? s.charAt(index) : 0);
    }

    private static String formatChar(char c)
    {
        // Quotes the character after escaping it, so control characters such as a newline appear
        // in readable form in error messages.
        if (c != 0) {
            StringBuilder buf = new StringBuilder();
            buf.append('\'');
            StringUtil.escape(Character.toString(c), buf);
            buf.append('\'');
            return buf.toString();
        } else {
            return "(end of data)";
        }
    }
}
