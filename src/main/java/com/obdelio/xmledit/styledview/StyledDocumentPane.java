/*
 * A document pane whose root gadget is a StyledDocumentView, with tool tips on and a styled focus
 * traversal policy. Tool tip text comes from the gadget under the mouse, or else from the nearest
 * view up the element chain that supplies a view tool tip.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.gadget.RootGadget;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmledit.view.NodeView;
import com.obdelio.xmledit.view.NodeViewPart;

import java.awt.Point;
import java.awt.event.MouseEvent;

public class StyledDocumentPane extends DocumentPane {
    /**
     * Reused for every tool tip request; its coordinates are overwritten each time.
     */
    private Point mouse = new Point(); 

	public StyledDocumentPane()
	{
		setToolTipEnabled(true);
		setFocusTraversalPolicy(StyledDocFocusTraversalPolicy.INSTANCE);
	}
	
	protected RootGadget createRootGadget()
	{
		return new StyledDocumentView(this);
	}

	public StyledDocumentView getStyledDocumentView()
	{
		return (StyledDocumentView) root;
	}
	
	public String getToolTipText(MouseEvent event)
    {
        String text = null;

		mouse.x = event.getX();
		mouse.y = event.getY();
		Gadget gadget = findGadgetAt(mouse);
		
		if (gadget != null) {
			text = gadget.getToolTip(mouse.x, mouse.y);
			
			// Fallback: search the view and its ancestors for a
			// view tool tip.
			if (text == null && gadget instanceof NodeViewPart) {
				NodeView nodeView = ((NodeViewPart) gadget).getView(); 
				if (nodeView != null) {
					StyledDocumentView documentView = 
						(StyledDocumentView) root;
					
					Document document = documentView.getDocument();
					assert document != null;
					
					// The document view's listener index picks out, for each node, the view stored
					// as that node's listener data.
					int listenerIndex = 
						document.indexOfDocumentListener(documentView, true);
					
					Node node = nodeView.getModel();
					// Walks from the gadget's model node up through its parent elements. The first
					// non-null tip is returned, otherwise the result stays null.
					while (node != null) {
						nodeView = (NodeView) 
							node.getDocumentListenerData(listenerIndex);
						if (nodeView != null &&	nodeView instanceof StyledView) {
							text = ((StyledView) nodeView).getViewToolTip();
							if (text != null) {
								return text;
							}
						}
						node = node.getParentElement();
					}
				}
			}
		}
		
        return text;
    }
}
