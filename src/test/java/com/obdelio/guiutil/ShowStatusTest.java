/*
 * Checks how ShowStatus routes a message: to the status window registered on the nearest ancestor
 * of the component, otherwise to the current window, which the latest registration replaces. The
 * registrations are static state, so each test clears them afterwards.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.Component;

import javax.swing.JPanel;

import org.junit.After;
import org.junit.Test;

public class ShowStatusTest {
    /**
     * Keeps the last text shown, so assertions can tell which window received a message.
     */
    private static final class Recorder implements ShowStatus.StatusWindow {
        String text;

        public void showStatus(String text) {
            this.text = text;
        }

        public Component getStatusComponent() {
            return null;
        }
    }

    @After
    public void reset() {
        // The cast picks which single-argument overload of setStatusWindow receives null.
        ShowStatus.setStatusWindow((ShowStatus.StatusWindow) null);
    }

    @Test
    public void statusGoesToNearestRegisteredAncestor() {
        JPanel host1 = new JPanel();
        JPanel child = new JPanel();
        host1.add(child);
        JPanel host2 = new JPanel();

        Recorder window1 = new Recorder();
        Recorder window2 = new Recorder();
        ShowStatus.setStatusWindow(host1, window1);
        ShowStatus.setStatusWindow(host2, window2); // Becomes the current one.

        ShowStatus.showStatus(child, "one");
        assertEquals("one", window1.text);
        assertNull(window2.text);

        // A component of no registered host: the current status window.
        ShowStatus.showStatus(new JPanel(), "two");
        assertEquals("two", window2.text);
        ShowStatus.showStatus("three");
        assertEquals("three", window2.text);

        // Unregistering the current window reverts to no status window.
        ShowStatus.setStatusWindow(host2, null);
        assertSame(ShowStatus.NO_STATUS_WINDOW, ShowStatus.getStatusWindow());
        ShowStatus.showStatus(child, "four");
        // The registration of host1 survives the removal of host2's, so child still reaches
        // window1.
        assertEquals("four", window1.text);
    }
}
