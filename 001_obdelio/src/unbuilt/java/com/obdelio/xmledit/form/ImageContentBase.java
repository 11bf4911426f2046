/*
 * Shared base for image content shown in an image viewport. It keeps the viewport, reports a width
 * and height that subclasses fill in through layoutContent, and derives fonts from the viewport
 * style's font spec. getImageView returns null here.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.styledgadget.FontSpec;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Font;
import java.awt.Image;

abstract class ImageContentBase implements ImageContent 
{
    protected ImageContentBase(ImageViewportVP imageViewport) {
        this.imageViewport = imageViewport;
    }
    
    public Image getImageView() {
        return null;
    }

    protected abstract void layoutContent();

    /**
     * Keeps the family of the viewport style's font spec and offsets its size. For example, a spec
     * size of 12 with sizeDiff -2 asks FontSpec for size 10 in the given style.
     */
    protected Font getFont(int style, int sizeDiff) {
        FontSpec spec = this.imageViewport.getStyle().fontSpec;
        Font fontObject = 
            FontSpec.get(spec.family, style, spec.size + sizeDiff).font;
        return fontObject;
    }
    
    public int getContentWidth() {
        return this.width;
    }

    public int getContentHeight() {
        return this.height;
    }

    public final ImageViewportVP imageViewport;
    
    protected int width;
    protected int height;
}
