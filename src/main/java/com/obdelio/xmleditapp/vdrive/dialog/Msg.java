/*
 * Looks up this package's localized messages through one shared Localizer, optionally inserting
 * arguments.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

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
