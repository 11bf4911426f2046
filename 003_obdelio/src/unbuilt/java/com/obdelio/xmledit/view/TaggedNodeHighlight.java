/*
 * Draws a highlight around one document node, with a tag showing the node's short label. relayout
 * asks the document view for the node's rectangles, copies them, unions them into bounds, and
 * finds the topmost, bottommost, leftmost and rightmost ones. It then sizes the tag and tries to
 * place it above, below, left of, then right of the node, keeping the first placement that lies
 * inside the visible rectangle. paint outlines the copied rectangles and draws the tag, rotated
 * for the side placements, so relayout must run before paint reflects a new layout.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.Node;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.NodeMark;
import com.obdelio.xmledit.gadget.GadgetPanel;
import com.obdelio.xmledit.gadget.PaintUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.UIManager;

/**
 * A rectangular envelope with a tag on one of its sides.
 */
public class TaggedNodeHighlight implements Highlight {
	//-------------------------------------------------------------------
	// Highlight settings
	//-------------------------------------------------------------------

	/**
	 * Display settings:
	 * <ul>
	 * <li/>color: color of the envelope; default:
	 * semi-transparent tag background color
	 * <li/>{@link #tagBackgroundColor}: background color of the tag;
	 * default: {@link GadgetPanel#DEFAULT_BACKGROUND}
	 * <li/>{@link #tagColor}: color of the tag; default: white
	 * <li/>{@link #tagFont}: font of the tag; default: bold label font
	 * </ul>
	 */
	public static class Settings extends HighlightSettings {
		public Color tagBackgroundColor = GadgetPanel.DEFAULT_BACKGROUND;
		public Color tagColor;
		public Font tagFont;
		public int timeout;

		{
			// Field initializers and initializer blocks run in textual order, so
			// tagBackgroundColor already holds its default here; the envelope color reuses its RGB
			// with alpha 192 of 255.
			this.color = new Color(tagBackgroundColor.getRed(),
					               tagBackgroundColor.getGreen(),
								   tagBackgroundColor.getBlue(), 
								   192);
			this.tagColor = Color.white;
			this.tagFont = UIManager.getFont("Label.font");
			// Bold and two points smaller than the label font, but never below 10: a 14-point
			// label font gives 12, while an 11-point one still gives 10.
			this.tagFont = new Font(tagFont.getFamily(), Font.BOLD,
					                Math.max(10, tagFont.getSize()-2));

			this.timeout = 2000;
		}
	}

	//-------------------------------------------------------------------
	// TaggedNodeHighlight
	//-------------------------------------------------------------------

	/** @see #getDocumentView() */
	protected DocumentView docView;

	/** @see #getMark() */
	protected NodeMark mark;

	/**
	 * @see #getSettings()
	 * @see #isAboveText()
	 */
	protected Settings settings;

	/** @see #relayout() */
	protected Side tagSide;

	/** @see #relayout() */
	protected String tag;

	/** @see #relayout() */
	protected int tagBaseline;
		// In the coord space of tag.

	/** @see #relayout() */
	protected Rectangle tagRect;
		// In the coord space of the document view.

	/** @see #relayout() */
	protected Rectangle[] rectangles = new Rectangle[0];

	/** @see #relayout() */
	protected Rectangle bounds = new Rectangle();

	/**
	 * NONE means no placement fitted, and paint then draws no tag.
	 */
	protected static enum Side {
		TOP, LEFT, RIGHT, BOTTOM, NONE;
	}

	protected static final int TAG_PADDING = 2; // pixels

	/**
	 * Scratch objects reused on every call: rectList receives modelToView output and is emptied
	 * after each relayout, while envelope and points are refilled on each multi-rectangle paint.
	 */
	protected RectangleListImpl rectList = new RectangleListImpl();
	protected RectangularEnvelope envelope = new RectangularEnvelope();
	protected RectangularEnvelope.Points points = new RectangularEnvelope.Points();

	//-------------------------------------------------------------------
	// Creation and access methods
	//-------------------------------------------------------------------

	public TaggedNodeHighlight(DocumentView docView, NodeMark mark,
			Settings settings) {
		this.docView = docView;
		this.mark = mark;
		this.settings = settings;

		this.tagSide = Side.NONE;
	}

