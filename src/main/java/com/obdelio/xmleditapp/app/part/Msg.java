/*
 * Gives this package's classes localized messages by key, with optional arguments, through one
 * shared Localizer.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.util.Localizer;

final class Msg
{
	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	public static String msg(String key, Object... args)
	{
		return localizer.msg(key, args);
	}

	static private Localizer localizer =
		new Localizer(Msg.class);
}
