package com.obdelio.xmleditapp.kit.part.toolbar;

import com.obdelio.guiutil.IconResource;
import com.obdelio.xmleditapp.cmd.edit.ToggleTextStyle.TextStyle;

/**
 * An item of a text style menu: the text style toggled by the item and
 * how the item is displayed.
 */
final class TextStyleItem
{
    /**
     * The text style toggled by this item. Never null once the item is
     * created (an unparsable style is replaced by the "UNKNOWN" style).
     */
    public TextStyle textStyle;

    /**
     * The icon of this item. May be null.
     */
    public IconResource icon;

    /**
     * The label of this item.
     */
    public String label;

    /**
     * The tool tip displayed for this item.
     */
    public String toolTip;
}
