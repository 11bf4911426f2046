package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.util.StringUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Command that turns diff mode on or off for a document, plus static helpers that number elements,
 * save those numbers in an xxe-serial-numbers processing instruction and restore them on load. The
 * document's edit session and each element's serial number are kept as properties.
 */
public final class DiffSupport extends RecordableCommand
{
    public DiffSupport()
    {}

// -------------------------------------------------------------------------
// RecordableCommand
// -------------------------------------------------------------------------

    /**
     Returns false if view's document is null
     or if action is not one of "on", "off", "toggle", or "state".

     @param view must not be null.
     @param action the action to be performed: "on" (start diff mode),
     "off" (stop diff mode), "toggle" (toggle diff mode), or "state"
     (query whether the diff mode is on or off).
    */
    public boolean prepare(DocumentView view, String action, int start, int end)
    {
        Document document = view.getDocument();
        if (document == null)
            return false;

        return ("on".equals(action) ||
                "off".equals(action) ||
                "toggle".equals(action) ||
                "state".equals(action));
    }

    /**
     @param view must not be null.
     @param action the action to be performed.
    */
    protected Object doExecute(DocumentView view, String action,
                               int start, int end)
    {
        String result = null;

        Document document = view.getDocument();
        if (document != null)
        {
            // "toggle" is turned into "on" or "off" from the current state, then handled by the
            // branches below.
            if ("toggle".equals(action))
            {
                if (getEditSession(document) != null)
                    action = "off";
                else
                    action = "on";
            }

            // If a session already exists, addEditSession returns false and changes nothing, but
            // the result is still "on".
            if ("on".equals(action))
            {
                addEditSession(document);
                result = "on";
            }
            else if ("off".equals(action))
            {
                removeEditSession(document);
                result = "off";
            }
            else if ("state".equals(action))
                result = (getEditSession(document) != null ? "on" : "off");
        }

        // Null when the document is null or the action is not recognized.
        return result;
    }

// -------------------------------------------------------------------------
// SerialNumber
// -------------------------------------------------------------------------

    static public SerialNumber getSerialNumber(Element element)
    {
        return (SerialNumber)
            element.getProperty(SERIAL_NUMBER_PROPERTY);
    }

    /**
     * Key of the SerialNumber property set on each numbered element.
     */
    static public final Name SERIAL_NUMBER_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "__serialNumber");

