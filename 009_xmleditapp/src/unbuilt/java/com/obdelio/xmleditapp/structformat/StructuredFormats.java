package com.obdelio.xmleditapp.structformat;

import com.obdelio.xmledit.util.LinearHashtable;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;

/**
 * StructuredFormat instances. 
 */
public final class StructuredFormats {
    private static LinearHashtable/*<String,StructuredFormat>*/
        nameToFormat = new LinearHashtable();

    /**
     * Built on first use from nameToFormat and reset to null by register, so it always reflects
     * the registered formats.
     */
    private static LinearHashtable/*<String,StructuredFormat>*/
        mimeTypeToFormat = null;

    /**
     * Built on first use like mimeTypeToFormat and dropped by register.
     */
    private static LinearHashtable/*<String,StructuredFormat>*/
        extensionToFormat = null;
    
    /**
     * Orders formats by getName() with String.compareTo, which is case sensitive even though
     * lookups by name are not.
     */
    private static class StructuredFormatCompare implements Comparator {
        public int compare(Object element1, Object element2) {
            StructuredFormat format1 = (StructuredFormat) element1;
            StructuredFormat format2 = (StructuredFormat) element2;
            return format1.getName().compareTo(format2.getName());
        }
    }
    private static StructuredFormatCompare formatCompare =
        new StructuredFormatCompare();

    // Adds a format, replacing an existing format with the same name, if any.
    public static void register(StructuredFormat format) {
        String name = format.getName();

        // StructuredFormat names are case insensitive.
        nameToFormat.put(name.toLowerCase(), format);

        // Invalidate the derived tables; the next getByMimeType or getByExtension call rebuilds
        // them from nameToFormat.
        mimeTypeToFormat = null;
        extensionToFormat = null;
    }

    /**
     * Returns the StructuredFormat with the specified name or null if there
     * is no StructuredFormat with the given name. Name comparison is case
     * insensitive.
     *
     * @param name the name to look for
     *
     * @return a StructuredFormat, or null
     */
    public static StructuredFormat get(String name) {
        // A null name throws NullPointerException rather than returning null.
        return
	    (StructuredFormat) nameToFormat.get(name.toLowerCase());
    }

    /**
     * Returns all StructuredFormat instances.
     *
     * @return the list of StructuredFormat instances sorted by name
     */
    public static StructuredFormat[] getAll() {
	// Returns a new array on each call; an empty registry yields a zero-length array.
	StructuredFormat[] formats = new StructuredFormat[nameToFormat.size()];

        nameToFormat.copyElementsInto(formats);
        // Sorting zero or one element would change nothing.
        if (formats.length > 1) {
            Arrays.sort(formats, formatCompare);
        }

	return formats;
    }

    /**
     * Returns the StructuredFormat to which the specified MIME type is
     * associated or null if there is no such StructuredFormat.  MIME type
     * comparison is case insensitive.
     *
     * @param mimeType the MIME type to use as a key
     *
     * @return a StructuredFormat or null
     */
    public static StructuredFormat getByMimeType(String mimeType) {
        if (mimeTypeToFormat == null) {
            mimeTypeToFormat = new LinearHashtable();

            // When two formats share a MIME type, the one enumerated last wins, and that order is
            // whatever LinearHashtable yields.
            for (Enumeration en = nameToFormat.elements();
                 en.hasMoreElements(); ) 
            {
                StructuredFormat format = (StructuredFormat) en.nextElement();
                String ct = format.getMimeType();
                // MIME types are case insensitive.
                mimeTypeToFormat.put(ct.toLowerCase(), format);
            }
        }

        return
            (StructuredFormat) mimeTypeToFormat.get(mimeType.toLowerCase());
    }

    /**
     * Returns the StructuredFormat associated with the given filename
     * extension or null if there is no such StructuredFormat. Extension
     * comparison is case insensitive.
     *
     * @param extension the extension to use as a key
     *
     * @return a StructuredFormat, or null
     */
    public static StructuredFormat getByExtension(String extension) {
        if (extensionToFormat == null) {
            extensionToFormat = new LinearHashtable();

            // A format with no extensions adds nothing; a shared extension maps to whichever
            // format is enumerated last.
            for (Enumeration en = nameToFormat.elements(); 
                 en.hasMoreElements(); ) 
            {
                StructuredFormat format = (StructuredFormat) en.nextElement();
                String[] extensions = format.getFileNameExtensions();

                for (int j = 0; j < extensions.length; ++j) {
                    String ext = extensions[j];
                    // Extensions are case insensitive.
                    extensionToFormat.put(ext.toLowerCase(), format);
                }
            }
        }

        return
            (StructuredFormat) extensionToFormat.get(extension.toLowerCase());
    }
}
