package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.Node;

/**
 * View of a document node.
 */
public interface NodeView
{
	/**
	 * Returns the model node associated to this node view.
	 */
	public Node getModel();

	/**
	 * Collects the gadgets of this view into <code>gadgetList</code>.
	 */
	public void getGadgets(GadgetList gadgetList, int options);

	/**
	 * Called whenever the node which the view represents is (about to be)
	 * detached from its parent.
	 *
	 * @param doc document which is being changed.
	 */
	public void detachingFromModel(Document doc, int what);
}
