package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * The interface image renderers supported by image toolkits must
 * implement to perform the actual work.
 * 
 */
public interface ImageRenderer extends ImageRendererConstants
{
    /** 
     * Generates the appearance of an image.
     *
     * @param imageURL the URL which "points to" the image whose appearance
     * must be generated.
     * @param widthValue a User Unit value specifying the width of the image
     * to generate.
     * @param widthType a type for widthValue.
     * @param heightValue a User Unit value specifying the height of the image
     * to generate.
     * @param heightType a type for heightValue (SIZE_TYPE_NONE if height 
     * is unspecified).
     * @param keepAspectRatio if true, the aspect ratio of the image
     * is preserved.
     * @param smooth if true, smooth scaling is used: this produces a better
     * looking image, but can be inneficient.
     * @param dpi the number of pixels per inch to use - the <code>dpi</code>
     * member of the context of resolution (of rendering).
     */
    Image createImage(URL imageURL, double widthValue, int widthType, 
        double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth, double dpi) 
        throws Exception;

    /** 
     * Generates the appearance of an image.
     *
     * @param bytes a byte array containing the image data in some
     * image file format. The format must be one of the formats supported
     * by this ImageRenderer.
     * @param baseURL the absolute base URL to use with bytes when this
     * byte array actually contains an XML document (in a format supported
     * by this ImageRenderer).
     *
     * <br/>
     * @see createImage(URL, double, int, double, int, boolean, boolean, double)
     */    
    Image createImage(byte[] bytes, URL baseURL, double widthValue, 
        int widthType, double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth, double dpi) 
        throws Exception;

    /** 
     * Generates the appearance of an image.
     *
     * @param imageElem the element containing image data in some
     * XML markup language (such as SVG). The data format must be one of 
     * the formats supported by this ImageRenderer.
     *
     * <br/>
     * @see createImage(URL, double, int, double, int, boolean, boolean, double)
     */    
    Image createImage(Element imageElem, double widthValue, 
        int widthType, double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth, double dpi) 
        throws Exception;
}
