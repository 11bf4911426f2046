/*
 * Looks up localized message texts by id, optionally formatted with parameters, through a single
 * Localizer bound to this class.
 */
package com.obdelio.xmleditapp.kit.gui;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id)
    {
        return localizer.msg(id);
    }

    public static String msg(String id, Object ... params)
    {
        return localizer.msg(id, params);
    }
}
