/*
 * Names of the configuration's class element and its location, platform and name attributes, plus
 * the four platform attribute values, shared by the classes implementing this interface.
 */
package com.obdelio.xmleditapp.config;

import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;

interface Constants {
    public static final Name CLASS_ELEMENT =
        Name.get(Namespace.CONFIGURATION, "class");

    public static final Name LOCATION_ATTRIBUTE =
        Name.get(Namespace.NONE, "location");
    public static final Name PLATFORM_ATTRIBUTE =
        Name.get(Namespace.NONE, "platform");
    public static final Name NAME_ATTRIBUTE =
        Name.get(Namespace.NONE, "name");

    public static final String PLATFORM_ATTRIBUTE_VALUES[] = {
        "Unix", "Windows", "Mac", "GenericUnix"
    };
}
