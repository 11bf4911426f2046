/*
 * Helpers shared by image toolkits: detecting an image format from leading bytes, testing a byte
 * prefix, and computing and applying a target size. detectImageFormat walks a signature table that
 * runs parallel to an extension table, using match. scaleImage gets the target size from
 * computeScaledSize, rounds it, and scales only when the size changes.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.awtutil.AWTUtil;

import java.awt.Image;

/** 
 * Utilities for use of image toolkits.
 * 
 */
public final class ImageToolkitUtil
{
    /** Well known image formats. */
    private static final byte[][][] FORMAT_SIGNATURES = new byte[][][] {
        // Graphics Interchange Format (GIF).
        { {'G','I','F'} },

        // Joint Photographic Experts Group (JPEG).
        { {(byte) 0xff, (byte) 0xd8, (byte) 0xff} },

        // Portable Network Graphics (PNG).
        { {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'} }, 

        // Windows bitmap (BMP).
        { {'B', 'M'} },

        // Tagged Image File Format (TIFF).
        { {'M', 'M'}, {'I', 'I'} },
    };

    /** Filename extensions for the well known image formats. */
    private static final String[][] FILE_EXTENSIONS = new String[][] {
        { "gif" },
        { "jpeg", "jpg" },
        { "png" },
        { "bmp", "dib" }, 
        { "tiff", "tif" }, 
    };

    /** 
     * Tries to detect the file formats which can be stored in an array of
     * bytes (its "content"). 
     *
     * @return an array whose element #0 is a file extension such
     * as "png". null if the file format cannot be detected.
     */
    public static String[]  detectImageFormat(byte[] bytes)
    {
        // FORMAT_SIGNATURES[i] pairs with FILE_EXTENSIONS[i]. The first signature that matches
        // returns that row of the extension table itself, and null means no signature matched.
        int i, j;

        for (i = 0; i < FORMAT_SIGNATURES.length; ++i) {
            byte[][] signatures = FORMAT_SIGNATURES[i];

            for (j = 0; j < signatures.length; ++j) {
                if (match(signatures[j], bytes)) {
                    return FILE_EXTENSIONS[i];
                }
            }
        }

        return null;
    }

    /** Does the specified signature match the beginning of bytes? */
    public static boolean match(byte[] signature, byte[] bytes)
    {
        // Tests only the first signature.length bytes. Data shorter than the signature never
        // matches, and an empty signature matches any data.
        int signatureLen = signature.length;

        if (bytes.length < signatureLen) {
            return false;
        }

        for (int i = 0; i < signatureLen; ++i) {
            if (bytes[i] != signature[i]) {
                return false;
            }
        }

        return true;
    }

    /** Scales image to the size specified by the width and height. */
    public static Image scaleImage(Image image,
        double widthValue, int widthType, 
        double heightValue, int heightType,
        boolean keepAspectRatio, boolean smooth)
    {
        int originalWidth = image.getWidth(null);
        int originalHeight = image.getHeight(null);

        // A width or height of zero or less means the size is not yet known, so the image is
        // returned unscaled.
        if (originalWidth <= 0 || originalHeight <= 0) {
            return image;
        }

        double[] size = 
            computeScaledSize(originalWidth, originalHeight,
                widthValue, widthType, heightValue, heightType, 
                keepAspectRatio);
        if (size == null) {
            return image;
        }

        // Rounded to the nearest integer and clamped to at least 1; for example, 0.4 rounds to 0
        // and becomes 1.
        int scaledWidth = (int) Math.rint(size[0]);
        if (scaledWidth <= 0) {
            scaledWidth = 1;
        }

        int scaledHeight = (int) Math.rint(size[1]);
        if (scaledHeight <= 0) {
            scaledHeight = 1;
        }

        // Scaling happens only when the rounded size differs from the original.
        if (scaledWidth != originalWidth || scaledHeight != originalHeight) {
            return AWTUtil.getScaledImage(image, 
                        scaledWidth, scaledHeight, smooth);
        }

        return image;
    }

    /** Computes scaled size of an image. */
    public static double[] computeScaledSize(
        double originalWidth, double originalHeight,
        double widthValue, int widthType, 
        double heightValue, int heightType,
        boolean keepAspectRatio)
    {
        // A value of -1 means the dimension is unspecified. A value of zero or less, or any type
        // other than the four handled (including SIZE_TYPE_NONE), leaves it at -1.
        double width = -1;
        double height = -1;

        if (widthValue > 0) {
            switch (widthType) {
            case ImageRendererConstants.SIZE_TYPE_PX:
                width = widthValue;
                break;

            case ImageRendererConstants.SIZE_TYPE_PERCENT:
                // Percent is relative to the original: 50 with an original width of 200 gives 100.
                width = originalWidth * widthValue / 100.0d;
                break;

            case ImageRendererConstants.SIZE_TYPE_FIT:
                width = widthValue;
                break;

            case ImageRendererConstants.SIZE_TYPE_MAX:
                // MAX never enlarges: a maximum of 150 with an original of 200 gives 150, while a
                // maximum of 300 gives 200.
                width = Math.min(originalWidth, widthValue);
                break;
            }
        }

        if (heightValue > 0) {
            switch (heightType) {
            case ImageRendererConstants.SIZE_TYPE_PX:
                height = heightValue;
                break;

            case ImageRendererConstants.SIZE_TYPE_PERCENT:
                height = originalHeight * heightValue / 100.0d;
                break;

            case ImageRendererConstants.SIZE_TYPE_FIT:
                height = heightValue;
                break;

            case ImageRendererConstants.SIZE_TYPE_MAX:
                height = Math.min(originalHeight, heightValue);
                break;
            }
        }

        double finalWidth = -1;
        double finalHeight = -1;

        // With neither dimension given there is nothing to compute, and scaleImage then returns
        // the image unchanged.
        if (width <= 0) {
            if (height <= 0) {
                return null;
            } else {
                // No width.
                double ratio = height / originalHeight;
                finalWidth = Math.rint(ratio * originalWidth);
                finalHeight = Math.rint(ratio * originalHeight);
            }
        } else if (height <= 0) {
            // No height.
            double ratio = width / originalWidth;
            // Only the width is given. For example, 200x100 with a width of 50 gives ratio 0.25
            // and a size of 50x25.
            finalWidth = Math.rint(ratio * originalWidth);
            finalHeight = Math.rint(ratio * originalHeight);
        } else {
            // Both are FIT or both are MAX, and the aspect ratio is kept, so the smaller ratio
            // makes the image fit inside both. For example, 200x100 fitted into 100x100 gives
            // min(0.5, 1) = 0.5 and a size of 100x50.
            if (((widthType == ImageRendererConstants.SIZE_TYPE_FIT && 
                      heightType == ImageRendererConstants.SIZE_TYPE_FIT) ||
                     (widthType == ImageRendererConstants.SIZE_TYPE_MAX && 
                          heightType == ImageRendererConstants.SIZE_TYPE_MAX))
                && keepAspectRatio) {
                double ratio = 
                    Math.min(width / originalWidth, height / originalHeight);
                finalWidth = Math.rint(ratio * originalWidth);
                finalHeight = Math.rint(ratio * originalHeight);
            } else {
                // Otherwise both sizes are used as given, so the aspect ratio can change. These
                // values are not rounded here; scaleImage rounds them.
                finalWidth = width;
                finalHeight = height;
            }
        }

        return new double[] {finalWidth, finalHeight};
    }
}
