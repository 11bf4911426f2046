/*
 * Immutable value holding a tab index and a flag telling whether the position is at that tab's
 * start.
 */
package com.obdelio.xmleditapp.xkit;

public final class TabPosition
{
    public final int index;
    public final boolean atStart;    // false means: at end

    public TabPosition(int index, boolean atStart)
    {
        this.index = index;
        this.atStart = atStart;
    }
}
