/*
 * Static AWT helpers built around one piece of shared state, the display scaling percentage.
 * getDisplayScaling computes that value lazily on first use from a system property override, from
 * the value passed to setDisplayScaling, or by detection on macOS and Windows. The px and vpx
 * methods convert sizes with it, and hasDrawThinRectBug caches a flag derived from it. Text
 * rendering hints are read once from the desktop properties when the class loads. The remaining
 * methods cover rectangle union, image scaling and conversion, component tree walks, font family
 * lookup and color conversions; two of the color methods share a static HSB scratch array.
 */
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
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

public final class AWTUtil {
    private AWTUtil() {
    } // AWTUtil

    /**
     * True unless running on Apple's Java.
     */
    public static final boolean SET_TEXT_ANTIALIASING = !SystemUtil.IS_APPLE_JAVA;

    //-----------------------------------------------------------------------------

    // Display scaling in percent (100, 125, 150, etc.). On the Mac, a
    // Retina display is given a negative scaling (-200, -300, etc.).
    // The px methods below only scale for positive values.
    // Note: 100 means no scaling i.e.: scaling factor of 1.

    private static int displayScaling;

    /**
     * displayScaling is 0 until set, and getDisplayScaling fills it on first read. A forced value
     * from the system property wins over the argument, and an argument outside 100..400 or
     * -400..-101 triggers detection instead. Example: setDisplayScaling(-1) with nothing forced
     * stores the detected value.
     */
    public static void setDisplayScaling( int systemScaling ) {
        displayScaling = getForcedDisplayScaling();
        if( displayScaling == 0 ) {
            if( (systemScaling >= 100 && systemScaling <= 400) ||
                (systemScaling < -100 && systemScaling >= -400) ) {
                displayScaling = systemScaling;
            } else {
                // Invalid systemScaling.
                displayScaling = getSystemDisplayScaling();
            }
        }
    } // setDisplayScaling

    /**
     * Returns 0, meaning not forced, when the property is absent, not an integer or out of range.
     * Example: " 150 " gives 150 after trimming, while "-100" gives 0 because negative values must
     * be below -100.
     */
    public static int getForcedDisplayScaling() {
        int ds = 0;

        String s = System.getProperty( "XXE_DISPLAY_SCALING" );
        if( s != null ) {
            try {
                int d = Integer.parseInt( s.trim() );
                if( (d >= 100 && d <= 400) ||
                    (d < -100 && d >= -400) ) {
                    ds = d;
                }
            } catch( NumberFormatException ignored ) {
            }
        }

        return ds;
    } // getForcedDisplayScaling

    public static int getSystemDisplayScaling() {
        int ds = 100;

        // On macOS the desktop property is tried first, and a Float factor of 2.0 becomes -200.
        // Otherwise the screen device's private "scale" field is read by reflection, where an
        // Integer 2 also gives -200; any reflection failure keeps 100.
        if( SystemUtil.IS_MAC_OS ) {
            Object contentScaleFactor = 
                Toolkit.getDefaultToolkit().
                getDesktopProperty( "apple.awt.contentScaleFactor" );
            if( contentScaleFactor != null &&
                contentScaleFactor instanceof Float ) {
                // Negative scaling denotes a Retina display.
                ds = (int) ((Float) contentScaleFactor * -100);
            } else {
                GraphicsDevice device = 
                    GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getDefaultScreenDevice();
                try {
                    Field f = device.getClass().getDeclaredField( "scale" );
                    if( f != null ) {
                        f.setAccessible( true );
                        Object scale = f.get( device );
                        if( scale != null && scale instanceof Integer ) {
                            // Negative scaling denotes a Retina display.
                            ds = ((Integer) scale) * -100;
                        }
                    }
                } catch( Exception ignored ) {
                }
            }
        } else if( SystemUtil.IS_WINDOWS ) {
            // On Windows the percentage is the screen dpi relative to 96, truncated: 120 dpi gives
            // 125, 144 dpi gives 150, and 96 dpi or less keeps 100. Other systems always report
            // 100.
            int res = Toolkit.getDefaultToolkit().getScreenResolution();
            if( res > 96 ) {
                ds = (res * 100) / 96;
            }
        }

        return ds;
    } // getSystemDisplayScaling

