/*
 * Shows one status message in a small-font text field, cutting long messages so their start stays
 * visible, and clears timed messages after ten seconds.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.InfoBorder;
import com.obdelio.guiutil.ShowStatus;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.Timer;

final class StatusField extends JTextField implements ShowStatus.StatusWindow
{
    public StatusField()
    {
        super(70);
        
        Font font = getFont();
        // Two points smaller than the field's default font; xWidth is measured on this font so the
        // cut matches what is drawn.
        Font smallFont = 
            new Font(font.getFamily(), font.getStyle(), font.getSize()-2);
        xWidth = getFontMetrics(smallFont).charWidth('x');
        setFont(smallFont);

        InfoBorder.configureField(this);
    }

    //
    // com.obdelio.guiutil.ShowStatus.StatusWindow
    //

    public void showStatus(String msg) 
    {
        showStatus(msg, true);
    }

    public Component getStatusComponent()
    {
        return this;
    }

    /**
     * Stopping any earlier timer first keeps an old timeout from clearing a newer message. Only a
     * non-empty timed message starts a new one-shot ten-second timer.
     */
    public void showStatus(String msg, boolean timed)
    {
        if (timeout != null) {
            timeout.stop();
            timeout = null;
        }

        doShowStatus(msg);

        if (msg != null && msg.length() > 0 && timed) {
            timeout = new Timer(10000, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    doShowStatus(null);
                }
            });
            timeout.setRepeats(false);
            timeout.start();
        } 
    }

    private void doShowStatus(String msg) 
    {
        // Make sure the beginning of the message is always readable
        // (a file: or a http: URL, for instance).
        if (msg != null && msg.length() != 0) {
            // With a width of 350 and an xWidth of 7 there are 50 columns, so an 80-character
            // message keeps its first 47 characters plus an ellipsis. Below four columns nothing
            // is cut.
            int maxColumns = getWidth() / xWidth;
            if (maxColumns >= 4 && msg.length() > maxColumns) {
                msg = msg.substring(0, maxColumns-3) + '\u2026';
            }

            setText(msg);
            setCaretPosition(0);
        } else {
            setText("");
        }

        // Repaints at once rather than waiting for the event queue, so the message appears even
        // while the caller keeps the event thread busy.
        paintImmediately(0, 0, 1000, 1000);
    }

    private final int xWidth;
    private Timer timeout;
}
