package com.obdelio.xmleditapp.kit.prefsheet;

import com.obdelio.util.Localizer;

/**
 * {@link Localizer Localize}-ed strings.
 */
final class Msg
{
	/**
	 * Get the string identified by <code>key</code>.
	 */
	public static String msg(String key)
	{
		return localizer.msg(key);
	}

	/**
	 * Get format identified by <code>key</code> and format it with
	 * <code>args</code>.
	 */
	public static String msg(String key, Object... args)
	{
		return localizer.msg(key, args);
	}

	/**
	 * A single Localizer resolves every key, such as "ed.title", relative to Msg.class.
	 */
	private static Localizer localizer = new Localizer(Msg.class);
}
