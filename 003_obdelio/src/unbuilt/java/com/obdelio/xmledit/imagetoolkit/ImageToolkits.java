package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Static registry of image toolkits. This class is not intended to be
 * instantiated.
 * 
 * There is no problem using it from multiple threads.
 */
public final class ImageToolkits {
    /**
     * Orders toolkits by weight, then by name, giving the priority order used by every lookup loop
     * below. The first toolkit whose renderer or converter is non-null wins.
     */
    private static final class CompareToolkits
        implements Comparator<ImageToolkit> {
        public int compare(ImageToolkit t1, ImageToolkit t2) {
            int w1 = weight(t1);
            int w2 = weight(t2);
            
            if(w1 == w2) {
                return t1.getName().compareTo(t2.getName());
            } else {
                // Weights are only 0, 1 or 2, so the subtraction cannot overflow.
                return w1 - w2;
            }
        }
    
        /**
         * Java toolkit = 0, any other non-external toolkit = 1, external = 2. This keeps the Java
         * toolkit at index 0 after sorting, which getBuiltin relies on, and lets built-ins win
         * over externals.
         */
        private static int weight(ImageToolkit toolkit) {
            if(toolkit instanceof JavaImageToolkit) {
                return 0;
            } else if(toolkit instanceof ExternalImageToolkit) {
                return 2;
            } else {
                return 1;
            }
        }
    }
    
    private static final CompareToolkits compareToolkits = 
        new CompareToolkits();

    private static final Object LOCK = new Object();
    /**
     * Starts with the Java toolkit alone, so toolkits is never empty and getBuiltin can always
     * read index 0. Each mutation assigns a new or refilled array under LOCK.
     */
    private static ImageToolkit[] toolkits = { new JavaImageToolkit() };
    /**
     * Lazily built cache from lower-cased extension to the first matching toolkit, or
     * Boolean.FALSE when none matched. Null means it must be rebuilt; any change to the toolkit
     * list sets it back to null.
     */
    private static HashMap<String,Object> extToToolkit;
    
    private ImageToolkits()
    {}

    /**
     * Registers an image toolkit.
     * 
     * <p>
     * Note: if another image toolkit with the same name already exists, then
     * it is unregistered and the specified one is registered instead.
     * 
     * @param toolkit an image toolkit.
     * @throws NullPointerException if <code>toolkit==null</code>.
     */
    public static void register(ImageToolkit toolkit)
    {
        synchronized(LOCK) {
            String toolkitName = toolkit.getName();
            
            int len = toolkits.length;
            for(int i = 0; i < len; i++) {
                // A toolkit with the same name is replaced in place, without re-sorting. The
                // extToToolkit cache is cleared, as entries may name the old toolkit.
                if(toolkits[i].getName().equals(toolkitName)) {
                    toolkits[i] = toolkit;
                    extToToolkit = null;
                    return;
                }
            }
        
            ImageToolkit[] a = new ImageToolkit[len+1];
            System.arraycopy(toolkits, 0, a, 0, len);
            
            a[len] = toolkit;
            toolkits = a;
            // Sorting after every append restores the priority order. For example, registering an
            // external toolkit "b" and then a non-external "a" gives [Java, a, b].
            Arrays.sort(toolkits, compareToolkits);
            
            // Adding a toolkit can change which one handles an extension, so the cache is dropped.
            extToToolkit = null;
        }
    }
    
    /**
     * Returns the (built-in) Java image toolkit.
     *
     * @return the Java image toolkit (never <code>null</code>).
     */
    public static ImageToolkit getBuiltin()
    {
        synchronized(LOCK) {
            // Relies on the sort keeping the JavaImageToolkit first. If a toolkit named like the
            // Java toolkit replaced it in register, this returns that replacement instead.
            return toolkits[0];
        }
    }
    
