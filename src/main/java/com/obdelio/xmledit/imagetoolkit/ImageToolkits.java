package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.util.Console;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentLoader;
import com.obdelio.xml.name.Name;

import java.awt.Image;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import org.xml.sax.SAXParseException;

/**
 * This class represents image toolkits known to this ObdeLio XML Editor
 * add-on. It provides information about them.
 */
public final class ImageToolkits
{
    /**
     * This order decides which toolkit wins everywhere, because every lookup takes the first
     * toolkit that accepts. JavaImageToolkit sorts first (weight 0), external toolkits sort last
     * (weight 2) and the rest sit between; ties go by name.
     */
    private static final class CompareToolkits
        implements Comparator<ImageToolkit>
    {
        public int compare(ImageToolkit t1, ImageToolkit t2)
        {
            int w1 = weight(t1);
            int w2 = weight(t2);

            if (w1 == w2)
                return t1.getName().compareTo(t2.getName());
            else
                return w1 - w2;
        }
        
        private static int weight(ImageToolkit toolkit)
        {
            if (toolkit instanceof JavaImageToolkit)
                return 0;
            if (toolkit instanceof ExternalImageToolkit)
                return 2;
            
            return 1;
        }
    }
    
    private static final CompareToolkits compareToolkits;
    /**
     * This guards toolkits and extToToolkit. Every public method holds it for the whole call, so
     * rendering, size queries and conversions run one at a time.
     */
    private static final Object LOCK;
    
    /**
     * Always sorted with compareToolkits, and never empty: it starts with a JavaImageToolkit,
     * which unregisterAllExternal keeps.
     */
    private static ImageToolkit[] toolkits;
    
    /**
     * Maps a lowercase extension without a dot to the ImageToolkit that handles it, or to
     * Boolean.FALSE when none does. null means the map must be rebuilt; it is reset whenever
     * toolkits are added or removed.
     */
    private static HashMap<String,Object> extToToolkit;

    static {
        compareToolkits = new CompareToolkits();
        LOCK = new Object();
        
        toolkits = new ImageToolkit[] {
            new JavaImageToolkit(),
        };
        
        extToToolkit = null;
    }
    
    private ImageToolkits()
    {
    }

    /**
     * Registers an image toolkit. A toolkit having the same name as an
     * already registered one replaces it.
     */
    public static void register(ImageToolkit toolkit)
    {
        synchronized (LOCK) {
            String requestedName = toolkit.getName();
            
            int i, n = toolkits.length;
            
            for (i = 0; i < n; ++i) {
                if (toolkits[i].getName().equals(requestedName)) {
                    toolkits[i] = toolkit;
                    extToToolkit = null;
                    return;
                }
            }
            
            // The grown array is sorted before the lock is released, so lookups never see toolkits
            // out of weight order.
            ImageToolkit[] arr = new ImageToolkit[n + 1];
            System.arraycopy(toolkits, 0, arr, 0, n);
            arr[n] = toolkit;
            toolkits = arr;
            Arrays.sort(toolkits, compareToolkits);        
            
            // A new toolkit can take over extensions cached for another toolkit or cached as
            // FALSE.
            extToToolkit = null;
        }
    }

    /**
     * Returns the builtin image toolkit.
     */
    public static ImageToolkit getBuiltin()
    {
        synchronized (LOCK) {
            // Index 0 holds a JavaImageToolkit because weight 0 sorts first and such toolkits are
            // never unregistered.
            return toolkits[0];
        }
    }

    /**
     * Returns the image toolkits well known to this ObdeLio XML Editor
     * add-on.
     */
    public static ImageToolkit[] getAll()
    {
        synchronized (LOCK) {
            // This returns the internal array, not a copy; callers must not modify it.
            return toolkits;
        }
    }

