/*
 * Looks up localized messages for this package through one static Localizer built for Msg's class.
 * Each msg overload forwards a key and zero to five arguments to the matching Localizer method.
 */
package com.obdelio.xmleditapp.docbook;

import com.obdelio.util.Localizer;

/**
 * @exclude Internal class.
 */
final class Msg
{
    /**
     * On class initialization msgClass is still null, so the class is loaded by name and cached
     * before the Localizer is built from it.
     */
    private static Localizer localizer =
	new Localizer((Msg.msgClass == null) ?
	    (msgClass = classForName("com.obdelio.xmleditapp.docbook.Msg")) :
	    Msg.msgClass);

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
    
    // Cached class object of Msg, loaded lazily by name.
    static Class msgClass;

    /**
     * Turns the checked ClassNotFoundException into a NoClassDefFoundError, which the static field
     * initializer can throw without a catch.
     */
    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
