/*
 * Supplies the messages of this package: each overload passes its key and up to three arguments,
 * unchanged, to a single Localizer shared by all calls.
 */
package com.obdelio.xmleditext.mathml.parse;

import com.obdelio.util.Localizer;

final class Msg /* package access */
{
    /**
     * Built from this class at class initialization.
     */
    private static Localizer localizer = new Localizer(Msg.class);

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
}
