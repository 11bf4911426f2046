/*
 * Paints a TabbedSplitPane that has no tabs and is at least 50 pixels each way as a bordered empty
 * area, with the stamp text drawn at -45 degrees across its center, scaled to fit. Any other pane
 * paints as usual. Font metrics and fit factors are computed on the first stamp paint and cached
 * in fields.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.TabbedSplitPane;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;

// A TabbedSplitPane that shows a diagonal "stamp" when it has no tabs.
final class StampedTabbedSplitPane extends TabbedSplitPane 
{
    ////////////////////////////////////////////////////////////////////////
    // Variables.
    ////////////////////////////////////////////////////////////////////////

    private final String stamp;

    private Color labelColor;
    private Font labelFont;
    private int labelW;
    private int labelAscent;
    private int labelH;
    private double factor1;
    private double factor2;

    ////////////////////////////////////////////////////////////////////////
    // Constructor and methods.
    ////////////////////////////////////////////////////////////////////////

    public StampedTabbedSplitPane(String stamp)
    {
	this.stamp = stamp;
    }

    // ---

    protected void doPaintComponent(Graphics graphics)
    {
	int w, h;

	if (tabs.length <= 0 && // no tab
	    (w = getWidth()) >= 50 && (h = getHeight()) >= 50) {

	    paintStamp((Graphics2D) graphics, w, h);
	} else {
	    // Pane hosts tabs or is too small for the stamp.
	    super.doPaintComponent(graphics);
	}
    }

    // ---

    private void paintStamp(Graphics2D g, int w, int h)
    {
	if (labelColor == null) {
	    labelColor = AWTUtil.toBorderColor(getBackground());
	    labelFont = new Font("Serif", Font.BOLD, 16);

	    FontMetrics fontMetrics = g.getFontMetrics(labelFont);
	    labelW = fontMetrics.stringWidth(stamp);
	    labelAscent = fontMetrics.getAscent();
	    labelH = labelAscent + fontMetrics.getDescent();

	    final double phi = - Math.PI / 4;

	    final double ratio = labelW / (double) labelH;
	    // For a label L wide and L/ratio high rotated by phi, L*factor2 is its projected width and
	    // -L*factor1 its projected height. With ratio 4, factor2 is about 0.884 and factor1 about
	    // -0.884.
	    factor1 = Math.sin(phi) - Math.cos(phi) / ratio;
	    factor2 = Math.cos(phi) - Math.sin(phi) / ratio;
	}

	// ---

	AWTUtil.setTextAntialiasing(g);

	g.setColor(labelColor);
	g.drawRect(0, 0, w-1, h-1);

	// ---

	g.translate(w / 2.0, h / 2.0);
	g.rotate(-Math.PI / 4);

	// ---

	double s1 = -h / factor1;	
	double s2 = w / factor2;
	// Uses the smaller scale so the rotated label fits both ways. For example, w=400, h=200,
	// labelW=100 and ratio 4 give s1≈226 and s2≈452, so s≈2.26.
	final double s = Math.min(s1 / labelW, s2 / labelW);
	g.scale(s, s);

	// ---

	g.translate(-labelW / 2.0, -labelH / 2.0);

	g.setColor(labelColor);
	g.setFont(labelFont);
	g.drawString(stamp, 0, labelAscent);
    }
}
