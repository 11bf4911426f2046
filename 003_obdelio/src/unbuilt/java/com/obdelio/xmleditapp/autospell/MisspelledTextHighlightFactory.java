/*
 * Registers itself with BasicHighlightFactory as the delegate for the two misspelled mark names,
 * then turns each complete pair of marks into one MisspelledTextHighlight. Only the end mark
 * produces a highlight, by finding the start mark with the same suffix in the same mark manager. A
 * static flag makes registration happen once, however often it is requested.
 */
package com.obdelio.xmleditapp.autospell;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.HighlightFactory;
import com.obdelio.xmledit.view.TextHighlight;

import java.awt.Color;

// Creates a misspelled text highlight for each pair of marks
// "misspelled.<suffix>" (start) and "misspelled2.<suffix>" (end).

public final class MisspelledTextHighlightFactory extends HighlightFactory
    implements Constants
{
    /**
     * Static, so it is shared by every instance and guards registration across all of them.
     */
    private static boolean registeredAsDelegate;

    private TextHighlight.Settings settings = new TextHighlight.Settings();

    public static void registerAsDelegate()
    {
        if (!registeredAsDelegate) {
            registeredAsDelegate = true;

            String names[] = new String[2];
            names[0] = MARK_NAME;
            names[1] = MARK2_NAME;

            // Registers by class name; the Class is looked up through classForName only on the
            // first use and then cached in factoryClass.
            BasicHighlightFactory.registerDelegate(names, 
                          (factoryClass == null ? (factoryClass =
                                                    classForName("com.obdelio.xmleditapp.autospell.MisspelledTextHighlightFactory")) :
                           factoryClass).getName());
        }
    }

    public MisspelledTextHighlightFactory(DocumentView docView)
    {
        super(docView);

        // Every highlight made by this factory shares this one Settings object, with red as its
        // color.
        settings.color = Color.red;
    }

    public Highlight createHighlight(Mark mark)
    {
        // Assumes mark ids are Strings; any other id makes this cast throw.
        String markName = (String) mark.getId();

        if (markName.startsWith(MARK2_PREFIX)) {
            // Keeps the leading '.'.
            String markName2 = markName.substring(MARK2_NAME_LENGTH);

            // Example: "misspelled2.7" minus its first 11 characters is ".7", and rebuilding with
            // MARK_NAME gives "misspelled.7".
            StringBuffer buf = new StringBuffer(MARK_NAME);
            buf.append(markName2);

            // markName1, the other half of this highlight pair.
            markName = buf.toString();

            // The start mark is looked up in the same manager as the end mark, so pairs never
            // cross documents.
            Mark mark1 = mark.getManager().get(markName);
            if (mark1 == null) {
                // Should never happen, but it won't hurt to get prepared.
                return null;
            } else {
                // The highlight runs from the start mark to this end mark; both are assumed to be
                // TextLocations.
                return new MisspelledTextHighlight(docView, 
                                                   (TextLocation) mark1, 
                                                   (TextLocation) mark,
                                                   settings);
            }
        } else {
            // A first mark of a pair. Its highlight is created together
            // with the second mark.

            return null;
        }
    }

    // ---------------------------------------------------------------------
    // Startup
    // ---------------------------------------------------------------------

    private static Class factoryClass;

    /**
     * Converts ClassNotFoundException into NoClassDefFoundError, an unchecked Error, so callers
     * need no checked handling.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException woops) {
            throw new NoClassDefFoundError(woops.getMessage()); // fatal error
        }
    }
}
