/*
 * Declares a source that supplies an array of Configuration objects.
 */
package com.obdelio.xmleditapp.kit;

import com.obdelio.xmleditapp.config.Configuration;

public interface ConfigurationSet
{
    Configuration[]
    getConfigurations();
}