    public static int getDisplayScaling() {
        // -1 lies outside both accepted ranges, so setDisplayScaling uses the forced or the
        // detected value.
        if( displayScaling == 0 ) {
            // fallback
            setDisplayScaling( -1 );
        }

        return displayScaling;
    } // getDisplayScaling

    //--

    public static int px( int v ) {
        // Only scalings above 100 change the size; 100 and the negative Retina values return v
        // unchanged. Integer division truncates toward zero: at 150, px(10) is 15, px(7) is 10 and
        // px(-1) is -1.
        int ds = getDisplayScaling();
        if( ds > 100 ) {
            v = (v * ds) / 100;
        }

        return v;
    } // px

    public static float px( float v ) {
        // Unlike the int version, the result is not truncated: at 125, px(10f) is 12.5.
        int ds = getDisplayScaling();
        if( ds > 100 ) {
            v = (v * ds) / 100f;
        }

        return v;
    } // px

    public static double px( double v ) {
        int ds = getDisplayScaling();
        if( ds > 100 ) {
            v = (v * ds) / 100.0;
        }

        return v;
    } // px

    public static int vpx( int v ) {
        // Converts a scaled size back: at 150, vpx(15) is 10, but vpx(10) is 6 because 1000 / 150
        // truncates, so px and vpx do not invert each other for every value.
        int ds = getDisplayScaling();
        if( ds > 100 ) {
            v = (v * 100) / ds;
        }

        return v;
    } // vpx

    /**
     * Returns the size of the specified font plus <code>delta</code> scaled
     * points: at 150, a 12pt font with delta -1 gives 11 (px(-1) is -1).
     */
    public static int pxFontSize( Font font, int delta ) {
        return font.getSize() + px( delta );
    } // pxFontSize

    public static Font pxDeriveFont( Font font, int style, int delta ) {
        // deriveFont keeps the family and replaces both the style and the size with the scaled
        // value.
        return font.deriveFont( style, (float) pxFontSize( font, delta ) );
    } // pxDeriveFont

    //--

    // drawThinRect bug: non-Apple Java with a Retina-like (negative)
    // display scaling.

    private static boolean drawThinRectBug;
    /**
     * Set before detectBugs runs, so detection happens once; the cached flag reflects the display
     * scaling at the first call, and a later setDisplayScaling does not update it.
     */
    private static boolean bugsDetected;

    private static void detectBugs() {
        drawThinRectBug = false;
        if( !SystemUtil.IS_APPLE_JAVA && AWTUtil.getDisplayScaling() < -100 ) {
            drawThinRectBug = true;
        }
    } // detectBugs

    public static boolean hasDrawThinRectBug() {
        if( !bugsDetected ) {
            bugsDetected = true;
            detectBugs();
        }
        
        return drawThinRectBug;
    } // hasDrawThinRectBug

    //-----------------------------------------------------------------------------

    private static final Object FRACTIONALMETRICS_FLAG; 
    private static final Object TEXT_ANTIALIAS_FLAG; 
    static {
        // Fractional metrics are always off, whatever the desktop hints say.
        FRACTIONALMETRICS_FLAG = 
            RenderingHints.VALUE_FRACTIONALMETRICS_OFF;
        // Use the desktop text antialiasing hint unless it is "off".
        Object textAntialias = 
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
        // When the desktop property is null, the ON default stays; any other desktop value, such
        // as a subpixel mode, is kept as given.
        Map m = (Map) Toolkit.getDefaultToolkit().
            getDesktopProperty( "awt.font.desktophints" );
        if( m != null ) {
            Object v = m.get( RenderingHints.KEY_TEXT_ANTIALIASING );
            if( v != null && v != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF ) {
                textAntialias = v;
            }
        }
        TEXT_ANTIALIAS_FLAG = textAntialias;
    } // <clinit>

