/*
 * Resolves this package's localized messages by key, with optional parameters, through one static
 * Localizer bound to Msg.class.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Localizer;

final class Msg
{
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object ... params)
    {
        return localizer.msg(key, params);
    }

    private static Localizer localizer = new Localizer(Msg.class);
}