    /**
     * Returns all registered image toolkits.
     * 
     * <p>
     * The array returned by this method is sorted as follows:
     * <ol>
     * <li>the {@link #getBuiltin Java image toolkit} appears first,
     * <li>then, any other built-in image toolkit appears,
     * <li>finally, any external image toolkit appears.
     * </ol>
     * 
     * @return the image toolkits (never <code>null</code>).
     */    
    public static ImageToolkit[] getAll()
    {
        synchronized(LOCK) {
            // Returns the live array, not a copy. Callers writing into it would change the
            // registry outside LOCK. register and unregisterAllExternal assign a fresh array when
            // they add or remove a toolkit, so a reference held by a caller stays stable across
            // those calls.
            return toolkits;
        }
    }
    
    /**
     * Unregisters all external image toolkits leaving only the built-in
     * image toolkits.
     */
    public static void unregisterAllExternal()
    {
        synchronized(LOCK) {
            // Scratch array sized for the worst case, where nothing is removed. The surviving
            // toolkits keep their sorted order.
            ImageToolkit[] a = new ImageToolkit[toolkits.length];
            
            int count = 0;
            for(int i = 0; i < toolkits.length; i++) {
                ImageToolkit toolkit = toolkits[i];
                if(!(toolkit instanceof ExternalImageToolkit)) {
                    a[count++] = toolkit;
                }
            }
            
            // Trims the array only when something was removed. For example, 4 toolkits with 1
            // external give count 3 and a new array of length 3.
            if(count != a.length) {
                toolkits = new ImageToolkit[count];
                System.arraycopy(a, 0, toolkits, 0, count);
            } else {
                toolkits = a;
            }
            
            // Removed externals may be cached for some extensions, so the cache is dropped.
            extToToolkit = null;
        }
    }
    
    /**
     * Detects the image format of the specified magic number.
     * 
     * @param magicNumber the magic number to check.
     * 
     * @return the extensions corresponding to the detected image format
     * or <code>null</code> if the image format was not detected.
     */
    public static String[] detectImageFormat(byte[] magicNumber)
    {
        // Checks the formats known to ImageToolkitUtil first. Only then does it try the magic
        // numbers declared by the input formats of external converters, in toolkit and converter
        // order; the first signature that matches wins.
        synchronized(LOCK) {
            String[] exts = 
                ImageToolkitUtil.detectImageFormat(magicNumber);
            if(exts != null) {
                return exts;
            }
            
            for(ImageToolkit toolkit : toolkits) {
                if(!(toolkit instanceof ExternalImageToolkit)) {
                    continue;
                }
                
                ExternalImageToolkit.Converter[] converters = 
                    ((ExternalImageToolkit)toolkit).getConverters();
                for(ExternalImageToolkit.Converter converter : converters) {
                    ExternalImageToolkit.Format format = 
                        converter.getInputFormat();
                    byte[][] signatures = format.getMagicNumbers();
                    for(byte[] signature : signatures) {
                        if(ImageToolkitUtil.match(signature, magicNumber)) {
                            return format.getExtensions();
                        }
                    }
                }
            }
            
            // exts is null here, so this returns null when nothing matched.
            return exts;
        }
    }
        
    /**
     * Creates a java.awt.Image by rendering the specified image.
     * 
     * @param source an image.
     * @return a java.awt.Image as described above or <code>null</code>.
     * @throws NullPointerException if <code>source==null</code>.
     * @throws Exception if an error occured.
     */
    public static Image createImage(URL source)
        throws Exception
    {
        // SizeType.NONE for both sizes and a negative resolution mean: natural size, with the
        // default resolution.
        return createImage(source, 0.0, SizeType.NONE,
            0.0, SizeType.NONE, false, false, -1.0);
    }

