/*
 * Static entry points for this package's messages: each msg overload forwards a message name and
 * zero to five arguments to one shared Localizer. That Localizer is built once, during class
 * initialization, from this class's Class object, which is looked up by name through classForName
 * and kept in msgClass.
 */
package com.obdelio.xml.rng.datatype;

import com.obdelio.util.Localizer;

final class Msg
{
	private static Class msgClass;
	/**
	 * msgClass is still null while this initializer runs, so classForName loads the class here and
	 * stores it before the Localizer is built.
	 */
	private static Localizer localizer =
		new Localizer((msgClass == null) ? 
		(msgClass = classForName("com.obdelio.xml.rng.datatype.Msg")) : 
		msgClass);

	public static String msg(String name)
	{
		return localizer.msg(name);
	}

	public static String msg(String name, Object arg)
	{
		return localizer.msg(name, arg);
	}

	public static String msg(String name, Object arg0, Object arg1)
	{
		return localizer.msg(name, arg0, arg1);
	}

	public static String msg(String name, Object arg0, Object arg1, Object arg2)
	{
		return localizer.msg(name, arg0, arg1, arg2);
	}

	public static String msg(String name, Object arg0, Object arg1, Object arg2,
		Object arg3)
	{
		return localizer.msg(name, arg0, arg1, arg2, arg3);
	}

	public static String msg(String name, Object arg0, Object arg1, Object arg2,
		Object arg3, Object arg4)
	{
		return localizer.msg(name, arg0, arg1, arg2, arg3, arg4);
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which keeps the
	 * message, so it can be called from a static initializer.
	 */
	static Class classForName(String className)
	{
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
