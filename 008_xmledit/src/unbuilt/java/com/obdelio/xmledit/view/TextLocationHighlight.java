/*
 * Draws a caret above the text at one location. relayout sets bounds to a one-pixel line where the
 * location has a visible position, or else to a small triangle at the top-left of the node's
 * visible area. paint and the blink tick tell the two apart by bounds.width. When blinkDelay is
 * positive, a Swing timer redraws the caret on the view in alternating colors until dispose stops
 * it.
 */
package com.obdelio.xmledit.view;

import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.TextLocation;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

public class TextLocationHighlight implements Highlight, ActionListener
{
    public static class Settings extends HighlightSettings
    {
	/**
	 * Milliseconds between blink ticks; zero or less, as by default, means no timer is created.
	 */
	public int blinkDelay;
	public Color blinkColor;
        /**
         * When true, ticks draw nothing unless the view is editable and has focus.
         */
        public boolean blinkWhenEditable;

	public Settings()
	{
	    color = Color.black;
            blinkDelay = -1;
            blinkColor = Color.black;
            blinkWhenEditable = false;
	}
    }

    private DocumentView docView;
    private TextLocation textLocation;
    private Settings settings;

    public TextLocationHighlight(DocumentView docView,
                                 TextLocation textLocation,
                                 Settings settings)
    {
        this.docView = docView;
        this.textLocation = textLocation;
        this.settings = settings;

        // blinkColor starts equal to settings.blinkColor, so the first tick draws settings.color.
        if (settings.blinkDelay > 0) {
            blinkTimer = new Timer(settings.blinkDelay, this);
            // Coalescing merges ticks that queue up while the event thread is busy into one.
            blinkTimer.setCoalesce(true);
            this.blinkColor = settings.blinkColor;
            blinkTimer.start();
        }
    }

    public DocumentView getDocumentView()
    {
        return docView;
    }

    public TextLocation getTextLocation()
    {
        return textLocation;
    }

    public Settings getSettings()
    {
        return settings;
    }

    public boolean isAboveText()
    {
        return true;
    }

    public Mark getMark()
    {
        return textLocation;
    }

    public Mark getMark2()
    {
        return null;
    }

    public Rectangle getBounds()
    {
        return bounds;
    }

    public Rectangle relayout()
    {
        docView.modelToView(textLocation.getTextNode(),
                            textLocation.getOffset(), bounds);

	if (bounds.height > 0) {
            bounds.width = 1;
	} else {
            // When the location has no visible position, the caret falls back to a 7x7 box at the
            // node's visible bounds, holding a right triangle with 6-pixel legs. If the node has
            // no visible bounds either, bounds keep what modelToView set.
            Rectangle visibleTextBounds =
                docView.modelToVisibleView(textLocation.getTextNode());
            if (visibleTextBounds != null) {
                bounds.x = visibleTextBounds.x;
                bounds.y = visibleTextBounds.y;
                bounds.width = 7;
                bounds.height= 7;

                triangleX[0] = visibleTextBounds.x;
                triangleY[0] = visibleTextBounds.y;
                triangleX[1] = visibleTextBounds.x + 6;
                triangleY[1] = visibleTextBounds.y;
                triangleX[2] = visibleTextBounds.x;
                triangleY[2] = visibleTextBounds.y+ 6;
            }
	}

        return bounds;
    }

    public void paint(Graphics g)
    {
        if (bounds.height > 0) {
            g.setColor(settings.color);

            if (bounds.width > 1) {
                g.fillPolygon(triangleX, triangleY, 3);
            } else {
                g.drawLine(bounds.x, bounds.y, bounds.x,
                           bounds.y + bounds.height - 1);
            }
        }
    }

    public void actionPerformed(ActionEvent event)
    {
        // Nothing is drawn while relayout has found no visible caret.
        if (bounds.height <= 0) {
            return;
	}

        if (settings.blinkWhenEditable &&
            (!docView.isEditable() || !docView.hasFocus())) {
            return;
        }

        // Draws straight onto the view between regular repaints; the Graphics is disposed in
        // finally even if drawing fails.
        Graphics g = docView.getGraphics();
        if (g != null) {
            try {
                // The colors are compared by reference and toggled. Example: with color black and
                // blinkColor white, successive ticks draw black, white, black.
                if (blinkColor == settings.blinkColor) {
                    blinkColor = settings.color;
                } else {
                    blinkColor = settings.blinkColor;
                }

                g.setColor(blinkColor);

                if (bounds.width > 1) {
                    g.fillPolygon(triangleX, triangleY, 3);
                } else {
                    g.drawLine(bounds.x, bounds.y, bounds.x,
                               bounds.y + bounds.height - 1);
                }
            } finally {
                g.dispose();
            }
        }
    }

    /**
     * Stops the timer so no further ticks draw on the view.
     */
    public void dispose()
    {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    // Privates.

    private Rectangle bounds = new Rectangle();
    private int triangleX[] = new int[3];
    private int triangleY[] = new int[3];

    private Timer blinkTimer = null;
    private Color blinkColor = null;
}
