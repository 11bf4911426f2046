/*
 * Wraps a subclass's content in padding and a border taken from a Style. layout shrinks the
 * available size by the border and padding, lets layoutContent size the content, then grows width
 * and height back. paint draws the background and border at the origin, shifts the Graphics past
 * the border and padding, and calls paintContent. The static helpers draw rectangular or rounded
 * boxes and borders, compute content size limits and draw placeholder patterns for empty content.
 * The drawing helpers share one mutable BorderSettings instance and stroke caches that are built
 * lazily.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xmledit.gadget.Gadget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;

public abstract class Box extends Gadget implements Styleable
{
	/**
	 * The same instance is shared by every box created through the no-argument constructor.
	 */
	public static final Style DEFAULT_STYLE = new Style();

	protected Style style;

	protected Box() {
		this(DEFAULT_STYLE);
	}

	protected Box(Style style)
	{
		// The constructor calls the overridable setStyle, so an override runs before the
		// subclass's own field initializers and must not rely on them.
		setStyle(style);
	}

	public void setStyle(Style style) {
		this.style = style;
	}

	public Style getStyle() {
		return style;
	}

	public boolean hasDynamicVerticalMargins() {
		return false;
	}

	public int getMarginTop() {
		return style.marginTop;
	}

	public int getMarginBottom() {
		return style.marginBottom;
	}

	/**
	 * Example: borderWidth 2 with left and right padding of 3 gives insideX = 4 + 6 = 10, so a
	 * width limit of 100 becomes 90 for the content. A limit of 5 would go to -5 and is clamped to
	 * 1.
	 */
	public void layout(int maxContentWidth, int maxContentHeight, boolean refresh)
	{
		int insideX = 2 * style.borderWidth + style.paddingLeft + style.paddingRight;
		int insideY = 2 * style.borderWidth + style.paddingTop + style.paddingBottom;

		// Only a positive limit is reduced; zero or a negative value is passed to layoutContent
		// unchanged.
		if(maxContentWidth > 0) {
			maxContentWidth -= insideX;
			if(maxContentWidth <= 0) {
				maxContentWidth = 1;
			}
		}

		if(maxContentHeight > 0) {
			maxContentHeight -= insideY;
			if(maxContentHeight <= 0) {
				maxContentHeight = 1;
			}
		}

		layoutContent(maxContentWidth, maxContentHeight, refresh);

		// layoutContent must leave width and height set to the content size, because the border
		// and padding are added on top of them here.
		width += insideX;
		height += insideY;
	}

	protected abstract void layoutContent(int maxWidth, int maxHeight, boolean refresh);

	public void paint(Graphics g)
	{
		// The box is drawn at the origin, so g must already be translated to this gadget's corner.
		drawBox(g, style, width, height);
		// This translation is not undone, so g stays shifted after paint returns.
		g.translate(style.borderWidth + style.paddingLeft,
			style.borderWidth + style.paddingTop);
		paintContent(g);
	}

	protected abstract void paintContent(Graphics g);

	/**
	 * With a borderRadius set, all drawing goes to the rounded path. Otherwise the steps are
	 * background color, then background paint, then border, each drawn over the previous one.
	 */
	public static final void drawBox(Graphics g, Style style, int width, int height)
	{
		if(style.borderRadius != null) {
			drawRoundBox(g, style, width, height);
			return;
		}

		Rectangle clip = null;

		if(style.backgroundColor != null) {
			g.setColor(style.backgroundColor);
			clip = g.getClipBounds();
			// This fills the whole clip rectangle, not just width by height. The clip bounds
			// fetched here are reused below and by drawBorder.
			g.fillRect(clip.x, clip.y, clip.width, clip.height);
		}

		BackgroundPaint paint = style.backgroundPaint;
		if(paint != null) {
			// A BackgroundImage paints only the clip region. Any other paint fills the full box,
			// and the previous Paint is restored afterward.
			if(paint instanceof BackgroundImage) {
				if(clip == null) {
					clip = g.getClipBounds();
				}

				((BackgroundImage)paint).paint(g, width, height,
					clip.x, clip.y, clip.width, clip.height);
			} else {
				Paint rawPaint = paint.getPaint(width, height);
				if(rawPaint != null) {
					Graphics2D g2d = (Graphics2D)g;
					Paint savedRawPaint = g2d.getPaint();
					g2d.setPaint(rawPaint);

					g2d.fillRect(0, 0, width, height);

					g2d.setPaint(savedRawPaint);
				}
			}
		}

		if(style.borderWidth <= 0) {
			return;
		}

		// A side counts only when its style is not NONE and it has a color.
		boolean borderTop =
			(style.borderTopStyle != Style.BorderStyle.NONE) &&
			(style.borderTopColor != null);

		boolean borderRight =
			(style.borderRightStyle != Style.BorderStyle.NONE) &&
			(style.borderRightColor != null);

		boolean borderBottom =
			(style.borderBottomStyle != Style.BorderStyle.NONE) &&
			(style.borderBottomColor != null);

		boolean borderLeft =
			(style.borderLeftStyle != Style.BorderStyle.NONE) &&
			(style.borderLeftColor != null);

		// This check keeps the clip lookup and side loops from running when no side would draw
		// anything.
		if(!(borderTop || borderRight || borderBottom || borderLeft)) {
			return;
		}

		drawBorder(g, style, width, height, clip,
			borderTop, borderRight, borderBottom, borderLeft);
	}

	/**
	 * Draws only the border, with no background. It passes a null clip so that the private
	 * drawBorder fetches the clip itself.
	 */
	public static final void drawBorder(Graphics g, Style style, int width, int height)
	{
		if(style.borderRadius != null) {
			drawRoundBorder(g, style, width, height);
			return;
		}

		if(style.borderWidth <= 0) {
			return;
		}

		boolean borderTop =
			(style.borderTopStyle != Style.BorderStyle.NONE) &&
			(style.borderTopColor != null);

		boolean borderRight =
			(style.borderRightStyle != Style.BorderStyle.NONE) &&
			(style.borderRightColor != null);

		boolean borderBottom =
			(style.borderBottomStyle != Style.BorderStyle.NONE) &&
			(style.borderBottomColor != null);

		boolean borderLeft =
			(style.borderLeftStyle != Style.BorderStyle.NONE) &&
			(style.borderLeftColor != null);

		if(!(borderTop || borderRight || borderBottom || borderLeft)) {
			return;
		}

		drawBorder(g, style, width, height, null,
			borderTop, borderRight, borderBottom, borderLeft);
	}

	/**
	 * Describes one side as bands running outward to inward. Band 1 has thickness thick1 and color
	 * color1, then comes an undrawn gap of thick2, then band 3 with thick3 and color3. Example:
	 * DOUBLE with width 7 gives thick1 = 2, thick2 = 2, thick3 = 3. GROOVE with width 5 gives
	 * thick1 = 2, thick2 = 0, thick3 = 3.
	 */
	private static final class BorderSettings
	{
		public int thick1;
		public int thick2;
		public int thick3;
		public Color color1;
		public Color color3;

		private Stroke savedStroke;

		/**
		 * The top flag is true for the top and left sides and false for the bottom and right
		 * sides. It picks which band is brighter and which is darker for OUTSET, INSET, GROOVE and
		 * RIDGE. Every init must be followed by finish so that a stroke changed for DOTTED or
		 * DASHED is restored.
		 */
		public void init(boolean top, int width,
			Style.BorderStyle style, Color color, Graphics g)
		{
			// All fields are reset because one shared instance serves every side in turn.
			thick1 = 0;
			thick2 = 0;
			thick3 = 0;
			color1 = null;
			color3 = null;
			savedStroke = null;

			switch(style) {
			case DOUBLE:
				thick1 = (width / 3);
				thick2 = thick1;
				thick3 = (width - 2*thick1);

				color1 = color;
				color3 = color;
				break;
			case OUTSET:
				thick1 = width;

				if(top) {
					color1 = color.brighter();
				} else {
					color1 = color.darker();
				}
				break;
			case INSET:
				thick1 = width;

				if(top) {
					color1 = color.darker();
				} else {
					color1 = color.brighter();
				}
				break;
			case GROOVE:
				thick1 = (width / 2);
				thick3 = (width - thick1);

				if(top) {
					color1 = color.darker();
					color3 = color.brighter();
				} else {
					color1 = color.brighter();
					color3 = color.darker();
				}
				break;
			case RIDGE:
				thick1 = (width / 2);
				thick3 = (width - thick1);

				if(top) {
					color1 = color.brighter();
					color3 = color.darker();
				} else {
					color1 = color.darker();
					color3 = color.brighter();
				}
				break;
			case DOTTED:
				// A single line is drawn, and the dotted stroke, whose width is the border width,
				// gives the side its thickness.
				thick1 = 1;
				color1 = color;

				Graphics2D g2d = (Graphics2D)g;
				savedStroke = g2d.getStroke();
				g2d.setStroke(getDotStroke(width));
				break;
			case DASHED:
				thick1 = 1;
				color1 = color;

				g2d = (Graphics2D)g;
				savedStroke = g2d.getStroke();
				g2d.setStroke(getDashStroke(width));
				break;
			case GRIDLINE:
				thick1 = width;
				color1 = GRIDLINE_COLOR;
				break;
			default:
				thick1 = width;
				color1 = color;

				break;
			}
		}

		public void finish(Graphics g)
		{
			if(savedStroke != null) {
				((Graphics2D)g).setStroke(savedStroke);
			}
		}
	}

	/**
	 * This is the single instance reused for each side of every rectangular border.
	 */
	private static final BorderSettings bs = new BorderSettings();

	/**
	 * Each side is drawn as thick1 parallel one-pixel lines. Where the neighbouring side also has
	 * a border, each line is one pixel shorter at that end, which mitres the corner. Example: a
	 * top border of width 3 with left and right borders spans columns 0..w-1 on row 0, 1..w-2 on
	 * row 1, and 2..w-3 on row 2. Sides that lie wholly outside the clip are skipped.
	 */
	private static final void drawBorder(Graphics g, Style style, int width, int height,
		Rectangle clip, boolean top, boolean right, boolean bottom, boolean left)
	{
		if(clip == null) {
			clip = g.getClipBounds();
		}

		// minY and maxY bound the rows the vertical sides draw, so their lines stay inside the
		// clip.
		int minY = clip.y;
		int maxY = minY + clip.height - 1;

		if(top && minY < style.borderWidth) {
			bs.init(true, style.borderWidth, style.borderTopStyle, style.borderTopColor, g);

			int x1 = 0;
			int y1 = 0;
			int x2 = width - 1;
			int y2 = y1;

			g.setColor(bs.color1);
			for(int i = 0; i < bs.thick1; ++i) {
				g.drawLine(x1, y1, x2, y2);

				if(left) {
					++x1;
				}
				++y1;

				if(right) {
					--x2;
				}
				y2 = y1;
			}

			// The thick2 gap is skipped by moving the row and both ends inward before band 3
			// starts.
			if(bs.thick3 > 0) {
				if(left) {
					x1 += bs.thick2;
				}
				int y3 = y1 + bs.thick2;

				if(right) {
					x2 -= bs.thick2;
				}
				int x3 = x1;
				int x4 = x2;
				int y4 = y3;

				g.setColor(bs.color3);
				for(int i = 0; i < bs.thick3; ++i) {
					g.drawLine(x3, y3, x4, y4);

					if(left) {
						++x3;
					}
					++y3;

					if(right) {
						--x4;
					}
					y4 = y3;
				}
			}

			bs.finish(g);
		}

		if(right && clip.x + clip.width > width - style.borderWidth) {
			bs.init(false, style.borderWidth, style.borderRightStyle, style.borderRightColor, g);

			// On this side x1 and y1 both hold the column. x2 is the first row and y2 is the last
			// row, so drawLine(x1, x2, y1, y2) is a vertical line.
			int x1 = width - 1;
			int y1 = x1;
			int x2 = 0;
			int y2 = height - 1;

			g.setColor(bs.color1);
			for(int i = 0; i < bs.thick1; ++i) {
				g.drawLine(x1, (x2 < minY)? minY: x2, y1, (y2 > maxY)? maxY: y2);

				--x1;
				if(top) {
					++x2;
				}

				y1 = x1;
				if(bottom) {
					--y2;
				}
			}

			if(bs.thick3 > 0) {
				// The gap moves the column left by thick2 and pulls each end in by thick2 only
				// where a top or bottom border meets it.
				x1 -= bs.thick2;
				if(top) {
					x2 += bs.thick2;
				}

				int y3 = x1;
				if(bottom) {
					y2 -= bs.thick2;
				}
				int x3 = x1;
				int x4 = x2;
				int y4 = y2;

				g.setColor(bs.color3);
				for(int i = 0; i < bs.thick3; ++i) {
					g.drawLine(x3, (x4 < minY)? minY: x4, y3, (y4 > maxY)? maxY: y4);

					--x3;
					if(top) {
						++x4;
					}

					y3 = x3;
					if(bottom) {
						--y4;
					}
				}
			}

			bs.finish(g);
		}

		if(bottom && clip.y + clip.height > height - style.borderWidth) {
			bs.init(false, style.borderWidth, style.borderBottomStyle, style.borderBottomColor, g);

			int x1 = 0;
			int y1 = height - 1;
			int x2 = width - 1;
			int y2 = y1;

			g.setColor(bs.color1);
			for(int i = 0; i < bs.thick1; ++i) {
				g.drawLine(x1, y1, x2, y2);

				if(left) {
					++x1;
				}
				--y1;

				if(right) {
					--x2;
				}
				y2 = y1;
			}

			if(bs.thick3 > 0) {
				if(left) {
					x1 += bs.thick2;
				}
				int y3 = y1 - bs.thick2;

				if(right) {
					x2 -= bs.thick2;
				}
				int x3 = x1;
				int x4 = x2;
				int y4 = y3;

				g.setColor(bs.color3);
				for(int i = 0; i < bs.thick3; ++i) {
					g.drawLine(x3, y3, x4, y4);

					if(left) {
						++x3;
					}
					--y3;

					if(right) {
						--x4;
					}
					y4 = y3;
				}
			}

			bs.finish(g);
		}

		if(left && clip.x < style.borderWidth) {
			bs.init(true, style.borderWidth, style.borderLeftStyle, style.borderLeftColor, g);

			// On this side x1 and y1 hold the column, y2 is the first row and x2 is the last row,
			// which is the reverse of the right side.
			int x1 = 0;
			int y1 = 0;
			int x2 = height - 1;
			int y2 = 0;

			g.setColor(bs.color1);
			for(int i = 0; i < bs.thick1; ++i) {
				g.drawLine(x1, (y2 < minY)? minY: y2, y1, (x2 > maxY)? maxY: x2);

				++x1;
				if(top) {
					++y2;
				}

				y1 = x1;
				if(bottom) {
					--x2;
				}
			}

			if(bs.thick3 > 0) {
				x1 += bs.thick2;
				if(top) {
					y2 += bs.thick2;
				}

				int y3 = x1;
				if(bottom) {
					x2 -= bs.thick2;
				}
				int x3 = x1;
				int x4 = x2;
				int y4 = y2;

				g.setColor(bs.color3);
				for(int i = 0; i < bs.thick3; ++i) {
					g.drawLine(x3, (y4 < minY)? minY: y4, y3, (x4 > maxY)? maxY: x4);

					++x3;
					if(top) {
						++y4;
					}

					y3 = x3;
					if(bottom) {
						--x4;
					}
				}
			}

			bs.finish(g);
		}
	}

	/**
	 * Works on a copy of g, so the translation, antialiasing and paint changes are dropped by
	 * dispose, including on the early return. Unlike the rectangular path, border here ignores
	 * colors; null colors are handled in drawRoundBorder.
	 */
	private static final void drawRoundBox(Graphics g, Style style, int width, int height)
	{
		boolean border =
			(style.borderWidth > 0) &&
			((style.borderTopStyle != Style.BorderStyle.NONE) ||
			(style.borderRightStyle != Style.BorderStyle.NONE) ||
			(style.borderBottomStyle != Style.BorderStyle.NONE) ||
			(style.borderLeftStyle != Style.BorderStyle.NONE));

		if(!border && style.backgroundColor == null && style.backgroundPaint == null) {
			return;
		}

		Graphics2D g2d = (Graphics2D)g.create();
		try {
			// Draw from the middle of the border.

			if(style.borderWidth > 0) {
				// Strokes are centred on the path, so the shape is inset by half the border width.
				// Example: borderWidth 4 gives dx = 2, and the shape shrinks by 4 in each
				// dimension.
				int dx = (style.borderWidth / 2);

				width -= 2 * dx;
				height -= 2 * dx;

				g2d.translate(dx, dx);
			}

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

			// The radii are adjusted at most once, on first need, and then reused by the fill and
			// the border.
			BorderRadius border_radius = null;

			if(style.backgroundColor != null) {
				border_radius = adjustBorderRadius(style.borderRadius, width, height);

				g2d.setColor(style.backgroundColor);
				fillRoundBox(g2d, width, height, border_radius);
			}

			BackgroundPaint paint = style.backgroundPaint;
			if(paint != null) {
				Paint rawPaint = paint.getPaint(width, height);
				if(rawPaint != null) {
					Paint savedRawPaint = g2d.getPaint();
					g2d.setPaint(rawPaint);

					if(border_radius == null) {
						border_radius = adjustBorderRadius(style.borderRadius, width, height);
					}
					fillRoundBox(g2d, width, height, border_radius);

					g2d.setPaint(savedRawPaint);
				} else if(paint instanceof BackgroundImage) {
					Rectangle clip = g2d.getClipBounds();
					((BackgroundImage)paint).paint(g2d, width, height,
						clip.x, clip.y, clip.width, clip.height);
				}
			}

			if(!border) {
				return;
			}

			if(border_radius == null) {
				border_radius = adjustBorderRadius(style.borderRadius, width, height);
			}
			drawRoundBorder(g2d, style, width, height, border_radius);
		} finally {
			g2d.dispose();
		}
	}

	// Negative radii are percentages: horizontal ones of the width,
	// vertical ones of the height.
	private static final BorderRadius adjustBorderRadius(BorderRadius r, int width, int height)
	{
		int topRightH = r.topRightH;
		if(topRightH < 0) {
			topRightH = (int)Math.rint((-topRightH) * width / 100.0);
		}
		int topRightV = r.topRightV;
		if(topRightV < 0) {
			topRightV = (int)Math.rint((-topRightV) * height / 100.0);
		}

		int bottomRightH = r.bottomRightH;
		if(bottomRightH < 0) {
			bottomRightH = (int)Math.rint((-bottomRightH) * width / 100.0);
		}
		int bottomRightV = r.bottomRightV;
		if(bottomRightV < 0) {
			bottomRightV = (int)Math.rint((-bottomRightV) * height / 100.0);
		}

		int bottomLeftH = r.bottomLeftH;
		if(bottomLeftH < 0) {
			bottomLeftH = (int)Math.rint((-bottomLeftH) * width / 100.0);
		}
		int bottomLeftV = r.bottomLeftV;
		if(bottomLeftV < 0) {
			bottomLeftV = (int)Math.rint((-bottomLeftV) * height / 100.0);
		}

		int topLeftH = r.topLeftH;
		if(topLeftH < 0) {
			topLeftH = (int)Math.rint((-topLeftH) * width / 100.0);
		}
		int topLeftV = r.topLeftV;
		if(topLeftV < 0) {
			topLeftV = (int)Math.rint((-topLeftV) * height / 100.0);
		}

		// If the sum of the two radii of any pair of adjacent corners is
		// greater than the length of the side, proportionally reduce all
		// border radii until none of them are overlapping.

		double f1 = (topLeftH + topRightH);
		// Example: width 100 with top-left and top-right horizontal radii of 60 each gives f1 =
		// 120 and scale about 0.833. Since this is the smallest scale, all eight radii are
		// multiplied by it, so 60 becomes 50. A side with zero total radius gets scale 1.
		double scale1 = (f1 > 0)? (width / f1): 1;
		double f2 = (bottomLeftH + bottomRightH);
		double scale2 = (f2 > 0)? (width / f2): 1;
		double f3 = (topLeftV + bottomLeftV);
		double scale3 = (f3 > 0)? (height / f3): 1;
		double f4 = (topRightV + bottomRightV);
		double scale4 = (f4 > 0)? (height / f4): 1;

		double scale = Math.min(scale1,
				Math.min(scale2,
					Math.min(scale3, scale4)
				)
			);

		if(scale < 1) {
			topRightH = (int)Math.rint(topRightH * scale);
			topRightV = (int)Math.rint(topRightV * scale);
			bottomRightH = (int)Math.rint(bottomRightH * scale);
			bottomRightV = (int)Math.rint(bottomRightV * scale);
			bottomLeftH = (int)Math.rint(bottomLeftH * scale);
			bottomLeftV = (int)Math.rint(bottomLeftV * scale);
			topLeftH = (int)Math.rint(topLeftH * scale);
			topLeftV = (int)Math.rint(topLeftV * scale);
		}

		// The input object is returned when nothing changed. A new BorderRadius is built whenever
		// a percentage was resolved or scaling was applied.
		if(!(topRightH == r.topRightH && topRightV == r.topRightV &&
				bottomRightH == r.bottomRightH && bottomRightV == r.bottomRightV &&
				bottomLeftH == r.bottomLeftH && bottomLeftV == r.bottomLeftV &&
				topLeftH == r.topLeftH && topLeftV == r.topLeftV))
		{
			return new BorderRadius(topRightH, topRightV,
				bottomRightH, bottomRightV,
				bottomLeftH, bottomLeftV,
				topLeftH, topLeftV);
		} else {
			return r;
		}
	}

	/**
	 * Fills a polygon through the tangent points of each corner, going clockwise from the end of
	 * the top-left corner. Each rounded corner adds a quarter-ellipse wedge from fillArc to fill
	 * the region the polygon's chord cuts off. A corner is rounded only when both of its radii are
	 * positive; otherwise it is a single square point.
	 */
	private static final void fillRoundBox(Graphics2D g2d, int width, int height,
		BorderRadius brr)
	{
		short topRightH = brr.topRightH;
		short topRightV = brr.topRightV;
		short bottomRightH = brr.bottomRightH;
		short bottomRightV = brr.bottomRightV;
		short bottomLeftH = brr.bottomLeftH;
		short bottomLeftV = brr.bottomLeftV;
		short topLeftH = brr.topLeftH;
		short topLeftV = brr.topLeftV;

		Polygon border = new Polygon();

		int x = 0;
		int y = 0;
	
		if(topLeftH > 0 && topLeftV > 0) {
			x = topLeftH;
		} else {
			x = 0;
		}
		y = 0;
		border.addPoint(x, y);

		if(topRightH > 0 && topRightV > 0) {
			x = width - topRightH;
			border.addPoint(x, y);
			
			y = 0;
			int w = 2 * topRightH;
			int h = 2 * topRightV;
			// Arc start angles of 0, -90, -180 and -270 degrees pick the top-right, bottom-right,
			// bottom-left and top-left quadrants of each corner ellipse.
			g2d.fillArc(width - w, y, w, h, 0, 90);
	
			x = width;
			y = topRightV;
			border.addPoint(x, y);
		} else {
			x = width;
			y = 0;
			border.addPoint(x, y);
		}

		if(bottomRightH > 0 && bottomRightV > 0) {
			y = height - bottomRightV;
			border.addPoint(x, y);

			int w = 2 * bottomRightH;
			int h = 2 * bottomRightV;
			g2d.fillArc(width - w, height - h, w, h, -90, 90);

			x = width - bottomRightH;
			y = height;
			border.addPoint(x, y);
		} else {
			x = width;
			y = height;
			border.addPoint(x, y);
		}

		if(bottomLeftH > 0 && bottomLeftV > 0) {
			x = bottomLeftH;
			border.addPoint(x, y);

			int w = 2 * bottomLeftH;
			int h = 2 * bottomLeftV;
			g2d.fillArc(0, height - h, w, h, -180, 90);

			x = 0;
			y = height - bottomLeftV;
			border.addPoint(x, y);
		} else {
			x = 0;
			y = height;
			border.addPoint(x, y);
		}

		if(topLeftH > 0 && topLeftV > 0) {
			y = topLeftV;
			border.addPoint(x, y);

			g2d.fillArc(0, 0, 2 * topLeftH, 2 * topLeftV, -270, 90);

			x = topLeftH;
			y = 0;
			border.addPoint(x, y);
		} else {
			y = 0;
			border.addPoint(x, y);
		}

		g2d.fillPolygon(border);
	}

	/**
	 * This is the rounded route for the public drawBorder. It uses the same half-width inset as
	 * drawRoundBox, and the radii are resolved against the inset size.
	 */
	private static final void drawRoundBorder(Graphics g, Style style, int width, int height)
	{
		boolean border =
			(style.borderWidth > 0) &&
			((style.borderTopStyle != Style.BorderStyle.NONE) ||
			(style.borderRightStyle != Style.BorderStyle.NONE) ||
			(style.borderBottomStyle != Style.BorderStyle.NONE) ||
			(style.borderLeftStyle != Style.BorderStyle.NONE));

		if(!border) {
			return;
		}

		Graphics2D g2d = (Graphics2D)g.create();
		try {
			// Draw from the middle of the border.

			int dx = (style.borderWidth / 2);
			width -= 2 * dx;
			height -= 2 * dx;

			g2d.translate(dx, dx);

			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

			drawRoundBorder(g2d, style, width, height,
				adjustBorderRadius(style.borderRadius, width, height));
		} finally {
			g2d.dispose();
		}
	}

	/**
	 * When all four styles match, the stroke is set once; if they are all NONE, nothing is drawn.
	 * When all four colors match, the color is set once; if they are all null, nothing is drawn.
	 * Otherwise strokeRoundBox switches stroke or color for each side.
	 */
	private static final void drawRoundBorder(Graphics2D g2d, Style style,
		int width, int height, BorderRadius brr)
	{
		Style.BorderStyle topStyle = style.borderTopStyle;
		Style.BorderStyle rightStyle = style.borderRightStyle;
		Style.BorderStyle bottomStyle = style.borderBottomStyle;
		Style.BorderStyle leftStyle = style.borderLeftStyle;

		boolean uniformStyle =
			(topStyle == rightStyle) &&
			(rightStyle == bottomStyle) &&
			(bottomStyle == leftStyle);

		if(uniformStyle) {
			if(topStyle == Style.BorderStyle.NONE) {
				return;
			}
			setStroke(g2d, style.borderTopStyle, style.borderWidth);
		}

		Color topColor = style.borderTopColor;
		Color rightColor = style.borderRightColor;
		Color bottomColor = style.borderBottomColor;
		Color leftColor = style.borderLeftColor;

		boolean uniformColor =
			ObjectUtil.equals(topColor, rightColor) &&
			ObjectUtil.equals(rightColor, bottomColor) &&
			ObjectUtil.equals(bottomColor, leftColor);

		if(uniformColor) {
			if(topColor == null) {
				return;
			}

			g2d.setColor(topColor);
		}

		strokeRoundBox(g2d, width, height, brr,
			!uniformStyle, topStyle, rightStyle, bottomStyle, leftStyle, style.borderWidth,
			!uniformColor, topColor, rightColor, bottomColor, leftColor);
	}

	/**
	 * Only DOTTED and DASHED get their own strokes. Every other style, including GROOVE, RIDGE,
	 * INSET and OUTSET, is drawn solid on rounded borders.
	 */
	private static final void setStroke(Graphics2D g2d, Style.BorderStyle style, int width)
	{
		switch(style) {
		case DOTTED:
			g2d.setStroke(getDotStroke(width));
			break;
		case DASHED:
			g2d.setStroke(getDashStroke(width));
			break;
		default:
			g2d.setStroke(getSolidStroke(width));
			break;
		}
	}

	/**
	 * Goes clockwise from the top-left tangent point: top edge, top-right arc, right edge,
	 * bottom-right arc, bottom edge, bottom-left arc, left edge, top-left arc. For each side, ok
	 * turns false when that side's own color is null or its style is NONE. These checks apply only
	 * when the colors or styles differ, since uniform cases were settled by the caller.
	 */
	private static final void strokeRoundBox(Graphics2D g2d, int width, int height,
		BorderRadius brr, boolean differentStyle,
		Style.BorderStyle topStyle, Style.BorderStyle rightStyle,
		Style.BorderStyle bottomStyle, Style.BorderStyle leftStyle, int borderWidth,
		boolean differentColor,
		Color topColor, Color rightColor, Color bottomColor, Color leftColor)
	{
		short topRightH = brr.topRightH;
		short topRightV = brr.topRightV;
		short bottomRightH = brr.bottomRightH;
		short bottomRightV = brr.bottomRightV;
		short bottomLeftH = brr.bottomLeftH;
		short bottomLeftV = brr.bottomLeftV;
		short topLeftH = brr.topLeftH;
		short topLeftV = brr.topLeftV;

		int x1 = 0;
		int y1 = 0;
		int x2 = 0;
		int y2 = 0;

		if(topLeftH > 0 && topLeftV > 0) {
			x1 = topLeftH;
		} else {
			x1 = 0;
		}
		y1 = 0;

		boolean ok = true;

		if(differentColor) {
			if(topColor == null) {
				ok = false;
			} else {
				g2d.setColor(topColor);
			}
		}

		if(ok && differentStyle) {
			if(topStyle == Style.BorderStyle.NONE) {
				ok = false;
			} else {
				setStroke(g2d, topStyle, borderWidth);
			}
		}

		if(topRightH > 0 && topRightV > 0) {
			// Edge ends stop at width - 1 and height - 1 because lines are drawn through pixel
			// coordinates.
			x2 = width - topRightH - 1;
			y2 = y1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}

			// The corner arc blends the colors of both sides.
			if(differentColor) {
				// When colors differ, the corner arc is still drawn if this side is hidden but the
				// next side is visible. In that case it takes the next side's stroke. When colors
				// are uniform, the arc follows this side's ok.
				if(ok || (rightStyle != Style.BorderStyle.NONE && rightColor != null)) {
					if(!ok && differentStyle) {
						setStroke(g2d, rightStyle, borderWidth);
					}
					ok = true;

					// The gradient runs from the end of the top edge to the start of the right
					// edge, so the arc shifts from one side's color to the other's.
					setGradient(g2d, x2, y2, topColor, width - 1, topRightV, rightColor);
				}
			}

			x1 = x2;
			y1 = y2;

			int w = 2 * topRightH;
			int h = 2 * topRightV;
			if(ok) {
				g2d.drawArc(width - w - 1, y2, w, h, 0, 90);
			}

			x2 = width - 1;
			y2 = topRightV;

			if(differentColor) {
				g2d.setPaint(null); // Restore.
			}
		} else {
			x2 = width - 1;
			y2 = y1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}
		}

		x1 = x2;
		y1 = y2;

		// Each side starts visible again; ok from the previous corner does not carry over.
		ok = true;

		if(differentColor) {
			if(rightColor == null) {
				ok = false;
			} else {
				g2d.setColor(rightColor);
			}
		}

		if(ok && differentStyle) {
			if(rightStyle == Style.BorderStyle.NONE) {
				ok = false;
			} else {
				setStroke(g2d, rightStyle, borderWidth);
			}
		}

		if(bottomRightH > 0 && bottomRightV > 0) {
			x2 = x1;
			y2 = height - bottomRightV - 1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}

			if(differentColor) {
				if(ok || (bottomStyle != Style.BorderStyle.NONE && bottomColor != null)) {
					if(!ok && differentStyle) {
						setStroke(g2d, bottomStyle, borderWidth);
					}
					ok = true;

					setGradient(g2d, x2, y2, rightColor, width - bottomRightH - 1, height - 1, bottomColor);
				}
			}

			x1 = x2;
			y1 = y2;

			int w = 2 * bottomRightH;
			int h = 2 * bottomRightV;
			if(ok) {
				g2d.drawArc(width - w - 1, height - h - 1, w, h, -90, 90);
			}

			x2 = width - bottomRightH - 1;
			y2 = height - 1;

			if(differentColor) {
				g2d.setPaint(null); // Restore.
			}
		} else {
			x2 = x1;
			y2 = height - 1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}
		}

		x1 = x2;
		y1 = y2;

		ok = true;

		if(differentColor) {
			if(bottomColor == null) {
				ok = false;
			} else {
				g2d.setColor(bottomColor);
			}
		}

		if(ok && differentStyle) {
			if(bottomStyle == Style.BorderStyle.NONE) {
				ok = false;
			} else {
				setStroke(g2d, bottomStyle, borderWidth);
			}
		}

		if(bottomLeftH > 0 && bottomLeftV > 0) {
			x2 = bottomLeftH;
			y2 = y1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}

			if(differentColor) {
				if(ok || (leftStyle != Style.BorderStyle.NONE && leftColor != null)) {
					if(!ok && differentStyle) {
						setStroke(g2d, leftStyle, borderWidth);
					}
					ok = true;

					setGradient(g2d, x2, y2, bottomColor, 0, height - bottomLeftV - 1, leftColor);
				}
			}

			x1 = x2;
			y1 = y2;

			int w = 2 * bottomLeftH;
			int h = 2 * bottomLeftV;
			if(ok) {
				g2d.drawArc(0, height - h - 1, w, h, -180, 90);
			}

			x2 = 0;
			y2 = height - bottomLeftV - 1;

			if(differentColor) {
				g2d.setPaint(null); // Restore.
			}
		} else {
			x2 = 0;
			y2 = y1;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}
		}

		x1 = x2;
		y1 = y2;

		ok = true;

		if(differentColor) {
			if(leftColor == null) {
				ok = false;
			} else {
				g2d.setColor(leftColor);
			}
		}

		if(ok && differentStyle) {
			if(leftStyle == Style.BorderStyle.NONE) {
				ok = false;
			} else {
				setStroke(g2d, leftStyle, borderWidth);
			}
		}

		if(topLeftH > 0 && topLeftV > 0) {
			x2 = x1;
			y2 = topLeftV;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}

			if(differentColor) {
				if(ok || (topStyle != Style.BorderStyle.NONE && topColor != null)) {
					if(!ok && differentStyle) {
						setStroke(g2d, topStyle, borderWidth);
					}
					ok = true;

					setGradient(g2d, x2, y2, leftColor, topLeftH, 0, topColor);
				}
			}

			x1 = x2;
			y1 = y2;

			int w = 2 * topLeftH;
			int h = 2 * topLeftV;
			if(ok) {
				g2d.drawArc(0, 0, w, h, -270, 90);
			}

			x2 = topLeftH;
			y2 = 0;

			if(differentColor) {
				g2d.setPaint(null); // Restore.
			}
		} else {
			x2 = x1;
			y2 = 0;

			if(ok) {
				g2d.drawLine(x1, y1, x2, y2);
			}
		}

		x1 = x2;
		y1 = y2;
	}

	/**
	 * A null color becomes fully transparent white, so a corner next to a missing side fades out.
	 * Example: topColor null and rightColor red give a gradient from clear to red across the
	 * top-right arc. Equal colors use a plain color instead of a GradientPaint.
	 */
	private static final void setGradient(Graphics2D g2d, int x1, int y1, Color color1,
		int x2, int y2, Color color2)
	{
		if(color1 == null) {
			color1 = TRANSPARENT_WHITE;
		}

		if(color2 == null) {
			color2 = TRANSPARENT_WHITE;
		}

		if(color1.equals(color2)) {
			g2d.setColor(color1);
		} else {
			g2d.setPaint(new GradientPaint(x1, y1, color1, x2, y2, color2));
		}
	}

	private static final Color TRANSPARENT_WHITE = new Color(255, 255, 255, 0);

	/**
	 * Applies the same border and padding reduction as layout, clamped to at least 1. Without a
	 * parent, both sizes are -1, which means no limit, because layout passes non-positive limits
	 * through unchanged.
	 */
	public static final void getContentSizeConstraints(Gadget gadget,
		Style style, Dimension ret)
	{
		if(gadget.parent == null) {
			ret.height = -1;
			ret.width = -1;
			return;
		}

		gadget.parent.getSizeConstraints(gadget, ret);

		if(ret.width > 0) {
			ret.width -= (2 * style.borderWidth + style.paddingLeft + style.paddingRight);
			if(ret.width <= 0) {
				ret.width = 1;
			}
		}

		if(ret.height > 0) {
			ret.height -= (2 * style.borderWidth + style.paddingTop + style.paddingBottom);
			if(ret.height <= 0) {
				ret.height = 1;
			}
		}
	}

	public static final void drawEmptyContent(Graphics g, Style style, int width, int height)
	{
		// The pattern resource is fetched with the style's color and drawn over the area from 0,0
		// to width by height.
		ImageResource.drawPattern(g,
			ImageResource.get(Box.class, "pattern1.png", style.color, null),
			0, 0, width, height);
	}

	public static final void drawEmptyTextContent(Graphics g, Style style, int width, int height)
	{
		ImageResource.drawPattern(g,
			ImageResource.get(Box.class, "pattern2.png", style.color, null),
			0, 0, width, height);
	}

	public static final Dimension getEmptyContentSize(Gadget gadget, Style style)
	{
		Dimension ret = new Dimension();
		getEmptyContentSize(gadget, style, ret);
		return ret;
	}

	/**
	 * Width is the font's 'M' advance. Height is the font height times lineHeight, rounded by
	 * adding 0.5 before truncating; example: 15 * 1.3 = 19.5, plus 0.5 gives 20. Both are raised
	 * to at least 4 so that the empty placeholder stays visible.
	 */
	public static final void getEmptyContentSize(Gadget gadget, Style style,
		Dimension ret)
	{
		FontMetrics fm = gadget.getFontMetrics(style.fontSpec.font);

		ret.width = fm.charWidth('M');
		ret.height = (int)(0.5 + fm.getHeight() * style.lineHeight);

		if(ret.width < 4) {
			ret.width = 4;
		}

		if(ret.height < 4) {
			ret.height = 4;
		}
	}

	// Color used by BorderStyle.GRIDLINE.
	private static final Color GRIDLINE_COLOR = new Color(240, 240, 240);

	/**
	 * The stroke caches are built on first use, and a null DOT_PATTERN marks that they have not
	 * been built yet.
	 */
	private static float[] DOT_PATTERN = null;
	private static float[] DASH_PATTERN = null;

	private static BasicStroke[] SOLIDS = null;
	private static BasicStroke[] DOTS = null;
	private static BasicStroke[] DASHES = null;

	private static void initStrokes()
	{
		// Dots are 1 on and 2 off, and dashes are 4 on and 4 off, with each length passed through
		// AWTUtil.px.
		DOT_PATTERN = new float[] { AWTUtil.px(1), AWTUtil.px(2) };
		DASH_PATTERN = new float[] { AWTUtil.px(4), AWTUtil.px(4) };

		SOLIDS = new BasicStroke[4];
		DOTS = new BasicStroke[4];
		DASHES = new BasicStroke[4];

		for(int i = 0; i < DOTS.length; ++i) {
			float width = i + 1;

			// Solid strokes use square caps, which extend line ends by half the width. Dotted and
			// dashed strokes use butt caps so that on and off lengths keep their pattern values.
			SOLIDS[i] = new BasicStroke(width, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_MITER, 10.0f);
			DOTS[i] = new BasicStroke(width,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DOT_PATTERN, 0.0f);
			DASHES[i] = new BasicStroke(width,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
		}
	}

	/**
	 * Widths 1 to 4 come from the cache, and wider strokes are built fresh on each call. Width
	 * must be at least 1, since 0 would index -1. Every caller passes only positive border widths.
	 */
	private static final BasicStroke getSolidStroke(int width)
	{
		if(DOT_PATTERN == null) {
			initStrokes();
		}

		if(width <= SOLIDS.length) {
			return SOLIDS[width - 1];
		} else {
			return new BasicStroke(width, BasicStroke.CAP_SQUARE,
				BasicStroke.JOIN_MITER, 10.0f);
		}
	}

	private static final BasicStroke getDotStroke(int width)
	{
		if(DOT_PATTERN == null) {
			initStrokes();
		}

		if(width <= DOTS.length) {
			return DOTS[width - 1];
		} else {
			return new BasicStroke(width,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DOT_PATTERN, 0.0f);
		}
	}

	private static final BasicStroke getDashStroke(int width)
	{
		if(DOT_PATTERN == null) {
			initStrokes();
		}

		if(width <= DASHES.length) {
			return DASHES[width - 1];
		} else {
			return new BasicStroke(width,
				BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, DASH_PATTERN, 0.0f);
		}
	}
}
