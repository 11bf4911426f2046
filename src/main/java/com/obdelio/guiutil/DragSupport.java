package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.InvalidDnDOperationException;

/**
 * Lets the user drag data out of a component (copy). A {@link Handler} says what is dragged
 * from where; a subclass says how this data is transferred.
 */
public abstract class DragSupport implements DragGestureListener {
    /**
     * Says what may be dragged out of the component.
     */
    public interface Handler {
        /**
         * Returns the data dragged from the specified point, in the coordinates of the
         * component; null if nothing can be dragged from there.
         */
        Object getDraggedData(Point point);
    }

    protected final Handler handler;
    protected final Component component;

    public DragSupport(Handler handler, Component component) {
        this.handler = handler;
        this.component = component;

        // Runs before any subclass constructor body or field initializer, so an override sees
        // handler and component set but subclass fields still at their defaults.
        createDragGestureRecognizer();
    }

    /**
     * Creates the recognizer of the drag gestures made in {@link #component}, with this object
     * as its listener. Called by the constructor. The default recognizer is that of the
     * default DragSource.
     */
    protected void createDragGestureRecognizer() {
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
            component, DnDConstants.ACTION_COPY, this);
    }

    public void dragGestureRecognized(DragGestureEvent event) {
        // The drag origin is in the component's coordinates, as Handler expects. A null result
        // starts no drag.
        Object data = handler.getDraggedData(event.getDragOrigin());
        if (data == null) {
            return;
        }

        try {
            // A null cursor leaves the drag cursor to the default handling.
            event.startDrag(null, createTransferable(data));
        } catch (InvalidDnDOperationException ignored) {
            // A drag is already in progress.
        }
    }

    /**
     * Returns the Transferable carrying the data returned by the handler.
     */
    protected abstract Transferable createTransferable(Object data);
}
