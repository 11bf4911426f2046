package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Image;

public final class ImageToolkitUtil
{
   private ImageToolkitUtil()
   {}
   
   /**
     3-dimensional array: 
      <ul>
      <li>dimen 1 index = image type: GIF, JPG, PNG, BMP, TIFF
      <li>dimen 2 index = signature index: GIF(1), JPG(1), PNG(1), 
      BMP(1), TIFF(2: big endian, little endian)
      <li>dimen 3 index = byte index within the image signature: GIF(3), 
      JPG(3), PNG(8), BMP(2), TIFF(2)
      </ul>
      
      @see #detectImageFormat
   */
   private static final byte[][][] FORMAT_SIGNATURES = {
      //GIF
      { {'G','I','F'} },
      //JPG 
      { {((byte)0xFF),((byte)0xD8),((byte)0xFF)} },
      //PNG  
      { {((byte)0x89),'P','N','G','\r','\n',((byte)0x1A),'\n'} },
      //BMP  
      { {'B','M'} },           
      //TIFF 
      { {'M','M'}, {'I','I'} } 
   };
  
   /**
     2-dimensional array:
      <ul>
      <li>dimen 1 index = image type: GIF, JPG, PNG, BMP, TIFF
      <li>dimen 2 index = extension index for the image type: 
      GIF(1), JPG(2), PNG(1), BMP(2), TIFF(2)
      </ul>
      
      @see #detectImageFormat
   */
   private static final String[][] FILE_EXTENSIONS = {
      { "gif" },
      { "jpeg", "jpg" },
      { "png" },
      { "bmp", "dib" },
      { "tiff", "tif" },
   };
   
   /**
     Tries to detect the image format (extension) given a byte 
     array holding the binary/actual contents of the image. 
     <p>
     Handled binary formats:
     <ul>
     <li>BMP (.bmp, .dib)</li>
     <li>GIF (.gif)</li>
     <li>JPEG (.jpg, .jpeg)</li>
     <li>PNG (Portable Network Graphics, .png)</li>
     <li>TIFF (.tif, .tiff)</li>
     </ul>
     
     @param bytes Contents of an image file. These bytes are in the 
     same format and encoding as that of a file.
     @return An array of possible image file extensions. Null if
     image format could not be detected.
   */
   public static String[] detectImageFormat(byte[] bytes)
   {
     int i, j;

     // The first matching signature wins, in GIF, JPG, PNG, BMP, TIFF order. Each row of
     // FILE_EXTENSIONS must stay at the same index as its row in FORMAT_SIGNATURES.
     for (i=0; i<FORMAT_SIGNATURES.length; ++i) {
        byte[][] signatures = FORMAT_SIGNATURES[i];

        for (j=0; j<signatures.length; ++j) {           
           if (match(signatures[j], bytes)) {
              return FILE_EXTENSIONS[i];
           }
        }
     }
     
     return null;
   }
   
   /**
     True if signature matches bytes beginning at index 0.
   */
   public static boolean match(byte[] signature, byte[] bytes)
   {
      // Input shorter than the signature never matches. An empty signature matches any input.
      if (bytes.length < signature.length) {
         return false;
      }

      for (int i=0; i<signature.length; ++i) {
         if (bytes[i] != signature[i]) {
            return false;
         }
      }
      
      return true;
   }

