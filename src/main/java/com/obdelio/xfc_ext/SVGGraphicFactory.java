/*
 * Turns SVG documents into raster graphics by running them through Batik transcoders at a
 * configured resolution. createGraphic only measures: ImageSizeCapture records the size Batik
 * computes in setImageSize, and the result is a GraphicImpl that still points at the SVG source.
 * convertGraphic renders that source again through ImageScalingTranscoder, which multiplies the
 * size by the scale factors and keeps the ARGB image, then writes it to a temp file in the
 * requested format. Both paths read the shared resolution field under settingsLock and set up
 * their transcoders through initTranscoder.
 */
package com.obdelio.xfc_ext;

import com.obdelio.fo.graphic.Graphic;
import com.obdelio.fo.graphic.GraphicEnv;
import com.obdelio.fo.graphic.GraphicFactoryBase;
import com.obdelio.fo.graphic.GraphicFactoryImpl;
import com.obdelio.fo.graphic.GraphicImpl;
import com.obdelio.fo.graphic.GraphicUtil;
import com.obdelio.fo.util.URLUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.batik.transcoder.ErrorHandler;
import org.apache.batik.transcoder.SVGAbstractTranscoder;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * Loads SVG files and converts them to scaled raster images.
 */
public final class SVGGraphicFactory extends GraphicFactoryBase {
    /**
     * Guards resolution so that setters and the two transcoding methods running on other threads
     * see a consistent value.
     */
    private final Object settingsLock = new Object();
    /**
     * Resolution in DPI, used both for unit conversion in Batik and as the resolution stored on
     * the resulting graphics.
     */
    private int resolution = 192;

    private static final String[] inputFormats = {
        "image/svg+xml", 
    };

    private static final String[] outputFormats = {
        "image/png", 
    };

    public SVGGraphicFactory() {
        super("SVG");
    }

    public void setResolution(int resolution) {
        // Non-positive values fall back to the default, so setResolution(0) stores 192.
        if (resolution <= 0) {
            resolution = 192;
        }

        synchronized (settingsLock) {
            this.resolution = resolution;
        }
    }

    public int getResolution() {
        synchronized (settingsLock) {
            return resolution;
        }
    }

    // --------------------------------------------------------------------
    
    public void setParameter(String name, String value) {
        if ("resolution".equals(name)) {
            // The -1 sentinel lets a null value reach setResolution, which resets it to 192, while
            // any text that is given must parse to a positive integer.
            int resolution = -1;

            if (value != null) {
                try {
                    resolution = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                }

                // A parse failure leaves -1, so "abc" and "0" are rejected with the same message.
                if (resolution <= 0) {
                    throw new IllegalArgumentException("'" + value + 
                        "', invalid value for parameter 'resolution':" + 
                        " should a positive integer (implicit unit=DPI)");
                }
            }

            setResolution(resolution);
        } else {
            throw new IllegalArgumentException("'" + name + 
                "', unknown parameter");
        }
    }

    public String getParameter(String name) {
        if ("resolution".equals(name)) {
            return Integer.toString(getResolution());
        }

        // Unknown names yield null here, whereas setParameter throws for them.
        return null;
    }

    // --------------------------------------------------------------------

    public String[] getInputFormats() {
        return inputFormats;
    }

    public String[] getOutputFormats() {
        return outputFormats;
    }

    // --------------------------------------------------------------------

    public Graphic createGraphic(String location,
        String format, Object userData,
        GraphicEnv env) throws Exception {

        // Read once so the transcoding hint and the resolution stored on the GraphicImpl agree
        // even if setResolution runs concurrently.
        int resolution = getResolution();

        // -----

        ImageSizeCapture transcoder = new ImageSizeCapture(
            new ErrorHandlerImpl(env), resolution);

        // The stream is closed in the finally block whether transcoding succeeds or throws.
        InputStream input = URLUtil.openStream(location);

        try {
            TranscoderInput in = new TranscoderInput(input);

            // Only non-data locations are set as the document URI, so Batik can resolve relative
            // references against them.
            if (!location.startsWith("data:")) {
                in.setURI(location);
            }

            // These bytes are never read; the transcode runs only so that setImageSize records the
            // document size.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transcoder.transcode(in, new TranscoderOutput(out));
        } finally {
            input.close();
        }

        int[] size = transcoder.getImageSize();
        
        // Width and height are pixels at the configured resolution, while the location remains the
        // original SVG.
        return new GraphicImpl(location, format, size[0], size[1], 
            resolution, resolution, 2, userData);
    }

    // --------------------------------------------------------------------

    private static final class ErrorHandlerImpl implements ErrorHandler {
        public ErrorHandlerImpl(GraphicEnv graphicEnv) {
            this.graphicEnv = graphicEnv;
        }

