/*
 * Adapts javax.imageio to the ImageToolkit interface by finding image readers and writers through
 * lower-cased file extensions. Renderers decode an image from a URL or a byte array and then scale
 * it, and converters read one file and write it in the format named by another file's extension. A
 * semicolon-separated system property hides chosen extensions from the extension-based reader and
 * writer lookups. The description string also acts as a lazy-init flag: every public method except
 * getName builds it through initialize() the first time it finds it null.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;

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
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageInputStream;

/**
 * ImageToolkit implementation backed by javax.imageio.
 */
public final class JavaImageToolkit implements ImageToolkit
{
    /**
     * Holds lower-cased extensions with no leading dot. It is filled only by the constructor, then
     * read by initialize and by both getImageReader and getImageWriter(String).
     */
    private final HashSet<String> excludedExtensions = new HashSet<String>();
    /**
     * Stays null until initialize() runs, so the null checks in the public methods mean "not yet
     * initialized".
     */
    private String description;

    /**
     * Example: a property value of " .PNG ; gif" splits into " .PNG " and " gif", which are
     * trimmed, stripped of the dot and lower-cased to give "png" and "gif".
     */
    public JavaImageToolkit()
    {
        // Semicolon-separated list of file extensions given by system
        // property XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE. Image reader/writer(s)
        // for such extension(s) are "excluded" from this image toolkit.
        String exclude = System.getProperty("XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE");
        if (exclude != null) {
            String[] extensions = StringUtil.split(exclude, ';');

            for (String extension : extensions) {
                extension = extension.trim();
                // Stripping the dot makes ".png" and "png" exclude the same readers and writers.
                if (extension.startsWith("."))
                    extension = extension.substring(1);

                // Entries left empty, such as from ";;" or a lone ".", are dropped so that ""
                // never lands in the set.
                if (extension.length() > 0) {
                    excludedExtensions.add(extension.toLowerCase());
                }
            }
        }
    }

    public String getName()
    {
        return "Java";
    }

    public String getDescription()
    {
        if (description == null) {
            initialize();
        }

        return description;
    }

    /**
     * Builds the description in two passes over the default IIORegistry, one for reader providers
     * and one for writer providers, gathering their file suffixes minus excluded ones. The result
     * looks like "Built-in javax.imageio <java.version>.\nCan read: a, b.\nCan write: c.\n".
     */
    private void initialize()
    {
        IIORegistry registry = IIORegistry.getDefaultInstance();

        HashSet<String> readExtensions = new HashSet<String>();

        Iterator iterator = null;
        try {
            // The second argument asks for the registry's provider ordering. If the category is
            // not registered, the exception leaves the iterator null and the "Can read" list
            // empty.
            iterator = registry.getServiceProviders(ImageReaderSpi.class,
                                                    true);
        } catch (IllegalArgumentException e) {
            // Ignore.
        }

        if (iterator != null) {
            while (iterator.hasNext()) {
                ImageReaderSpi provider = (ImageReaderSpi)iterator.next();
                String[] imageExtensions = provider.getFileSuffixes();
                for (int i = 0; i < imageExtensions.length; ++i) {
                    String extension = imageExtensions[i].toLowerCase();
                    // Empty suffixes and excluded ones are skipped. The set merges suffixes
                    // offered by several providers, so each one is listed once.
                    if (extension.length() > 0 &&
                        !excludedExtensions.contains(extension)) {
                        readExtensions.add(extension);
                    }
                }
            }
        }

        // The writer pass mirrors the reader pass above, with its own set.
        HashSet<String> writeExtensions = new HashSet<String>();

        iterator = null;
        try {
            iterator = registry.getServiceProviders(ImageWriterSpi.class,
                                                    true);
        } catch (IllegalArgumentException e) {
        }

        if (iterator != null) {
            while (iterator.hasNext()) {
                ImageWriterSpi provider = (ImageWriterSpi)iterator.next();
                String[] imageExtensions = provider.getFileSuffixes();
                for (int i = 0; i < imageExtensions.length; ++i) {
                    String extension = imageExtensions[i].toLowerCase();
                    if (extension.length() > 0 &&
                        !excludedExtensions.contains(extension)) {
                        writeExtensions.add(extension);
                    }
                }
            }
        }

        StringBuilder builder = new StringBuilder();
        builder.append("Built-in javax.imageio ");
        String javaVersion = System.getProperty("java.version");
        // Gives a visible placeholder instead of the text "null" when the property is missing.
        if (javaVersion == null) {
            javaVersion = "java.version???";
        }
        builder.append(javaVersion);
        builder.append(".\n");
        
        builder.append("Can read: ");
        String[] extensions = new String[readExtensions.size()];
        readExtensions.toArray(extensions);
        // HashSet order is arbitrary, so sorting keeps the list alphabetical and the same from run
        // to run.
        Arrays.sort(extensions);
        builder.append(StringUtil.join(", ", extensions));
        builder.append(".\n");

        builder.append("Can write: ");
        extensions = new String[writeExtensions.size()];
        writeExtensions.toArray(extensions);
        Arrays.sort(extensions);
        builder.append(StringUtil.join(", ", extensions));
        builder.append(".\n");

        description = builder.toString();
    }

