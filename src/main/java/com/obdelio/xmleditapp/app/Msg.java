/*
 * Looks up localized message strings by id, with or without format arguments, through one
 * Localizer created for this class.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object ... args)
    {
        return localizer.msg(id, args);
    }
}
