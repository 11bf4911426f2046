/*
 * Static helpers that look up localized message strings for this package through one Localizer
 * shared by the class.
 */
package com.obdelio.xmleditapp.xkit.gui;

import com.obdelio.util.Localizer;

final class Msg
{
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	public static String msg(String key, Object ... arg)
	{
		return localizer.msg(key, arg);
	}
}
