package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public final class ImageToolkits
{
    /**
     * One comparator instance, reused by every sort in register.
     */
    private static final CompareToolkits compareToolkits =
        new CompareToolkits();

    /**
     * Guards toolkits and extToToolkit. Every public method reads or replaces them only while
     * holding this lock.
     */
    private static final Object LOCK = new Object();

    /**
     * Kept in CompareToolkits order. Every lookup below takes the first toolkit that accepts the
     * input, so this order is the priority order. It starts with the built-in toolkit alone, which
     * getBuiltin expects at index 0.
     */
    private static ImageToolkit[] toolkits =
    {
        new JavaImageToolkit()
    };

    /**
     * Maps a lower-case extension to the ImageToolkit that renders it, or to Boolean.FALSE when
     * none does. It is built lazily and reset to null whenever the toolkit list changes.
     */
    private static HashMap<String,Object> extToToolkit;

    // ImageToolkits is non-instantiable.
    private ImageToolkits()
    {
    }

    /**
     * Adds toolkit, or replaces the registered toolkit that has the same name.
     */
    public static void register(ImageToolkit toolkit)
    {
        synchronized (LOCK)
        {
            String name = toolkit.getName();
            int nToolkits = toolkits.length;

            for (int i = 0; i < nToolkits; ++i)
            {
                if (toolkits[i].getName().equals(name))
                {
                    // A replacement takes the slot of the toolkit it replaces. The array keeps its
                    // length and is not re-sorted.
                    toolkits[i] = toolkit;
                    extToToolkit = null;
                    return;
                }
            }

            // A new array is swapped in rather than the old one grown, so an array already
            // returned by getAll does not change when a toolkit is appended.
            ImageToolkit[] array = new ImageToolkit[nToolkits+1];
            System.arraycopy(toolkits, 0, array, 0, nToolkits);
            array[nToolkits] = toolkit;

            toolkits = array;
            // Re-sorting keeps the Java toolkit first and external toolkits last, whatever the
            // order of registration.
            Arrays.sort(toolkits, compareToolkits);

            // Cached extension lookups may now be stale.
            extToToolkit = null;
        }
    }

    /**
     * Relies on the sort order placing the JavaImageToolkit first.
     */
    public static ImageToolkit getBuiltin()
    {
        synchronized (LOCK)
        {
            return toolkits[0];
        }
    }

    public static ImageToolkit[] getAll()
    {
        synchronized (LOCK)
        {
            // The live array is returned, not a copy; callers must not modify it.
            return toolkits;
        }
    }

    /**
     * Removes every ExternalImageToolkit and keeps the others in their current order, so the list
     * stays sorted.
     */
    public static void unregisterAllExternal()
    {
        synchronized (LOCK)
        {
            int nToolkits = toolkits.length;
            ImageToolkit[] array = new ImageToolkit[nToolkits];
            int toolkitIdx = 0;

            for (int i = 0; i < nToolkits; ++i)
            {
                if (!(toolkits[i] instanceof ExternalImageToolkit))
                    array[toolkitIdx++] = toolkits[i];
            }

            // The array is trimmed only when something was removed; otherwise the full-length copy
            // is used as is.
            if (toolkitIdx != array.length)
            {
                toolkits = new ImageToolkit[toolkitIdx];
                System.arraycopy(array, 0, toolkits, 0, toolkitIdx);
            }
            else
                toolkits = array;

            extToToolkit = null;
        }
    }

    /**
     * Returns the extensions of the detected format, or null when neither the built-in detection
     * nor any external converter's magic numbers match b.
     */
    public static String[] detectImageFormat(byte[] b)
    {
        synchronized (LOCK)
        {
            // Built-in detection takes precedence over the magic numbers of external toolkits.
            String[] format = ImageToolkitUtil.detectImageFormat(b);
            if (format != null)
                return format;
            
            // Otherwise, see if b matches the magic numbers of the input
            // format of one of the converters of the external toolkits.

            for (int i = 0; i < toolkits.length; ++i)
            {
                // Only external toolkits are searched here. They are tried in sorted order, and
                // the first input format with a matching magic number wins.
                if (toolkits[i] instanceof ExternalImageToolkit)
                {
                    ExternalImageToolkit.Converter[] converters =
                        ((ExternalImageToolkit)toolkits[i]).getConverters();

                    for (int j = 0; j < converters.length; ++j)
                    {
                        ExternalImageToolkit.Format f = 
                            converters[j].getInputFormat();
                        byte[][] magics = f.getMagicNumbers();

                        for (int k = 0; k < magics.length; ++k)
                        {
                            if (ImageToolkitUtil.match(magics[k], b))
                                return f.getExtensions();
                        }
                    }
                }
            }

            return format; // null
        }
    }

    /**
     * Create an image by loading it.
     *
     * @param url the URL pointing to an image document.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of reading
     * the image at url.
     */
    public static Image createImage(URL url)
        throws Exception
    {
        // Defaults are no width or height (SizeType.NONE), no scale-up, no cache and a dpi of -1.
        return createImage(url, 0,SizeType.NONE, 0,SizeType.NONE,
                           false, false, -1);
    }

    /**
     * Create an image by loading it and optionally scaling it
     * (similar to XHTML 1.0's img.width/height).
     *
     * @param url the URL pointing to an image document.
     * @param width the image width.
     * @param widthType specifies the type of units used by width.
     * @param height the image height.
     * @param heightType specifies the type of units used by height.
     * @param scaleUp whether to scale up, as necessary, the image.
     * @param useCache whether to use an image cache.
     * @param dpi the desired image resolution, in dots per inch.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of reading
     * the image at url.
     */
    public static Image createImage(
        URL url, double width, SizeType widthType, double height, 
        SizeType heightType, boolean scaleUp, boolean useCache,
        double dpi)
        throws Exception
    {
        // The lock is held while the image loads, so loads through this class run one at a time.
        // Only the first toolkit that returns a renderer is used.
        synchronized (LOCK)
        {
            ImageRenderer renderer = null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(url);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
            {
                return renderer.createImage(
                    url, width, widthType, height, heightType, 
                    scaleUp, useCache, dpi);            
            }
            else
                return null;
        }
    }

    /**
     * Create an image by loading it.
     *
     * @param b image content.
     * @param url the URL pointing to the image document identified by b.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of reading
     * the image at url+b.
     */
    public static Image createImage(byte[] b, URL url)
        throws Exception
    {
        return createImage(b, url, 0, SizeType.NONE, 0, SizeType.NONE,
                           false, false, -1);
    }

    /**
     * Create an image by loading it and optionally scaling it
     * (similar to XHTML 1.0's img.width/height).
     *
     * @param b image content.
     * @param url the URL pointing to the image document identified by b.
     * @param width the image width.
     * @param widthType specifies the type of units used by width.
     * @param height the image height.
     * @param heightType specifies the type of units used by height.
     * @param scaleUp whether to scale up, as necessary, the image.
     * @param useCache whether to use an image cache.
     * @param dpi the desired image resolution, in dots per inch.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of reading
     * the image at url+b.
     */
    public static Image createImage(
        byte[] b, URL url, double width, SizeType widthType,
        double height, SizeType heightType, boolean scaleUp, 
        boolean useCache, double dpi)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageRenderer renderer =  null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(b);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
            {
                return renderer.createImage(
                    b, url, width, widthType, height, heightType,
                    scaleUp, useCache, dpi);
            }
            else
                return null;
        }
    }

    /**
     * Create an image by rendering an element.
     *
     * @param e the image element.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of rendering
     * this image.
     */
    public static Image createImage(Element e)
        throws Exception
    {
        return createImage(e, 0, SizeType.NONE, 0, SizeType.NONE, 
            false, false, -1);
    }

    /**
     * Create an image by rendering an element and optionally scaling it
     * (similar to XHTML 1.0's img.width/height).
     *
     * @param e the image element.
     * @param width the image width.
     * @param widthType specifies the type of units used by width.
     * @param height the image height.
     * @param heightType specifies the type of units used by height.
     * @param scaleUp whether to scale up, as necessary, the image.
     * @param useCache whether to use an image cache.
     * @param dpi the desired image resolution, in dots per inch.
     * @return an Image that can be drawn using Graphics.drawImage, or
     * null if there is no ImageRenderer capable of rendering
     * this image.
     */
    public static Image createImage(
        Element e, double width, SizeType widthType,
        double height, SizeType heightType, boolean scaleUp,
        boolean useCache, double dpi)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageRenderer renderer = null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(e);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
            {
                return renderer.createImage(
                    e, width, widthType, height, heightType, scaleUp, 
                    useCache, dpi);
            }
            else
                return null;
        }
    }

    /**
     * Get the size in pixels of an image.
     *
     * @param url the URL pointing to an image document.
     * @param dpi the desired image resolution, in dots per inch.
     * @return the image size in pixels, as an int array holding
     *  (width, height), or null if there is no ImageRenderer 
     *  capable of reading the image at url.
     */
    public static int[] getImageSize(URL url, double dpi)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageRenderer renderer = null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(url);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
                return renderer.getImageSize(url, dpi);
            else
                return null;
        }
    }

    /**
     * Get the size in pixels of an image.
     *
     * @param b image content.
     * @param url the URL pointing to the image document identified by b.
     * @param dpi the desired image resolution, in dots per inch.
     * @return the image size in pixels, as an int array holding
     *  (width, height), or null if there is no ImageRenderer
     *  capable of reading the image at url+b.
     */
    public static int[] getImageSize(byte[] b, URL url, double dpi)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageRenderer renderer =  null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(b);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
                return renderer.getImageSize(b, url, dpi);
            else
                return null;
        }
    }

    /**
     * Get the size in pixels of an image element.
     *
     * @param e the image element.
     * @param dpi the desired image resolution, in dots per inch.
     * @return the image size in pixels, as an int array holding
     *  (width, height), or null if there is no ImageRenderer capable
     *  of rendering this image.
     */
    public static int[] getImageSize(Element e, double dpi)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageRenderer renderer = null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageRenderer r = toolkits[i].getImageRenderer(e);

                if (r != null)
                {
                    renderer = r;
                    break;
                }
            }

            if (renderer != null)
                return renderer.getImageSize(e, dpi);
            else
                return null;
        }
    }

    /**
     * Returns false without touching either file when no toolkit has a converter for this pair. A
     * failure inside the converter propagates as an exception.
     */
    public static boolean convertImage(
        File from, File to, String[] options, Console console)
        throws Exception
    {
        synchronized (LOCK)
        {
            ImageConverter converter = null;

            for (int i = 0; i < toolkits.length; ++i)
            {
                ImageConverter c = toolkits[i].getImageConverter(from, to);

                if (c != null)
                {
                    converter = c;
                    break;
                }
            }

            if (converter != null)
            {
                converter.convertImage(from, to, options, console);
                return true;
            }
            else
                return false;
        }
    }

    /**
     * ext may be a bare suffix or a filename, and the match ignores case. For example, "Photo.PNG"
     * and "png" both look up "png". Returns null when no toolkit renders that extension.
     */
    public static ImageToolkit getToolkitForExtension(String ext)
    {
        synchronized (LOCK)
        {
            // Rebuilt here after register or unregisterAllExternal has cleared it.
            if (extToToolkit == null)
                extToToolkit = new HashMap<String,Object>();

            // A filename may be given instead of a suffix.
            int dot = ext.lastIndexOf('.');

            if (dot >= 0)
                ext = ext.substring(dot+1);

            ext = ext.toLowerCase();

            Object toolkit = extToToolkit.get(ext);

            if (toolkit == null)
            {
                // When toolkit remains Boolean.FALSE, the absence of a
                // toolkit supporting ext is remembered for the next call.
                toolkit = Boolean.FALSE; 

                URL url = null;

                try
                {
                    // Renderers are chosen by URL, so a file URL that ends in the extension is
                    // enough to query each toolkit.
                    url = new URL("file:///any." + ext);
                }
                catch (MalformedURLException ex)
                {
                    // The extension is then cached as unsupported.
                    ex.printStackTrace();
                }

                if (url != null)
                {
                    for (int i = 0; i < toolkits.length; ++i)
                    {
                        ImageRenderer r = toolkits[i].getImageRenderer(url);

                        if (r != null)
                        {
                            toolkit = toolkits[i];
                            break;
                        }
                    }
                }

                extToToolkit.put(ext, toolkit);
            }

            // Boolean.FALSE, the cached miss, comes back as null.
            return (toolkit instanceof ImageToolkit) ?
                (ImageToolkit) toolkit : null;
        }
    }

    // Java toolkit first, external toolkits last, others in between;
    // ties are broken by name.
    private static final class CompareToolkits
        implements Comparator<ImageToolkit>
    {
        @Override
        public int compare(ImageToolkit t1, ImageToolkit t2)
        {
            int w1 = weight(t1);
            int w2 = weight(t2);

            // Weights range from 0 to 2, so the subtraction below cannot overflow.
            if (w1 == w2)
                return t1.getName().compareTo(t2.getName());
            else
                return w1 - w2;
        }

        private static int weight(ImageToolkit t)
        {
            if (t instanceof JavaImageToolkit)
                return 0;
            else if (t instanceof ExternalImageToolkit)
                return 2;
            else
                return 1;
        }
    }
}
