/*
 * Marks a single text position with a bookmark in the R color that is printed with the document
 * and painted below the text instead of above it.
 */
package com.obdelio.xmleditapp.cmd.diff;

import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.Bookmark;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmledit.view.TextLocationHighlight;

import java.awt.Color;

class DiffTextLocationHighlight
    extends Bookmark implements MarkConstants
{
    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    public static class Settings extends TextLocationHighlight.Settings
    {
        public Settings(Color color)
        {
            this.color = color;
        }
    }

    /**
     * The only settings provided, shared by every instance; its color is fixed when the class
     * loads.
     */
    public static final Settings SETTINGS_R = new Settings(COLOR_R);

    // ---------------------------------------------------------------------
    // DiffTextLocationHighlight
    // ---------------------------------------------------------------------

    public DiffTextLocationHighlight(DocumentView docView,
                                     TextLocation textLocation,
                                     Settings settings)
    {
        super(docView, textLocation, settings, true);
    }

    public boolean isAboveText()
    {
        return false;
    }

    public boolean isPrintable()
    {
        return true;
    }
}
