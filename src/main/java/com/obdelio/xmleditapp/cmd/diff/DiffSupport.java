/*
 * Adds, removes and reports two per-document diff features: serial numbers, an element property on
 * every element outside inclusions, and a Revisions object, a document property. As a command,
 * prepare enables the state queries for any open document but the on, off and toggle actions only
 * when the root element is editable. doExecute resolves toggles against the current state and
 * returns the resulting state name. A serial number on the root element stands for the whole
 * feature. Adding revisions first adds serial numbers and removing serial numbers also drops
 * revisions, so these methods never leave revisions without numbers.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.save.SaveDocument;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.edit.SendDocumentEvent;
import com.obdelio.xmledit.view.DocumentView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Calendar;
import java.util.TimeZone;

public final class DiffSupport extends RecordableCommand
{
    public DiffSupport()
    {
    }
    
    /**
     * Any action not listed below returns false, as does a view with no document.
     */
    public boolean prepare(DocumentView docView,
                           String action, final int x, final int y)
    {
        Document doc = docView.getDocument();
        if (doc == null) {
            return false;
        }
        
        boolean result = false;
        
        if ("state".equals(action) ||
            "revisions.state".equals(action)) {
            result = true;
        } else if ("on".equals(action) ||
                   "off".equals(action) ||
                   "toggle".equals(action) ||
                   "revisions.on".equals(action) ||
                   "revisions.off".equals(action) ||
                   "revisions.toggle".equals(action)) {
            result = doc.getRootElement().isEditable();
        }
        
        return result;
    }
    
    protected Object doExecute(DocumentView docView,
                               String action, final int x, final int y)
    {
        Document doc = docView.getDocument();
        if (doc == null) {
            return null;
        }
        
        String result = null;
        
        // A toggle is turned into an on or off action from the current state, then handled by the
        // same branches as an explicit request.
        if ("toggle".equals(action)) {
            if (hasSerialNumbers(doc)) {
                action = "off";
            } else {
                action = "on";
            }
        } else if ("revisions.toggle".equals(action)) {
            if (hasRevisions(doc)) {
                action = "revisions.off";
            } else {
                action = "revisions.on";
            }
        }
        
        // The returned string names the state after the action; an unknown action returns null.
        if ("on".equals(action)) {
            addSerialNumbers(doc);
            result = "on";
        } else if ("off".equals(action)) {
            removeSerialNumbers(doc);
            result = "off";
        } else if ("state".equals(action)) {
            result = hasSerialNumbers(doc) ? "on" : "off";
        } else if ("revisions.on".equals(action)) {
            addRevisions(doc);
            result = "revisions.on";
        } else if ("revisions.off".equals(action)) {
            removeRevisions(doc);
            result = "revisions.off";
        } else if ("revisions.state".equals(action)) {
            result = hasRevisions(doc) ? "revisions.on" : "revisions.off";
        }
        
        return result;
    }
    
    public static void installCustomLoadSaveDocument()
    {
        // Installs only when no load step class is set yet, so an existing load step also keeps
        // the save classes unchanged; all three classes are given by name.
        if (LoadDocument.getLoadDocumentStepClassName() == null) {
            LoadDocument.setLoadDocumentStepClassName(
                "com.obdelio.xmleditapp.cmd.diff.LoadDocumentStep");
                
            SaveDocument.setDocumentWriterClassName(
                "com.obdelio.xmleditapp.cmd.diff.DocumentWriter");
            SaveDocument.setDocumentIndenterClassName(
                "com.obdelio.xmleditapp.cmd.diff.DocumentIndenter");
        }
    }
    
    // ---------------------------------------------------------------------
    // SN
    // ---------------------------------------------------------------------
    
    public static final Name SERIAL_NUMBER_PROPERTY = Name.get(Constants.PROPERTY_NAMESPACE, "sn");

    /**
     * Returns null for an element without a serial number; the cast throws ClassCastException if
     * the property holds another type.
     */
    public static SerialNumber getSerialNumber(Element element)
    {
        return (SerialNumber) element.getProperty(SERIAL_NUMBER_PROPERTY);
    }
    
    /**
     * Only the root is checked: numbering always gives the root a number first, so it marks the
     * whole document as numbered.
     */
    public static boolean hasSerialNumbers(Document doc)
    {
        Element rootElement = doc.getRootElement();
        return rootElement.hasProperty(SERIAL_NUMBER_PROPERTY);
    }

    /**
     * Listeners are told of pending changes only when at least one element actually got a new
     * number.
     */
    public static void addSerialNumbers(Document doc)
    {
        boolean changed = doAddSerialNumbers(doc);
        if (changed) {
            SendDocumentEvent.pendingChanges(doc);
        }
    }

    public static boolean doAddSerialNumbers(Document doc)
    {
        Element rootElement = doc.getRootElement();
        return doAddSerialNumbers(rootElement);
    }

    /**
     * Walks the subtree depth first, giving a new number to each element that lacks one and
     * keeping existing numbers; returns whether any number was added.
     */
    public static boolean doAddSerialNumbers(Element element)
    {
        if (element.getInclusion() != null) {
            // Elements inside an inclusion will never have SNs.
            return false;
        }

        boolean changed = false;

        if (!element.hasProperty(SERIAL_NUMBER_PROPERTY)) {
            element.putProperty(SERIAL_NUMBER_PROPERTY, newSerialNumber());
            changed = true;
        }

        // Only element children are visited; an element inside an inclusion returns early, so none
        // of its descendants are reached either.
        Node child = element.getFirstChild();

        while (child != null) {
            if (child.getType() == Node.Type.ELEMENT) {
                if (doAddSerialNumbers((Element) child)) {
                    changed = true;
                }
            }
            child = child.getNextSibling();
        }

        return changed;
    }

    /**
     * Per-process counter placed in the low 32 bits of each new number; it is incremented before
     * use, so the first number gets 1.
     */
    private static int serialNumberCounter;
    /**
     * Fixed for the process: index 0 holds the start-up time since a fixed GMT epoch, shifted left
     * 16 bits, plus the top 16 bits of a 48-bit hardware address; index 1 holds the address's low
     * 32 bits in its upper half.
     */
    private static final long[] firstSerialNumber = new long[2];

    static {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.clear();
        c.set(2015, Calendar.FEBRUARY, 1);
        long c0 = c.getTimeInMillis();

        long ts = System.currentTimeMillis();

        // Shifting by 16 leaves the low 16 bits free for the top of the hardware address.
        firstSerialNumber[0] = (ts - c0) << 16;

        long nid = 0;

        // Any failure, such as no interface for the local address or no hardware address, is
        // caught and leaves nid at 0.
        try {
            byte[] bytes =
                NetworkInterface.getByInetAddress(InetAddress.getLocalHost()).getHardwareAddress();

            // At most six bytes are packed, high byte first, into the low 48 bits of nid; bytes 01
            // 02 03 04 05 06 give 0x010203040506.
            int n = Math.min(6, bytes.length);
            for (int i = 0; i < n; ++i) {
                nid = (nid << 8) | (((int) bytes[i]) & 0xFF);
            }
        } catch (Exception ignored) {
            // ignored
        }

        // With that example, 0x0102 goes into the low bits of index 0 and 0x03040506 becomes the
        // upper 32 bits of index 1.
        firstSerialNumber[0] |= nid >>> 32;
        firstSerialNumber[1] = nid << 32;
    }

    public static SerialNumber newSerialNumber()
    {
        long sn0 = firstSerialNumber[0];
        // Every call returns the same first word and the same upper half of the second word, with
        // only the counter in the low half changing.
        long sn1 = firstSerialNumber[1] | (++serialNumberCounter & 0xFFFFFFFF);
        return new SerialNumber(sn0, sn1);    
    }
    
    public static void removeSerialNumbers(Document doc)
    {
        boolean changed = doRemoveSerialNumbers(doc);
        if (changed) {
            SendDocumentEvent.pendingChanges(doc);
        }
    }

    /**
     * Does nothing when the root has no number; otherwise strips the property through the root and
     * also drops the revisions, since doAddRevisions always adds numbers before revisions.
     */
    public static boolean doRemoveSerialNumbers(Document doc)
    {
        Element rootElement = doc.getRootElement();
        if (!rootElement.hasProperty(SERIAL_NUMBER_PROPERTY)) {
            return false;
        }

        rootElement.removeProperties(new Name[]{SERIAL_NUMBER_PROPERTY}, true);

        doc.removeProperty(REVISIONS_PROPERTY);

        return true;
    }

    // ---------------------------------------------------------------------
    // Revisions
    // ---------------------------------------------------------------------

    public static final Name REVISIONS_PROPERTY = Name.get(Constants.PROPERTY_NAMESPACE, "revisions");

    public static Revisions getRevisions(Document doc)
    {
        return (Revisions) doc.getProperty(REVISIONS_PROPERTY);
    }

    public static boolean hasRevisions(Document doc)
    {
        return doc.hasProperty(REVISIONS_PROPERTY);
    }

    public static void addRevisions(Document doc)
    {
        boolean changed = doAddRevisions(doc);
        if (changed) {
            SendDocumentEvent.pendingChanges(doc);
        }
    }

    /**
     * Numbers are added without an event of their own before the Revisions object is stored; the
     * caller's single pending-changes event covers both.
     */
    public static boolean doAddRevisions(Document doc)
    {
        if (doc.hasProperty(REVISIONS_PROPERTY)) {
            return false;
        }

        doAddSerialNumbers(doc);

        doc.putProperty(REVISIONS_PROPERTY, new Revisions());

        return true;
    }

    public static void removeRevisions(Document doc)
    {
        boolean changed = doRemoveRevisions(doc);
        if (changed) {
            SendDocumentEvent.pendingChanges(doc);
        }
    }

    /**
     * Serial numbers are kept; only the Revisions object is dropped.
     */
    public static boolean doRemoveRevisions(Document doc)
    {
        if (!doc.hasProperty(REVISIONS_PROPERTY)) {
            return false;
        }

        doc.removeProperty(REVISIONS_PROPERTY);

        return true;
    }
}
