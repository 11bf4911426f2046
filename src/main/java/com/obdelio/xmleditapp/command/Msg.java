/*
 * Looks up localized messages by key through one shared Localizer built from the Msg class. The
 * overloads forward zero to five insertion arguments unchanged.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.util.Localizer;

/**
 * @exclude
 **/
final class Msg
{
	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	public static String msg(String key, Object arg1)
	{
		return localizer.msg(key, arg1);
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

	/**
	 * Converts ClassNotFoundException into an error so the call can sit inside the field
	 * initializer expression.
	 */
	static Class loadClass(String name)
	{
		try
		{
			return Class.forName(name);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Static fields initialize in textual order, so msgClass is still null here and the class is
	 * loaded by name before the Localizer is created.
	 */
	private static Localizer localizer = 
		new Localizer((Msg.msgClass == null ? (msgClass =
			loadClass("com.obdelio.xmleditapp.command.Msg"))
			 : Msg.msgClass));

	/**
	 * @exclude
	 **/
	static Class msgClass;
}