    /**
     * Creates a java.awt.Image by rendering the specified image.
     * 
     * 
     * @param source an image.
     * 
     * @param width the desired width of the created image.
     * It is used only when <code>widthtype!=SizeType.NONE</code>.
     * 
     * @param widthType the unit used to qualify the desired width of the 
     * created image.
     * 
     * @param height the desired height of the created image. It is used only
     * when <code>heightType!=SizeType.NONE</code>.
     * 
     * @param heightType the unit used to qualify the desired height of the
     * created image.
     * 
     * @param keepRatio when true the original aspect ratio of the created
     * image is preserved.
     * 
     * @param antiAlias when true anti-aliasing is used.
     * 
     * @param resolution the resolution. When <code>resolution&lt;0</code>
     * a default resolution is used.
     * 
     * @return a java.awt.Image as described above or <code>null</code>.
     * 
     * @throws NullPointerException if <code>source==null</code>.
     * @throws Exception if an error occured.
     */
    public static Image createImage(
        URL source, double width, SizeType widthType,
        double height, SizeType heightType,
        boolean keepRatio, boolean antiAlias, double resolution)
        throws Exception
    {
        // The whole lookup and rendering runs under LOCK. Renders are therefore serialized across
        // threads, and a slow renderer blocks register and the other lookups.
        synchronized(LOCK) {
            // For a "data:" URL, the payload is loaded into memory and dispatched as bytes. No
            // base URL is passed, because the data has no location to resolve relative references
            // against.
            if("data".equals(source.getProtocol())) {
                byte[] magicNumber = URLUtil.loadBytes(source);
                ImageRenderer fallback = null;

                // The first toolkit in priority order that returns a renderer is used. Later
                // toolkits are not tried, even if that renderer fails.
                for(ImageToolkit toolkit : toolkits) {
                    ImageRenderer renderer = 
                        toolkit.getImageRenderer(magicNumber);
                    if(renderer != null) {
                        fallback = renderer;
                        break;
                    }
                }
                
                // No toolkit recognizes the data, so the result is null rather than an exception.
                if(fallback == null) {
                    return null;
                }
                
                return fallback.createImage(magicNumber, null,
                    width, widthType, height, heightType, 
                    keepRatio, antiAlias, resolution);
            } else {
                ImageRenderer fallback = null;

                for(ImageToolkit toolkit : toolkits) {
                    ImageRenderer renderer = toolkit.getImageRenderer(source);
                    if(renderer != null) {
                        fallback = renderer;
                        break;
                    }
                }
                
                if(fallback == null) {
                    return null;
                }
                
                return fallback.createImage(source, 
                    width, widthType, height, heightType, 
                    keepRatio, antiAlias, resolution);
            }
        }
    }
    
