package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Decoration of a document view located by one mark, or by two marks. getBounds may not match the
 * current layout until relayout has recomputed location and size.
 */
public interface Highlight
{
	/**
	 * Returns the document view this highlight belongs to.
	 */
	public DocumentView getDocumentView();

	/**
	 * Should the highlight be painted above or below text?
	 */
	public boolean isAboveText();

	/**
	 * Returns the mark giving the 1st model position considered by this
	 * highlight.
	 */ 
	public Mark getMark();

	/**
	 * Returns the mark giving the 2nd model position considered by this
	 * highlight (possibly <code>null</code>).
	 */ 
	public Mark getMark2();

	/**
	 * Returns, as far as possible, the current bounding box of the
	 * highlight.
	 */
	public Rectangle getBounds();

	/**
	 * Makes this highlight valid again: recalculates its new location
	 * and size.
 	 * @return the new bounding box.
	 */
	public Rectangle relayout();

	/**
	 * Paints this highlight.
	 */
	public void paint(Graphics g);

	//--------------------------------------------------------------------
	 
	/**
	 * Disposes of all resources allocated to this highlight.
	 */
	public void dispose();
}
