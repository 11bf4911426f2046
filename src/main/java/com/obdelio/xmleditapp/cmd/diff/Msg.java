/*
 * Looks up localized message text by key, optionally formatting arguments into it, through one
 * Localizer bound to this class.
 */
package com.obdelio.xmleditapp.cmd.diff;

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
