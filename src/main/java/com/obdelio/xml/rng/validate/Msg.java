/*
 * Returns localized message strings for this package by passing every lookup to one Localizer
 * bound to the Msg class.
 */
package com.obdelio.xml.rng.validate;

import com.obdelio.util.Localizer;

/**
 * Localized messages of this package.
 */
final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... params)
    {
        return localizer.msg(key, params);
    }
}
