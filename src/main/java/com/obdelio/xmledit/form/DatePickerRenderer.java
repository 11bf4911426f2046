/*
 * Renders a date, time or date-time value as a one-line field with a picker button, and converts
 * between the field text and a calendar value in one of five text formats. setParameters reads the
 * format, pattern and locale parts from the style. For the pattern format it also builds the
 * DateFormat that getColumns and selectDateTime rely on, so it must run before they use that
 * format. The button opens a dialog seeded from the parsed field text, then formats the chosen
 * value back into the field and commits it. equals and hashCode cover the pick, the format and all
 * four text parameters.
 */
package com.obdelio.xmledit.form;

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

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class DatePickerRenderer extends EnhancedFieldRenderer
{
    /**
     * Text forms of the value. The two standard forms differ only in whether a time zone is
     * written. The epoch forms hold either seconds, possibly fractional, or whole milliseconds.
     */
    private static enum Format
    {
        STANDARD_OMIT_TIME_ZONE,
        STANDARD,
        PATTERN,
        SECONDS_SINCE_EPOCH,
        MILLIS_SINCE_EPOCH;
    }

    /**
     * Selects date, time or both, and fixes the name, icon, tooltip, dialog and default width that
     * go with that choice.
     */
    private Pick pick;
    private Format format;
    // Not null iff (format == PATTERN).
    private DateFormat dateFormat;

    /**
     * Pattern and locale parts from the style. Each stays null when the style omits it.
     */
    private String pattern = null;
    private String language = null;
    private String country = null;
    private String variant = null;

    public DatePickerRenderer(Pick pick)
    {
        // Pick.DATE gives "date-picker" and Pick.TIME gives "time-picker". Any other pick gets the
        // date-time name.
        super(pick == Pick.DATE ? "date-picker" :
              pick == Pick.TIME ? "time-picker" : "date-time-picker");
        this.pick = pick;
    }

    public void setParameters(StyleValue[] p, Style style,
        StyledViewFactory factory, Element context, Name name)
    {
        super.setParameters(p, style, factory, context, name);

        // The format is reset on every call. A style that omits format, or gives an unknown format
        // string, therefore gets the standard form without a time zone.
        this.format = Format.STANDARD_OMIT_TIME_ZONE;

        // Values are read as name/value pairs, and an odd trailing entry is dropped (e.g. 7 values
        // give 3 pairs).
        int len = (p.length / 2) * 2;
        for (int i = 0; i < len; i += 2)
        {
            StyleValue name_ = p[i];
            // Like the superclass loop, this stops at a non-identifier name, but the PATTERN
            // dateFormat below is still built for this call.
            if (name_.type != StyleValue.Type.IDENTIFIER)
                break;

            String namestr = name_.string;
            StyleValue value = p[i+1];
            
            if ("format".equals(namestr))
            {
                String fmtstr = value.stringValue(context);
                if ("standard".equals(fmtstr))
                {
                    format = Format.STANDARD;
                }
                else if ("standard-omit-time-zone".equals(fmtstr))
                {
                    format = Format.STANDARD_OMIT_TIME_ZONE;
                }
                else if ("pattern".equals(fmtstr))
                {
                    format = Format.PATTERN;
                }
                else if ("seconds-since-epoch".equals(fmtstr))
                {
                    format = Format.SECONDS_SINCE_EPOCH;
                }
                else if ("millis-since-epoch".equals(fmtstr))
                {
                    format = Format.MILLIS_SINCE_EPOCH;
                }
            }
            else if ("pattern".equals(namestr))
            {
                pattern = value.stringValue(context);
            }
            else if ("language".equals(namestr))
            {
                language = value.stringValue(context);
            }
            else if ("country".equals(namestr))
            {
                country = value.stringValue(context);
            }
            else if ("variant".equals(namestr))
            {
                variant = value.stringValue(context);
            }
        }

        // Cleared first so that no formatter remains when the format is not PATTERN.
        dateFormat = null;
        if (format == Format.PATTERN)
        {
            // A given pattern is used as it stands. Without one, a SHORT locale style matching the
            // pick is used instead; for DATE_TIME that means SHORT for both date and time.
            if (pattern != null)
                dateFormat = new SimpleDateFormat(pattern, getLocale());
            if (dateFormat == null)
            {
                switch (pick)
                {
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

            // Strict parsing makes text such as day 32 fail instead of rolling into the next
            // month. selectDateTime then starts the dialog from the current time.
            dateFormat.setLenient(false);
        }
    }

    /**
     * Builds a locale from language alone, language plus country, or all three parts. A country or
     * variant without a language is ignored, and so is a variant without a country. When there is
     * no language, the default locale is returned.
     */
    private Locale getLocale()
    {
        Locale locale = null;
        if (language != null)
        {
            if (country != null)
            {
                if (variant != null)
                    locale = new Locale(language, country, variant);
                else
                    locale = new Locale(language, country);
            }
            else
            {
                locale = new Locale(language);
            }
        }

        if (locale == null)
            locale = Locale.getDefault();

        return locale;
    }

    public int hashCode()
    {
        // Null strings are skipped rather than hashed. This matches equals, which treats two nulls
        // as equal.
        int h = super.hashCode() ^ pick.hashCode() ^ format.hashCode();
        if (pattern != null)
            h ^= pattern.hashCode();
        if (language != null)
            h ^= language.hashCode();
        if (country != null)
            h ^= country.hashCode();
        if (variant != null)
            h ^= variant.hashCode();
        return h;
    }

    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof DatePickerRenderer)
        {
            if (! super.equals(obj))
                return false;

            DatePickerRenderer other = (DatePickerRenderer) obj;
            return (pick == other.pick &&
                format == other.format &&
                ObjectUtil.equals(pattern, other.pattern) &&
                ObjectUtil.equals(language, other.language) &&
                ObjectUtil.equals(country, other.country) &&
                ObjectUtil.equals(variant, other.variant));
        }
        else
        {
            return false;
        }
    }

    /**
     * An explicit columns value wins. Otherwise the width is the length of a typical value plus
     * one spare column. For the epoch forms it is measured on the current clock: a clock of
     * 1700000000123 ms gives 13 digits, so 14 columns. In seconds, Double.toString writes
     * "1.700000000123E9", which gives 17.
     */
    protected int getColumns()
    {
        if (columns <= 0)
        {
            switch (format)
            {
            case STANDARD_OMIT_TIME_ZONE:
                switch (pick)
                {
                case DATE_TIME:
                    return 25;
                case DATE:
                    return 15;
                case TIME:
                default:
                    return 15;
                }

            case STANDARD:
                switch (pick)
                {
                case DATE_TIME:
                    return 31;
                case DATE:
                    return 21;
                case TIME:
                default:
                    return 21;
                }

            case PATTERN:
                // This branch is reached only for PATTERN, where setParameters has built
                // dateFormat, so the present moment can be formatted.
                return dateFormat.format(new Date()).length() + 1;

            case SECONDS_SINCE_EPOCH:
                return Double.toString(
                    ((double) System.currentTimeMillis()) / 1000.0).length() + 1;

            case MILLIS_SINCE_EPOCH:
            default:
                return Long.toString(System.currentTimeMillis()).length() + 1;
            }
        }
        else
        {
            return columns;
        }
    }

    // -----------------------------------------------------------------
    
    private static ImageIcon dateTimeIcon = null;
    private static ImageIcon dateIcon = null;
    private static ImageIcon timeIcon = null;

    /**
     * Each icon is loaded once from a resource beside this class. It is kept in a static field
     * shared by every instance with the same pick.
     */
    protected Icon getButtonIcon()
    {
        switch (pick)
        {
        case DATE_TIME:
            if (dateTimeIcon == null)
            {
                dateTimeIcon = new ImageIcon(
                    DatePickerRenderer.class.getResource("dateTime.png"));
            }
            return dateTimeIcon;

        case DATE:
            if (dateIcon == null)
            {
                dateIcon = new ImageIcon(
                    DatePickerRenderer.class.getResource("date.png"));
            }
            return dateIcon;

        case TIME:
        default:
            if (timeIcon == null)
            {
                timeIcon = new ImageIcon(
                    DatePickerRenderer.class.getResource("time.png"));
            }
            return timeIcon;
        }
    }

    /**
     * The tooltip follows the pick. The button's action runs the dialog and, unless the dialog is
     * cancelled, writes the result into the field and commits at once.
     */
    protected void activateButton(
        final ValueEditorVP editor, final JPanel panel,
        final JTextField textField, JButton button)
    {
        String buttonTooltip;
        switch (pick)
        {
        case DATE_TIME:
            buttonTooltip = Msg.msg("DPR.selectDateTime");
            break;
        case DATE:
            buttonTooltip = Msg.msg("DPR.selectDate");
            break;
        case TIME:
        default:
            buttonTooltip = Msg.msg("DPR.selectTime");
            break;                
        }

        button.setToolTipText(buttonTooltip);

        button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    String dateTime = selectDateTime(textField);
                    if (dateTime != null)
                    {
                        // Setting the text fires the field's document listener, which flags the
                        // edit as pending before commit runs.
                        textField.setText(dateTime);
                        DatePickerRenderer.this.commit(editor, panel, true);
                    }                    
                }
            });
    }

    /**
     * Parses the trimmed field text in the current format, lets a dialog edit a calendar set to
     * that value, then formats the result in the same format. Returns null only when the dialog is
     * cancelled.
     */
    private String selectDateTime(JTextField textField)
    {        
        String dateTime = textField.getText().trim();

        Date date = null;
        switch (format)
        {
        case STANDARD_OMIT_TIME_ZONE:
        case STANDARD:
            switch (pick)
            {
            case DATE_TIME:
                try 
                {
                    date = DateTimeValue.parseDateTime(dateTime).toDate();
                }
                catch (InvalidDataException ignored) 
                {
                }
                break;

            case DATE:
                try 
                {
                    date = DateValue.parseDate(dateTime).toDate();
                }
                catch (InvalidDataException ignored) 
                {
                }
                break;

            case TIME:
            default:
                try 
                {
                    date = TimeValue.parseTime(dateTime).toDate();
                }
                catch (InvalidDataException ignored) 
                {
                }
                break;
            }
            break;

        case PATTERN:
            try 
            {
                date = dateFormat.parse(dateTime);
            }
            catch (ParseException ignored) 
            {
            }
            break;

        case SECONDS_SINCE_EPOCH:
            try 
            {
                // Seconds may be fractional and are rounded to the nearest millisecond. For
                // example, "1.5" gives 1500 ms and "0.0004" gives 0.
                double d = Double.parseDouble(dateTime);
                long l = (long) Math.rint(d * 1000.0);
                date = new Date(l);
            }
            catch (NumberFormatException ignored) 
            {
            }
            break;

        case MILLIS_SINCE_EPOCH:
        default:
            try 
            {
                long l = Long.parseLong(dateTime);
                date = new Date(l);
            }
            catch (NumberFormatException ignored) 
            {
            }
            break;
        }

        // Every branch above leaves date null for empty or unparsable text, so the dialog then
        // starts from the current time.
        if (date == null)
            date = new Date();

        Locale locale = getLocale();
        // The calendar uses the style's locale. After a dialog returns true, the new value is read
        // back from this calendar.
        Calendar calendar = Calendar.getInstance(locale);
        calendar.setTime(date);

        switch (pick)
        {
        case DATE_TIME:
            if (! new SetDateTimeDialog(
                    textField, Msg.msg("DPR.selectDateTime"), locale).
                setDateTime(calendar))
            {
                return null;
            }
            break;

        case DATE:
            if (! new SetDateDialog(
                    textField, Msg.msg("DPR.selectDate"), locale).
                setDate(calendar))
            {
                return null;
            }
            break;

        case TIME:
        default:
            // Unlike the date and date-time dialogs, the time dialog is given no locale.
            if (! new SetTimeDialog(
                    textField, Msg.msg("DPR.selectTime")).setTime(calendar))
            {
                return null;
            }
            break;
        }

        date = calendar.getTime();

        // ---------------------------------------------------------------
        // Format date.

        switch (format)
        {
        case STANDARD_OMIT_TIME_ZONE:
        case STANDARD:
            {
                String s = null;
                boolean omitTimeZone = (format == Format.STANDARD_OMIT_TIME_ZONE);

                switch (pick)
                {
                case DATE_TIME:
                    // Milliseconds are zeroed on the calendar before the date-time and time forms
                    // are formatted. The date form instead uses date, which was read before this
                    // change.
                    calendar.set(Calendar.MILLISECOND, 0);
                    s = DateTimeValue.fromDate(
                        calendar.getTime(), omitTimeZone).format();
                    break;

                case DATE:
                    s = DateValue.fromDate(
                        date, omitTimeZone).format();
                    break;

                case TIME:
                default:
                    calendar.set(Calendar.MILLISECOND, 0);
                    s = TimeValue.fromDate(
                        calendar.getTime(), omitTimeZone).format();
                    break;
                }

                return s;
            }

        case PATTERN:
            // Uses the same non-lenient formatter that parsed the field text.
            return dateFormat.format(date);

        case SECONDS_SINCE_EPOCH:
            // Seconds are written with Double.toString, so large values come out in scientific
            // notation, e.g. "1.700000000123E9". Double.parseDouble above reads that form back.
            return Double.toString(
                ((double) date.getTime()) / 1000.0);

        case MILLIS_SINCE_EPOCH:
        default:
            return Long.toString(date.getTime());
        }
    }
}
