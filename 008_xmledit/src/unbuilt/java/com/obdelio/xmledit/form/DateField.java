package com.obdelio.xmledit.form;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleValue;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * <p>
 * A field for entering a <code>dateTime</code>
 * (<code>data-type=datetime</code>), <code>time</code>
 * (<code>data-type=time</code>), <code>date</code>
 * (<code>data-type=date</code>), <code>gday</code>
 * (<code>data-type=gday</code>), <code>gmonthday</code>
 * (<code>data-type=gmonthday</code>), <code>gmonth</code>
 * (<code>data-type=gmonth</code>), <code>gyearmonth</code>
 * (<code>data-type=gyearmonth</code>), or <code>gyear</code>
 * (<code>data-type=gyear</code>), value.
 * </p>
 * <p>
 * Implements the correct parsing rules of the corresponding XML Schema
 * <a href="http://www.w3.org/TR/xmlschema-2/#dateTime">dateTime</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#time">time</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#date">date</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#gDay">gDay</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#gMonthDay">gMonthDay</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#gMonth">gMonth</a>,
 * <a href="http://www.w3.org/TR/xmlschema-2/#gYearMonth">gYearMonth</a>,
 * or <a href="http://www.w3.org/TR/xmlschema-2/#gYear">gYear</a>
 * datatypes.
 * <ul>
 * <li>{@link #parameters data-type} must be one of <code>datetime</code>
 * (format for <code>dateTime</code>), <code>time</code> (format for
 * <code>time</code>), <code>date</code> (format for <code>date</code>),
 * <code>gday</code> (format for <code>gDay</code>), <code>gmonthday</code>
 * (format for <code>gMonthDay</code>), <code>gmonth</code> (format for
 * <code>gMonth</code>), <code>gyearmonth</code> (format for
 * <code>gYearMonth</code>), or <code>gyear</code> (format for
 * <code>gYear</code>). Default is <code>date</code>.</li>
 * <li>{@link #parameters pattern}, if specified, defines the date format
 * according to which the field value is both formatted and parsed. The
 * pattern letters used to describe the format of a date are those defined in
 * the Java API for <a
 * href="http://java.sun.com/j2se/1.4.2/docs/api/java/text/SimpleDateFormat.html">
 * java.text.SimpleDateFormat</a>. They are reproduced
 * below for convenience:
 * 
 * <pre>
 * ---------------- ---------- ------- -----------  --------------------------------------------------------------------------------------------------
 * Symbol           Meaning    Presen-  Example     Explanation
 *                              tation
 * ---------------- ---------- ------- -----------  --------------------------------------------------------------------------------------------------
 * G = era = era designator    Text    AD           era designator
 * y = year                    Number  1996         year
 * M = month in year           Text &  July &       month in year
 *                             Number  07
 * d = day in month            Number  10           day in month
 * h = hour in day (1-12)      Number  12           hour in day (a.m./p.m.) (1-12)
 * H = hour in day (0-23)      Number  0            hour in day (0-23)
 * m = minute in hour          Number  30           minute in hour
 * s = second in minute        Number  55           second in minute
 * S = millisecond             Number  978          millisecond
 * E = day in week             Text    Tuesday      day in week
 * D = day in year             Number  189          day in year
 * F = day of week in month    Number  2            day of week in month
 * w = week in year            Number  27           week in year
 * W = week in month           Number  2            week in month
 * a = a.m./p.m. marker        Text    PM           a.m./p.m. marker
 * k = hour in day (1-24)      Number  24           hour in day (a.m./p.m.) (1-24)
 * K = hour in a.m./p.m. (0-11) Number  0           hour in a.m./p.m. (0-11)
 * z = time zone               Text    Pacific      time zone
 * ' = escape for text         Delimiter
 * '' = single quote           Literal '
 * ---------------- ---------- ------- -----------  --------------------------------------------------------------------------------------------------
 * </pre></li>
 * <li>If no {@link #parameters pattern} is specified, dates are formatted
 * using the date format styled as <a
 * href="http://java.sun.com/j2se/1.4.2/docs/api/java/text/DateFormat.html#SHORT">
 * DateFormat.SHORT</a>. Parsing is never lenient.</li>
 * <li>If parsed correctly, the dateTime/time/etc value entered in this
 * field is always formatted back according to the standard format of
 * <code>dateTime</code>/<code>time</code>/etc values.</li>
 * <li>It is not required that the {@link #parameters data-type}, if
 * specified, exactly matches the type of the XML element/attribute edited by
 * this field. It is only important that {@link #parameters pattern}
 * consists only of the letters actually used in the inner syntax of this XML
 * element/attribute.</li>
 * </ul>
 * </p>
 * <p>
 * The time zone of the edited value is dropped unless
 * {@link #parameters pattern} contains a time zone field. See also <a
 * href="http://www.w3.org/TR/xmlschema-2/#vp-dt-tzFrag">timezone
 * component</a>.
 * </p>
 */
public class DateField extends FormattedField
{
    /**
     * Inherited template method.
     */
    protected ValueEditorRenderer createRenderer(StyleValue[] paramValues, 
                                                 Style style,
                                                 StyledViewFactory factory, 
                                                 Element element, 
                                                 Name attrName)
    {
        // Parameters are applied right after construction so the renderer has its data type,
        // pattern and columns before initialize runs lazily.
        DateFieldRenderer renderer = new DateFieldRenderer();
        renderer.setParameters(paramValues, style, factory, element, attrName);

        return renderer;
    }
}
