/*
 * Static helpers for measuring and drawing text that may contain tab, carriage-return, no-break
 * space and the three invisible math operators U+2061 to U+2063. The shared printGraphics field
 * switches both metrics and drawing: while it is set, metrics come from the printer and drawChars
 * leaves blank space instead of drawing markers. charsWidth and drawChars split text the same way,
 * handling runs of ordinary characters in one metrics or drawing call and giving each special
 * character a fixed width. Text rendering hints are worked out once, when the class is loaded.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.print.PrinterGraphics;
import java.util.Map;

import javax.swing.JLabel;

/**
   Utility for painting on the appropriate Graphics object and special 
   characters.
*/
public final class PaintUtil
{
    // Never instantiated.
    private PaintUtil() {}
    
    /**
       Sets the graphics used while printing (null when not printing).
    */
    public static void setPrintGraphics(Graphics g)
    {
	// While this is non-null, getFontMetrics measures with it and drawChars draws no markers for
	// special characters.
	printGraphics = g;
    }
    
    public static Graphics getPrintGraphics()
    {
	return printGraphics;
    }
    
    /**
       Gets metrics for specified font. If printing, the print-FontMetrics
       for specified font is returned instead of the panel-FontMetrics.
    */
    public static FontMetrics getFontMetrics(Font f, Component component)
    {
	// Printing takes priority, so the component argument is ignored whenever a print Graphics is
	// set.
	if (printGraphics == null) {
	    if (component == null) {
		// One JLabel is created lazily and reused by every call that passes a null component.
		if (anyComponent == null) {
		    anyComponent = new JLabel();
		}
		component = anyComponent;
	    }

	    return component.getFontMetrics(f);
	} else {
	    return printGraphics.getFontMetrics(f);
	}
    }
    
    /**
       Tests whether text rendering hints should be configured and, if so,
       initializes the hints to be used.
    */
    private static final boolean needToConfigureTextRendering()
    {
	// With the flag off, the two hint fields are never assigned, and configureTextRendering never
	// reads them because CONFIGURE_TEXT_RENDERING is then false.
	if (!AWTUtil.SET_TEXT_ANTIALIASING) {
	    return false;
	}

	TEXT_ANTIALIAS_FLAG = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
	FRACTIONALMETRICS_FLAG = RenderingHints.VALUE_FRACTIONALMETRICS_OFF;

	Toolkit toolkit = Toolkit.getDefaultToolkit();
	// A desktop antialiasing hint other than OFF, such as an LCD subpixel value, replaces the
	// default ON; a missing map, a missing hint or OFF keeps ON.
	Map rh = (Map) toolkit.
	    getDesktopProperty("awt.font.desktophints");
	if (rh != null) {  
	    Object hint = rh.get(RenderingHints.KEY_TEXT_ANTIALIASING);

	    if (hint != null && hint != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF)
	    {
		TEXT_ANTIALIAS_FLAG = hint;
	    }
	}

	return true;
    }
    
    /**
     * Evaluated once during class initialization; the same call fills TEXT_ANTIALIAS_FLAG and
     * FRACTIONALMETRICS_FLAG.
     */
    private static final boolean CONFIGURE_TEXT_RENDERING =
	needToConfigureTextRendering();
    
