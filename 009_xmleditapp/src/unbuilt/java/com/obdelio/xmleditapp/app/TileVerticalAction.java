/*
 * Places every non-iconified editor side by side, left to right. Each is as tall as their shared
 * parent and takes an equal share of its width, at least 50 pixels.
 */
package com.obdelio.xmleditapp.app;

import java.awt.Dimension;

/// The action that vertically arranges all visible editors.

public class TileVerticalAction extends AppAction
{
    /// Constructor.

    public TileVerticalAction(App app) {
        super(app);
    }

    /// Implements AppAction.doIt.

    public void doIt() {
        Editor[] editors = app.getEditors();

        int n = 0;

        for (int i = 0; i < editors.length; ++i) {
            Editor ed = editors[i];
            if (!ed.isIcon()) {
                ++n;
            }
        }

        if (n == 0) {
            return;
        }

        Dimension size = null;

        int width = -1;
        int x = 0;

        for (int i = 0; i < editors.length; ++i) {
            Editor ed = editors[i];
            if (!ed.isIcon()) {
                if (size == null) {
                    size = ed.getParent().getSize();
                    // Example: a 900-pixel-wide parent with 3 visible editors gives each 300, at x
                    // 0, 300 and 600.
                    width = size.width / n;

                    if (width < 50) {
                        width = 50;
                    }
                }

                ed.toFront();
                ed.setBounds(x, 0, width, size.height);

                // Once the next column would reach the right edge, x stops advancing, so any
                // remaining editors overlap at the last position.
                if (x + width < size.width) {
                    x += width;
                }
            }
        }
    }

    /// Implements AppAction.updateEnabled.

    public void updateEnabled() {
        setEnabled(app.hasVisibleEditors());
    }
}
