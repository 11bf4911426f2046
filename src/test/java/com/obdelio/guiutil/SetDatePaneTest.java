/*
 * Checks that the month commands of the date pane change the shared calendar in place and clamp
 * the day to the length of the new month.
 */
package com.obdelio.guiutil;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.Test;

public class SetDatePaneTest {
    @Test
    public void monthStepsKeepTheDayWithinTheNewMonth() {
        Calendar calendar = new GregorianCalendar(2024, Calendar.MARCH, 31);
        SetDatePane pane = new SetDatePane(calendar, Locale.US);

        // March 31 stepped back a month: February 2024 has 29 days, so the day drops to 29.
        pane.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "previousMonth"));
        assertEquals(Calendar.FEBRUARY, calendar.get(Calendar.MONTH));
        assertEquals(29, calendar.get(Calendar.DAY_OF_MONTH));

        calendar.set(2024, Calendar.JANUARY, 31);
        pane.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED, "nextMonth"));
        assertEquals(Calendar.FEBRUARY, calendar.get(Calendar.MONTH));
        assertEquals(29, calendar.get(Calendar.DAY_OF_MONTH));

        calendar.set(2023, Calendar.MAY, 31);
        // The month_ command carries the Calendar month constant as its suffix; the year stays
        // 2023 and day 31 becomes June's last day, 30.
        pane.actionPerformed(new ActionEvent(pane, ActionEvent.ACTION_PERFORMED,
                                             "month_" + Calendar.JUNE));
        assertEquals(2023, calendar.get(Calendar.YEAR));
        assertEquals(Calendar.JUNE, calendar.get(Calendar.MONTH));
        assertEquals(30, calendar.get(Calendar.DAY_OF_MONTH));
    }
}
