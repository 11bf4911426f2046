/*
 * Draws one image with a badge image over it, as a single Swing icon. The badge offset is given
 * relative to the icon. A negative offset moves the icon instead, so both images keep non-negative
 * coordinates, and the icon size is the bounding box of the two. Greyed copies of both images are
 * built on the first paint for a disabled component and then reused.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.ImageResource;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

/**
 * An icon made of an "icon" (resource) with a badge in its lower right
 * corner.
 *
 * @exclude
 */
public final class BadgedIcon implements Icon
{
    /**
     * Aligns the badge's bottom-right corner with the icon's. Example: a 16x16 icon and an 8x8
     * badge put the badge at (8,8). A 20-wide badge gives badgeX -4, so the icon shifts to x 4 and
     * the width becomes 20.
     */
    public BadgedIcon(Image icon, Image badge)
    {
        this(icon, badge,
             ImageResource.getImageWidth(icon)-ImageResource.getImageWidth(badge),
             ImageResource.getImageHeight(icon)-ImageResource.getImageHeight(badge));
    }

    public BadgedIcon(Image icon, Image badge, int badgeX, int badgeY)
    {
        this.icon = icon;
        this.badge = badge;

        if (badgeX < 0) {
            this.badgeX = 0;
            this.iconX = -badgeX;
        } else {
            this.iconX = 0;
            this.badgeX = badgeX;
        }

        if (badgeY < 0) {
            this.badgeY = 0;
            this.iconY = -badgeY;
        } else {
            this.iconY = 0;
            this.badgeY = badgeY;
        }

        width = Math.max(iconX+ImageResource.getImageWidth(icon), 
                         this.badgeX+ImageResource.getImageWidth(badge));
        height = Math.max(iconY+ImageResource.getImageHeight(icon),
                          this.badgeY+ImageResource.getImageHeight(badge));
    }

    public int getIconWidth()
    {
        return width;
    }

    public int getIconHeight()
    {
        return height;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)
    {
        boolean enabled = c.isEnabled();

        // Both disabled images are created together, so checking disabledIcon alone is enough.
        if (!enabled && disabledIcon == null) {
            disabledIcon = ImageResource.createDisabledImage(icon);
            disabledBadge = ImageResource.createDisabledImage(badge);
        }

        ImageResource.drawImage(g, enabled? icon : disabledIcon, 
                                x+iconX, y+iconY);
        ImageResource.drawImage(g, enabled? badge : disabledBadge, 
                                x+badgeX, y+badgeY);                                
    }

    private Image icon;
    private int iconX;
    private int iconY;

    private Image badge;
    private int badgeX;
    private int badgeY;

    private int width;
    private int height;

    private Image disabledIcon;
    private Image disabledBadge;
}
