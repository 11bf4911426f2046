/*
 * Shows one image picked by the current value of an element attribute. The states array lists the
 * values it recognizes, and icons holds the image for each one, matched by position.
 * updateAttributeValue does the lookup, first in the constructor and again in
 * attributeValueChanged, which then refreshes the label. Before the view is detached from the
 * model, detachingViewFromModel removes the indicator from the view factory's custom view manager.
 */
package com.obdelio.xmledit.form;

import java.awt.Image;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

public class IndicatorVP
    extends ImageLabel
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    private StyledElementView view;
    private byte role;
    private Name attributeName;

    /**
     * Parallel to icons, so states[i] selects icons[i]. icons needs at least one entry, and at
     * least as many entries as states, or the lookup indexes past its end.
     */
    private String[] states;
    private Image[] icons;

    public IndicatorVP(Style style, StyledElementView view, 
                       int role, Name attributeName,
                       String[] states, Image[] icons)
    {
        super(style);
        this.view = view;
        // The cast keeps only the low 8 bits, so getRole returns the given role unchanged only for
        // values from -128 to 127.
        this.role = (byte) role;
        this.attributeName = attributeName;

        this.states = states;
        this.icons = icons;

        // Sets the initial image. view and the two arrays must already be assigned, because the
        // lookup reads all of them.
        updateAttributeValue();
    }

    private void updateAttributeValue()
    {
        Element elem = view.getElement();
        String value = elem.getAttribute(attributeName);
        int index = 0;

        // The first icon is used when the attribute is missing
        // or its value matches no state.
        if (value != null) {
            // Linear scan in which the first matching state wins if states holds duplicates.
            // Example: with states {"on","off"}, the value "off" gives index 1 and shows icons[1],
            // while "maybe" leaves index 0.
            for (int i = 0; i < states.length; ++i) {
                if (states[i].equals(value)) {
                    index = i;
                    break;
                }
            }
        }

        setImage(icons[index]);
    }

    // -----------------------------------------------------------------------
    // StyledElementViewPart
    // -----------------------------------------------------------------------

    public NodeView getView()
    {
        return view;
    }

    public ElementView getElementView()
    {
        return view;
    }

    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public int getRole()
    {
        return role;
    }

    // -----------------------------------------------------------------------
    // IndicatorVP
    // -----------------------------------------------------------------------

    public Name getAttributeName()
    {
        return attributeName;
    }

    public String[] getStates()
    {
        return states;
    }

    public Image[] getIcons()
    {
        return icons;
    }

    // -----------------------------------------------------------------------

    public void detachingViewFromModel(Document doc, int from)
    {
        // Gets the document view stored as listener number from, then its view factory's custom
        // view manager, and removes this indicator from it for the viewed element.
        DocumentView docView = (DocumentView)
            doc.getDocumentListener(from, true);
        StyledViewFactory viewFactory = (StyledViewFactory)
            docView.getViewFactory();
        CustomViewManager customViewManager = viewFactory.getCustomViewManager();

        customViewManager.remove(this, view.getElement());
    }
        
    /**
     * The indicator needs no setup or teardown when the manager adds or removes it.
     */
    public void customViewAdded()
    {
    }

    public void customViewRemoved()
    {
    }

    // -----------------------------------------------------------------------
    // CustomViewManager.AttributeValueEditor
    // -----------------------------------------------------------------------

    public void commitChanges()
    {
    }

    public void attributeValueChanged(DocumentEvent[] events)
    {
        // The events are not inspected; the attribute is just read again. The image must be
        // replaced before refresh so that the redraw shows the new state.
        updateAttributeValue();
        refresh();
    }
}
