/*
 * A small replacement for JimiWriter of Sun's Jimi image library (com.sun.jimi.core), written from
 * this project's callers, doing the work over javax.imageio: encodes the image of an
 * ImageProducer in the format of the output file's extension, with the options set on it.
 */
package com.sun.jimi.core;

import com.sun.jimi.core.options.FormatOptionSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JimiWriter {
    private final ImageWriter writer;
    private ImageProducer source;
    private FormatOptionSet options;

    JimiWriter(ImageWriter writer) {
        this.writer = writer;
    }

    public void setSource(ImageProducer source) {
        this.source = source;
    }

    public void setOptions(FormatOptionSet options) {
        this.options = options;
    }

    /** Writes the source image to the file path, replacing it. */
    public void putImage(String path) throws JimiException {
        if (source == null) {
            throw new JimiException("no source image");
        }

        PixelGrabber grabber = new PixelGrabber(
            Toolkit.getDefaultToolkit().createImage(source), 0, 0, -1, -1, true);
        try {
            if (!grabber.grabPixels()) {
                throw new JimiException("cannot get the pixels of the source image");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new JimiException("interrupted while getting the source image");
        }
        int width = grabber.getWidth();
        int height = grabber.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, (int[]) grabber.getPixels(), 0, width);

        if (!writer.getOriginatingProvider().canEncodeImage(
                ImageTypeSpecifier.createFromRenderedImage(image))) {
            // E.g. JPEG or BMP: no alpha channel, so the image is laid on white.
            BufferedImage rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, width, height);
            g.drawImage(image, 0, 0, null);
            g.dispose();
            image = rgb;
        }

        ImageWriteParam param = writer.getDefaultWriteParam();
        if (options != null) {
            options.apply(param);
        }

        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path));
             ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(image, null, null), param);
        } catch (IOException e) {
            throw new JimiException("cannot write image '" + path + "': " + e.getMessage());
        } finally {
            writer.dispose();
        }
    }
}