    public static final void configureTextRendering(Graphics g)
    {
	// Printer graphics get no hints; any other Graphics passed here must be a Graphics2D, or the
	// cast throws ClassCastException.
	if (CONFIGURE_TEXT_RENDERING && !(g instanceof PrinterGraphics)) {
	    Graphics2D g2 = (Graphics2D) g;

	    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		TEXT_ANTIALIAS_FLAG);
	    g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
		FRACTIONALMETRICS_FLAG);
	}
    }
    
    /**
       Char-Width + knowledge of special chars.
    */
    public static final int charWidth(FontMetrics fm, char ch)
    {
	// Gives each special character the same width that charsWidth and drawChars use, so one
	// character measures the same either way.
	switch (ch) {
	case '\r':
	case '\t':
	    return fm.charWidth('x');

	case '\u2061':	
	case '\u2062':
	case '\u2063':
	    // Invisible characters.
	    return Math.max(3, fm.charWidth('.'));

	case '\u00a0':
	    // Non-Breaking Space.
	    return fm.charWidth(' ');

	default:
	    return fm.charWidth(ch);
	}
    }
    
    public static final int charsWidth(FontMetrics fm, 
	char[] data, int off, int len)
    {
	// Each of these starts at -1 and is looked up at most once per call, at the first character
	// that needs it.
	int tabWidth = -1;
	int whitespaceWidth = -1;
	int invisibleWidth = -1;
    
	int width = 0;
	int begin = off;
	int count = 0;
	int end = off + len;

	// Ordinary characters build a run from begin of length count; each special character flushes
	// the run with one charsWidth call and adds its own width. Example "ab\tc": width("ab") +
	// width('x') + width("c").
	for (int i = off; i < end; ++i) {
	    char ch = data[i];
	    boolean visible;

	    switch (ch) {
	    case '\r':
	    case '\t':
	    case '\u2061':
	    case '\u2062':
	    case '\u2063':
	    case '\u00a0':
		// Non-Breaking Space.
		visible = true;
		break;
		
	    default:
		visible = false;
		break;
	    }
	    
	    if (visible) {
		if (count > 0) {
		    width += fm.charsWidth(data, begin, count);
		}
		
		switch (ch) {
		case '\u00a0':
		    // Non-Breaking Space.
		    if (whitespaceWidth < 0) {
			whitespaceWidth = fm.charWidth(' ');
		    }
		    width += whitespaceWidth;
		    break;

		case '\u2061':
		case '\u2062':
		case '\u2063':
		    // Invisible characters.
		    if (invisibleWidth < 0) {
			// Never less than 3 pixels: a '.' 2 pixels wide gives 3, one 4 pixels wide gives 4.
			invisibleWidth = Math.max(3, fm.charWidth('.'));
		    }
		    width += invisibleWidth;
		    break;

		case '\r':
		case '\t':
		default:		    
		    if (tabWidth < 0) {
			tabWidth = fm.charWidth('x');
		    }
		    width += tabWidth;
		    break;
		}

		begin = i+1;
		count = 0;
	    } else {
		++count;
	    }
	}
	
	// Flushes the last run; when len is 0 the loop does nothing and 0 is returned.
	if (count > 0) {
	    width += fm.charsWidth(data, begin, count);
	}

	return width;
    }
    
    public static final void drawChars(Graphics g, FontMetrics fm, 
	char[] data, int off, int len, int x, int y)
    {
	int tabWidth = -1;
	int whitespaceWidth = -1;
	int invisibleWidth = -1;

	int ascent = -1;
	int descent = -1;
	boolean printing = false;      

	int begin = off;
	int count = 0;
	int end = off + len;

	// Same split as charsWidth, and x advances by the same widths, so drawn text lines up with
	// measured text.
	for (int i = off; i < end; ++i) {
	    char ch = data[i];
	    boolean visible;

	    switch (ch) {
	    case '\r':
	    case '\t':
	    case '\u2061':
	    case '\u2062':
	    case '\u2063':
	    case '\u00a0':
		// Non-Breaking Space.
		visible = true;
		break;

	    default:
		visible = false;
		break;
	    }

	    if (visible) {
		if (count > 0) {
		    g.drawChars(data, begin, count, x, y);
		    x += fm.charsWidth(data, begin, count);
		}

		// Ascent, descent and the printing state are read only once, at the first special
		// character; plain text never queries them.
		if (ascent < 0) {
		    ascent = fm.getAscent();
		    descent = fm.getDescent();
		    printing = printGraphics != null;
		}

		switch (ch) {
		case '\u00a0':
		    // Non-Breaking Space.
		    if (whitespaceWidth < 0) {
			whitespaceWidth = fm.charWidth(' ');
		    }

		    if (!printing) {
			int xx = x + whitespaceWidth/2;
			// Vertical centre of the marker: with ascent 12 and descent 4 it lies at y - 4, above
			// the baseline.
			int yy = y + (descent - ascent)/2;
			g.drawLine(xx, yy, xx, yy);
		    }

		    x += whitespaceWidth;
		    break;

		case '\u2061':
		    // "Function Application".
		    if (invisibleWidth < 0) {
			invisibleWidth = Math.max(3, fm.charWidth('.'));
		    }

		    if (!printing) {
			int xx = x + invisibleWidth/2;
			int yy = y + (descent - ascent)/2;
			g.drawLine(xx-1, yy, xx-1, yy+1);
			g.drawLine(xx-1, yy+1, xx+1, yy+1);
			g.drawLine(xx+1, yy, xx+1, yy+1);
		    }

		    x += invisibleWidth;
		    break;

		case '\u2062':
		    // "Invisible Times".
		    if (invisibleWidth < 0) {
			invisibleWidth = Math.max(3, fm.charWidth('.'));
		    }

		    if (!printing) {
			int xx = x + invisibleWidth/2;
			int yy = y + (descent - ascent)/2;
			g.drawLine(xx-1, yy-1, xx+1, yy+1);
			g.drawLine(xx+1, yy-1, xx-1, yy+1);
		    }

		    x += invisibleWidth;
		    break;

		case '\u2063':
		    // "Invisible Separator".
		    if (invisibleWidth < 0) {
			invisibleWidth = Math.max(3, fm.charWidth('.'));
		    }

		    if (!printing) {
			int xx = x + invisibleWidth/2;
			int yy = y + (descent - ascent)/2;
			g.drawLine(xx, yy, xx, yy-1);
			g.drawLine(xx, yy, xx-1, yy+1);
		    }

		    x += invisibleWidth;
		    break;

		case '\r':
		case '\t':
		default:	
		    if (tabWidth < 0) {
			tabWidth = fm.charWidth('x');
		    }

		    if (!printing) {
			// Empty rectangle.
			g.drawRect(x, y - ascent, 
			    tabWidth-1, ascent + descent -1);
		    }

		    x += tabWidth;
		    break;
		}

		begin = i+1;
		count = 0;
	    } else {
		++count;
	    }
	}
	
	if (count > 0) {
	    // Draws the trailing run; x is not advanced because nothing is drawn after it.
	    g.drawChars(data, begin, count, x, y);
	}
    }
    
    private static Graphics printGraphics = null;
    private static Component anyComponent = null;
    
    /**
     * These two fields have no initializer, so the values set while CONFIGURE_TEXT_RENDERING is
     * initialized are kept; adding an initializer here would run later and overwrite them.
     */
    private static Object TEXT_ANTIALIAS_FLAG;
    private static Object FRACTIONALMETRICS_FLAG;
}
