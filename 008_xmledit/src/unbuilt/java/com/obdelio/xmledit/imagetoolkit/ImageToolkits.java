/*
 * Keeps an ordered, static list of image toolkits and hands image work to them: format detection,
 * image creation from a URL, from bytes or from a document element, and file conversion. Each
 * dispatch walks the list from index 0 and uses the first toolkit that offers a renderer or
 * converter, so the list order decides which toolkit wins. register inserts non-external toolkits
 * before the first ExternalImageToolkit and appends external ones. unregisterAllExternal drops the
 * external toolkits and keeps the rest in order. The list starts with one JavaImageToolkit, and
 * each insertion or removal builds a new array.
 */
package com.obdelio.xmledit.imagetoolkit;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.util.Console;

import java.awt.Image;
import java.io.File;
import java.net.URL;

/**
 * A registry of all supported ImageToolkits.
 */
public final class ImageToolkits
{
    /**
     * Order matters here: every dispatch method tries the entries from index 0 upward and stops at
     * the first one that accepts the input.
     */
    private static ImageToolkit[] toolkits =
        new ImageToolkit[] { new JavaImageToolkit() };

    // ------------------------------------------------------------------------

    public static void register(ImageToolkit tk)
    {
        // A toolkit whose name matches an existing entry takes over that entry's slot; otherwise
        // it is inserted. Example: with [Java, ExtA, ExtB], a non-external Foo gives [Java, Foo,
        // ExtA, ExtB], while an external ExtC gives [Java, ExtA, ExtB, ExtC].
        String name = tk.getName();
        int extIndex = -1;
        int n = toolkits.length;
        
        for (int i = 0; i < n; ++i) {
            ImageToolkit h = toolkits[i];
            if (h.getName().equals(name)) {
                // Replace h by tk and be done.
                toolkits[i] = tk;
                return;
            }

            // Only the first external toolkit's index is kept, but the scan still runs to the end
            // because a later entry may carry the same name.
            if (extIndex < 0) {
                if (h instanceof ExternalImageToolkit) {
                    extIndex = i; // index of first external tk encountered
                }
            }
        }

        // External toolkits go to the end (index n), and so does any toolkit when no external one
        // is present yet.
        if (tk instanceof ExternalImageToolkit || extIndex == -1) {
            // Append tk to list of toolkits.
            extIndex = n;
        } else {
            // Insert tk before list of extenal toolkits.
            // extIndex == index of the first external tk
            // unchanged.
        }

        insertToolkit(extIndex, tk);
    }

    /**
     * Builds a copy one slot longer with tk at index and the later entries shifted right. Example:
     * for length 3 and index 1, entry 0 is copied, entries 1 and 2 move to slots 2 and 3, and tk
     * goes in slot 1. Index 0, or an index equal to the length, skips one of the two copies.
     */
    private static void insertToolkit(int index, ImageToolkit tk)
    {
        ImageToolkit[] list = new ImageToolkit[toolkits.length + 1];

        if (index > 0)
            System.arraycopy(toolkits, 0, list, 0, index);

        int n = toolkits.length - index;
        if (n > 0)
            System.arraycopy(toolkits, index, list, index + 1, n);
        list[index] = tk;

        toolkits = list;
    }

    /**
     * Returns whatever is at index 0, which starts as the JavaImageToolkit.
     */
    public static ImageToolkit getBuiltin()
    {
        return toolkits[0];
    }

    public static ImageToolkit[] getAll()
    {
        return toolkits;
    }

    /**
     * Keeps the non-external toolkits in their existing order. Example: [Java, ExtA, Foo] becomes
     * [Java, Foo].
     */
    public static void unregisterAllExternal()
    {
        ImageToolkit[] list = new ImageToolkit[toolkits.length];
        int n = 0;
            
        for (int i = 0; i < toolkits.length; ++i) {
            ImageToolkit h = toolkits[i];

            if (!(h instanceof ExternalImageToolkit))
                list[n++] = toolkits[i];
        }

        // If anything was dropped, the array is trimmed to the n kept entries; otherwise the
        // full-size copy is used as it is.
        if (n != list.length) {
            toolkits = new ImageToolkit[n];
            System.arraycopy(list, 0, toolkits, 0, n);
        } else {
            // All toolkits are builtin.
            toolkits = list;
        }
    }
    
