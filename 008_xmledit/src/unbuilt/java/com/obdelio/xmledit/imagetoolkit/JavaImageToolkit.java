/*
 * Adapts the javax.imageio plugins to the ImageToolkit interface. The URL renderer picks a reader
 * from the URL's file extension, and the byte renderer picks one from the format that
 * ImageToolkitUtil detects. Both renderers read only the first image and pass it through
 * ImageToolkitUtil.scaleImage. The converter checks that a reader exists for the input extension
 * and a writer for the output extension. It then decodes the file and writes it with a writer that
 * can encode that image type, tuned by name/value parameters. The description lists the readable
 * and writable suffixes; it is computed on first use and then cached.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.Console;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.StringUtil;
import com.obdelio.xmledit.util.URLPathUtil;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.spi.ServiceRegistry;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

public class JavaImageToolkit implements ImageToolkit
{
    /**
     * Null until the first getDescription call builds it; the same text is returned after that.
     */
    private String description;
    
    public JavaImageToolkit()
    {
    }

    public String getName()
    {
        return "Java";
    }

    public String getDescription()
    {
        if (description == null)
            initDescription();
        return description;
    }

    private void initDescription()
    {
        // Walks the registered reader and writer providers in the default registry to collect the
        // suffixes they declare.
        IIORegistry registry = IIORegistry.getDefaultInstance();

        // Readers.

        HashSet readSuffixes = new HashSet();
        {
            Iterator iter = null;

            try {
                // On first use the provider class is looked up and stored in the static field,
                // then reused. The true argument asks for the registry's ordering. If the category
                // is not registered, the IllegalArgumentException is swallowed, iter stays null
                // and the "Can read" list comes out empty.
                iter = registry.getServiceProviders(
                    imageReaderSpiClass == null ?
                    (imageReaderSpiClass = JavaImageToolkit.
                            classForName("javax.imageio.spi.ImageReaderSpi")) : 
                    imageReaderSpiClass, true);
            } catch (IllegalArgumentException ex) {
            }

            if (iter != null) {
                while (iter.hasNext()) {
                    ImageReaderSpi spi = (ImageReaderSpi) iter.next();
                    String[] suffixes = spi.getFileSuffixes();
                    for (int i = 0; i < suffixes.length; ++i)
                        readSuffixes.add(suffixes[i].toLowerCase());
                }
            }
        }

        // Writers.

        HashSet writeSuffixes = new HashSet();
        {
            Iterator iter = null;

            try {
                iter = registry.getServiceProviders(
                    imageWriterSpiClass == null ?
                    (imageWriterSpiClass = JavaImageToolkit.
                            classForName("javax.imageio.spi.ImageWriterSpi")) : 
                    imageWriterSpiClass, true);
            } catch (IllegalArgumentException ex) {
            }

            if (iter != null) {
                while (iter.hasNext()) {
                    ImageWriterSpi spi = (ImageWriterSpi) iter.next();
                    String[] suffixes = spi.getFileSuffixes();
                    for (int i = 0; i < suffixes.length; ++i)
                        writeSuffixes.add(suffixes[i].toLowerCase());
                }
            }
        }

        StringBuffer buf = new StringBuffer();

        buf.append("Built-in javax.imageio ");
            
        String javaVersion = System.getProperty("java.version");
        // A placeholder is used if the system property is missing, so the text never contains
        // "null".
        if (javaVersion == null)
            javaVersion = "java.version???";
        buf.append(javaVersion);
        buf.append(".\n");

        buf.append("Can read: ");
        String[] suffixes = new String[readSuffixes.size()];
        readSuffixes.toArray(suffixes);
        // Sorting makes the listed order independent of the order in which providers are
        // registered.
        Arrays.sort(suffixes);
        buf.append(StringUtil.join(suffixes, ", "));
        buf.append(".\n");

        buf.append("Can write: ");
        suffixes = new String[writeSuffixes.size()];
        writeSuffixes.toArray(suffixes);
        Arrays.sort(suffixes);
        buf.append(StringUtil.join(suffixes, ", "));
        buf.append(".\n");

        description = buf.toString();
    }
    
    // ------------------------------------------------------------------------

    public ImageRenderer getImageRenderer(URL url)
    {
        // The extension comes from the URL's external form, so a URL whose path has no extension
        // gets no renderer.
        String ext = URLPathUtil.extension(url.toExternalForm());
        if (ext.length() == 0)
            return null;

        // The renderer captures this single reader, and createImage resets it, so a returned
        // renderer can create more than one image.
        final ImageReader imageReader = getImageReader(ext.toLowerCase());
        if (imageReader == null)
            return null;

        return new ImageRendererAdapter() {
            public Image createImage(URL url, 
                                     double xScale, 
                                     int width,                           
                                     double yScale, 
                                     int height,
                                     boolean ratioInvariant,
                                     boolean keepRatio,
                                     double defaultDPI)
                throws Exception
            {
                BufferedImage img = null;
                // The stream is opened before the try block, so a failure to open it leaves
                // nothing to clean up.
                InputStream inputStream = url.openStream();
                ImageInputStream inputStream2 = null;

                try {
                    inputStream2 = ImageIO.
                        createImageInputStream(inputStream);

                    // ImageIO returns null when no installed stream provider can wrap the input,
                    // and that case is turned into an error here.
                    if (inputStream2 == null) {
                        throw new IIOException("cannot create an ImageInputStream for a java.io.InputStream");
                    }

                    ImageReadParam readParam = imageReader.getDefaultReadParam();
                    // Seek-forward-only and ignore-metadata are both set, so the reader may
                    // discard data it has passed and skips metadata it does not need.
                    imageReader.setInput(inputStream2, true, true);
                    
                    // Only image index 0 is decoded; any further images in a multi-image file are
                    // ignored.
                    img = imageReader.read(0, readParam);
                } finally {
                    // Runs even when reading fails, so the reader is reset and the source
                    // stream closed on every path.
                    imageReader.reset();
                    if (inputStream2 != null)
                        inputStream2.close();
                    inputStream.close();
                }

                return ImageToolkitUtil.
                    scaleImage(img, xScale, width, yScale, height, 
                        ratioInvariant, keepRatio);
            }
        };
    }

    public ImageRenderer getImageRenderer(byte[] bytes)
    {
        // Format detection relies on the content alone; null means the bytes were not recognised,
        // and then this toolkit offers no renderer.
        String[] extensions = ImageToolkitUtil.detectImageFormat(bytes);
        if (extensions == null)
            return null;
        
        // Only the first reported extension is used to look up a reader, and it is used without
        // changing its case.
        final ImageReader imageReader = getImageReader(extensions[0]);
        if (imageReader == null)
            return null;

        return new ImageRendererAdapter() {
            public Image createImage(byte[] bytes, 
                                     URL base, 
                                     double xScale, 
                                     int width, 
                                     double yScale, 
                                     int height,
                                     boolean ratioInvariant,
                                     boolean keepRatio,
                                     double defaultDPI)
                throws Exception
            {
                BufferedImage img = null;
                InputStream inputStream = new ByteArrayInputStream(bytes);
                ImageInputStream inputStream2 = null;
                
                try {
                    inputStream2 = ImageIO.
                        createImageInputStream(inputStream);
                    
                    if (inputStream2 == null) {
                        throw new IIOException("cannot create an ImageInputStream for a java.io.InputStream");
                    }
                    
                    ImageReadParam readParam = imageReader.getDefaultReadParam();
                    imageReader.setInput(inputStream2, true, true);
                        
                    img = imageReader.read(0, readParam);
                } finally {
                    imageReader.reset();
                    if (inputStream2 != null)
                        inputStream2.close();
                    inputStream.close();
                }

                return ImageToolkitUtil.
                    scaleImage(img, xScale, width, yScale, height, 
                        ratioInvariant, keepRatio);
            }
        };
    }
    
    /**
     * Returns a reader from the first provider that registers this suffix, or null if there is
     * none. ImageIO creates a new reader instance for each one returned, so each renderer owns its
     * own reader.
     */
    private static final ImageReader getImageReader(String ext)
    {
        ImageReader imageReader = null;

        Iterator iter = ImageIO.getImageReadersBySuffix(ext);
        if (iter.hasNext())
            imageReader = (ImageReader) iter.next();

        return imageReader;
    }

    /**
     * This toolkit has no way to render a document element, so it always declines.
     */
    public ImageRenderer getImageRenderer(Element rootElement)
    {
        return null;
    }

    public ImageConverter getImageConverter(File infile, File outfile)
    {
        // Both files need a non-empty extension before any provider lookup is made.
        String inExt = FileUtil.fileExtension(infile.getPath());
        if (inExt.length() == 0)
            return null;

        String outExt = FileUtil.fileExtension(outfile.getPath());
        if (outExt.length() == 0)
            return null;

        // These lookups only check that some reader and writer exist; the iterators are then
        // discarded. Whether a writer can encode the decoded image is checked later, in
        // getImageWriter.
        Iterator iter = ImageIO.getImageReadersBySuffix(inExt);
        if (!iter.hasNext())
            return null;
        
        iter = ImageIO.getImageWritersBySuffix(outExt);
        if (!iter.hasNext())
            return null;

        // A final copy is needed so that the anonymous converter can use the output extension.
        final String outExtension = outExt;

        return new ImageConverter() {
            public void convertImage(File infile, 
                                     File outfile, 
                                     String[] params,
                                     Console console) 
                throws Exception
            {
                // ImageIO.read chooses its reader from the file's content, not from the input
                // extension checked earlier.
                BufferedImage img = ImageIO.read(infile);

                // The writer must both encode this image's type and declare the output extension;
                // if none does, the conversion fails with the message below.
                ImageWriter imageWriter = getImageWriter(
                    ImageTypeSpecifier.createFromRenderedImage(img),
                    outExtension);

                if (imageWriter == null) {
                    throw new IIOException(
                        "don't know how to convert the image read from " +
                        infile + " to " +
                        outExtension.toUpperCase());
                }

                // Any existing output file is removed first, so its old bytes cannot remain past
                // the end of the new data.
                outfile.delete();
                ImageOutputStream outputStream = ImageIO.
                    createImageOutputStream(outfile);
                if (outputStream == null) {
                    // The writer is disposed here because the try/finally that would otherwise
                    // dispose it has not been entered yet.
                    imageWriter.dispose();
                    throw new IIOException("cannot create an ImageOutputStream for a java.io.File");
                }
                imageWriter.setOutput(outputStream);

                try {
                    ImageWriteParam writeParam = 
                        getImageWriteParam(imageWriter, outExtension, params);
                    
                    // No stream metadata, thumbnails or image metadata are written; a null
                    // writeParam leaves the writer's own defaults in effect.
                    imageWriter.write(null, new IIOImage(img, null, null), 
                        writeParam);
                    outputStream.flush();
                } finally {
                    // Runs on every path once output is set, so the writer is released and the
                    // file stream closed even if writing fails.
                    imageWriter.dispose();
                    outputStream.close();
                }
            }
        };
    }

    /**
     * Turns params, read as name/value pairs, into an ImageWriteParam and throws a
     * RuntimeException for unknown names, unsupported features or bad values. Example:
     * {"compression", "T", "quality", "0.75"} sets explicit compression of type T at quality 0.75,
     * provided the writer lists T.
     */
    private static ImageWriteParam getImageWriteParam(
        ImageWriter imageWriter, 
        String outExtension,
        String[] params)
        throws RuntimeException
    {
        ImageWriteParam writeParam = null;

        // With no parameters, null is returned so that the writer uses its own defaults.
        if (params == null || params.length <= 0)
            return writeParam;

        writeParam = imageWriter.getDefaultWriteParam();
        
        // The index steps by two, so params[i] is a name and params[i + 1] is its value.
        for (int i = 0; i < params.length; i += 2) {
            String pn = params[i];
            String pv = params[i + 1];

            if ("compression".equals(pn)) {
                if (!writeParam.canWriteCompressed()) {
                    throw new RuntimeException(
                        "parameter 'compression' is not supported for " +
                        outExtension.toUpperCase() +
                        " files");
                }
                
                // A writer that can compress but lists no compression types cannot accept a type
                // name, so the parameter is rejected.
                String[] types = writeParam.getCompressionTypes();
                if (types == null) {
                    throw new RuntimeException(
                        "parameter 'compression' is not supported for " +
                        outExtension.toUpperCase() +
                        " files");
                }
                
                // The value must be one of the writer's listed types; the error message lists them
                // all, joined by "or".
                if (!StringUtil.contains(types, pv)) {
                    throw new RuntimeException(
                        "invalid value '" + pv + "' for parameter" +
                        " 'compression': should be " + 
                        StringUtil.join(types, " or "));
                }

                // Explicit mode must be set before a compression type can be chosen.
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                writeParam.setCompressionType(pv);
            } else if ("quality".equals(pn)) {
                if (!writeParam.canWriteCompressed()) {
                    throw new RuntimeException(
                        "parameter 'quality' is not supported for " +
                        outExtension.toUpperCase() +
                        " files");
                }

                // Text that cannot be parsed leaves fv at -1, so it falls into the same range
                // error as a value below 0 or above 1.
                float fv = -1.0f;
                try {
                    fv = Float.parseFloat(pv);
                } catch (NumberFormatException ex) {
                }

                if (fv < 0.0f || fv > 1.0f) {
                    throw new RuntimeException(
                        "invalid value '" + pv + "' for parameter" +
                        " 'quality': should be a float between 0 and 1");
                }

                // Explicit mode is set before the type check because getCompressionType throws
                // IllegalStateException in any other mode.
                writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                // When the writer offers compression types, one must already have been chosen, so
                // "compression" has to come before "quality" in params.
                if (writeParam.getCompressionTypes() != null &&
                    writeParam.getCompressionType() == null) {
                    throw new RuntimeException("parameter 'compression' must be specified before parameter 'quality'");
                }
                writeParam.setCompressionQuality(fv);
            } else if ("progressive".equals(pn)) {
                if (!writeParam.canWriteProgressive()) {
                    throw new RuntimeException(
                        "parameter 'progressive' is not supported for " +
                        outExtension.toUpperCase() +
                        " files");
                }
                
                boolean bv = false;
                if ("true".equals(pv)) {
                    bv = true;
                } else if ("false".equals(pv)) {
                    bv = false;
                } else {
                    throw new RuntimeException(
                        "invalid value '" + pv + "' for parameter" +
                        " 'progressive': should be 'true' or 'false'");
                }

                // true lets the writer use its default progressive encoding; false turns
                // progressive encoding off.
                writeParam.setProgressiveMode(bv ?
                    ImageWriteParam.MODE_DEFAULT :
                    ImageWriteParam.MODE_DISABLED);
            } else {
                // Any other name stops the whole conversion instead of being ignored.
                throw new RuntimeException(
                    "unknown parameter '" + pn + "': should be" +
                    "'compression', 'quality' or 'progressive'");
            }
        }

        return writeParam;
    }

    /**
     * Finds the first writer provider, in registry order, that can encode the given image type and
     * declares the extension, ignoring case. It creates a new writer from that provider and
     * returns it, or returns null; the caller must dispose it.
     */
    private static ImageWriter getImageWriter(
        final ImageTypeSpecifier type, final String extension) 
        throws IOException
    {
        ImageWriter writer = null;
        
        IIORegistry registry = IIORegistry.getDefaultInstance();

        Iterator iter = null;

        try {
            iter = registry.getServiceProviders(
                imageWriterSpiClass == null ?
                (imageWriterSpiClass = JavaImageToolkit.
                        classForName("javax.imageio.spi.ImageWriterSpi")) : 
                imageWriterSpiClass, 
                (ServiceRegistry.Filter) new ServiceRegistry.Filter() {
                // A provider passes only if it can encode type and one of its suffixes equals the
                // extension, ignoring case.
                public boolean filter(Object provider)
                {
                    ImageWriterSpi spi = (ImageWriterSpi) provider;

                    if (!spi.canEncodeImage(type)) {
                        return false;
                    }

                    String[] suffixes = spi.getFileSuffixes();

                    for (int i = 0; i < suffixes.length; ++i) {
                        if (suffixes[i].equalsIgnoreCase(extension))
                            return true;
                    }
                    return false;
                }
            }, true);
        } catch (IllegalArgumentException ex) {
        }

        if (iter != null) {
            if (iter.hasNext()) {
                ImageWriterSpi spi = (ImageWriterSpi) iter.next();
                writer = spi.createWriterInstance();
            }
        }

        return writer;
    }

    // ------------------------------------------------------------------------

    // Service provider classes, looked up lazily by name.

    static Class imageReaderSpiClass;
    static Class imageWriterSpiClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the lazy
     * lookups above need no catch block.
     */
    static Class classForName(String name)
    {
        Class clazz = null;
        try {
            clazz = Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
        return clazz;
    }
}
