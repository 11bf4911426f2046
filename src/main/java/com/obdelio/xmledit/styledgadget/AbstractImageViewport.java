/*
 * Lays out and paints an image inside a styled box whose size may be absolute or a percentage of
 * the space that layout offers. Size and flag setters record the request and call
 * discardImageContent, so the next layoutContent call rebuilds the image. layoutContent resolves
 * the viewport and content sizes and gets content from makeImageContent. makeImageContent adjusts
 * for display scaling and delegates to the subclass's createImageContent; on failure a fallback is
 * used. layoutContent then sets the box width and height. paintContent aligns that content inside
 * the area left after borders and padding, and clips it when it is larger.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Graphics;

public abstract class AbstractImageViewport extends Box {
    public static final int HALIGN_LEFT   = 0x01;
    public static final int HALIGN_CENTER = 0x02;
    public static final int HALIGN_RIGHT  = 0x04;

    public static final int VALIGN_BOTTOM = 0x10;
    public static final int VALIGN_MIDDLE = 0x20;
    public static final int VALIGN_TOP    = 0x40;

    protected static final int HALIGN = 0b00001111;
    protected static final int VALIGN = 0b11110000;

    protected static final int FLAG_PRESERVE_ASPECT_RATIO = 0x01;
    protected static final int FLAG_SMOOTH = 0x02;
    
    // Specified viewport size. 
    //  * if percent, percent of the available width/height.
    //  * otherwise, an absolute size. 
    protected double viewportWidth = 0.0;  
    protected double viewportHeight = 0.0;
    // Specified content size.
    protected double contentWidth = 0.0;
    /**
     * Requested image size; a FIT type stores 0 here, because layout replaces it with the resolved
     * viewport size.
     */
    protected double contentHeight = 0.0;
    
    /**
     * These types tell layoutContent how to read the matching numbers: a PERCENT viewport value is
     * a share of the available space, and FIT content follows the viewport. Any other type passes
     * the number on unchanged.
     */
    protected SizeType viewportWidthType = SizeType.NONE;
    protected SizeType viewportHeightType = SizeType.NONE;
    protected SizeType contentWidthType = SizeType.NONE;
    protected SizeType contentHeightType = SizeType.NONE;
    
    /**
     * Both alignments share one byte: the horizontal choice in the low four bits (HALIGN mask) and
     * the vertical one in the high four bits (VALIGN mask). Each setter can therefore replace one
     * half without touching the other. The default centers the image both ways.
     */
    protected byte  align = (byte) (HALIGN_CENTER | VALIGN_MIDDLE);
    
    /**
     * Bit set of FLAG_ constants; aspect ratio preservation starts on and smoothing off.
     */
    protected byte flags = FLAG_PRESERVE_ASPECT_RATIO;
    
    /**
     * Image built by the last layout, or null before the first layout and after
     * discardImageContent; this class disposes it when it is replaced or discarded.
     */
    protected ImageContent imageContent = null;
    
    // Cached image content specification. 
    protected double imageContentWidthSpec = -1.0;
    /**
     * Content width and height that imageContent was built for; layoutContent rebuilds only when
     * the newly resolved values differ, and discardImageContent resets both to -1.
     */
    protected double imageContentHeightSpec = -1.0;
    
    protected AbstractImageViewport(Style style) {
        super(style);
    }

    /**
     * Every size or flag change throws away the built image, so the next layout rebuilds it from
     * the new values; alignment setters do not, because alignment only affects painting.
     */
    public void setViewportWidth(double width, SizeType type) {
        this.viewportWidth = width;
        this.viewportWidthType = type;
        discardImageContent();
    }
    
    public double getViewportWidth() {
        return viewportWidth;
    }

    public SizeType getViewportWidthType() {
        return viewportWidthType;
    }
    
    public void setViewportHeight(double height, SizeType type) {
        this.viewportHeight = height;
        this.viewportHeightType = type;
        discardImageContent();
    }
    
    public double getViewportHeight() {
        return viewportHeight;
    }

    public SizeType getViewportHeightType() {
        return viewportHeightType;
    }
    
    /**
     * With FIT the given number is ignored and 0 is stored, since layoutContent substitutes the
     * resolved viewport width.
     */
    public void setContentWidth(double width, SizeType type) {
        if (type == SizeType.FIT) {
            width = 0.0f;
        }
        
        this.contentWidth = width;
        this.contentWidthType = type;
        discardImageContent();
    }

    public double getContentWidth() {
        return contentWidth;
    }

    public SizeType getContentWidthType() {
        return contentWidthType;
    }
    
    public void setContentHeight(double height, SizeType type) {
        if (type == SizeType.FIT) {
            height = 0.0f;
        }
        
        this.contentHeight = height;
        this.contentHeightType = type;
        discardImageContent();
    }

    public double getContentHeight() {
        return contentHeight;
    }

    public SizeType getContentHeightType() {
        return contentHeightType;
    }
    
    /**
     * Only LEFT and RIGHT are kept as given; any other value, including a vertical constant,
     * becomes CENTER. For example setHAlign(0x40) clears the low four bits and sets 0x02.
     */
    public void setHAlign(int halign) {
        int align1 = align & ~HALIGN;

        switch (halign) {
        case HALIGN_LEFT:
        case HALIGN_RIGHT:
            align1 |= halign;
            break;
        default:
            align1 |= HALIGN_CENTER;
            break;
        }
        
        align = (byte) align1;
    }
    
    public int getHAlign() {
        return align & HALIGN;
    }
    
    /**
     * Only BOTTOM and TOP are kept as given; any other value becomes MIDDLE, and the horizontal
     * bits are preserved.
     */
    public void setVAlign(int valign) {
        int align1 = align & ~VALIGN;

        switch (valign) {
        case VALIGN_BOTTOM:
        case VALIGN_TOP:
            align1 |= valign;
            break;
        default:
            align1 |= VALIGN_MIDDLE;
            break;
        }
        
        align = (byte) align1;
    }
    
    public int getVAlign() {
        return align & VALIGN;
    }
    
    public void setPreserveAspectRatio(boolean preserveAspectRatio) {
        if (preserveAspectRatio) {
            flags |= FLAG_PRESERVE_ASPECT_RATIO;
        } else {
            flags &= ~FLAG_PRESERVE_ASPECT_RATIO;
        }
 
        discardImageContent();
    }
    
    public boolean isPreserveAspectRatio() {
        return ((flags & FLAG_PRESERVE_ASPECT_RATIO) != 0);
    }
    
    public void setSmooth(boolean smooth) {
        if (smooth) {
            flags |= FLAG_SMOOTH;
        } else {
            flags &= ~FLAG_SMOOTH;
        }
 
        discardImageContent();
    }
    
    public boolean isSmooth() {
        return ((flags & FLAG_SMOOTH) != 0);
    }

    /**
     * Disposes the built image and resets the cached spec, so the next layoutContent finds no
     * content and calls makeImageContent again; a second call in a row has nothing left to
     * dispose.
     */
    public void discardImageContent() {
        if (imageContent != null) {
            imageContent.dispose();
            imageContent = null;
        }
        
        imageContentHeightSpec = -1.0;
        imageContentWidthSpec = -1.0;
    }
    
    public ImageContent getImageContent() {
        return imageContent;
    }
    
    /**
     * A PERCENT viewport size becomes that share of the available space, but resolves to 0 when
     * the element is inline or the space is not positive. Other types use the stored number. For
     * example, availableWidth 400 with a 50 percent width gives 200.
     */
    @Override
    protected void layoutContent(int availableWidth, int availableHeight, 
            boolean refresh) {
        boolean inline = isInline();
        
        double newViewportWidth;
        
        if (viewportWidthType == SizeType.PERCENT) {
            if (availableWidth > 0 && ! inline) {
                newViewportWidth = 
                    ((double) availableWidth) * viewportWidth / 100.0;
            } else {
                newViewportWidth = 0.0;
            }
        } else {
            newViewportWidth = viewportWidth;
        }
        
        double newViewportHeight;
        
        if (viewportHeightType == SizeType.PERCENT) {
            if (availableHeight > 0 && ! inline) {
                newViewportHeight =
                    ((double) availableHeight) * viewportHeight / 100.0;
            } else {
                newViewportHeight = 0.0;
            }
        } else {
            newViewportHeight = viewportHeight;
        }
        
        double newContentWidth;
        
        // FIT content copies the resolved viewport size, which may still be 0 here when no
        // viewport size was given.
        if (contentWidthType == SizeType.FIT) {
            // Content fits the viewport.
            newContentWidth = newViewportWidth;
        } else {
            newContentWidth = contentWidth;
        }
        
        double newContentHeight;
        
        if (contentHeightType == SizeType.FIT) {
            // Content fits the viewport.
            newContentHeight = newViewportHeight;
        } else {
            newContentHeight = contentHeight;
        }
        
        ImageContent oldImageContent = null;
        
        // The old content is kept in a local and disposed only after its replacement is built, so
        // makeImageContent can reuse it while building its replacement.
        if (imageContent != null &&
                (newContentWidth != imageContentWidthSpec || 
                 newContentHeight != imageContentHeightSpec)) {
            oldImageContent = imageContent;
            imageContent = null;
        }
        
        // Any exception or error while building is discarded; imageContent then stays null and the
        // fallback below takes over.
        if (imageContent == null) { 
            try {
                imageContent = makeImageContent(newContentWidth, 
                        contentWidthType, newContentHeight,
                        contentHeightType, isPreserveAspectRatio(),
                        isSmooth(), oldImageContent);
            } catch (Throwable t) {             
            }
        }
        
        // makeImageContent may hand back the old object as the new content, so the old one is
        // disposed only when it was not reused.
        if (oldImageContent != null && oldImageContent != imageContent) {
            oldImageContent.dispose();
        }
        
        // fallbackImageContent can be overridden and may return null, so the placeholder is a last
        // resort; from here on imageContent is non-null.
        if (imageContent == null) {
            imageContent = fallbackImageContent();
            if (imageContent == null) { 
                imageContent = ImageContentImpl.getPlaceholderContent();
            }
        }
        
        // The spec is recorded even when the fallback was used, so a failed build is not retried
        // until a size spec changes or discardImageContent is called.
        imageContentWidthSpec = newContentWidth;
        imageContentHeightSpec = newContentHeight;
        
        // A viewport size that is still 0 or less falls back to other values. Width takes the
        // available width for a non-inline element, otherwise the image's own width. Height always
        // takes the image height, since available height is not used here.
        if (newViewportWidth <= 0) {
            if (availableWidth > 0 && ! inline) {
                newViewportWidth = availableWidth;
            } else {
                newViewportWidth = imageContent.getContentWidth();
            }
        }
        if (newViewportHeight <= 0) {
            newViewportHeight = imageContent.getContentHeight();
        }
        
        // Rounded to the nearest pixel and kept at least 1, so an empty image still gives a 1x1
        // box.
        this.width = (int) Math.rint(newViewportWidth);
        if (this.width <= 0) {
            this.width = 1;
        }
        
        this.height = (int) Math.rint(newViewportHeight);
        if (this.height <= 0) {
            this.height = 1;
        }
    }

    /**
     * Returns true if the element displayed through this image viewport
     * is inline-level. If it is, percentage-valued width and height are
     * ignored.
     */
    protected abstract boolean isInline();
    
    /**
     * Applies the display scaling, read as a percentage, before delegating to createImageContent;
     * at 100 or below the sizes pass through unchanged. At 150 with no size given, the image is
     * requested at 150 percent width, with height left at 0 and type NONE. A given 80 percent
     * width becomes 120 percent, while absolute sizes are not scaled.
     */
    protected ImageContent makeImageContent(double contentWidth, 
            SizeType contentWidthType, double contentHeight,
            SizeType contentHeightType, boolean preserveAspectRatio,
            boolean smooth,
            ImageContent pendingImageContent) throws Exception {
        double contentWidth1 = contentWidth;
        SizeType contentWidthType1 = contentWidthType;

        double contentHeight1 = contentHeight;
        SizeType contentHeightType1 = contentHeightType;
        
        int imgScaling = AWTUtil.getDisplayScaling();
        if (imgScaling > 100) { 
            if (contentWidthType == SizeType.NONE && 
                    contentHeightType == SizeType.NONE) { 
                // No scaling specified: scale the image by the display
                // scaling.
                contentWidth1 = ((double) imgScaling);
                contentWidthType1 = SizeType.PERCENT;
                
                contentHeight1 = 0;
            } else {
                if (contentWidthType == SizeType.PERCENT) {
                    contentWidth1 = 
                        ((double) imgScaling) * contentWidth1 / 100.0;
                }
                if (contentHeightType == SizeType.PERCENT) {
                    contentHeight1 = 
                        ((double) imgScaling) * contentHeight1 / 100.0;
                }
            }
        }
        
        return createImageContent(contentWidth1, contentWidthType1,
                contentHeight1, contentHeightType1, preserveAspectRatio,
                smooth, pendingImageContent);
    }
    
    /**
     * Builds the actual image for the given sizes; pendingImageContent is the previous content,
     * which may be returned again to reuse it, since layoutContent then skips disposing it.
     */
    protected abstract ImageContent createImageContent(double width, 
            SizeType widthType, double height, SizeType heightType, 
            boolean preserveAspectRatio, boolean smooth, 
            ImageContent pendingImageContent) throws Exception;
    
    /**
     * Content used when makeImageContent fails or returns null; the default is the shared
     * placeholder.
     */
    protected ImageContent fallbackImageContent() {
        return ImageContentImpl.getPlaceholderContent();
    }
    
    /**
     * The available area is the box minus the border on both sides and the padding, and the
     * offsets are relative to that area. Centering example: available width 100 and content 60
     * give offset 20. Content larger than the area gives a negative offset, and paintImageContent
     * clips the overflow.
     */
    @Override
    protected void paintContent(Graphics g) {
        int margins = 2 * style.borderWidth + 
                style.paddingLeft + style.paddingRight;
        int padding = 2 * style.borderWidth + 
                style.paddingTop + style.paddingBottom;
        int availableWidth = this.width - margins;
        int availableHeight = this.height - padding;
        
        ImageContent imageContent1;
        
        // Before the first layout or after discardImageContent, the error image is painted
        // instead.
        if (imageContent == null) {
            imageContent1 = ImageContentImpl.getErrorContent();
        } else {
            imageContent1 = imageContent;
        }
        
        int contentWidth = imageContent1.getContentWidth();
        int contentHeight = imageContent1.getContentHeight();

        int hoffset; // without horizontal padding.
        switch (getHAlign()) {
        case HALIGN_CENTER:
            hoffset = (availableWidth - contentWidth) / 2;
            break;
        case HALIGN_RIGHT:
            hoffset = availableWidth - contentWidth;
            break;
        default: // HALIGN_LEFT
            hoffset = 0;
        }
        
        int voffset; // without vertical padding.
        switch (getVAlign()) {
        case VALIGN_BOTTOM:
            voffset = availableHeight - contentHeight;
            break; 
        case VALIGN_MIDDLE:
            voffset = (availableHeight - contentHeight) / 2;
            break; 
        default: // VALIGN_TOP
            voffset = 0;
        }
        
        paintImageContent(g, imageContent1,
                hoffset, voffset, contentWidth, contentHeight,
                availableWidth, availableHeight);
    }
    
    /**
     * Paints directly when the content fits the clip size. Otherwise it paints through a child
     * Graphics limited to 0,0 to clipWidth,clipHeight, which is disposed in finally. Painting
     * exceptions are printed and not rethrown.
     */
    protected void paintImageContent(Graphics g, 
            ImageContent imageContent,
            int offsetX, int offsetY, int contentWidth, int contentHeight,
            int clipWidth, int clipHeight) {
        if (contentWidth <= clipWidth && contentHeight <= clipHeight) {
            try {
                imageContent.paintContent(g, offsetX, offsetY);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            Graphics g1 = g.create(0, 0, clipWidth, clipHeight);
            if (g1 != null) {
                try {
                    imageContent.paintContent(g1, offsetX, offsetY);
                } catch (Throwable t) {
                    t.printStackTrace();
                } finally {
                    g1.dispose();
                }
            }
        }
    }
}
