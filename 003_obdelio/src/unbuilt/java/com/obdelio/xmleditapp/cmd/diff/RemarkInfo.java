/*
 * Holds one remark as editor, date and text, and converts it to and from a three-part string: the
 * editor on the first line, the date in a fixed GMT timestamp form on the second, and the
 * remaining text after that. fromString and toString use the same layout, and parseDate and
 * formatDate share one formatter. Static helpers also supply the current editor id and map an
 * editor to two-letter initials and a palette color for display.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.RandomColor;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class RemarkInfo
{
    public final String editor;	
    public final Date date;
    public final String text;

    // -------------------------------------------------------------------------
    // <init>
    // -------------------------------------------------------------------------

    public RemarkInfo(String editor, Date date, String text)
    {
	this.editor = editor;
	this.date = date;
	this.text = text;
    }

    public static RemarkInfo fromString(String s)
    {
	// The first newline ends the editor, so an end of -1 (no newline) or 0 (empty first line)
	// yields null.
	int end = s.indexOf('\n');
	if (end <= 0) {
	    return null;
	}
	String editor = s.substring(0, end).trim();
	if (editor.length() == 0) {
	    return null;
	}

	int begin = end + 1;
	end = s.indexOf('\n', begin);
	// An end of -1 means there is no second newline, and an end equal to begin means the date line
	// is empty.
	if (end <= begin) {
	    return null;
	}
	Date date = parseDate(
	    s.substring(begin, end).trim());
	if (date == null) {
	    return null;
	}

	// Everything after the second newline, including any further newlines, becomes the text, and a
	// remark with only whitespace there is rejected.
	String text = s.substring(end+1).trim();
	if (text.length() == 0) {
	    return null;
	}

	return new RemarkInfo(editor, date, text);
    }

    // -------------------------------------------------------------------------
    // java.lang.Object interface
    // -------------------------------------------------------------------------

    @Override
    public String toString()
    {
	StringBuilder buf = new StringBuilder();
	buf.append(editor);
	buf.append('\n');
	buf.append(formatDate(date));
	buf.append('\n');
	buf.append(text);
	return buf.toString();
    }

    // -------------------------------------------------------------------------
    // Editor Id
    // -------------------------------------------------------------------------

    private static String currentEditorId;

    public static String getCurrentEditorId()
    {
	// The id is resolved on first use and cached, so after setCurrentEditorId(null) the next call
	// falls back to the user.name property again.
	if (currentEditorId == null) { 
	    String s = System.getProperty("user.name");
	    if (s == null || 
		(s = XMLText.collapseWhiteSpace(s)).length() == 0) {

		s = "(unknown)";
	    }
	    currentEditorId = s;
	}

	return currentEditorId;
    }

    public static void setCurrentEditorId(String editorId)
    {
	if (editorId != null) {
	    editorId = XMLText.collapseWhiteSpace(editorId);
	    if (editorId.length() == 0) {
		// A blank id is treated like null, so it clears the cached id rather than storing an empty
		// editor.
		editorId = null;
	    }
	}

	currentEditorId = editorId;
    }

    // -------------------------------------------------------------------------
    // Date
    // -------------------------------------------------------------------------

    private static SimpleDateFormat DATE_FORMAT = 
	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

    static {
	TimeZone tz = TimeZone.getTimeZone("GMT");
	DATE_FORMAT.setTimeZone(tz);
	// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them over,
	// and GMT makes the literal 'Z' in the pattern match the stored instant.
	DATE_FORMAT.setLenient(false);
    }

    public static Date parseDate(String s)
    {
	Date date = null;

	try {
	    // A ParseException is swallowed so that a malformed date line gives a null result, which
	    // fromString turns into a null remark.
	    date = DATE_FORMAT.parse(s);
	} catch (ParseException e) {
	}

	return date;
    }

    public static String formatDate(Date date)
    {
	return DATE_FORMAT.format(date);
    }

    // -------------------------------------------------------------------------
    // Styleable stuff
    // -------------------------------------------------------------------------

    public static String getEditorInitials(String editor)
    {
	// Takes up to two leading characters, so "B" stays "B", while a null or empty editor shows
	// "??".
	return ((editor != null && editor.length() != 0) ?
		editor.substring(0, Math.min(2, editor.length())) :
		"??");
    }

    private static Color[] editorColors;

    public static Color getEditorColor(String editor)
    {
	if (editor == null || editor.length() == 0) {
	    return Color.lightGray;
	}

	if (editorColors == null) {
	    editorColors = new Color[20];
	    // The palette of 20 colors is built once, on first use, from a generator seeded with 0.
	    RandomColor gen = new RandomColor(0L);
	    for (int i = 0; i < editorColors.length; ++i) {
		editorColors[i] = gen.nextColor(0.25f, 0.95f);
	    }
	}

	int index = editor.hashCode();
	if (index < 0) {
	    index = -index;
	}

	// The slot comes from the absolute hash: a hash of -45 becomes 45, and 45 % 20 selects slot 5,
	// so equal editor strings share a color.
	return editorColors[index % editorColors.length];
    }
}
