/*
 * Renders an editable date, time or date-time value as a text field with a button that opens a
 * picker dialog. setParameters reads the style parameters into the format, pattern and locale
 * fields and, for the pattern format, builds the DateFormat that getColumns and selectDateTime use
 * later. When the button is pressed, selectDateTime parses the current text by the chosen format,
 * falling back to the current moment. It then shows the dialog that matches the pick kind and
 * writes the result back as text in the same format. The text is committed through the inherited
 * commit machinery.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.SetDateDialog;
import com.obdelio.guiutil.SetDateTimeDialog;
import com.obdelio.guiutil.SetTimeDialog;
import com.obdelio.util.ObjectUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.wxs.datatype.DateTimeValue;
import com.obdelio.xml.wxs.datatype.DateValue;
import com.obdelio.xml.wxs.datatype.InvalidDataException;
import com.obdelio.xml.wxs.datatype.TimeValue;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Adds format and locale parameters to the columns parameter handled by the superclass; pick
 * decides which of date, time or both the dialog edits.
 */
public final class DatePickerRenderer extends EnhancedFieldRenderer
{
	// datePickerRenderer ::=
	//    '@datePickerRenderer' '{'
	//       'format:'
	//          ['standard-omit-time-zone' |
	//           'standard' |
	//           'pattern' |
	//           'seconds-since-epoch' |
	//           'millis-since-epoch']
	//       'pattern:' ''
	//       'columns:' ''?
	//       'language:' ''?
	//       'country:' ''?
	//       'variant:' ''?
	//    '}'

	private enum Format
	{
		/**
		 * One constant per accepted value of the "format:" parameter; the first is the default.
		 */
		STANDARD_OMIT_TIME_ZONE, STANDARD, PATTERN, SECONDS_SINCE_EPOCH,
		MILLIS_SINCE_EPOCH
	}

	/**
	 * Chooses the dialog, the icon, the tooltip and, for the standard formats, the parser and
	 * printer; is never reassigned after construction.
	 */
	private Pick pick;
	
	private Format format;
	private String pattern;
		
	private String language;
	private String country;
	private String variant;

	/**
	 * Only set when format is PATTERN, so only the PATTERN branches may dereference it.
	 */
	private DateFormat dateFormat;
	
	public DatePickerRenderer(Pick pick)
	{
		super("date-picker");
		this.pick = pick;
	}

	/** Same as ValueEditorRenderer.setParameters. */
	@Override
	public void setParameters(StyleValue[] parameters, Style style,
							  StyledViewFactory viewFactory, 
							  Element context, Name property)
	{
		super.setParameters(parameters, style, viewFactory, context, property);
		
		// Reset before scanning so that a parameter list without "format:" always gets the
		// default.
		format = Format.STANDARD_OMIT_TIME_ZONE;

		// Rounds down to an even count so a trailing name without a value is ignored, e.g. 5
		// parameters give pairs (0,1) and (2,3).
		final int nparams = (parameters.length / 2) * 2;

		for (int i = 0; i < nparams; i += 2) {
			StyleValue parameterName = parameters[i];

			// Scanning stops at the first name that is not an identifier; pairs read before it
			// keep their effect.
			if (parameterName.type != StyleValue.Type.IDENTIFIER)
				break; // FIXME: syntax error.

			String name = parameterName.string;
			StyleValue parameterValue = parameters[i + 1];

			if ("format".equals(name)) {
				String value = parameterValue.stringValue(context);

				// An unrecognised format value leaves the format as it was.
				if ("standard".equals(value)) {
					format = Format.STANDARD;
				} else if ("standard-omit-time-zone".equals(value)) {
					format = Format.STANDARD_OMIT_TIME_ZONE;
				} else if ("pattern".equals(value)) {
					format = Format.PATTERN;
				} else if ("seconds-since-epoch".equals(value)) {
					format = Format.SECONDS_SINCE_EPOCH;
				} else if ("millis-since-epoch".equals(value)) {
					format = Format.MILLIS_SINCE_EPOCH;
				}
			} else if ("pattern".equals(name)) {
				this.pattern = parameterValue.stringValue(context);
			} else if ("language".equals(name)) {
				this.language = parameterValue.stringValue(context);
			} else if ("country".equals(name)) {
				this.country = parameterValue.stringValue(context);
			} else if ("variant".equals(name)) {
				this.variant = parameterValue.stringValue(context);
			}
		}

		// Cleared on every call so a renderer switched away from PATTERN holds no stale formatter.
		dateFormat = null;

		if (format == Format.PATTERN) {
			if (pattern != null) {
				dateFormat = new SimpleDateFormat(pattern, getLocale());
			}

			// With no pattern given, falls back to the locale's SHORT style for the pick kind.
			if (dateFormat == null) {
				switch (pick) {
				case DATE_TIME:
					dateFormat = DateFormat.getDateTimeInstance(
						DateFormat.SHORT, DateFormat.SHORT, getLocale());
					break;
				case DATE:
					dateFormat = DateFormat.getDateInstance(
						DateFormat.SHORT, getLocale());
					break;
				case TIME:
				default:
					dateFormat = DateFormat.getTimeInstance(
						DateFormat.SHORT, getLocale());
					break;
				}
			}

			// Non-lenient parsing rejects out-of-range fields such as a month of 13 instead of
			// rolling them over.
			dateFormat.setLenient(false);
		}
	}

