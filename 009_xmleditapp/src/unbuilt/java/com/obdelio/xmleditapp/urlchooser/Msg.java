/*
 * Gives localized messages for this package through one static Localizer created from the Msg
 * class. The class is looked up by name through classForName and cached in msgClassCache. A
 * ClassNotFoundException is rethrown as NoClassDefFoundError. Each msg overload forwards a tag and
 * up to five arguments unchanged.
 */
package com.obdelio.xmleditapp.urlchooser;

import com.obdelio.util.Localizer;

final class Msg
{
	/**
	 * msgClassCache is declared further down without an initializer, so it is still null when this
	 * runs and classForName is always called.
	 */
	private static Localizer localizer = 
		new Localizer((Msg.msgClassCache != null) ?
			Msg.msgClassCache : 
			(msgClassCache = classForName("com.obdelio.xmleditapp.urlchooser.Msg")));

	public static String msg(String tag)
	{
		return localizer.msg(tag);
	}

	public static String msg(String tag, Object arg0)
	{
		return localizer.msg(tag, arg0);
	}

	public static String msg(String tag, Object arg0, Object arg1)
	{
		return localizer.msg(tag, arg0, arg1);
	}

	public static String msg(String tag, Object arg0, Object arg1, Object arg2)
	{
		return localizer.msg(tag, arg0, arg1, arg2);
	}

	public static String msg(String tag, Object arg0, Object arg1, Object arg2, Object arg3)
	{
		return localizer.msg(tag, arg0, arg1, arg2, arg3);
	}

	public static String msg(String tag, Object arg0, Object arg1, Object arg2, Object arg3, Object arg4)
	{
		return localizer.msg(tag, arg0, arg1, arg2, arg3, arg4);
	}

	static Class msgClassCache;

	static Class classForName(String className)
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
