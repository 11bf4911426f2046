package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.util.Arrays;

public final class AWTUtil {
    private AWTUtil() {}

    /**
     * True unless running on Apple's Java.
     */
    public static final boolean SET_TEXT_ANTIALIASING = !SystemUtil.IS_APPLE_JAVA;
    
    //------------------------------------------------------------------------
    // Rectangle

    public static void union(Rectangle r1, Rectangle r2) {
        // A rectangle with zero or negative width or height counts as empty, so it adds nothing to
        // the union.
        if (r2.width <= 0 || r2.height <= 0) {
            // We do not modify r1.
        } else if (r1.width <= 0 || r1.height <= 0) {
            // An empty r1 is simply replaced by r2, so its old position does not stretch the
            // result.
            r1.x = r2.x;
            r1.y = r2.y;
            r1.width  = r2.width;
            r1.height = r2.height;
        } else {
            int xMin = Math.min(r1.x, r2.x);
            // Right and bottom edges are computed as x+width and y+height. For example,
            // (0,0,10,10) and (5,5,10,10) give (0,0,15,15).
            int xMax = Math.max(r1.x + r1.width, r2.x + r2.width);

            int yMin = Math.min(r1.y, r2.y);
            int yMax = Math.max(r1.y + r1.height, r2.y + r2.height);

            r1.x = xMin;
            r1.y = yMin;
            r1.width  = xMax - xMin;
            r1.height = yMax - yMin;
        }
    }

    //------------------------------------------------------------------------
    // Scaling Image

    /**
     * Returns a scaled version of the specified image.
     *
     * @param image an image.
     * @param width target width.
     * @param height target height.
     * @param smooth performs smoothing (bicubic interpolation) if true.
     * Returns a BufferedImage if the image is scaled.
     */
    public static Image getScaledImage(Image image,
                                       int width, int height,
                                       boolean smooth) {

        int imageWidth  = image.getWidth(null);
        int imageHeight = image.getHeight(null);

        // The original image is returned unchanged for a non-positive target size, an unknown
        // source size (-1 while still loading), or the same size.
        if (width <= 0 || height <= 0 ||
            imageWidth <= 0 || imageHeight <= 0 ||
            (width == imageWidth && height == imageHeight)) {

            return image;
        }

        BufferedImage scaledImage = new BufferedImage(
            width, height, BufferedImage.TYPE_INT_ARGB);

        // Scale factors are target over source per axis. For example, 100x50 to 50x50 gives 0.5
        // horizontally and 1.0 vertically.
        AffineTransform xform = AffineTransform.getScaleInstance(
            ((double) width)/((double) imageWidth),
            ((double) height)/((double) imageHeight));

        // The graphics context is disposed in finally so it is released even if drawing throws.
        Graphics2D g2 = scaledImage.createGraphics();
        try {
            g2.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                (smooth ?
                 RenderingHints.VALUE_INTERPOLATION_BICUBIC :
                 RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR));

            if (image instanceof RenderedImage) {
                g2.drawRenderedImage((RenderedImage) image, xform);
            } else {
                g2.drawImage(image, xform, null);
            }
        } finally {
            g2.dispose();
        }

