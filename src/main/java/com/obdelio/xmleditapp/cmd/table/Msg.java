/*
 * Looks up this package's localized messages through one shared Localizer tied to Msg, with or
 * without format arguments.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);
    
    static public String msg(String id) {
        return localizer.msg(id);
    }
    
    static public String msg(String id, Object... args) {
        return localizer.msg(id, args);
    }
}
