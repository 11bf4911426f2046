/*
 * A small replacement for JimiReader of Sun's Jimi image library (com.sun.jimi.core), written from
 * this project's callers, doing the work over javax.imageio: holds the bytes of one image, read
 * when the reader is created (from a URL: on first use), and decodes them once, on first use.
 */
package com.sun.jimi.core;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageProducer;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class JimiReader {
    private byte[] data;
    private final String source;
    private final URL url;
    private BufferedImage image;

    JimiReader(byte[] data, String source) {
        this.data = data;
        this.source = source;
        this.url = null;
    }

    JimiReader(URL url) {
        this.source = url.toExternalForm();
        this.url = url;
    }

    /**
     * ImageIO always decodes the whole image before getImage returns, so the image is complete
     * whether blocking is asked for or not.
     */
    public void setBlocking(boolean blocking) {
    }

    public synchronized Image getImage() throws JimiException {
        if (image == null) {
            if (data == null) {
                try (InputStream in = url.openStream()) {
                    data = in.readAllBytes();
                } catch (IOException e) {
                    throw new JimiException("cannot read '" + url + "': " + e.getMessage());
                }
            }
            try {
                image = ImageIO.read(new ByteArrayInputStream(data));
            } catch (IOException e) {
                throw new JimiException("cannot decode image '" + source + "': " + e.getMessage());
            }
            if (image == null) {
                throw new JimiException("cannot decode image '" + source
                                        + "': unsupported image format");
            }
        }
        return image;
    }

    public ImageProducer getImageProducer() throws JimiException {
        return getImage().getSource();
    }
}
