/*
 * Looks up localized messages for this package through one static Localizer bound to the Msg
 * class; each msg overload forwards a key and zero to five arguments to it.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.util.Localizer;

// ----------------------------------------------------------------------------
// Msg
// ----------------------------------------------------------------------------

final class Msg
{
    static Class msgClass;

    /**
     * msgClass is still null during static initialization, so the class is loaded by name here and
     * cached in msgClass.
     */
    private static Localizer localizer = 
	new Localizer(msgClass == null ?
	    (msgClass = classForName("com.obdelio.xmledit.form.Msg")) : msgClass);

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

    public static String msg(
        String key, Object arg1, Object arg2, Object arg3)
    {
        return localizer.msg(key, arg1, arg2, arg3);
    }

    public static String msg(
        String key, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        return localizer.msg(key, arg1, arg2, arg3, arg4);
    }

    public static String msg(
        String key, Object arg1, Object arg2, Object arg3, Object arg4,
        Object arg5)
    {
        return localizer.msg(key, arg1, arg2, arg3, arg4, arg5);
    }

    static Class classForName(String className)
    {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException e) {
	    // Turns a missing class into an Error, so the static initializer can call this method
	    // without handling a checked exception.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
