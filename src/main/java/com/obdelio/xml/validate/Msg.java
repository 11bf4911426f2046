/*
 * Gives this package localized messages through a single static Localizer built for the Msg class.
 * Each msg overload hands a key, or a pattern with one to five arguments, straight to that
 * Localizer.
 */
package com.obdelio.xml.validate;

import com.obdelio.util.Localizer;

final class Msg /* package access */
{
    /**
     * Static fields are initialized in textual order, so msgClass is still null here; the class is
     * looked up by name and cached in msgClass before the Localizer is built.
     */
    private static Localizer localizer = new Localizer(
	Msg.msgClass != null ? Msg.msgClass : (Msg.msgClass = classForName(
	    "com.obdelio.xml.validate.Msg")));
    /**
     * Has no initializer of its own, so the value assigned while initializing localizer is kept.
     */
    static Class msgClass;

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String pattern, Object arg1)
    {
        return localizer.msg(pattern, arg1);
    }

    public static String msg(String pattern, Object arg1, Object arg2)
    {
        return localizer.msg(pattern, arg1, arg2);
    }

    public static String msg(String pattern, Object arg1, Object arg2, Object arg3)
    {
        return localizer.msg(pattern, arg1, arg2, arg3);
    }

    public static String msg(String pattern, Object arg1, Object arg2, Object arg3, Object arg4)
    {
        return localizer.msg(pattern, arg1, arg2, arg3, arg4);
    }

    public static String msg(String pattern, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5)
    {
        return localizer.msg(pattern, arg1, arg2, arg3, arg4, arg5);
    }

    static final Class classForName(String name)
    {
	try {
	    return Class.forName(name);
	}
	catch (ClassNotFoundException e) {
	    // Rethrown as an unchecked error, keeping the message, so the static initializer can call
	    // this without handling a checked exception; a failure here makes initialization of Msg
	    // fail.
	    throw new NoClassDefFoundError(e.getMessage());
	}
    }
}
