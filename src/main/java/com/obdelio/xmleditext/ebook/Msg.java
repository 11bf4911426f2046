/*
 * Looks up localized strings for this package by key, optionally with arguments, through one
 * shared Localizer.
 */
package com.obdelio.xmleditext.ebook;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... a)
    {
        return localizer.msg(key, a);
    }
}
