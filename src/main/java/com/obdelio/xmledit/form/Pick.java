package com.obdelio.xmledit.form;

enum Pick
{
    /**
     * The three values select which date and time parts are picked.
     */
    DATE_TIME, // select date and time
    DATE, // select date
    TIME // select time
}