   /**
     Scales an image to the requested size.
     
     @param image Image to be scaled
     @param width Requested image width
     @param widthType How width is to be interpreted
     @param height Requested image height
     @param heightType How height is to be interpreted
     @param preserveAspectRatio Whether the aspect ratio must be preserved
        when both width and height are of type FIT or both of type MAX
     @param smooth Whether it is better to render a smooth image 
        instead of faster
     @return The scaled image, or the source image itself if it does not
        need to be scaled.
   */   
   public static Image scaleImage(
      Image image,
      double width,  SizeType widthType, 
      double height, SizeType heightType, 
      boolean preserveAspectRatio, boolean smooth)
   {
      int iwidth  = image.getWidth(null);
      int iheight = image.getHeight(null);

      // AWT reports -1 while a dimension is not yet known. The image is then returned unscaled.
      if (iwidth <= 0 || iheight <= 0) {
         return image;
      }

      double[] whresult = computeScaledSize(iwidth, iheight,
         width, widthType, height, heightType, preserveAspectRatio);
      if (whresult == null) {
         return image;
      }
      
      // Rounded to whole pixels and clamped to at least 1, so a tiny scale never yields an empty
      // image.
      int resultWidth = (int) Math.rint(whresult[0]);
      if (resultWidth <= 0) {
         resultWidth = 1;
      }
      int resultHeight = (int) Math.rint(whresult[1]);
      if (resultHeight <= 0) {
         resultHeight = 1;
      }

      // Avoids creating a scaled copy when rounding lands on the original size.
      if (resultWidth == iwidth && resultHeight == iheight) {
         return image;
      }

      return AWTUtil.getScaledImage(image, 
         resultWidth, resultHeight, smooth);
   }
   
   /**
     Computes width and height of an image.
     
     @param iwidth Image width in pixels
     @param iheight Image height in pixels
     @param width Requested image width
     @param widthType How width is to be interpreted
     @param height Requested image height
     @param heightType How height is to be interpreted
     @param preserve_ratio Whether the aspect ratio must be preserved
        when both width and height are of type FIT or both of type MAX
     @return A 2-element double array, with the new image width and 
        height in pixels. Null if neither width nor height could be
        determined.
   */
   public static double[] computeScaledSize(
      double iwidth, double iheight, 
      double width,  SizeType widthType, 
      double height, SizeType heightType, 
      boolean preserve_ratio)
   {
      double resultWidth  = -1;
      double resultHeight = -1;
      double scale;

      // A non-positive size means unspecified. Types not listed in the switch also leave it at -1.
      if (width > 0) {
         switch (widthType) {
         case PIXEL:
            resultWidth = width;
            break;

         case PERCENT:
            // For example, iwidth 400 and width 50 give 200.
            resultWidth = iwidth * width / 100;
            break;

         case FIT:
            resultWidth = width;
            break;

         case MAX:
            // MAX only shrinks. For example, iwidth 400 and width 1000 keep 400.
            resultWidth = Math.min(iwidth, width);
            break;
         }
      }
      
      if (height > 0) {
         switch (heightType) {
         case PIXEL:
            resultHeight = height;
            break;

         case PERCENT:
            resultHeight = iheight * height / 100;
            break;
 
         case FIT:
            resultHeight = height;
            break;

         case MAX:
            resultHeight = Math.min(iheight, height);
            break;
         }
      }

      double w = -1, h = -1;

      // When one dimension is given, the other follows the same scale. For example, 400x300 with
      // height 150 gives scale 0.5, which yields 200x150.
      if (resultWidth <= 0) {
         if (resultHeight <= 0) {
            return null;
         } else {
            scale = resultHeight / iheight;
            w = Math.rint(iwidth * scale);
            h = Math.rint(iheight * scale);
         }
      } else if (resultHeight <= 0) {
         scale = resultWidth / iwidth;
         w = Math.rint(iwidth * scale);
         h = Math.rint(iheight * scale);
      } else {
         w = resultWidth;
         h = resultHeight;

         // Aspect ratio is enforced only when both types are FIT or both are MAX. The smaller
         // scale is used, so 400x300 fitted into 200x200 becomes 200x150. Other combinations use
         // both sizes as given.
         if (((widthType == SizeType.FIT && heightType == SizeType.FIT)
               ||
              (widthType == SizeType.MAX && heightType == SizeType.MAX))
              &&
              preserve_ratio) {
            // then aspect ratio not preserved yet, do it

            double scale1 = resultWidth  / iwidth;
            double scale2 = resultHeight / iheight;
            double scale_min = Math.min(scale1, scale2);

            w = Math.rint(iwidth * scale_min);
            h = Math.rint(iheight * scale_min);
         }
      }

      return new double[] {w, h};
   }
}
