package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;

import java.io.File;
import java.net.URL;

/**
 * Interface to be implemented by image toolkits such as
 * ExternalImageToolkit.
 * 
 */
public interface ImageToolkit
{
    /** Returns the name of this image toolkit. */
    String getName();

    /** Returns the free-form description of this image toolkit. */
    String getDescription();

    /** 
     * Returns an ImageRenderer which can generate the appearance 
     * of the image file to which imageURL refers.
     * This method must return null if this image toolkit cannot handle
     * imageURL.
     *
     * @param imageURL the URL which "points to" the image whose appearance
     * must be generated.
     *
     * <br/>
     * @see ImageRenderer
     */
    ImageRenderer getImageRenderer(URL imageURL);

    /** 
     * Returns an ImageRenderer which can generate the appearance 
     * of the image whose data are contained by bytes.
     * This method must return null if this image toolkit cannot handle
     * bytes.
     *
     * @param bytes a byte array containing the image data,
     * in some image file format.
     *
     * <br/>
     * @see ImageRenderer
     */
    ImageRenderer getImageRenderer(byte[] bytes);

    /** 
     * Returns an ImageRenderer which can generate the appearance 
     * of the image whose data are contained by imageElem.
     * This method must return null if this image toolkit cannot handle
     * imageElem.
     *
     * @param imageElem the element containing image data in some
     * markup language (such as SVG).
     *
     * <br/>
     * @see ImageRenderer
     */
    ImageRenderer getImageRenderer(Element imageElem);

    /** 
     * Returns an ImageConverter which can convert from an image format
     * to another image format. This method must return null if this
     * image toolkit cannot handle the inFile/outFile pair.
     * 
     * @param inFile the file in which input image is stored. Must exist.
     * @param outFile the file in which output image must be saved. 
     * It is created if it does not exist.
     *
     * <br/>
     * @see ImageConverter
     */
    ImageConverter getImageConverter(File inFile, File outFile);
}
