/*
 * Static AWT helpers: rectangle union, image scaling, recursive focus settings, parent-chain
 * searches for dialog owners and anchors, and a cached font-family list. It also has color helpers
 * (hex text, HSB brightness shifts, gray conversion, golden-ratio hue sequences), tiled drawing
 * and custom cursor creation from image resources. changeBrightness and convertToGray share the
 * HSB scratch array. getRandomColor keeps its hue between calls in randomHue, which is also its
 * lock.
 */
package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

public final class AWTUtil {
    private AWTUtil() {}

    /**
     * Any value of the XXE_NO_TEXT_ANTIALIASING property turns this off, and it is always off on
     * Mac OS. The field is not final, so it can be changed at run time.
     */
    public static boolean SET_TEXT_ANTIALIASING = (!SystemUtil.IS_MAC_OS &&
                                                   System.getProperty("XXE_NO_TEXT_ANTIALIASING") == null);

    // ---

    public static void union(Rectangle r1, Rectangle r2) {
        // Grows r1 in place to the bounding box of both rectangles. A zero or negative-size r2
        // leaves r1 unchanged.
        if (r2.width <= 0 || r2.height <= 0) {
            return;
        }
        // An empty r1 is overwritten with r2, so its old position cannot stretch the union.
        if (r1.width <= 0 || r1.height <= 0) {
            r1.x = r2.x;
            r1.y = r2.y;
            r1.width = r2.width;
            r1.height = r2.height;
            return;
        }

        // Example: r1 (0,0,10,10) and r2 (5,5,10,10) give x1=0 and x2=15, so r1 becomes
        // (0,0,15,15).
        int x1 = Math.min(r1.x, r2.x);
        int x2 = Math.max(r1.x + r1.width, r2.x + r2.width);
        int y1 = Math.min(r1.y, r2.y);
        int y2 = Math.max(r1.y + r1.height, r2.y + r2.height);

        r1.x = x1;
        r1.y = y1;
        r1.width = x2 - x1;
        r1.height = y2 - y1;
    }

    // ---

    public static Image getScaledImage(Image image, int w, int h, boolean smoothly) {
        // Image.getWidth/getHeight return -1 while the size is still unknown, which sends the call
        // to the early return below.
        int wi = image.getWidth(null);
        int hi = image.getHeight(null);

        // In these cases the same Image object is returned, not a copy.
        if (w <= 0 || h <= 0 || wi <= 0 || hi <= 0 ||
            (w == wi && h == hi)) {
            return image;
        }

        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Example: 100x50 scaled to 200x25 gives factors 2.0 and 0.5.
        AffineTransform t = AffineTransform.getScaleInstance((double) w / (double) wi,
                                                             (double) h / (double) hi);

        // Draw.
        Graphics2D g2 = bi.createGraphics();
        try {
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
			        (smoothly ?
			         RenderingHints.VALUE_INTERPOLATION_BICUBIC :
                                 RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR));
            // A BufferedImage is a RenderedImage, so it takes this branch.
            if (image instanceof RenderedImage) {
                g2.drawRenderedImage((RenderedImage) image, t);
            } else {
                g2.drawImage(image, t, null);
            }
        } finally {
            // Disposing in finally releases the graphics context even if drawing throws.
            g2.dispose();
        }

