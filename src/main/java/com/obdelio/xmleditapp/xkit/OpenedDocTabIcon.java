/*
 * Draws a small status badge for an opened document: the read-only image when the document is
 * read-only, otherwise the modified image when it needs saving, otherwise nothing. Both images are
 * loaded once, into static fields, by the first constructor call, and every later instance shares
 * them. The reported icon size always comes from the modified image, even when the read-only image
 * is painted.
 */
package com.obdelio.xmleditapp.xkit;

import com.obdelio.guiutil.ImageResource;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;

public class OpenedDocTabIcon implements Icon
{
    protected OpenedDocument openedDoc;

    protected static Image modifiedImage;
    protected static int imageWidth;
    protected static int imageHeight;
    protected static Image readOnlyImage;

    // If !readOnly && saveNeeded

    public OpenedDocTabIcon(OpenedDocument openedDoc)
    {
        this.openedDoc = openedDoc;

        // Only modifiedImage is tested as the marker that loading already happened, so both images
        // and the size are set together on the first construction.
        if (modifiedImage == null)
        {
            modifiedImage = ImageResource.get(
                OpenedDocTabIcon.class, "modified.png");
            // if (modifiedImage == null) ==> Exception!

            imageWidth = ImageResource.getImageWidth(modifiedImage);
            imageHeight = ImageResource.getImageHeight(modifiedImage);

            readOnlyImage = ImageResource.get(
                OpenedDocTabIcon.class, "readOnly.png");
            // if (readOnlyImage == null) ==> Exception!
        }
    }

    // Interface Icon
    // --------------------------------------------------------------------

    @Override
    public int getIconWidth()
    {
        return imageWidth;
    }

    @Override
    public int getIconHeight()
    {
        return imageHeight;
    }

    @Override
    public void paintIcon(Component cmp, Graphics g, int x, int y)
    {
        // Read-only takes precedence over unsaved changes. A clean, editable document paints
        // nothing but still reserves the icon's width and height.
        Image image = null;
        if (openedDoc.isReadOnly())
            image = readOnlyImage;
        else if (openedDoc.isSaveNeeded())
            image = modifiedImage;

        if (image != null)
            ImageResource.drawImage(g, image, x, y);
    }
}
