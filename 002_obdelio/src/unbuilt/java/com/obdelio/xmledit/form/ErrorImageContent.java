/*
 * Image content shown in place of an image that cannot be rendered. It draws a "no-image" icon at
 * the top left, with a localized message naming the image URI to its right in red. The constructor
 * wraps the message to 40 columns and lays it out at once. Both layoutContent and paintContent cap
 * the text at 10 lines, so the measured box and the drawn text agree.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.styledgadget.Icon;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class ErrorImageContent extends ImageContentBase
{
    public final String[] errorLines;

    private final static int ICON_TEXT_GAP = 4;

    public ErrorImageContent(String imageURI, ImageViewportVP imageViewport)
    {
	super(imageViewport);

	errorLines = StringUtil.wordWrap(
	    Msg.msg("IV.cannotRender", imageURI), 40);

	layoutContent();
    }

    protected void layoutContent()
    {
	java.awt.Image icon = Icon.get("no-image");

	int iconWidth = icon.getWidth(null);
	int iconHeight = icon.getHeight(null);

	Font font = getFont(0, -2);
	FontMetrics fm = imageViewport.getFontMetrics(font);

	width = 0;

	int len = Math.min(10, errorLines.length);
	for (int i = 0; i < len; ++i)
	{
	    int w = fm.stringWidth(errorLines[i]);
	    if (w > width)
		width = w;
	}

	// The total width is the widest of the shown lines plus the icon and a 4-pixel gap.
	width += (iconWidth + ICON_TEXT_GAP);
	// For example, 3 lines of height 14 beside a 32-pixel icon give max(32, 42) = 42.
	height = Math.max(iconHeight, len * fm.getHeight());
    }

    public void paintContent(Graphics g, int x, int y)
    {
	// Drawing on a clipped copy keeps the text inside the laid-out box. The copy is released in
	// finally even if drawing fails.
	Graphics2D g2 = (Graphics2D)
	    g.create(x, y, width, height); // clipped

	try
	{
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
		RenderingHints.VALUE_ANTIALIAS_ON);

	    java.awt.Image icon = Icon.get("no-image");
	    int iconWidth = icon.getWidth(null);
	    icon.getHeight(null);

	    g2.drawImage(icon, 0, 0, null);

	    Font font = getFont(0, -2);
	    FontMetrics fm = g2.getFontMetrics(font);

	    g2.setFont(font);
	    g2.setColor(Color.red);

	    x = iconWidth + ICON_TEXT_GAP;

	    int fontHeight = fm.getHeight();
	    // The first baseline sits one line height minus the descent below the top, so the first
	    // line's ascent fits inside the box.
	    y = fontHeight - fm.getDescent();

	    int len = Math.min(10, errorLines.length);
	    for (int i = 0; i < len; ++i)
	    {
		g2.drawString(errorLines[i], x, y);
		y += fontHeight;
	    }
	}
	finally
	{
	    g2.dispose();
	}
    }
}
