package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.Font;

/**
 * Base of image viewport contents. The width and height fields are what getContentWidth and
 * getContentHeight report.
 */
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
     * Font of the viewport style with sizeDelta added, never below 10; for example, 12 with -4
     * gives 10. Without a document view root, the style font is returned unchanged.
     */
    protected Font getFont(int fontStyle, int sizeDelta) {
	Font font = imageViewport.getStyle().font;
	StyledDocumentView docView = 
	    (StyledDocumentView) imageViewport.getRoot();

	if (docView != null) {
	    StyledViewFactory factory = docView.getStyledViewFactory();
	    font = factory.getFont(font.getFamily(), fontStyle,
				   Math.max(10, font.getSize() + sizeDelta));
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
