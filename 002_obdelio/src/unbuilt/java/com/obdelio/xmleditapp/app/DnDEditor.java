/*
 * Editor whose styled pane is a drag-and-drop document pane that makes its editor the
 * application's active editor on a mouse press.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmleditapp.dndview.DnDDocumentPane;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

public class DnDEditor extends Editor
{
    public DnDEditor(Application app)
    {
        super(app);
    }

    protected StyledDocumentPane createStyledDocumentPane()
    {
        return new DnDDocumentPane()
        {
            protected void processEvent(AWTEvent e)
            {
                // Switching before super.processEvent lets the press's own handling run with this
                // editor already active.
                if (e.getID() == MouseEvent.MOUSE_PRESSED &&
                    app.getActiveEditor() != DnDEditor.this)
                {
                    ((Application) app).changeActiveEditor(DnDEditor.this);
                }

                super.processEvent(e);
            }
        };
    }
}
