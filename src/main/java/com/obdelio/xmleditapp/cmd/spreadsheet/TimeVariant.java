/*
 * Wraps a Date as a variant whose string form is the time formatted through TimeValue.
 */
package com.obdelio.xmleditapp.cmd.spreadsheet;

import com.obdelio.xml.wxs.datatype.TimeValue;

import java.util.Date;

/*package*/ final class TimeVariant extends DateVariantBase {
    public TimeVariant(Date date) {
	super(date);
    }

    @Override
    public String convertToString() {
	return TimeValue.fromDate((Date) obj).format();
    }
}
