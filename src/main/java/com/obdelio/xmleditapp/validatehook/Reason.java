/*
 * Lists the occasions that trigger checking a document.
 */
package com.obdelio.xmleditapp.validatehook;

public enum Reason
{
    NEW,
    OPEN,
    CHECK,
    SAVE,
    SAVE_AS;

    private Reason() {
    }
}