    public static void setTextAntialiasing( Graphics g ) {
        // The Graphics must be a Graphics2D, or the cast throws ClassCastException; both hints
        // come from the values fixed at class load.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING,
                             TEXT_ANTIALIAS_FLAG );
        g2.setRenderingHint( RenderingHints.KEY_FRACTIONALMETRICS,
                             FRACTIONALMETRICS_FLAG );
    } // setTextAntialiasing

    //-----------------------------------------------------------------------------

    public static void setLineAntialiasing( Graphics g, boolean b ) {
        // Same Graphics2D precondition as setTextAntialiasing; this affects shape and line
        // drawing, not text.
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, b 
                             ? RenderingHints.VALUE_ANTIALIAS_ON 
                             : RenderingHints.VALUE_ANTIALIAS_OFF );
    } // setLineAntialiasing

    //-----------------------------------------------------------------------------

    public static void union( Rectangle r1, Rectangle r2 ) {
        // Rectangles with zero or negative width or height count as empty: an empty r2 leaves r1
        // unchanged, and an empty r1 becomes a copy of r2. The result is written into r1. Example:
        // (0,0,10,10) with (5,5,10,10) gives (0,0,15,15).
        if( r2.width <= 0 || r2.height <= 0 ) {
            return;
        }

        if( r1.width <= 0 || r1.height <= 0 ) {
            r1.x = r2.x;
            r1.y = r2.y;
            r1.width = r2.width;
            r1.height = r2.height;
        } else {
            int x1 = Math.min( r1.x, r2.x );
            int x2 = Math.max( r1.x + r1.width, r2.x + r2.width );
            int y1 = Math.min( r1.y, r2.y );
            int y2 = Math.max( r1.y + r1.height, r2.y + r2.height );

            r1.x = x1;
            r1.y = y1;
            r1.width = x2 - x1;
            r1.height = y2 - y1;
        }
    } // union

    //-----------------------------------------------------------------------------

    // Smooth scaling uses BICUBIC interpolation when enlarging in at least
    // one direction, BILINEAR otherwise; non-smooth scaling uses
    // NEAREST_NEIGHBOR.

    public static Image getScaledImage( Image image, 
                                        int scaledWidth, int scaledHeight,
                                        boolean smooth ) {
        int width = image.getWidth( null );
        int height = image.getHeight( null );

        // getWidth(null) and getHeight(null) return -1 for an image that is not yet loaded. Such
        // images, nonpositive target sizes and same-size requests return the input object itself.
        if( scaledWidth <= 0 || scaledHeight <= 0 ||
            width <= 0 || height <= 0 ||
            (scaledWidth == width && scaledHeight == height) ) {
            return image;
        }

        BufferedImage scaledImage = 
            new BufferedImage( scaledWidth, scaledHeight, 
                               BufferedImage.TYPE_INT_ARGB );

        double sx = ((double) scaledWidth) / ((double) width);
        double sy = ((double) scaledHeight) / ((double) height);

        AffineTransform transform = AffineTransform.getScaleInstance( sx, sy );
        Graphics2D g2 = scaledImage.createGraphics();
        try {
            Object interpolation;
            if( smooth ) {
                // Example: 100x50 scaled to 200x25 gives sx 2 and sy 0.5, so BICUBIC is used;
                // 100x50 scaled to 50x25 gives BILINEAR.
                if( sx >= 1.0 || sy >= 1.0 ) {
                    interpolation = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
                } else {
                    interpolation = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                }
            } else {
                interpolation = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
            }
            g2.setRenderingHint( RenderingHints.KEY_INTERPOLATION,
                                 interpolation );

            if( image instanceof RenderedImage ) {
                g2.drawRenderedImage( (RenderedImage) image, transform );
            } else {
                g2.drawImage( image, transform, null );
            }
        } finally {
            // Disposing in finally releases the graphics context even when drawing throws.
            g2.dispose();
        }

        return scaledImage;
    } // getScaledImage

    //-----------------------------------------------------------------------------

    public static BufferedImage toBufferedImage( Image image ) {
        return toBufferedImage( image, BufferedImage.TYPE_INT_ARGB );
    } // toBufferedImage

    public static BufferedImage toBufferedImage( Image image, int type ) {
        // The image must be loaded: otherwise the sizes are -1, and BufferedImage rejects
        // nonpositive sizes with an IllegalArgumentException.
        int width = image.getWidth( null );
        int height = image.getHeight( null );

        BufferedImage bufferedImage = 
            new BufferedImage( width, height, type );

        Graphics g = bufferedImage.createGraphics();
        try {
            // Fill with white if image is opaque.
            int transparency = 
                bufferedImage.getColorModel().getTransparency();
            // In an opaque type such as TYPE_INT_RGB, transparent source pixels would show the
            // initial black, so the buffer is painted white first; the default ARGB type skips the
            // fill.
            if( transparency == BufferedImage.OPAQUE ) {
                g.setColor( Color.WHITE );
                g.fillRect( 0, 0, width, height );
            }
            g.drawImage( image, 0, 0, null );
        } finally {
            g.dispose();
        }

        return bufferedImage;
    } // toBufferedImage

    //-----------------------------------------------------------------------------

    public static void setFocusable( Component comp, boolean focusable ) {
        // Applies the flag to the component and then, depth first, to every descendant in its
        // Container tree.
        comp.setFocusable( focusable );

        if( comp instanceof Container ) {
            Container container = (Container) comp;
            int count = container.getComponentCount();
            for( int i = 0; i < count; ++i ) {
                Component sub = container.getComponent( i );
                setFocusable( sub, focusable );
            }
        }
    } // setFocusable

    /**
     * Returns the (nearest ancestor) Frame to which the specified component
     * belongs or null if the specified component is not attached or deeply
     * attached to a Frame.
     */
    public static Frame getFrame( Component component ) {
        for( Component c = component; c != null; c = c.getParent() ) {
            if( c instanceof Frame ) {
                return (Frame) c;
            }
        }

        return null;
    } // getFrame

    /**
     * Returns the (Window) owner of the specified component: the component
     * itself when it is a Window, else its nearest Window ancestor.
     */
    public static Window getDialogOwner( Component component ) {
        for( Component c = component; c != null; c = c.getParent() ) {
            if( c instanceof Window ) {
                return (Window) c;
            }
        }

        return null;
    } // getDialogOwner

    /**
     * Returns an appropriate owner for a dialog containing the specified
     * component: the nearest enclosing Applet, showing Dialog or Frame.
     */
    public static Component getDialogAnchor( Component component ) {
        // For a Window, getParent returns its owner, so a hidden Dialog is skipped and the walk
        // goes on to the window that owns it.
        for( Component c = component; c != null; c = c.getParent() ) {
            if( c instanceof Applet ||
                ( c instanceof Dialog && ( (Dialog) c ).isShowing() ) ||
                c instanceof Frame ) {
                return c;
            }
        }

        return null;
    } // getDialogAnchor

    //-----------------------------------------------------------------------------
    // fonts

    public static final String[] GENERIC_FONT_FAMILIES = { 
        "Monospaced", "SansSerif", "Serif"
    };

    private static String[] fontFamilies;

    public static String[] getFontFamilies() {
        // The sorted list is computed once and cached. Callers get the cached array itself, so
        // changing its elements changes what later calls return. Any exception during lookup
        // caches the three generic families instead.
        if( fontFamilies == null ) {
            try {
                fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().
                    getAvailableFontFamilyNames();
                if( fontFamilies.length > 1 ) {
                    Arrays.sort( fontFamilies );
                }
            } catch( Exception ignored ) {
                fontFamilies = GENERIC_FONT_FAMILIES;
            }
        }

        return fontFamilies;
    } // getFontFamilies

    //-----------------------------------------------------------------------------

    public static String toHexString( Color color ) {
        // Each channel is written as two uppercase hex digits with a leading zero where needed:
        // Color(10, 200, 5) gives "#0AC805". Alpha is not written.
        StringBuilder buf = new StringBuilder();
        buf.append( '#' );
        String hex;
        hex = Integer.toHexString( color.getRed() ).toUpperCase();
        if( hex.length() < 2 ) {
            buf.append( '0' );
        }
        buf.append( hex );
        hex = Integer.toHexString( color.getGreen() ).toUpperCase();
        if( hex.length() < 2 ) {
            buf.append( '0' );
        }
        buf.append( hex );
        hex = Integer.toHexString( color.getBlue() ).toUpperCase();
        if( hex.length() < 2 ) {
            buf.append( '0' );
        }
        buf.append( hex );

        return buf.toString();
    } // toHexString

    /**
     * Inverse of toHexString: parses "#RRGGBB" or the short form "#RGB"
     * (each digit doubled). Returns null for anything else.
     */
    public static Color fromHexString( String s ) {
        s = s.trim();
        if( !s.startsWith( "#" ) ) {
            return null;
        }
        String hex = s.substring( 1 );
        // The short form doubles each digit: "#abc" becomes "aabbcc", that is red 170, green 187
        // and blue 204.
        if( hex.length() == 3 ) {
            hex = new String( new char[] {
                hex.charAt( 0 ), hex.charAt( 0 ), hex.charAt( 1 ), hex.charAt( 1 ),
                hex.charAt( 2 ), hex.charAt( 2 ) } );
        }
        if( hex.length() != 6 ) {
            return null;
        }
        try {
            // Color(int) reads only the red, green and blue bits, so the result is opaque; non-hex
            // digits make parseInt throw, which yields null.
            return new Color( Integer.parseInt( hex, 16 ) );
        } catch( NumberFormatException ignored ) {
            return null;
        }
    } // fromHexString

    //-----------------------------------------------------------------------------

    private static final float[] HSB = new float[ 3 ]; 
    /**
     * Fills the static HSB array, which convertToGray also uses, instead of allocating an array
     * per call.
     */
    public static Color changeBrightness( Color rgb, float dbrightness ) {
        Color.RGBtoHSB( rgb.getRed(), rgb.getGreen(), rgb.getBlue(), HSB );

        // Only the brightness changes and it is clamped to 0..1, while hue and saturation are
        // kept. Example: 0.5 plus 0.05 becomes 0.55, while 0.98 plus 0.05 is capped at 1.
        HSB[ 2 ] += dbrightness;
        if( HSB[ 2 ] < 0 ) {
            HSB[ 2 ] = 0;
        } else if( HSB[ 2 ] > 1 ) {
            HSB[ 2 ] = 1;
        }

        return Color.getHSBColor( HSB[ 0 ], HSB[ 1 ], HSB[ 2 ] );
    } // changeBrightness

    /**
     * Returns the specified color with the given hue (in degrees) and
     * saturation. The brightness is added to the color's own brightness
     * (clamped to 0..1) when <code>relativeBrightness</code> is true, and
     * replaces it otherwise.
     */
    public static Color editHSB( Color rgb, int hue, float saturation, 
                                 float brightness, boolean relativeBrightness ) {
        // Passing null makes RGBtoHSB allocate a new array. Hue is converted from degrees to the
        // 0..1 scale, so 180 becomes 0.5. Example: relative brightness -0.2 on a color with
        // brightness 0.1 clamps to 0.
        float[] hsb = Color.RGBtoHSB( rgb.getRed(), rgb.getGreen(), rgb.getBlue(), null );

        float b = relativeBrightness ? hsb[ 2 ] + brightness : brightness;
        b = Math.max( 0, Math.min( 1, b ) );

        return Color.getHSBColor( hue / 360f, saturation, b );
    } // editHSB

    /**
     * Same as {@link RandomColor#getRandomBackground}.
     */
    public static Color getRandomBackground() {
        return RandomColor.getRandomBackground();
    } // getRandomBackground

    public static Color toHighlightColor( Color rgb ) {
        // Highlight and shadow move brightness by 0.05 up or down, and the border color darkens it
        // by 0.15. Because of the clamping, white gives back white as its highlight and black
        // gives back black as its shadow.
        return changeBrightness( rgb, 0.05f );
    } // toHighlightColor

    public static Color toShadowColor( Color rgb ) {
        return changeBrightness( rgb, -0.05f );
    } // toShadowColor

    public static Color toBorderColor( Color rgb ) {
        return changeBrightness( rgb, -0.15f );
    } // toBorderColor

    //-----------------------------------------------------------------------------

    // Gray level is the HSB brightness of the color, optionally shifted.

    public static Color convertToGray( Color color, float luminance ) {
        // HSB brightness is the largest of the red, green and blue components divided by 255, so
        // pure red and white give the same gray level. Example: Color(100, 50, 0) has brightness
        // about 0.39 and, with luminance 0, becomes the gray (100, 100, 100).
        Color.RGBtoHSB( color.getRed(), color.getGreen(), color.getBlue(), HSB );

        float luma = HSB[ 2 ];
        // A zero luminance skips the shift; otherwise the shifted level is clamped to 0..1.
        if( luminance != 0 ) {
            luma += luminance;
            if( luma < 0 ) {
                luma = 0;
            } else if( luma > 1 ) {
                luma = 1;
            }
        }

        // Zero hue and zero saturation give equal red, green and blue values.
        return Color.getHSBColor( 0, 0, luma );
    } // convertToGray
}
