/*
 * Draws a placeholder for an image: a generic image icon with the given extension text in blue
 * bold italic across its right side. layoutContent computes width and height from the icon and
 * text sizes. paintContent then draws within exactly that box.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.Icon;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

final class PlaceholderImageContent extends ImageContentBase
{
    public final String extension;

    public PlaceholderImageContent(String extension, ImageViewportVP vp)
    {
	super(vp);
        this.extension = extension;

        // Runs in the constructor so width and height are set before any paint call.
        layoutContent();
    }

    // relevant virtual ----------------------------------------------

    protected void layoutContent()
    {
        Image icon = Icon.get("image");

	int iconWidth = icon.getWidth(null);
	int iconHeight = icon.getHeight(null);

        Font font = getFont(Font.BOLD | Font.ITALIC, 0);
        FontMetrics fm = imageViewport.getFontMetrics(font);
        int textWidth = fm.stringWidth(extension); 

	// The text overlaps the right half of the icon. Example: a 32-pixel icon and 40-pixel text
	// give 16 + 40 = 56.
	width = iconWidth/2 + textWidth;
        height = Math.max(iconHeight, (iconHeight/8) + fm.getAscent() + fm.getDescent());
    }

    public void paintContent(Graphics g, int x, int y)
    {
        // Works on a child Graphics translated and clipped to the content box, so disposing it
        // leaves the caller's Graphics untouched.
        Graphics2D g2 = (Graphics2D)g.create(x, y, width, height);

        try {
	    g2.setRenderingHint(
		RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Image icon = Icon.get("image");

	    int iconWidth = icon.getWidth(null);
	    int iconHeight = icon.getHeight(null);

	    // Aligns the icon to the bottom of the box.
	    g2.drawImage(icon, 0, height-iconHeight, null);

            Font font = getFont(Font.BOLD | Font.ITALIC, 0);
            FontMetrics fm = g2.getFontMetrics(font);
	    int textWidth = fm.stringWidth(extension);

	    g2.setFont(font);
	    g2.setColor(Color.blue);
	    // Right-aligns the text, with its descent bottom raised by an eighth of the icon height,
	    // matching the height formula in layoutContent.
	    g2.drawString(extension,
                          width-textWidth, height-(iconHeight/8)-fm.getDescent());
        } finally {
            g2.dispose();
        }
    }
}
