/*
 * Draws a placeholder made of the stock "image" icon with a file extension in bold italic blue
 * over its right side. layoutContent sizes the box from the icon and the measured text, and
 * paintContent draws both inside that box.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.StockImage;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

final class PlaceholderImageContent extends ImageContentBase
{
    public final String extension;

    public PlaceholderImageContent(String extension, ImageViewportVP imageView)
    {
        super(imageView);
        // Assigned before layoutContent because layout measures the extension's width.
        this.extension = extension;
        layoutContent();
    }

    public ImageContent.Role getRole()
    {
        return ImageContent.Role.PLACEHOLDER;
    }
    
    protected void layoutContent()
    {
        java.awt.Image image = StockImage.get("image");
        int imageWidth = ImageResource.getImageWidth(image);
        int imageHeight = ImageResource.getImageHeight(image);

        Font font = getFont(Font.BOLD | Font.ITALIC, 0);
        FontMetrics fontMetrics = imageViewport.getFontMetrics(font);
        int stringWidth = fontMetrics.stringWidth(extension);

        // Width is half the icon plus the text, so the text overlaps the icon's right half; a
        // 32-pixel icon with 40-pixel text gives 56. Height fits the icon or the text raised by an
        // eighth of the icon height, whichever is taller.
        width = imageWidth/2 + stringWidth;
        height = Math.max(
            imageHeight,
            imageHeight/8 + fontMetrics.getAscent() + fontMetrics.getDescent());
    }

    public void paintContent(Graphics g, int x, int y)
    {
        // Drawing is clipped to the laid-out box, and the copied context is released in finally.
        Graphics2D g2 = (Graphics2D) g.create(x, y, width, height);

        try {
            g2.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

            java.awt.Image image = StockImage.get("image");
            ImageResource.getImageWidth(image);
            int imageHeight = ImageResource.getImageHeight(image);

            // The icon sits at the bottom-left of the box.
            ImageResource.drawImage(g2, image, 0, height - imageHeight);

            Font font = getFont(Font.BOLD | Font.ITALIC, 0);
            FontMetrics fontMetrics = g2.getFontMetrics(font);
            int stringWidth = fontMetrics.stringWidth(extension);

            g2.setFont(font);
            g2.setColor(Color.blue);

            // Text is right-aligned and its descent ends one eighth of the icon height above the
            // bottom, matching the height computed in layoutContent.
            g2.drawString(extension,
                          width - stringWidth,
                          height - imageHeight/8 - fontMetrics.getDescent());

        } finally
        {
            g2.dispose();
        }
    }

    public void dispose()
    {
        // Do nothing.
    }
}
