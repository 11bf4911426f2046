/*
 * Pairs a fixed image with a role and offers shared placeholder and error instances built from
 * icons. getImageView exposes the image only for VIEW, while size and painting use it for every
 * role.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Graphics;
import java.awt.Image;

public class ImageContentImpl implements ImageContent
{
    public static final ImageContentImpl PLACEHOLDER_CONTENT =
        new ImageContentImpl(Icon.get("image"),
                             ImageContent.Role.PLACEHOLDER);

    public static final ImageContentImpl ERROR_CONTENT =
        new ImageContentImpl(Icon.get("no-image"),
                             ImageContent.Role.ERROR);

    public final Image image;
    public final Role role;

    public ImageContentImpl(Image image, Role role)
    {
        this.image = image;
        this.role = role;
    }

    @Override
    public Role getRole()
    {
        return role;
    }

    @Override
    public Image getImageView()
    {
        return role == Role.VIEW ? image : null;
    }

    @Override
    public int getContentWidth()
    {
        // Image.getWidth with a null observer returns -1 while the width is not yet known.
        return image.getWidth(null);
    }

    @Override
    public int getContentHeight()
    {
        return image.getHeight(null);
    }

    @Override
    public void paintContent(Graphics g, int x, int y)
    {
        g.drawImage(image, x, y, null);
    }

    /**
     * Does nothing, so disposing the shared constants leaves them usable.
     */
    @Override
    public void dispose()
    {
    }
}
