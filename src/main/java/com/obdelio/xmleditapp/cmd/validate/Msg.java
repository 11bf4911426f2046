/*
 * Looks up this package's localized strings such as "CD.confirmSave", with one static Localizer
 * bound to Msg.class; the varargs overload passes its arguments on to that Localizer.
 */
package com.obdelio.xmleditapp.cmd.validate;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }

    private static Localizer localizer = new Localizer(Msg.class);
}
