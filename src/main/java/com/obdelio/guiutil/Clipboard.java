/*
 * Reads and writes plain text on the system clipboard, which is fetched from the toolkit of the
 * first component passed and then kept in a static field. beginGet and endGet keep a nesting
 * counter. While it is above zero, the first isSet or get reads the clipboard once, and later
 * calls return that cached string. When the counter drops back to zero, the cache is reset so the
 * next read goes to the clipboard again. Each beginGet must be paired with one endGet, because the
 * counter is shared by all callers.
 */
package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Access to the system clipboard. Between beginGet() and endGet(), the
 * clipboard contents are read once and then served from a cache.
 */
public final class Clipboard {

    /**
     * Whichever of isSet, get or put runs first fills this from its component's toolkit, and later
     * calls reuse it whatever component they pass.
     */
    static private java.awt.datatransfer.Clipboard clipboard = null;

    /**
     * Nesting depth of beginGet calls. For example, two beginGet calls and one endGet leave it at
     * 1, so the cache is still used.
     */
    static private int caching = 0;
    /**
     * Sentinel for "not read yet", checked with == so it stays distinct from null, which means the
     * clipboard holds no readable string.
     */
    static private final String NOTHING = "NOTHING";
    static private String cached = NOTHING;

    static {
        // Ownership listener handed to setContents in put; losing ownership needs no action here.
        clipboardOwner = new ClipboardOwner() {
            public void lostOwnership(java.awt.datatransfer.Clipboard clipboard,
                                      Transferable contents) {
            }
        };
    }

    static public void beginGet() {
        ++caching;
    }

    static public void endGet() {
        --caching;
        // The cache is cleared only when the outermost endGet returns, so nested pairs share one
        // read.
        if (caching == 0) {
            cached = NOTHING;
        }
    }

    static public boolean isSet(Component component) {
        // While caching, the whole string is fetched and a non-null result counts as set. Outside
        // caching, only the flavor is checked, without fetching the data.
        if (caching > 0) {
            if (cached == NOTHING) {
                cached = getImpl(component);
            }

            return cached != null;
        } else {
            return isSetImpl(component);
        }
    }

    static public String get(Component component) {
        if (caching > 0) {
            if (cached == NOTHING) {
                cached = getImpl(component);
            }

            return cached;
        } else {
            return getImpl(component);
        }
    }

    // ---------------------------------------------------------------------
    // Private
    // ---------------------------------------------------------------------

    static private boolean isSetImpl(Component component) {
        if (clipboard == null) {
            clipboard = component.getToolkit().getSystemClipboard();
        }

        Transferable contents = clipboard.getContents(component);

        return (contents != null) &&
               contents.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    /**
     * Returns null when the clipboard is empty, has no string flavor, or getTransferData throws
     * for any reason.
     */
    static private String getImpl(Component component) {
        if (clipboard == null) {
            clipboard = component.getToolkit().getSystemClipboard();
        }

        String value = null;
        Transferable contents = clipboard.getContents(component);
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

    static private ClipboardOwner clipboardOwner;

    /**
     * Replaces the clipboard contents with the given text and registers the no-op owner.
     */
    static public void put(Component component, String value) {
        if (clipboard == null) {
            clipboard = component.getToolkit().getSystemClipboard();
        }

        StringSelection stringselection = new StringSelection(value);
        clipboard.setContents(stringselection, clipboardOwner);
    }
}