    /**
     * Removes every ExternalImageToolkit. The survivors keep their relative order, so no re-sort
     * is needed.
     */
    public static void unregisterAllExternal()
    {
        synchronized (LOCK) {
            ImageToolkit[] arr = new ImageToolkit[toolkits.length];
            int n = 0;
            
            int i;            
            for (i = 0; i < toolkits.length; ++i) { 
                if (!(toolkits[i] instanceof ExternalImageToolkit)) 
                    arr[n++] = toolkits[i];
            }
            
            // The array is trimmed only when something was removed; otherwise the full-length copy
            // is used as is.
            if (n != arr.length) {
                toolkits = new ImageToolkit[n];
                System.arraycopy(arr, 0, toolkits, 0, n);
            } else {
                toolkits = arr;
            }
            
            extToToolkit = null;
        }
    }
    
    /**
     * Examines input bytes and return extensions associated with the
     * image format it represents. Returns <tt>null</tt> if the format is
     * not recognized.
     */
    public static String[] detectImageFormat(byte[] bytes)
    {
        synchronized (LOCK) {
            // The built-in signatures are checked before any external converter. After that, the
            // first matching magic number, in toolkit order, decides the format.
            String[] extensions = ImageToolkitUtil.detectImageFormat(bytes);
            if (extensions != null)
                return extensions;

            for (ImageToolkit toolkit : toolkits) {
                if (toolkit instanceof ExternalImageToolkit) {
                    ExternalImageToolkit.Converter[] converters =
                        ((ExternalImageToolkit)toolkit).getConverters();

                    for (ExternalImageToolkit.Converter converter : converters) {
                        ExternalImageToolkit.Format inputFormat =
                            converter.getInputFormat();

                        byte[][] magicNumbers = inputFormat.getMagicNumbers();
                        for (byte[] number : magicNumbers) {
                            if (ImageToolkitUtil.match(number, bytes)) 
                                return inputFormat.getExtensions();
                        }
                    }
                }
            }
            
            // extensions is still null here, so an unrecognized format returns null.
            return extensions;
        }
    }

    /**
     * Creates a new image having its default size.
     */
    public static Image createImage(URL url)
        throws Exception
    {
        return createImage(url, 0.0, SizeType.NONE, 0.0, SizeType.NONE,
                           false, false, -1.0);
    }
    
