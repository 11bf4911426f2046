/*
 * Composes one icon from a base image with a badge image drawn over it at an offset, sized to
 * cover both. The constructors turn a signed offset into two non-negative origins, one of them
 * zero. Painting for a disabled component draws gray copies that are made once and reused.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.GrayFilter;
import javax.swing.Icon;

public final class BadgedIcon implements Icon
{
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
    
    public BadgedIcon(Image icon, Image badge)
    {
        this(icon, badge, icon.getWidth(null) - badge.getWidth(null),
            icon.getHeight(null) - badge.getHeight(null));
    }

    public BadgedIcon(Image icon, Image badge, int locationX, int locationY)
    {
        this.icon = icon;
        this.badge = badge;

        // A negative offset moves the base right instead of the badge left; for example locationX
        // -4 gives badgeX 0 and iconX 4.
        if (locationX < 0) {
            this.badgeX = 0;
            this.iconX = -locationX;
        } else {
            this.iconX = 0;
            this.badgeX = locationX;
        }

        if (locationY < 0) {
            this.badgeY = 0;
            this.iconY = -locationY;
        } else {
            this.iconY = 0;
            this.badgeY = locationY;
        }
        
        // With a 16-pixel icon and an 8-pixel badge, the default offset 8 gives max(0+16, 8+8) =
        // 16, while offset -4 gives max(4+16, 0+8) = 20.
        this.width = Math.max(iconX + icon.getWidth(null),
            badgeX + badge.getWidth(null));
        this.height = Math.max(iconY + icon.getHeight(null),
            badgeY + badge.getHeight(null));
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
        final boolean enabled = c.isEnabled();
        
        // A null disabledIcon marks that neither gray image exists yet, so both are built only on
        // the first disabled paint.
        if (!enabled && disabledIcon == null) {
            disabledIcon = GrayFilter.createDisabledImage(icon);
            disabledBadge = GrayFilter.createDisabledImage(badge);
        }
        
        g.drawImage(enabled ? icon : disabledIcon,
            x + iconX, y + iconY, null);
        
        g.drawImage(enabled ? badge : disabledBadge,
            x + badgeX, y + badgeY, null);
    }
}
