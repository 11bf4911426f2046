/*
 * List cell renderer that shows a Name formatted through prefixPreferences, set by
 * ParameterEditor.editParameter, and draws every cell in a plain version of the list's font.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.PrefixPreferences;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JList;

///
final
class NameRenderer extends ZebraRenderer
{
    /**
     * While null, values are passed to the superclass unformatted.
     */
    public PrefixPreferences prefixPreferences;

    private Font font;

    ///
    @Override
    public Component
    getListCellRendererComponent(
        JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus)
    {
        // Force display of prefixes or namespace URIs.
        if (value instanceof Name && prefixPreferences != null)
        {
            value = ((Name) value).format(true, prefixPreferences);
        }

        super.getListCellRendererComponent(
            list, value, index, isSelected, cellHasFocus);

        // The plain font is derived once from the first list rendered and reused for every later
        // cell.
        if (font == null)
        {
            font = list.getFont();
            font = new Font(font.getFamily(), Font.PLAIN, font.getSize());
        }
        setFont(font);

        return this;
    }
}
