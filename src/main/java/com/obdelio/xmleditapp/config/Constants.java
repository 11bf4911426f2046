/*
 * Shared XML names and constants for the configuration classes; elements are in the configuration
 * namespace and attributes in none. Configuration implements this package-private interface, so it
 * can use them unqualified.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface Constants
{
    Name CLASS_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "class");

    Name INCLUDE_ELEMENT =
	Name.get(Namespace.CONFIGURATION, "include");

    Name LOCATION_ATTRIBUTE =
	Name.get(Namespace.NONE, "location");

    Name PLATFORM_ATTRIBUTE =
	Name.get(Namespace.NONE, "platform");

    Name NAME_ATTRIBUTE =
	Name.get(Namespace.NONE, "name");

    String[] PLATFORM_ATTRIBUTE_VALUES =
    {
	"Unix", "Windows", "Mac", "GenericUnix"
    };

    String CONFIG_NAME_VAR = "$c";
}
