/*
 * Holds one image and sizes itself to it. A location string becomes a URL, the URL becomes a
 * Toolkit image that is passed through ImageResource.loadImage, and every setter ends in
 * setImage(Image, int, int). That method falls back to Icon.get("image") when given null, and
 * scales only on request. Layout copies the image's dimensions and painting draws it at the
 * origin.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.awtutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

public class ImageLabel extends Box {

    private Image image;

    public ImageLabel() {
	this(Box.DEFAULT_STYLE, (Image) null);
    }

    public ImageLabel(Style style) {
	this(style, (Image) null);
    }

    public ImageLabel(Style style, Image image) {
	super(style);
	setImage(image, -1, -1);
    }

    public ImageLabel(int iconId) {
        this(Box.DEFAULT_STYLE, iconId);
    }

    public ImageLabel(Style style, int iconId) {
	this(style, Icon.get(iconId, style.color));
    }

    public void setImage(int iconId) {
	setImage(Icon.get(iconId, style.color), -1, -1);
    }

    public void setImage(String location) {
	setImage(location, -1, -1);
    }

    public void setImage(String location, int requestedWidth,
	int requestedHeight)
    {
	URL url;
	try {
	    url = new URL(location);
	} catch (MalformedURLException e) {
	    // A malformed location is not reported; the null URL leads to the fallback image instead.
	    url = null;
	}

	setImage(url, requestedWidth, requestedHeight);
    }

    public void setImage(URL url, int requestedWidth, int requestedHeight) {
	Image image = null;

	if (url != null) {
	    image = Toolkit.getDefaultToolkit().createImage(url);
	    if (image != null) {
		image = ImageResource.loadImage(image);
	    }
	}

	setImage(image, requestedWidth, requestedHeight);
    }

    public void setImage(Image image) {
	setImage(image, -1, -1);
    }

    public void setImage(Image image, int requestedWidth, int requestedHeight) {
	if (image == null) {
	    image = Icon.get("image");
	}

	int width = image.getWidth(null);
	int height = image.getHeight(null);

	// Scaling happens only when a positive requested size differs from the image's own. A
	// requested size of zero or less keeps the original, so a 40x20 image with a request of (80,
	// -1) becomes 80x20.
	if ((requestedWidth > 0 && requestedWidth != width) ||
	    (requestedHeight > 0 && requestedHeight != height))
	{
	    if (requestedWidth <= 0) {
		requestedWidth = width;
	    }
	    if (requestedHeight <= 0) {
		requestedHeight = height;
	    }

	    image = AWTUtil.getScaledImage(image,
		requestedWidth, requestedHeight,
		false);
	}

	this.image = image;
    }

    public Image getImage() {
	return image;
    }

    protected void layoutContent(int availableWidth, int availableHeight,
	boolean fixChildren)
    {
	// Image.getWidth/getHeight return -1 while AWT does not yet know the size.
	width = image.getWidth(null);
	height = image.getHeight(null);
    }

    protected void paintContent(Graphics g) {
	g.drawImage(image, 0, 0, null);
    }
}
