/*
 * Turns a packed one-bit-per-pixel mask into an Image. Set bits are painted in an opaque
 * foreground color, and clear bits in an opaque background or fully transparent white. Each row
 * starts on a byte boundary, and bits are read least significant first. The finished image is
 * passed through ImageResource.loadImage, so the result is null if loading does not complete.
 */
package com.obdelio.xmledit.awtutil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;

public class Bitmap {
    private int width;
    private int height;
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

    public Image getImage(Color color) {
        return getImage(color, null);
    }

    public Image getImage(Color color, Color background) {
        // Bytes per row, rounded up. For example, width 10 gives (10+7)/8 = 2 bytes, and the last
        // 6 bits of the second byte are padding.
        int bytesPerRow = (width + 7)/8;
        int[] pixels = new int[width*height];

        // Packs the color as ARGB with alpha forced to 0xFF; any alpha in the Color argument is
        // ignored.
        int foreground = 0xFF000000 |
            (color.getRed()   << 16) |
            (color.getGreen() << 8 ) |
            color.getBlue();

        int bg;
        if (background == null) {
            // With no background, clear bits become fully transparent (alpha 0).
            bg = 0x00FFFFFF;
        } else {
            bg = 0xFF000000 |
                 (background.getRed()   << 16) |
                 (background.getGreen() << 8 ) |
                 background.getBlue();
        }

        int p = 0;
        for (int y = 0; y < height; ++y) {
            // rows are right-padded to an integral number of bytes.

            int mask = 0x80;
            // i starts one byte before the row, and mask starts at 0x80, so at x = 0 the first
            // byte is loaded. The mask then walks 0x01, 0x02 … 0x80, and at x = 8 the next byte is
            // loaded. b is sign-extended from the byte, but only the low eight bits are ever
            // masked.
            for (int x = 0, i = y*bytesPerRow - 1, b = 0; x < width; ++x) {
                if (mask == 0x80) {
                    ++i;
                    b = bytes[i];
                    mask = 0x01;
                } else {
                    mask = (mask << 1);
                }

                pixels[p++] = (b & mask) == 0 ? bg : foreground;
            }
        }

        ImageProducer producer = 
                new MemoryImageSource(width, height, pixels, 0, width);
        Image image =
                Toolkit.getDefaultToolkit().createImage(producer);

        // Waits for the MemoryImageSource image to finish producing; if it does not finish, null
        // is returned instead of a partial image.
        return image == null ? null : ImageResource.loadImage(image);
    }
}
