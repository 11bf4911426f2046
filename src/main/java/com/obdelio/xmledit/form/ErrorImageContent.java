/*
 * Shows an image error as a stock no-image icon followed by up to ten lines of red text. The
 * message is built from a localized template and wrapped once in the constructor, which then lays
 * it out at once, so width and height are ready before the first paint. paintContent then draws
 * into a clipped copy of the graphics, using the same font and line cap as the layout.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.styledgadget.StockImage;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

/**
 * Partial ImageContent implementation used to show an error when
 * rendering/loading an image.
 */
final class ErrorImageContent extends ImageContentBase
{
    public final String[] errorLines;

    private static final int ICON_TEXT_GAP = 4;

    public ErrorImageContent(String error, ImageViewportVP imageViewport)
    {
        super(imageViewport);

        // The formatted message goes through StringUtil.wordWrap with 40 as its width argument;
        // the lines are kept for both layout and painting.
        errorLines = StringUtil.wordWrap(Msg.msg("IV.cannotRender", error), 40);
        layoutContent();
    }

    // -----------------------------------------------------------------------
    // ImageContent
    // -----------------------------------------------------------------------

    public ImageContent.Role getRole()
    {
        return ImageContent.Role.ERROR;
    }

    protected void layoutContent()
    {
        Image image = StockImage.get("no-image");
        int iconWidth = image.getWidth(null);
        int iconHeight = image.getHeight(null);

        Font font = getFont(Font.PLAIN, -2);
        FontMetrics fontMetrics = imageViewport.getFontMetrics(font);

        width = 0;
        // At most ten lines are measured, matching what paintContent draws.
        int nlines = Math.min(10, errorLines.length);
        for (int i = 0; i < nlines; ++i) {
            int w = fontMetrics.stringWidth(errorLines[i]);
            if (w > width) width = w;
        }
        // Example: a widest line of 100 pixels and a 32-pixel icon give a width of 100 + 32 + 4 =
        // 136.
        width += iconWidth + ICON_TEXT_GAP;

        // The icon and the text block, one font height per line, share the top edge, so the taller
        // of the two sets the height.
        height = Math.max(iconHeight, nlines * fontMetrics.getHeight());
    }

    public void paintContent(Graphics g, int x, int y)
    {
        // The copy is translated to (x, y) and clipped to the laid-out size, and it is disposed in
        // finally even if drawing throws.
        Graphics2D g2 = (Graphics2D)g.create(x, y, width, height);

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_ON);

            Image image = StockImage.get("no-image");
            int iconWidth = image.getWidth(null);
            image.getHeight(null);

            g2.drawImage(image, 0, 0, null);

            Font font = getFont(Font.PLAIN, -2);
            FontMetrics fontMetrics = g2.getFontMetrics(font);

            g2.setFont(font);
            g2.setColor(Color.red);

            int xx = iconWidth + ICON_TEXT_GAP;
            int yy = fontMetrics.getHeight();
            int delta = yy;
            // The first baseline sits one line height minus the descent below the top, and each
            // following line moves down one full line height.
            yy -= fontMetrics.getDescent(); // Baseline.

            int nlines = Math.min(10, errorLines.length);
            for (int i = 0; i < nlines; ++i) {
                String s = errorLines[i];
                g2.drawString(s, xx, yy);
                yy += delta;
            }
        } finally {
            g2.dispose();
        }
    }

    public void dispose()
    {
    }
}
