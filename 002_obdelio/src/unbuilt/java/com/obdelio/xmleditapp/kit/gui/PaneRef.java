/*
 * Refers to a pane by name, with flags for placing it at the bottom and for marking it selected.
 */
package com.obdelio.xmleditapp.kit.gui;

final class PaneRef
{
    // --------------------------------------------------------------------
    // Fields
    // --------------------------------------------------------------------

    public String /* non-empty */ name;

    public boolean atBottom;
    public boolean selected;

    // --------------------------------------------------------------------
    // Public methods
    // --------------------------------------------------------------------

    public boolean equals(Object obj)
    {
        // Equality uses only name, so two references to the same pane with different atBottom or
        // selected flags are equal; name must be non-null on the receiving side.
        if (obj != null && obj instanceof PaneRef)
        {
            PaneRef pane = (PaneRef) obj;
            return this.name.equals(pane.name);
        }
        else
            return false;
    }
}
