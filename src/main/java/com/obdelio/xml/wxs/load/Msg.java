package com.obdelio.xml.wxs.load;

import com.obdelio.util.Localizer;

/**
 * An utility class for localizing this package messages.
 */
final class Msg
{
    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message.
     */
    public static String msg(String key)
    {
        // The localizer is built from Msg.class, so keys resolve against this package's catalog.
        return localizer.msg(key);
    }

    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message,
     * formatted with the given argument.
     */
    public static String msg(String key, Object arg1)
    {
        // Arguments are handed to the localizer unchanged and in the order given.
        return localizer.msg(key, arg1);
    }

    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message,
     * formatted with the given arguments.
     */
    public static String msg(String key, Object arg1, Object arg2)
    {
        return localizer.msg(key, arg1, arg2);
    }

    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message,
     * formatted with the given arguments.
     */
    public static String msg(String key, Object arg1, Object arg2, Object arg3)
    {
        return localizer.msg(key, arg1, arg2, arg3);
    }

    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message,
     * formatted with the given arguments.
     */
    public static String msg(String key,
                             Object arg1, Object arg2, Object arg3, Object arg4)
    {
        return localizer.msg(key, arg1, arg2, arg3, arg4);
    }

    /**
     * Looks up a message for a given key in this package localizers
     * catalog and return a localized version of this message,
     * formatted with the given arguments.
     */
    public static String msg(String key,
                             Object arg1, Object arg2, Object arg3, Object arg4,
                             Object arg5)
    {
        // Five arguments is the most any overload accepts; LoadState.addBadComponent passes two.
        return localizer.msg(key, arg1, arg2, arg3, arg4, arg5);
    }

    // private

    private static Localizer localizer = new Localizer(Msg.class);
}
