/*
 * Describes a CSS background image: its source spec, its x and y offsets (each either in pixels or
 * as a percentage), and its repeat mode. The constructor measures the image and, when it is tiled
 * in both directions from the origin and is a BufferedImage, also builds a TexturePaint, which
 * getPaint returns (null otherwise). paint works out the anchor point from the offsets and then
 * draws only the tiles that intersect the clip rectangle. Equality and hashing use the spec
 * string, offsets and repeat mode, not the Image object.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.ImageResource;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * A kind of background paint specified through the CSS background
 * property.
 *
 * @exclude
 */
public final class BackgroundImage implements BackgroundPaint, Cloneable
{
    public final Image image;
    public final String imageSpec; // spec. of image
    public final int xPos;
    public final boolean xPercent;
    public final int yPos;
    public final boolean yPercent;
    /**
     * Read by hashCode and equals, so its value when an instance is stored in a hash-based
     * collection decides where it is found.
     */
    public Repeat repeat;

    /**
     * Display sizes from ImageResource, taken after any downscaling, so they match the texture
     * rectangle and the tile stride used by paint.
     */
    private final int imageW;
    private final int imageH;

    /**
     * Built only in the tiled case, otherwise null.
     */
    private final TexturePaint texturePaint;

    public static enum Repeat
    {
        NO,   // default
        X,
        Y,
        XY;
    }

    public BackgroundImage(
        Image image, String imageSpec, int xPos, boolean xPercent, 
        int yPos, boolean yPercent, Repeat repeat) 
    {
        // A tiled image anchored at the origin may be painted using a
        // TexturePaint; double-size images are downscaled in that case.
        boolean tiled = (repeat == Repeat.XY &&
                         xPos == 0 && yPos == 0 &&
                         image instanceof BufferedImage);

        // Downscaling happens before measuring, so imageW and imageH describe the image actually
        // used for the texture.
        if (tiled && ImageResource.isDoubleSizeImage(image)) {
            image = ImageResource.downscaleDoubleSizeImage(image);
        }

        this.image = image;
        this.imageSpec = imageSpec;
        this.xPos = xPos;
        this.xPercent = xPercent;
        this.yPos = yPos;
        this.yPercent = yPercent;
        this.repeat = repeat;

        imageW = ImageResource.getImageWidth(image);
        imageH = ImageResource.getImageHeight(image);

        if (tiled) {
            // The anchor rectangle starts at (0,0) with the image's size, which matches the zero
            // offsets required for tiled.
            texturePaint = new TexturePaint((BufferedImage) image, 
                                            new Rectangle2D.Float(0f, 0f, 
                                                                  imageW, 
                                                                  imageH));
        } else {
            texturePaint = null;
        }
    }

    public int hashCode()
    {
        // Combines exactly the fields compared by equals, so equal instances get equal hashes.
        return
            (imageSpec == null ? 0 : imageSpec.hashCode()) ^
            xPos ^
            (xPercent ? 1 : 0) ^
            yPos ^
            (yPercent ? 1 : 0) ^
            repeat.hashCode();
    }

    public boolean equals(Object object)
    {
        if (object == null || !(object instanceof BackgroundImage)) {
            return false;
        }

        BackgroundImage bi = (BackgroundImage) object;
        // Without a spec there is nothing to compare by, so such an instance equals no instance,
        // itself included.
        if (imageSpec == null || bi.imageSpec == null) {
            return false;
        }

        return
            imageSpec.equals(bi.imageSpec) &&
            xPos == bi.xPos &&
            xPercent == bi.xPercent &&
            yPos == bi.yPos &&
            yPercent == bi.yPercent &&
            repeat == bi.repeat;
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        buf.append("BackgroundImage[image=");

        if (imageSpec != null) {
            buf.append('"');
            buf.append(imageSpec);
            buf.append('"');
        } else {
            buf.append("(unknown location)");
        }

        buf.append(", xPos=");
        buf.append(xPos);
        buf.append(", xPercent=");
        buf.append(xPercent);
        buf.append(", yPos=");
        buf.append(yPos);
        buf.append(", yPercent=");
        buf.append(yPercent);
        buf.append(", repeat=");
        buf.append(repeat);
        buf.append(']');

        return buf.toString();
    }

