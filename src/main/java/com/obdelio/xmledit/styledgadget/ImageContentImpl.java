/*
 * Wraps an Image with the Role it plays and measures and draws it by that role: VIEW images go
 * straight through AWT, while other roles go through ImageResource helpers. Two shared instances,
 * one for the placeholder image and one for the error image, are created on the first call of
 * their getters and returned on every later call.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;

public class ImageContentImpl implements ImageContent
{
	public final Image image;
	public final Role role;

	public ImageContentImpl(Image image, Role role) {
		this.image = image;
		this.role = role;
	}

	public Role getRole() {
		return role;
	}

	public Image getImageView() {
		// Only a VIEW image is exposed; any other role yields null.
		return (role == Role.VIEW)? image : null;
	}

	public int getContentWidth() {
		// For VIEW, AWT returns -1 while the image's width is not yet known.
		return (role == Role.VIEW)? image.getWidth(null) :
			ImageResource.getImageWidth(image);
	}

	public int getContentHeight() {
		return (role == Role.VIEW)? image.getHeight(null) :
			ImageResource.getImageHeight(image);
	}

	public void paintContent(Graphics g, int x, int y)
	{
		if(role == Role.VIEW)
			g.drawImage(image, x, y, null);
		else
			ImageResource.drawImage(g, image, x, y);
	}

	/**
	 * Does nothing; the image is not released here.
	 */
	public void dispose()
	{}

	private static ImageContentImpl PLACEHOLDER_CONTENT = null;
	private static ImageContentImpl ERROR_CONTENT = null;

	public final static ImageContentImpl getPlaceholderContent() {
		if(PLACEHOLDER_CONTENT == null) {
			PLACEHOLDER_CONTENT = new ImageContentImpl(
					ImageResource.get(ImageContentImpl.class, "image.png"),
					Role.PLACEHOLDER);
		}

		return PLACEHOLDER_CONTENT;
	}

	public final static ImageContentImpl getErrorContent() {
		if(ERROR_CONTENT == null) {
			ERROR_CONTENT = new ImageContentImpl(
					ImageResource.get(ImageContentImpl.class, "no-image.png"),
					Role.ERROR);
		}

		return ERROR_CONTENT;
	}
}
