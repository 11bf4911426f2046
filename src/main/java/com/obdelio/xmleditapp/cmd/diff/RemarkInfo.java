/*
 * Holds one remark as editor, date and text, and converts it to and from a three-line string;
 * toString writes the form that fromString reads. Static helpers supply the local editor identity,
 * the strict GMT date format that Revisions also uses, and the initials and colour drawn for each
 * editor.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.guiutil.RandomColor;
import com.obdelio.util.Preferences;
import com.obdelio.util.XMLText;

import java.awt.Color;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
   Remark stored as the editor, the <i>date</i> and the <i>text</i>,
   separated by line feeds.
   Where <i>date</i> is a date-time such as 2012-02-29T12:34:56Z.
*/
public final class RemarkInfo
{
    public final String editor;
    public final Date date;
    public final String text;

    public RemarkInfo(String editor, Date date, String text)
    {
	this.editor = editor;
	this.date = date;
	this.text = text;
    }

    /**
     * Returns null unless all three parts are valid: a non-blank first line, a second line that
     * parses as a date, and non-blank text after it. Only the first two line feeds split the
     * string, so the text may itself span several lines.
     */
    public static RemarkInfo fromString(String s)
    {
	final char LF = '\n';

	int start = s.indexOf(LF);
	if (start <= 0)
	    return null;
	String editor = s.substring(0, start).trim();
	if (editor.length() == 0)
	    return null;
	
	++start;
	int end = s.indexOf(LF, start);
	if (end <= start)
	    return null;
	Date date = parseDate(s.substring(start, end).trim());
	if (date == null)
	    return null;

	String text = s.substring(end + 1).trim();
	if (text.length() == 0)
	    return null;

	return new RemarkInfo(editor, date, text);
    }

    @Override public String toString()
    {
	final char LF = '\n';

	StringBuilder buffer = new StringBuilder();
	buffer.append(editor);
	buffer.append(LF);
	buffer.append(formatDate(date));
	buffer.append(LF);
	buffer.append(text);
	
	return buffer.toString();
    }

    // -----------------------------------------------------------------------
    // editor@host -> editor
    // -----------------------------------------------------------------------

    private static String currentEditorId;

    public static String getCurrentEditorId()
    {
	if (currentEditorId == null) {
	    String id = null;

	    String lockOwner = 
		Preferences.getPreferences().getString("lockOwner", null);
	    // trim off the domain.
	    if (lockOwner != null) {
		int at = lockOwner.indexOf('@');
		if (at > 0 && at < lockOwner.length() - 1)
		    lockOwner = lockOwner.substring(0, at);
	    }

	    if (lockOwner == null || (id = lockOwner.trim()).length() == 0) {
		id = System.getProperty("user.name");
		if (id == null || (id = id.trim()).length() == 0)
		    id = "(unknown)";
	    }

	    currentEditorId = id;
	}

	return currentEditorId;
    }

    /**
     * A null or blank id clears the cache, so the next getCurrentEditorId works it out again.
     */
    public static void setCurrentEditorId(String id)
    {
	if (id != null) {
	    id = XMLText.collapseWhiteSpace(id);
	    if (id.length() == 0)
		id = null;
	}
	currentEditorId = id;
    }

    // -----------------------------------------------------------------------

    private static SimpleDateFormat DATE_FORMAT = 
	new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    static {
	// GMT makes the literal 'Z' suffix correct, and non-lenient parsing rejects out-of-range
	// fields such as month 13.
	TimeZone timeZone = TimeZone.getTimeZone("GMT");
	DATE_FORMAT.setTimeZone(timeZone);
	DATE_FORMAT.setLenient(false);
    }

    /**
     * Returns null instead of throwing when the string does not match.
     */
    public static Date parseDate(String s)
    {
	Date date = null;
	try {
	    date = DATE_FORMAT.parse(s);
	} catch (ParseException ignored) {
	}

	return date;
    }

    public static String formatDate(Date date)
    {
	return DATE_FORMAT.format(date);
    }
    
    // -----------------------------------------------------------------------

    public static String getEditorInitials(String editor)
    {
	if (editor == null || editor.length() == 0)
	    return "??";

	return editor.substring(0, Math.min(2, editor.length()));
    }

    /**
     * The 20-colour palette is built on first use from a generator seeded with 0. A hash of -45
     * becomes 45, and 45 % 20 gives index 5, so a name always maps to the same slot.
     */
    public static Color getEditorColor(String editor)
    {
	if (editor == null || editor.length() == 0)
	    return Color.lightGray;

	if (editorColors == null) {
	    editorColors = new Color[20];
	    RandomColor maker = new RandomColor(0L);
	    for (int i = 0; i < editorColors.length; ++i) {
		editorColors[i] = maker.nextColor(0.25f, 0.95f);
	    }
	}

	int code = editor.hashCode();
	if (code < 0)
	    code = -code;

	// -Integer.MIN_VALUE is still negative.
	int index = code % editorColors.length;
	if (index < 0)
	    index = -index;

	return editorColors[index];
    }

    private static Color[] editorColors;
}
