package com.obdelio.xmledit.form;

/** A DatePickerBase reduced to only allow selecting
 * times. */
public final class TimePicker extends DatePickerBase {
	public TimePicker() {
		// TIME limits the picker to selecting times only.
		super(Pick.TIME);
	}
}