	/**
	 * Language is required for any custom locale, country only counts with a language, and variant
	 * only with both. For example, language "fr" with variant set but no country gives
	 * Locale("fr"). Without a language, the JVM default locale is used.
	 */
	private Locale getLocale()
	{
		Locale locale = null;

		if (language != null) {
			if (country != null) {
				if (variant != null) {
					locale = new Locale(language, country, variant);
				} else {
					locale = new Locale(language, country);
				}
			} else {
				locale = new Locale(language);
			}
		}

		if (locale == null) {
			locale = Locale.getDefault();
		}

		return locale;
	}

	/** Same as ValueEditorRenderer.hashCode. */
	public int hashCode()
	{
		// XORs the same fields that sameDatePickerRenderer compares, so equal renderers hash
		// equally; null strings simply contribute nothing.
		int h = super.hashCode() ^ pick.hashCode() ^ format.hashCode();
		if (pattern != null) h ^= pattern.hashCode();
		if (language != null) h ^= language.hashCode();
		if (country != null) h ^= country.hashCode();
		if (variant != null) h ^= variant.hashCode();

		return h;
	}

	/** Same as ValueEditorRenderer.equals. */
	public boolean equals(Object obj) 
	{
		if (obj == null || !(obj instanceof DatePickerRenderer))
			return false;
		else
			return sameDatePickerRenderer((DatePickerRenderer) obj);
	}

	/** Same as ValueEditorRenderer.sameValueEditorRenderer. */
	protected boolean sameDatePickerRenderer(DatePickerRenderer renderer)
	{
		if (!sameEnhancedFieldRenderer(renderer))
			return false;

		// Enums are compared by identity; the nullable strings go through ObjectUtil.equals.
		return (pick == renderer.pick && 
				format == renderer.format && 
				ObjectUtil.equals(pattern, renderer.pattern) && 
				ObjectUtil.equals(language, renderer.language) &&
				ObjectUtil.equals(country, renderer.country) &&
				ObjectUtil.equals(variant, renderer.variant));
	}

	// FormRenderer ................................................

	/** Overridden for format=='pattern'. */
	protected int getColumns()
	{
		// A columns value of zero or less means not set by the stylesheet, so a width is derived
		// from the format.
		if (columns <= 0) {
			switch (format) {
			case STANDARD_OMIT_TIME_ZONE:
				switch (pick) {
				case DATE_TIME:
					return 25;
				case DATE:
					return 15;
				case TIME:
				default:
					return 15;
				}
			case STANDARD:
				switch (pick) {
				case DATE_TIME:
					return 31;
				case DATE:
					return 21;
				case TIME:
				default:
					return 21;
				}
			case PATTERN:
				// Sizes the field to the current date printed with the pattern plus one spare
				// column.
				return 1 + dateFormat.format(new Date()).length();
			case SECONDS_SINCE_EPOCH:
				return 1 + Double.toString(System.currentTimeMillis() / 
										   1000.0).length();
			case MILLIS_SINCE_EPOCH:
			default:
				// Uses the digit count of the current millisecond clock plus one, e.g. a 13-digit
				// count gives 14 columns.
				return 1 + Long.toString(System.currentTimeMillis()).length();
			}
		} else {
			return columns;
		}
	}
	
	/** Abstract in EnhancedFieldRenderer. */
	protected Icon getButtonIcon()
	{
		// Each icon is loaded on first use and cached in a static field shared by all instances.
		switch (pick) {
		case DATE_TIME:
			if (dateTimeIcon == null) {
				dateTimeIcon = 
					new IconResource(DatePickerRenderer.class, "dateTime.png");
			}
			return dateTimeIcon;
		case DATE:
			if (dateIcon == null) {
				dateIcon = 
					new IconResource(DatePickerRenderer.class, "date.png");
			}
			return dateIcon;
		case TIME:
		default:
			if (timeIcon == null) {
				timeIcon = 
					new IconResource(DatePickerRenderer.class, "time.png");
			}
			return timeIcon;
		}
	}

