/*
 * Gives this package's classes localized messages by id, optionally filled with arguments, through
 * one Localizer tied to this class.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... args)
    {
        return localizer.msg(id, args);
    }
}