        return scaledImage;
    }

    //------------------------------------------------------------------------
    // toBufferedImage()

    /**
     * Returns the specified (Rendered)Image instance as a BufferedImage
     * having a TYPE_INT_ARGB type.
     */
    public static BufferedImage toBufferedImage(Image image) {
        return toBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Returns the specified (Rendered)Image instance as a BufferedImage
     * having the specified type.
     */
    public static BufferedImage toBufferedImage(Image image, int type) {
        // Sizes are read with a null observer, so an image still loading may report -1, and the
        // BufferedImage constructor then throws.
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        BufferedImage bufferedImage =
            new BufferedImage(width, height, type);

        Graphics2D g2 = bufferedImage.createGraphics();
        try {
            // Set background color to white if the resulting image is not
            // transparent.
            if (bufferedImage.getColorModel().getTransparency() ==
                Transparency.OPAQUE) {
                g2.setColor(Color.WHITE);
                g2.fillRect(0, 0, width, height);
            }

            g2.drawImage(image, 0, 0, null);
        } finally {
            g2.dispose();
        }

        return bufferedImage;
    }

    //------------------------------------------------------------------------
    // Focusability

    /**
     * Sets if the specified component and all its child (if any) components
     * should be focusable or not.

     * @see Component#setFocusable(boolean)
     */
    public static void setFocusable(Component component, boolean focusable) {
        // Applied recursively to every descendant Container, not only to direct children.
        component.setFocusable(focusable);

        if (component instanceof Container) {
            Container container = (Container) component;

            int n = container.getComponentCount();
            for (int i = 0; i < n; ++i) {
                setFocusable(container.getComponent(i), focusable);
            }
        }
    }

    //------------------------------------------------------------------------

    /**
     * Returns the (nearest ancestor) Frame to which the specified component
     * belongs or null if the specified component is not attached or deeply
     * attached to a Frame.
     */
    public static Frame getFrame(Component component) {
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof Frame)
                return (Frame) c;
        }

        return null;
    }

    /**
     * Returns the (Window) owner of the specified component.
     */
    public static Window getDialogOwner(Component component) {
        // The component itself is returned when it is a Window.
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof Window)
                return (Window) c;
        }

        return null;
    }

    /**
     * Returns an appropriate owner (Component) for a dialog containing the
     * specified ancestor component.
     *
     * A dialog can be attached either to an Applet or to another Dialog or to
     * a Frame.
     */
    public static Component getDialogAnchor(Component component) {
        // A Dialog qualifies only while showing, so a hidden dialog is skipped in favour of an
        // outer Frame or Applet.
        for (Component c = component; c != null; c = c.getParent()) {
            if (c instanceof Applet ||
                (c instanceof Dialog && ((Dialog) c).isShowing()) ||
                c instanceof Frame) {
                return c;
            }
        }

        return null;
    }

    //------------------------------------------------------------------------
    // Font Family

    public static final String[] GENERIC_FONT_FAMILIES = {
        Font.MONOSPACED,
        Font.SANS_SERIF,
        Font.SERIF
    };

    /**
     * Returns the names of the font families available in the local
     * environment.
     *
     * <p>Unlike GraphicsEnvironment.getAvailableFontFamilyNames(),
     * this method never throws HeadlessException. If running in a headless
     * AWT environment, it simply returns the 3 generic font family names
     * defined by the Java Platform, namely "Monospaced", "SansSerif" and
     * "Serif".
     */
    public static String[] getFontFamilies() {
        // Computed once and cached. The array returned is shared, so callers must not modify it.
        if (fontFamilies == null) {
            try {
                GraphicsEnvironment environment = 
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
                fontFamilies = environment.getAvailableFontFamilyNames();
                // On failure, the generic families array is cached, and those three names are
                // already in sorted order.
                if (fontFamilies.length > 1)
                    Arrays.sort(fontFamilies);
            } catch (Exception e) {
                // HeadlessException
                fontFamilies = GENERIC_FONT_FAMILIES;
            }
        }

        return fontFamilies;
    }

    private static String[] fontFamilies;

    //------------------------------------------------------------------------

    /**
     * Returns "#RRGGBB" (a hexadecimal color in CSS/SVG notation) which
     * represents the specified Color.
     */
    public static String toHexString(Color color) {
        StringBuilder buf = new StringBuilder();

        buf.append('#');

        // Each channel is padded to two hex digits. For example, red 10 gives "0A", and
        // Color(10,200,255) gives "#0AC8FF".
        String s = Integer.toHexString(color.getRed()).toUpperCase();
        if (s.length() < 2)
            buf.append('0');
        buf.append(s);

        s = Integer.toHexString(color.getGreen()).toUpperCase();
        if (s.length() < 2)
            buf.append('0');
        buf.append(s);

        s = Integer.toHexString(color.getBlue()).toUpperCase();
        if (s.length() < 2)
            buf.append('0');
        buf.append(s);

        return buf.toString();
    }

    //------------------------------------------------------------------------

    /**
     * Draws an image containing a pattern using Graphics.drawImage().
     *
     * @param g the graphics context used for drawing.
     * @param img the image containing the pattern.
     * @param imgWidth the width of a pattern tile.
     * @param imgHeight the height of a pattern tile.
     * @param x the x-coordinate of the top-left angle of the destination
     * pattern.
     * @param y the y-coordinate of the top-left angle of the destination
     * pattern.
     * @param w the width of the destination pattern.
     * @param h the height of the destination pattern.
     */
    public static void drawPattern(Graphics g, Image img,
                                   int imgWidth, int imgHeight,
                                   int x, int y, int w, int h) {
        // Tiles from the top-left corner; the last row and column are clipped to the remaining
        // size. For example, w=25 with imgWidth=10 gives widths 10, 10 and 5.
        for (int yy = 0; yy < h; yy += imgHeight) {
            int heightClipped = Math.min(imgHeight, h - yy);

            for (int xx = 0; xx < w; xx += imgWidth) {
                int widthClipped = Math.min(imgWidth, w - xx);

                g.drawImage(img,
                            x+xx, y+yy, x+xx+widthClipped, y+yy+heightClipped,
                            0, 0, widthClipped, heightClipped, null);
            }
        }
    }

    //------------------------------------------------------------------------

    private static float[] HSB = new float[3];

    public static Color changeBrightness(Color color, float brightnessDelta) {
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), HSB);
        // Brightness is clamped to 0..1; hue and saturation are kept.
        HSB[2] += brightnessDelta;
        if (HSB[2] < 0.0f)
            HSB[2] = 0.0f;
        else if (HSB[2] > 1.0f)
            HSB[2] = 1.0f;

        return Color.getHSBColor(HSB[0], HSB[1], HSB[2]);
    }

    static Color toHighlightColor(Color color) {
        return changeBrightness(color, 0.05f);
    }

    static Color toShadowColor(Color color) {
        return changeBrightness(color, -0.05f);
    }

    static Color toBorderColor(Color color) {
        return changeBrightness(color, -0.15f);
    }

    /**
     * Zero hue and saturation give a gray of the color's own brightness, shifted by
     * brightnessDelta and clamped to 0..1.
     */
    public static Color convertToGray(Color color, float brightnessDelta) {
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), HSB);

        float brightness = HSB[2];
        if (brightnessDelta != 0.0f) {
            brightness += brightnessDelta;
            if (brightness < 0.0f)
                brightness = 0.0f;
            else if (brightness > 1.0f)
                brightness = 1.0f;
        }

        return Color.getHSBColor(0.0f, 0.0f, brightness);
    }
}
