/*
 * A small replacement for JimiControl of Sun's Jimi image library (com.sun.jimi.core), written
 * from this project's callers, doing the work over javax.imageio: tells which file extensions
 * have an image decoder and an encoder.
 */
package com.sun.jimi.core;

import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

public class JimiControl {
    /** The ImageIO reader provider for files ending in "." + ext, or null when there is none. */
    protected static ImageReaderSpi getDecoderByFileExtension(String ext) {
        Iterator<ImageReader> readers = ImageIO.getImageReadersBySuffix(ext);
        return readers.hasNext() ? readers.next().getOriginatingProvider() : null;
    }

    /** The ImageIO writer provider for files ending in "." + ext, or null when there is none. */
    protected static ImageWriterSpi getEncoderByFileExtension(String ext) {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(ext);
        return writers.hasNext() ? writers.next().getOriginatingProvider() : null;
    }
}
