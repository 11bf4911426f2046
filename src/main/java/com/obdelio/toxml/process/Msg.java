package com.obdelio.toxml.process;

import com.obdelio.util.Localizer;

/**
 * Looks up localized messages for this package by key, with optional arguments, through a
 * Localizer bound to this class.
 */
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
