/*
 * Keeps the active editor of a multi-document application in step with mouse presses inside this
 * pane. A press that reaches the pane itself is caught in processEvent. For wrapped components,
 * one shared listener is attached to each component and to its descendants as its wrapper is
 * added, and detached when the wrapper is removed. Either route switches the app's active editor
 * only when this pane's editor is not already the active one.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.xmledit.gadget.ComponentWrapper;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * A  subclass of {@link DnDDocumentPane}, designed to run with {@link DnDEditor2} and
 * {@link MultiDocApp}.
 *
 * @internal
 */
public class DnDDocumentPane2 extends DnDDocumentPane
{
    protected final DnDEditor2 parentEditor;
    protected final MultiDocApp app;
    private final MouseAdapter mousePressed;
    
    ///
    
    public DnDDocumentPane2(DnDEditor2 parentEditor) {
        super();

        this.parentEditor = parentEditor;
        // The editor's app must be a MultiDocApp, or the constructor fails with a
        // ClassCastException.
        this.app = (MultiDocApp) parentEditor.getApp();

        // One instance is shared by all wrapped components, so removeMouseListeners can detach
        // exactly what addMouseListeners attached.
        mousePressed = new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    if (app.getActiveEditor() != parentEditor) {
                        app.changeActiveEditor(parentEditor);
                    }
                }
            };
    }
    
    protected void processEvent(AWTEvent event) {
        // A mouse press in this pane makes its editor the active one.
        if (event.getID() == MouseEvent.MOUSE_PRESSED
            && app.getActiveEditor() != parentEditor) {
            app.changeActiveEditor(parentEditor);
        }
        
        // The event is always passed on, so the pane's normal handling still happens after the
        // editor is switched.
        super.processEvent(event);
    }
    
    protected void addComponentWrapper(ComponentWrapper cw) {
        super.addComponentWrapper(cw);
        
        // Add the customized mouseListener to the wrapped component
        // and to all its descendants.
        Component component = cw.getComponent();
        // Only the components present when the wrapper is added get the listener.
        addMouseListeners(component, mousePressed);
    }
    
    protected void removeComponentWrapper(ComponentWrapper cw) {
        Component component = cw.getComponent();
        // Listeners are detached while the component is still wrapped, before the superclass drops
        // the wrapper.
        removeMouseListeners(component, mousePressed);

        super.removeComponentWrapper(cw);
    }
    
    /**
     * Walks the component tree depth first, starting with the component itself and continuing into
     * every nested Container.
     */
    private static final void addMouseListeners(Component component, MouseListener mouseListener) {
        component.addMouseListener(mouseListener);
        
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            
            for (Component child : children) {
                addMouseListeners(child, mouseListener);
            }
        }
    }
    
    private static final void removeMouseListeners(Component component, MouseListener mouseListener) {
        component.removeMouseListener(mouseListener);
        
        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            
            for (Component child : children) {
                removeMouseListeners(child, mouseListener);
            }
        }
    }
}
