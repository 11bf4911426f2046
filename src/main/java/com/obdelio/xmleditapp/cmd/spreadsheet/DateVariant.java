/*
 * A date variant whose string form is a date alone, formatted through DateValue.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.wxs.datatype.DateValue;

import java.util.Date;

final class DateVariant
    extends DateVariantBase {

    public DateVariant(Date date) {
        super(date);
    }

    public String convertToString() {
        DateValue d = DateValue.fromDate((Date) obj);
        return d.format();
    }
}
