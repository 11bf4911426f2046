/*
 * Three permission levels, whose ordinal() rises from NO through YES to YES_INCLUDING_TEXT.
 */
package com.obdelio.xmledit.edit;

public enum Allow
{
    NO,
    YES,
    YES_INCLUDING_TEXT;
}
