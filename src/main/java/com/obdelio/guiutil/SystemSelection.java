/*
 * Reads and writes text on the platform's system selection, which Toolkit.getSystemSelection
 * returns as null on platforms that have none. The lookup runs once, on the first call of any
 * method, and the initialized flag records that it happened so a null result is not looked up
 * again. When there is no system selection, a static string stands in for it: put stores the
 * value, get returns it, and isSet reports whether it is non-null. Unlike Clipboard, nothing here
 * is cached; each call with a real system selection reads it anew.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Access to the system selection. When the platform has no system
 * selection, a private selection is used instead.
 */
public final class SystemSelection {

    /**
     * Kept apart from systemSelection because a null systemSelection is a valid looked-up result,
     * not a sign that the lookup is still pending.
     */
    static private boolean initialized = false;
    static private java.awt.datatransfer.Clipboard 
                    systemSelection = null;
    /**
     * Fallback text used only when the platform has no system selection; null means nothing is
     * selected.
     */
    static private String privateSelection = null;

    static {
        // Ownership listener passed to setContents; losing ownership needs no action.
        systemSelectionOwner = new ClipboardOwner() {
            public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                                      Transferable contents) {
            }
        };
    }

    static public boolean isSet(Component component) {
        if (!initialized) {
            systemSelection = component.getToolkit().getSystemSelection();
            initialized = true;
        }

        // Fallback path: set means the private string is non-null. put turns an empty string into
        // null, so "" counts as not set.
        if (systemSelection == null) {
            return privateSelection != null;
        }

        Transferable contents = systemSelection.getContents(component);

        return (contents != null)
            && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    static public String get(Component component) {
        if (!initialized) {
            systemSelection = component.getToolkit().getSystemSelection();
            initialized = true;
        }

        if (systemSelection == null) {
            return privateSelection;
        }

        // Returns null when the selection is empty, has no string flavor, or the transfer throws.
        String value = null;
        Transferable contents = systemSelection.getContents(component);
        if (contents != null) {
            try {
                value = (String)
                    contents.getTransferData(DataFlavor.stringFlavor);
            } catch (Exception e) {
                value = null;
            }
        }

        return value;
    }

    static private ClipboardOwner systemSelectionOwner;

    static public void put(Component component, String value) {
        if (!initialized) {
            systemSelection = component.getToolkit().getSystemSelection();
            initialized = true;
        }

        if (systemSelection == null) {
            // Normalizes an empty string to null so that isSet and get treat an empty put the same
            // as clearing the selection.
            if (value != null && value.length() == 0) {
                value = null;
            }
            privateSelection = value;
            return;
        }

        StringSelection stringselection = new StringSelection(value);
        systemSelection.setContents(stringselection, systemSelectionOwner);
    }
}
