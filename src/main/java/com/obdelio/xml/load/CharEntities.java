/*
 * Two-way table between entity names and single characters. It is filled by add, by load from a
 * properties file, or once for the shared DocBook table built from a class resource. Each entry is
 * stored twice: keyed by name in nameToChar, and keyed by itself in charToName. Because Entry
 * equality and hash look only at the character, a character lookup needs only a probe entry.
 * getAll and size count by the name map.
 */
package com.obdelio.xml.load;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * A collection of character entities.
 */
public final class CharEntities
{
    /**
     * If two names map to one character, both stay here, while charToName keeps a single entry
     * whose value is the one added last, so getName returns that name.
     */
    private HashMap nameToChar;
    private HashMap charToName;

    /**
     * Entries of a CharEntities.
     */
    public static final class Entry
    {
	private char c;
	private String name;

	public Entry(char c, String name)
	{
	    this.c = c;
	    this.name = name;
	}

	public char 
	getChar()
	{
	    return c;
	}

	public String
	getName()
	{
	    return name;
	}

	/**
	 * Hash and equality use only the character, which is what lets charToName be searched by
	 * character alone.
	 */
	public int
	hashCode()
	{
	    return (int) c;
	}

	public boolean
	equals(Object o)
	{
	    if (o != null && o instanceof Entry)
		return ((Entry) o).c == c;
	    else
		return false;
	}
    }

    /**
     * Reused lookup key: getName overwrites its character before each get, so no Entry is
     * allocated per lookup.
     */
    private Entry probe = new Entry('\0', null);

    public CharEntities()
    {
	nameToChar = new HashMap();
	charToName = new HashMap();
    }

    public void
    add(String entityName, char entityChar)
    {
	Entry entry = new Entry(entityChar, entityName);
	nameToChar.put(entityName, entry);
	charToName.put(entry, entry);
    }

    public String 
    getName(char c)
    {
	probe.c = c;
	// For example, after add("amp", '&'), getName('&') matches the stored entry by its character
	// and returns "amp".
	Entry entry = (Entry) charToName.get(probe);
	return entry == null ? null : entry.name;
    }

    /**
     * @param entityName without & and ;
     */
    public int
    getChar(String entityName)
    {
	Entry entry = (Entry) nameToChar.get(entityName);
	// Returns -1 for unknown names, which no char can equal once widened to int.
	return entry == null ? -1 : (int) entry.c;
    }

    public int
    size()
    {
	return nameToChar.size();
    }

    public Entry[]
    getAll()
    {
	// Sized from the name map, so the array holds one entry per name, in HashMap iteration order.
	Entry[] all = new Entry[nameToChar.size()];
	nameToChar.values().toArray(all);

	return all;
    }

    /**
     * Adds to <code>charEntities</code> the character entities read from the
     * properties file at <code>url</code>: each key is an entity name, the
     * first character of its value is the character.
     */
    public static void
    load(URL url, CharEntities charEntities)
	throws IOException
    {
	Properties entityProps = new Properties();

	InputStream in = url.openStream();
	try
	{
	    entityProps.load(new BufferedInputStream(in));
	}
	finally
	{
	    in.close();
	}

	// Empty values are skipped, and longer values contribute only their first character.
	for (Map.Entry<Object, Object> entry : entityProps.entrySet())
	{
	    String value = (String) entry.getValue();
	    if (value.length() > 0)
		charEntities.add((String) entry.getKey(), value.charAt(0));
	}
    }

    private static CharEntities docBookInstance = null;

    /**
     * Returns the DocBook character entities loaded from
     * <code>docbook_chars.properties</code>.
     * @return a not-null instance of CharEntities
     */
    public static CharEntities 
    getDocBookInstance()
    {
	// Built lazily on the first call and cached in the static field; later calls return the same
	// instance.
	if (docBookInstance == null)
	{    
	    Properties entityProps = new Properties();

	    try
	    {
		BufferedInputStream in = new BufferedInputStream(
		    charEntitiesClass().getResourceAsStream(
			"docbook_chars.properties"));

		entityProps.load(in);
		in.close();
	    }
	    catch (IOException e)
	    {
		e.printStackTrace();
	    }

	    docBookInstance = new CharEntities();
	    
	    Iterator iter = entityProps.entrySet().iterator();
	    while (iter.hasNext())
	    {
		Map.Entry entry = (Map.Entry) iter.next();
		
		docBookInstance.add((String) entry.getKey(),
		    ((String) entry.getValue()).charAt(0));
	    }
	}

	return docBookInstance;
    }

    private static Class charEntitiesClass;
    /**
     * Resolves this class by name once and caches the Class object. classForName turns
     * ClassNotFoundException into NoClassDefFoundError, so callers need no checked handling.
     */
    static Class
    charEntitiesClass()
    {
	if (charEntitiesClass == null)
	    charEntitiesClass =
		classForName(
	    "com.obdelio.xml.load.CharEntities");
	return charEntitiesClass;
    }

    static Class
    classForName(String className)
    { 
	try 
	{
	    return Class.forName(className);
	} 
	catch (ClassNotFoundException e) 
	{
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
