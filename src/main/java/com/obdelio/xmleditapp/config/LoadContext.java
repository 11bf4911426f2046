package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

public final class LoadContext
{
    /**
     * Immutable bundle of per-load state passed to each Info's load method.
     */
    public final Configuration config;
    public final Name[] skippedElementNames;
    public final PrefixPreferences prefixPreferences;

    public LoadContext(Configuration config,
                       PrefixPreferences prefixPreferences)
    {
        this(config, null, prefixPreferences);
    }

    public LoadContext(Configuration config, Name[] skippedElementNames,
                       PrefixPreferences prefixPreferences)
    {
        this.config = config;
        this.skippedElementNames = skippedElementNames;
        this.prefixPreferences = prefixPreferences;
    }
}
