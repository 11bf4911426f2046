/*
 * Looks up localized messages through a single Localizer bound to this class, created when the
 * class is initialized; each msg overload forwards the key and zero to five parameters unchanged.
 */
package com.obdelio.xml.wxs.validate;

import com.obdelio.util.Localizer;

/**
 * Provides access to all localized messages of this package.
 *
 */
final class Msg
{
    private static Class msgClass;
    private static Localizer localizer;

    static {
        msgClass = classForName("com.obdelio.xml.wxs.validate.Msg");
        localizer = new Localizer(msgClass);
    }

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object p1)
    {
        return localizer.msg(key, p1);
    }

    public static String msg(String key, Object p1, Object p2)
    {
        return localizer.msg(key, p1, p2);
    }

    public static String msg(String key,
                             Object p1, Object p2, Object p3)
    {
        return localizer.msg(key, p1, p2, p3);
    }

    public static String msg(String key, Object p1, Object p2, Object p3,
                             Object p4)
    {
        return localizer.msg(key, p1, p2, p3, p4);
    }

    public static String msg(String key, Object p1, Object p2, Object p3,
                             Object p4, Object p5)
    {
        return localizer.msg(key, p1, p2, p3, p4, p5);
    }

    static Class classForName(String s)
    {
        Class cl = null;

        try {
            cl = Class.forName(s);
        } catch (ClassNotFoundException ex) {
            // NoClassDefFoundError is an Error, so when it is thrown from the static initializer
            // it propagates as is and the class fails to initialize; callers get no checked
            // exception to handle.
            throw new NoClassDefFoundError(ex.getMessage());
        }

        return cl;
    }
}
