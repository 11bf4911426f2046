/*
 * Looks up localized message text for this package through one shared Localizer bound to
 * Msg.class; the second overload passes extra parameters along with the key.
 */
package com.obdelio.xmleditext.xhtml.table;

import com.obdelio.util.Localizer;

//----------------------------------------------------------------------
// Msg
//----------------------------------------------------------------------

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
        return localizer.msg(key);
    }

    public static String msg(String key, Object... params) {
        return localizer.msg(key, params);
    }
}

// end Msg
//----------------------------------------------------------------------
