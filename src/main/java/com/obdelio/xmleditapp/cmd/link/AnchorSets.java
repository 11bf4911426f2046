package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.util.ArrayUtil;

import java.net.URL;

/**
 * The AnchorSet collection. Used to implement AnchorSet caching.
 * 
 */
public final class AnchorSets {
	private AnchorSets() {
	}

	/**
	 * Replaces the content of the cache with a new (full) set of AnchorSets.
	 * 
	 */
	public static void setAll(AnchorSet[] anchorSets) {
		// Null is normalized so anchorSets is never null and indexOf can always iterate.
		if (anchorSets == null)
			anchorSets = new AnchorSet[0];

		AnchorSets.anchorSets = anchorSets;
	}

	/**
	 * Puts an AnchorSet in this collection. If another AnchorSet for the same
	 * document is already present in this collection, it is removed. The given
	 * AnchorSet is then appended.
	 * 
	 * @return the previously stored AnchorSet, or null.
	 */
	public static AnchorSet put(AnchorSet anchorSet) {
		// Removing then appending moves a replaced entry to the end, so the most recently put set
		// is always last.
		AnchorSet old = null;

		int i = indexOf(anchorSet.location);
		if (i >= 0) {
			old = anchorSets[i];
			anchorSets = ArrayUtil.removeAt(anchorSets, i);
		}
		anchorSets = ArrayUtil.append(anchorSets, anchorSet);

		return old;
	}

	/**
	 * Removes a given AnchorSet from this collection.
	 * 
	 * @return the removed AnchorSet, or null.
	 */
	public static AnchorSet remove(AnchorSet anchorSet) {
		return remove(anchorSet.location);
	}

	/**
	 * Removes the AnchorSet for a given URL from this collection.
	 * 
	 * @return the removed AnchorSet, or null.
	 */
	public static AnchorSet remove(URL url) {
		int i = indexOf(url);
		if (i < 0)
			return null;

		AnchorSet old = anchorSets[i];
		anchorSets = ArrayUtil.removeAt(anchorSets, i);

		return old;
	}

	/**
	 * Static shared cache; arrays are replaced rather than mutated by ArrayUtil calls in this
	 * class, and there is no synchronization.
	 */
	private static AnchorSet[] anchorSets = new AnchorSet[0];

	private static int indexOf(URL url) {
		// Scans from the end, so with duplicate locations (possible via setAll) the most recently
		// appended one wins.
		for (int i = anchorSets.length - 1; i >= 0; --i) {
			if (anchorSets[i].location.equals(url))
				return i;
		}

		return -1;
	}

	/**
	 * Get all the AnchorSets
	 * 
	 */
	public static AnchorSet[] getAll() {
		// Returns the internal array itself; callers modifying it would alter the cache.
		return anchorSets;
	}

	/**
	 * Finds the AnchorSet associated with the given URL.
	 * 
	 * @return the AnchorSet, or null.
	 */
	public static AnchorSet get(URL pageURL) {
		int i = indexOf(pageURL);
		return (i < 0) ? null : anchorSets[i];
	}
}