    //--------------------------------------------------------------------
    // BackgroundPaint
    //--------------------------------------------------------------------

    public Paint getPaint(int boxWidth, int boxHeight)
    {
        // Box size is ignored; the same texture serves any box.
        return texturePaint;
    }

    public void paint(Graphics g, 
                      int boxWidth, int boxHeight,
                      int clipX, int clipY, int clipWidth, int clipHeight) 
    {
        // A percentage places the image within the free space: box 200, image 50, xPos 50 gives
        // 50*150/100 = 75, which centers it. An image wider than the box gives a negative offset.
        int x = xPercent ? (xPos * (boxWidth - imageW)) / 100 : xPos;
        int y = yPercent ? (yPos * (boxHeight - imageH)) / 100 : yPos;

        switch (repeat) {
        case NO:
        default:
            // Draws only when the image rectangle overlaps the clip rectangle.
            if (!(x >= clipX + clipWidth || y >= clipY + clipHeight ||
                  x + imageW <= clipX   || y + imageH <= clipY)) {
                ImageResource.drawImage(g, image, x, y);
            }
            break;
        case X:
            if (!(y >= clipY + clipHeight || y + imageH <= clipY)) {
                // Align on clipX.
                int left = x;

                // Moves left by whole tile widths until clipX falls inside the tile starting at
                // left (left <= clipX < left+imageW). This keeps the tiling in phase with x. For
                // example, x=10, imageW=30, clipX=75 gives 10, 40, 70.
                if (x < clipX) {
                    while (left + imageW <= clipX) {
                        left += imageW;
                    }
                } else {
                    while (left > clipX) {
                        left -= imageW;
                    }
                }

                int right = left;
                // right becomes the first tile boundary at or beyond the clip's right edge. With
                // clipX=75 and clipWidth=50, the values are 70, 100, 130, so tiles are drawn at 70
                // and 100.
                while (right < clipX + clipWidth) {
                    right += imageW;
                }

                while (left < right) {
                    ImageResource.drawImage(g, image, left, y);
                    left += imageW;
                }
            }
            break;
        case Y:
            // Only the horizontal overlap is tested, because the vertical repetition always
            // reaches the clip.
            if (!(x >= clipX + clipWidth || x + imageW <= clipX)) {
                // Align on clipY.
                int top = y;

                // Same phase alignment as the X case, applied to clipY with the image height as
                // the step.
                if (y < clipY) {
                    while (top + imageH <= clipY) {
                        top += imageH;
                    }
                } else {
                    while (top > clipY) {
                        top -= imageH;
                    }
                }

                int bottom = top;
                while (bottom < clipY + clipHeight) {
                    bottom += imageH;
                }

                while (top < bottom) {
                    ImageResource.drawImage(g, image, x, top);
                    top += imageH;
                }
            }
            break;
        // No overlap test is needed, because tiling in both directions always covers the clip.
        // Both axes are aligned as above, then columns are drawn in the outer loop and rows in the
        // inner loop.
        case XY:
            {
                int left = x;

                if (x < clipX) {
                    while (left + imageW <= clipX) {
                        left += imageW;
                    }
                } else {
                    while (left > clipX) {
                        left -= imageW;
                    }
                }

                int right = left;
                while (right < clipX + clipWidth) {
                    right += imageW;
                }

                int top = y;

                if (y < clipY) {
                    while (top + imageH <= clipY) {
                        top += imageH;
                    }
                } else {
                    while (top > clipY) {
                        top -= imageH;
                    }
                }

                int bottom = top;
                while (bottom < clipY + clipHeight) {
                    bottom += imageH;
                }

                while (left < right) {
                    int y0 = top;

                    while (y0 < bottom) {
                        ImageResource.drawImage(g, image, left, y0);
                        y0 += imageH;
                    }

                    left += imageW;
                }
            }
            break;
        }
    }
}
