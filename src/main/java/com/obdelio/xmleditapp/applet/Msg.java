/*
 * Gives package classes localized messages by looking up an id, optionally with arguments, in a
 * Localizer bound to this class.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer local = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return local.msg(id);
    }

    public static String msg(String id, Object... args)
    {
        return local.msg(id, args);
    }
}
