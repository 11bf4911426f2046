/*
 * Holds one shared Localizer for this package's messages and forwards each msg overload to it with
 * the same resource id and arguments. The Localizer is created during class initialization from
 * this class's Class object; cachedClass has no initializer of its own, so the value assigned
 * while building the Localizer is kept.
 */
package com.obdelio.xml.wxs.datatype;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer
	(Msg.cachedClass != null ? Msg.cachedClass :
	 (Msg.cachedClass = loadClass("com.obdelio.xml.wxs.datatype.Msg")));

    public static String msg(String resId)
    {
	return localizer.msg(resId);
    }

    public static String msg(String resId, Object arg1)
    {
	return localizer.msg(resId, arg1);
    }

    public static String msg(String resId, Object arg1, Object arg2)
    {
	return localizer.msg(resId, arg1, arg2);
    }

    public static String msg(String resId, 
	Object arg1, Object arg2, Object arg3)
    {
	return localizer.msg(resId, arg1, arg2, arg3);
    }

    public static String msg(String resId, 
	Object arg1, Object arg2, Object arg3, Object arg4)
    {
	return localizer.msg(resId, arg1, arg2, arg3, arg4);
    }

    public static String msg(String resId, 
	Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
    {
	return localizer.msg(resId, arg1, arg2, arg3, arg4, arg5);
    }

    // --- Cached class object of this class.

    static Class cachedClass;

    static Class loadClass(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    // A missing class is rethrown as an error rather than a checked exception, so the static
	    // initializer that calls this needs no try block.
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }
}
