/*
 * Value editor view that removes itself from the custom view manager of the view factory serving
 * the document when it is detached from its model. It reaches that factory through the document
 * view registered as the model's listener at baseDepth.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.xmlutil.Name;

public class RegisteredValueEditorVP extends ValueEditorVP {
    public RegisteredValueEditorVP(
    Style style, StyledElementView view, int flags, 
    ValueEditorRenderer renderer, Name attributeName) {
	super(style, view, flags, renderer, attributeName);
    }

    public void detachingViewFromModel(Document model, int baseDepth) {
	// Unregister *this* gadget view as a custom view. 

	DocumentView docView = 
	    (DocumentView)model.getDocumentListener(baseDepth, true);

	StyledViewFactory factory = 
	    (StyledViewFactory)docView.getViewFactory();

	factory.getCustomViewManager().remove(this, view.getElement());
    }
}
