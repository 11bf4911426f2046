/*
 * Marks a single text location as a bookmark in the color held by its Settings; SETTINGS_R
 * supplies the light gray COLOR_R.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.Bookmark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextLocationHighlight;

import java.awt.Color;

class DiffTextLocationHighlight extends Bookmark implements MarkConstants
{
    public static class Settings extends TextLocationHighlight.Settings
    {
        public Settings(Color color)
        {
            this.color = color;
        }
    }

    public DiffTextLocationHighlight(DocumentView docView, TextLocation location,
                                     Settings settings)
    {
        super(docView, location, settings, true);
    }

    /**
     * Returning false reports that this highlight is not drawn above the text.
     */
    public boolean isAboveText()
    {
        return false;
    }

// -------------------------------------------------------------------------
// Constants
// -------------------------------------------------------------------------

    static public final Settings SETTINGS_R =
        new Settings(COLOR_R);
}
