/*
 * Shows an image as a fixed-size box. The box holds an optional thumbnail centred above one or two
 * grey label lines, all inside a two-pixel light-grey border. The constructor builds both labels
 * once from an Info. The first label is Info.label. The second is made of an optional file size,
 * the pixel dimensions and a scaled-to note. paintContent then fits what it can, giving things up
 * in order: the second line, then the full first label (replaced by its extension), then either
 * the text or the thumbnail. When no thumbnail gets painted, a small default icon is drawn at the
 * box's top-left corner.
 */
package com.obdelio.xmledit.form;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.Icon;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.net.URL;

final class BoxedImageContent extends ImageContentBase
{	
    public static final class Info
    {
	public java.awt.Image thumbnail;
	public String label;
	public URL url;

	public int width;
	public int height;
    }

    public final int boxW; // pixels.
    public final int boxH; // pixels.

    public final java.awt.Image thumbnail;
    public final String imageLabel1;
    public final String imageLabel2;

    public static final int THUMBNAIL_SIZE = 128; // pixels.
    private static final int THUMBNAIL_LABEL_GAP = 2; // pixels.    

    public BoxedImageContent(int boxW, int boxH, Info info, 
			     ImageViewportVP imageViewport)
    {
	super(imageViewport);

	this.boxW = boxW;
	this.boxH = boxH;

	// A null info leaves thumbnail and both labels null, so paintContent draws only the border and
	// the default icon.
	if (info != null) {
	    thumbnail = info.thumbnail;
	    imageLabel1 = info.label;

	    StringBuilder buf = new StringBuilder();

	    if (info.url != null) {
		// The file size is shown only when the URL resolves to an existing regular file; otherwise
		// the line starts with the dimensions.
		File f = URLUtil.urlToFile(info.url);

		if (f != null && f.isFile()) {
		    buf.append(FileUtil.formatFileSize(f.length()));
		    buf.append(' ');
		}
	    }

	    buf.append(Integer.toString(info.width));
	    buf.append('x');
	    buf.append(Integer.toString(info.height));

	    // Example: a 800x600 image in a 400x300 box gives "800x600 " followed by the scaled-to
	    // message built from 400 and 300.
	    if (boxW != info.width || boxH != info.height) {
		buf.append(' ');
		buf.append(Msg.msg("BIC.scaledTo", // NOI18N
				   Integer.toString(boxW),
				   Integer.toString(boxH)));
	    }
	    imageLabel2 = buf.toString();
	} else {
	    thumbnail = null;
	    imageLabel1 = imageLabel2 = null;
	}

	// Sets width and height to the box size now, so paintContent can rely on them from the first
	// paint.
	layoutContent();
    }

    /**
     * Excludes border thickness.
     */
    @Override
    protected void layoutContent()
    {
	width = boxW;
	height = boxH;
    }

