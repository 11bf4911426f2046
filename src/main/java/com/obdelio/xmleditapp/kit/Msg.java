/*
 * Gives this package static access to localized messages through one shared Localizer; reset
 * replaces it with a fresh one.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.util.Localizer;

final class Msg
{
    private static Localizer localizer = new Localizer(Msg.class);

    public static void reset()
    {
	localizer = new Localizer(Msg.class);
    }

    public static String msg(String key)
    {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... args)
    {
	return localizer.msg(key, args);
    }
}
