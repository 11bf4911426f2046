/*
 * Stores a text size value and passes it, along with the constant 2, to the active editor when
 * run; the action is enabled only while an editor is active.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;

public class SetTextSizeAction extends AppAction
{
    public static final int SMALLER = -1;
    public static final int NORMAL = 0;
    public static final int LARGER = 1;

    private int textSize;

    public SetTextSizeAction()
    {}

    public void setTextSize(int textSize)
    {
        this.textSize = textSize;
    }

    public int getTextSize()
    {
        return textSize;
    }

    public void doIt()
    {
        Editor editor = app.getActiveEditor();
        if (editor != null) {
            // Does nothing when no editor is active. textSize is passed exactly as set, with no
            // range check here.
            editor.setTextSize(textSize, 2);
        }
    }

    public void updateEnabled()
    {
        setEnabled(app.getActiveEditor() != null);
    }
}
