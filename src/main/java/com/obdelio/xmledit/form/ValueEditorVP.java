/*
 * A form part hosting a value editor component for one attribute of its view's element or, when
 * attrName is null, for the element's text. Rendering, value loading and committing are delegated
 * to the ValueEditorRenderer passed at construction. Document change notifications are forwarded
 * to that renderer together with the live component when this part is the host's active image, and
 * with null otherwise. commitChanges commits through the inherited commit.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.gadget.GadgetHost;
import com.obdelio.xmledit.styledgadget.ComponentImageBox;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.CustomViewManager;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.ElementView;
import com.obdelio.xmledit.view.NodeView;

import java.awt.Component;

public class ValueEditorVP extends ComponentImageBox
    implements StyledElementViewPart,
    CustomViewManager.AttributeValueEditor, CustomViewManager.ElementValueEditor {

    protected StyledElementView view;

    protected StyledElementViewPart.Role role;

    protected Name attributeName;

    public ValueEditorVP(Style style, 
			 StyledElementView view,
			 StyledElementViewPart.Role role,
			 ValueEditorRenderer renderer,
			 Name attrName) // may be null
    {
	// The view, role and attribute name are stored before initialize and relayout run.
	this.view = view;
	this.role = role;
	this.attributeName = attrName;

	initialize(style, renderer);
	relayout();
    }

    // ValueEditorVP.

    public Name getEditedAttributeName() {
	return attributeName;
    }

    // -----------------------------------------------------------------------
    // StyledElementViewPart
    // -----------------------------------------------------------------------

    public NodeView getView() {
	return view;
    }

    public ElementView getElementView() {
	return view;
    }

    public StyledElementView getStyledElementView() {
	return view;
    }

    public StyledElementViewPart.Role getRole() {
	return role;
    }

    // ---

    public void detachingViewFromModel(Document model, int listenerIndex) {
    }

    public void customViewAdded() { 
    }

    public void customViewRemoved() {
    }

    // ---

    public void commitChanges() {
	commit(false);
    }

    // -----------------------------------------------------------------------
    // AttributeValueEditor and ElementValueEditor
    // -----------------------------------------------------------------------

    public void attributeValueChanged(DocumentEvent[] attrEvents) {
	((ValueEditorRenderer) renderer).attributeValueChanged(this, getActiveComponent());
    }

    /**
     * Neither notification looks at event details; any change reconfigures or refreshes the whole
     * editor.
     */
    public void elementValueChanged() {
	((ValueEditorRenderer) renderer).elementValueChanged(this, getActiveComponent());
    }

    /**
     * Returns the live Swing component only while the host's active image is this part; null makes
     * the renderer refresh the image instead.
     */
    private Component getActiveComponent() {
	GadgetHost host = (GadgetHost) getPanel();

	// The panel may be null when this part is not placed in a host.
	if (host != null && host.getActiveComponentImage() == this) {
	    return host.getActiveComponent();
	} else {
	    return null;
	}
    }
}
