package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.gadget.Gadget;

/**
 * {@link NodeView} that renders an {@link Element}.
 */
public interface ElementView extends NodeView
{
	/**
	 * Returns the model node associated to this element view.
	 */
	public Element getElement();

	/**
	 * Adds for a child view its per-element gadget (if any).
	 * @param index Index of <code>childView</code> in this element view.
	 * @return Per-element gadget (if any), <code>null</code> (if not
	 * any).
	 */
	public Gadget addChildViewGadgets(NodeView childView, int index);

	/**
	 * Removes for a child view its per-element gadget (if any)
	 * added previously with {@link #addChildViewGadgets addChildViewGadgets}.
	 * @param index Index of <code>childView</code> in this element view.
	 * @return Per-element gadget (if any), <code>null</code> (if not
	 * any).
	 */
	public Gadget removeChildViewGadgets(NodeView childView, int index);
}
