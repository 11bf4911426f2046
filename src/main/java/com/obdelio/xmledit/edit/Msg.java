/*
 * Routes message lookups by key, with or without arguments, through one shared Localizer built for
 * this class.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.util.Localizer;

final class Msg {
    private static Localizer localizer = new Localizer(Msg.class);

    public static String msg(String key) {
	return localizer.msg(key);
    }

    public static String msg(String key, Object... arguments) {
	return localizer.msg(key, arguments);
    }
}