	/** Abstract in EnhancedFieldRenderer. */
	protected void activateButton(final ValueEditorVP editor, final JPanel panel, 
								  final JTextField textField, JButton button)
	{
		String tooltip;
		switch (pick) {
		case DATE_TIME:
			tooltip = Msg.msg("DPR.selectDateTime");
			break;
		case DATE:
			tooltip = Msg.msg("DPR.selectDate");
			break;
		case TIME:
		default:
			tooltip = Msg.msg("DPR.selectTime");
			break;
		}

		button.setToolTipText(tooltip);
		// Setting the text fires the field's document listener, which marks a commit as needed;
		// the commit then pushes it at once.
		button.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					String value = selectDateTime(textField);
					// A null result means the dialog was cancelled, so the text is left untouched.
					if (value != null) {
						textField.setText(value);
						commit(editor, panel, true);
					}
				}
			});
	}

	private String selectDateTime(JTextField textField)
	{
		// Any text that fails to parse below leaves date null and the picker starts from the
		// current moment.
		String value = textField.getText().trim();
		Date date = null;

		switch (format) {
		case STANDARD_OMIT_TIME_ZONE:
		case STANDARD:
			switch (pick) {
			case DATE_TIME:
				try {
					// Both standard formats share one parser per pick kind, so text with or
					// without a time zone is accepted either way.
					date = DateTimeValue.parseDateTime(value).toDate();
				} catch (InvalidDataException e) {
				}
				break;
			case DATE:
				try {
					date = DateValue.parseDate(value).toDate();
				} catch (InvalidDataException e) {
				}
				break;
			case TIME:
			default:
				try {
					date = TimeValue.parseTime(value).toDate();
				} catch (InvalidDataException e) {
				}
				break;
			}
			break;
		case PATTERN:
			try {
				date = dateFormat.parse(value);
			} catch (ParseException e) {
			}
			break;
		case SECONDS_SINCE_EPOCH:
			try {
				double t = Double.parseDouble(value);
				// Seconds may carry a fraction; rint rounds half to even, e.g. "1.2345" gives
				// 1234.5 ms, which becomes 1234.
				date = new Date((long) Math.rint(t*1000));
			} catch (NumberFormatException e) {
			}
			break;
		case MILLIS_SINCE_EPOCH:
		default:
			try {
				// Rejects fractional text, which then falls back to now.
				long t = Long.parseLong(value);
				date = new Date(t);
			} catch (NumberFormatException e) {
			}
			break;
		}

		if (date == null) {
			date = new Date();
		}

		Locale locale = getLocale();
		// The calendar uses the configured locale so the dialog shows that locale's week and field
		// conventions.
		Calendar calendar = Calendar.getInstance(locale);
		calendar.setTime(date);

		switch (pick) {
		case DATE_TIME:
			if (!new SetDateTimeDialog(textField, Msg.msg("DPR.selectDateTime"), 
									   locale).setDateTime(calendar)) {
				return null;
			}
			break;
		case DATE:
			if (!new SetDateDialog(textField, Msg.msg("DPR.selectDate"), 
								   locale).setDate(calendar)) {
				return null;
			}
			break;
		case TIME:
		default:
			// The time dialog is built without the locale, unlike the other two dialogs.
			if (!new SetTimeDialog(textField, Msg.msg("DPR.selectTime")).
				setTime(calendar)) {
				return null;
			}
			break;
		}

		// Captured before milliseconds are cleared, so the DATE, PATTERN and epoch outputs keep
		// the milliseconds.
		date = calendar.getTime();
		// The time zone is written only for the STANDARD format; a null zone is passed to every
		// fromDate call here.
		boolean omitTimeZone = (format == Format.STANDARD_OMIT_TIME_ZONE);
		TimeZone timeZone = null;

		switch (format) {
		case STANDARD_OMIT_TIME_ZONE:
		case STANDARD:	
			switch (pick) {
			case DATE_TIME:
				// Do not keep milliseconds.
				calendar.set(Calendar.MILLISECOND, 0);
				return DateTimeValue.fromDate(calendar.getTime(), 
											  omitTimeZone, timeZone).format();
			case DATE:
				return DateValue.fromDate(date, omitTimeZone, timeZone).format();
			case TIME:
			default:
				// Do not keep milliseconds.
				calendar.set(Calendar.MILLISECOND, 0);
				return TimeValue.fromDate(calendar.getTime(), 
										  omitTimeZone, timeZone).format();
			}
		case PATTERN:
			return dateFormat.format(date);
		case SECONDS_SINCE_EPOCH:
			// Keep milliseconds.
			return Double.toString(date.getTime()/1000.0);
		case MILLIS_SINCE_EPOCH:
		default:
			return Long.toString(date.getTime());
		}
	}

	// icons .......................................................

	private static IconResource dateTimeIcon;
	/**
	 * Lazily created by getButtonIcon; static, so loaded at most once per kind for the whole
	 * class.
	 */
	private static IconResource dateIcon;
	private static IconResource timeIcon;
}
