package com.obdelio.xmleditapp.cmd.diff;

/**
 An edit session: the date it was started and the editor who started it.
*/
public final class EditSession implements Comparable<EditSession>
{
    public EditSession()
    {
        date   = System.currentTimeMillis();
        // Interned so that equals can compare editors with ==.
        editor = RemarkInfo.getCurrentEditorId().intern();
    }

    public EditSession(long date, String editor)
    {
        this.date   = date;
        this.editor = editor.intern();
    }

    /*
     Converts a string produced by the toString method back into
     an EditSession.

     @return an EditSession or null (string is invalid).
    */
    public static EditSession fromString(String str)
    {
        // Expected format is "<date in base 36> <editor>", as written by toString(StringBuilder).
        long date = -1;
        String editor = null;

        int sep = str.indexOf(' ');
        // Requires a nonempty date before the first space and at least one character after it. The
        // editor is everything after that first space, trimmed, so it may contain spaces.
        if (sep > 0 && sep < (str.length()-1))
        {
            editor = str.substring(sep+1).trim();
            if (editor.length() == 0)
                editor = null;

            try
            {
                date = Long.parseLong(str.substring(0, sep).trim(),
                                      Character.MAX_RADIX);
            }
            catch (NumberFormatException e)
            {
            }
        }

        // Unparseable and non-positive dates are both rejected.
        if (date <= 0 || editor == null)
            return null;
        else
            return new EditSession(date, editor);
    }

// -------------------------------------------------------------------------
// All those basic equals stuff
// -------------------------------------------------------------------------

    public int hashCode()
    {
        // Uses the identity hash of the interned editor, which matches the == test in equals.
        // Dates that share their high 32 bits (about 49.7 days of milliseconds) hash apart only
        // through the editor.
        return ((int) (date >>> 32L)) ^ System.identityHashCode(editor);
    }

    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof EditSession))
            return false;
        
        EditSession other = (EditSession) obj;
        return (date == other.date && editor == other.editor);
    }

    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        toString(builder);

        return builder.toString();
    }

    public void toString(StringBuilder builder)
    {
        builder.append(Long.toString(date, Character.MAX_RADIX));
        builder.append(' ');
        builder.append(editor);
    }

// -------------------------------------------------------------------------
// Comparable
// -------------------------------------------------------------------------

    /**
     Sorts EditSessions by ascending date.
    */
    public int compareTo(EditSession other)
    {
        // Equal dates are ordered by editor, so this returns 0 only when equals is true.
        if (date < other.date)
            return -1;
        else if (date > other.date)
            return 1;
        else
            return editor.compareTo(other.editor);
    }

// -------------------------------------------------------------------------
// Variables
// -------------------------------------------------------------------------

    /**
     Specifies the date (when created) of this edit session. Expressed
     in milliseconds since 1970.
    */
    public final long date;

    /**
     The editor who created this edit session. This string is interned,
     which allows comparing editors using <code>==</code>.
    */
    public final String editor;
}
