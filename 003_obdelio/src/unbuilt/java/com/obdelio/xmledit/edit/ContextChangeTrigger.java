/*
 * Watches the XML clipboard through property change events and the system clipboard through flavor
 * events, and calls the subclass's notifyContextChangeListeners when either one seems to hold new
 * content. registerWithClipboard must be called before any events arrive. It and
 * unregisterWithClipboard use a non-null xmlClipboard as the registered flag, so a repeated call
 * does nothing. For the system clipboard, the last seen list of data flavors is kept and compared
 * by MIME type to decide whether anything changed.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.guiutil.ClipboardUtil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.datatransfer.Transferable;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Comparator;

/**
    Notifies context change listeners when the content of the XML clipboard
    or of the system clipboard changes.
    
    @see ContextChangeTrigger#registerWithClipboard
*/
public abstract class ContextChangeTrigger
    implements PropertyChangeListener, FlavorListener
{
    public ContextChangeTrigger()
    {
    }

    public void registerWithClipboard()
    {
        if (xmlClipboard == null) {
            xmlClipboard = XMLClipboard.getInstance();
            xmlClipboard.addPropertyChangeListener(this);
            ClipboardUtil.getSystemClipboard().addFlavorListener(this);
        }
    }

    public void unregisterWithClipboard()
    {
        if (xmlClipboard != null) {
            ClipboardUtil.getSystemClipboard().removeFlavorListener(this);
            xmlClipboard.removePropertyChangeListener(this);
            xmlClipboard = null;
        }
    }

    public void propertyChange(PropertyChangeEvent ev)
    {
        XMLClipboard.Info oldInfo = (XMLClipboard.Info) ev.getOldValue();
        XMLClipboard.Info newInfo = (XMLClipboard.Info) ev.getNewValue();
        
        // Notifies only when the XML clipboard goes from owning content to not owning it; all
        // other changes are ignored. Both event values are assumed to be XMLClipboard.Info.
        if (oldInfo.ownsContent && !newInfo.ownsContent) {
            notifyContextChangeListeners();
        }
    }

    public void flavorsChanged(FlavorEvent ev)
    {
        // While the XML clipboard owns content, system flavor changes are ignored and the
        // remembered flavors reset to empty. After ownership is lost, the next check therefore
        // compares against an empty list.
        xmlClipboard.getInfo(clipboardInfo);
        if (clipboardInfo.ownsContent) {
            oldDataFlavors = NO_DATA_FLAVORS;
            return;
        }
        
        boolean changed = false;
        
        DataFlavor newDataFlavors[] = NO_DATA_FLAVORS;
        Transferable clipContent = null;
        
        try {
            // getContents can throw IllegalStateException when the system clipboard is
            // unavailable; the flavors are then treated as empty.
            clipContent = ClipboardUtil.getSystemClipboard().getContents(this);
        }
        catch (IllegalStateException ex) {
            // Use NO_DATA_FLAVORS.
        }
        
        if (clipContent != null) {
            newDataFlavors = clipContent.getTransferDataFlavors();

            int n = newDataFlavors.length;
            // A different count is enough: going from 2 flavors to 3 notifies without comparing
            // any MIME types.
            if (n != oldDataFlavors.length) {
                changed = true;
            } else {
                if (n > 1) {
                    // Sort flavors by mime-type.
                    newDataFlavors = newDataFlavors.clone();
                    Arrays.sort(newDataFlavors, COMPARE_DATA_FLAVORS);
                }
    
                for (int i = 0; i < n; ++i) {
                    String mime1 = newDataFlavors[i].getMimeType();
                    String mime2 = oldDataFlavors[i].getMimeType();
                    
                    if (!mime1.equals(mime2)) {
                        changed = true;
                        break;
                    }
                }
            }
        }

        // Kept for the comparison on the next flavor event.
        oldDataFlavors = newDataFlavors;
        if (changed) {
            notifyContextChangeListeners();
        }
    }

    protected abstract void notifyContextChangeListeners();

    private XMLClipboard xmlClipboard;
    private XMLClipboard.Info clipboardInfo = new XMLClipboard.Info();
    private DataFlavor oldDataFlavors[] = NO_DATA_FLAVORS;
    
    private static final DataFlavor NO_DATA_FLAVORS[] = new DataFlavor[0];
    
    private static final DataFlavorComparator COMPARE_DATA_FLAVORS = 
        new DataFlavorComparator();
    
    /**
     * Orders flavors by their full MIME type strings, compared lexicographically.
     */
    private static final class DataFlavorComparator implements Comparator<DataFlavor>
    {
        public int compare(DataFlavor lhs, DataFlavor rhs)
        {
            String mime1 = lhs.getMimeType();
            String mime2 = rhs.getMimeType();
            
            return mime1.compareTo(mime2);
        }
    }
}
