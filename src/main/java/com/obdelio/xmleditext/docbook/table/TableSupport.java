/*
 * Wires table support into a styled view factory. A TableObserver is registered for the
 * table-structure element names, and style specs built from up to two optional color arguments are
 * added as intrinsic styles.
 */
package com.obdelio.xmleditext.docbook.table;

import com.obdelio.xmledit.styledview.CustomViewManager.NamePattern;
import com.obdelio.xmledit.styledview.StyledViewFactory;
import com.obdelio.xmledit.stylesheet.StyleSpecs;
import com.obdelio.xmledit.stylesheet.StyleValue;

import java.awt.Color;

public class TableSupport
{
    public TableSupport(String[] args, StyledViewFactory factory)
    {
        factory.getCustomViewManager().add(
            new TableObserver(factory),
            new NamePattern[] {
                new NamePattern(null, "tgroup"),
                new NamePattern(null, "entrytbl"),
                new NamePattern(null, "thead"),
                new NamePattern(null, "tfoot"),
                new NamePattern(null, "tbody"),
                new NamePattern(null, "row"),
                new NamePattern(null, "entry"),
                new NamePattern(null, "colspec"),
                new NamePattern(null, "spanspec")
            });

        // -------------------------------------------------------------------

        Color caption = null, alternatingRowBgcolor = null;
        // With two arguments, the case falls through so both colors are parsed, and with one only
        // the first is. Any other count, three or more included, leaves both null.
        switch (args.length) {
        case 2:
            alternatingRowBgcolor = StyleValue.parseColor(args[1]);
            /* fall through */
        case 1:
            caption = StyleValue.parseColor(args[0]);
            break;
        }

        factory.addIntrinsicStyleSpecs(createStyleSpecs(factory, caption,
            alternatingRowBgcolor));
    }

    /**
     * This method can be overridden. The constructor passes its first parsed color as borderColor
     * and its second as noBorderColor, and either may be null.
     */
    protected StyleSpecs createStyleSpecs(StyledViewFactory factory,
        Color borderColor, Color noBorderColor)
    {
        return new StyleSpecsImpl(factory, borderColor, noBorderColor);
    }
}
