package com.obdelio.guiutil;

import static org.junit.Assert.*;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Checks that ImageTransferable returns the image object itself for imageFlavor and an encoded
 * stream for the PNG, JPEG and BMP flavors, each decoded by ImageIO back to 3 by 2 pixels, and
 * that an unsupported flavor throws UnsupportedFlavorException.
 */
public class ImageTransferableTest {
    @Test
    public void encodesImageInEachFlavor() throws Exception {
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        // One opaque red pixel, compared again after the PNG round trip.
        image.setRGB(1, 1, 0xFFFF0000);
        ImageTransferable data = new ImageTransferable(image);

        assertSame(image, data.getTransferData(DataFlavor.imageFlavor));

        for (DataFlavor flavor : new DataFlavor[] {
                ImageTransferable.IMAGE_PNG_FLAVOR,
                ImageTransferable.IMAGE_JPEG_FLAVOR,
                ImageTransferable.IMAGE_BMP_FLAVOR }) {
            assertTrue(data.isDataFlavorSupported(flavor));
            BufferedImage decoded = ImageIO.read((InputStream) data.getTransferData(flavor));
            assertEquals(flavor.getMimeType(), 3, decoded.getWidth());
            assertEquals(2, decoded.getHeight());
        }

        // JPEG is lossy, so the exact pixel is compared on the PNG output only.
        BufferedImage png = ImageIO.read((InputStream)
            data.getTransferData(ImageTransferable.IMAGE_PNG_FLAVOR));
        assertEquals(0xFFFF0000, png.getRGB(1, 1));

        try {
            data.getTransferData(DataFlavor.stringFlavor);
            fail();
        } catch (UnsupportedFlavorException expected) {
        }
    }
}
