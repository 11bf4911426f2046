/*
 * Preference that controls schema caching through a capacity, read by the inherited getCapacity,
 * and the application's schema cache directory. apply replaces the subdocument-type cache and the
 * DTD accelerator installed in LoadDocument, but only when either value differs from the installed
 * cache. clear empties both of them and deletes the contents of the cache directory.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.FileUtil;
import com.obdelio.util.ObjectUtil;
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
    /**
     * Resolved on first use. It stays null when the application gives no directory or the path is
     * not an existing directory, and resolution is then retried on the next call.
     */
    private File schemaCacheDir;       // lazily instantiated.

    public SchemaCachePref(App app)
    {
        super(app, "schemaCache", Msg.msg("schemaCache.label"),
              0, 100, 10);
    }

    public boolean clear()
    {
        SubDocumentTypeCache cache = LoadDocument.getSubDocumentTypeCache();
        if (cache != null) {
            doClear(cache);
        }

        File dir = getSchemaCacheDir();
        if (dir != null) {
            FileUtil.doEmptyDir(dir);
        }

        // Always reports success, even when there was no cache or directory to clear.
        return true;
    }

    private void doClear(SubDocumentTypeCache cache)
    {
        cache.uncacheSubDocumentTypes(null);

        DTDAccelerator accelerator = LoadDocument.getDTDAccelerator();
        if (accelerator != null) {
            accelerator.clear(null);
        }
    }

    private File getSchemaCacheDir()
    {
        if (schemaCacheDir == null) {
            this.schemaCacheDir = app.getSchemaCacheDirectory();

            if (schemaCacheDir != null) {
                try {
                    // If canonicalization fails, the path as given by the application is kept.
                    schemaCacheDir = schemaCacheDir.getCanonicalFile();
                } catch (IOException ignored) {}

                if (!schemaCacheDir.isDirectory()) {
                    schemaCacheDir = null;
                }
            }
        }

        return schemaCacheDir;
    }

    public void apply(Preferences preferences)
    {
        int currCapacity = 0;
        File currCacheDir = null;

        SubDocumentTypeCache cache = LoadDocument.getSubDocumentTypeCache();
        // Only the known implementation exposes its capacity and directory. Any other cache counts
        // as capacity 0 with no directory, so it is replaced unless the new settings are also
        // capacity 0 with no directory.
        if (cache != null && cache instanceof SubDocumentTypeCacheImpl) {
            SubDocumentTypeCacheImpl impl = (SubDocumentTypeCacheImpl)cache;
            
            currCacheDir = impl.cacheDir;
            currCapacity = impl.capacity;
        }

        // Read setup settings.

        int capacity = getCapacity(preferences);
        File cacheDir = getSchemaCacheDir();

        // Create new cache  and delete previous one if any. 

        if (capacity != currCapacity ||
            !ObjectUtil.equals(cacheDir, currCacheDir)) {
            if (cache != null) {
                doClear(cache);
            }

            SubDocumentTypeCacheImpl newCache = null;
            DTDAcceleratorImpl newAccelerator = null;
            // A capacity of 0 installs neither a cache nor an accelerator. If the cache
            // constructor throws, the error goes to standard error and null is installed for both.
            if (capacity > 0) {
                try {
                    newCache = new SubDocumentTypeCacheImpl(capacity, cacheDir);
                    newAccelerator = new DTDAcceleratorImpl(capacity);
                } catch (IOException ex) {                      
                    System.err.println(
                        "XXE internal error: cannot use \""+cacheDir+
                        "\" as a schema cache: "+
                        ThrowableUtil.detailedReason(ex));
                }
            }

            LoadDocument.setSubDocumentTypeCache(newCache);
            LoadDocument.setDTDAccelerator(newAccelerator);
        }
    }
}
