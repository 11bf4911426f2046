package com.obdelio.xml.load;

import com.obdelio.xml.validate.SubDocumentType;

import java.net.URL;

/**
 * A cache of the SubDocumentTypes loaded by the {@link DocumentTypeLoader}.
 *
 * @see LoadDocument#setSubDocumentTypeCache
 */
public interface SubDocumentTypeCache
{
    /**
     * Returns the SubDocumentType cached under specified key, or null if
     * there is none or if one of its source files has changed since it was
     * cached.
     */
    public SubDocumentType getSubDocumentType(String key);

    /**
     * Caches specified SubDocumentType under specified key.
     *
     * @param sourceURLs the files from which the SubDocumentType has been
     *   loaded
     */
    public void cacheSubDocumentType(String key, SubDocumentType type,
                                     URL[] sourceURLs);

    /**
     * Removes from the cache the SubDocumentTypes loaded from any of the
     * specified files, or all the SubDocumentTypes if
     * <code>sourceURLs</code> is null.
     */
    public void uncacheSubDocumentTypes(URL[] sourceURLs);
}
