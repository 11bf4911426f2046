package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.Gadget;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.MouseDragGestureRecognizer;
import java.awt.event.MouseEvent;

/**
 * DragGestureRecognizer for a DnDDocumentPane.
 * <p>
 * A drag is initiated on a DragSourceVP gadget using {@link #MODIFIERS1}
 * and on anything else using {@link #MODIFIERS2}, once the mouse has moved
 * at least {@link #MINIMAL_DRAG} pixels away from where it was pressed.
 **/
public class DnDDocPaneDragGestureRecognizer extends MouseDragGestureRecognizer {
    public DnDDocPaneDragGestureRecognizer(DragSource dragSource,
        Component component, DragGestureListener listener) {
        super(dragSource, component, DnDConstants.ACTION_COPY,
            listener);

        // The cast requires the component to be a DnDDocumentPane; any other component throws
        // ClassCastException here.
        docPane = (DnDDocumentPane) component;
    }

    // MouseListener and MouseMotionListener interfaces.

    @Override
    public void mousePressed(MouseEvent mev) {
        events.clear();
        triggerModifiers = 0;

        Gadget gadget = docPane.findGadgetAt(mev.getX(), mev.getY());

        if (gadget != null) {
            // Pressing with exactly MODIFIERS2 on a DragSourceVP still selects MODIFIERS2, so
            // either combination can start a drag there.
            if ((gadget instanceof DragSourceVP) &&
                (mev.getModifiers() != MODIFIERS2)) {
                triggerModifiers = MODIFIERS1;
            } else {
                triggerModifiers = MODIFIERS2;
            }

            // A press whose modifiers differ from the chosen trigger records nothing, so the
            // following drag is ignored.
            if (mev.getModifiers() == triggerModifiers) {
                appendEvent(mev);
            }
        }
    }

    @Override
    public void mouseDragged(MouseEvent mev) {
        // With no recorded press there is no start point, so nothing can be recognized.
        if (events.isEmpty()) {
            return;
        }

        if (mev.getModifiers() == triggerModifiers) {
            // Same modifiers as when the mouse was pressed.

            MouseEvent event = (MouseEvent) events.get(0);
            Point start = event.getPoint();
            Point p = mev.getPoint();

            // Both axes must stay under MINIMAL_DRAG for the motion to count as jitter; e.g.
            // moving 5 pixels on either axis fires the gesture.
            if ((Math.abs(p.x - start.x) < MINIMAL_DRAG) &&
                (Math.abs(p.y - start.y) < MINIMAL_DRAG)) {
                appendEvent(mev);
            } else {
                // The gesture is reported at the press point, not the current one.
                fireDragGestureRecognized(getSourceActions(), start);
            }
        } else {
            // Changing modifiers mid-drag cancels the pending gesture until the next press.
            events.clear();
            triggerModifiers = 0;
        }
    }

    // Private.

    private DnDDocumentPane docPane;

    // One of MODIFIERS1 or MODIFIERS2. 0 means "none".
    private int triggerModifiers;

    private static final int MODIFIERS1 = 16;
    private static final int MODIFIERS2 = 24;
    private static final int MINIMAL_DRAG = 5;
}
