package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
  High-level interface for creating images from a file, an arbitrarily XML
  element, a byte array holding the contents of an image file, etc. 
  
  @see ImageToolkit#getImageRenderer
*/
public interface ImageRenderer 
{
   /**
     Creates an image given an URL.
     
     @param inURL URL of the image to create
     @param width Desired image width
     @param widthType Units used for width
     @param height Desired image height
     @param heightType Units used for height
     @param keepAspectRatio Whether an image which is "too big" must 
     be scaled down (or up) to fit in a box width*height.
     @param smooth Whether scaling image must result in a high-quality
     image. Ignored if image does not have to be scaled.
     @param imgres Resolution expressed in DPI (dots per inch)
     Used for scaling down/up some image formats like WMF, EMF, SVG.
     @return The new image, null if the image could not be computed
     but no error occurred
     @exception Exception If image creation failed for any reason.
   */
   Image createImage(URL inURL, 
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception;

   /**
     Creates an image given a byte array containing the contents of
     an image file.
     
     @param bytes Contents of an image file. These bytes are in the 
     same format and encoding as that of a file.
     @param inURL URL of the the image file containing the bytes.
     Provided for trying to guess image type and/or retrieve resources
     potentially embedded in image.
     @param width Desired image width
     @param widthType Units used for width
     @param height Desired image height
     @param heightType Units used for height
     @param keepAspectRatio Whether an image which is "too big" must 
     be scaled down (or up) to fit in a box width*height.
     @param smooth Whether scaling image must result in a high-quality
     image. Ignored if image does not have to be scaled.
     @param imgres Resolution expressed in DPI (dots per inch)
     Used for scaling down/up some image formats like WMF, EMF, SVG.
     @return The new image, null if the image could not be computed
     but no error occurred
     @exception Exception If image creation failed for any reason.
   */
   Image createImage(byte[] bytes, URL inURL,
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception;

   /**
     Creates an image given an arbitrary XML element.

     @param element Arbitrary XML element.
     @param width Ideal image width
     @param widthType Units used for width
     @param height Ideal image height
     @param heightType Units used for height
     @param keepAspectRatio Whether image must fit in a box width*height
     @param smooth Whether image scaling must be smooth
     @param imgres Resolution expressed in DPI (dots per inch)
     @return The new image, null if the image could not be computed
     but no error occurred
     @exception Exception If image creation failed for any reason.
   */
   Image createImage(Element element, 
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception;

   /**
     Retrieves the "ideal" width and height for the image referenced by
     inURL. These two numbers are expressed in pixels.

     @param inURL URL of the image
     @param imgres Resolution expressed in DPI (dots per inch)
     Used for scaling down/up some image formats like WMF, EMF, SVG.
     @return A 2-element int array with the image width and height
     in pixels. Null if these numbers could not be computed
     but no error occurred.
     @exception Exception If something goes wrong.
   */
   int[] getImageSize(URL inURL, double imgres)
      throws Exception;
   
   /**
     Retrieves the "ideal" width and height for an image given a byte 
     array holding the binary contents of this image. These two numbers 
     are expressed in pixels.

     @param bytes Contents of an image file. These bytes are in the 
     same format and encoding as that of a file.
     @param inURL URL of the the image file containing the bytes.
     Provided for trying to guess image type and/or retrieve resources
     potentially embedded in image.
     @param imgres Resolution expressed in DPI (dots per inch)
     @return A 2-element int array with the image width and height
     in pixels. Null if these numbers could not be computed
     but no error occurred.
     @exception Exception If something goes wrong.
   */
   int[] getImageSize(byte[] bytes, URL inURL, double imgres)
      throws Exception;

   /**
     Retrieves the "ideal" width and height for the image outline 
     representing an arbitrary XML element.

     @param element Arbitrary XML element.            
     @param imgres Resolution expressed in DPI (dots per inch)
     @return A 2-element int array with the image width and height
     in pixels. Null if these numbers could not be computed
     but no error occurred.
     @exception Exception If something goes wrong.
   */
   int[] getImageSize(Element element, double imgres)
      throws Exception;
}
