/*
 * Each getImageSize gets its answer from the matching createImage: it renders the input once at
 * natural size and reads the width and height back from the resulting java.awt.Image. A subclass
 * that overrides a createImage variant therefore gets the matching size query without writing
 * extra code.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.net.URL;

/**
 * Every createImage here returns null. The getImageSize methods return null for that result, so a
 * subclass must override the createImage variant whose size it reports.
 */
public class ImageRendererAdapter implements ImageRenderer
{
   public Image createImage(URL url, 
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception
   {
      return null;
   }
   
   public Image createImage(byte[] bytes, URL url,
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception
   {
      return null;
   }

   public Image createImage(Element element, 
      double width, SizeType widthType,
      double height, SizeType heightType, 
      boolean keepAspectRatio, boolean smooth, double imgres)
      throws Exception
   {
      return null;
   }

   public int[] getImageSize(URL url, double imgres)
      throws Exception
   {
      // A width and height of 0 request no scaling. ImageToolkitUtil.computeScaledSize returns
      // null when both are 0, so scaleImage hands back the image unchanged and its own pixel size
      // is what gets reported.
      Image image = createImage(url, 0, SizeType.NONE, 
         0, SizeType.NONE, false, false, imgres);
      if (image == null)
         return null;

      // With a null observer, AWT returns -1 for a dimension that is not yet known, so either
      // entry can be -1 for an image still loading.
      return new int[] {image.getWidth(null), image.getHeight(null)};
   }
   
   public int[] getImageSize(byte[] bytes, URL url, double imgres)
      throws Exception
   {
      // The url is passed through so the renderer can use it to guess the type of the bytes.
      Image image = createImage(bytes, url, 0, SizeType.NONE, 
         0, SizeType.NONE, false, false, imgres);
      if (image == null)
         return null;

      return new int[] {image.getWidth(null), image.getHeight(null)};
   }

   public int[] getImageSize(Element element, double imgres)
      throws Exception
   {
      Image image = createImage(element, 0, SizeType.NONE, 
         0, SizeType.NONE, false, false, imgres);
      if (image == null)
         return null;

      return new int[] {image.getWidth(null), image.getHeight(null)};
   }
}
