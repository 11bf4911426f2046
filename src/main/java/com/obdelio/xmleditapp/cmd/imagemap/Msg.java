/*
 * Looks up message text by id through one shared Localizer created for the Msg class, passing any
 * parameters along.
 */
package com.obdelio.xmleditapp.cmd.imagemap;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String id) {
        return localizer.msg(id);
    }

    public static String msg(String id, Object ... params) {
        return localizer.msg(id, params);
    }
}
