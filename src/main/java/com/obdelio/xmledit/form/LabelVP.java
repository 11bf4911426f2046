/*
 * Text label that shows one attribute of its view's element. The constructor reads the value,
 * attributeValueChanged rereads it and refreshes, and detachingViewFromModel removes the label
 * from the custom view manager. The StyledElementViewPart methods hand back the stored view and
 * role. The remaining editor callbacks are empty, because this label has no way to change the
 * value.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

public class LabelVP extends TextLabel 
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    private StyledElementView xview;
    private StyledElementViewPart.Role role;
    
    private Name attributeName;
    
    public LabelVP(Style style, 
        StyledElementView xview, StyledElementViewPart.Role role,
        Name attributeName)
    {
        super(style);
        this.xview = xview;
        this.role = role;
        this.attributeName = attributeName;
        // Must run after the fields are assigned, since it reads xview and attributeName.
        updateAttributeValue();
    }
    
    private void updateAttributeValue()
    {
        String value = xview.getElement().getAttribute(attributeName);
        // An absent attribute shows as empty text instead of null.
        setText(value == null ? "" : value);
    }
    
    //--------------------------------------------------------------------
    // StyledElementViewPart
    //--------------------------------------------------------------------
    
    public NodeView getView()
    { return xview; }

    public ElementView getElementView()
    { return xview; }

    public StyledElementView getStyledElementView()
    { return xview; }

    public StyledElementViewPart.Role getRole()
    { return role; }

    //--------------------------------------------------------------------
    // AttributeValueEditor
    //--------------------------------------------------------------------

    public Name getAttributeName()
    { return attributeName; }

    public void detachingViewFromModel(Document doc, int listenerIndex)
    {
        // The document's listener at listenerIndex is the root document view, and its view factory
        // supplies the manager this label is removed from.
        DocumentView root = (DocumentView) doc.getDocumentListener(listenerIndex, true);
        StyledViewFactory vf = (StyledViewFactory) root.getViewFactory();
        
        vf.getCustomViewManager().remove(this, xview.getElement());
    }

    public void customViewAdded()
    {}

    public void customViewRemoved()
    {}

    public void commitChanges()
    {}

    public void attributeValueChanged(DocumentEvent[] events)
    {
        updateAttributeValue();
        // The text is replaced first so that refresh works from the new value.
        refresh();
    }
}
