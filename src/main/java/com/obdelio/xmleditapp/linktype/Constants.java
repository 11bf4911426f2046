package com.obdelio.xmleditapp.linktype;

import com.obdelio.xml.name.Name;

/**
 * Constants used by {@link LinkType LinkTypes}.
 */
public interface Constants
{
    // Name of the property holding link types.
    static final Name LINK_TYPES_PROPERTY =
        Name.get(
            com.obdelio.xml.doc.Constants.PROPERTY_NAMESPACE, "linkTypes");

    /**
     * Name of the default link type.
     */
    static final String DEFAULT_LINK_TYPE_NAME = "default";

    /**
     * Bit flags meant to be combined. For example, ANCHOR | ERROR is 6, and a test like (flags &
     * ANCHOR) != 0 checks one bit.
     */
    static final int LINK = 1 << 0;
    static final int ANCHOR = 1 << 1;
    static final int ERROR = 1 << 2;
}
