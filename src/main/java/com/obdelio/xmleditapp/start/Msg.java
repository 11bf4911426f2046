/*
 * Turns a message key, with optional parameters, into text by passing both to one Localizer
 * created once for this class.
 */
package com.obdelio.xmleditapp.start;

import com.obdelio.util.Localizer;

final class Msg {
    public static String msg(String pattern) {
	return localizer.msg(pattern);
    }

    public static String msg(String pattern, Object... params) {
	return localizer.msg(pattern, params);
    }

    //-----------------------------------------------------------------

    private static Localizer localizer = new Localizer(Msg.class);
}
