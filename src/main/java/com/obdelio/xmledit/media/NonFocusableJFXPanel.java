package com.obdelio.xmledit.media;

import javafx.embed.swing.JFXPanel;

/**
 * A JFXPanel which never takes the keyboard focus, so that the focus (and
 * the caret) stays in the document view containing it. The JavaFX scene
 * is operated using the mouse.
 *
 * @exclude
 */
public class NonFocusableJFXPanel extends JFXPanel
{
    public NonFocusableJFXPanel()
    {
        // Set in the constructor so the panel is already non-focusable the first time it is shown.
        setFocusable(false);
    }
}
