/*
 * Looks up localized message strings for this package through a Localizer bound to Msg.class; the
 * varargs form passes arguments for substitution.
 */
package com.obdelio.xmleditapp.docformat;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
        return localizer.msg(key, args);
    }
}
