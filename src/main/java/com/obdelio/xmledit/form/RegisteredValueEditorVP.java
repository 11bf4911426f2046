/*
 * A value editor view part that unregisters itself from its view factory's custom view manager
 * when its view is detached from the document.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.view.DocumentView;

public class RegisteredValueEditorVP extends ValueEditorVP
{
    public RegisteredValueEditorVP(Style style,
				   StyledElementView view,
				   StyledElementViewPart.Role role,
                                   ValueEditorRenderer renderer,
                                   Name attrName)
    {
	super(style, view, role, renderer, attrName);
    }

    // relevant virtual ----------------------------------------------------

    public void detachingViewFromModel(Document document, int listenerIndex)
    {
        // Finds the DocumentView registered as a listener at listenerIndex and takes the
        // StyledViewFactory that created this view.
        StyledViewFactory factory = (StyledViewFactory) 
            ((DocumentView) document.getDocumentListener(listenerIndex, true)).
                   getViewFactory();

	// Removes the entry kept for this part and its element, so the manager no longer holds a
	// detached view part.
	factory.getCustomViewManager().remove(this, view.getElement());
    }
}
