/*
 * Sizes and paints an image inside a rectangular viewport box, leaving subclasses to build the
 * actual image content and to say whether the box is inline. Setters for viewport size, content
 * size, aspect ratio and smoothing drop the cached content, so the next layoutContent call
 * rebuilds it through createImageContent; the alignment setters only change where paintContent
 * places it. layoutContent resolves percentages against the available space, creates or reuses
 * content, and falls back to a subclass image or the shared placeholder when creation fails. It
 * then sets width and height, and paintContent offsets the content inside the padded area by the
 * alignment nibbles, clipping it when it overflows.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Graphics;

public abstract class AbstractImageViewport extends Box {
    /**
     * Each value is a distinct bit; setHAlign keeps LEFT or RIGHT as given and turns any other
     * value into CENTER.
     */
    public static final int HALIGN_LEFT		= 0x01;
    public static final int HALIGN_CENTER	= 0x02;
    public static final int HALIGN_RIGHT	= 0x04;

    /**
     * VALIGN_TOP (0x40) still fits in a positive byte, so storing align as a byte loses no bits.
     */
    public static final int VALIGN_BOTTOM	= 0x10;
    public static final int VALIGN_MIDDLE	= 0x20;
    public static final int VALIGN_TOP		= 0x40;

    // byte align: low nibble: HALIGN,
    // high nibble: VALIGN

    protected static final int HALIGN = 0x0F; // justification within viewport
    protected static final int VALIGN = 0xF0; // justification within viewport

    /**
     * Bits of flags: the first two change how content is built, so toggling them discards the
     * cache; FLAG_FALLBACK only records the outcome of layoutContent.
     */
    protected static final int FLAG_PRESERVE_ASPECT_RATIO = 0x01;
    protected static final int FLAG_SMOOTH = 0x02;
    protected static final int FLAG_FALLBACK = 0x04;

    /**
     * Stored as given; with SizeType.PERCENT the value is a percentage resolved in layoutContent,
     * and a resolved value of 0 or less means undefined, so layout picks a size.
     */
    protected double viewportWidth = 0;
    protected double viewportHeight = 0;

    /**
     * For SizeType.FIT these are forced to 0 and layoutContent uses the resolved viewport size as
     * the content spec instead.
     */
    protected double contentWidth = 0;
    protected double contentHeight = 0;

    protected SizeType viewportWidthType = SizeType.NONE;
    protected SizeType viewportHeightType = SizeType.NONE;

    protected SizeType contentWidthType = SizeType.NONE;
    protected SizeType contentHeightType = SizeType.NONE;

    protected byte align = (byte) (HALIGN_CENTER | VALIGN_MIDDLE);

    protected byte flags = (byte) FLAG_PRESERVE_ASPECT_RATIO;

    // When a created ImageContent cannot be reused, this field is set to null
    // and all imageContentXXX fields are reset.
    protected ImageContent imageContent = null;
    /**
     * The content specs that the cached imageContent was built for; -1 marks that nothing is
     * cached, and layoutContent discards the content when newly computed specs differ from these.
     */
    protected double imageContentWidthSpec = -1;
    protected double imageContentHeightSpec = -1;

    // A fallback ImageContent used to represented a placeholder image.
    protected static ActualImageContent placeholderImageContent;

    protected AbstractImageViewport(Style style) {
        super(style);

        // Created lazily by the first constructor and shared by every instance, so the icon is
        // fetched once.
        if (placeholderImageContent == null) {
            placeholderImageContent = new ActualImageContent(Icon.get("image"));
        }
    }

    public void setViewportWidth(double viewportWidth, SizeType viewportWidthType) {
        this.viewportWidth = viewportWidth;
        this.viewportWidthType = viewportWidthType;
        // Any size change invalidates the cached content so the next layoutContent rebuilds it at
        // the new spec.
        discardImageContent();
    }

    public double getViewportWidth() {
        return viewportWidth;
    }

    public SizeType getViewportWidthType() {
        return viewportWidthType;
    }

    public void setViewportHeight(double viewportHeight, SizeType viewportHeightType) {
        this.viewportHeight = viewportHeight;
        this.viewportHeightType = viewportHeightType;
        discardImageContent();
    }

    public double getViewportHeight() {
        return viewportHeight;
    }

    public SizeType getViewportHeightType() {
        return viewportHeightType;
    }

    public void setContentWidth(double contentWidth, SizeType contentWidthType) {
        // FIT ignores the given number: 0 is stored, and layoutContent substitutes the resolved
        // viewport width as the content width spec.
        if (contentWidthType == SizeType.FIT) {
            contentWidth = 0;
        }

        this.contentWidth = contentWidth;
        this.contentWidthType = contentWidthType;
        discardImageContent();
    }

    public double getContentWidth() {
        return contentWidth;
    }

    public SizeType getContentWidthType() {
        return contentWidthType;
    }

    public void setContentHeight(double contentHeight, SizeType contentHeightType) {
        if (contentHeightType == SizeType.FIT) {
            contentHeight = 0;
        }

        this.contentHeight = contentHeight;
        this.contentHeightType = contentHeightType;
        discardImageContent();
    }

    public double getContentHeight() {
        return contentHeight;
    }

    public SizeType getContentHeightType() {
        return contentHeightType;
    }

    //-----------------------------------------------------------------------------

    public void setHAlign(int hAlign) {
        // Example: align 0x24 (RIGHT with MIDDLE) becomes 0x20 here, and a following HALIGN_LEFT
        // gives 0x21.
        int _align = ((int) align) & ~HALIGN; // clear previous HALIGN

        int newAlign;
        switch (hAlign) {
            case HALIGN_LEFT:
            case HALIGN_RIGHT:
                newAlign = _align | hAlign;
                break;
            // Any other value, including HALIGN_CENTER itself or 0, results in centering.
            default:
                newAlign = _align | HALIGN_CENTER;
                break;
        }

        // Alignment is read only by paintContent, so unlike the size setters this keeps the cached
        // content.
        align = (byte) newAlign;
    }

    public int getHAlign() {
        return ((int) align) & HALIGN;
    }

    public void setVAlign(int vAlign) {
        // Example: 0x22 becomes 0x02 here; VALIGN_TOP then gives 0x42, while an unknown value
        // gives middle.
        int _align = ((int) align) & ~VALIGN; // clear previous VALIGN

        int newAlign;
        switch (vAlign) {
            case VALIGN_BOTTOM:
            case VALIGN_TOP:
                newAlign = _align | vAlign;
                break;
            default:
                newAlign = _align | VALIGN_MIDDLE;
                break;
        }

        align = (byte) newAlign;
    }

    public int getVAlign() {
        return ((int) align) & VALIGN;
    }

    //-----------------------------------------------------------------------------

    public void setPreserveAspectRatio(boolean preserveAspectRatio) {
        if (preserveAspectRatio) {
            flags |= FLAG_PRESERVE_ASPECT_RATIO;
        } else {
            flags &= ~FLAG_PRESERVE_ASPECT_RATIO;
        }

        // The aspect-ratio choice is passed to createImageContent, so content built under the old
        // setting no longer matches.
        discardImageContent();
    }

    public boolean isPreserveAspectRatio() {
        return (flags & FLAG_PRESERVE_ASPECT_RATIO) != 0;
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
        return (flags & FLAG_SMOOTH) != 0;
    }

    /**
     * Resetting the specs to -1 along with the content makes the next layoutContent call
     * createImageContent again.
     */
    public void discardImageContent() {
        imageContent = null;
        imageContentWidthSpec = -1;
        imageContentHeightSpec = -1;
    }

    /**
     * @return may be null.
     */
    public ImageContent getImageContent() {
        return imageContent;
    }

    /**
     * Shows whether a fallback image is shown, i.e. whether an image could
     * not be fetched.
     */
    public boolean isShowingFallbackImage() {
        return (flags & FLAG_FALLBACK) != 0;
    }

    /**
     * Marks whether a fallback image is shown, i.e. whether an image could
     * not be fetched.
     */
    protected void markAsFallbackImage(boolean fallbackImage) {
        if (fallbackImage) {
            flags |= FLAG_FALLBACK;
        } else {
            flags &= ~FLAG_FALLBACK;
        }
    }

    //-----------------------------------------------------------------------------

    protected abstract boolean isInline();

    @Override
    protected void layoutContent(
            int availableWidth, int availableHeight, boolean reflow) {

        // Inline boxes never resolve percentages or stretch to the available width; an undefined
        // size falls back to the image's own size.
        boolean inline = isInline();

        //---------------------------------------------------------------------

        double _viewportWidth; // > 0 or 0, i.e. undefinite
        // Percent example: availableWidth 400 and viewportWidth 50 give 200; when inline or when
        // availableWidth is 0 or less, the width stays 0, meaning undefined.
        if (viewportWidthType == SizeType.PERCENT) {
            if (availableWidth > 0 && !inline) {
                _viewportWidth = availableWidth * viewportWidth / 100;
            } else {
                _viewportWidth = 0;
            }
        } else {
            _viewportWidth = viewportWidth;
        }

        double _viewportHeight; // >0 or 0, ie. undefined
        if (viewportHeightType == SizeType.PERCENT) {
            if (availableHeight > 0 && !inline) {
                _viewportHeight = availableHeight * viewportHeight / 100;
            } else {
                _viewportHeight = 0;
            }
        } else {
            _viewportHeight = viewportHeight;
        }

        //---------------------------------------------------------------------

        double contentWidthSpec;
        // FIT content follows the resolved viewport size, which may still be 0 here if the
        // viewport is undefined.
        if (contentWidthType == SizeType.FIT) {
            contentWidthSpec = _viewportWidth;
        } else {
            contentWidthSpec = contentWidth;
        }

        double contentHeightSpec;
        if (contentHeightType == SizeType.FIT) {
            contentHeightSpec = _viewportHeight;
        } else {
            contentHeightSpec = contentHeight;
        }

        //---------------------------------------------------------------------

        if (imageContent != null &&
                (contentWidthSpec != imageContentWidthSpec ||
                        contentHeightSpec != imageContentHeightSpec)) {

            // Comparing with the specs recorded at the end of the previous layout means that a
            // change in available space under a percentage viewport rebuilds the content even when
            // no setter was called.
            discardImageContent();
        }

        if (imageContent == null) {
            // Exceptions and errors from the subclass are swallowed; a null result is treated the
            // same way and leads to the fallback branch below.
            try {
                imageContent =
                        createImageContent(
                                contentWidthSpec, contentWidthType,
                                contentHeightSpec, contentHeightType,
                                isPreserveAspectRatio(), isSmooth());
            } catch (Throwable t) {
                // Ignored.
            }
        }

        if (imageContent != null) {
            markAsFallbackImage(false);
        } else {
            // Indicate that createImageContent fails.
            imageContent = fallbackImageContent();
            if (imageContent == null) {
                imageContent = placeholderImageContent;
            }

            markAsFallbackImage(true);
        }

        // Specs are recorded even for fallback content, so the next layoutContent with the same
        // specs reuses what is cached instead of calling createImageContent again.
        imageContentWidthSpec = contentWidthSpec;
        imageContentHeightSpec = contentHeightSpec;

        //---------------------------------------------------------------------

        if (_viewportWidth <= 0) {
            if (availableWidth > 0 && !inline) {
                _viewportWidth = availableWidth;
            } else {
                int w = imageContent.getContentWidth();
                _viewportWidth = w;
            }
        }

        if (_viewportHeight <= 0) {
            int h = imageContent.getContentHeight();
            _viewportHeight = h;
        }

        //---------------------------------------------------------------------

        width = (int) Math.rint(_viewportWidth);
        // Math.rint rounds to the nearest integer with halves going to even, so 199.5 gives 200
        // and 198.5 gives 198.
        if (width <= 0) {
            width = 1; // Never returns zero.
        }

        height = (int) Math.rint(_viewportHeight);
        if (height <= 0) {
            height = 1; // Never returns zero.
        }
    }

    /**
     * Default implementation returns {@link #placeholderImageContent}.
     */
    protected ImageContent fallbackImageContent() {
        return placeholderImageContent;
    }

    /**
     * Implementations build content for the given specs; a spec may be 0 when FIT meets an
     * undefined viewport, and throwing or returning null makes layoutContent use the fallback.
     */
    protected abstract ImageContent createImageContent(
            double contentWidth, SizeType contentWidthType,
            double contentHeight, SizeType contentHeightType,
            boolean preserveAspectRatio, boolean smooth) throws Exception;

    //-----------------------------------------------------------------------------

    @Override
    protected void paintContent(java.awt.Graphics graphics) {
        // The inner area excludes both borders and the padding on each side.
        int hPadding =
                2 * style.borderWidth + style.paddingLeft + style.paddingRight;
        int vPadding =
                2 * style.borderWidth + style.paddingTop + style.paddingBottom;

        int viewportW = width - hPadding;
        int viewportH = height - vPadding;

        // N.B. Defensive programming

        ImageContent content;
        if (imageContent == null) {
            // Reached only if layoutContent has not run since construction or since the last
            // discard.
            content = new ActualImageContent(Icon.get("no-image"));
        } else {
            content = imageContent;
        }

        int contentW = content.getContentWidth();
        int contentH = content.getContentHeight();

        int translateX;
        switch (getHAlign()) {
            case HALIGN_CENTER:
                // Example: viewportW 100 and contentW 60 give 20 when centered and 40 for right;
                // wider content gives a negative offset, pushing part of it past the left edge.
                translateX = (viewportW - contentW) / 2;
                break;
            case HALIGN_RIGHT:
                translateX = viewportW - contentW;
                break;
            default: // HALIGN_LEFT:
                translateX = 0;
                break;
        }

        int translateY;
        switch (getVAlign()) {
            case VALIGN_BOTTOM:
                translateY = viewportH - contentH;
                break;
            case VALIGN_MIDDLE:
                translateY = (viewportH - contentH) / 2;
                break;
            default: // VALIGN_TOP:
                translateY = 0;
                break;
        }

        //---------------------------------------------------------------------

        if (contentW <= viewportW && contentH <= viewportH) {
            // Content that fits is drawn straight onto the given graphics; a painting failure is
            // printed and does not abort the caller's paint.
            try {
                content.paintContent(graphics, translateX, translateY);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        } else {
            // Overflowing content is drawn through a child graphics clipped to the inner area,
            // which is disposed in finally so it is released even when painting throws.
            Graphics graphics2 =
                    graphics.create(0, 0, viewportW, viewportH);
            if (graphics2 == null) {
                return;
            }

            try {
                content.paintContent(graphics2, translateX, translateY);
            } catch (Throwable t) {
                t.printStackTrace();
            } finally {
                graphics2.dispose();
            }
        }
    }
}
