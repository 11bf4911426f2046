/*
 * Image content drawn in place of an image that could not be rendered: the stock "no-image" icon
 * with the wrapped error message in red to its right. layoutContent computes the size from the
 * icon and at most 10 text lines, and paintContent draws the same layout, so the two must stay in
 * step.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.StockImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

final class ErrorImageContent extends ImageContentBase
{
	// Array containing the lines of text explaining the error situation.
	public final String[] errorLines;

	/**
	 * Computed once, on first construction; a value of zero means not yet computed.
	 */
	private static int ICON_TEXT_GAP;

	public ErrorImageContent(String error, ImageViewportVP imageViewport)
	{
		super(imageViewport);

		if (ICON_TEXT_GAP == 0) {
			ICON_TEXT_GAP = AWTUtil.px(4);
		}

		// The message is built from the error text and wrapped with a limit of 40 before any
		// layout runs.
		errorLines = StringUtil.wordWrap(Msg.msg("IV.cannotRender", error), 40);
		// Must run after errorLines is set, since layout measures those lines.
		layoutContent();
	}

	// ImageContent ................................................

	/** Overridden. */
	@Override
	public ImageContent.Role getRole()
	{
		return ImageContent.Role.ERROR;
	}

	// ImageContentBase ............................................

	/** Overridden. */
	@Override
	protected void layoutContent()
	{
		Image icon = StockImage.get("no-image");
		int w0 = ImageResource.getImageWidth(icon);
		int h0 = ImageResource.getImageHeight(icon);

		Font font = getFont(Font.PLAIN, -2);
		FontMetrics fontMetrics = imageViewport.getFontMetrics(font);

		int w = 0;
		int h = 0;

		final int MAX_LINES = 10;
		// Text beyond 10 lines is not counted; paintContent applies the same cap.
		int nlines = Math.min(MAX_LINES, errorLines.length);

		for (int i = 0; i < nlines; ++i) {
			int w1 = fontMetrics.stringWidth(errorLines[i]);
			if (w1 > w) {
				w = w1;
			}
		}

		// For example, a 32-pixel-wide icon, a 4-pixel gap and a widest line of 200 give a width
		// of 236. Three lines of height 15 next to a 32-pixel-tall icon give a height of 45.
		w += w0 + ICON_TEXT_GAP;
		h = Math.max(h0, nlines*fontMetrics.getHeight());

		this.width = w;
		this.height = h;
	}
	
	/** Overridden. */
	@Override
	public void paintContent(Graphics g0, int x, int y)
	{
		// The child graphics is translated to (x, y) and clipped to the content size, so drawing
		// uses local coordinates; it is disposed in finally.
		Graphics2D g = (Graphics2D) g0.create(x, y, width, height);

		try {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
							   RenderingHints.VALUE_ANTIALIAS_ON);

			// Paint the icon.

			Image icon = StockImage.get("no-image");
			int w0 = ImageResource.getImageWidth(icon);
			int h0 = ImageResource.getImageHeight(icon);

			ImageResource.drawImage(g, icon, 0, 0);

			// Paint the error message.

			Font font = getFont(Font.PLAIN, -2);
			FontMetrics fontMetrics = g.getFontMetrics(font);

			g.setFont(font);
			g.setColor(Color.red);
			int x2 = w0 + ICON_TEXT_GAP;
			int y2 = fontMetrics.getHeight();
			// The first baseline sits one line height down minus the descent, so descenders stay
			// inside each line's band.
			int yy = y2 - fontMetrics.getDescent();

			final int MAX_LINES = 10;
			int nlines = Math.min(MAX_LINES, errorLines.length);

			for (int i = 0; i < nlines; ++i) {
				g.drawString(errorLines[i], x2, yy);
				yy += y2;
			}
		} finally {
			g.dispose();
		}
	}

	/** Overridden. */
	@Override
	public void dispose()
	{
	}
}