        public void warning(TranscoderException ex) 
            throws TranscoderException {
            // Recoverable problems are passed to the environment as warnings, so transcoding
            // carries on.
            graphicEnv.reportWarning("SVG transcoder warning: " + ex);
        }

        public void error(TranscoderException ex) 
            throws TranscoderException {
            graphicEnv.reportWarning("SVG transcoder error: " + ex);
        }

        public void fatalError(TranscoderException ex) 
            throws TranscoderException {
            // Rethrowing aborts transcode, which propagates out of createGraphic or
            // convertGraphic.
            throw ex;
        }

        private GraphicEnv graphicEnv;
    }

    private static final class ImageSizeCapture 
            extends SVGAbstractTranscoder {
        public ImageSizeCapture(ErrorHandler errorHandler, int resolution) {
            initTranscoder(this, errorHandler, resolution);
        }

        /**
         * Batik calls this during transcode with the computed document size; here it is only
         * stored.
         */
        protected void setImageSize(float width, float height) {
            this.width = width;
            this.height = height;
        }

        // int[] {width, height}
        public int[] getImageSize() {
            // Adding 0.5 before truncating rounds half up for non-negative sizes: 99.5 gives 100,
            // 99.4 gives 99.
            int w = (int) (width + 0.5);
            int h = (int) (height + 0.5);

            return new int[] {w, h};
        }
    }

    private static void initTranscoder(SVGAbstractTranscoder transcoder,
        ErrorHandler errorHandler, int resolution) {

        transcoder.setErrorHandler(errorHandler);

        transcoder.addTranscodingHint(
            SVGAbstractTranscoder.KEY_XML_PARSER_VALIDATING,
            Boolean.FALSE);

        // 25.4 mm per inch divided by DPI gives millimetres per pixel, so at 192 DPI one pixel is
        // about 0.1323 mm and a 1-inch-wide SVG measures 192 pixels.
        transcoder.addTranscodingHint(
            SVGAbstractTranscoder.KEY_PIXEL_UNIT_TO_MILLIMETER,
            new Float((float) (25.4 / resolution)));
    }

    // --------------------------------------------------------------------

    public Graphic convertGraphic(Graphic graphic,
        String format,
        double xScale, double yScale,
        Object userData,
        GraphicEnv env) 
            throws Exception {

        int resolution = getResolution();

        // -----

        ImageScalingTranscoder transcoder = new ImageScalingTranscoder(
            xScale, yScale, new ErrorHandlerImpl(env), resolution);

        // Rendering starts again from the graphic's location, so that location must still name the
        // SVG source, as createGraphic produces.
        String location = graphic.getLocation();

        InputStream input = URLUtil.openStream(location);

        try {
            TranscoderInput in = new TranscoderInput(input);

            if (!location.startsWith("data:")) {
                in.setURI(location);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            transcoder.transcode(in, new TranscoderOutput(out));
        } finally {
            input.close();
        }

        // -----

        BufferedImage image = transcoder.getScaledImage();
        // The temp file takes its suffix from the output format, and the image is written with the
        // resolution as metadata.
        File file = env.createTempFile(GraphicUtil.formatToSuffix(format));

        GraphicFactoryImpl.writeImage(
            image, resolution, resolution, format, file);

        // Dimensions come from the rendered image, so they already include the scaling.
        return new GraphicImpl(URLUtil.fileToLocation(file), format,
            image.getWidth(), image.getHeight(), 
            resolution, resolution, 2, userData);
    }

    // --------------------------------------------------------------------

    private static final class ImageScalingTranscoder
            extends ImageTranscoder {
        public ImageScalingTranscoder(double xScale, double yScale, 
            ErrorHandler errorHandler, int resolution) {
            this.xScale = xScale;
            this.yScale = yScale;

            initTranscoder(this, errorHandler, resolution);
        }

        protected void setImageSize(float width, float height) {
            // A 100x50 document with xScale 2 and yScale 0.5 becomes 200x25, and ImageTranscoder
            // then renders at that size.
            if (xScale != 1.0 || yScale != 1.0) {
                this.width = (float) (width * xScale);
                this.height = (float) (height * yScale);
            } else {
                this.width = width;
                this.height = height;
            }
        }

        public BufferedImage createImage(int width, int height) {
            // ARGB keeps transparent areas of the SVG transparent in the raster.
            return new BufferedImage(width, height, 
                BufferedImage.TYPE_INT_ARGB);
        }

        // Keeps the rendered image instead of writing it to the output.
        public void writeImage(BufferedImage img, TranscoderOutput output)
            throws TranscoderException {
            // Captures the rendering in memory; scaledImage stays null if transcode never reaches
            // this call.
            scaledImage = img;
        }

        public BufferedImage getScaledImage() {
            return scaledImage;
        }

        private double xScale;
        private double yScale;

        private BufferedImage scaledImage;
    }
}
