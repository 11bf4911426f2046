/*
 * Immutable pair of a tab index and an atStart flag.
 */
package com.obdelio.xmleditapp.app;

public final class TabPosition {
    public final int index;
    public final boolean atStart;

    public TabPosition(int index, boolean atStart) {
        this.index = index;
        this.atStart = atStart;
    }
}
