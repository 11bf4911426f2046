/*
 * Text label that shows the value of one attribute of the viewed element. The constructor and
 * attributeValueChanged both call updateAttributeValue, which reads the attribute again and sets
 * the text. detachingViewFromModel removes the label from the custom view manager that
 * Label.createGadget registered it with.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledgadget.TextLabel;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

public class LabelVP
    extends TextLabel
    implements StyledElementViewPart, CustomViewManager.AttributeValueEditor
{
    private StyledElementView view;
    private byte role;
    private Name attributeName;

    public LabelVP(Style style, StyledElementView view, 
                   int role, Name attributeName)
    {
        super(style);
        this.view = view;
        // The cast keeps only the low 8 bits, so getRole returns the given role unchanged only for
        // values from -128 to 127.
        this.role = (byte) role;
        this.attributeName = attributeName;

        // Shows the attribute's value from the start. view and attributeName must be assigned
        // first because the lookup uses them.
        updateAttributeValue();
    }

    private void updateAttributeValue()
    {
        Element elem = view.getElement();
        String value = elem.getAttribute(attributeName);
        // A missing attribute is shown as empty text rather than passing null to setText.
        setText((value != null) ? value : "");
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
    // LabelVP
    // -----------------------------------------------------------------------

    public Name getAttributeName()
    {
        return attributeName;
    }

    // -----------------------------------------------------------------------

    public void detachingViewFromModel(Document doc, int from)
    {
        // Gets the document view stored as listener number from, then its view factory's custom
        // view manager, and removes this label from it for the viewed element, undoing the add in
        // Label.createGadget.
        DocumentView docView = (DocumentView)
            doc.getDocumentListener(from, true);
        StyledViewFactory viewFactory = (StyledViewFactory)
            docView.getViewFactory();
        CustomViewManager customViewManager = viewFactory.getCustomViewManager();

        customViewManager.remove(this, view.getElement());
    }
        
    /**
     * The label is read-only, so it needs no setup or teardown when added or removed as a custom
     * view.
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
        // The events are not inspected; the attribute is just read again. The text must be updated
        // before refresh so that the redraw shows the new value.
        updateAttributeValue();
        refresh();
    }
}
