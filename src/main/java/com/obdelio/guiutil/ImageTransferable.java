/*
 * Offers one image to the clipboard or a drag as four flavors: the image object itself, or PNG,
 * JPEG or BMP bytes. getTransferDataFlavors and isDataFlavorSupported both read DATA_FLAVORS.
 * getTransferData maps a flavor to an ImageIO format name and a pixel type, then encodes the image
 * anew at each call, with nothing cached.
 */
package com.obdelio.guiutil;

import java.awt.Image;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Transfers an image (e.g. to the system clipboard) as a Java Image or as
 * PNG, JPEG or BMP bytes.
 */
public final class ImageTransferable implements Transferable, ClipboardOwner {
    /**
     * These MIME types name InputStream as representation class, so getTransferData returns a
     * stream, not a byte array.
     */
    public static final DataFlavor IMAGE_PNG_FLAVOR =
        createFlavor("image/png; class=java.io.InputStream");
    public static final DataFlavor IMAGE_JPEG_FLAVOR =
        createFlavor("image/jpeg; class=java.io.InputStream");
    public static final DataFlavor IMAGE_BMP_FLAVOR =
        createFlavor("image/bmp; class=java.io.InputStream");

    /**
     * The supported flavors, in order of preference.
     */
    public static final DataFlavor[] DATA_FLAVORS = {
        DataFlavor.imageFlavor, IMAGE_PNG_FLAVOR, IMAGE_JPEG_FLAVOR, IMAGE_BMP_FLAVOR
    };

    /**
     * A checked ClassNotFoundException is wrapped unchecked so these static field initializers
     * need no try block.
     */
    private static DataFlavor createFlavor(String mimeType) {
        try {
            return new DataFlavor(mimeType);
        } catch (ClassNotFoundException shouldNotHappen) {
            throw new RuntimeException(shouldNotHappen);
        }
    }

    private final Image image;

    public ImageTransferable(Image image) {
        this.image = image;
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy, so callers cannot reorder or replace entries of the shared array.
        return DATA_FLAVORS.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        for (DataFlavor f : DATA_FLAVORS) {
            if (f.equals(flavor)) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor)
        throws UnsupportedFlavorException, IOException {
        // The Java image flavor gets the wrapped image as is, with no conversion.
        if (DataFlavor.imageFlavor.equals(flavor)) {
            return image;
        }

        String format;
        int imageType;
        if (IMAGE_PNG_FLAVOR.equals(flavor)) {
            format = "png";
            imageType = BufferedImage.TYPE_INT_ARGB;
        } else if (IMAGE_JPEG_FLAVOR.equals(flavor)) {
            format = "jpeg";
            imageType = BufferedImage.TYPE_INT_RGB; // No alpha in JPEG or BMP.
        } else if (IMAGE_BMP_FLAVOR.equals(flavor)) {
            format = "bmp";
            imageType = BufferedImage.TYPE_INT_RGB;
        } else {
            throw new UnsupportedFlavorException(flavor);
        }

        BufferedImage buffered = AWTUtil.toBufferedImage(image, imageType);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // ImageIO.write returns false instead of throwing when no writer handles the format, hence
        // this check.
        if (!ImageIO.write(buffered, format, bytes)) {
            throw new IOException("no ImageIO writer for format \"" + format + "\"");
        }
        // Each call yields a fresh stream positioned at the start of the encoded bytes.
        return new ByteArrayInputStream(bytes.toByteArray());
    }

    /**
     * Left empty: losing clipboard ownership calls for no action here.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
