package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Bitmap data: monochrome raster with rows
 * aligned on a byte boundary (byte = 8 bits), bit value = 1 if the pixel is in
 * the foreground, bit value = 0 otherwise, left-to-right, top-to-bottom pixel
 * arrangement.
 */
public final class Bitmap {
    private int width;
    private int height;
    /**
     * The array is kept as given, not copied; getImage expects at least ((width+7)/8)*height
     * bytes.
     */
    private byte[] bytes;

    /**
     * Creates a bitmap from the specified bytes.
     */
    public Bitmap(int width, int height, byte[] bytes) {
        this.width = width;
        this.height = height;
        this.bytes = bytes;
    }

    /**
     * Returns the width of this bitmap in pixels.
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of this bitmap in pixels.
     */
    public int getHeight() {
        return height;
    }

    /**
     * Returns the bytes composing this bitmap.
     */
    public byte[] getBytes() {
        return bytes;
    }

    /**
     * Returns an AWT (Rendered)Image instance containing the pixels
     * representing the bits of this bitmap in foreground color (1 bits) and
     * transparent pixels (0 bits).
     */
    public Image getImage(Color fore) {
        return getImage(fore, null);
    }

    /**
     * Returns an AWT (Rendered)Image instance containing the pixels
     * representing the bits of this bitmap in a specific fore- and background
     * colors.
     */
    public Image getImage(Color fore, Color back) {
        // Each row starts on a byte boundary. For example, width 10 gives 2 bytes per row, the
        // last 6 bits unused.
        int bytesPerRow = (width+7)/8;
        int[] pixels = new int[width*height];

        int foreColor, backColor;
        if (fore == null) {
            // A null foreground draws 1 bits fully transparent.
            foreColor = 0x00000000; // Transparent pixel.
        } else {
            foreColor = (fore.getAlpha() << 24) |
                        (fore.getRed() << 16)   |
                        (fore.getGreen() << 8)  |
                        fore.getBlue();
        }
        if (back == null) {
            // A null background gives transparent white, alpha 0.
            backColor = 0x00FFFFFF;
        } else {
            backColor = (back.getAlpha() << 24) |
                        (back.getRed() << 16)   |
                        (back.getGreen() << 8)  |
                        back.getBlue();
        }

        int pixIndex = 0;
        for (int y = 0; y < height; ++y) {
            // Starting at 0x80 makes the first pixel of each row load a fresh byte.
            int mask = 0x80; // Bitmask for first byte.
            // Starts one byte before the row because the first pixel pre-increments the index.
            int byteIndex = y*bytesPerRow-1;
            int b = 0;

            for (int x = 0; x < width; ++x) {
                if (mask == 0x80) {
                    // Read next byte.
                    b = bytes[++byteIndex];
                    // Within a byte, the first pixel is taken from bit 0x01 and later pixels from
                    // higher bits, up to 0x80.
                    mask = 0x01; // Bitmask for next byte.
                } else {
                    mask <<= 1;
                }
                
                pixels[pixIndex++] = ((b & mask) == 0) ? backColor : foreColor;
            }
        }

        BufferedImage image = new BufferedImage(
            width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);

        return image;
    }
}
