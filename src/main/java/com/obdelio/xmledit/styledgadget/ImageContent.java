/*
 * Declares image content with a role (placeholder, view or error), a content size, painting at a
 * given point, and disposal.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Graphics;
import java.awt.Image;

public interface ImageContent
{
    public enum Role
    {
        PLACEHOLDER,
        VIEW,
        ERROR;
    }

    public Role getRole();

    public Image getImageView();

    public int getContentWidth();

    public int getContentHeight();

    public void paintContent(Graphics g, int x, int y);

    public void dispose();
}
