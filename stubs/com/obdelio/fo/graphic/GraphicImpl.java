/*
 * A PLAIN STAND-IN for GraphicImpl of the XSL-FO converter com.obdelio.fo (a whole renderer that
 * no registry serves), written from this project's callers: an image with its size and
 * resolution.
 */
package com.obdelio.fo.graphic;

public class GraphicImpl implements Graphic {
    private final String location;
    final String format;
    final int width;
    final int height;
    final double xResolution;
    final double yResolution;
    final int type;
    final Object userData;

    /**
     * @param format MIME type, e.g. "image/png".
     * @param width in pixels.
     * @param height in pixels.
     * @param xResolution DPI.
     * @param yResolution DPI.
     * @param type the kind of image, as numbered by the converter (the callers give 2 for
     * raster images converted from SVG).
     */
    public GraphicImpl(String location, String format, int width, int height,
                       double xResolution, double yResolution, int type, Object userData) {
        this.location = location;
        this.format = format;
        this.width = width;
        this.height = height;
        this.xResolution = xResolution;
        this.yResolution = yResolution;
        this.type = type;
        this.userData = userData;
    }

    @Override
    public String getLocation() {
        return location;
    }
}
