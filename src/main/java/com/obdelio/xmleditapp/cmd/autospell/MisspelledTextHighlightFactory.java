/*
 * Creates highlights for misspelled-word marks. A highlight spans a start mark named with
 * MARK_NAME and an end mark named with MARK2_PREFIX that share a suffix. Only the end mark
 * produces a highlight, running from its start mark to itself, so each word is drawn once.
 * registerAsDelegate hands both mark names to BasicHighlightFactory by class name, at most once.
 */
package com.obdelio.xmleditapp.cmd.autospell;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.BasicHighlightFactory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.Highlight;
import com.obdelio.xmledit.view.HighlightFactory;

public final class MisspelledTextHighlightFactory extends HighlightFactory
{
    public MisspelledTextHighlightFactory(DocumentView docView)
    {
        super(docView);
    }

    private MisspelledTextHighlight.Settings settings;
    
    {
        settings = new MisspelledTextHighlight.Settings();
    }

    public Highlight createHighlight(Mark mark)
    {
        String id = (String) mark.getId();
        String suffix;

        if (id.startsWith(Constants.MARK2_PREFIX)) {
            // The suffix keeps its leading dot: id misspelled2.7 gives .7, so the start mark
            // looked up is misspelled.7; null is returned if that mark is absent.
            suffix = id.substring(Constants.MARK2_NAME_LENGTH);
            Mark start = mark.getManager().get(Constants.MARK_NAME + suffix);
            if (start == null)
                return null;

            return new MisspelledTextHighlight(docView, (TextLocation) start, 
                                               (TextLocation) mark, settings);
        } else {
            return null;
        }
    }

    //------------------------------------------------------------------------
    // Registration
    //------------------------------------------------------------------------

    private static boolean registeredAsDelegate;

    public static void registerAsDelegate()
    {
        if (!registeredAsDelegate) {
            registeredAsDelegate = true;

            BasicHighlightFactory.registerDelegate(
                new String[] {Constants.MARK_NAME, Constants.MARK2_NAME},
                MisspelledTextHighlightFactory.class.getName());
        }
    }
}