    /**
     * Creates a new image. One of width/height can be &lt;= 0 if you don't
     * know exactly which size you need, or it can be specified in dpi. In
     * this case, the resulting image size will depend on the resolution
     * of the display device and on the default size of the image itself.
     * 
     * @param url URL where to load the image from.
     * @param width If > 0 then it gives the desired width of the returned
     *              image.
     * @param widthType Gives the unit of <code>width</code>. The
     *                  <code>SizeType.PERCENTAGE</code> value is not
     *                  relevant here.
     * @param height If > 0 then it gives the desired height of the returned
     *               image.
     * @param heightType Gives the unit of <code>height</code>. The
     *                   <code>SizeType.PERCENTAGE</code> value is not
     *                   relevant here.
     * @param keepAspectRatio Whether the image width and height ratio must
     *                        be kept -- if only one of <code>width</code>
     *                        or <code>height</code> is &lt;= 0 then this is
     *                        implied.
     * @param smooth Whether the image must be interpolated to give a better
     *               visual result.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static Image createImage(URL url, double width, SizeType widthType,
                                    double height, SizeType heightType,
                                    boolean keepAspectRatio,
                                    boolean smooth, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            // This one-element array is an out-parameter, so the helpers can return the renderer
            // together with the bytes or the element.
            ImageRenderer[] renderer = new ImageRenderer[1];

            // A data URL is decoded to bytes and matched by content. Any other URL may carry a
            // fragment naming an element to render.
            if ("data".equals(url.getProtocol())) {
                byte[] bytes = getDataURLRenderer(url, renderer);
                if (renderer[0] == null)
                    return null;
                // A null base URL is passed, because data-URL content has no location to resolve
                // relative references against.
                return renderer[0].createImage(bytes, null, width, widthType,
                                               height, heightType,
                                               keepAspectRatio, smooth, dpi);
            } else {
                Element element = getURLRenderer(url, renderer);
                if (renderer[0] == null)
                    return null;
                // A null element with a renderer means the whole resource is the image.
                if (element == null)
                    return renderer[0].createImage(url, width, widthType,
                                                   height, heightType,
                                                   keepAspectRatio, smooth, dpi);
                return renderer[0].createImage(element, width, widthType,
                                               height, heightType,
                                               keepAspectRatio, smooth, dpi);
            }
        }
    }

    private static byte[] getDataURLRenderer(URL url, ImageRenderer[] renderer)
        throws Exception
    {
        // This is reset so callers can test it for null. A failure to load the bytes propagates
        // before any toolkit is asked.
        renderer[0] = null;
        byte[] bytes = URLUtil.loadBytes(url);

        for (ImageToolkit toolkit : toolkits) {    
            ImageRenderer x = toolkit.getImageRenderer(bytes);
            if (x != null) {
                renderer[0] = x;
                break;
            }
        }

        return (renderer[0] == null) ? null : bytes;
    }
    
    private static Element getURLRenderer(URL url, ImageRenderer[] renderer)
        throws Exception
    {
        renderer[0] = null;
        String iid = URLUtil.getFragment(url);

        if (iid != null) {
            // The fragment is the ID of the element to be rendered.
            url = URLUtil.setFragment(url, null);
            iid = iid.trim();

            if (iid.length() > 0) {
                // loadElement throws rather than returning null.
                Element element = loadElement(url, iid);         
                
                for (ImageToolkit toolkit : toolkits) {    
                    ImageRenderer x = toolkit.getImageRenderer(element);
                    if (x != null) {
                        renderer[0] = x;
                        break;
                    }
                }

                // Once a fragment names an element, there is no fallback to treating the whole
                // resource as the image.
                return (renderer[0] == null) ? null : element;
            }
        }

        // The whole resource is the image.
        for (ImageToolkit toolkit : toolkits) {
            ImageRenderer x = toolkit.getImageRenderer(url);
            if (x != null) {
                renderer[0] = x;
                break;
            }
        }

        // This always returns null; callers tell the outcomes apart through renderer[0].
        return null;
    }

    /**
     * Any load failure is rethrown as one message naming the document. Parse errors are formatted
     * with their location.
     */
    private static Element loadElement(URL url, String iid)
        throws Exception
    {
        Document document;
        
        try {
            document = new DocumentLoader().load(url);
        } catch (Exception e) {
            String reason;
            if (e instanceof SAXParseException) {
                reason = DocumentLoader.format((SAXParseException) e);
            } else {
                reason = ThrowableUtil.reason(e);
            }
            throw new Exception("cannot load \"" + URLUtil.toLabel(url) +
                                "\": " + reason);
        }

        Element element = findElementById(document.getRootElement(), iid);
        if (element != null)
            return element;

        throw new Exception("did not find element with ID \"" + iid +
                            "\" in \"" + URLUtil.toLabel(url) + "\"");
    }

    private static Name ID_ATTR = Name.get("id");

    /**
     * This is a depth-first, pre-order search that returns the first match. xml:id is preferred;
     * when it is present, a plain id on the same element is never checked. Recursion depth equals
     * element nesting depth.
     */
    private static Element findElementById(Element element, String iid)
    {        
        String id = element.getAttribute(Name.XML_ID);
        if (id == null)
            id = element.getAttribute(ID_ATTR);
            
        // Stored values are trimmed before comparison; iid is already trimmed by getURLRenderer.
        if (id != null && id.trim().equals(iid)) {
            return element;
        }

        for (Node child = element.getFirstChild();
             child != null; child = child.getNextSibling()) {
            if (child.getType() == Node.Type.ELEMENT) {
                Element x = findElementById((Element) child, iid);
                if (x != null)
                    return x;
            }
        }

        return null;
    }

    /**
     * Creates a new image having its default size from data caught in a
     * byte array.
     */
    public static Image createImage(byte[] data, URL url)
        throws Exception
    {
        return createImage(data, url, 0.0, SizeType.NONE, 0.0, SizeType.NONE,
                           false, false, -1.0);
    }

