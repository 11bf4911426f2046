/*
 * Base for image contents in an ImageViewportVP that have no image of their own: getImageView
 * returns null. Subclasses set width and height in layoutContent, and the ImageContent size
 * getters report them. getFont derives a font for such content from the viewport's style.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledDocumentView;

import java.awt.Font;

abstract class ImageContentBase implements ImageContent {
    public final ImageViewportVP imageViewport;

    protected int width;
    protected int height;

    protected ImageContentBase(ImageViewportVP imageViewport) {
	this.imageViewport = imageViewport;
    }

    public java.awt.Image getImageView() {
	return null;
    }

    protected abstract void layoutContent();

    /**
     * With a root view, builds a font of the style's family in fontStyle at size plus sizeDelta
     * but never below 10, so size 12 with delta -4 gives 10. Without a root, the style's own font
     * is returned unchanged.
     */
    protected Font getFont(int fontStyle, int sizeDelta) {
	FontSpec fontSpec = imageViewport.getStyle().fontSpec;
	Font font = fontSpec.font;
	StyledDocumentView docView = 
	    (StyledDocumentView) imageViewport.getRoot();

	if (docView != null) {
	    font = FontSpec.get(fontSpec.family, fontStyle,
				Math.max(10, fontSpec.size + sizeDelta)).font;
	}

	return font;
    }

    // ImageContent ----------------------------------------------------

    public int getContentWidth() {
	return width;
    }

    public int getContentHeight() {
	return height;
    }
}
