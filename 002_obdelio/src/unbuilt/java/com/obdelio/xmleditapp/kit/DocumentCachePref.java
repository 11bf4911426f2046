/*
 * Exposes the shared DocumentCache as a cache preference: clear empties it, and apply reads the
 * capacity from the preferences and resizes the cache only when that value differs from the
 * current one.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Preferences;
import com.obdelio.xml.load.DocumentCache;

public final class DocumentCachePref extends CachePreference
{
    public DocumentCachePref(App app) {
	super(app, "documentCache", Msg.msg("documentCache.label"), 
	      0, 5000, 100);
    }

    public boolean clear() {
	DocumentCache.getCache().clear();
	return true;
    }

    public void apply(Preferences prefs) {
	DocumentCache cache = DocumentCache.getCache();
	int capacity = getCapacity(prefs);

	if(capacity != cache.getCapacity()) {
	    cache.setCapacity(capacity);
	}
    }
}