        return bi;
    }

    // ---

    public static void setFocusable(Component comp, boolean focusable) {
        // Applies the flag to comp and then, depth first, to every descendant.
        comp.setFocusable(focusable);

        if (comp instanceof Container) {
            Container parent = (Container) comp;
            int len = parent.getComponentCount();
            for (int i = 0; i < len; ++i) {
                setFocusable(parent.getComponent(i), focusable);
            }
        }
    }

    // ---

    // May return null.
    public static Frame getFrame(Component comp) {
        // Walks up from comp itself. The result is null if no ancestor is a Frame.
        Component parent = comp;
        Frame frame = null;
        while (parent != null) {
            if (parent instanceof Frame) {
                frame = (Frame) parent;
                break;
            }
            parent = parent.getParent();
        }
        return frame;
    }

    // May return null.
    public static Window getDialogOwner(Component comp) {
        Component parent = comp;
        Window parentWindow = null;
        while (parent != null) {
            // Stops at the nearest Dialog or Frame. A plain Window is passed over.
            if (parent instanceof Dialog || parent instanceof Frame) {
                parentWindow = (Window) parent;
                break;
            }
            parent = parent.getParent();
        }
        return parentWindow;
    }

    // May return null.
    public static Component getDialogAnchor(Component comp) {
        Component parent = comp;
        Component anchor = null;
        PARENT_SEARCH:
        while (parent != null) {
            // A hidden Dialog is skipped, so the search goes on past it. Alert uses the result as
            // the parent of its option panes.
            if (parent instanceof Applet ||
                (parent instanceof Dialog && ((Dialog) parent).isShowing()) ||
                parent instanceof Frame) {
                anchor = parent;
                break PARENT_SEARCH;
            }
            parent = parent.getParent();
        }
        return anchor;
    }

    // ---

    private static final String[] FONT_FAMILIES =
        {"Serif", "SansSerif", "Monospaced"};
    /**
     * Filled on the first getFontFamilies call. Later calls return this same array.
     */
    private static String[] fontFamilies = null;

    // Falls back to the logical font families if the lookup fails.
    public static String[] getFontFamilies() {
        if (fontFamilies == null) {
            try {
                fontFamilies =
                    GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getAvailableFontFamilyNames();
            } catch (Exception ex) {
                // After a failure the three logical families are cached, so the lookup is not
                // retried.
                fontFamilies = FONT_FAMILIES;
            }
        }
        return fontFamilies;
    }

    // ---

    public static String toHexString(Color color) {
        // Builds "#RRGGBB" in uppercase with each channel padded to two digits, and ignores alpha.
        // For example, Color(10,255,0) gives "#0AFF00".
        StringBuilder buf = new StringBuilder();

        buf.append('#');

        String rgb = Integer.toHexString(color.getRed()).toUpperCase();
        if (rgb.length() < 2) {
            buf.append('0');
        }
        buf.append(rgb);

        rgb = Integer.toHexString(color.getGreen()).toUpperCase();
        if (rgb.length() < 2) {
            buf.append('0');
        }
        buf.append(rgb);

        rgb = Integer.toHexString(color.getBlue()).toUpperCase();
        if (rgb.length() < 2) {
            buf.append('0');
        }
        buf.append(rgb);

        return buf.toString();
    }

    // ---

    public static void drawPattern(Graphics g,
                                   Image i, int iWidth, int iHeight,
                                   int x, int y, int w, int h) {
        // Tiles the image from its top-left corner across the w-by-h area at (x,y). Edge tiles are
        // clipped: w=40 with iWidth=16 gives dx 0, 16, 32 with e 16, 16, 8. iWidth and iHeight
        // must be positive, or the loops never advance.
        for (int dy = 0; dy < h; dy += iHeight) {
            int d = Math.min(iHeight, h - dy);

            for (int dx = 0; dx < w; dx += iWidth) {
                int e = Math.min(iWidth, w - dx);

                g.drawImage(i, x + dx, y + dy, x + dx + e, y + dy + d, 
                            0, 0, e, d, null);
            }
        }
    }

    // ---

    private static float[] HSB = new float[3];

    public static Color changeBrightness(Color color, float brightness) {
        // Writes into the shared HSB array, which every call to this method or convertToGray
        // overwrites. Alpha is dropped because getHSBColor returns an opaque color.
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), HSB);

        // brightness in [0.0:1.0]
        HSB[2] += brightness;
        // The brightness delta is clamped to [0,1]. For example, 0.95 + 0.15 gives 1.0.
        if (HSB[2] < 0.0f) {
            HSB[2] = 0.0f;
        } else if (HSB[2] > 1.0f) {
            HSB[2] = 1.0f;
        }

        // Hue and saturation keep their original values; only brightness moves.
        color = Color.getHSBColor(HSB[0], HSB[1], HSB[2]);
        return color;
    }

    static Color toHighlightColor(Color color) {
        // Brightness up by 0.05.
        return changeBrightness(color, 0.05f);
    }

    static Color toShadowColor(Color color) {
        // Brightness down by 0.05.
        return changeBrightness(color, -0.05f);
    }

    static Color toBorderColor(Color color) {
        // Brightness down by 0.15, more than the shadow.
        return changeBrightness(color, -0.15f);
    }

    // Does not change color in any way. Only converts it to gray.
    // Except if brightness != 0.0f. In this case, brightness delta is
    // added to brightess.
    public static Color convertToGray(Color color, float brightness) {
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), HSB);

        // HSB brightness is the largest of R, G and B over 255, not luminance. Pure red (255,0,0)
        // therefore gives 1.0, which is white.
        float gray = HSB[2];
        if (brightness != 0.0f) {
            // brightness in [0.0:1.0]
            gray += brightness;
            if (gray < 0.0f) {
                gray = 0.0f;
            } else if (gray > 1.0f) {
                gray = 1.0f;
            }
        }

        // Zero hue and saturation give equal R, G and B, an opaque gray.
        Color grayColor = Color.getHSBColor(0.0f, 0.0f, gray);
        return grayColor;
    }

    // ---

    public static Color getRandomBackground() {
        // Low saturation and near-full brightness give pale colors.
        Color color = getRandomColor(0.075f, 0.99f);
        return color;
    }

    // Phi = (Math.sqrt(5.0) + 1.0) / 2.0; this is Phi - 1.
    private static final double GOLDEN_RATIO_CONJUGATE = 0.618033988749895;

    /**
     * The one-element array holds the last hue and also serves as the lock. A value of -1 means no
     * hue has been seeded yet.
     */
    private static double[] randomHue = { -1.0 };

    public static Color getRandomColor(float saturation, float brightness) {
        Color color;

        synchronized (randomHue) {
            double hue = randomHue[0];
            if (hue < 0.0) { // Init.
                hue = Math.random();
            }
            // Go to next hue in golden-ratio steps.
            hue = (hue + GOLDEN_RATIO_CONJUGATE) % 1.0;
            // Stepping by about 0.618 modulo 1 spreads successive hues apart. For example, 0.5
            // becomes 0.118, then 0.736.
            randomHue[0] = hue;

            // saturation in [0.0:1.0[
            if (saturation < 0.0f) {
                saturation = 0.0f;
            } else if (saturation >= 1.0f) {
                saturation = 0.999f;
            }
            // brightness in [0.0:1.0[
            if (brightness < 0.0f) {
                brightness = 0.0f;
            } else if (brightness >= 1.0f) {
                brightness = 0.999f;
            }
            // Saturation and brightness were clamped to [0, 0.999] above, so an argument of 1.0
            // becomes 0.999.
            color = Color.getHSBColor((float) hue, saturation, brightness);
        }

        return color;
    }

    // ---

    static final Cursor createCursor(Toolkit toolKit,
                                     int cursorWidth, int cursorHeight,
                                     String cursorName,
                                     int hotSpotX, int hotSpotY,
                                     String tooltip,
                                     int defaultCursorType) {
        // An exact 16x16 request uses the resource image as it is. Larger sizes center the 16x16
        // image on a bigger canvas and shift the hot spot to match. Smaller sizes, or a missing
        // resource, fall back to the predefined cursor of defaultCursorType.
        Image i = null;
        Point p = null;

        if (cursorWidth == 16 && cursorHeight == 16) {
            i = ImageResource.get(AWTUtil.class, cursorName);
            if (i != null) {
                p = new Point(hotSpotX, hotSpotY);
            }
        } else if (cursorWidth >= 16 && cursorHeight >= 16) {
            // image with transparent background and 16x16 cursor in the middle.

            Image ii = ImageResource.get(AWTUtil.class, cursorName);
            if (ii != null) {
                // Example: a 32x32 cursor gives dx=dy=8, so hot spot (3,3) becomes (11,11).
                int dx = (cursorWidth - 16) / 2;
                int dy = (cursorHeight - 16) / 2;

                // A new TYPE_INT_ARGB image starts fully transparent, so only the drawn icon
                // shows.
                i = new BufferedImage(cursorWidth, cursorHeight,
                                      BufferedImage.TYPE_INT_ARGB);
                Graphics g = i.getGraphics();
                g.drawImage(ii, dx, dy, null);
                g.dispose();

                p = new Point(hotSpotX + dx, hotSpotY + dy);
            }
        }

        Cursor cursor;

        if (i != null) {
            // p is set on every path that sets i, so it is never null here.
            cursor = toolKit.createCustomCursor(i, p, tooltip);
        } else {
            cursor = Cursor.getPredefinedCursor(defaultCursorType);
        }

        return cursor;
    }
}
