/*
 * Carries the configuration being loaded and the optional prefix preferences into each load call,
 * as one pair of final fields.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.PrefixPreferences;

public final class LoadContext
{
    public final Configuration config;
    public final PrefixPreferences prefixPreferences;

    public LoadContext(Configuration config,
		       PrefixPreferences prefixPreferences)
    {
	this.config = config;
	this.prefixPreferences = prefixPreferences;
    }
}