    /**
     * Creates a new image from data caught in a byte array. One of
     * width/height can be &lt;= 0 if you don't know exactly which size
     * you need, or it can be specified in dpi. In this case, the resulting
     * image size will depend on the resolution of the display device
     * and on the default size of the image itself.
     * 
     * @param data Data used to create the image.
     * @param url URL used to resolve references (typically relative URLs)
     *         used by data. In some cases (for example <tt>data</tt> URLs)
     *         this parameter can be <tt>null</tt>.
     * @param width If &gt; 0 then it gives the desired width of the returned
     *              image.
     * @param widthType Gives the unit of <code>width</code>. The
     *                  <code>SizeType.PERCENTAGE</code> value is not
     *                  relevant here.
     * @param height If &gt; 0 then it gives the desired height of the
     *               returned image.
     * @param heightType Gives the unit of <code>height</code>. The
     *                   <code>SizeType.PERCENTAGE</code> value is not
     *                   relevant here.
     * @param keepAspectRatio Whether the image width and height ratio must
     *                        be kept -- if only one of <code>width</code>
     *                        or <code>height</code> is &lt;= 0 then this is
     *                        implied.
     * @param smooth Whether the image must be interpolated to give a better
     *               visual result.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static Image createImage(byte[] data, URL url, double width,
                                    SizeType widthType, double height,
                                    SizeType heightType,
                                    boolean keepAspectRatio,
                                    boolean smooth, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            ImageRenderer renderer = null;

            // The first toolkit that recognizes the data renders it. getImageSize uses the same
            // dispatch, so sizes come from the same renderer.
            for (ImageToolkit toolkit : toolkits) {    
                ImageRenderer x = toolkit.getImageRenderer(data);
                if (x != null) {
                    renderer = x;
                    break;
                }
            }

            if (renderer == null)
                return null;

            return renderer.createImage(data, url, width, widthType, height,
                                        heightType, keepAspectRatio,
                                        smooth, dpi);
        }
    }

    /**
     * Creates a new image having its default size from a DOM element.
     */
    public static Image createImage(Element element)
        throws Exception
    {
        return createImage(element, 0.0, SizeType.NONE, 0.0, SizeType.NONE,
                           false, false, -1.0);
    }

    /**
     * Creates a new image from a DOM element.
     * 
     * @param element DOM element used to create the image.
     * @param width If &gt; 0 then it gives the desired width of the returned
     *              image.
     * @param widthType Gives the unit of <code>width</code>. The
     *                  <code>SizeType.PERCENTAGE</code> value is not
     *                  relevant here.
     * @param height If &gt; 0 then it gives the desired height of the
     *               returned image.
     * @param heightType Gives the unit of <code>height</code>. The
     *                   <code>SizeType.PERCENTAGE</code> value is not
     *                   relevant here.
     * @param keepAspectRatio Whether the image width and height ratio must
     *                        be kept -- if only one of <code>width</code>
     *                        or <code>height</code> is &lt;= 0 then this is
     *                        implied.
     * @param smooth Whether the image must be interpolated to give a better
     *               visual result.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static Image createImage(Element element, double width,
                                    SizeType widthType, double height,
                                    SizeType heightType,
                                    boolean keepAspectRatio,
                                    boolean smooth, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            ImageRenderer renderer = null;

            for (ImageToolkit toolkit : toolkits) {    
                ImageRenderer x = toolkit.getImageRenderer(element);
                if (x != null) {
                    renderer = x;
                    break;
                }
            }

            if (renderer == null)
                return null;

            return renderer.createImage(element, width, widthType, height,
                                        heightType, keepAspectRatio,
                                        smooth, dpi);
        }
    }

    /**
     * Returns the size of an image.
     * 
     * @param url URL where to load the image from.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static int[] getImageSize(URL url, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            ImageRenderer[] renderer = new ImageRenderer[1];

            if ("data".equals(url.getProtocol())) {
                byte[] bytes = getDataURLRenderer(url, renderer);
                if (renderer[0] == null)
                    return null;
                return renderer[0].getImageSize(bytes, null, dpi);
            } else {
                Element element = getURLRenderer(url, renderer);
                if (renderer[0] == null)
                    return null;
                if (element == null)
                    return renderer[0].getImageSize(url, dpi);
                return renderer[0].getImageSize(element, dpi);
            }
        }
    }

    /**
     * Returns the size of an image whose data is caught in a byte array.
     * 
     * @param data Data of the image.
     * @param url URL used to resolve references (typically relative URLs)
     *         used by data. In some cases (for example <tt>data</tt> URLs)
     *         this parameter can be <tt>null</tt>.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static int[] getImageSize(byte[] data, URL url, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            ImageRenderer renderer = null;

            for (ImageToolkit toolkit : toolkits) {    
                ImageRenderer x = toolkit.getImageRenderer(data);
                if (x != null) {
                    renderer = x;
                    break;
                }
            }

            if (renderer == null)
                return null;

            return renderer.getImageSize(data, url, dpi);
        }
    }

    /**
     * Returns the size of an image represented by a DOM element.
     * 
     * @param element DOM element representing the image.
     * @param dpi If &gt; 0 then this parameter indicates the resolution of
     *            the image (and, therefore, on how large its width and
     *            height must be multiplied). If &lt;= 0 then an appropriate
     *            value is used (typically the screen resolution).
     * @return <tt>null</tt> if the <b>image format</b> is not supported
     *         or is not <b>recognized</b>.
     * @exception Exception If a (serious) error occured.
     */
    public static int[] getImageSize(Element element, double dpi)
        throws Exception
    {
        synchronized (LOCK) {
            ImageRenderer renderer = null;

            for (ImageToolkit toolkit : toolkits) {    
                ImageRenderer x = toolkit.getImageRenderer(element);
                if (x != null) {
                    renderer = x;
                    break;
                }
            }

            if (renderer == null)
                return null;

            return renderer.getImageSize(element, dpi);
        }
    }

