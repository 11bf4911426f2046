/*
 * Shows a value editor, drawn by a ValueEditorRenderer, for one attribute value or element value
 * of a styled element view. The constructor stores the view, role and attribute name, gives the
 * style and renderer to the component-image base, and then lays the part out. Value-change
 * notifications are passed on to the renderer together with the live Swing/AWT component, but only
 * while this image is the active one in its host panel. The other lifecycle callbacks do nothing.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.gadget.GadgetHost;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.xmlutil.Name;

import java.awt.Component;

/**
   A {@link ValueEditorRenderer}-based view part. Used to display an
   editor for editing the value of an attribute or the value of an
   element.
*/
public class ValueEditorVP
    extends ComponentImageBox
    implements StyledElementViewPart,
               CustomViewManager.AttributeValueEditor,
               CustomViewManager.ElementValueEditor
{
    protected StyledElementView view;
    /**
     * The role is narrowed to a byte and widened back by getRole, so only values in byte range
     * come back unchanged; for example, 200 is returned as -56.
     */
    protected byte role;
    protected Name attributeName;

    public ValueEditorVP(
        Style defaultStyle, StyledElementView view, int role,
        ValueEditorRenderer renderer, Name attributeName)
    {
        this.view = view;
        this.role = (byte) role;
        this.attributeName = attributeName;

        // The change handlers below cast the inherited renderer to ValueEditorRenderer, so the
        // renderer passed in here must be one.
        initialize(defaultStyle, renderer);
        relayout();
    }

    //-----------------------------------------------------------------------
    // AttributeValueEditor
    //-----------------------------------------------------------------------

    public Name getEditedAttributeName() { return attributeName; }

    //-----------------------------------------------------------------------
    // CustomView and StyledElementViewPart
    //-----------------------------------------------------------------------

    public NodeView getView() { return view; }
    public ElementView getElementView() { return view; }
    public StyledElementView getStyledElementView() { return view; }
    public int getRole() { return role; }

    public void detachingViewFromModel(Document document, int viewIndex)
    {
        // No op
    }

    public void customViewAdded()
    {
        // No op
    }

    public void customViewRemoved()
    {
        // No op
    }

    public void commitChanges()
    {
        commit(false);
    }

    /**
     * The events array is not consulted. The renderer gets this part and the active component,
     * which may be null.
     */
    public void attributeValueChanged(DocumentEvent[] events)
    {
        ((ValueEditorRenderer) renderer).attributeValueChanged(
            this, getActiveComponent());
    }

    public void elementValueChanged()
    {
        ((ValueEditorRenderer) renderer).elementValueChanged(
            this, getActiveComponent());
    }

    /**
     * Returns the host panel's live component only when this part is the panel's active image. It
     * returns null when there is no panel or another image is active, so renderers must accept
     * null.
     */
    private Component getActiveComponent()
    {
        // Assumes getPanel returns either null or a GadgetHost.
        GadgetHost panel = (GadgetHost) getPanel();
        if (panel != null && (panel.getActiveComponentImage() == this)) {
            return panel.getActiveComponent();
        }
        return null;
    }
}
