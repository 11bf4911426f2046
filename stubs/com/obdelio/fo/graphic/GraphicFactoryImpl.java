/*
 * A PLAIN STAND-IN for GraphicFactoryImpl of the XSL-FO converter com.obdelio.fo (a whole renderer
 * that no registry serves), written from this project's callers, doing the work over
 * javax.imageio: writes a raster image with its resolution.
 */
package com.obdelio.fo.graphic;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

public final class GraphicFactoryImpl {
    private GraphicFactoryImpl() {
    }

    /**
     * Writes image to file in format (a MIME type such as "image/png"), recording the resolution
     * (DPI) in the file where the format has a place for it.
     */
    public static void writeImage(BufferedImage image, int xResolution, int yResolution,
                                  String format, File file)
        throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByMIMEType(format);
        if (!writers.hasNext()) {
            throw new IOException("cannot write images of type '" + format + "'");
        }
        ImageWriter writer = writers.next();
        try {
            IIOMetadata metadata = writer.getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(image), null);
            if (metadata != null && !metadata.isReadOnly()) {
                if ("javax_imageio_png_1.0".equals(metadata.getNativeMetadataFormatName())) {
                    // The JDK's PNG writer misreads the standard pixel size: pHYs is set itself.
                    IIOMetadataNode phys = new IIOMetadataNode("pHYs");
                    phys.setAttribute("pixelsPerUnitXAxis",
                                      Long.toString(Math.round(xResolution / 0.0254)));
                    phys.setAttribute("pixelsPerUnitYAxis",
                                      Long.toString(Math.round(yResolution / 0.0254)));
                    phys.setAttribute("unitSpecifier", "meter");
                    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_png_1.0");
                    root.appendChild(phys);
                    metadata.mergeTree("javax_imageio_png_1.0", root);
                } else if (metadata.isStandardMetadataFormatSupported()) {
                    // Standard metadata gives the size of a pixel in millimetres.
                    IIOMetadataNode horizontal = new IIOMetadataNode("HorizontalPixelSize");
                    horizontal.setAttribute("value", Double.toString(25.4 / xResolution));
                    IIOMetadataNode vertical = new IIOMetadataNode("VerticalPixelSize");
                    vertical.setAttribute("value", Double.toString(25.4 / yResolution));
                    IIOMetadataNode dimension = new IIOMetadataNode("Dimension");
                    dimension.appendChild(horizontal);
                    dimension.appendChild(vertical);
                    IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
                    root.appendChild(dimension);
                    metadata.mergeTree("javax_imageio_1.0", root);
                }
            }
            if (file.exists() && !file.delete()) {
                throw new IOException("cannot replace '" + file + "'");
            }
            try (ImageOutputStream out = ImageIO.createImageOutputStream(file)) {
                writer.setOutput(out);
                writer.write(new IIOImage(image, null, metadata));
            }
        } finally {
            writer.dispose();
        }
    }
}
