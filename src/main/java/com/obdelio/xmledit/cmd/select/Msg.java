/*
 * Static helpers that fetch localized messages for this package through one shared Localizer built
 * for this class.
 */
package com.obdelio.xmledit.cmd.select;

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
