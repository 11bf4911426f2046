/*
 * A Configuration that can report whether it is realized and realize itself for an App.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmleditapp.config.Configuration;

public abstract class LazyConfig extends Configuration
{
    public abstract boolean isRealized();
    
    public abstract void realize(App app);
}
