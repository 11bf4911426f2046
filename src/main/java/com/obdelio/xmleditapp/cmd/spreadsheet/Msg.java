/*
 * Package-local access to localized messages: every overload forwards its key and zero to five
 * arguments to one shared Localizer built for this class.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.util.Localizer;

final class Msg
{
	/**
	 * Created once when the class is loaded and used by every overload.
	 */
	private static Localizer localizer = new Localizer(Msg.class);

	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	public static String msg(String key, Object arg)
	{
		return localizer.msg(key, arg);
	}

	public static String msg(String key, Object arg1, Object arg2)
	{
		return localizer.msg(key, arg1, arg2);
	}

	public static String msg(String key, Object arg1, Object arg2, Object arg3)
	{
		return localizer.msg(key, arg1, arg2, arg3);
	}

	public static String msg(String key, Object arg1, Object arg2, Object arg3,
		Object arg4)
	{
		return localizer.msg(key, arg1, arg2, arg3, arg4);
	}

	public static String msg(String key, Object arg1, Object arg2, Object arg3,
		Object arg4, Object arg5)
	{
		return localizer.msg(key, arg1, arg2, arg3, arg4, arg5);
	}
}
