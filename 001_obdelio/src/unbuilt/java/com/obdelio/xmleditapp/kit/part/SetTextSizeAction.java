/*
 * Changes the active editor's text size by one step or back to normal, depending on the SMALLER,
 * NORMAL or LARGER value stored through setTextSize() before doIt() runs.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.Editor;

/**
 * The Set Text Size (smaller, normal, larger) action.
 */
public final class SetTextSizeAction extends AppAction {
    public static final int SMALLER = -1;
    public static final int NORMAL = 0;
    public static final int LARGER = 1;

    /**
     * Starts at 0, which equals NORMAL, until setTextSize() is called.
     */
    private int textSize;

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    public void doIt() {
        Editor editor = app.checkActiveEditor();
        // Does nothing when there is no active editor.
        if (editor == null) {
            return;
        }

        editor.setTextSize(textSize, 2);
    }

    @Override
    public void updateEnabled() {
        setEnabled(app.checkActiveEditor() != null);
    }
}

// end of file
