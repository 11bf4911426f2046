package com.obdelio.toxml.tool;

import com.obdelio.util.Localizer;

/**
 * Utility class used by code in this package to localize messages that it
 * generates.
 */
final class Msg {
    /**
     * A single localizer, created when the class loads, serves every message produced by this
     * package.
     */
    private static Localizer localizer = new Localizer(Msg.class);

    /**
     * Localizes specified key.
     *
     * @param key
     *     Key to localize.
     * @return
     *     Localized message.
     */
    public static String msg(String key) {
        return localizer.msg(key);
    }

    /**
     * Localizes specified key and formats the result with the specified
     * arguments.
     *
     * @param key
     *     Key to localize.
     * @param args
     *     Arguments to localize message.
     * @return
     *     Localized message.
     */
    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }
}
