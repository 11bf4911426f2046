/*
 * Sizes, caches and paints an image inside a box with a styled border and padding. Setters record
 * the viewport size, the content size, alignment bits and rendering flags, and those that change
 * the rendered image drop the cached ImageContent. layoutContent resolves the viewport size
 * against the available space and derives the size spec for the content. It reuses the cached
 * content while that spec is unchanged, or else asks the subclass to create new content, and then
 * sets the box's integer width and height. paintContent positions the content by alignment in the
 * area inside border and padding, and paintImageContent clips it when it overflows.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Graphics;

public abstract class AbstractImageViewport extends Box {
    public static final int HALIGN_LEFT = 1;
    public static final int HALIGN_CENTER = 2;
    public static final int HALIGN_RIGHT = 4;

    /**
     * Mask for the horizontal bits of align; the HALIGN_* values use the low nibble and the
     * VALIGN_* values the high one, so one of each fits together in a byte.
     */
    protected static final int HALIGN = 0x0f;

    public static final int VALIGN_BOTTOM = 0x10;
    public static final int VALIGN_MIDDLE = 0x20;
    public static final int VALIGN_TOP = 0x40;

    protected static final int VALIGN = 0xf0;

    /**
     * Bits of flags; both are passed to createImageContent, so changing either discards the cached
     * content.
     */
    protected static final int FLAG_PRESERVE_ASPECT_RATIO = 1;
    protected static final int FLAG_SMOOTH = 2;

    // ----------------------------------------------------------------------
    // AbstractImageViewport
    // ----------------------------------------------------------------------

    // iff viewportWidth <= 0, use the available width for a block element,
    // the intrinsic width otherwise.
    protected double viewportWidth;
    
    // iff viewportHeight <= 0, use intrinsic height.
    protected double viewportHeight;
    
    /**
     * Requested size of the content itself; zero when the matching type is FIT, in which case
     * layoutContent uses the resolved viewport size instead.
     */
    protected double contentWidth;
    protected double contentHeight;
    
    /**
     * PERCENT on a viewport size is resolved against the available space in layoutContent, other
     * viewport types are used as stored; FIT on a content size takes the viewport size.
     */
    protected SizeType viewportWidthType;
    protected SizeType viewportHeightType;
    protected SizeType contentWidthType;
    protected SizeType contentHeightType;

    protected byte align; // HALIGN_??? | VALIGN_???; default: center, middle
    protected byte flags; // default: preserve aspect ratio

    // computed during layoutContent() by createImageContent()
    protected ImageContent imageContent;
    
    // the width spec used to generate imageContent.
    protected double imageContentWidthSpec;
    // the height spec used to generate imageContent.
    protected double imageContentHeightSpec;
    
    // ----------------------------------------------------------------------

    protected AbstractImageViewport(Style style) {
        super(style);
        
        viewportWidth = 0.0d;
        viewportHeight = 0.0d;
        contentWidth = 0.0d;
        contentHeight = 0.0d;

        viewportWidthType = SizeType.NONE;
        viewportHeightType = SizeType.NONE;
        contentWidthType = SizeType.NONE;
        contentHeightType = SizeType.NONE;
        
        align = (byte) (HALIGN_CENTER | VALIGN_MIDDLE);
        flags = (byte) FLAG_PRESERVE_ASPECT_RATIO;
        
        imageContent = null;
        // -1 marks that no content has been generated yet; discardImageContent restores it.
        imageContentWidthSpec = -1.0d;
        imageContentHeightSpec = -1.0d;
    }
    
    public void setViewportWidth(double width, SizeType type) {
        viewportWidth = width;
        viewportWidthType = type;
        
        // A size change can alter what createImageContent would produce, so the cached content is
        // dropped and rebuilt at the next layout.
        discardImageContent();
    }
    
    public double getViewportWidth() {
        return viewportWidth;
    }
    
    public SizeType getViewportWidthType() {
        return viewportWidthType;
    }

    public void setViewportHeight(double height, SizeType type) {
        viewportHeight = height;
        viewportHeightType = type;
        
        discardImageContent();
    }
    
    public double getViewportHeight() {
        return viewportHeight;
    }
    
    public SizeType getViewportHeightType() {
        return viewportHeightType;
    }
    
    // ----------------------------------------------------------------------

    // - iff type == FIT, override width with zero. 
    public void setContentWidth(double width, SizeType type) {
        if (type == SizeType.FIT) {
            width = 0.0d;
        }
        
        contentWidth = width;
        contentWidthType = type;
        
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
            height = 0.0d;
        }
        
        contentHeight = height;
        contentHeightType = type;
        
        discardImageContent();
    }
    
    public double getContentHeight() {
        return contentHeight;
    }
    
    public SizeType getContentHeightType() {
        return contentHeightType;
    }

    // ----------------------------------------------------------------------
    
    public void setHAlign(int hAlign) {
        // Clearing only the low nibble keeps the vertical bits, e.g. align 0x22 (center, middle)
        // with HALIGN_RIGHT becomes 0x20 | 0x04 = 0x24.
        int mask = ~HALIGN;
        int currentAlign = (align & mask);
        
        int newAlign;
        switch (hAlign) {
        case HALIGN_LEFT:
        case HALIGN_RIGHT:
            newAlign = (currentAlign | hAlign);
            break;
        // Any other value, including combined bits, becomes CENTER, so exactly one horizontal bit
        // is set.
        default:
            newAlign = (currentAlign | HALIGN_CENTER);
            break;
        }
        
        // Alignment only affects painting, so unlike the size and flag setters this keeps the
        // cached content.
        align = (byte) newAlign;
    }
    
    public int getHAlign() {
        return (align & HALIGN);
    }

    public void setVAlign(int vAlign) {
        // Same scheme on the high nibble: unknown values become MIDDLE and the horizontal bit is
        // kept.
        int mask = ~VALIGN;
        int currentAlign = (align & mask);
        
        int newAlign;
        switch (vAlign) {
        case VALIGN_BOTTOM:
        case VALIGN_TOP:
            newAlign = (currentAlign | vAlign);
            break;
        default:
            newAlign = (currentAlign | VALIGN_MIDDLE);
            break;
        }
        
        align = (byte) newAlign;
    }
    
    public int getVAlign() {
        return (align & VALIGN);
    }
    
    public void setPreserveAspectRatio(boolean value) {
        if (value) {
            flags |= FLAG_PRESERVE_ASPECT_RATIO;
        } else {
            flags &= ~FLAG_PRESERVE_ASPECT_RATIO;
        }
        
        discardImageContent();
    }
    
    public boolean isPreserveAspectRatio() {
        return ((flags & FLAG_PRESERVE_ASPECT_RATIO) != 0);
    }

    public void setSmooth(boolean value) {
        if (value) {
            flags |= FLAG_SMOOTH;
        } else {
            flags &= ~FLAG_SMOOTH;
        }
        
        discardImageContent();
    }
    
    public boolean isSmooth() {
        return ((flags & FLAG_SMOOTH) != 0);
    }
    
    // ----------------------------------------------------------------------
    
    public void discardImageContent() {
        // The content is disposed before the reference is dropped; with both specs back at -1 the
        // next layoutContent builds fresh content.
        if (imageContent != null) {
            imageContent.dispose();
            imageContent = null;
        }
        
        imageContentHeightSpec = -1.0d;
        imageContentWidthSpec = -1.0d;
    }

    public ImageContent getImageContent() {
        return imageContent;
    }
    
    // ----------------------------------------------------------------------

    protected abstract boolean isInline();
    
    /**
     * A null result or any thrown error makes layoutContent use fallbackImageContent instead.
     */
    protected abstract ImageContent createImageContent(
        double width, SizeType widthType, double height, SizeType heightType, 
        boolean preserveAspectRatio, boolean smooth)
        throws Exception;
    
    // default: PLACEHOLDER_CONTENT.
    protected ImageContent fallbackImageContent() {
        return ImageContentImpl.PLACEHOLDER_CONTENT;
    }
    
    // ----------------------------------------------------------------------

    protected void layoutContent(
        int availableWidth, int availableHeight, boolean fillParentWidth) {
        
        // Inline boxes never resolve percentages and never stretch to the available width.
        boolean inline = isInline();
        
        double width;
        // A percentage of a positive available width, e.g. 50 of 400 gives 200.0; otherwise 0,
        // which below means use the available or the intrinsic width.
        if (viewportWidthType == SizeType.PERCENT) {
            if (availableWidth > 0 && !inline) {
                width = (availableWidth * viewportWidth) / 100;
            } else {
                width = 0.0d;
            }
        } else {
            width = viewportWidth;
        }
        
        double height;
        if (viewportHeightType == SizeType.PERCENT) {
            // A resolved height of 0 later falls back to the intrinsic height only, never to the
            // available height.
            if (availableHeight > 0 && !inline) {
                height = (availableHeight * viewportHeight) / 100;
            } else {
                height = 0.0d;
            }
        } else {
            height = viewportHeight;
        }
        
        double specWidth;
        // With FIT the content is generated at the viewport size, which may still be 0 here; other
        // types pass the stored content size and its type unchanged.
        if (contentWidthType == SizeType.FIT) {
            specWidth = width;
        } else {
            specWidth = contentWidth;
        }
        
        double specHeight;
        if (contentHeightType == SizeType.FIT) {
            specHeight = height;
        } else {
            specHeight = contentHeight;
        }
        
        // Cached content is reused only if it was generated for exactly this spec; a changed
        // available size under PERCENT or FIT therefore forces a rebuild.
        if (imageContent != null &&
            (specWidth != imageContentWidthSpec ||
             specHeight != imageContentHeightSpec)) {
            discardImageContent();
        }
        
        if (imageContent == null) {
            try {
                imageContent = createImageContent(
                    specWidth, contentWidthType, specHeight, contentHeightType,
                    isPreserveAspectRatio(), isSmooth());
            }
            
            catch (Throwable t) {
                // Ignored: the fallback content is used below.
            }
        }        
        
        // Covers both a null result and a caught failure; the fallback itself may be null, hence
        // the final placeholder.
        if (imageContent == null) {
            imageContent = fallbackImageContent();
            if (imageContent == null) {
                imageContent = ImageContentImpl.PLACEHOLDER_CONTENT;
            }
        }

        // Fallback content is recorded under this spec too, so a failed creation is not retried
        // until the spec changes or discardImageContent is called.
        imageContentWidthSpec = specWidth;
        imageContentHeightSpec = specHeight;
        
        // ----

        if (width <= 0.0d) {
            // A block with a known available width fills it; inline boxes, or an unknown width,
            // take the content's intrinsic width.
            if (availableWidth > 0 && !inline) {
                width = availableWidth;
            } else {
                width = imageContent.getContentWidth();
            }
        }
        if (height <= 0.0d) {
            height = imageContent.getContentHeight();
        }
        
        // Rounded to the nearest integer and kept at least 1, e.g. 0.4 rounds to 0 and becomes 1,
        // so the box never collapses.
        this.width = (int) Math.rint(width);
        if (this.width <= 0) {
            this.width = 1;
        }
        
        this.height = (int) Math.rint(height);
        if (this.height <= 0) {
            this.height = 1;
        }
    }

    protected void paintContent(Graphics g) {
        int w = width;
        int h = height;

        // Border is removed on both sides, then padding, e.g. width 100, border 2 and padding 5
        // left and right leave 86.
        w -= 2 * style.borderWidth;
        h -= 2 * style.borderWidth;
        
        w -= (style.paddingLeft + style.paddingRight);
        h -= (style.paddingTop + style.paddingBottom);
        
        // Painting before layoutContent or after discardImageContent shows ERROR_CONTENT instead
        // of failing.
        ImageContent image = imageContent;
        if (imageContent == null) {
            image = ImageContentImpl.ERROR_CONTENT;
        }
        
        int imageW = image.getContentWidth();
        int imageH = image.getContentHeight();
        
        int imageX;
        switch (getHAlign()) {
        case HALIGN_CENTER:
            // Integer centering, e.g. area 86 and image 40 give x 23; a wider image gets a
            // negative offset and overflows evenly on both sides.
            imageX = (w - imageW) / 2;
            break;
        case HALIGN_RIGHT:
            imageX = w - imageW;
            break;
        case HALIGN_LEFT:
        default:
            imageX = 0;
            break;
        }
        
        int imageY;
        switch (getVAlign()) {
        case VALIGN_MIDDLE:
            imageY = (h - imageH) / 2;
            break;
        case VALIGN_BOTTOM:
            imageY = h - imageH;
            break;
        case VALIGN_TOP:
        default:
            imageY = 0;
            break;
        }
        
        paintImageContent(
            g, image, imageX, imageY, imageW, imageH, w, h);
    }
    
    protected void paintImageContent(
        Graphics g, ImageContent image,
        int imageX, int imageY, int imageW, int imageH,
        int areaW, int areaH) {
        
        // Content that fits is drawn on g directly; otherwise a child Graphics limited to the area
        // rectangle at g's origin keeps it from spilling over.
        if (imageW <= areaW && imageH <= areaH) {
            try {
                image.paintContent(g, imageX, imageY);
            }
            
            catch (Throwable t) {
                // Painting errors are printed and do not propagate to the caller.
                t.printStackTrace();
            }            
        } else {
            // Image larger than the area: clip it.
            Graphics clip = g.create(0, 0, areaW, areaH);
            if (clip != null) {
                try {
                    image.paintContent(clip, imageX, imageY);
                }
                
                catch (Throwable t) {
                    t.printStackTrace();
                    return;
                }
                
                finally {
                    // Runs even after the return in the catch, so the child Graphics is always
                    // released.
                    clip.dispose();
                }
            }
        }
    }
}
