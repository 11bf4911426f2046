/*
 * Adapts the javax.imageio registry to the ImageToolkit interface. A renderer is built around the
 * first ImageReader registered for a file suffix, taken either from a URL or from a format
 * detected in the content bytes; it decodes the first image and scales it, or reports only its
 * pixel size. A conversion reads the source with ImageIO and writes it with a writer that can
 * encode the decoded image type for the target suffix, applying optional name/value options. The
 * constructor fills a set of lowercase excluded suffixes from a system property, and the reader
 * and writer lookups and the description consult it, so excluded formats count as unsupported. The
 * description is built on first request and kept.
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

public class JavaImageToolkit implements ImageToolkit
{
    /**
     * Lowercase suffixes with no leading dot, filled only by the constructor; later code only
     * reads it, so the two instance lookups and initDescription all see the same exclusions.
     */
    private HashSet<String> excludedExtensions = new HashSet<String>();
    /**
     * Stays null until the first getDescription call, which builds it once through initDescription
     * and reuses it afterwards.
     */
    private String description;

    /**
     * Each semicolon-separated piece of the property is trimmed, loses one leading dot and is
     * lowercased, and an empty piece is skipped; for example " .PNG ; jpg" excludes png and jpg.
     */
    public JavaImageToolkit()
    {
        String exclude = 
            System.getProperty("XXE_JAVA_IMAGE_TOOLKIT_EXCLUDE");
        
        // Without the property the set stays empty and every suffix known to ImageIO remains
        // usable.
        if (exclude != null)
        {
            String[] crap = StringUtil.split(exclude, ';');
            
            for (int i = 0; i < crap.length; ++i)
            {
                String s = crap[i].trim();
                
                if (s.startsWith("."))
                    s = s.substring(1);
                
                if (s.length() > 0)
                    excludedExtensions.add(s.toLowerCase());
            }
        }         
    }

    @Override
    public String getName()
    {
        return "Java";
    }

    @Override
    public String getDescription()
    {
        // Building the text queries every reader and writer provider, so this is done once and
        // cached rather than repeated on each call.
        if (description == null)
            initDescription();

        return description;
    }

    private void initDescription()
    {
        IIORegistry registry = IIORegistry.getDefaultInstance();

        HashSet<String> set = new HashSet<String>();
        Iterator<ImageReaderSpi> it = null;

        // getServiceProviders throws IllegalArgumentException when the registry has no such
        // category; catching it leaves it null, so the "Can read" list simply ends up empty
        // instead of failing.
        try
        {
            it = registry.getServiceProviders(ImageReaderSpi.class, true);
        }
        catch (IllegalArgumentException ex)
        {
        }

        if (it != null)
        {
            while (it.hasNext())
            {
                ImageReaderSpi spi = it.next();
                String[] exts = spi.getFileSuffixes();

                for (int i = 0; i < exts.length; ++i)
                {
                    String s = exts[i].toLowerCase();

                    // Empty suffixes and excluded ones are dropped, and the set merges duplicates,
                    // so a suffix reported by several providers is listed once.
                    if (s.length() > 0 && !excludedExtensions.contains(s))
                        set.add(s);
                }
            }
        }

        // Same pass as above for writer providers, giving the "Can write" list.
        HashSet<String> set2 = new HashSet<String>();
        Iterator<ImageWriterSpi> it2 = null;

        try
        {
            it2 = registry.getServiceProviders(ImageWriterSpi.class, true);
        }
        catch (IllegalArgumentException ex)
        {
        }

        if (it2 != null)
        {
            while (it2.hasNext())
            {
                ImageWriterSpi spi = it2.next();
                String[] exts = spi.getFileSuffixes();

                for (int i = 0; i < exts.length; ++i)
                {
                    String s = exts[i].toLowerCase();

                    if (s.length() > 0 && !excludedExtensions.contains(s))
                        set2.add(s);
                }
            }
        }

        StringBuilder buf = new StringBuilder();
        buf.append("Built-in javax.imageio ");

        // The running Java version is appended, with a fixed placeholder when the property is
        // absent so the text is still complete.
        String ver = System.getProperty("java.version");
        if (ver == null)
            ver = "java.version???";
        buf.append(ver);
        buf.append(".\n");

        buf.append("Can read: ");

        // Sorting removes the arbitrary HashSet iteration order, so the description text is the
        // same from run to run for the same providers.
        String[] sorted = new String[set.size()];
        set.toArray(sorted);
        Arrays.sort(sorted);
        buf.append(StringUtil.join(", ", sorted));
        buf.append(".\n");

        buf.append("Can write: ");

        String[] sorted2 = new String[set2.size()];
        set2.toArray(sorted2);
        Arrays.sort(sorted2);
        buf.append(StringUtil.join(", ", sorted2));
        buf.append(".\n");

        description = buf.toString();
    }

    @Override
    public ImageRenderer getImageRenderer(URL url)
    {
        String ext = URLUtil.getExtension(url);
        // A URL with no extension cannot select a reader, so this toolkit declines it and
        // ImageToolkits moves on to the next one.
        if (ext == null)
            return null;

        // Lowercased because the excluded set holds lowercase entries; without this "PNG" would
        // escape an exclusion of "png".
        ext = ext.toLowerCase();

        // This one reader is shared by both methods of the returned renderer, and each call
        // resets it before returning.
        final ImageReader reader = getImageReader(ext);

        if (reader != null)
        {
            // Only the URL-based createImage and getImageSize are overridden here; both open the
            // URL afresh on every call.
            return new ImageRendererAdapter()
            {
                @Override
                public Image createImage(
                    URL url, double width, SizeType widthType, 
                    double height, SizeType heightType, boolean scaleUp, 
                    boolean useCache, double dpi)
                    throws Exception
                {
                    BufferedImage img = null;
                    
                    try
                    {
                        // The try blocks nest so each resource is closed in reverse order of
                        // opening: the ImageInputStream, then the URL stream, and finally the
                        // reader is reset even when openStream itself throws.
                        InputStream input = url.openStream();
                        
                        try
                        {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(input);
                            
                            // ImageIO.createImageInputStream returns null when no installed stream
                            // provider can wrap the input, which is turned into an exception here.
                            if (iis == null)
                            {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of " +
                                    "a java.io.InputStream");
                            }
                            
                            try
                            {
                                ImageReadParam param = reader.getDefaultReadParam();
                                // The two true flags are seekForwardOnly and ignoreMetadata: the
                                // reader may drop data it has passed and skips metadata, which is
                                // enough since only image index 0 is read.
                                reader.setInput(iis, true, true);
                  
                                img = reader.read(0, param);
                            }
                            finally
                            {
                                iis.close();
                            }
                        }
                        finally
                        {
                            input.close();
                        }
                    }
                    finally
                    {
                        reader.reset();
                    }
                    
                    // Scaling uses only the width, height, their size types, scaleUp and useCache;
                    // dpi is not passed to the scaler by this renderer.
                    return ImageToolkitUtil.scaleImage(
                        img, width, widthType, height, heightType,
                        scaleUp, useCache);
                }
    
                @Override
                public int[] getImageSize(
                    URL url, double dpi)
                    throws Exception
                {
                    int[] size = null;
                    
                    try
                    {
                        InputStream input = url.openStream();
    
                        try
                        {
                            ImageInputStream iis =
                                ImageIO.createImageInputStream(input);
    
                            if (iis == null)
                            {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of " +
                                    "a java.io.InputStream");
                            }
    
                            try
                            {
                                reader.setInput(iis, true, true);
                                
                                // Asks the reader for the first image's dimensions instead of
                                // decoding it with read; a 640 by 480 image yields {640, 480}.
                                size = new int[] { reader.getWidth(0), reader.getHeight(0) };
                            }
                            finally
                            {
                                iis.close();
                            }
                        }
                        finally
                        {
                            input.close();
                        }
                    }
                    finally
                    {
                        // Resetting clears the input set above so the shared reader can take a new
                        // stream on the next call.
                        reader.reset();
                    }
                        
                    return size;
                }
            };
        }
        else
            return null;
    }

    /**
     * Returns the first reader ImageIO offers for the suffix, or null when the suffix is excluded
     * or unknown; callers pass it already lowercased to match the excluded set.
     */
    private ImageReader getImageReader(String ext)
    {
        if (excludedExtensions.contains(ext))
            return null;

        ImageReader reader = null;
        Iterator<ImageReader> it = ImageIO.getImageReadersBySuffix(ext);

        if (it.hasNext())
            reader = it.next();

        return reader;
    }

    @Override
    public ImageRenderer getImageRenderer(byte[] b)
    {
        String[] exts = ImageToolkitUtil.detectImageFormat(b);
        // Content in a format ImageToolkitUtil does not recognise gets no renderer here.
        if (exts == null)
            return null;
        
        // Only the first detected extension is used.
        String ext = exts[0];
        final ImageReader reader = getImageReader(ext);

        if (reader != null)
        {
            // These overrides take the content bytes; url is not read, so the decoded image
            // depends only on content.
            return new ImageRendererAdapter()
            {
                @Override
                public Image createImage(
                    byte[] content, URL url, double width, SizeType widthType,
                    double height, SizeType heightType, boolean scaleUp,
                    boolean useCache, double dpi)
                    throws Exception
                {
                    BufferedImage img = null;
                    
                    try
                    {
                        // A ByteArrayInputStream needs no real closing, but it is closed anyway so
                        // both renderers keep the same resource structure.
                        InputStream input = new ByteArrayInputStream(content);
                            
                        try
                        {
                            ImageInputStream iis = 
                                ImageIO.createImageInputStream(input);
                            
                            if (iis == null)
                            {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of " +
                                    "a java.io.InputStream");
                            }
                            
                            try
                            {
                                ImageReadParam param = reader.getDefaultReadParam();
                                reader.setInput(iis, true, true);
                  
                                img = reader.read(0, param);
                            }
                            finally
                            {
                                iis.close();
                            }
                        }
                        finally
                        {
                            input.close();
                        }
                    }
                    finally
                    {
                        reader.reset();
                    }
                    
                    // As in the URL renderer, dpi does not affect the scaled result.
                    return ImageToolkitUtil.scaleImage(
                        img, width, widthType, height, heightType,
                        scaleUp, useCache);
                }
        
                @Override
                public int[] getImageSize(
                    byte[] content, URL url, double dpi)
                    throws Exception
                {
                    int[] size = null;
                    
                    try
                    {
                        InputStream input = new ByteArrayInputStream(content);
    
                        try
                        {
                            ImageInputStream iis =
                                ImageIO.createImageInputStream(input);
    
                            if (iis == null)
                            {
                                throw new RuntimeException(
                                    "cannot create an ImageInputStream out of " +
                                    "a java.io.InputStream");
                            }
    
                            try
                            {
                                reader.setInput(iis, true, true);
                                
                                // Only the header dimensions of image 0 are requested, giving
                                // {width, height}.
                                size = new int[] { reader.getWidth(0), reader.getHeight(0) };
                            }
                            finally
                            {
                                iis.close();
                            }
                        }
                        finally
                        {
                            input.close();
                        }
                    }
                    finally
                    {
                        reader.reset();
                    }
                    
                    return size;
                }
            };
        }
        else
            return null;
    }

    @Override
    public ImageRenderer getImageRenderer(Element e)
    {
        // Elements are not supported.
        return null;
    }

    @Override
    public ImageConverter getImageConverter(File from, File to)
    {
        // Both paths must have an extension, since reader and writer are chosen by suffix; a null
        // result lets ImageToolkits.convertImage try the next registered toolkit.
        String fromExt = FileUtil.getExtension(from.getPath());
        if (fromExt == null)
            return null;
        
        final String toExt = FileUtil.getExtension(to.getPath());
        if (toExt == null)
            return null;
        
        // A reader for the source suffix and a writer for the target suffix must both exist, and
        // neither may be excluded, before a converter is offered.
        ImageReader reader = getImageReader(fromExt.toLowerCase());
        if (reader == null)
            return null;
        
        ImageWriter writer = getImageWriter(toExt.toLowerCase());
        if (writer == null)
            return null;
        
        return new ImageConverter()
        {
            @Override
            public void convertImage(File from, File to, 
                String[] params, Console console)
                throws Exception
            {
                // Read using javax.imageio.
                BufferedImage img = ImageIO.read(from);
                
                // Write using javax.imageio.
                ImageWriter writer = 
                    getImageWriter(ImageTypeSpecifier.createFromRenderedImage(img), toExt);
                
                if (writer == null)
                {
                    throw new RuntimeException(
                        "don't know how to convert the image " +
                        "read from " + from + " to " + toExt.toUpperCase());
                }
                
                try
                {
                    // Deleting first matters because FileImageOutputStream opens the file in
                    // read-write mode without truncating it, so a larger old file would keep its
                    // trailing bytes after the new image.
                    to.delete();
                    FileImageOutputStream output = new FileImageOutputStream(to);
                    
                    try
                    {
                        writer.setOutput(output);
                        
                        // A null param, returned when there are no options, makes the writer use
                        // its own defaults.
                        ImageWriteParam param = getImageWriteParam(writer, toExt, params);
                         
                        // The image is written with no thumbnails and no metadata, and with no
                        // stream metadata either.
                        writer.write(null, new IIOImage(img, null, null), param);
                        output.flush();
                    }
                    finally
                    {
                        output.close();
                    }
                }
                finally
                {
                    // dispose runs even when writing fails, releasing the writer created for this
                    // one conversion.
                    writer.dispose();
                }
            }
        };
    }

    /**
     * params holds name/value pairs at even and odd indexes, such as {"compression", "LZW",
     * "quality", "0.5"}, applied in array order; a null or empty array returns null so the writer
     * uses its defaults.
     */
    private static ImageWriteParam getImageWriteParam(
        ImageWriter writer, final String toExt, final String[] params)
        throws RuntimeException
    {
        ImageWriteParam param = null;
        
        if (params != null && params.length > 0)
        {
            param = writer.getDefaultWriteParam();
        
            for (int i = 0; i < params.length; i += 2)
            {
                String pname = params[i];
                String pvalue = params[i + 1];
                
                if ("compression".equals(pname))
                {
                    String[] types;
                    
                    // Compression is rejected unless the writer can compress and names its
                    // compression types; the value must then be one of those names.
                    if (!param.canWriteCompressed() ||
                        (types = param.getCompressionTypes()) == null)
                    {
                        throw new RuntimeException(
                            "parameter 'compression' is not supported for " + 
                            toExt.toUpperCase() + " files");
                    }
                    
                    if ( !StringList.contains(types, pvalue) )
                    {
                        throw new RuntimeException(
                            "invalid value '" + pvalue + "' for parameter " +
                            "'compression': should be " + 
                            StringUtil.join(" or ", types));
                    }
                    
                    // ImageWriteParam requires explicit compression mode before
                    // setCompressionType, which would otherwise throw IllegalStateException.
                    param.setCompressionMode(
                        ImageWriteParam.MODE_EXPLICIT);
                    param.setCompressionType(pvalue);
                }
                else if ("quality".equals(pname))
                {
                    if (!param.canWriteCompressed())
                    {
                        throw new RuntimeException(
                            "parameter 'quality' is not supported for " + 
                            toExt.toUpperCase() + " files");
                    }
          
                    // The -1 start value makes unparsable text fail the range check: "high" stays
                    // -1 and is rejected, while "0.75" passes.
                    float quality = -1f;
                    
                    try
                    {
                        quality = Float.parseFloat(pvalue);
                    }
                    catch (NumberFormatException ex)
                    {
                    }
                    
                    if (quality < 0f || quality > 1f)
                    {
                        throw new RuntimeException(
                            "invalid value '" + pvalue + "' for parameter " +
                            "'quality': should be a float between 0 and 1");
                    }
                    
                    // Explicit mode is set first because getCompressionType and
                    // setCompressionQuality both throw IllegalStateException unless the mode is
                    // explicit.
                    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    
                    // When the format offers compression types but none has been chosen yet,
                    // setting the quality would fail, so "compression" must come earlier in
                    // params; {"quality", "0.8", "compression", "LZW"} is rejected at the quality
                    // step.
                    if (param.getCompressionTypes() != null && 
                        param.getCompressionType() == null)
                    {
                        throw new RuntimeException(
                            "parameter 'compression' must be specified " + 
                            "before parameter 'quality'");
                    }
                    
                    param.setCompressionQuality(quality);
                }
                else if ("progressive".equals(pname))
                {
                    if (!param.canWriteProgressive())
                    {
                        throw new RuntimeException(
                            "parameter 'progressive' is not supported for " + 
                            toExt.toUpperCase() + " files");
                    }
                    
                    boolean progressive;
                    
                    if ("true".equals(pvalue))
                        progressive = true;
                    else if ("false".equals(pvalue))
                        progressive = false;
                    else
                    {
                        throw new RuntimeException(
                            "invalid value '" + pvalue + "' for parameter " +
                            "'progressive': should be 'true' or 'false'");
                    }
                    
                    // true selects MODE_DEFAULT, letting the writer write progressively with its
                    // default settings, and false disables progressive output.
                    param.setProgressiveMode(progressive ? 
                        ImageWriteParam.MODE_DEFAULT : ImageWriteParam.MODE_DISABLED);
                }
                else
                {
                    throw new RuntimeException(
                        "unknown parameter '" + pname + "': " +
                        "should be" + 
                        "'compression', 'quality' or 'progressive'");
                }
            }
        }
        
        return param;
    }

    /**
     * Returns a new writer from the first provider, in registry order, that can encode imageType
     * and lists fileSuffix ignoring case, or null if none does; IOException comes from
     * createWriterInstance.
     */
    private static ImageWriter getImageWriter(
        final ImageTypeSpecifier imageType, final String fileSuffix)
        throws IOException
    {
        ImageWriter writer = null;
        
        IIORegistry registry = IIORegistry.getDefaultInstance();
        Iterator<ImageWriterSpi> it = null;
                    
        // As in initDescription, an IllegalArgumentException for a missing category leaves it null
        // and the method returns no writer.
        try
        {
            it = registry.getServiceProviders(
                ImageWriterSpi.class, new ServiceRegistry.Filter()
                {
                    @Override
                    public boolean filter(Object provider)
                    {
                        ImageWriterSpi spi = (ImageWriterSpi) provider;
                        
                        if (spi.canEncodeImage(imageType))
                        {
                            String[] exts = spi.getFileSuffixes();
                            
                            for (int i = 0; i < exts.length; ++i)
                            {
                                if (exts[i].equalsIgnoreCase(fileSuffix))
                                    return true;
                            }
                        }
                
                        return false;
                    }
                }, true);
        }
        catch (IllegalArgumentException ex)
        {
        }
        
        if (it != null && it.hasNext())
        {
            ImageWriterSpi spi = (ImageWriterSpi) it.next();
            writer = spi.createWriterInstance();
        }
                     
        return writer;
    }

    /**
     * Mirrors getImageReader for writers: it returns null for an excluded suffix and otherwise the
     * first writer ImageIO offers for it; here it only decides whether getImageConverter offers a
     * converter.
     */
    private ImageWriter getImageWriter(String ext)
    {
        if (excludedExtensions.contains(ext))
            return null;

        ImageWriter writer = null;
        Iterator<ImageWriter> it = ImageIO.getImageWritersBySuffix(ext);

        if (it.hasNext())
            writer = it.next();

        return writer;
    }
}
