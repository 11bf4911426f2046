/*
 * Plugs the document pane's own gesture recognizer into string drag support, so drags on the pane
 * follow that recognizer's modifier and distance rules.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.guiutil.DragSupport;
import com.obdelio.guiutil.StringDragSupport;

import java.awt.Component;
import java.awt.dnd.DragSource;

/**
 * StringDragSupport for DnDDocumentPane. This class creates a
 * DnDDocPaneDragGestureRecognizer rather than a MouseDragGestureRecognizer.
 **/
public class DnDDocPaneDragSupport extends StringDragSupport {
    public DnDDocPaneDragSupport(DragSupport.Handler handler, Component component) {
        super(handler, component);
    }

    // DragSupport.

    @Override
    protected void createDragGestureRecognizer() {
        // The recognizer is not kept in a field: its superclass constructor ties it to the
        // component with this object as listener, and the component must be a DnDDocumentPane
        // because the recognizer casts it.
        new DnDDocPaneDragGestureRecognizer(
            DragSource.getDefaultDragSource(), component, this);
    }
}
