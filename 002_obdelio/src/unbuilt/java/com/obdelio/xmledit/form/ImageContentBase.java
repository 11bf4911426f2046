/*
 * Abstract base for image content shown inside an ImageViewportVP. Subclasses compute their size
 * in layoutContent and store it in width and height, which getContentWidth and getContentHeight
 * report, while getFont derives fonts from the viewport's style.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledViewFactory;

import java.awt.Font;

/** 
 * @exclude Used internally.
 */
abstract class ImageContentBase implements ImageContent {
    public final ImageViewportVP imageViewport;

    protected int width, height;

    protected ImageContentBase(ImageViewportVP imageViewport) {
        this.imageViewport = imageViewport;
    }

    protected abstract void layoutContent();
    
    /*------------------------------------------------------------*/
    
    protected Font getFont(int style, int sizeOffset) {
        Font baseFont = imageViewport.getStyle().font;
        
        StyledDocumentView rootView =
            (StyledDocumentView) imageViewport.getRoot();
        
        if (rootView != null) {
            StyledViewFactory styledViewFactory =
                rootView.getStyledViewFactory();

            // Fonts are rebuilt through the root view's factory only when the viewport has a root.
            // The size never goes below 10, so base 12 with offset -4 gives 10, and with -6 still
            // gives 10.
            baseFont = styledViewFactory.getFont(
                baseFont.getFamily(), 
                style, 
                Math.max(10, baseFont.getSize() + sizeOffset)
                );
        }
        return baseFont;
    }
    
    /*------------------------------------------------------------*/
    
    public int getContentWidth() {
        return width;
    }
    
    public int getContentHeight() {
        return height;
    }
}
