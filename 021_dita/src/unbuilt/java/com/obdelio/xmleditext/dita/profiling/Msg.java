/*
 * Looks up this package's localized messages by id, optionally formatting them with parameters.
 */
package com.obdelio.xmleditext.dita.profiling;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object... params) {
        return localizer.msg(id, params);
    }

    private static Localizer localizer = new Localizer(Msg.class);
}
