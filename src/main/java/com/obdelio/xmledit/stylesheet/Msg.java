/*
 * Wraps a Localizer bound to this class so package code can fetch localized messages, optionally
 * formatted with arguments.
 */
package com.obdelio.xmledit.stylesheet;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... args) {
        return localizer.msg(key, args);
    }
}