    /**
     * Returns null when the URL has no extension, or when the lower-cased extension is excluded or
     * has no reader. Otherwise one reader is picked here and captured by the returned renderer,
     * which reuses it for every call.
     */
    public ImageRenderer getImageRenderer(URL url)
    {
        if (description == null) {
            initialize();
        }

        String extension = URLUtil.getExtension(url);
        if (null == extension)
            return null;

        extension = extension.toLowerCase();

        ImageReader imageReader = getImageReader(extension);
        if (null == imageReader) {
            return null;
        }

        // Overrides only the URL forms of createImage and getImageSize; both feed a fresh stream
        // to the shared reader.
        return new ImageRendererAdapter() {
                public Image createImage(URL url,
                                         double widthNum, SizeType widthType,     
                                         double heightNum, SizeType heightType,
                                         boolean keepAspectRatio, 
                                         boolean smooth,
                                         double deviceResolution) 
                    throws Exception
                {
                    BufferedImage bufferedImage = null;

                    try {
                        InputStream is = URLUtil.openStreamNoCache(url);
                        try {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(is);
                            // ImageIO.createImageInputStream returns null when no registered
                            // stream provider accepts the InputStream, so this is turned into an
                            // exception.
                            if (iis == null) {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of "+
                                    "a java.io.InputStream");
                            }

                            try {
                                ImageReadParam readParam = 
                                    imageReader.getDefaultReadParam();
                                // Seek-forward-only and ignore-metadata are enough because only
                                // image 0 is read, and metadata is never parsed.
                                imageReader.setInput(iis, true, true);
                                // Only the first image is decoded, so later frames of a
                                // multi-image file are ignored.
                                bufferedImage = imageReader.read(0, readParam);
                            } finally {
                                iis.close();
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        // Streams are closed innermost first, and the reader is reset even when
                        // opening or decoding fails.
                        imageReader.reset();
                    }

                    // Scaling runs only after the streams are closed and the reader is reset. If
                    // decoding throws, the exception propagates and this line is never reached.
                    return ImageToolkitUtil.scaleImage(bufferedImage,
                                                       widthNum,widthType, 
                                                       heightNum,heightType,
                                                       keepAspectRatio,smooth);
                }

                // Returns {width, height} in pixels of image 0 by asking the reader for its
                // dimensions, without calling read().
                public int[] getImageSize(URL url, double deviceResolution) 
                    throws Exception
                {
                    int[] size = null;

                    try {
                        InputStream is = URLUtil.openStreamNoCache(url);
                        try {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(is);
                            if (iis == null) {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of "+
                                    "a java.io.InputStream");
                            }

                            try {
                                imageReader.setInput(iis, true, true);
                                size = new int[] {
                                    imageReader.getWidth(0),
                                    imageReader.getHeight(0) 
                                };
                            } finally {
                                iis.close();
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        // Resetting drops the input set above, so the captured reader can take the
                        // next URL cleanly.
                        imageReader.reset();
                    }

                    return size;
                }
            };
    }

    /**
     * Returns null for an excluded extension. Otherwise it returns the first reader that ImageIO
     * offers for the suffix, or null if none exists; callers pass suffixes that are already
     * lower-cased.
     */
    private ImageReader getImageReader(String imageExtension)
    {
        if (excludedExtensions.contains(imageExtension)) {
            return null;
        }

        ImageReader imageReader = null;

        Iterator readers = ImageIO.getImageReadersBySuffix(imageExtension);

        if (readers.hasNext()) {
            imageReader = (ImageReader)readers.next();
        }

        return imageReader;
    }

    /**
     * Same as the URL variant, except the format comes from sniffing the bytes with
     * ImageToolkitUtil.detectImageFormat. A null result there, meaning the format was not
     * recognized, makes this method return null.
     */
    public ImageRenderer getImageRenderer(byte[] imageBytes)
    {
        if (description == null) {
            initialize();
        }

        String[] format = ImageToolkitUtil.detectImageFormat(imageBytes);
        if (null == format) {
            return null;
        }

        // Only the first element of the detected format is used, as the extension for the reader
        // lookup, so the exclusion list applies to sniffed formats as well.
        ImageReader imageReader = getImageReader(format[0]);
        if (null == imageReader) {
            return null;
        }

        return new ImageRendererAdapter() {
                public Image createImage(byte[] imageBytes, URL baseURL,
                                         double widthNum, SizeType widthType,
                                         double heightNum, SizeType heightType,
                                         boolean keepAspectRatio, 
                                         boolean smooth, 
                                         double deviceResolution) 
                    throws Exception
                {
                    BufferedImage bufferedImage = null;

                    try {
                        // Closing a ByteArrayInputStream has no effect, but the same nested
                        // try/finally shape as the URL variant is kept.
                        InputStream is = new ByteArrayInputStream(imageBytes);
                        try {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(is);
                            if (iis == null) {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of "+
                                    "a java.io.InputStream");
                            }

                            try {
                                ImageReadParam readParam = 
                                    imageReader.getDefaultReadParam();
                                imageReader.setInput(iis, true, true);
                                bufferedImage = imageReader.read(0,readParam);
                            } finally {
                                iis.close();
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        imageReader.reset();
                    }

                    return ImageToolkitUtil.scaleImage(bufferedImage,
                                                       widthNum,widthType, 
                                                       heightNum,heightType,
                                                       keepAspectRatio,smooth);
                }

                // Measures image 0 from the byte array through the same shared reader, returning
                // {width, height}.
                public int[] getImageSize(byte[] imageBytes, URL baseURL,
                                          double deviceResolution) 
                    throws Exception
                {
                    int[] size = null;

                    try {
                        InputStream is = new ByteArrayInputStream(imageBytes);
                        try {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(is);
                            if (iis == null) {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of "+
                                    "a java.io.InputStream");
                            }

                            try {
                                imageReader.setInput(iis, true, true);
                                size = new int[] {
                                    imageReader.getWidth(0),
                                    imageReader.getHeight(0) 
                                };
                            } finally {
                                iis.close();
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        imageReader.reset();
                    }

                    return size;
                }
            };
    }

    /**
     * Always returns null: this toolkit offers no renderer for an element, but it still triggers
     * initialization.
     */
    public ImageRenderer getImageRenderer(Element imageElem)
    {
        if (description == null) {
            initialize();
        }

        return null;
    }

    /**
     * Checks only that both files have extensions, that a reader exists for the input and that a
     * writer exists for the output. The reader and writer found here are discarded; the writer
     * actually used is chosen later, to fit the decoded image type.
     */
    public ImageConverter getImageConverter(File inImage, File outImage)
    {
        if (description == null) {
            initialize();
        }

        String inExtension = FileUtil.getExtension(inImage.getPath());
        if (null == inExtension)
            return null;

        // Declared final so the anonymous converter can capture it. It fixes the output format to
        // the extension of outImage.
        final String outExtension = FileUtil.getExtension(outImage.getPath());
        if (null == outExtension)
            return null;

        if (getImageReader(inExtension.toLowerCase()) == null) {
            return null;
        }

        if (getImageWriter(outExtension.toLowerCase()) == null) {
            return null;
        }

        // The converter works on the files passed to convertImage, not the ones passed to
        // getImageConverter. Only outExtension carries over from the lookup.
        return new ImageConverter() {
                public void convertImage(File inImage_, File outImage_,
                                         String[] params, Console console) 
                    throws Exception
                {
                    // ImageIO.read picks its own reader for the file, apart from getImageReader
                    // and its exclusion check.
                    BufferedImage image = ImageIO.read(inImage_);
                    // The writer must both accept this image's type and claim the output suffix.
                    // If no registered writer does both, conversion fails with the exception
                    // below.
                    ImageWriter imageWriter = getImageWriter(
                        ImageTypeSpecifier.createFromRenderedImage(image),
                        outExtension);
                    if (imageWriter == null) {
                        throw new RuntimeException(
                            "don't know how to convert the image read from " + 
                            inImage_ + " to " + outExtension.toUpperCase());
                    }

                    try {
                        // The old file is deleted first because FileImageOutputStream opens its
                        // file in "rw" mode, which does not truncate. Without the delete, a
                        // shorter new image would leave trailing bytes from the old one. The
                        // return value is ignored.
                        outImage_.delete();
                        FileImageOutputStream ios = 
                            new FileImageOutputStream(outImage_);
                        try {
                            imageWriter.setOutput(ios);
                            // The write param is null when no params are given, and the writer
                            // then uses its defaults.
                            ImageWriteParam writeParam = getImageWriteParam(
                                imageWriter, outExtension, params);
                            // Writes with no stream metadata, and with no image metadata or
                            // thumbnails.
                            imageWriter.write(null,
                                              new IIOImage(image,null,null),
                                              writeParam);
                            ios.flush();
                        } finally {
                            ios.close();
                        }
                    } finally {
                        // The writer was created just for this conversion, so it is disposed even
                        // when writing fails.
                        imageWriter.dispose();
                    }
                }
            };
    }

    /**
     * Turns name/value pairs into an ImageWriteParam and returns null for a null or empty array.
     * The array must have even length. Example: {"compression","LZW","quality","0.5"} sets
     * explicit mode, type LZW and quality 0.5. An unknown name or a bad value throws a
     * RuntimeException naming the problem.
     */
    private static ImageWriteParam getImageWriteParam(ImageWriter imageWriter,
                                                      String outExtension,
                                                      String[] params)
        throws RuntimeException
    {
        ImageWriteParam writeParam = null;

        if (params != null && params.length > 0) {
            writeParam = imageWriter.getDefaultWriteParam();

            // Even index:param name; odd index:param value.
            for (int i = 0; i < params.length; i += 2) {
                String param = params[i];
                String value = params[i + 1];

                if ("compression".equals(param)) {
                    String[] types;

                    // Compression needs a writer that can compress and that lists compression
                    // types. The value must be one of those listed types.
                    if (!writeParam.canWriteCompressed() ||
                        (types = writeParam.getCompressionTypes()) == null) {
                        throw new RuntimeException(
                            "parameter 'compression' is not supported for " +
                            outExtension.toUpperCase() + " files");
                    }

                    if (!StringList.contains(types, value)) {
                        throw new RuntimeException(
                            "invalid value '" + value +
                            "' for parameter 'compression': " +
                            "should be " + StringUtil.join(" or ", types));
                    }

                    // The imageio API throws IllegalStateException from setCompressionType unless
                    // the mode is already MODE_EXPLICIT, so this order is required.
                    writeParam.setCompressionMode(writeParam.MODE_EXPLICIT);
                    writeParam.setCompressionType(value);
                } else if ("quality".equals(param)) {
                    if (!writeParam.canWriteCompressed()) {
                        throw new RuntimeException(
                            "parameter 'quality' is not supported for " +
                            outExtension.toUpperCase() + " files");
                    }

                    // The -1 sentinel makes an unparsable value fail the range check. For example,
                    // "high" stays -1 and is rejected, "0.75" is accepted, and "1.5" is rejected.
                    float quality = -1;

                    try {
                        quality = Float.parseFloat(value);
                    } catch (NumberFormatException e) {
                    }

                    if (quality < 0 || quality > 1) {
                        throw new RuntimeException(
                            "invalid value '" + value +
                            "' for parameter 'quality': " +
                            "should be a float between 0 and 1");
                    }

                    writeParam.setCompressionMode(writeParam.MODE_EXPLICIT);
                    // When the writer lists compression types, setCompressionQuality needs a
                    // chosen type. This check gives a clearer message than the API would. It means
                    // order matters: {"quality","0.5","compression","LZW"} fails, but the reverse
                    // order works.
                    if (writeParam.getCompressionTypes() != null) {
                        if (writeParam.getCompressionType() == null) {
                            throw new RuntimeException(
                                "parameter 'compression' must be specified " +
                                "before parameter 'quality'");
                        }
                    }

                    writeParam.setCompressionQuality(quality);
                } else if ("progressive".equals(param)) {
                    if (!writeParam.canWriteProgressive()) {
                        throw new RuntimeException(
                            "parameter 'progressive' is not supported for " +
                            outExtension.toUpperCase() + " files");
                    }

                    boolean progressive = false;

                    // Only the exact lower-case strings "true" and "false" are accepted.
                    if ("true".equals(value)) {
                        progressive = true;
                    } else if ("false".equals(value)) {
                        progressive = false;
                    } else {
                        throw new RuntimeException(
                            "invalid value '" + value +
                            "' for parameter 'progressive': " +
                            "should be 'true' or 'false'");
                    }

                    // "true" selects the writer's default progressive behaviour, and "false"
                    // disables it.
                    writeParam.setProgressiveMode(progressive ?
                                                  writeParam.MODE_DEFAULT : writeParam.MODE_DISABLED);
                } else {
                    throw new RuntimeException(
                        "unknown parameter '" + param +
                        "': should be" +
                        "'compression', 'quality' or 'progressive'");
                }
            }
        }

        return writeParam;
    }

    /**
     * Returns a new instance of the first writer provider, in registry order, that can encode the
     * given image type and whose suffixes match the extension ignoring case. Returns null when
     * none matches. It may throw IOException from createWriterInstance.
     */
    private static ImageWriter getImageWriter(ImageTypeSpecifier imageType,
                                              String imageExtension)
        throws IOException
    {
        ImageWriter imageWriter = null;

        IIORegistry registry = IIORegistry.getDefaultInstance();
        // Copied into final locals so the anonymous filter can capture them, since the parameters
        // are not declared final.
        final ImageTypeSpecifier imageType__ = imageType;
        final String imageExtension__ = imageExtension;

        Iterator iterator = null;
        try {
            iterator = registry.getServiceProviders(
                ImageWriterSpi.class,
                new ServiceRegistry.Filter()
                {
                    public boolean filter(Object provider)
                    {
                        ImageWriterSpi spi = (ImageWriterSpi)provider;

                        // The type check runs before the suffix scan, so providers that cannot
                        // encode this image are rejected without looking at their suffixes.
                        if (!spi.canEncodeImage(imageType__)) {
                            return false;
                        }
                    
                        String[] imageExtensions = spi.getFileSuffixes();
                        for (int i = 0; i < imageExtensions.length; ++i) {
                            if (imageExtensions[i].equalsIgnoreCase(
                                    imageExtension__)) {
                                return true;
                            }
                        }
                        return false;
                    }
                },
                true);
        } catch (IllegalArgumentException e) {
            // Ignore.
        }

        // A null iterator, left by the caught exception, or an empty one yields null, and the
        // converter reports that as "don't know how to convert".
        if (iterator != null && iterator.hasNext()) {
            imageWriter = ((ImageWriterSpi)iterator.next()).
                createWriterInstance();
        }

        return imageWriter;
    }

    /**
     * Used by getImageConverter only as an existence check for the output extension. Excluded
     * extensions return null, as in getImageReader.
     */
    private ImageWriter getImageWriter(String imageExtension)
    {
        if (excludedExtensions.contains(imageExtension)) {
            return null;
        }

        ImageWriter imageWriter = null;

        Iterator iterator = ImageIO.getImageWritersBySuffix(imageExtension);
        if (iterator.hasNext()) {
            imageWriter = (ImageWriter)iterator.next();
        }

        return imageWriter;
    }
}
