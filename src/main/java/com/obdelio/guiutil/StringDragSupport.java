package com.obdelio.guiutil;

import java.awt.Component;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

/**
 * Drags out of a component the string form (toString) of the data returned by the handler.
 */
public class StringDragSupport extends DragSupport {
    public StringDragSupport(Handler handler, Component component) {
        super(handler, component);
    }

    protected Transferable createTransferable(Object data) {
        // data must not be null. Only its toString result is transferred, as plain text.
        return new StringSelection(data.toString());
    }
}
