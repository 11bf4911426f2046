/*
 * Enumerates the kinds of resource values a form field can hold.
 */
package com.obdelio.xmledit.form;

public enum ResourceType
{
    ANY_URI,

    HEX_BINARY,

    BASE64_BINARY,

    XML,

    UNSPECIFIED
}
