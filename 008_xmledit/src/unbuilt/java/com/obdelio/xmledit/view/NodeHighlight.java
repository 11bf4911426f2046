/*
 * Outlines one document node, or a run of sibling nodes between two node marks, in the settings'
 * color, beneath the text. relayout must run before paint draws anything. It asks the document
 * view for each node's rectangles, keeps a copy per node and grows bounds around them. paint then
 * draws a plain rectangle for a node with one rectangle, and for a node with several it draws the
 * outline of their rectangular envelope.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public class NodeHighlight implements Highlight
{
	private DocumentView docView;
	private NodeMark mark;
	private NodeMark mark2;

	/**
	 * Settings whose color defaults to red.
	 */
	public static class Settings extends HighlightSettings
	{
		public Settings()
		{
			color = Color.red;
		}
	};

	private Settings settings;

	private Rectangle bounds = new Rectangle();

	// bounds is the union of the rectangles of rectLists. rectLists has as
	// many elements as sibling nodes between (and including) the nodes of
	// mark and mark2. 

	private Rectangle[][] rectLists = new Rectangle[0][];
	private RectangleListImpl rectList = new RectangleListImpl();
	private RectangularEnvelope envelope = new RectangularEnvelope();
	private RectangularEnvelope.Points points = new RectangularEnvelope.Points();

	public NodeHighlight(DocumentView docView, NodeMark mark, Settings settings)
	{
		this(docView, mark, null, settings);
	}

	public NodeHighlight(DocumentView docView, 
		NodeMark mark, NodeMark mark2, Settings settings)
	{
		this.docView = docView;
		this.mark = mark;
		this.mark2 = mark2;
		this.settings = settings;
	}

	public Settings getSettings()
	{
		return settings;
	}

	//--------------------------------------------------------------------
	// Highlight's
	//--------------------------------------------------------------------

	public DocumentView getDocumentView()
	{
		return docView;
	}

	public boolean isAboveText()
	{
		return false;
	}

	public Mark getMark()
	{
		return mark;
	}

	public Mark getMark2()
	{
		return mark2;
	}

	public Rectangle getBounds()
	{
		return bounds;
	}

	public Rectangle relayout()
	{
		Node node = mark.getNode();
		Node last;
		int length;

		// With no second mark, or with marks on nodes under different parents, only the first
		// mark's node is outlined.
		if (mark2 == null)
		{
			last = node;
			length = 1; 
		}
		else
		{
			last = mark2.getNode();

			if (last.getParent() == node.getParent())
			{
				boolean backwards = true;

				length = 0;
				// Counts siblings from node onward; reaching last gives the run length, e.g. 3 for
				// siblings A, B, C with mark on A and mark2 on C.
				for (Node sibling = node; sibling != null; 
					sibling = sibling.getNextSibling())
				{
					if (++length > 0 && sibling == last)
					{
						backwards = false;
						break;
					}
				}

				// If last is not found going forward, mark2's node comes first: with mark on C and
				// mark2 on A, the ends swap and counting from A to C again gives 3.
				if (backwards)
				{
					// mark2 goes before mark.

					Node tmp = node;

					node = last;
					last = tmp;

					length = 0;
					for (Node sibling = node; sibling != null; 
						sibling = sibling.getNextSibling())
					{
						++length; 
						if (sibling == last)
							break;
					}
				}
			}
			else
			{
				last = node;
				length = 1; 
			}
		}

		rectLists = new Rectangle[length][];

		int i = 0;

		bounds.x = bounds.y = bounds.width = bounds.height = 0;

		for (Node sibling = node; sibling != null; 
			sibling = sibling.getNextSibling())
		{
			docView.modelToView(sibling, rectList);

			// Copy the rectangles, as rectList is reused for each sibling.

			int n = rectList.size;

			Rectangle[] list = rectList.list;
			Rectangle[] rectangles = new Rectangle[rectList.size];

			for (int k = 0; k < n; ++k)
			{
				Rectangle rect = list[k];

				// Rectangles with no height are left out of bounds; a zero-width one with some
				// height is widened to 1 so that it still counts.
				if (rect.height > 0)
				{				
					if (rect.width <= 0)
						rect.width = 1;

					AWTUtil.union(bounds, rect);
				}

				rectangles[k] = new Rectangle(rect);
			}
			
			rectList.removeAll();

			rectLists[i++] = rectangles;

			if (sibling == last)
				break;
		}

		return bounds;
	}

	public void paint(Graphics g)
	{
		g.setColor(settings.color);

		for (int k = 0; k < rectLists.length; ++k)
		{
			Rectangle[] rectangles = rectLists[k];

			if (rectangles.length == 1)
			{
				Rectangle rect = rectangles[0];
				// drawRect covers width + 1 by height + 1 pixels, so 1 is taken off each to keep
				// the outline inside the rectangle.
				g.drawRect(rect.x, rect.y, rect.width - 1, rect.height - 1);
			}
			else
			{
				envelope.compute(rectangles, rectangles.length, points);
				g.drawPolygon(points.x, points.y, points.count);
			}
		}
	}

	public void dispose()
	{
	}
}
