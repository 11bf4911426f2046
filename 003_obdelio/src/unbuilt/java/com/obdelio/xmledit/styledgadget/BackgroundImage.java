/*
 * Holds an image with its position and repeat mode and paints it, tiled or once, so that it covers
 * a given clip rectangle. The position is either a pixel offset or a percentage of the free space,
 * the area size minus the image size, and the image's pixel size is read once at construction.
 * Equality and hashing go by the location string, position and repeat mode, not by the Image
 * object, and instances with no location are never equal.
 */
package com.obdelio.xmledit.styledgadget;

import java.awt.Graphics;
import java.awt.Image;

public final class BackgroundImage implements Cloneable {
    public final Image image;
    
    // location of this image. Possibly null.
    public final String imageSpec;
    
    public enum Repeat { NO, X, Y, XY }
    
    /**
     * Pixel offset, or a percentage when xPercent is set; paint shows how percentages resolve.
     */
    public final int xPos;
    public final boolean xPercent;

    public final int yPos;
    public final boolean yPercent;
    
    public Repeat repeat;

    private final int imageW;
    private final int imageH;

    // ----------------------------------------------------------------------

    public BackgroundImage(
        Image image, String imageSpec, 
        int xPos, boolean xPercent, int yPos, boolean yPercent,
        Repeat repeat) {
        this.image = image;
        this.imageSpec = imageSpec;
        this.xPos = xPos;
        this.xPercent = xPercent;
        this.yPos = yPos;
        this.yPercent = yPercent;
        this.repeat = repeat;
        
        // Read once with no observer and used as the tile step in paint; image must be non-null
        // since it is dereferenced here.
        imageW = image.getWidth(null);
        imageH = image.getHeight(null);
    }

    /**
     * Combines the same fields equals compares, so equal instances hash alike; the Image itself
     * takes part in neither.
     */
    public int hashCode() {
        return (imageSpec != null ? imageSpec.hashCode() : 0) ^ 
            xPos ^ (xPercent ? 1 : 0) ^ yPos ^ (yPercent ? 1 : 0) ^ 
            repeat.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof BackgroundImage)) {
            return false;
        }

        BackgroundImage other = (BackgroundImage) obj;
        // Instances without a location are unequal even to themselves, so they never match in
        // equality-based lookups.
        if (imageSpec == null || other.imageSpec == null) {
            return false;
        }
        
        return (imageSpec.equals(other.imageSpec) &&
                xPos == other.xPos && xPercent == other.xPercent &&
                yPos == other.yPos && yPercent == other.yPercent &&
                repeat == other.repeat);
    }
    
    public String toString() {
        StringBuilder buf = new StringBuilder("BackgroundImage[");

        buf.append("image=");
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

    // ----------------------------------------------------------------------

    public void paint(Graphics g, int w, int h, 
        int clipX, int clipY, int clipW, int clipH) {
        
        // A percentage places the image in the free space, e.g. xPos 50, w 300, imageW 100 give 50
        // * 200 / 100 = 100, centred; 0 aligns left and 100 aligns right.
        int x0 = xPercent ? xPos * (w - imageW) / 100 : xPos;
        int y0 = yPercent ? yPos * (h - imageH) / 100 : yPos;
        
        int x, y;
        
        switch (repeat) {
        case XY:
            // Moves by whole tiles to the last tile start at or left of clipX, e.g. x0 10, clipX
            // 250, imageW 100 steps to 210; a start right of clipX steps back instead.
            x = x0;
            if (x0 < clipX) {
                while (x + imageW <= clipX) {
                    x += imageW;
                }
            } else {
                while (x > clipX) {
                    x -= imageW;
                }
            }
            
            // First tile boundary at or past the clip's right edge, e.g. start 210 and clip
            // 250..350 give 410, so tiles at 210 and 310 are drawn.
            int paintW = x;
            while (paintW < clipX + clipW) {
                paintW += imageW;
            }
            
            y = y0;
            if (y0 < clipY) {
                while (y + imageH <= clipY) {
                    y += imageH;
                }
            } else {
                while (y > clipY) {
                    y -= imageH;
                }
            }
            
            int paintH = y;
            while (paintH < clipY + clipH) {
                paintH += imageH;
            }

            // Draws every tile of the grid that covers the clip rectangle, row by row within each
            // column.
            for (int xx = x; xx < paintW; xx += imageW) {
                for (int yy = y; yy < paintH; yy += imageH) {
                    g.drawImage(image, xx, yy, null);
                }
            }
            break;
        case X:
            // One row at y0, drawn only when it crosses the clip vertically; the columns are found
            // as in XY.
            if (y0 < clipY + clipH && y0 + imageH > clipY) {
                x = x0;
                if (x0 < clipX) {
                    while (x + imageW <= clipX) {
                        x += imageW;
                    }
                } else {
                    while (x > clipX) {
                        x -= imageW;
                    }
                }
            
                paintW = x;
                while (paintW < clipX + clipW) {
                    paintW += imageW;
                }

                for (int xx = x; xx < paintW; xx += imageW) {
                    g.drawImage(image, xx, y0, null);
                }                
            }
            break;
        case Y:
            // One column at x0, drawn only when it crosses the clip horizontally; the rows are
            // found as in XY.
            if (x0 < clipX + clipW && x0 + imageW > clipX) {
                y = y0;
                if (y0 < clipY) {
                    while (y + imageH <= clipY) {
                        y += imageH;
                    }
                } else {
                    while (y > clipY) {
                        y -= imageH;
                    }
                }

                paintH = y;
                while (paintH < clipY + clipH) {
                    paintH += imageH;
                }

                for (int yy = y; yy < paintH; yy += imageH) {
                    g.drawImage(image, x0, yy, null);
                }                
            }
            break;
        case NO:
        default:
            if ((x0 < clipX + clipW) && (y0 < clipY + clipH) &&
                (x0 + imageW > clipX) && (y0 + imageH > clipY)) {
                // the image intersects the clip area
                g.drawImage(image, x0, y0, null);
            }
            break;
        }
    }
}