	public Settings getSettings() {
		return settings;
	}

	public DocumentView getDocumentView() {
		return docView;
	}

	public boolean isAboveText() {
		return true;
	}

	public Mark getMark() {
		return mark;
	}

	public Mark getMark2() {
		return null;
	}

	public Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Tests half-open rectangles, so right and bottom edges are excluded; only the node's
	 * rectangles count, not the tag area that bounds also covers.
	 */
	public boolean contains(int px, int py) {
		for (Rectangle r : rectangles) {
			if (px >= r.x && px < r.x+r.width &&
				py >= r.y && py < r.y+r.height) {
				return true;
			}
		}
		return false;
	}

	//-------------------------------------------------------------------

	public Rectangle relayout() {
		// bounds is emptied before being rebuilt from this layout.
		bounds.x = 0;
		bounds.y = 0;
		bounds.width = 0;
		bounds.height = 0;

		Node node = mark.getNode();
		docView.modelToView(node, rectList);

		Rectangle[] list;
		Rectangle r;
		int n = rectList.size;
		// With one rectangle it serves as bounds and as every extreme. With zero, the else branch
		// leaves an empty array and null extremes, so no tag is placed.
		if (n == 1) {
			r = new Rectangle(rectList.list[0]);
			rectangles = new Rectangle[] { r };
			bounds.setBounds(r);

			list = null;
		} else {
			rectangles = new Rectangle[n];
			r = null;

			list = rectList.list;
		}

		Rectangle top = r;
		Rectangle bottom = r;
		Rectangle left = r;
		Rectangle right = r;
		// Sentinels so the first rectangle always becomes every extreme.
		int t = Integer.MAX_VALUE;
		int b = Integer.MIN_VALUE;
		int l = Integer.MAX_VALUE;
		int r2 = Integer.MIN_VALUE; // max-right

		if (list != null) {
			for (int i = 0; i < n; ++i) {
				r = list[i];
				// Only rectangles with height grow bounds; a zero-width one is widened to 1 pixel
				// so it still counts, while zero-height ones are still copied and ranked as
				// extremes.
				if (r.height > 0) {
					if (r.width <= 0) {
						// Force width bigger than 0.
						r.width = 1;
					}   
					AWTUtil.union(bounds, r);
				}

				// Keeps copies independent of rectList, which is emptied below.
				r = new Rectangle(r);
				rectangles[i] = r;

				if (r.y < t) {
					t = r.y;
					top = r;
				}

				if (r.y+r.height > b) {
					b = r.y+r.height;
					bottom = r;
				}

				if (r.x < l) {
					l = r.x;
					left = r;
				} 

				if (r.x+r.width > r2) { 
					r2 = r.x+r.width;
					right = r;
				}
			}
		}

		rectList.removeAll(); 

		tagSide = Side.NONE;
		if (top != null) {
			tag = mark.getNode().getShortLabel();

			FontMetrics fm;
			fm = docView.getFontMetrics(settings.tagFont);
			tagBaseline = fm.getAscent();
			// Position is set per side below; e.g. a 30-pixel label with ascent 10 and descent 3
			// gives a 34 x 17 tag.
			tagRect = new Rectangle(-1, -1,
					fm.stringWidth(tag) + 2 * TAG_PADDING,
					tagBaseline + fm.getDescent() + 2 * TAG_PADDING); 

			// -----

			Rectangle visible = docView.getVisibleRectangle();

			// Above the top rectangle: left-aligned when the tag fits its width, otherwise
			// centered, e.g. top.x 100, width 20, tag 34 gives x = 100 + (20-34)/2 = 93; accepted
			// only if it also fits horizontally.
			if (top.y-tagRect.height >= visible.y &&
				top.y <= visible.y+visible.height) {
				tagRect.y = top.y-tagRect.height;

				if (tagRect.width <= top.width) {
					tagRect.x = top.x;
				} else {
					tagRect.x = top.x + (top.width - tagRect.width)/2;
				}

				if (tagRect.x >= visible.x &&
					tagRect.x+tagRect.width <= visible.x+visible.width) {
					tagSide = Side.TOP;
				}
			}

			// Below the bottom rectangle, aligned by the same rule as above.
			if (tagSide == Side.NONE &&
				bottom.y+bottom.height >= visible.y &&
				bottom.y+bottom.height+tagRect.height <= visible.y+visible.height) {
				tagRect.y = bottom.y+bottom.height;

				if (tagRect.width <= bottom.width) {
					tagRect.x = bottom.x;
				} else {
					tagRect.x = bottom.x + (bottom.width - tagRect.width)/2;
				}

				if (tagRect.x >= visible.x &&
					tagRect.x+tagRect.width <= visible.x+visible.width) {
					tagSide = Side.BOTTOM;
				}
			}

			// A side tag is rotated, so its height becomes the horizontal extent and its width the
			// vertical one; the dimensions are swapped only on acceptance, so a rejected left
			// placement leaves the right test the unrotated size.
			if (tagSide == Side.NONE) {
				int tagHeight = tagRect.height;
				int tagWidth  = tagRect.width;

				if (left.x-tagHeight >= visible.x &&
					left.x <= visible.x+visible.width) {
					tagRect.x = left.x - tagHeight;

					if (tagWidth <= left.height) {
						tagRect.y = left.y;
					} else {
						tagRect.y = left.y + (left.height - tagWidth)/2;
					}

					if (tagRect.y >= visible.y &&
						tagRect.y+tagWidth <= visible.y+visible.height) {
						tagSide = Side.LEFT;
						tagRect.width  = tagHeight;
						tagRect.height = tagWidth;
					}
				}
			}

			if (tagSide == Side.NONE) {
				int tagHeight = tagRect.height;
				int tagWidth  = tagRect.width;

				if (right.x+right.width >= visible.x &&
					right.x+right.width+tagHeight <= visible.x+visible.width) {
					tagRect.x = right.x + right.width;

					if (tagWidth <= right.height) {
						tagRect.y = right.y;
					} else {
						tagRect.y = right.y + (right.height - tagWidth)/2;
					}

					if (tagRect.y >= visible.y &&
						tagRect.y+tagWidth <= visible.y+visible.height) {
						tagSide = Side.RIGHT;
						tagRect.width  = tagHeight;
						tagRect.height = tagWidth;
					}
				}
			}

			// bounds grows to include the tag so a repaint of bounds covers it.
			if (tagSide != Side.NONE) {
				AWTUtil.union(bounds, tagRect);
			}
		}

		return bounds;
	}

