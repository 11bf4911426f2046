package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ViewFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

/**
 * Static helpers for AWT components embedded in styled views.
 */
public class ComponentUtil
{
    /**
     * Returns the y-coordinate of the first baseline relative to the
     * top of given component.
     */
    public static final int getFirstBaseLine(Component c)
    {
        int height = c.getHeight();
        FontMetrics fm = c.getFontMetrics(c.getFont());
        int ascent = fm.getAscent();
        int descent = fm.getDescent();
        // The text block is centred vertically in the component. For example, height 20, ascent 12
        // and descent 4 give padding 2 and baseline 14. Padding is negative when the component is
        // shorter than the text.
        int padding = (height - (ascent + descent)) / 2;
        int baseLine = ascent + padding;

        return baseLine;
    }

    /**
     * Selects the given element in the document when the given component
     * or any of its descendants gains the focus.
     *  
     * @param comp
     *            swing component, container, button, etc.
     * @param element
     *            XML element to select when focus gained by the component
     * @param factory
     *            the view factory that is working on the document
     */
    public static final void addFocusGainedListener(Component comp, 
                                                    Element element,
                                                    ViewFactory factory)
    {
        final DocumentView docView = factory.getDocumentView();

        FocusAdapter adapter = new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                // Temporary focus changes are ignored.
                if (e.isTemporary()) {
                    return;
                }

                // Once the element has been removed from its document, focusing its component
                // selects nothing.
                if (element.getDocument() == null) {
                    // Element was removed.
                    return;
                }

                MarkManager markManager = docView.getMarkManager();
                if (markManager == null) {
                    return;
                }

                NodeMark selNode = markManager.getSelected();
                // Returning here when the element is already selected avoids redundant mark
                // changes.
                if (selNode != null && selNode.getNode() == element) {
                    return;
                }
                // The changes up to endMark are grouped. Clearing SELECTED2 and MARK leaves the
                // element as the only selection, and the caret is then moved inside it.
                markManager.beginMark();
                markManager.remove("SELECTED2");
                markManager.remove("MARK");
                markManager.set("SELECTED", element);
                docView.ensureDotIsInside(element);

                markManager.endMark();
            }
        };

        doAddFocusGainedListener(comp, adapter);
    }

    /**
     * The same adapter goes to the component and to each descendant present at this moment.
     * Children added later do not get it.
     */
    private static final void doAddFocusGainedListener(Component comp, 
                                                       FocusAdapter adapter)
    {
        // attach a listener for the top-most component
        comp.addFocusListener(adapter);

        // attach listener for child components
        if (comp instanceof Container) {
            Container container = (Container) comp;

            int count = container.getComponentCount();
            for (int i = 0; i < count; i++) {
                doAddFocusGainedListener(container.getComponent(i), 
                                         adapter);
            }
        }
    }
}
