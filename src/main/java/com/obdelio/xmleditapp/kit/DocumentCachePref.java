/*
 * A preference sizing the shared document cache; both clear and apply act on the one instance
 * returned by DocumentCache.getCache.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Preferences;
import com.obdelio.xml.load.DocumentCache;

public final class DocumentCachePref extends CachePreference
{
    public DocumentCachePref(App app)
    {
	super(app, "documentCache", Msg.msg("documentCache.label"), 0, 10000, 200);
    }

    @Override
    public boolean clear()
    {
	DocumentCache documentCache = DocumentCache.getCache();
	documentCache.clear();

	// Clearing always reports success.
	return true;
    }

    @Override
    public void apply(Preferences preferences) 
    {
	DocumentCache documentCache = DocumentCache.getCache();

	int capacity = getCapacity(preferences);
	// Capacity is set only when it changes, so reapplying unchanged preferences leaves the cache
	// untouched.
	if (capacity != documentCache.getCapacity()) {
	    documentCache.setCapacity(capacity);
	}
    }
}