	public void paint(Graphics g) {
		g.setColor(settings.color);

		if (rectangles.length == 1) {
			Rectangle r = rectangles[0];
			// Width and height minus one keep the outline within the rectangle's pixels.
			g.drawRect(r.x, r.y, r.width-1, r.height-1);
		} else {
			// More than one rectangle is outlined as a single envelope polygon.
			envelope.compute(rectangles, rectangles.length, points);
			g.drawPolygon(points.x, points.y, points.count);
		}

		if (tagSide != Side.NONE) {
			// A copy, so the translation and rotation below do not leak into the caller's
			// Graphics.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setColor(settings.tagBackgroundColor);
			g2.fillRect(tagRect.x, tagRect.y, tagRect.width, tagRect.height);

			PaintUtil.configureTextRendering(g2);

			g2.setFont(settings.tagFont);
			g2.setColor(settings.tagColor);

			switch (tagSide) {
			case TOP:
			case BOTTOM:
				g2.drawString(tag, tagRect.x + TAG_PADDING,
						           tagRect.y + TAG_PADDING + tagBaseline);
				break;
			case LEFT:
				// Origin at the tag's bottom-left and a -90 degree turn make text read bottom to
				// top; text y then runs along screen x, so the padded offsets land inside tagRect.
				g2.translate(tagRect.x, tagRect.y + tagRect.height);
				g2.rotate(-Math.PI/2);
				g2.drawString(tag, TAG_PADDING, TAG_PADDING + tagBaseline);
				break;
			case RIGHT:
				// Origin at the tag's top-right and a +90 degree turn make text read top to
				// bottom, with text y running leftward across tagRect.
				g2.translate(tagRect.x + tagRect.width, tagRect.y);
				g2.rotate(Math.PI/2);
				g2.drawString(tag, TAG_PADDING, TAG_PADDING + tagBaseline);
				break;
			default:
				break;
			}

			g2.dispose();
		}
	}

	public void dispose() {
	}
}
