package com.obdelio.xmleditapp.linktype;

import com.obdelio.util.Localizer;

/**
 * Retrieves localized messages.
 */
final class Msg
{
    /**
     * Messages are looked up by keys relative to this class.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    /**
     * Retrieves a localized message.
     */
    public static String msg(String key)
    {
        return localizer.msg(key);
    }

    /**
     * Retrieves a formated and localized message.
     */
    public static String msg(String key, Object ... params)
    {
        return localizer.msg(key, params);
    }
}
