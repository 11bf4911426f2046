package com.obdelio.guiutil;

import java.awt.Component;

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
