/*
 * Shows one image at its natural size, falling back to a bundled image.png when none is given, and
 * reports the same tool tip for every point. Sizing and drawing both go through ImageResource.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A Gadget that displays the specified image as is.
 */
public class ImageLabel extends Box
{
    private Image image;
    private String toolTip;

    public ImageLabel()
    {
        this(Box.DEFAULT_STYLE, null);
    }

    public ImageLabel(Style style) 
    {
        this(style, null);
    }

    public ImageLabel(Style style, Image image)
    {
        super(style);

        setImage(image);
    }

    public void setImage(Image image)
    {
        // Null selects the bundled default, so image is never null once set.
        if(image == null)
            image = ImageResource.get(ImageLabel.class, "image.png");

        this.image = image;
    }

    public Image getImage()
    {
        return image;
    }

    public void setToolTip(String toolTip)
    {
        this.toolTip = toolTip;
    }

    public String getToolTip(int x, int y)
    {
        return toolTip;
    }

    /**
     * Sizes this ImageLabel to its image, ignoring the available space.
     */
    protected void layoutContent(int availableWidth, int availableHeight,
        boolean fromScratch)
    {
        // The available width and height are ignored, so the image may be larger than the space
        // given.
        width = ImageResource.getImageWidth(image);
        height = ImageResource.getImageHeight(image);
    }

    protected void paintContent(Graphics g)
    {
        // Drawn at the content origin.
        ImageResource.drawImage(g, image, 0, 0);
    }
}