    /**
     * Creates a java.awt.Image by rendering the specified image.
     * 
     * @param source the image data.
     * 
     * @param base the location of the image data.
     * <code>base</code> may be <code>null</code> if the location is unknown.
     * 
     * @return a java.awt.Image as described above or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static Image createImage(byte[] source, URL base)
        throws Exception
    {
        return createImage(source, base, 0.0, SizeType.NONE,
            0.0, SizeType.NONE, false, false, -1.0);
    }

    /**
     * Creates a java.awt.Image by rendering the specified image.
     * 
     * @param source the image data.
     * 
     * @param base the location of the image data.
     * <code>base</code> may be <code>null</code> if the location is unknown.
     * 
     * @param width the desired width of the created image. It is used only
     * when <code>widthtype!=SizeType.NONE</code>.
     * 
     * @param widthType the unit used to qualify the desired width of the 
     * created image.
     * 
     * @param height the desired height of the created image. It is used only
     * when <code>heightType!=SizeType.NONE</code>.
     * 
     * @param heightType the unit used to qualify the desired height of the
     * created image.
     * 
     * @param keepRatio when true the original aspect ratio of the created
     * image is preserved.
     * 
     * @param antiAlias when true anti-aliasing is used.
     * 
     * @param resolution the resolution. When <code>resolution&lt;0</code>
     * a default resolution is used.
     * 
     * @return a java.awt.Image as described above or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static Image createImage(byte[] source, URL base,
        double width, SizeType widthType,
        double height, SizeType heightType,
        boolean keepRatio, boolean antiAlias, double resolution)
        throws Exception
    {
        synchronized(LOCK) {
            ImageRenderer fallback = null;
            
            for(ImageToolkit toolkit : toolkits) {
                ImageRenderer renderer = toolkit.getImageRenderer(source);
                if(renderer != null) {
                    fallback = renderer;
                    break;
                }
            }
            
            if(fallback == null) {
                return null;
            }
            
            return fallback.createImage(source, base, 
                width, widthType, height, heightType, 
                keepRatio, antiAlias, resolution);
        }
    }
    
    /**
     * Creates a java.awt.Image by rendering the specified image.
     *
     * @param source an element.
     * 
     * @return a java.awt.Image as described above or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static Image createImage(Element source)
        throws Exception
    {
        return createImage(source, 0.0, SizeType.NONE,
            0.0, SizeType.NONE, false, false, -1.0);
    }

    /**
     * Creates a java.awt.Image by rendering the specified image.
     * 
     * @param source an element.
     * 
     * @param width the desired width of the created image. It is used only
     * when <code>widthtype!=SizeType.NONE</code>.
     * 
     * @param widthType the unit used to qualify the desired width of the 
     * created image.
     * 
     * @param height the desired height of the created image. It is used only
     * when <code>heightType!=SizeType.NONE</code>.
     * 
     * @param heightType the unit used to qualify the desired height of the
     * created image.
     * 
     * @param keepRatio when true the original aspect ratio of the created
     * image is preserved.
     * 
     * @param antiAlias when true anti-aliasing is used.
     * 
     * @param resolution the resolution. When <code>resolution&lt;0</code>
     * a default resolution is used.
     * 
     * @return a java.awt.Image as described above or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static Image createImage(
        Element source, double width, SizeType widthType,
        double height, SizeType heightType,
        boolean keepRatio, boolean antiAlias, double resolution)
        throws Exception
    {
        synchronized(LOCK) {
            ImageRenderer fallback = null;
            
            for(ImageToolkit toolkit : toolkits) {
                ImageRenderer renderer = toolkit.getImageRenderer(source);
                if(renderer != null) {
                    fallback = renderer;
                    break;
                }
            }
            
            if(fallback == null) {
                return null;
            }
            
            return fallback.createImage(source, 
                width, widthType, height, heightType, 
                keepRatio, antiAlias, resolution);
        }
    }

    /**
     * Get a size suitable for displaying an image fitly.
     * 
     * @param source an image.
     * @param resolution the resolution.
     * 
     * @return an array [width, height] containing the default size of the
     * created image or <code>null</code>.
     * 
     * @throws NullPointerException if <code>source==null</code>.
     * @throws Exception if an error occured.
     */
    public static int[] getImageSize(URL source, double resolution)
        throws Exception
    {
        synchronized(LOCK) {
            // Same dispatch as createImage(URL, ...): a "data:" URL is read into bytes and sized
            // without a base.
            if("data".equals(source.getProtocol())) {
                byte[] magicNumber = URLUtil.loadBytes(source);
                ImageRenderer fallback = null;

                for(ImageToolkit toolkit : toolkits) {
                    ImageRenderer renderer = 
                        toolkit.getImageRenderer(magicNumber);
                    if(renderer != null) {
                        fallback = renderer;
                        break;
                    }
                }
                
                if(fallback == null) {
                    return null;
                }
                
                return fallback.getImageSize(magicNumber, null, resolution);
            } else {
                ImageRenderer fallback = null;

                for(ImageToolkit toolkit : toolkits) {
                    ImageRenderer renderer = toolkit.getImageRenderer(source);
                    if(renderer != null) {
                        fallback = renderer;
                        break;
                    }
                }
                
                if(fallback == null) {
                    return null;
                }
                
                return fallback.getImageSize(source, resolution);
            }
        }
    }

