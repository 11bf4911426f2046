/*
 * Shows one of several icons according to the value of an attribute of the view's element. The
 * constructor and attributeValueChanged both pick the icon, and the latter also refreshes.
 * detachingViewFromModel removes this part from the custom view manager that Indicator registered
 * it with.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.ImageLabel;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class IndicatorVP
    extends ImageLabel
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    private StyledElementView view;
    private Role role;
    private Name attributeName;
    private String[] states;
    private java.awt.Image[] icons;

    public IndicatorVP(Style style, StyledElementView view, Role role,
                       Name attrName, String[] states, java.awt.Image[] icons)
    {
        super(style);
        this.view = view;
        this.role = role;
        this.attributeName = attrName;
        this.states = states;
        this.icons = icons;

        updateAttributeValue();
    }

    /**
     * Uses the first state equal to the attribute value; an absent attribute or a value matching
     * no state shows the first icon. With states yes and no, the value no shows icons[1] and maybe
     * shows icons[0]; icons must be at least as long as states.
     */
    private void updateAttributeValue()
    {
        int state = 0;
        String value = view.getElement().getAttribute(attributeName);

        if (value != null) {
            for (int i = 0; i < states.length; ++i) {
                String s = states[i];

                if (s.equals(value)) {
                    state = i;
                    break;
                }
            }
        }

        setImage(icons[state]);
    }

    @Override
    public NodeView getView()
    {
       return view;
    }

    @Override
    public ElementView getElementView()
    {
        return view;
    }

    @Override
    public Role getRole()
    {
        return role;
    }

    @Override
    public StyledElementView getStyledElementView()
    {
        return view;
    }

    public Name getAttributeName()
    {
        return attributeName;
    }

    public String[] getStates()
    {
        return states;
    }
    
    public java.awt.Image[] getIcons()
    {
        return icons;
    }

    @Override
    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        // The listener at the given index is taken to be the document view, whose factory supplies
        // the manager this part was added to.
        DocumentView docView = (DocumentView)
            doc.getDocumentListener(listenerIndex, true);
        CustomViewManager cvManager = ((StyledViewFactory)
                                       docView.getViewFactory()).getCustomViewManager();
        
        cvManager.remove(this, view.getElement());
    }
    
    @Override
    public void customViewAdded()
    {
        // nothing
    }
    
    @Override
    public void customViewRemoved()
    {
        // nothing
    }
    
    @Override
    public void commitChanges()
    {
        // nothing
    }
    
    @Override
    public void attributeValueChanged(DocumentEvent events[])
    {
        // The image is chosen before refresh so that the redraw shows the new state.
        updateAttributeValue();
        refresh();
    }
}
