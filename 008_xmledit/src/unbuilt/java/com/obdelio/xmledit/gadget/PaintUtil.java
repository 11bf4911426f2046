/*
 * Measures and draws text for gadgets, showing tab and carriage-return characters as boxes and
 * non-breaking spaces as dots. While a print Graphics is installed, font metrics come from it;
 * otherwise they come from a component, so text measured during printing uses the printer's
 * metrics. The width routine and the drawing routines split text into runs at the same tab and
 * carriage-return characters, and give each of these the width of 'x'. Text antialiasing is
 * switched off only when a platform check made at class load requires it.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.util.JavaVersion;
import com.obdelio.xmledit.util.PlatformUtil;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PrinterGraphics;

import javax.swing.JLabel;

public final class PaintUtil
{
   /**
    * Shared by all callers. While it is non-null, every getFontMetrics call uses it and ignores
    * the owner, so it has to be set back to null once printing ends.
    */
   private static Graphics printGraphics = null;
   private static Component anyComponent = null; // when printGraphics==null

   public static void setPrintGraphics(Graphics g)
   {
      printGraphics = g;
   }

   public static Graphics getPrintGraphics()
   {
      return printGraphics;
   }

   public static FontMetrics getFontMetrics(Font font, Component owner)
   {
      FontMetrics metrics;

      if (printGraphics == null) {
	  if (owner == null) {
	      // Created on first use and kept, so every caller that passes a null owner shares one
	      // label.
	      if (anyComponent == null) {
		  // Use a lightweight component instead of a heavyweight
		  // component.
		  anyComponent = new JLabel();
	      }

	      owner = anyComponent;
	  }

	  metrics = owner.getFontMetrics(font);
      } else {
	  metrics = printGraphics.getFontMetrics(font);
      }

      return metrics;
   }

   // Antialiasing is forced off on Mac OS for Java run-times older than
   // 1.4.2_05.

   private static final boolean forceAntialiasOff()
   {
       if (PlatformUtil.IS_MAC_OS) {
	   final JavaVersion requiredVersion =
	       new JavaVersion(1, 4, 2, 5);
	   final JavaVersion javaVer = JavaVersion.get();
		   
	   return javaVer.compareTo(requiredVersion) < 0;
       }	
	   
       return false;
   }

   /**
    * Computed once at class initialization, so the version check is not repeated on every paint.
    */
   private static final boolean FORCE_ANTIALIAS_OFF = forceAntialiasOff();

   public static final void configureTextRendering(Graphics g)
   {
       // Printer graphics are left untouched. Any other Graphics is cast to Graphics2D, so when
       // the flag is set a screen Graphics passed here must be a Graphics2D.
       if (FORCE_ANTIALIAS_OFF && !(g instanceof PrinterGraphics)) {
	   final Graphics2D g2 = (Graphics2D) g;
	   
	   g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
			       RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
	   g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
			       RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
       }
   }
   
   public static final int defaultCharWidth(FontMetrics metrics)
   {
      return metrics.charWidth('x');
   }

   public static final int charWidth(FontMetrics metrics, char ch)
   {
      int width = metrics.charWidth(ch);

      // A zero width is replaced by the width of 'x', so the result is zero only if 'x' itself
      // measures zero.
      if (width == 0) {
	 width = metrics.charWidth('x');
      }

      return width;
   }

   public static final int charsWidth(FontMetrics metrics,
				      char[] chars, int offset, int length)
   {
      // Each run of ordinary characters is measured with a single charsWidth call; 'a' marks where
      // the run starts and 'n' is its length. Each '\t' or '\r' adds the width of 'x' instead of
      // its own width. For example, "ab\tc" measures width("ab") + width("x") + width("c").
      final int end = offset + length;
      int totalSize = 0;

      int x = -1;
      int ascent = -1;
      int descent = -1;

      int a = offset;
      int n = 0;

      for (int i = offset; i < end; ++i) {
	 switch (chars[i]) {
	 case '\r':
	 case '\t':
	    if (x < 0) {
	       x = metrics.charWidth('x');
	       
	       ascent = metrics.getAscent();
	       descent = metrics.getDescent();
	    }

	    if (n > 0) {
	       totalSize += metrics.charsWidth(chars, a, n);
	    }

	    totalSize += x;

	    a = i + 1;
	    n = 0;
	    break;
	       
	 default:
	    ++n;
	 }
      }

      // Adds the trailing run after the last special character, or the whole range when there was
      // no special character.
      if (n > 0) {
	 totalSize += metrics.charsWidth(chars, a, n);
      }

      return totalSize;
   }

   // "y" is the "baseline" of chars, this is not the top of chars.

   public static final void drawChars(Graphics g,
				      FontMetrics metrics,
				      char[] chars, int offset, int length,
				      int x, int y)
   {
      // Splits the text into runs the same way charsWidth does, but draws each run at the current
      // x and then advances x by its measured width. A tab or carriage return becomes a box
      // outline one 'x' wide, reaching from ascent above the baseline to descent below it.
      final int end = offset + length;

      int size = -1;
      int ascent = -1;
      int descent = -1;

      int a = offset;
      int n = 0;

      for (int i = offset; i < end; ++i) {
	 switch (chars[i]) {
	 case '\t':
	 case '\r':
	 case '\u00A0':
	    if (size < 0) {
	       size = metrics.charWidth('x');
	       ascent = metrics.getAscent();
	       descent = metrics.getDescent();
	    }

	    if (n > 0) {
	       g.drawChars(chars, a, n, x, y);
	       x += metrics.charsWidth(chars, a, n);
	    }
	       
	    // The dot is centered horizontally and placed (descent - ascent) / 2 from the baseline;
	    // with ascent 12 and descent 4 it falls 4 pixels above the baseline. drawLine with equal
	    // endpoints plots a single pixel.
	    if (chars[i] == '\u00A0') {
	       final int w = metrics.charWidth('\u00A0');

	       // "half" dot:
	       g.drawLine(x + w / 2, y + (descent - ascent) / 2,
			  x + w / 2, y + (descent - ascent) / 2);

	       x += w;
	    } else {
	       // Width and height are one less than the box size because drawRect covers width + 1 by
	       // height + 1 pixels.
	       g.drawRect(x, y - ascent, size - 1, ascent + descent - 1 );

	       x += size;
	    }

	    a = i + 1;
	    n = 0;
	    break;
	       
	 default:
	    ++n;
	 }
      }

      if (n > 0) {
	 g.drawChars(chars, a, n, x, y);
      }
   }

   public static final void drawChars2(Graphics g,
				       FontMetrics metrics,
				       char[] chars, int offset, int length,
				       int x, int y)
   {
      // Places characters on a fixed grid. Each run advances by n times the width of 'x' rather
      // than its measured width, and a non-breaking space also takes one 'x' width, with its dot
      // centered in that cell.
      final int end = offset + length;

      int size = -1;
      int ascent = -1;
      int descent = -1;

      int a = offset;
      int n = 0;

      for (int i = offset; i < end; ++i) {
	 switch (chars[i]) {
	 case '\t':
	 case '\r':
	 case '\u00A0':
	    if (size < 0) {
	       size = metrics.charWidth('x');
	       ascent = metrics.getAscent();
	       descent = metrics.getDescent();
	    }

	    if (n > 0) {
	       g.drawChars(chars, a, n, x, y);
	       x += (size * n);
	    }
	       
	    if (chars[i] == '\u00A0') {
	       // "half quad" dot:
	       g.drawLine(x + size / 2, y + (descent - ascent) / 2,
			  x + size / 2, y + (descent - ascent) / 2);
	    } else {
	       g.drawRect(x, y - ascent, size - 1, ascent + descent - 1 );
	    }

	    x += size;

	    a = i + 1;
	    n = 0;
	    break;
	       
	 default:
	    ++n;
	 }
      }

      if (n > 0) {
	 g.drawChars(chars, a, n, x, y);
      }
   }
}
