/*
 * Draws a placeholder for an image: the "image" icon with a file extension written in bold italic
 * blue over its right half. The size is computed once by layoutContent, and painting repeats the
 * same measurements.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class PlaceholderImageContent
	extends ImageContentBase 
{
	public final String extension;

	public PlaceholderImageContent(String extension, 
		ImageViewportVP imageViewport)
	{
		super(imageViewport);

		this.extension = extension;

		// Layout measures the extension text, so it must run after that field is set.
		layoutContent();
	}

	// ImageContent ----------------------------------------------------------

	@Override
	public ImageContent.Role getRole()
	{
		return ImageContent.Role.PLACEHOLDER;
	}

	@Override
	protected void layoutContent()
	{
		java.awt.Image fileIcon = Icon.get("image");
		int iconW = fileIcon.getWidth(null), iconH = fileIcon.getHeight(null); 

		Font font = getFont(Font.BOLD | Font.ITALIC, 0);
		FontMetrics fontMetrics = imageViewport.getFontMetrics(font);
		int textW = fontMetrics.stringWidth(extension);
		
		// The extension overlaps the right half of the icon.

		this.width = (iconW / 2) + textW;

		// For a 32x32 icon and text 20 wide with ascent 12 and descent 3, the content is 16 + 20 =
		// 36 wide and max(32, 4 + 15) = 32 high.
		this.height = Math.max(iconH, 
				(iconH / 8) + 
				fontMetrics.getAscent() + fontMetrics.getDescent()); 
	}

	@Override
	public void paintContent(Graphics graphics, int x, int y)
	{
		Graphics2D g2 = (Graphics2D) graphics.create(x, y, 
			this.width, this.height);

		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
				RenderingHints.VALUE_ANTIALIAS_ON);

			java.awt.Image fileIcon = Icon.get("image");
			int iconW = fileIcon.getWidth(null), iconH = fileIcon.getHeight(null);

			g2.drawImage(fileIcon, 0, this.height - iconH, null);

			Font font = getFont(Font.BOLD | Font.ITALIC, 0);
			FontMetrics fontMetrics = g2.getFontMetrics(font);
			int textW = fontMetrics.stringWidth(extension);

			g2.setFont(font);
			g2.setColor(Color.blue);
			// The text is right-aligned, and its baseline sits iconH/8 plus the descent above the
			// bottom, matching the height reserved in layoutContent.
			g2.drawString(extension, this.width - textW, 
				this.height - iconH/8 - fontMetrics.getDescent());
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public void dispose()
	{
	}
}
