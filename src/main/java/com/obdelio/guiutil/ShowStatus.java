package com.obdelio.guiutil;

import java.awt.Component;
import java.util.Map;
import java.util.WeakHashMap;

public final class ShowStatus
{
    private ShowStatus()
    {
    }

    //--------------------------------------------------------------------------

    public static final class NoStatusWindow implements StatusWindow
    {
        public void showStatus(String text)
        {
        }

        /**
         * Returns no component, so callers must accept null.
         */
        public Component getStatusComponent()
        {
            return null;
        }
    }

    //--------------------------------------------------------------------------

    public static interface StatusWindow
    {
        void showStatus(String text);
        
        Component getStatusComponent();
    }

    //--------------------------------------------------------------------------

    public static final NoStatusWindow NO_STATUS_WINDOW =
        new NoStatusWindow();  // thread-safe

    /**
     * A one-element array serving as both holder and lock. It is never reassigned, so all threads
     * synchronize on the same object.
     */
    private static StatusWindow[] currentStatusWindow = { NO_STATUS_WINDOW };

    public static void setStatusWindow(StatusWindow statusWindow)
    {
        // null selects NO_STATUS_WINDOW, so getStatusWindow() never returns null.
        if (statusWindow == null) {
            statusWindow = NO_STATUS_WINDOW;
        }

        synchronized (currentStatusWindow) {
            currentStatusWindow[0] = statusWindow;
        }
    }

    public static StatusWindow getStatusWindow()
    {
        synchronized (currentStatusWindow) {
            return currentStatusWindow[0];
        }
    }

    public static void showStatus(String text)
    {
        // The window is called outside the lock.
        getStatusWindow().showStatus(text);
    }

    /**
     * Status windows registered for a component (typically the host
     * component of an application), weakly keyed.
     */
    private static final Map<Component, StatusWindow> componentToWindow =
        new WeakHashMap<Component, StatusWindow>();

    /**
     * Registers the status window used for the specified component and its
     * descendants; it also becomes the current status window. A null
     * statusWindow unregisters the component (and, if it was the current
     * one, makes NO_STATUS_WINDOW current).
     */
    public static void setStatusWindow(Component component,
                                       StatusWindow statusWindow)
    {
        StatusWindow old;
        synchronized (componentToWindow) {
            if (statusWindow == null) {
                old = componentToWindow.remove(component);
            } else {
                old = componentToWindow.put(component, statusWindow);
            }
        }

        if (statusWindow != null) {
            setStatusWindow(statusWindow);
        } else if (old != null && getStatusWindow() == old) {
            setStatusWindow((StatusWindow) null);
        }
    }

    /**
     * Shows text in the status window registered for the specified
     * component or for its nearest ancestor having one; in the current
     * status window if there is none.
     */
    public static void showStatus(Component component, String text)
    {
        StatusWindow window = null;
        synchronized (componentToWindow) {
            for (Component c = component; c != null && window == null;
                 c = c.getParent()) {
                window = componentToWindow.get(c);
            }
        }

        if (window == null) {
            window = getStatusWindow();
        }
        window.showStatus(text);
    }

    //--------------------------------------------------------------------------
    
    public static String shorten(String text, int maxWidth)
    {
        // Counts characters, not pixels. Widths of 3 or less become 4, so at least one character
        // precedes "...". Example: "abcdefgh" with 6 gives "abc...".
        if (maxWidth <= 3) {
            maxWidth = 4;
        }

        if (text.length() > maxWidth) {
            StringBuilder buffer = new StringBuilder();
            buffer.append(text.substring(0, maxWidth-3));
            buffer.append("...");
            text = buffer.toString();
        }
        
        return text;
    }
}
