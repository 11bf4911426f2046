package com.obdelio.xmleditapp.command;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of groups of XSLT parameters.
 **/
public final class ParameterGroups
{	
	public static void unregisterAll()
	{
		groups.clear();
	}

	/**
	 * Registers named group of XSLT parameters.
	 * 
	 * @param name Name of group of XSLT parameters.
	 * @param params Array of pairs [name, value] of XSLT parameters.
	 * If the value of a pair is null then its name denotes the name of
	 * another group of parameters registered by 
	 * ParameterGroups.register.
	 **/
	public static void register(String name, String[] params)
	{
		// Registering an existing name replaces the earlier group.
		groups.put(name, params);
	}

	/**
	 * @exclude
	 **/
	public static String[] get(String name)
	{
		return (String[]) groups.get(name);
	}

	/**
	 * @exclude
	 **/
	public static String[] expand(String[] params)
	{
		boolean composite = false;

		if (params != null)
		{
			// params must hold name/value pairs, which means its length must be even. A single
			// null value makes the whole array composite.
			for (int i = 0; i < params.length; i += 2)
			{
				if (params[i + 1] == null)
				{
					composite = true;
					break;
				}
			}
		}

		if (! composite)
		{
			// Without group references, a copy is returned, so the caller may modify it freely.
			return (params == null) ? null : (String[]) params.clone();
		}

		// names records the groups already expanded, so self-references and cycles terminate. map
		// keeps one value per parameter, and a later pair overwrites an earlier one.
		HashMap names = new HashMap();
		HashMap map = new HashMap();

		expand(params, names, map);

		int len = map.size();
		String[] result = new String[2 * len];
		int k = 0;

		// Result order follows HashMap iteration, not the input order.
		for (Iterator i = map.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry e = (Map.Entry) i.next();

			result[k] = (String) e.getKey();
			result[k+1] = (String) e.getValue();
			k += 2;
		}

		return result;
	}

	/**
	 * @exclude
	 **/
	protected static void expand(String[] params, HashMap names, HashMap map)
	{
		for (int i = 0; i < params.length; i += 2)
		{
			String name = params[i];
			String value = params[i+1];

			if (value == null)
			{
				// A null value references another group; each group is
				// expanded at most once.
				if (! names.containsKey(name))
				{
					names.put(name, name);

					String[] sub = get(name);
					// An unregistered group name contributes nothing.
					if (sub != null)
					{
						expand(sub, names, map);
					}
				}
			}
			else
			{
				map.put(name, value);
			}
		}
	}

	/**
	 * @exclude
	 **/
	private static HashMap groups = new HashMap();
}
