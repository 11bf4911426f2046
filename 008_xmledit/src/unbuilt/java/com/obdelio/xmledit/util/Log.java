/*
 * Keeps one process-wide, bounded history of log items in a static list, oldest first, shared by
 * every method. log appends and drops the oldest item when the list is full, while setMaxLength
 * clamps the bound and trims the oldest excess at once. The get methods copy the newest items, all
 * or from one category, into arrays in oldest-first order.
 */
package com.obdelio.xmledit.util;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A class enabling to store, categorize and retrieve log items.<p>
 */
public final class Log
{
    public static final int DEFAULT_MAX_LENGTH = 1000;
    public static final int LIMIT = 100000;

    public static interface Item
    {
	String getCategory();

	/**
	 * Returns a log message.
	 */
	String toString();
    }

    public static final class ItemImpl implements Item
    {
	private String category;
	private String message;

	public ItemImpl(String category, String message) {
	    // Interning makes equal category strings share one instance; a null category throws
	    // NullPointerException here.
	    this.category = category.intern();
	    this.message = message;
	}

	public String getCategory() {
	    return category;
	}

	public String toString() {
	    return message;
	}
    }


//////////////////////////////////////////////////////////////////////

    private static int maxLength = DEFAULT_MAX_LENGTH;
    private static ArrayList items = new ArrayList();

    public static void setMaxLength(int newMaxLength) {
	// Out-of-range values are clamped, so 0 or -5 becomes 1000 and 200000 becomes 100000.
	if (newMaxLength <= 0)
	    newMaxLength = DEFAULT_MAX_LENGTH;
	else if (newMaxLength > LIMIT)
	    newMaxLength = LIMIT;

	maxLength = newMaxLength;

	// With 1500 items and a new maximum of 1000, count is 500 and indexes 0 to 499, the oldest,
	// are dropped.
	int count = items.size() - maxLength;
	if (count > 0)
	    items.subList(0, count).clear();
    }

    public static int getMaxLength() {
	return maxLength;
    }

    public static void log(String category, String message) {
	log(new ItemImpl(category, message));
    }

    public static void log(Item item) {
	// An equality test suffices because setMaxLength trims the list, keeping its size at most
	// maxLength.
	if (items.size() == maxLength)
	    items.remove(0);

	items.add(item);
    }

    public static Item[] get() {
	return get(Integer.MAX_VALUE);
    }

    public static Item[] get(int count) {
	int n = items.size();
	if (count < 0)
	    count = n;

	final int resultLength = Math.min(n, count);
	final Item[] result = new Item[resultLength];

        int r = 0;
	// Starting at n minus the result length takes the newest items, so n=5 and count=2 copies
	// indexes 3 and 4.
	for (int i = n - result.length; i < n; ++i)
	    result[r++] = (Item) items.get(i);

	return result;
    }

    public static Item[] get(String category) {
	return get(category, Integer.MAX_VALUE);
    }

    // The latest items of the category, returned oldest first.
    public static Item[] get(String category, int count) {
	int n = items.size();
	if (count < 0)
	    count = n;

	ArrayList aList = new ArrayList();
	int sz = 0;

	// Scanning newest first lets the break keep only the latest count matches.
	for (int i = n - 1; i >= 0; --i) {
	    Item item = (Item) items.get(i);

	    if (category.equals(item.getCategory())) {
		aList.add(item);
		++sz;
		if (sz == count)
		    break;
	    }
	}

	final Item[] result = new Item[sz];
	// The matches were collected newest first, so they are reversed into oldest-first order.
	for (int i = 0; i < sz; ++i)
	    result[i] = (Item) aList.get(sz - 1 - i);

	return result;
    }

    public static int clear(String category) {
	int removed = 0;
	ArrayList aList = new ArrayList();
	int n = items.size();

	for (int i = 0; i < n; ++i) {
	    Item item = (Item) items.get(i);

	    if (category.equals(item.getCategory()))
		++removed;
	    else
		aList.add(item);
	}

	items = aList;
	return removed;
    }

    public void clear() {
	items = new ArrayList();
    }

    public static String[] getCategories() {
	// The map serves as a set of distinct categories, so the returned order is not defined.
	final HashMap categories = new HashMap();
	final int n = items.size();

	for (int i = 0; i < n; ++i) {
	    Item item = (Item) items.get(i);

	    String category = item.getCategory();
	    categories.put(category, category);
	}

	String[] result = new String[categories.size()];
	categories.values().toArray(result);
	return result;
    }
}
