package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Preferences;

/**
 * Description of a preference, which typically controls a cache.
 */
abstract public class CachePreference {
    /** The App. For subclasses.*/
    public final App app;

    /** Preference key. */
    public final String key;

    /** Preference label. */
    public final String label;

    /** State or capacity? */
    public final boolean hasState;

    /** Default state, if hasState is true. */
    public final boolean defaultState;

    /** State or capacity? */
    public final boolean hasCapacity;

    /** Minimum allowed capacity, if hasCapacity is true. */
    public final int minCapacity;

    /** Maximum allowed capacity, if hasCapacity is true. */
    public final int maxCapacity;

    /** Default capacity, if hasCapacity is true. */
    public final int defaultCapacity;

    /**
     * Create a CachePreference having neither a state nor a capacity.
     */
    protected CachePreference(App app, String key, String label) {
	this.app = app;
	this.key = key;
	this.label = label;

	// Each constructor sets at most one of hasState and hasCapacity. The fields of the unused kind
	// are left false or 0.
	defaultState = false;
	hasState = false;

	hasCapacity = false;
	// The chained assignment sets all three capacity fields to 0.
	minCapacity = maxCapacity = defaultCapacity = 0;
    }

    /**
     * Create a state CachePreference.
     */
    protected CachePreference(App app, String key, String label,
	boolean defaultState) {

	this.app = app;
	this.key = key;
	this.label = label;

	hasState = true;
	this.defaultState = defaultState;

	hasCapacity = false;
	minCapacity = maxCapacity = defaultCapacity = 0;
    }

    /**
     * Create a capacity CachePreference.
     */
    protected CachePreference(App app, String key, String label,
	int minCapacity, int maxCapacity, int defaultCapacity) {

	this.app = app;
	this.key = key;
	this.label = label;

	// The constructor does not check that minCapacity <= defaultCapacity <= maxCapacity.
	hasCapacity = true;
	this.minCapacity = minCapacity;
	this.maxCapacity = maxCapacity;
	this.defaultCapacity = defaultCapacity;

	defaultState = false;
	hasState = false;
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Get this state preference.
     */
    public boolean getState(Preferences prefs) {
	// Each accessor throws for the wrong kind of preference, so callers must test hasState or
	// hasCapacity first.
	if (!hasState) {
	    throw new UnsupportedOperationException();
	}

	return prefs.getBoolean(key, defaultState);
    }

    /**
     * Set this state preference.
     */
    public void setState(boolean enabled, Preferences prefs) {
	if (!hasState) {
	    throw new UnsupportedOperationException();
	}

	prefs.putBoolean(key, enabled);
    }

    /**
     * Get this capacity preference.
     */
    public int getCapacity(Preferences prefs) {
	if (!hasCapacity) {
	    throw new UnsupportedOperationException();
	}

	return prefs.getInt(key, minCapacity, maxCapacity, defaultCapacity);
    }

    /**
     * Set this capacity preference.
     */
    public void setCapacity(int capacity, Preferences prefs) {
	if (!hasCapacity) {
	    throw new UnsupportedOperationException();
	}

	// Bounds are inclusive: with min 1 and max 100, the values 1 and 100 are accepted, while 0 and
	// 101 throw.
	if (capacity < minCapacity || capacity > maxCapacity) {
	    throw new IllegalArgumentException("capacity=" + capacity);
	}

	prefs.putInt(key, capacity);
    }

    //////////////////////////////////////////////////////////////////////////

    /**
     * Clear the cache described by this preference.
     *
     * @return false if nothing could be cleared.
     * @see #cannotClearMessage
     * @see #clearedMessage
     */
    public abstract boolean clear();

    /**
     * Returns the message to be displayed when the cache has successfully
     * been cleared. May be overridden.
     *
     * @return a message of non-null value.
     * @see #clear
     * @see #cannotClearMessage
     */
    public String clearedMessage() {
	// This message is shown when clear() returns true; cannotClearMessage() is used when it
	// returns false.
	return Msg.msg("cacheCleared", label);
    }

    /**
     * Returns the message to be displayed when the cache could not be
     * cleared. May be overridden.
     *
     * @return a message of non-null value.
     * @see #clear
     * @see #clearedMessage
     */
    public String cannotClearMessage() {
	return Msg.msg("cannotClearCache", label);
    }

    /**
     * Applies this preference. Does nothing by default.
     */
    public void apply(Preferences prefs) {
    }
}