// -------------------------------------------------------------------------
// Edit session
// -------------------------------------------------------------------------

    static public EditSession getEditSession(Document document)
    {
        return (EditSession)
            document.getProperty(EDIT_SESSION_PROPERTY);
    }

    static public EditSession removeEditSession(Document document)
    {
        EditSession session = (EditSession)
            document.removeProperty(EDIT_SESSION_PROPERTY);

        // Only a document that had a session carries serial numbers to clear.
        if (session != null)
        {
            // Cleanup the document.

            Name names[] = { SERIAL_NUMBER_PROPERTY };
            document.getRootElement().removeProperties(names, true);

            SendDocumentEvent.pendingChanges(document);
        }

        return session;
    }

    /**
     Resets the serial number counter used by addEditSession and
     beginSaveEditSessions.
    */
    static public void resetSerialNumber()
    {
        // The counter is pre-incremented, so after a reset the next number handed out is 1.
        nextSerialNumber = 0;
    }

    /**
     Returns false if session is already present in the document.
    */
    static public boolean addEditSession(Document document)
    {
        // An existing session is kept, and its serial numbers are left untouched.
        if (document.hasProperty(EDIT_SESSION_PROPERTY))
            return false;

        // Add a new session and initialize it.

        final EditSession currentEditSession = new EditSession();
        document.putProperty(EDIT_SESSION_PROPERTY, currentEditSession);

        Traversal.traverse(document.getRootElement(),
                           new Traversal.HandlerBase()
                           {
                               public Object enterElement(Element element)
                               {
                                   if (element.getInclusion() != null)
                                       // There is no point assigning properties to an
                                       // inclusion. They won't be saved anyway.
                                       return Traversal.LEAVE_ELEMENT;

                                   // One static counter serves every document. Pre-incrementing
                                   // means 0 is never handed out after a reset, and the loader
                                   // rejects a number part of 0.
                                   element.putProperty(
                                       SERIAL_NUMBER_PROPERTY,
                                       new SerialNumber(
                                           currentEditSession, ++nextSerialNumber));

                                   return null;
                               }
                           });

        SendDocumentEvent.pendingChanges(document);

        return true;
    }

    /**
     Returns false if there's no edit session registered into document.

     Saves edit session. More precisely generates the
     xxe-serial-numbers XML processing instruction. Must be called in
     order to inject serial number information into a document to be
     saved.

     Does not call endSaveEditSessions. In other words, do "try {
     beginSaveEditSessions; doTheSave; } finally { endSaveEditSessions; }"
     instead of just "beginSaveEditSessions; doTheSave".
    */
    static public boolean beginSaveEditSessions(Document document)
    {
        EditSession documentSession = (EditSession)
            document.getProperty(EDIT_SESSION_PROPERTY);

        if (documentSession == null)
            return false;

        // ---

        Element rootElement = document.getRootElement();

        HashSet<EditSession> set = new HashSet<EditSession>();
        // This also numbers elements created since the session started, giving them the current
        // document session.
        collectEditSessions(rootElement, documentSession, set);

        final int n = set.size();
        EditSession allEditSessions[] = new EditSession[n];
        set.toArray(allEditSessions);

        // Sorted by ascending date. The index in this array is what gets written for each element,
        // and the loader asserts that the dates do not decrease.
        if (n > 1)
            Arrays.sort(allEditSessions);

        HashMap<EditSession,Integer> map = new HashMap<EditSession,Integer>();
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < n; ++i)
        {
            EditSession session = allEditSessions[i];
            map.put(session, new Integer(i));

            // One line per session, each ending with '\n'. The loader drops the '\n' just before
            // the first '('.
            session.toString(builder);
            builder.append('\n');
        }

        // colHolder holds the current output column as a one-element array, so the recursive calls
        // share it.
        collectSerialNumbers(rootElement, map, new int[1], builder);

        ProcessingInstruction pi1 = findPI(document);
        ProcessingInstruction pi2 =
            new ProcessingInstruction(SERIAL_NUMBERS_PI_TARGET,
                                      builder.toString());

        // Notifications stay disabled until endSaveEditSessions.
        document.setNotifyDisabled(true);

        // A previous PI is replaced, so the document keeps at most one.
        if (pi1 == null)
            document.appendChild(pi2);
        else
            document.replaceChild(pi1, pi2);

        // Notifications are still disabled here. The caller must call endSaveEditSessions even if
        // the save fails.
        return true;
    }

    /**
     * Walks the tree, skipping included elements and their subtrees. It numbers any element that
     * has no serial number and collects the distinct sessions in use.
     */
    static private void collectEditSessions(Element element,
                                            EditSession documentSession,
                                            Set<EditSession> set)
    {
        if (element.getInclusion() != null)
            return;

        SerialNumber serialNumber = (SerialNumber)
            element.getProperty(SERIAL_NUMBER_PROPERTY);

        if (serialNumber == null)
        {
            // There's no serial number for this element.
            // So, let's create one for it.
            serialNumber = new SerialNumber(documentSession, ++nextSerialNumber);
            element.putProperty(SERIAL_NUMBER_PROPERTY, serialNumber);
        }

        set.add(serialNumber.editSession);

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling())
        {
            if (child.getType() == Node.Type.ELEMENT)
                collectEditSessions((Element) child, documentSession, set);
        }
    }

    /**
     * Writes "(serial child1 ... childN)" for element, recursively. An included element is written
     * as "(-)" with no children.
     */
    static private void collectSerialNumbers(Element element,
                                             Map<EditSession,Integer> map,
                                             int[] colHolder,
                                             StringBuilder builder)
    {
        // The loader expects "(-)" at exactly the positions of included elements.
        if (element.getInclusion() != null)
        {
            builder.append("(-)");
            colHolder[0] += 3;
            return;
        }

        // element contains n sub-elements:
        //
        // (<serial> <sub1> ... <subN>)
        //
        // <serial> is the serial number of this element.
        // <sub1> ... <subN> are the serial numbers of the elements contained
        // in element.

        // <serial>

        builder.append('(');
        ++colHolder[0];

        SerialNumber serialNumber = (SerialNumber)
            element.getProperty(SERIAL_NUMBER_PROPERTY);

        // Session index + 1 in the high 32 bits, number in the low 32 bits,
        // written in base 36.
        String s = Long.toString(
            (((long) (1 +  map.get(serialNumber.editSession).intValue())) << 32) |
            (serialNumber.number & 0xFFFFFFFFL),
            Character.MAX_RADIX);
        // Example: session index 0 and number 5 give (1 << 32) | 5 = 4294967301, which is written
        // in base 36. The +1 keeps the high part nonzero, which the loader requires. The mask
        // keeps a negative int number within the low 32 bits.
        builder.append(s);

        colHolder[0] += s.length();

        // <subi>

        Node child = element.getFirstChild();

        while (child != null)
        {
            if (child.getType() == Node.Type.ELEMENT)
            {
                // Once the column passes 64, a newline replaces the space before the next child,
                // so lines stay close to that width. The loader accepts either separator.
                if (colHolder[0] > 64)
                {
                    builder.append('\n');
                    colHolder[0] = 0;
                }
                else
                {
                    builder.append(' ');
                    ++colHolder[0];
                }

                collectSerialNumbers((Element) child, map, colHolder, builder);
            }

            child = child.getNextSibling();
        }

        builder.append(')');
        ++colHolder[0];
    }

    /**
     * Searches only the siblings after the root element, where appendChild places the PI. A PI
     * placed before the root is not found.
     */
    static private ProcessingInstruction findPI(Document document)
    {
        Node child = document.getRootElement().getNextSibling();

        while (child != null)
        {
            if (child.getType() == Node.Type.PROCESSING_INSTRUCTION)
            {
                ProcessingInstruction pi = (ProcessingInstruction) child;
                if (pi.getTarget().equals(SERIAL_NUMBERS_PI_TARGET))
                    return pi;
            }

            child = child.getNextSibling();
        }

        return null;
    }

    /**
     Removes the xxe-serial-numbers XML processing instruction. Must be called
     in order to cleanup a document from serial number information injected by
     beginSaveEditSessions.

     <p>This method may be safely called even if beginSaveEditSessions has not
     been called.
    */
    static public void endSaveEditSessions(Document document)
    {
        ProcessingInstruction pi = findPI(document);

        // Notifications are re-enabled only when the PI exists. beginSaveEditSessions disables
        // them only on the path that inserts the PI.
        if (pi != null)
        {
            document.removeChild(pi);

            // And, from that point on, it becomes OK to notify objects about
            // document changes.
            document.setNotifyDisabled(false);
        }
    }

    /**
     Restores the serial numbers and edit sessions recorded in the
     xxe-serial-numbers XML processing instruction of the document, removes
     this processing instruction and starts a new edit session.

     @param document the document to be loaded.

     @return the edit session already registered into document, the new
     edit session, or null (the document does not contain any information
     about edit sessions).

     @throws DiffException when the serial number information cannot be
     loaded.
    */
    static public EditSession loadEditSession(Document document)
        throws DiffException
    {
        EditSession documentSession = (EditSession)
            document.getProperty(EDIT_SESSION_PROPERTY);

        if (documentSession != null)
            // Diff mode is already active for this document.
            return documentSession;

        // ---

        // Retrieve the xxe-serial-numbers PI.

        ProcessingInstruction pi = findPI(document);

        // Null means the document has no diff data, unlike malformed data, which throws
        // DiffException.
        if (pi == null)
            // The document doesn't have any serial number info.
            return null;

        // Detach pi from document.

        document.setNotifyDisabled(true);
        // The PI is removed before parsing, so it is gone even if parsing fails below.
        try
        {
            document.removeChild(pi);
        }
        finally
        {
            document.setNotifyDisabled(false);
        }

        // ---

        EditSession sessions[] = null;
        boolean warningsHolder[] = new boolean[1];

        String detailMsgHolder[] = null;

        // Detailed reasons are collected only when XXE_DEBUG is set. Otherwise the exception
        // carries just the generic message.
        if (System.getProperty("XXE_DEBUG") != null)
            detailMsgHolder = new String[] { "???" };

        // Parse pi's data.

        String data = pi.getText();
        int open = data.indexOf('(');

        // When open is 0 (no session lines) or -1 (no tree), sessions stays null and DiffException
        // is thrown.
        if (open > 0)
        {
            // The lines preceding the first '(' are edit session
            // specifications.
            //
            // The '-1' is needed in order to ignore the final '\n'.

            String lines[] =
                StringUtil.split(data.substring(0, open-1), '\n');

            final int nbSessions = lines.length;
            if (nbSessions > 0)
            {
                sessions = new EditSession[nbSessions];

                int i;
                for (i = 0; i < nbSessions; ++i)
                {
                    sessions[i] = EditSession.fromString(lines[i]);
                    if (sessions[i] == null)
                    {
                        if (detailMsgHolder != null)
                            detailMsgHolder[0] =
                                "'" + lines[i] + "', invalid session specification";

                        sessions = null;
                        break;
                    }
                    else
                    {
                        // beginSaveEditSessions wrote the sessions in ascending date order.
                        assert i == 0 || (sessions[i].date >= sessions[i-1].date);
                    }
                }

                if (sessions != null)
                {
                    String dataPart = data.substring(open);
                    final int dataLength = dataPart.length();

                    int pos = updateSerialNumbers(document.getRootElement(),
                                                  sessions,
                                                  dataPart, 0, dataLength,
                                                  warningsHolder,
                                                  detailMsgHolder);

                    // A parse error (-1) and text left after the root's closing ')' both count as
                    // failure.
                    if (pos != dataLength)
                    {
                        // Remove the serial numbers which may have been
                        // partially set.
                        sessions = null;
                        Name names[] = { SERIAL_NUMBER_PROPERTY };
                        document.getRootElement().removeProperties(names, true);
                    }
                }
            }
        }

        if (sessions == null)
        {
            String msg = Msg.msg("cannotLoadEditSession", SERIAL_NUMBERS_PI_TARGET);

            if (detailMsgHolder != null)
                msg += (";\n" + "detail:\n" + detailMsgHolder[0]);

            throw new DiffException(msg);
        }

        // ---

        EditSession newDocumentSession = new EditSession();
        document.putProperty(EDIT_SESSION_PROPERTY, newDocumentSession);

        // A warning means an element saved as included is now a normal element. Neither it nor its
        // subtree got a number from the data, so they are numbered now under the new session.
        if (warningsHolder[0])
        {
            HashSet<EditSession> set = new HashSet<EditSession>();
            collectEditSessions(document.getRootElement(),
                                newDocumentSession, set);
        }

        return newDocumentSession;
    }

    /**
     * Parses the "(...)" group for element and returns the offset just after its ')', or -1.
     * Children are matched in document order, so the element structure must be the same as when it
     * was saved.
     */
    static private int updateSerialNumbers(Element element,
                                           EditSession sessions[],
                                           String data,
                                           int pos, int length,
                                           boolean warningsHolder[],
                                           String detailMsgHolder[])
    {
        // expects an opening '(',
        if (charAt(data, pos, length) != '(')
        {
            if (detailMsgHolder != null)
                detailMsgHolder[0] =
                    "expected '(' at offset " + pos +
                    ", found " + formatChar(charAt(data, pos, length));

            return -1; // parse error
        }

        // followed by a serial number or a '-',
        ++pos;
        int includedElement = (element.getInclusion() != null ? 1 : 0);
        char ch = charAt(data, pos, length);

        if (ch == '-')
        {
            if (includedElement == 0)
            {
                if (detailMsgHolder != null)
                    detailMsgHolder[0] = "warning: expected included element, " +
                        "found normal element " + element.getXPath();

                warningsHolder[0] = true;
            }

            ++pos;
        }
        else if (includedElement != 0)
        {
            if (detailMsgHolder != null)
                detailMsgHolder[0] = "expected normal element, " +
                    "found included element " + element.getXPath() +
                    " (" + element.getInclusion() + ")";

            return -1; // parse error
        }
        else
        {
            final int start = pos;

            while (true)
            {
                ch = charAt(data, pos, length);

                // Base-36 digits, in either letter case.
                if ((ch >= '0' && ch <= '9') ||
                    (ch >= 'a' && ch <= 'z') ||
                    (ch >= 'A' && ch <= 'Z'))
                    ++pos;
                else
                    break;
            }

            // Now, finally, set the serial number.

            long serial = 0;

            if (pos > start)
            {
                // An overflowing token leaves serial at 0. An empty token does too, and the check
                // below rejects both.
                try
                {
                    serial = Long.parseLong(data.substring(start, pos),
                                            Character.MAX_RADIX);
                }
                catch (NumberFormatException e)
                {}
            }

            int sessionPart = (int) ((serial & 0xFFFFFFFF00000000L) >>> 32L);
            int numberPart = (int) (serial & 0x00000000FFFFFFFFL);

            // The session part is a 1-based index into sessions.
            if (sessionPart <= 0 || sessionPart > sessions.length ||
                numberPart == 0)
            {
                if (detailMsgHolder != null)
                    detailMsgHolder[0] = "invalid serial number: " +
                        "sessionPart=" + sessionPart +
                        " " +
                        "(<=0 or >" + sessions.length + ")" +
                        ", " +
                        "numberPart=" + numberPart;

                return -1; // parse error
            }

            element.putProperty(SERIAL_NUMBER_PROPERTY,
                                new SerialNumber(
                                    sessions[sessionPart-1], numberPart));

            // followed by the sub-elements serial numbers, each one
            // preceded by whitespace.

            Node child = element.getFirstChild();

            while (child != null)
            {
                if (child.getType() == Node.Type.ELEMENT)
                {
                    ch = charAt(data, pos, length);
                    switch (ch)
                    {
                    case ' ':
                    case '\n':
                        ++pos;
                        break;

                    // A CR LF pair counts as one separator, as does a lone CR.
                    case '\r':
                        ++pos;
                        if (charAt(data, pos, length) == '\n')
                            ++pos;
                        break;

                    default:
                        if (detailMsgHolder != null)
                            detailMsgHolder[0] =
                                "expected whitespace character at offset " + pos +
                                ", found " + formatChar(ch);

                        return -1; // parse error
                    }

                    pos = updateSerialNumbers((Element) child, sessions, 
                                              data, pos, length,
                                              warningsHolder,
                                              detailMsgHolder);
                    if (pos < 0)
                        return -1; // parse error
                }

                child = child.getNextSibling();
            }
        }

        // finally followed by a closing ')'.
        if (charAt(data, pos, length) != ')')
        {
            if (detailMsgHolder != null)
                detailMsgHolder[0] =
                    "expected ')' at offset " + pos +
                    ", found " + formatChar(charAt(data, pos, length));

            return -1; // parse error
        }
        ++pos;

        return pos;
    }

    /**
     * '\0' marks the end of data. It matches none of the expected characters, so reaching the end
     * yields a parse error.
     */
    static private char charAt(String str, int pos, int length)
    {
        return (pos < length ?  str.charAt(pos) : '\0');
    }

    static private String formatChar(char ch)
    {
        if (ch == '\0')
            return "(end of data)";
        else
        {
            StringBuilder builder = new StringBuilder();
            builder.append('\'');
            StringUtil.escape(Character.toString(ch), builder);
            builder.append('\'');

            return builder.toString();
        }
    }

// -------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------

    static public final Name EDIT_SESSION_PROPERTY =
        Name.get(Constants.PROPERTY_NAMESPACE, "editSession");

    /**
     * Shared by all documents and reset only by resetSerialNumber.
     */
    static private int nextSerialNumber;

    static public final String SERIAL_NUMBERS_PI_TARGET =
        "xxe-serial-numbers";
}
