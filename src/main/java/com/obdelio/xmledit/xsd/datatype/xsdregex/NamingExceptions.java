/*
 * Holds package-private string constants in two groups, NMSTRT and NMCHAR, each with an includes,
 * an exclude-ranges and a categories value, for use by code in this package.
 */
package com.obdelio.xmledit.xsd.datatype.xsdregex;

class NamingExceptions
{
    static final String NMSTRT_INCLUDES =
        "";

    static final String NMSTRT_EXCLUDE_RANGES =
        "";

    static final String NMSTRT_CATEGORIES =
        "";

    static final String NMCHAR_INCLUDES =
        "";

    static final String NMCHAR_EXCLUDE_RANGES =
        "";

    static final String NMCHAR_CATEGORIES =
        "";
}
