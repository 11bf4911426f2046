/*
 * Looks up localized message text for this package through a Localizer bound to this class,
 * optionally passing parameters along.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String text)
    {
        return localizer.msg(text);
    }

    public static String msg(String text, Object... params)
    {
        return localizer.msg(text, params);
    }
}
