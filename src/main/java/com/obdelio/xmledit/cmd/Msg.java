/*
 * Fetches localized message texts, optionally formatted with arguments, through one Localizer
 * shared by the whole class.
 */
package com.obdelio.xmledit.cmd;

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
