package com.obdelio.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class enabling to store, categorize and retrieve log items.<p>
 *
 * Each log has a name and is obtained by {@link #getLog(String)}. A name
 * may begin with a category between braces, e.g. "{Network}FTP".<p>
 */
public final class Log
{
    /**
     * Also used when setMaxLength receives zero or a negative value.
     */
    public static final int DEFAULT_MAX_LENGTH = 1000;
    /**
     * Upper bound for setMaxLength.
     */
    public static final int LIMIT = 100000;

    /**
     * Severity of a log item, from the most severe to the least severe.
     */
    public enum Level
    {
	ERROR,
	WARNING,
	INFO,
	VERBOSE,
	DEBUG
    }

    public static final class Item
    {
	public final Level level;
	public final String message;

	public Item(Level level, String message) {
	    this.level = level;
	    this.message = message;
	}

	/**
	 * Returns a log message.
	 */
	public String toString() {
	    return message;
	}
    }


//////////////////////////////////////////////////////////////////////

    private static final HashMap<String, Log> logs = new HashMap<String, Log>();

    /**
     * Returns the log having specified name, creating it (empty) the first
     * time.
     */
    public static Log getLog(String name) {
	// Lookup and insertion share one lock, so threads asking for the same name get the same Log.
	synchronized (logs) {
	    Log log = logs.get(name);
	    if (log == null) {
		log = new Log(name);
		logs.put(name, log);
	    }
	    return log;
	}
    }

    public static String[] getNames() {
	synchronized (logs) {
	    // The order of the returned names is unspecified.
	    String[] result = new String[logs.size()];
	    logs.keySet().toArray(result);
	    return result;
	}
    }

//////////////////////////////////////////////////////////////////////

    public final String name;
    /**
     * Always between 1 and LIMIT.
     */
    private int maxLength = DEFAULT_MAX_LENGTH;
    /**
     * Oldest first.
     */
    private ArrayList<Item> items = new ArrayList<Item>();

    private Log(String name) {
	this.name = name;
    }

    public synchronized void setMaxLength(int newMaxLength) {
	if (newMaxLength <= 0)
	    newMaxLength = DEFAULT_MAX_LENGTH;
	else if (newMaxLength > LIMIT)
	    newMaxLength = LIMIT;

	maxLength = newMaxLength;

	// Shrinking the limit drops the oldest items, e.g. 1500 items and a new limit of 1000 removes
	// the first 500.
	int count = items.size() - maxLength;
	if (count > 0)
	    items.subList(0, count).clear();
    }

    public synchronized int getMaxLength() {
	return maxLength;
    }

    /**
     * The level methods take the lock in log(Item), not here.
     */
    public void error(String message) {
	log(Level.ERROR, message);
    }

    public void warning(String message) {
	log(Level.WARNING, message);
    }

    public void info(String message) {
	log(Level.INFO, message);
    }

    public void verbose(String message) {
	log(Level.VERBOSE, message);
    }

    public void debug(String message) {
	log(Level.DEBUG, message);
    }

    public void log(Level level, String message) {
	log(new Item(level, message));
    }

    public synchronized void log(Item item) {
	// The list never grows past maxLength because setMaxLength trims it, so equality is enough to
	// evict the oldest.
	if (items.size() == maxLength)
	    items.remove(0);

	items.add(item);
    }

    public Item[] get() {
	// Integer.MAX_VALUE is capped at the current size, so all items are returned.
	return get(Integer.MAX_VALUE);
    }

    public synchronized Item[] get(int count) {
	int n = items.size();
	// A negative count means all items; zero returns an empty array.
	if (count < 0)
	    count = n;

	final int resultLength = Math.min(n, count);
	final Item[] result = new Item[resultLength];

        int r = 0;
	// Copies the last resultLength items, keeping oldest-first order.
	for (int i = n - result.length; i < n; ++i)
	    result[r++] = items.get(i);

	return result;
    }

    public synchronized void clear() {
	// A new list rather than clearing the old one; maxLength is kept.
	items = new ArrayList<Item>();
    }
}
