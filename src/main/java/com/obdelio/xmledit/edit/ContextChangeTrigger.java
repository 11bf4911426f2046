package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.ClipboardUtil;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Monitors the XMLClipboard and the data flavors of the system clipboard.
 * The notifyContextChangeListeners method is called when the XMLClipboard
 * stops owning its content or when the data flavors of the system clipboard
 * change. Monitoring only happens between a call to registerWithClipboard
 * and a call to unregisterWithClipboard.
 */
public abstract class ContextChangeTrigger
    implements PropertyChangeListener, FlavorListener
{
    private XMLClipboard xmlClipboard;
    private XMLClipboard.Info clipboardInfo;
    
    private DataFlavor[] oldDataFlavors;
    private static final DataFlavor[] NO_DATA_FLAVORS = new DataFlavor[0]; 

    //-----------------------------------------------------------------------
    
    public ContextChangeTrigger()
    {
        clipboardInfo = new XMLClipboard.Info(); 
        oldDataFlavors = NO_DATA_FLAVORS;        
    } 
    
    //---

    /**
     * Installs this PropertyChangeListener on the singleton XMLClipboard
     * instance and this FlavorListener on the system clipboard.
     */
    public void registerWithClipboard()
    {
        // Registering twice adds the listeners only once, because xmlClipboard doubles as the
        // registered flag.
        if (xmlClipboard == null) {
            xmlClipboard = XMLClipboard.getInstance();
            xmlClipboard.addPropertyChangeListener(this);

            Clipboard clipboard = ClipboardUtil.getSystemClipboard();
            clipboard.addFlavorListener(this);
        }
    }
    
    /**
     * Uninstalls the PropertyChangeListener and FlavorListener 
     * installed by registerWithClipboard.
     */
    public void unregisterWithClipboard()
    {
        // Does nothing when not registered, so it may be called repeatedly or before
        // registerWithClipboard.
        if (xmlClipboard != null) {
            Clipboard clipboard = ClipboardUtil.getSystemClipboard();
            clipboard.removeFlavorListener(this);
        
            xmlClipboard.removePropertyChangeListener(this);
            xmlClipboard = null;
        }
    }

    public void propertyChange(PropertyChangeEvent e)
    {
        XMLClipboard.Info oldInfo = (XMLClipboard.Info) e.getOldValue(); 
        XMLClipboard.Info newInfo = (XMLClipboard.Info) e.getNewValue(); 

        // Only the transition from owning to not owning notifies; gaining ownership or other
        // property changes are ignored.
        if (oldInfo.ownsContent && !newInfo.ownsContent) {
            notifyContextChangeListeners();
        }
    }

    public void flavorsChanged(FlavorEvent e)
    {
        // Assumes registration, as xmlClipboard is null otherwise; the Info object is reused to
        // avoid an allocation per event.
        xmlClipboard.getInfo(clipboardInfo);

        // While the XMLClipboard owns the content the remembered flavors are reset, so the next
        // foreign content always counts as a change.
        if (clipboardInfo.ownsContent) {
            oldDataFlavors = NO_DATA_FLAVORS;
            
            return;
        }

        boolean flavorChanged = false;
        DataFlavor[] flavors = NO_DATA_FLAVORS;
        Transferable transferable = null;
    
        try {
            Clipboard clipboard = ClipboardUtil.getSystemClipboard();
            // A failure to read the clipboard is reported and treated like empty content, leaving
            // flavors empty.
            transferable = clipboard.getContents(this);
        } catch (Exception x) {
            ClipboardUtil.reportError("cannot get data from system clipboard", x);
        }
        
        if (transferable != null) {
            flavors = transferable.getTransferDataFlavors();
            
            int n = flavors.length;
            // A different count is a change, e.g. 3 flavors against 2 remembered; going from some
            // flavors to none also counts.
            if (n != oldDataFlavors.length) {
                flavorChanged = true;
            } else {
                // Sorting makes the comparison insensitive to the order in which flavors are
                // listed; the clone keeps the transferable's own array untouched.
                if (n > 1) {
                    // Compare a clone of the flavors sorted by MIME type.
                    flavors = flavors.clone();
                    Arrays.sort(flavors, COMPARE_DATA_FLAVORS);
                }

                // Flavors are compared by MIME type only, pairwise against the previously stored
                // sorted array.
                for (int i = 0; i < n; ++i) {
                    DataFlavor flavor = flavors[i];
                    DataFlavor oldFlavor = oldDataFlavors[i];
                    if (!flavor.getMimeType().equals(oldFlavor.getMimeType())) {
                        flavorChanged = true;
                        break;
                    }
                }
            }                    
        }
        
        // The sorted array is stored so the next comparison lines up by index; with n of 0 or 1 no
        // sort is needed.
        oldDataFlavors = flavors;
        
        if (flavorChanged) {
            notifyContextChangeListeners();
        }
    }

    private static final class DataFlavorComparator implements Comparator<DataFlavor>
    {
        public int compare(DataFlavor o1, DataFlavor o2)
        {
            return o1.getMimeType().compareTo(o2.getMimeType());
        }
    }
    
    private static final DataFlavorComparator COMPARE_DATA_FLAVORS =
            new DataFlavorComparator();

    //-----------------------------------------------------------------------
    
    /**
     * Notifies other listeners (other than the property change/flavor
     * listeners installed by registerWithClipboard) about the fact that
     * the local or system clipboard's state may have changed.
     */
    abstract protected void notifyContextChangeListeners();
}
