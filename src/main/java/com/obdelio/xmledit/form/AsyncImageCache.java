/*
 * Memoizes image toolkit work for background image loading. One map goes from a URL plus the
 * requested size and flags to the rendered Image, and another goes from a URL to its size array.
 * Nothing is locked; the loader creates one instance alongside its single worker thread and clears
 * it whenever its queue runs empty. A toolkit exception passes straight to the caller and leaves
 * no entry, so the same request is tried again next time.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;

import java.awt.Image;
import java.net.URL;
import java.util.HashMap;

final
class AsyncImageCache
{
    private HashMap<Entry, Image> imageEntries;
    private HashMap<URL, int[]> sizeEntries;

    //--------------------------------------------------------------------------
    //Construction

    public AsyncImageCache()
    {
        this.imageEntries = new HashMap<Entry, Image>();
        this.sizeEntries = new HashMap<URL, int[]>();
    }

    //--------------------------------------------------------------------------
    //Public interface

    //Called only when AsyncImageLoader.dequeueThread does not have any pending
    //AsyncImageContent builders.
    public void clear()
    {
        imageEntries.clear();
        sizeEntries.clear();
    }

    public Image getImage(URL imageURL,
                          double width, SizeType widthType,
                          double height, SizeType heightType,
                          boolean preserveAspectRatio, boolean smooth)
        throws Exception
    {
        // A fresh key is built on each call, so lookups rely on Entry equality rather than
        // identity.
        Entry e = new Entry(imageURL,
                            width, widthType,
                            height, heightType,
                            preserveAspectRatio, smooth);

        Image image = imageEntries.get(e);
        if (image == null) {
            image = ImageToolkits.createImage
                (imageURL, width, widthType, height, heightType,
                 preserveAspectRatio, smooth,
                 -1.0);

            imageEntries.put(e, image);
        }

        return image;
    }

    public int[] getImageSize(URL imageURL)
        throws Exception
    {
        // The cached array itself is returned, so every caller asking about one URL shares one
        // int[].
        int[] size = sizeEntries.get(imageURL);
        if (size == null) {
            //May throw an exception if can't read imageURL.
            size = ImageToolkits.getImageSize(imageURL, -1.0);
            sizeEntries.put(imageURL, size);
        }

        return size;
    }

    //--------------------------------------------------------------------------

    private static final
    class Entry
    {
        public final URL url;
        public final double width;
        public final SizeType widthType;
        public final double height;
        public final SizeType heightType;
        public final boolean preserveAspectRatio;
        public final boolean smooth;

        //NOTE: url is never null.
        public Entry(URL url, 
                     double width, SizeType widthType,
                     double height, SizeType heightType,
                     boolean preserveAspectRatio, boolean smooth)
        {
            this.url = url;
            this.width = width;
            this.widthType = widthType;
            this.height = height;
            this.heightType = heightType;
            this.preserveAspectRatio = preserveAspectRatio;
            this.smooth = smooth;
        }

        @Override
        public int hashCode()
        {
            // XOR of the URL hash, the integer parts of both sizes, the enum ordinals and one bit
            // per flag. Fractions are dropped, so widths 10.2 and 10.7 hash alike and equals tells
            // them apart. The two flag bits cancel each other, so true/true and false/false
            // contribute the same value.
            return url.hashCode() ^
                (int) width ^ widthType.ordinal() ^
                (int) height ^ heightType.ordinal() ^
                (preserveAspectRatio ? 1 : 0) ^
                (smooth ? 1 : 0);
        }

        @Override
        public boolean equals(Object o)
        {
            if (o != null && (o instanceof Entry)) {
                Entry e = (Entry) o;

                // Comparing ordinals is equivalent to comparing the enum constants, and sizes must
                // match exactly as doubles.
                return url.equals(e.url) &&   
                    width == e.width &&
                    widthType.ordinal() == e.widthType.ordinal() &&
                    height == e.height &&
                    heightType.ordinal() == e.heightType.ordinal() &&
                    preserveAspectRatio == e.preserveAspectRatio &&
                    smooth == e.smooth;
            }

            return false;
        }
    }
}