    /**
     * Includes border thickness.
     */
    @Override
    public void paintContent(Graphics g, int x, int y)
    {
	// The child graphics is translated to x, y and clipped to the box, so all coordinates below
	// are relative to the box's corner; the finally block disposes it.
	Graphics2D g2 = (Graphics2D)g.create(x, y, width, height);

	try {
	    java.awt.Image thumbnail = this.thumbnail;
	    String text1 = this.imageLabel1;
	    String text2 = this.imageLabel2;
	    Font font = null;

	    // paranoia follows.
	    final int border = 2;
	    // The inner area is the box minus a 2-pixel border on each side; for example, width 100
	    // gives w = 96.
	    final int w = width - 2*border;
	    final int h = height - 2*border;

	    boolean drawDefaultIcon = true;

	    if (w > 1 && h > 1) {
		int thumbW = 0;
		int thumbH = 0;

		if (thumbnail != null) {
		    thumbW = thumbnail.getWidth(null);
		    thumbH = thumbnail.getHeight(null);
		}

		int textW = 0;
		int textH = 0;

		FontMetrics metrics = null;

		if (text1 != null) {
		    font = getFont(0, -2);
		    metrics = g2.getFontMetrics(font);

		    int w1 = metrics.stringWidth(text1);
		    // The first line's height leaves out leading; a second line adds the full getHeight,
		    // which includes leading.
		    int h1 = metrics.getAscent() + metrics.getDescent();

		    textW = w1;
		    textH = h1;

		    if (text2 != null) {
			int w2 = metrics.stringWidth(text2);
			int h2 = metrics.getHeight();

			textW = Math.max(w1, w2);
			textH = h1 + h2;

			// Second line does not fit => drop it.
			if (textW > w || textH > h) {
			    text2 = null;
			    textW = w1;
			    textH = h1;
			}
		    }

		    // Labels ending in "]" are never shortened. metrics is non-null here because text1 is
		    // non-null.
		    if ((textW > w || textH > h) && !text1.endsWith("]")) {
			// 1st try => print the extension only:

			String ext = URIComponent.getExtension(text1);

			if (ext != null && ext.length() > 0) {
			    text1 = ext.toUpperCase();
			    textW = metrics.stringWidth(text1);
			    textH = metrics.getAscent() + metrics.getDescent();
			}
		    }
		}

		int wTot = Math.max(thumbW, textW);
		int hTot = thumbH + textH;

		// The gap is added only when both a thumbnail and text remain. If neither fits alone, the
		// totals stay too large and nothing is drawn inside the border.
		if (thumbnail != null && text1 != null) {
		    hTot += THUMBNAIL_LABEL_GAP;
		    
		    if (wTot > w || hTot > h) {
			// Keeping the thumbnail is preferred over keeping the text.
			if (thumbW <= w && thumbH <= h) {
			    // 2nd try => omit text only:

			    text1 = text2 = null;
			    textH = textW = 0;
			    wTot = thumbW;
			    hTot = thumbH;
			} else if (textW <= w && textH <= h) {
			    // 3rd try => omit thumbnail only:

			    thumbnail = null;
			    thumbH = thumbW = 0;
			    wTot = textW;
			    hTot = textH;
			}
		    }
		}

		if (wTot <= w && hTot <= h) {
		    // Example: h = 96 and hTot = 60 give y0 = 2 + 18 = 20.
		    int y0 = border + (h - hTot)/2;

		    if (thumbnail != null) {
			g2.drawImage(thumbnail, border + (w - thumbW)/2, y0,
				     null);
			drawDefaultIcon = false;
		    }

		    if (text1 != null) {
			int x1 = border + (w - metrics.stringWidth(text1))/2;
			// drawString takes a baseline, so the first line sits one ascent below the top of the
			// block.
			int y1 = y0 + metrics.getAscent();

			if (thumbnail != null) {
			    y1 += thumbH + THUMBNAIL_LABEL_GAP;
			}

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
					    RenderingHints.VALUE_ANTIALIAS_ON);

			g2.setFont(font);
			g2.setColor(Color.gray);
			g2.drawString(text1, x1, y1);

			if (text2 != null) {
			    x1 = border + (w - metrics.stringWidth(text2))/2;
			    y1 += metrics.getHeight();
			    g2.drawString(text2, x1, y1);
			}
		    }
		}
	    }

	    // Draw border.
	    if (width >= 2 && height >= 2) {
		g2.setColor(Color.lightGray);
		g2.drawRect(0, 0, width-1, height-1);

		if (width >= 4 && height >= 4) {
		    g2.drawRect(1, 1, width-3, height-3);
		}
	    }

	    if (drawDefaultIcon) {
		// Icon if no thumbnail has been painted.

		java.awt.Image icon = Icon.get("image-small"); // NOI18N

		final int iconW = icon.getWidth(null);
		final int iconH = icon.getHeight(null);

		// The icon is drawn only if it is strictly smaller than the inner area. For boxes under 4
		// pixels wide or high, w or h is 0 or less, so the icon is skipped.
		if (iconW < w && iconH < h) {
		    g2.drawImage(icon, 0, 0, null);
		}
	    }
	} finally {
	    g2.dispose();
	}
    }
}
