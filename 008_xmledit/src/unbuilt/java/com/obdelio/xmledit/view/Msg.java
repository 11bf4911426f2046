/*
 * Static front to a Localizer built for this class, forwarding a message identifier and up to five
 * arguments.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.util.Localizer;

final class Msg
{
	private static Localizer localizer = new Localizer(
		(Msg.msgClass != null) ? Msg.msgClass : 
		(Msg.msgClass = loadClass("com.obdelio.xmledit.view.Msg")));

	/**
	 * Has no initializer, so the value stored while localizer is being initialized above is kept
	 * rather than reset.
	 */
	static Class msgClass;

	public static String msg(String idName) 
	{
		return localizer.msg(idName);
	}

	public static String msg(String idName, Object arg1) 
	{
		return localizer.msg(idName, arg1);
	}

	public static String msg(String idName, Object arg1, Object arg2) 
	{
		return localizer.msg(idName, arg1, arg2);
	}

	public static String msg(String idName, Object arg1, Object arg2, 
		Object arg3) 
	{
		return localizer.msg(idName, arg1, arg2, arg3);
	}

	public static String msg(String idName, Object arg1, Object arg2, 
		Object arg3, Object arg4) 
	{
		return localizer.msg(idName, arg1, arg2, arg3, arg4);
	}

	public static String msg(String idName, Object arg1, Object arg2, 
		Object arg3, Object arg4, Object arg5) 
	{
		return localizer.msg(idName, arg1, arg2, arg3, arg4, arg5);
	}

	/**
	 * Wraps the checked lookup failure in an unchecked error, so it can be called from the static
	 * initializer above.
	 */
	static Class loadClass(String className)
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
