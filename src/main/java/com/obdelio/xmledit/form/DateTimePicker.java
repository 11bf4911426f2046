package com.obdelio.xmledit.form;

/**
   Enhanced field editing a date-time value, with a button that opens
   a date-time picker dialog.
*/
public final class DateTimePicker extends DatePickerBase
{
    /**
     * Picks both a date and a time.
     */
    public DateTimePicker()
    {
        super(Pick.DATE_TIME);
    }
}
