/*
 * Looks up localized messages for the media package by key, optionally formatted with arguments,
 * through one shared Localizer.
 */
package com.obdelio.xmledit.media;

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
