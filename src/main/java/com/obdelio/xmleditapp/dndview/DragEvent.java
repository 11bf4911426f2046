/*
 * Reusable "drag" application event whose coordinates can be moved with reset, so one instance
 * serves every mouse press.
 */
package com.obdelio.xmleditapp.dndview;

import com.obdelio.xmledit.gadget.AppEvent;

public final class DragEvent extends AppEvent
{
    public DragEvent(Object source, int x, int y)
    {
        super(source, "drag", x, y);
    }

    public void reset(int x, int y)
    {
        this.x = x;
        this.y = y;
    }
}