    /**
     * ImageToolkitUtil's detection runs first. Only when it returns null are the magic numbers of
     * each external toolkit's converter input formats checked, in registry and converter order.
     * The first match returns that format's extensions, and null is returned when nothing matches.
     */
    public static String[] detectImageFormat(byte[] bytes)
    {
        String[] extensions = ImageToolkitUtil.detectImageFormat(bytes);

        if (extensions == null) {
            // Browse all input formats supported by external toolkits.
            for (int i = 0; i < toolkits.length; ++i) {
                if (toolkits[i] instanceof ExternalImageToolkit) {
                    ExternalImageToolkit tk =
                        (ExternalImageToolkit) toolkits[i];
                    ExternalImageToolkit.Converter[] converters =
                        tk.getConverters();

                    for (int j = 0; j < converters.length; ++j) {
                        ExternalImageToolkit.Format inputFormat =
                            converters[j].getInputFormat();

                        byte[][] magicNumbers = inputFormat.getMagicNumbers();
                        for (int k = 0; k < magicNumbers.length; ++k) {
                            if (ImageToolkitUtil.match(magicNumbers[k],
                                    bytes)) {
                                return inputFormat.getExtensions();
                            }
                        }
                    }
                }
            }
        }

        return extensions;
    }
    
    public static Image createImage(URL url) throws Exception
    {
        // Calls the full overload with the same fixed default arguments that the other short
        // overloads pass.
        return createImage(url, 0.0, -1, 0.0, -1,
            false, false, -1.0);
    }

    public static Image createImage(URL url, 
                                    double xScale, 
                                    int width, 
                                    double yScale, 
                                    int height,
                                    boolean ratioInvariant,
                                    boolean keepRatio,
                                    double defaultDPI)
        throws Exception
    {
        ImageRenderer imgRend = null;

        // The first toolkit, in list order, that returns a non-null renderer for the URL handles
        // it; the toolkits after it are not asked.
        for (int i = 0; i < toolkits.length; ++i) {
            ImageRenderer rend = toolkits[i].getImageRenderer(url);
            if (rend != null) {
                imgRend = rend;
                break;
            }
        }

        // When no toolkit claims the URL, the result is null rather than an exception.
        if (imgRend == null)
            return null;

        return imgRend.createImage(url, xScale, width, yScale, height,
            ratioInvariant, keepRatio, defaultDPI);
    }
    
    public static Image createImage(byte[] bytes, URL url) throws Exception
    {
        return createImage(bytes, url, 0.0, -1, 0.0, -1,
            false, false, -1.0);
    }

    public static Image createImage(byte[] bytes, 
                                    URL url, 
                                    double xScale, 
                                    int width, 
                                    double yScale, 
                                    int height,
                                    boolean ratioInvariant,
                                    boolean keepRatio,
                                    double defaultDPI)
        throws Exception
    {
        ImageRenderer imgRend = null;

        // The selection works as for URLs, except that each toolkit judges the raw bytes; url is
        // only handed on to the chosen renderer.
        for (int i = 0; i < toolkits.length; ++i) {
            ImageRenderer rend = toolkits[i].getImageRenderer(bytes);
            if (rend != null) {
                imgRend = rend;
                break;
            }
        }

        if (imgRend == null)
            return null;

        return imgRend.createImage(bytes, url, 
            xScale, width, yScale, height, ratioInvariant, keepRatio, defaultDPI);
    }
    
    public static Image createImage(Element el) throws Exception
    {
        return createImage(el, 0.0, -1, 0.0, -1, 
            false, false, -1.0);
    }

    public static Image createImage(Element el, 
                                    double xScale, 
                                    int width,
                                    double yScale,
                                    int height,
                                    boolean ratioInvariant,
                                    boolean keepRatio,
                                    double defaultDPI)
        throws Exception
    {
        ImageRenderer imgRend = null;

        // Each toolkit inspects the element itself. JavaImageToolkit returns no renderer for
        // elements, so only other registered toolkits can handle this case.
        for (int i = 0; i < toolkits.length; ++i) {
            ImageRenderer rend = toolkits[i].getImageRenderer(el);
            if (rend != null) {
                imgRend = rend;
                break;
            }
        }

        if (imgRend == null)
            return null;

        return imgRend.createImage(el, xScale, width, yScale, height, 
            ratioInvariant, keepRatio, defaultDPI);
    }

    /**
     * @return false if no registered toolkit provides a converter for
     * the given files, true otherwise.
     */
    public static boolean convertImage(File infile, 
            File outfile, String[] params, Console console) throws Exception
    {
        ImageConverter imgConv = null;

        // The first toolkit that offers a converter for this input/output pair does the
        // conversion, and any exception it throws reaches the caller.
        for (int i = 0; i < toolkits.length; ++i) {
            ImageConverter conv = toolkits[i].getImageConverter(infile, outfile);
            if (conv != null) {
                imgConv = conv;
                break;
            }
        }

        if (imgConv == null)
            return false;

        imgConv.convertImage(infile, outfile, params, console);
        return true;
    }
}
