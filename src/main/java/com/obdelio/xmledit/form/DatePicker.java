/*
 * Date picker that fixes the DatePickerBase pick mode to Pick.DATE.
 */
package com.obdelio.xmledit.form;

/** @exclude */
public final class DatePicker extends DatePickerBase {
    public DatePicker() {
        super(Pick.DATE);
    }
}
