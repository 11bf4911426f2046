/*
 * Returns this package's text for a key from a Localizer bound to this class, optionally passing
 * arguments through to it.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.util.Localizer;

/*package*/ final class Msg
{
	// Implementation ------------------------------------------------------

	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args)
	{
		return localizer.msg(key, args);
	}
}
