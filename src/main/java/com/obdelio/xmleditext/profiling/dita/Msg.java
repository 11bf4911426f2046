/*
 * Looks up this package's localized messages through one Localizer bound to this class, with or
 * without formatting arguments.
 */
package com.obdelio.xmleditext.profiling.dita;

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
