/*
 * Holds a one-bit-per-pixel bitmap and renders it as a two-color AWT Image. Set bits take the
 * foreground color and clear bits the background. The constructor and getBytes share the caller's
 * byte array by reference.
 */
package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;

public final class Bitmap {
    private int width, height;
    private byte[] bytes;

    public Bitmap(int width, int height, byte[] bytes) {
        this.width = width;
        this.height = height;
        this.bytes = bytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public Image getImage(Color foreground) {
        return getImage(foreground, null);
    }

    public Image getImage(Color foreground, Color background) {
        // This is the number of bytes per row, with the width rounded up to whole bytes: a width
        // of 10 gives 2.
        int bitsPerRow = ((width + 7) / 8);

        int[] data = new int[width * height];

        // A null foreground becomes 0, which is transparent. A null background becomes 0xFFFFFF,
        // whose alpha is 0, which is also transparent.
        int rgb1 = (foreground == null ?
                    0 :
                    ((foreground.getAlpha() << 24) |
                     (foreground.getRed() << 16) |
                     (foreground.getGreen() << 8) |
                     foreground.getBlue()));
        int rgb2 = (background == null ?
                    0xFFFFFF :
                    ((background.getAlpha() << 24) |
                     (background.getRed() << 16) |
                     (background.getGreen() << 8) |
                     background.getBlue()));

        int mask = 128;
        int ii, p = 0;
        // Each row starts on a byte boundary; bits are read least significant
        // first.
        for (int j = 0; j < height; ++j) {
            mask = 128;
            // ii starts one before the row's first byte because it is pre-incremented.
            ii = -1 + j*bitsPerRow;
            byte b = 0;
            for (int i = 0; i < width; i++) {
                // mask begins at 128 so that the first pixel loads a byte and tests bit 0. For
                // example, byte 0x05 makes pixels 0 and 2 foreground.
                if (mask == 128) {
                    b = bytes[++ii];
                    mask = 1;
                } else {
                    mask <<= 1;
                }

                data[p++] = ((b & mask) == 0 ? rgb2 : rgb1);
            }
        }

        MemoryImageSource source = new MemoryImageSource(width, height, data,
                                                         0, width);
        Image image = Toolkit.getDefaultToolkit().createImage(source);
        image = (image == null ? null : ImageResource.loadImage(image));
        return image;
    }
}
