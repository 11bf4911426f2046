/*
 * Shows one image in a box sized exactly to that image, with an optional fixed tooltip. Every
 * setImage overload ends in setImage(Image, int, int): a string is parsed as a URL and a URL is
 * loaded through the AWT toolkit. A null image at any stage falls back to the icon named "image",
 * the same one PLACEHOLDER_CONTENT uses. Setting an image only stores it; the new size appears at
 * the next layoutContent.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLabel extends Box
{
    private Image image;
    private String toolTip; // may be null

    public ImageLabel()
    {
        this(Box.DEFAULT_STYLE, (Image) null);
    }

    public ImageLabel(Style style)
    {
        this(style, (Image) null);
    }

    public ImageLabel(Style style, Image image)
    {
        super(style);

        setImage(image, -1, -1);
    }

    public ImageLabel(Icon.Id id)
    {
        this(Box.DEFAULT_STYLE, id);
    }

    public ImageLabel(Style style, Icon.Id id)
    {
        this(style, Icon.get(id, style.color));
    }

    public void setImage(Icon.Id id)
    {
        setImage(Icon.get(id, style.color), -1, -1);
    }

    public void setImage(String spec)
    {
        setImage(spec, -1, -1);
    }

    /**
     * A malformed spec is ignored, so the label ends up showing the fallback icon.
     */
    public void setImage(String spec, int width, int height)
    {
        URL url = null;
        try {
            url = new URL(spec);
        }
        catch (MalformedURLException ex) {
        }

        setImage(url, width, height);
    }

    public void setImage(URL url, int width, int height)
    {
        Image image = null;

        if (url != null) {
            image = Toolkit.getDefaultToolkit().createImage(url);

            if (image != null) {
                // Just in case.
                image = ImageResource.loadImage(image);
            }
        }

        setImage(image, width, height);
    }

    public void setImage(Image image)
    {
        setImage(image, -1, -1);
    }

    /**
     * Scales only when a positive requested size differs from the actual one, and the other
     * dimension keeps its actual value. Example: a 64x32 image with width 32 and height -1 is
     * scaled to 32x32.
     */
    public void setImage(Image image, int width, int height)
    {
        if (image == null) {
            // Fall back on the placeholder icon.
            image = Icon.get("image");
        }

        int actW = image.getWidth(null);
        int actH = image.getHeight(null);

        if (((width > 0) && (width != actW))
            || ((height > 0) && (height != actH)))
        {
            if (width <= 0) width = actW;
            if (height <= 0) height = actH;

            image = AWTUtil.getScaledImage(image, width, height, false);
        }

        this.image = image;
    }

    public Image getImage()
    {
        return image;
    }

    public void setToolTip(String text)
    {
        this.toolTip = text;
    }

    @Override
    public String getToolTip(int xClicked, int yClicked)
    {
        // The click position is ignored; the same text, possibly null, is returned everywhere.
        return toolTip;
    }

    @Override
    protected void layoutContent(int cBoxW, int contentH,
                                 boolean layoutChildren)
    {
        width = image.getWidth(null);
        height = image.getHeight(null);
    }

    @Override
    protected void paintContent(Graphics g)
    {
        g.drawImage(image, 0, 0, null);
    }
}
