/*
 * Preference for the size of the schema cache that LoadDocument uses, covering the sub-document
 * type cache, the DTD accelerator and an on-disk directory "cache/schema" under the user
 * preferences directory. apply() rebuilds all three only when the configured capacity differs from
 * the installed cache's capacity. A capacity of 0, or a directory that cannot be made, leaves no
 * cache at all. clear() empties the in-memory caches and the directory but keeps the cache
 * installed.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.load.DTDAccelerator;
import com.obdelio.xml.load.DTDAcceleratorImpl;
import com.obdelio.xml.load.LoadDocument;
import com.obdelio.xml.load.SubDocumentTypeCache;
import com.obdelio.xml.load.SubDocumentTypeCacheImpl;

import java.io.File;
import java.io.IOException;

public final class SchemaCachePref extends CachePreference
{
    public SchemaCachePref(App app)
    {
        super(app, "schemaCache", Msg.msg("schemaCache.label"),
              0, 100, 10);
    }

    /**
     * Empties the in-memory caches and the on-disk directory when they exist. Always reports
     * success.
     */
    public boolean clear()
    {
        SubDocumentTypeCache cache = LoadDocument.getSubDocumentTypeCache();
        if (cache != null)
            doClear(cache);

        File dir = getSchemaCacheDir();
        if (dir != null && dir.isDirectory())
            FileUtil.doEmptyDir(dir);

        return true;
    }

    /**
     * Empties the sub-document type cache first, then the DTD accelerator when one is installed.
     */
    private void doClear(SubDocumentTypeCache cache)
    {
        cache.uncacheSubDocumentTypes(null);

        DTDAccelerator dtdAccelerator = LoadDocument.getDTDAccelerator();
        if (dtdAccelerator != null)
            dtdAccelerator.clear(null);
    }

    public void apply(Preferences pref)
    {
        SubDocumentTypeCache cache = LoadDocument.getSubDocumentTypeCache();
        // Missing or foreign cache implementations count as capacity 0. So with a preference of 0
        // and no cache installed nothing happens, and with a preference of 10 and a cache of
        // capacity 10 the existing cache is kept.
        int oldCapacity = 0;
        if (cache != null && cache instanceof SubDocumentTypeCacheImpl)
            oldCapacity = ((SubDocumentTypeCacheImpl) cache).capacity;

        int newCapacity = getCapacity(pref);

        if (newCapacity != oldCapacity)
        {
            // The old cache is emptied before being replaced, so its entries are dropped rather
            // than carried over.
            if (cache != null)
                doClear(cache);

            File dir = null;
            // A capacity of 0 keeps dir null, which installs no cache and removes the accelerator.
            if (newCapacity > 0)
            {
                dir = getSchemaCacheDir();
                // The cache directory is created if needed; if it cannot be, no cache is installed.
                if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                    dir = null;
            }

            SubDocumentTypeCacheImpl newCache = null;
            if (dir != null) {
                try {
                    newCache = new SubDocumentTypeCacheImpl(newCapacity, dir);
                } catch (IOException e) {
                    // An unusable directory is reported on standard error only, and loading then
                    // runs without a cache.
                    System.err.println("XXE internal error: cannot use \"" + dir
                            + "\" as a schema cache: "
                            + ThrowableUtil.detailedReason(e));
                    newCache = null;
                }
            }

            LoadDocument.setSubDocumentTypeCache(newCache);

            // The DTD accelerator is installed only together with a cache, and with the same
            // capacity.
            if (newCache == null)
                LoadDocument.setDTDAccelerator(null);
            else
                LoadDocument.setDTDAccelerator(new DTDAcceleratorImpl(newCapacity));
        }
    }

    private File getSchemaCacheDir()
    {
        File schemaCacheDir = null;
        // Null when the application has no user preferences directory, which disables the on-disk
        // cache.
        File userPreferencesDir = app.getUserPreferencesDirectory();

        if (userPreferencesDir != null)
        {
            schemaCacheDir = new File(userPreferencesDir,
                                      "cache" + File.separator + "schema");
        }
        return schemaCacheDir;
    }
}
