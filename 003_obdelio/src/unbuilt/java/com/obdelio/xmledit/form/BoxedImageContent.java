package com.obdelio.xmledit.form;

import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.styledgadget.ImageContent;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.net.URL;

final class
BoxedImageContent extends ImageContentBase
{
    /**
     * Preferred width and height of thumbnails.
     */
    public static final int THUMBNAIL_SIZE = 128;

    public static final class
    Info
    {
	/**
	 * <code>null</code> or a thumbnail image.
	 */
	public java.awt.Image thumbnail;

	public String label;

	public URL url;

	public int width;
	public int height;
    }

    // Warning: the labels below might not be displayed.
    public final int boxW, boxH;
    public final java.awt.Image thumbnail;
    public final String imageLabel1;
    public final String imageLabel2;

    // Vertical gap between the thumbnail and the labels.
    private static final int THUMBNAIL_LABEL_GAP = 2;

    // ------------------------------------------------------------------

    public
    BoxedImageContent(int boxW, int boxH,
		      BoxedImageContent.Info info,
		      ImageViewportVP viewport)
    {
	super(viewport);

	this.boxW = boxW;
	this.boxH = boxH;

	if (info != null) {
	    thumbnail = info.thumbnail;

	    imageLabel1 = info.label;

	    StringBuilder sbuf = new StringBuilder();

	    if (info.url != null) {
		File file = URLUtil.urlToFile(info.url);

		if (file != null && file.isFile()) {
		    sbuf.append(FileUtil.formatFileSize(file.length()));
		    sbuf.append(' ');
		}
	    }

	    sbuf.append(Integer.toString(info.width));
	    sbuf.append('x');
	    sbuf.append(Integer.toString(info.height));

	    // Adds a scaled-to note when the box differs from the image's own size.
	    if (boxW != info.width || boxH != info.height) {
		sbuf.append(' ');
		sbuf.append(Msg.msg("BIC.scaledTo",
				    Integer.toString(boxW),
				    Integer.toString(boxH)));
	    }

	    imageLabel2 = sbuf.toString();
	} else {
	    thumbnail = null;
	    imageLabel1 = imageLabel2 = null;
	}

	// The content size is always the box size, whatever the thumbnail or labels measure.
	layoutContent();
    }

    @Override
    public ImageContent.Role
    getRole()
    {
	return ImageContent.Role.PLACEHOLDER;
    }

    // Set width and height.
    @Override
    protected void
    layoutContent()
    {
	width = boxW;
	height = boxH;
    }

    @Override
    public void
    paintContent(Graphics g, int x, int y)
    {
	Graphics2D g2 = (Graphics2D)
	    g.create(x, y, width, height);

	try {
	    java.awt.Image thumbnail = this.thumbnail; // null?
	    String imageLabel1 = this.imageLabel1; // null?
	    String imageLabel2 = this.imageLabel2; // null?

	    // Inset kept on each side for the two-pixel border drawn below.
	    final int IN = 2;

	    // Width and height available for laying out "thumbnail"
	    // and "labels" below.
	    int availW = this.width - 2*IN;
	    int availH = this.height - 2*IN;

	    // If true, draw a small image icon in the top left corner.
	    boolean drawIcon = true;

	    if (availW > 1 && availH > 1) {
		// Width and height of "thumbnail".
		int thW = 0, thH = 0;
		// AWT font used by g2.
		Font font = null;
		FontMetrics fm = null;
		// Width and height of "labels" below.
		int lbW = 0, lbH = 0;

		if (thumbnail != null) {
		    thW = thumbnail.getWidth(null);
		    thH = thumbnail.getHeight(null);
		}

		if (imageLabel1 != null) {
		    font = getFont(Font.PLAIN, -2);
		    fm = g2.getFontMetrics(font);

		    int dx = fm.stringWidth(imageLabel1);
		    int dy = fm.getAscent() + fm.getDescent();

		    lbW = dx;
		    lbH = dy;

		    if (imageLabel2 != null) {
			int dx2 = fm.stringWidth(imageLabel2);

			if (dx2 > lbW) lbW = dx2;
			lbH += fm.getHeight();

			// When both lines do not fit, the second line is dropped first.
			if (lbW > availW || lbH > availH) {
			    imageLabel2 = null;
			    lbW = dx;
			    lbH = dy;
			}
		    }

		    // Labels ending in "]" are kept as they are. Others are shortened to their upper-cased
		    // extension when too wide.
		    if ((lbW > availW || lbH > availH) &&
			!imageLabel1.endsWith("]")) {
			// Attempt to display file extension
			// (instead of "[MIME type]").

			String ext = URIComponent.getExtension(imageLabel1);

			if (ext != null && ext.length() > 0) {
			    imageLabel1 = ext.toUpperCase();
			    lbW = fm.stringWidth(imageLabel1);
			    lbH = fm.getAscent() + fm.getDescent();
			}
		    }
		}

		// Width and height of "thumbnail" and "labels".
		// ("labels" might not exist anymore. See above.)
		int w = thW, h = thH;

		if (lbW > w) w = lbW;
		h += lbH;

		if (thumbnail != null && imageLabel1 != null) {
		    // "thumbnail" and "labels"
		    h += THUMBNAIL_LABEL_GAP;

		    // If true, "labels" have to be removed.
		    boolean gt = false;

		    // When thumbnail and labels do not fit together, the thumbnail wins if it fits alone;
		    // otherwise the labels are used if they fit. If neither fits, nothing is drawn below.
		    if (w > availW || h > availH) {
			if (thW <= availW && thH <= availH) {
			    // Only "thumbnail" will be displayed.
			    gt = true;
			} else if (lbW <= availW  && lbH <= availH) {
			    // Only "labels" will be displayed.
			    thumbnail = null;
			    w = lbW;
			    h = lbH;
			}
		    }

		    if (gt) {
			w = thW;
			h = thH;
			imageLabel2 = null;
			imageLabel1 = null;
		    }
		}

		// Everything drawn is centered in the inset area. With availW 100 and thW 60 the thumbnail
		// starts at x = 2 + 20 = 22.
		if (w <= availW && h <= availH) {
		    // Center vertically.
		    int yy = IN + (availH - h) / 2;

		    if (thumbnail != null) {
			// Center horizontally.
			g2.drawImage(thumbnail, IN + (availW - thW) / 2, yy,
				     null);

			drawIcon = false;
		    }

		    if (imageLabel1 != null) {
			int xx = IN + (availW - fm.stringWidth(imageLabel1)) / 2;
			int ly = yy + fm.getAscent();

			if (thumbnail != null) ly += thH + THUMBNAIL_LABEL_GAP;

			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
					    RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setFont(font);
			g2.setColor(Color.gray);
			g2.drawString(imageLabel1, xx, ly);

			if (imageLabel2 != null) {
			    xx = IN + (availW - fm.stringWidth(imageLabel2)) / 2;
			    g2.drawString(imageLabel2, xx, ly + fm.getHeight());
			}
		    }
		}
	    }

	    if (this.width >= 2 && this.height >= 2) {
		// Draw an empty border.
		g2.setColor(Color.lightGray);
		g2.drawRect(0, 0, this.width-1, this.height-1);

		if (this.width >= 2+2 && this.height >= 2+2) {
		    g2.drawRect(1, 1, this.width-3, this.height-3);
		}
	    }

	    if (drawIcon) {
		java.awt.Image image = Icon.get("image-small");
		int imgW = image.getWidth(null);
		int imgH = image.getHeight(null);

		// The fallback icon is drawn only when no thumbnail was painted and the icon fits the
		// inner area.
		if (imgW < availW && imgH < availH) {
		    g2.drawImage(image, 0, 0, null);
		}
	    }
	} finally {
	    // g2 is a copy made by create(), so it is always disposed here.
	    g2.dispose();
	}
    }

    @Override
    public void
    dispose()
    {
	// Nothing to do.
    }
}
