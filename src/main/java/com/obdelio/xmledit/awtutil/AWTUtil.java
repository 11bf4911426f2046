package com.obdelio.xmledit.awtutil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * <p>
 * A few utility methods dealing with AWT.
 */
public class AWTUtil {

    /**
     * Returns the Frame which contains the specified Component.
     *
     * @param component the Component.
     * @return the parent's <code>Frame</code>;
     * <code>null</code> if this Component has no parent.
     */
    static public final Frame getFrame(Component component) {
        // Walks up the parent chain and includes the component itself, so a Frame passed in is
        // returned as is.
        while (component != null) {
            if (component instanceof Frame) {
                return (Frame) component;
            } else {
                component = component.getParent();
            }
        }

        return null;
    }

    /**
     * Returns the nearest Dialog or Frame containing the specified Component;
     * <code>null</code> if there is none.
     */
    static public final Window getDialogParent(Component component) {
        // Whichever Dialog or Frame is met first going up wins, and the component itself counts.
        while (component != null) {
            if (component instanceof Dialog
             || component instanceof Frame) {
                return (Window) component;
            } else {
                component = component.getParent();
            }
        }

        return null;
    }

    /**
     * Changes the first rectangle to the minimal area rectangle enclosing
     * the two source rectangles. If a source rectangle has a negative or zero
     * width or height, it is simply ignored. If both rectangles have a
     * negative or zero width or height, the first rectangle is unchanged.
     */
    static public final void union(Rectangle target, Rectangle source) {
        // An empty source never changes the target, even when the target is empty too.
        if ((source.width <= 0) || (source.height <= 0)) {
            return;
        }
        // An empty target takes the source bounds outright, so its old position never stretches
        // the result.
        if ((target.width <= 0) || (target.height <= 0)) {
            target.x = source.x;
            target.y = source.y;
            target.width = source.width;
            target.height = source.height;
            return;
        }

        // Example: target (0,0,10,10) and source (5,5,10,10) give (0,0,15,15).
        int x1 = Math.min(target.x, source.x);
        int x2 = Math.max(target.x + target.width, source.x + source.width);
        int y1 = Math.min(target.y, source.y);
        int y2 = Math.max(target.y + target.height, source.y + source.height);

        target.x = x1;
        target.y = y1;
        target.width = x2 - x1;
        target.height = y2 - y1;
    }

    /**
     * Creates and returns a new Image whose dimensions are 
     * <code>newWidth</code> and <code>newHeight</code>.
     * The image content is scaled from the content of the specified image.
     * The quality of the rendering of the image can be
     * influenced by setting <code>smooth</code>.
     */
    static public final Image getScaledImage(Image image, 
                    int newWidth, int newHeight, 
                    boolean smooth) {

        // Image.getWidth and getHeight return -1 while the size is not yet known, and then the
        // image is returned unscaled.
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        // The same image object is returned, not a copy, when no scaling is needed or possible.
        if (newWidth <= 0 || newHeight <= 0 
                || imageWidth <= 0 || imageHeight <= 0
                || (newWidth == imageWidth && newHeight == imageHeight)) {
            return image;
        }

        // ARGB keeps any transparency of the source image.
        BufferedImage target = new BufferedImage(
                newWidth, newHeight, BufferedImage.TYPE_INT_ARGB);

        // The double casts avoid integer division. For example, scaling 32x16 to 16x16 gives
        // factors 0.5 and 1.0.
        AffineTransform transform = AffineTransform.getScaleInstance(
                        (double)newWidth/imageWidth,
                        (double)newHeight/imageHeight);

        Graphics2D g2 = target.createGraphics();
        try {
            if (smooth) {
                g2.setRenderingHint(
                                RenderingHints.KEY_RENDERING, 
                                RenderingHints.VALUE_RENDER_QUALITY);
            } else {
                g2.setRenderingHint(
                                RenderingHints.KEY_RENDERING, 
                                RenderingHints.VALUE_RENDER_SPEED);
            }

            if (image instanceof RenderedImage) {
                g2.drawRenderedImage((RenderedImage)image, transform);
            } else {
                g2.drawImage(image, transform, null);
            }
        } finally {
            // Runs in finally so the graphics context is released even when drawing throws.
            g2.dispose();
        }

        return target;
    }
}
