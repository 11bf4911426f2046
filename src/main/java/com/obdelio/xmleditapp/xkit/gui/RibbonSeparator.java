/*
 * A separator item that prints `line=false` only when the line is turned off, because true is the
 * default.
 */
package com.obdelio.xmleditapp.xkit.gui;

import java.io.PrintWriter;

final class RibbonSeparator extends RibbonItem
{
    public final boolean line; // default=true

    public RibbonSeparator(boolean line)
    {
        super(Type.SEPARATOR, null);
        this.line = line;
    }

    protected void list(int level, PrintWriter out)
    {
        nesting(level, out);
        out.print("separator");
        if (!line) {
            out.print(" line=false");
        }
        out.println();
    }
}
