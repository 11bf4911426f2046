/*
 * Localized message lookup: each msg() form passes the key and any arguments to one shared
 * Localizer bound to this class.
 */
package com.obdelio.xmleditapp.docset.modulardoc;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... args)
    {
        return localizer.msg(key, args);
    }
}
