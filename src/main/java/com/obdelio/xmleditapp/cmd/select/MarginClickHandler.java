/*
 * Turns mouse events in the left or right margin strip of a StyledDocumentPane into named
 * AppEvents. The pane finds a gadget to handle each event, and when one does, the mouse event is
 * consumed. Press and release events are forwarded only when they are single clicks or popup
 * triggers, while click events are always forwarded. Events that are already consumed are ignored,
 * so only the first handler to act wins.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.xmledit.gadget.AppEvent;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.styledview.StyledDocumentPane;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import javax.swing.border.Border;

public final class MarginClickHandler implements MouseListener
{
    public final StyledDocumentPane documentPane;
    /**
     * Width in pixels of each margin strip, measured inward from the left edge and from the right
     * edge of the pane.
     */
    public final int marginWidth;

    public MarginClickHandler(StyledDocumentPane documentPane, int marginWidth)
    {
        this.documentPane = documentPane;
        this.marginWidth = marginWidth;
    }

    // MouseListener

    public void mousePressed(MouseEvent ev)
    {
        // A listener earlier in the chain already handled this event.
        if (ev.isConsumed()) {
            return;
        }

        boolean isPopupTrigger = ev.isPopupTrigger();
        // Popup triggers are tested on both press and release because platforms differ in which of
        // the two reports them.
        if (isPopupTrigger || ev.getClickCount() == 1) {
            marginMouseClick(ev, isPopupTrigger);
        }
    }

    public void mouseReleased(MouseEvent ev)
    {
        if (ev.isConsumed()) {
            return;
        }

        boolean isPopupTrigger = ev.isPopupTrigger();
        if (isPopupTrigger || ev.getClickCount() == 1) {
            marginMouseClick(ev, isPopupTrigger);
        }
    }

    public void mouseClicked(MouseEvent ev)
    {
        if (ev.isConsumed()) {
            return;
        }

        // Clicks of any count are forwarded, so double and triple clicks get their own event
        // names.
        marginMouseClick(ev, false);
    }

    public void mouseEntered(MouseEvent ev)
    {}

    public void mouseExited(MouseEvent ev)
    {}

    private void marginMouseClick(MouseEvent ev, boolean isPopupTrigger)
    {
        Border border = documentPane.getBorder();
        // Without a border the pane is treated as having no margin, and nothing is dispatched.
        if (border == null) {
            return;
        }

        int x = ev.getX();

        boolean isLeftMargin = (x < marginWidth);
        // For example, with marginWidth 20 on a 500-pixel-wide pane, x below 20 is the left
        // margin, x of 480 or more is the right margin, and anything between is ignored.
        if (isLeftMargin || x >= documentPane.getWidth() - marginWidth) {
            AppEvent appEvent = new AppEvent(
                    documentPane,
                    appEventName(ev, isPopupTrigger, isLeftMargin),
                    x, ev.getY());

            Gadget gadget = documentPane.findAppEventHandler(appEvent);
            if (gadget != null) {
                gadget.handleAppEvent(appEvent);
                // The event is consumed only when a gadget accepted it, so unhandled margin events
                // still reach other listeners.
                ev.consume();
            }
        }
    }

    /**
     * Builds the event name as margin side, then modifiers, then event kind, then button digits;
     * for example, a double click with Ctrl, Shift and button 1 on the left margin gives
     * "left-margin-ctrl-shift-double-click1".
     */
    public static final String appEventName(
        MouseEvent ev, boolean isPopupTrigger, boolean isLeftMargin)
    {
        StringBuilder buf = new StringBuilder();
        buf.append(isLeftMargin ? "left-margin" : "right-margin");

        // A popup trigger gets a fixed suffix with no modifiers, event kind or buttons, for
        // example "right-margin-popup-trigger".
        if (isPopupTrigger) {
            buf.append("-popup-trigger");
        } else {
            int mods = ev.getModifiers();
            if ((mods & InputEvent.ALT_GRAPH_MASK) != 0) {
                buf.append("-altgr");
            }
            if ((mods & InputEvent.ALT_MASK) != 0) {
                buf.append("-alt");
            }
            if ((mods & InputEvent.META_MASK) != 0) {
                buf.append("-meta");
            }
            if ((mods & InputEvent.CTRL_MASK) != 0) {
                buf.append("-ctrl");
            }
            if ((mods & InputEvent.SHIFT_MASK) != 0) {
                buf.append("-shift");
            }

            switch (ev.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                buf.append("-press");
                break;

            case MouseEvent.MOUSE_CLICKED:
            // Any event ID other than press or release is named as a click, with its click count
            // spelled out.
            default:
                int count = ev.getClickCount();
                switch (count) {
                case 1:
                    break;
                case 2:
                    buf.append("-double");
                    break;
                case 3:
                    buf.append("-triple");
                    break;
                case 4:
                    buf.append("-quadruple");
                    break;
                default:
                    // Counts above four are written as digits, so a count of 5 gives "-5-click".
                    buf.append('-');
                    buf.append(count);
                    break;
                }

                buf.append("-click");
                break;

            case MouseEvent.MOUSE_RELEASED:
                buf.append("-release");
                break;
            }

            if ((mods & InputEvent.BUTTON1_MASK) != 0) {
                buf.append('1');
            }
            if ((mods & InputEvent.BUTTON2_MASK) != 0) {
                buf.append('2');
            }
            if ((mods & InputEvent.BUTTON3_MASK) != 0) {
                buf.append('3');
            }
        }

        return buf.toString();
    }
}
