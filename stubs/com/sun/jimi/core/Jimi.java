/*
 * A small replacement for Jimi of Sun's Jimi image library (com.sun.jimi.core), written from this
 * project's callers, doing the work over javax.imageio: creates readers and writers for the image
 * formats ImageIO handles (PNG, JPEG, GIF, BMP, WBMP, TIFF in the JDK).
 */
package com.sun.jimi.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

public final class Jimi {
    private Jimi() {
    }

    /** MIME types of the formats that can be read. */
    public static String[] getDecoderTypes() {
        return ImageIO.getReaderMIMETypes();
    }

    /** MIME types of the formats that can be written. */
    public static String[] getEncoderTypes() {
        return ImageIO.getWriterMIMETypes();
    }

    /**
     * The image is read from url on first use, so that a reader can be made for a URL that only
     * names a format (the editor asks its toolkits about "file:///any.png"); flags (Jimi's loading
     * hints) do not matter, the image being always decoded in memory.
     */
    public static JimiReader createJimiReader(URL url, int flags) throws JimiException {
        return new JimiReader(url);
    }

    /** Like createJimiReader(URL, int), for a file. */
    public static JimiReader createJimiReader(String path, int flags) throws JimiException {
        try {
            return new JimiReader(Files.readAllBytes(Paths.get(path)), path);
        } catch (IOException e) {
            throw new JimiException("cannot read '" + path + "': " + e.getMessage());
        }
    }

    /**
     * Reads an image of the given MIME type (e.g. "image/png") from in, which is read to its end
     * now but not closed.
     */
    public static JimiReader createTypedJimiReader(InputStream in, String mimeType, int flags)
        throws JimiException {
        if (!ImageIO.getImageReadersByMIMEType(mimeType).hasNext()) {
            throw new JimiException("no decoder for '" + mimeType + "'");
        }
        try {
            return new JimiReader(in.readAllBytes(), mimeType + " stream");
        } catch (IOException e) {
            throw new JimiException("cannot read " + mimeType + " stream: " + e.getMessage());
        }
    }

    /** A writer in the format given by the extension of path, e.g. ".png". */
    public static JimiWriter createJimiWriter(String path) throws JimiException {
        String name = Paths.get(path).getFileName().toString();
        int dot = name.lastIndexOf('.');
        Iterator<ImageWriter> writers = (dot < 0) ? null
            : ImageIO.getImageWritersBySuffix(name.substring(dot + 1));
        if (writers == null || !writers.hasNext()) {
            throw new JimiException("no encoder for '" + path + "'");
        }
        return new JimiWriter(writers.next());
    }
}