    /**
     * Converts from one image format into another, using the first image
     * toolkit which supports this conversion.
     * 
     * @param inputFile Source file.
     * @param outputFile File to be produced.
     * @param args Parameters passed to the image converter.
     * @param console If non <tt>null</tt> then error or warning messages
     *                are normally written to it.
     * @return <b>false</b> if no image toolkit supports the conversion,
     *         <b>true</b> otherwise.
     * @exception Exception If a (serious) error occured.
     */
    public static boolean convertImage(File inputFile, File outputFile,
                                       String[] args, Console console)
        throws Exception
    {
        synchronized (LOCK) {
            ImageConverter converter = null;

            // The first toolkit that supports this input/output pair does the conversion. Its
            // exceptions propagate, and true is returned only after it completes.
            for (ImageToolkit toolkit : toolkits) {    
                ImageConverter x = toolkit.getImageConverter(inputFile, outputFile);
                if (x != null) {
                    converter = x;
                    break;
                }
            }

            if (converter == null)
                return false;

            converter.convertImage(inputFile, outputFile, args, console);            
            return true;
        }
    }

    /**
     * Returns the image toolkit which supports the specified file extension
     * or <tt>null</tt> if none does.
     * 
     * @param extension File extension, <b>with</b> or <b>without</b> any
     *                  heading dot (this can be useful to pass the result of
     *                  ImageToolkitUtil.detectImageFormat() to this
     *                  method).
     * @return <tt>null</tt> if no image toolkit supports <tt>extension</tt>
     */
    public static ImageToolkit getToolkitForExtension(String extension)
    {
        synchronized (LOCK) { 
            if (extToToolkit == null)
                extToToolkit = new HashMap<String,Object>();

            // Everything after the last dot is kept: "a.PNG" and ".png" both become "png".
            int dot = extension.lastIndexOf('.');
            if (dot >= 0)
                extension = extension.substring(dot + 1);

            String key = extension.toLowerCase();

            Object x = extToToolkit.get(key);

            if (x == null) {
                // Boolean.FALSE caches the fact that no toolkit supports key.
                x = Boolean.FALSE;

                URL url = null;
                
                try {
                    // The probe URL names no real file; it only carries the extension for toolkits
                    // to judge by. A malformed URL leaves FALSE cached.
                    url = new URL("file:///any." + key);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    for (ImageToolkit toolkit : toolkits) {
                        ImageRenderer renderer = toolkit.getImageRenderer(url);
                        if (renderer != null) {
                            x = toolkit;
                            break;
                        }
                    }
                }

                extToToolkit.put(key, x);
            }

            return (x instanceof ImageToolkit)? (ImageToolkit) x : null;
        }
    }
}
