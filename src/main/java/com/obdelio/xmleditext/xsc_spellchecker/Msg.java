/*
 * Gives this package's message lookups through one shared Localizer built for this class, with
 * optional format arguments.
 */
package com.obdelio.xmleditext.xsc_spellchecker;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String msgid) {
        return localizer.msg(msgid);
    }

    public static String msg(String msgid, Object ... args) {
        return localizer.msg(msgid, args);
    }
}
