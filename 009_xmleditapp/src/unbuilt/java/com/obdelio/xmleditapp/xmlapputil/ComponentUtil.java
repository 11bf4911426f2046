/*
 * Provides two static helpers for AWT components. One finds the y offset of the first text
 * baseline when a single line of the component's font is centred vertically in its current height.
 * The other attaches one shared focus listener to a component and to every descendant it holds at
 * call time, so that a permanent focus gain anywhere in that tree makes the given element the
 * selected node of the document view's mark manager. Children added after the call get no
 * listener.
 */
package com.obdelio.xmleditapp.xmlapputil;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

public class ComponentUtil
{
    public static final int getFirstBaseLine(Component component)
    {
        int height = component.getHeight();
        
        FontMetrics fm = component.getFontMetrics(component.getFont());
        int ascent = fm.getAscent();
        
        // Splits the leftover height evenly above and below the line; for example, height 20,
        // ascent 12 and descent 4 give extra 2 and a baseline of 14, and a component shorter than
        // ascent plus descent gives a negative extra.
        int extra = (height - (ascent + fm.getDescent())) / 2;
        return ascent + extra;
    }

    /**
       Selects the element when the component or one of its descendants
       gains the focus.
    */
    public static final void addFocusGainedListener(
        Component component, final Element element, ViewFactory factory)
    {
        final DocumentView documentView = factory.getDocumentView();
        
        doAddFocusGainedListener(component, new FocusAdapter()
            {
                public void focusGained(FocusEvent e)
                {
                    // Temporary focus gains are ignored, so the selection moves only on permanent
                    // focus changes.
                    if(e.isTemporary()) {
                        return;
                    }
                    
                    // An element no longer attached to a document is not selected.
                    if(element.getDocument() == null) {
                        return;
                    }
                    
                    MarkManager markManager = documentView.getMarkManager();
                    if(markManager == null) {
                        return;
                    }
                    
                    // If the element is already selected, the existing marks are left untouched.
                    NodeMark selectedMark = markManager.getSelected();
                    if(selectedMark != null && 
                       selectedMark.getNode() == element) {
                        // Change nothing.
                        return;
                    }
                                
                    // All mark changes, and moving the dot inside the element, happen between
                    // beginBatchMarking and endBatchMarking.
                    markManager.beginBatchMarking();
                    markManager.remove("SELECTED2");
                    markManager.remove("MARK");
                    markManager.set("SELECTED", element);
            
                    documentView.ensureDotIsInside(element);
                    markManager.endBatchMarking();
                }
                        
            });
    }
    
    private static final void doAddFocusGainedListener(
        Component component, FocusAdapter listener)
    {
        component.addFocusListener(listener);
        
        // Recurses into children so that focus landing on any nested child also selects the
        // element.
        if(component instanceof Container) {
            Container container = (Container) component;
            
            int n = container.getComponentCount();
            
            for(int i = 0; i < n; ++i) {
                Component subcomponent = container.getComponent(i);
                doAddFocusGainedListener(subcomponent, listener);
            }
        }
    }
}
