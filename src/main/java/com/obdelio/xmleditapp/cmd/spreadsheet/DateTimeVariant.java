/*
 * A date variant whose string form is a full date and time, formatted through DateTimeValue.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.wxs.datatype.DateTimeValue;

import java.util.Date;

final class DateTimeVariant
    extends DateVariantBase {

    public DateTimeVariant(Date date) {
        super(date);
    }

    public String convertToString() {
        DateTimeValue dt = DateTimeValue.fromDate((Date) obj);
        return dt.format();
    }
}
