/*
 * Draws the text cursor of a document view. relayout maps the text location to bounds: one
 * character wide in overwrite mode, a thin vertical segment in insert mode, or a small triangle at
 * the top-left of the node's visible area when the location itself has no height. paint fills that
 * shape. When blinkDelay is positive, a Swing timer calls actionPerformed on each tick, which
 * alternates two colors and draws straight onto the view's graphics. relayout must run before
 * paint or a tick so that bounds, hiddenLocation and the triangle arrays are set, and dispose
 * stops the timer.
 */
package com.obdelio.xmledit.view;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/**
 * The ``input caret''; more exactly the visual appearance of a text cursor.
 */
public final class Caret extends TextLocationHighlight
    implements ActionListener
{
    /**
     * Caret settings.
     */
    public static class Settings extends TextLocationHighlight.Settings
    {
        /**
         * The delay in millis between blink transitions.
         * Defaults to <code>500</code>.
         */
        public int blinkDelay;

        /**
         * The blinking color. Defaults to <code>Color.black</code>.
         */
        public Color blinkColor;

        /**
         * Replaces the inherited color with red, so by default the caret alternates between red
         * and black.
         */
        public Settings()
        {
            color = Color.red;
            blinkDelay = 500;
            blinkColor = Color.black;
        }
    }

    /**
     * True when the last relayout found a zero-height location; paint and blink ticks then fill
     * the triangle instead of bounds.
     */
    protected boolean hiddenLocation;
    /**
     * Cached by relayout so that paint knows to draw only the left edge of the character cell.
     */
    protected boolean overwriteMode;

    /**
     * Reused on every relayout to receive the rectangles of the overwritten character.
     */
    protected RectangleListImpl rectList;
    protected int[] triangleX = new int[3];
    protected int[] triangleY = new int[3];

    protected Timer blinkTimer;
    /**
     * Current blink phase, compared by reference against settings.blinkColor on each tick.
     */
    protected Color blinkColor;

    public Caret(DocumentView docView, TextLocation textLocation,
        Caret.Settings settings)
    {
        super(docView, textLocation, settings);

        rectList = new RectangleListImpl();

        // A delay of zero or less leaves blinkTimer null, so the caret never blinks.
        if (settings.blinkDelay > 0) {
            blinkTimer = new Timer(settings.blinkDelay, this);
            // Coalescing merges queued ticks, so a busy event thread draws one transition instead
            // of a burst.
            blinkTimer.setCoalesce(true);

            blinkColor = settings.blinkColor;
            blinkTimer.start();
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        // A height of zero or less means relayout found nothing to draw.
        if (bounds.height <= 0) {
            return; /* Safety check. */
        }

        if (!docView.hasFocus()) {
            return;
        }

        Caret.Settings settings = (Caret.Settings) this.settings;

        if (!docView.isShowingMarks()) {
            /* Nothing to repaint. */
            return;
        }

        Graphics g = docView.getGraphics();
        if (g != null) {
            try {
                boolean visibleTransition = false;
                // blinkColor starts equal to settings.blinkColor, so the first tick switches to
                // settings.color and repaints the area normally; the next tick fills the area with
                // blinkColor, and so on.
                if (blinkColor == settings.blinkColor) {
                    blinkColor = settings.color;
                } else {
                    blinkColor = settings.blinkColor;
                    visibleTransition = true;
                }

                g.setColor(blinkColor);
                if (hiddenLocation) {
                    g.fillPolygon(triangleX, triangleY, 3);
                } else if (visibleTransition) {
                    // Fills all of bounds, which in overwrite mode covers the whole character, not
                    // just the line that paint draws.
                    g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
                } else {
                    docView.repaint(bounds.x, bounds.y, bounds.width,
                        bounds.height, false);
                }
            } finally {
                g.dispose();
            }
        }
    }

    public Rectangle relayout()
    {
        overwriteMode = docView.getOverwriteMode();

        if (overwriteMode) {
            TextNode textNode = textLocation.getTextNode();
            int offset = textLocation.getOffset();
            // In overwrite mode the caret covers [offset, offset+1], clamped to the text length;
            // at the end of the text offset equals end, and a zero-width location is used.
            int end = offset+1;
            int textLength = textNode.getTextLength();
            if (end > textLength) {
                end = textLength;
            }
            
            if (offset == end) {
                docView.modelToView(textNode, offset, bounds);
            } else {
                docView.modelToView(textNode, offset, textNode, end, rectList);
                // One character should map to one rectangle; any other count falls back to the
                // zero-width location.
                if (rectList.size == 1) {
                    Rectangle r = rectList.list[0];
                    bounds.x = r.x;
                    bounds.y = r.y;
                    bounds.width = r.width;
                    bounds.height = r.height;
                } else {
                    /* Should not happen. */
                    docView.modelToView(textNode, offset, bounds);
                }
            }
        } else {
            docView.modelToView(textLocation.getTextNode(),
                textLocation.getOffset(), bounds);
        }

        if (bounds.height > 0) {
            hiddenLocation = false;

            if (bounds.width <= 0) {
                // Transform the "empty rectangle" into a:
                // * "visible vertical segment" when in overwrite mode,
                // * vertical segment centered on bounds.x when in insert mode.

                if (!overwriteMode && bounds.x > 0) {
                    bounds.width = AWTUtil.px(2);
                    // Shifts left by the extra width, so the LINE_THICKNESS-wide line that paint
                    // keeps at the right end starts at the original x.
                    bounds.x -= bounds.width-LINE_THICKNESS;
                } else {
                    bounds.width = LINE_THICKNESS;
                }
            }
        } else {
            /* The text location is hidden. */
            hiddenLocation = true;

            Rectangle b =
                docView.modelToVisibleView(textLocation.getTextNode());
            // When b is null, bounds keep the zero height from modelToView, so nothing is drawn.
            if (b != null) {
                // Draw a little triangle at the top-left corner of b.

                bounds.x = b.x;
                bounds.y = b.y;
                int side = AWTUtil.px(6);
                // The triangle spans side+1 pixels, from b.x through b.x+side inclusive.
                bounds.width = bounds.height = side+1;

                triangleX[0] = b.x;
                triangleY[0] = b.y;
                triangleX[1] = b.x+side;
                triangleY[1] = b.y;
                triangleX[2] = b.x;
                triangleY[2] = b.y+side;
            }
        }

        // Returns the bounds field itself, so later relayouts change what callers hold.
        return bounds;
    }

    public void paint(Graphics g)
    {
        if (bounds.height <= 0 || !docView.isShowingMarks()) {
            return;
        }

        g.setColor(settings.color);
        if (hiddenLocation) {
            g.fillPolygon(triangleX, triangleY, 3);
        } else {
            int 
                x = bounds.x,
                y = bounds.y,
                w = bounds.width,
                h = bounds.height;

            if (overwriteMode) {
                // Overwrite mode draws only the left edge of the cell; the full cell shows only
                // during a blink.
                w = LINE_THICKNESS;
            } else {
                // Squeeze the bounds.width. Horizontally move bounds.x to
                // compensate for "width-squeeze".
                if (w > LINE_THICKNESS) {
                    // Moves x to the right end, undoing the left shift that relayout applied.
                    x += w-LINE_THICKNESS;
                    w = LINE_THICKNESS;
                }
            }

            // x,y refer to the top-left corner of the vertical line.

            g.fillRect(x, y, w, h);
        }
    }

    public void dispose()
    {
        if (blinkTimer != null) {
            // Stops further ticks from drawing for a disposed caret.
            blinkTimer.stop();
        }

        super.dispose();
    }
}
