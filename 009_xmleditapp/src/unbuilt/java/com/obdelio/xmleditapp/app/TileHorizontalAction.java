/*
 * Stacks every non-iconified editor top to bottom across the full width of their parent. Each gets
 * an equal share of the parent's height, but never less than 50 pixels.
 */
package com.obdelio.xmleditapp.app;

import java.awt.Dimension;

/// The action that horizontally arranges all visible editors.

public class TileHorizontalAction extends AppAction
{
    /// Constructor.

    public TileHorizontalAction(App app) {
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

        // The size is taken from the first visible editor's parent and reused for every editor, so
        // all of them are laid out in that one parent's space.
        Dimension size = null;

        int height = -1;
        int x = 0;

        for (int i = 0; i < editors.length; ++i) {
            Editor ed = editors[i];
            if (!ed.isIcon()) {
                if (size == null) {
                    size = ed.getParent().getSize();
                    height = size.height / n;

                    if (height < 50) {
                        height = 50;
                    }
                }

                ed.toFront();
                ed.setBounds(0, x, size.width, height);

                // The offset stops advancing once the next slot would reach the bottom. With a
                // 300-pixel parent and 10 editors, each is 50 high at 0, 50 and so on up to 250,
                // and editors six to ten all sit at 250.
                if (x + height < size.height) {
                    x += height;
                }
            }
        }
    }

    /// Implements AppAction.updateEnabled.

    public void updateEnabled() {
        setEnabled(app.hasVisibleEditors());
    }
}