    /**
     * Get a size suitable for displaying an image fitly.
     * 
     * @param source the image data.
     * 
     * @param base the location of the image data.
     * <code>base</code> may be <code>null</code> if the location is unknown.
     * 
     * @param resolution the resolution.
     * 
     * @return an array [width, height] containing the default size of the
     * created image or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static int[] getImageSize(byte[] source, URL base, double resolution)
        throws Exception
    {
        synchronized(LOCK) {
            ImageRenderer fallback = null;
            
            for(ImageToolkit toolkit : toolkits) {
                ImageRenderer renderer = toolkit.getImageRenderer(source);
                if(renderer != null) {
                    fallback = renderer;
                    break;
                }
            }
            
            if(fallback == null) {
                return null;
            }
            
            return fallback.getImageSize(source, base, resolution);
        }
    }

    /**
     * Get a size suitable for displaying an image fitly.
     * 
     * @param source an element.
     * @param resolution the resolution.
     * 
     * @return an array [width, height] containing the default size of the
     * created image or <code>null</code>.
     * 
     * @throws Exception if an error occured.
     */
    public static int[] getImageSize(Element source, double resolution)
        throws Exception
    {
        synchronized(LOCK) {
            ImageRenderer fallback = null;
            
            for(ImageToolkit toolkit : toolkits) {
                ImageRenderer renderer = toolkit.getImageRenderer(source);
                if(renderer != null) {
                    fallback = renderer;
                    break;
                }
            }
            
            if(fallback == null) {
                return null;
            }
            
            return fallback.getImageSize(source, resolution);
        }
    }
    
    /**
     * Converts the specified input image into an output image.
     * 
     * @param source the input image file.
     * @param target the ouput image file.
     * 
     * @param options image conversion options or <code>null</code>.
     *
     * @param messageOut where messages are sent to.
     * 
     * @return true when the conversion was performed, false when no image
     * converter was found.
     * 
     * @throws Exception on error.
     */
    public static boolean convertImage(
        File source, File target, String[] options, Console messageOut)
        throws Exception
    {
        // The first toolkit offering a converter for this source/target pair performs the
        // conversion. An exception from it propagates and is not retried with another toolkit.
        synchronized(LOCK) {
            ImageConverter fallback = null;
            
            for(ImageToolkit toolkit : toolkits) {
                ImageConverter converter = 
                    toolkit.getImageConverter(source, target);
                if(converter != null) {
                    fallback = converter;
                    break;
                }
            }
            
            if(fallback == null) {
                // False means no converter was found. A failed conversion throws instead.
                return false;
            }
            
            fallback.convertImage(source, target, options, messageOut);
            return true;
        }
    }

    /**
     * Returns an image toolkit that supports the specified image extension.
     * 
     * <p>
     * The first (highest priority) image toolkit that supports the specified 
     * extension is returned.
     * 
     * @param extension an image extension, such as "jpeg" or "png".
     * A leading part up to the last dot is ignored.
     * 
     * @return an image toolkit or <code>null</code>.
     * 
     * @throws NullPointerException if <code>extension==null</code>.
     */
    public static ImageToolkit getToolkitForExtension(String extension)
    {
        synchronized(LOCK) {
            // The cache is created on first use after any invalidation.
            if(extToToolkit == null) {
                extToToolkit = new HashMap<String,Object>();
            }
    
            // Tolerate "jpeg" and ".jpeg".
            int dot = extension.lastIndexOf('.');
            if(dot >= 0) {
                extension = extension.substring(dot+1);
            }
            // Lower-cases the key so "PNG" and "png" share one cache entry. For example,
            // "photo.JPEG" becomes "jpeg".
            extension = extension.toLowerCase();

            Object o = extToToolkit.get(extension);
            if(o == null) {
                // Boolean.FALSE records a miss, so unsupported extensions are also cached and not
                // probed again. This also lets a null from get() mean only "not looked up yet".
                o = Boolean.FALSE;
                
                URL fakeOrigin = null;
                try {
                    fakeOrigin = new URL("file:///any." + extension);
                } catch(MalformedURLException e) {
                    // A malformed URL leaves fakeOrigin null. The extension is then cached as
                    // unsupported.
                    e.printStackTrace();
                }
                
                if(fakeOrigin != null) {
                    for(ImageToolkit toolkit : toolkits) {
                        ImageRenderer renderer = 
                            toolkit.getImageRenderer(fakeOrigin);
                        if(renderer != null) {
                            // toolkit supports extension
                            o = toolkit;
                            break;
                        }
                    }
                }
            
                extToToolkit.put(extension, o);
            }
            
            // Maps the Boolean.FALSE marker to null.
            return (o instanceof ImageToolkit) ? (ImageToolkit) o : null;
        }
    }
}
