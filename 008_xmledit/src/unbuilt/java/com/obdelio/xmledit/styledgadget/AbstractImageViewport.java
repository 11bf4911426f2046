package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.imagetoolkit.ImageRendererConstants;

import java.awt.Graphics;
import java.awt.Image;

/**
 * Abstract base class for boxes which display a rendered image inside a
 * viewport.
 */
public abstract class AbstractImageViewport extends Box 
                        implements ImageRendererConstants {
    /** @see #setHAlign */
    public static final int HALIGN_LEFT = 1;

    /** @see #setHAlign */
    public static final int HALIGN_CENTER = 2;

    /** @see #setHAlign */
    public static final int HALIGN_RIGHT = 4;

    /** @see #setVAlign */
    public static final int VALIGN_BOTTOM = 16;

    /** @see #setVAlign */
    public static final int VALIGN_MIDDLE = 32;

    /** @see #setVAlign */
    public static final int VALIGN_TOP = 64;

    /**
     * Masks splitting align into two nibbles: low for HALIGN_*, high for VALIGN_*; both fit in the
     * byte field.
     */
    protected static final int HALIGN = 0xF;
    protected static final int VALIGN = 0xF0;

    /**
     * Bits of flags; independent of the align bits.
     */
    protected static final int FLAG_PRESERVE_ASPECT_RATIO = 0x01;
    protected static final int FLAG_SMOOTH = 0x02;
    protected static final int FLAG_FALLBACK = 0x04; // fallback image shown?
    
    protected double viewportWidth = 0.0;
    protected double viewportHeight = 0.0;
    
    protected double contentWidth = 0.0;
    protected double contentHeight = 0.0;
    
    /**
     * -1 means unspecified; setters store -1 for any rejected size or type.
     */
    protected byte viewportWidthType = (byte) -1;
    protected byte viewportHeightType = (byte) -1;
    protected byte contentWidthType = (byte) -1;
    protected byte contentHeightType = (byte) -1;

    // VALIGN_MIDDLE | HALIGN_CENTER.
    protected byte align = VALIGN_MIDDLE | HALIGN_CENTER;
    // Preserve aspect ratio.
    protected byte flags = FLAG_PRESERVE_ASPECT_RATIO;

    /**
     * Cached rendering, valid only for the width/height specs recorded with it; -1 specs mean no
     * cache.
     */
    protected Image renderedImage = null;
    protected double renderedImageWidthSpec = -1.0;
    protected double renderedImageHeightSpec = -1.0;
    
    protected AbstractImageViewport(Style style) {
        super(style);
    }

    /**
     * Specifies the width of the viewport.
     *
     * @param viewportWidth viewport width 
     *     <ul>
     *     <li> &gt; 0.0 : width (in pixels, or in % of containing width 
     *         if viewportWidthType is 1)
     *     <li> &lt;= 0 : the width is left unspecified.
     *     </ul>
     *
     * @param viewportWidthType determines how to interpret viewportWidth;
     *     any value outside 0..1 leaves the width unspecified.
     *
     * @see #getViewportWidth
     * @see #getViewportWidthType
     */
    public void setViewportWidth(double viewportWidth, int viewportWidthType) {
        // Only types 0 and 1 are accepted; a non-positive width or other type resets to 0.0 and
        // -1.
        if (viewportWidth <= 0 || viewportWidthType <= -1 || 
            viewportWidthType > 1) {
            viewportWidth = 0.0;
            viewportWidthType = -1;
        }

        this.viewportWidth = viewportWidth;
        this.viewportWidthType = (byte) viewportWidthType;

        // Size changes invalidate the cached rendering so layoutContent renders again.
        discardRenderedImage();
    }

    /**
     * Resets the specs too, so layoutContent cannot reuse a stale image.
     */
    protected void discardRenderedImage() {
        renderedImage = null;
        renderedImageWidthSpec = -1.0;
        renderedImageHeightSpec = -1.0;
    }

    /**
     * Returns <code>viewportWidth</code> argument previously passed to
     * <code>setViewportWidth</code>.
     *
     * @see #setViewportWidth
     * @see #getViewportWidthType
     */
    public double getViewportWidth() {
        return viewportWidth;
    }

    /**
     * Returns <code>viewportWidthType</code> argument previously passed to
     * <code>setViewportWidth</code>.
     *
     * @see #setViewportWidth
     * @see #getViewportWidth
     */
    public int getViewportWidthType() {
        return (int) viewportWidthType;
    }

    /**
     * This method is analogous to setViewportWidth but for height.
     *
     * @param viewportHeight height
     *     <ul>
     *     <li> &gt; 0.0 : height (in pixels, or in % of containing height 
     *         if viewportHeightType is 1)
     *     <li> &lt;= 0 : the height is left unspecified.
     *     </ul>
     *
     * @param viewportHeightType determines how to interpret viewportHeight;
     *     any value outside 0..1 leaves the height unspecified.
     *
     * @see #getViewportHeight
     * @see #getViewportHeightType
     */
    public void setViewportHeight(double viewportHeight, 
                                  int viewportHeightType) {
        if (viewportHeight <= 0 || viewportHeightType <= -1 || 
            viewportHeightType > 1) {
            viewportHeight = 0.0;
            viewportHeightType = -1;
        }

        this.viewportHeight = viewportHeight;
        this.viewportHeightType = (byte) viewportHeightType;

        discardRenderedImage();
    }

    /**
     * @see #setViewportHeight
     * @see #getViewportHeightType
     */
    public double getViewportHeight() {
        return viewportHeight;
    }

    /**
     * Returns <code>viewportHeightType</code> argument previously passed to
     * <code>setViewportHeight</code>.
     *
     * @see #setViewportHeight
     * @see #getViewportHeight
     */
    public int getViewportHeightType() {
        return (int) viewportHeightType;
    }

    /**
     * This method is analogous to setViewportWidth but for the image content.
     *
     * @param contentWidth width; &lt;= 0 leaves the width unspecified.
     *
     * @param contentWidthType determines how to interpret contentWidth;
     *     2 means the whole viewport width is used; any other value outside
     *     0..3 leaves the width unspecified.
     *
     * @see #getContentWidth
     * @see #getContentWidthType
     */
    public void setContentWidth(double contentWidth, int contentWidthType) {
        // Type 2 ignores the given size, the viewport size being used in layoutContent, and type 2
        // is kept even with a non-positive width.
        if (contentWidthType == 2) {
            contentWidth = 0.0;
        } else if (contentWidth <= 0 || contentWidthType <= -1 || 
            contentWidthType > 3) {
            contentWidth = 0.0;
            contentWidthType = -1;
        }

        this.contentWidth = contentWidth;
        this.contentWidthType = (byte) contentWidthType;

        discardRenderedImage();
    }

    /**
     * @see #setContentWidth
     * @see #getContentWidthType
     */
    public double getContentWidth() {
        return contentWidth;
    }

    /**
     * Returns <code>contentWidthType</code> argument previously passed to
     * <code>setContentWidth</code>.
     *
     * @see #setContentWidth
     * @see #getContentWidth
     */
    public int getContentWidthType() {
        return (int) contentWidthType;
    }

    /**
     * This method is analogous to setContentWidth but for height.
     *
     * @see #setContentWidth
     * @see #getContentHeightType
     */
    public void setContentHeight(double contentHeight, int contentHeightType) {
        if (contentHeightType == 2) {
            contentHeight = 0.0;
        } else if (contentHeight <= 0 || contentHeightType <= -1 || 
            contentHeightType > 3) {
            contentHeight = 0.0;
            contentHeightType = -1;
        }

        this.contentHeight = contentHeight;
        this.contentHeightType = (byte) contentHeightType;

        discardRenderedImage();
    }

    /**
     * @see #setContentHeight
     * @see #getContentHeightType
     */
    public double getContentHeight() {
        return contentHeight;
    }

    /**
     * Returns <code>contentHeightType</code> argument previously passed to
     * <code>setContentHeight</code>.
     *
     * @see #setContentHeight
     * @see #getContentHeight
     */
    public int getContentHeightType() {
        return (int) contentHeightType;
    }

    /**
     * <p>
     * Sets the horizontal alignment of the image within the viewport.
     * Default horizontal alignment is HALIGN_CENTER.
     * 
     * @param halign one of HALIGN_LEFT, HALIGN_CENTER or HALIGN_RIGHT.
     * Any other value is treated as HALIGN_CENTER.
     *
     * @see #getHAlign
     *
     */
    public void setHAlign(int halign) {
        // Clears only the horizontal bits so the vertical alignment survives.
        int newalign = align & ~HALIGN;

        switch (halign) {
        case HALIGN_LEFT: case HALIGN_RIGHT:
            newalign |= halign;
            break;
        default:
            newalign |= HALIGN_CENTER;
            break;
        }
        
        // Alignment changes don't discard the rendering; it only affects paintContent placement.
        this.align = (byte) newalign;
    }

    /**
     * Returns <code>halign</code> argument previously passed to
     * <code>setHAlign</code>.
     *
     * @see #setHAlign
     */
    public int getHAlign() {
        return align & HALIGN;
    }

    /**
     * <p>
     * Sets the vertical alignment of the image within the viewport.
     * Default vertical alignment is VALIGN_MIDDLE.
     *
     * @param valign one of VALIGN_BOTTOM, VALIGN_MIDDLE or VALIGN_TOP.
     * Any other value is treated as VALIGN_MIDDLE.
     */
    public void setVAlign(int valign) {
        // Clears only the vertical bits; 64 | 4 = 68 still fits in a byte.
        int newalign = align & ~VALIGN;

        switch (valign) {
        case VALIGN_BOTTOM: case VALIGN_TOP:
            newalign |= valign;
            break;
        default:
            newalign |= VALIGN_MIDDLE;
            break;
        }
        
        this.align = (byte) newalign;
    }

    /**
     * Returns <code>valign</code> argument previously passed to
     * <code>setVAlign</code>.
     *
     * @see #setVAlign
     */
    public int getVAlign() {
        return align & VALIGN;
    }

    /**
     * Determines whether the image is rendered preserving its aspect ratio.
     */
    public void setPreserveAspectRatio(boolean preserveAspectRatio) {
        if (preserveAspectRatio) {
            flags |= FLAG_PRESERVE_ASPECT_RATIO;
        } else {
            flags &= ~FLAG_PRESERVE_ASPECT_RATIO;
        }
        
        discardRenderedImage();
    }

    /**
     * Returns <code>preserveAspectRatio</code> argument previously passed to
     * <code>setPreserveAspectRatio</code>.
     *
     * @see #setPreserveAspectRatio
     */
    public boolean isPreserveAspectRatio() {
        return (flags & FLAG_PRESERVE_ASPECT_RATIO) != 0;
    }

    /**
     * Determines whether image will be displayed with smooth
     * edges in mind.
     */
    public void setSmooth(boolean smooth) {
        if (smooth) {
            flags |= FLAG_SMOOTH;
        } else {
            flags &= ~FLAG_SMOOTH;
        }

        discardRenderedImage();
    }

    /**
     * Determines whether image will be displayed with smooth
     * edges in mind.
     *
     */
    public boolean isSmooth() {
        return (flags & FLAG_SMOOTH) != 0;
    }

    /**
     * Returns the image displayed by this image viewport.
     *
     */
    public Image getImage() {
        return renderedImage;
    }

    /**
     * Tells whether this image viewport is actually displaying the fallback
     * image instead of the "correct" image.
     *
     */
    public boolean isShowingFallbackImage() {
        return (flags & FLAG_FALLBACK) != 0;
    }

    /**
     * Not followed by discardRenderedImage, unlike the other flag setters.
     */
    protected void markAsFallbackImage(boolean fallback) {
        if (fallback) {
            flags |= FLAG_FALLBACK;
        } else {
            flags &= ~FLAG_FALLBACK;
        }
    }

    /**
     * Returns true for an inline viewport.
     *
     */
    protected abstract boolean isInline();

    /**
     * Renders the image displayed by this image viewport.
     *
     * @param contentWidthSpec requested rendered image width.
     * @param contentWidthSpecType determines how to interpret 
     * contentWidthSpec.
     * @param contentHeightSpec requested rendered image height.
     * @param contentHeightSpecType determines how to interpret 
     * contentHeightSpec.
     * @param preserveAspectRatio
     * @param smooth
     *
     * @return null if rendering fails
     *
     * @see #setPreserveAspectRatio
     * @see #setSmooth
     */
    protected abstract Image renderImage(double contentWidthSpec, 
                                         int contentWidthSpecType,
                                         double contentHeightSpec, 
                                         int contentHeightSpecType,
                                         boolean preserveAspectRatio,
                                         boolean smooth) throws Exception;

    /**
     * Returns an image to display when rendering this image viewport fails.
     * The icon "image" is the default fallback image.
     *
     * @see Icon
     */
    protected Image fallbackImage() {
        return Icon.get("image");
    }

    /**
     * Lays out the current image with respect to viewport width and height.
     *
     */
    protected void layoutContent(int containerWidth, int containerHeight,
                                 boolean force) {
        // Inline viewports never size from the container, so percentages fall back to unspecified.
        boolean inline = isInline();

        // Type 1: percentage of the container size.
        double viewportWidthV = viewportWidth;
        if (viewportWidthType == 1) {
            if (containerWidth > 0 && !inline) {
                // For example a 400-pixel container at 25 gives 100.0 pixels.
                viewportWidthV = containerWidth * viewportWidth / 100.0;
            } else {
                viewportWidthV = 0.0;
            }
        }

        double viewportHeightV = viewportHeight;
        if (viewportHeightType == 1) {
            if (containerHeight > 0 && !inline) {
                viewportHeightV = containerHeight * viewportHeight / 100.0;
            } else {
                viewportHeightV = 0.0;
            }
        }

        // Type 2: the content takes the size of the viewport.
        
        double contentWidthV = contentWidth;
        if (contentWidthType == 2) {
            // Uses the resolved viewport width, which may be 0.0 when unspecified or inline.
            contentWidthV = viewportWidthV;
        }
        
        double contentHeightV = contentHeight;
        if (contentHeightType == 2) {
            contentHeightV = viewportHeightV;
        }

        // Compares against the specs of the last rendering; different resolved sizes force a new
        // render.
        if (renderedImage != null && 
            (contentWidthV != renderedImageWidthSpec ||
             contentHeightV != renderedImageHeightSpec)) {
            discardRenderedImage();
        }
        
        if (renderedImage == null) {
            try {
                // renderImage receives the resolved sizes but the raw types, so type 2 arrives
                // with a pixel value.
                renderedImage = renderImage(
                                   contentWidthV, contentWidthType, 
                                   contentHeightV, contentHeightType,
                                   isPreserveAspectRatio(), isSmooth());
            } catch (Throwable ex) {
                // Ignore; the fallback image is used instead.
            }
        }

        if (renderedImage != null) {
            markAsFallbackImage(false);
        } else {
            // The fallback is stored as renderedImage, so later layouts reuse it until the specs
            // change or a setter discards it.
            renderedImage = fallbackImage();
            markAsFallbackImage(true);
        }

        // Specs are recorded even for the fallback, so an unchanged layout does not retry a failed
        // rendering.
        this.renderedImageWidthSpec = contentWidthV;
        this.renderedImageHeightSpec = contentHeightV;
        
        // An unspecified width fills the container for block viewports, otherwise uses the image
        // width.
        if (viewportWidthV <= 0) {
            if (containerWidth > 0 && !inline) {
                viewportWidthV = (double) containerWidth;
            } else {
                viewportWidthV = (double) renderedImage.getWidth(null);
            }
        }

        // Unlike width, an unspecified height never takes the container height.
        if (viewportHeightV <= 0) {
            viewportHeightV = (double) renderedImage.getHeight(null);
        }
        
        // Rounded to nearest; at least 1 so the box never collapses to zero size.
        this.width = (int) Math.rint(viewportWidthV);
        if (this.width <= 0) {
            this.width = 1;
        }

        this.height = (int) Math.rint(viewportHeightV);
        if (this.height <= 0) {
            this.height = 1;
        }
    }

    protected void paintContent(Graphics g) {
        // Borders count twice, on both sides, plus the horizontal paddings.
        int hpb = 2*style.borderWidth + style.paddingLeft + style.paddingRight;
        int vpb = 2*style.borderWidth + style.paddingTop + style.paddingBottom;
        int x0 = width - hpb; // width within borders
        int y0 = height - vpb; // height within borders
        
        Image image = renderedImage;
        if (image == null) {
            // Only reached before any layout; layoutContent otherwise always sets renderedImage.
            image = Icon.get("no-image");
        }
        
        int wi = image.getWidth(null);
        int hi = image.getHeight(null);

        // Horizontally align image with respect to the viewport.
        int x = 0;
        switch (getHAlign()) {
        case HALIGN_CENTER: 
            // Negative when the image is wider than the viewport, centering the overflow on both
            // sides.
            x = (x0 - wi)/2; 
            break;
        case HALIGN_RIGHT:
            x = x0 - wi; 
            break;
        case HALIGN_LEFT:
            break;
        }
        
        // Vertically align image with respect to the viewport.
        int y = 0;
        switch (getVAlign()) {
        case VALIGN_MIDDLE:
            y = (y0 - hi)/2;
            break;
        case VALIGN_BOTTOM:
            y = y0 - hi; 
            break;
        case VALIGN_TOP: 
            break;
        }

        // Clip the image when it does not fit in the viewport.

        if (wi <= x0 && hi <= y0) {
            try {
                g.drawImage(image, x, y, null);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        } else {
            // A clipped child Graphics is used only when the image overflows, which avoids
            // creating one in the common case.
            Graphics gg = g.create(0, 0, x0, y0);
            if (gg != null) {
                try {
                    gg.drawImage(image, x, y, null);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                } finally {
                    // Disposed in finally since the child Graphics holds its own resources even if
                    // drawing fails.
                    gg.dispose();
                }
            }
        }
    }
}
