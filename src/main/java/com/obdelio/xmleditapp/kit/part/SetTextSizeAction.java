/*
 * Applies the stored textSize to the active editor, passing 2 along with it, and is enabled only
 * while an editor is active. SMALLER, NORMAL and LARGER supply -1, 0 and 1 as values for
 * setTextSize; until it is called, textSize is 0, equal to NORMAL.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;

public final class SetTextSizeAction extends AppAction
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
        Editor editor = app.checkActiveEditor();
        if (editor != null) {
            editor.setTextSize(textSize, 2);
        }
    }

    public void updateEnabled()
    {
        setEnabled(app.checkActiveEditor() != null);
    }
}
