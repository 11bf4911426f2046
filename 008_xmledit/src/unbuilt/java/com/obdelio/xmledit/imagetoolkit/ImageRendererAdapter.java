package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * An implementation of ImageRenderer which does nothing; this class 
 * can be used as a convenient starting point for creating other image
 * renderers.
 * <p>
 * See {@link ImageRenderer}. 
 */
public class ImageRendererAdapter implements ImageRenderer 
{
    /** Default implementation. Always returns null. */
    public Image createImage(URL imageURL, double widthValue, int widthType, 
        double heightValue, int heightType, boolean keepAspectRatio, 
        boolean smooth, double dpi) throws Exception
    {
        // Subclasses override only the variants they support; any variant left as is renders
        // nothing.
        return null;
    }

    /** Default implementation. Always returns null. */
    public Image createImage(byte[] bytes, URL baseURL, double widthValue, 
        int widthType, double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth, double dpi) throws Exception
    {
        // A null result means no image, not an error.
        return null;
    }

    /** Default implementation. Always returns null. */
    public Image createImage(Element imageElem, double widthValue, 
        int widthType, double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth, double dpi) throws Exception
    {
        // Same as the other variants: null unless overridden.
        return null;
    }
}
