/*
 * Paints a placeholder box of a fixed size for an image: a light gray double frame, a centered
 * block of thumbnail and one or two gray caption lines, and a small stock image icon in the corner
 * when no thumbnail is drawn. The constructor turns Info into the captions, the second giving file
 * size, pixel dimensions and a scaled-to note, and layoutContent makes the content exactly the box
 * size. paintContent drops the second line, shortens the first to its extension, or drops the
 * thumbnail or the captions, until what is left fits.
 */
package com.obdelio.xmledit.form;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xmledit.styledgadget.ImageContent;
import com.obdelio.xmledit.styledgadget.StockImage;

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

    public BoxedImageContent(int boxW, int boxH, Info info,
                             ImageViewportVP imageViewport)
    {
        super(imageViewport);
        
        // The gap is computed from AWTUtil.px(2) on the first construction only; zero marks it as
        // not yet set.
        if (THUMBNAIL_LABEL_GAP == 0)
            THUMBNAIL_LABEL_GAP = AWTUtil.px(2);        
        
        this.boxW = boxW;
        this.boxH = boxH;
        
        if (info != null) {
            this.thumbnail = info.thumbnail;

            this.imageLabel1 = info.label;

            // Example: a local file shown 800x600 in a 400x300 box gives its formatted size, then
            // "800x600", then the scaledTo message filled with 400 and 300.
            StringBuilder buf = new StringBuilder();
            if (info.url != null) {
                // The size is added only when the URL maps to an existing regular file.
                File f = URLUtil.urlToFile(info.url);
                if (f != null && f.isFile()) {
                    long length = f.length();
                    buf.append(FileUtil.formatFileSize(length));
                    buf.append(' ');
                }
            }
            buf.append(Integer.toString(info.width));
            buf.append('x');
            buf.append(Integer.toString(info.height));
            // The scaled-to note is added only when either box dimension differs from the image's.
            if (boxW != info.width || boxH != info.height) {
                buf.append(' ');
                buf.append(Msg.msg("BIC.scaledTo",
                                   Integer.toString(boxW),
                                   Integer.toString(boxH)));
            }
            this.imageLabel2 = buf.toString();
        } else {
            this.thumbnail = null;
            this.imageLabel1 = null;
            this.imageLabel2 = null;
        }
        
        layoutContent();
    }
        
    //--------------------------------------------------------------------------
    // ImageContent
    //--------------------------------------------------------------------------

    public ImageContent.Role getRole()
    { 
        return ImageContent.Role.PLACEHOLDER;
    }

    //--------------------------------------------------------------------------

    protected void layoutContent()
    {
        this.width = this.boxW;
        this.height = this.boxH;
    }

    public void paintContent(Graphics g, int x, int y)
    {
        // Draws on a copy clipped to the content rectangle with its origin at x, y; disposing it
        // in finally leaves the caller's font, color and hints untouched.
        Graphics2D g2 = (Graphics2D) g.create(x, y, width, height);

        try {
            java.awt.Image t = this.thumbnail;
            String l1 = this.imageLabel1, l2 = this.imageLabel2;
            // The drawing area sits 2 pixels inside the frame on each side; a 100x80 content gives
            // a 96x76 area.
            int boxX = 2, boxY = 2;
            int boxW = this.width - 2 * boxX;
            int boxH = this.height - 2 * boxY;
            // Cleared only when the thumbnail is drawn, so the corner icon also appears when only
            // captions are painted.
            boolean paintSmallImage = true;

            // 1. Paint thumbnail and (optionally) label(s).

            if (boxW > 1 && boxH > 1) {
                // Nothing is painted in a box whose size is 1x1 or less.
                
                // Should both the thumbnail and the labels be missing, the
                // small "image" stock icon is painted instead.

                int tw = 0, th = 0;
                if (t != null) {
                    tw = t.getWidth(null);
                    th = t.getHeight(null);
                }

                Font f = null;
                FontMetrics fm = null;
                int lbw = 0, lbh = 0;
                if (l1 != null) {
                    f = getFont(Font.PLAIN, -2);
                    fm = g2.getFontMetrics(f);

                    lbw = fm.stringWidth(l1);
                    // One line is ascent plus descent tall; a second line adds the full line
                    // height, leading included.
                    lbh = fm.getAscent() + fm.getDescent();

                    if (l2 != null) {
                        lbw = Math.max(lbw, fm.stringWidth(l2));
                        lbh += fm.getHeight();

                        // If the two lines together overflow the area, only the first line is
                        // measured and kept.
                        if (lbw > boxW || lbh > boxH) {
                            // Discard second label line.
                            l2 = null;
                            lbw = fm.stringWidth(l1);
                            lbh = fm.getAscent() + fm.getDescent();
                        }
                    }

                    // Example: an overflowing label "photo.png" is replaced by the upper-cased
                    // result of URIComponent.getExtension, "PNG" if it returns "png".
                    if ((lbw > boxW || lbh > boxH) && !l1.endsWith("]")) {
                        // A label ending with ']' is never replaced by the
                        // file extension.

                        String ext = URIComponent.getExtension(l1);
                        if (ext != null && ext.length() > 0) {
                            l1 = ext.toUpperCase();
                            lbw = fm.stringWidth(l1);
                            lbh = fm.getAscent() + fm.getDescent();
                        }
                    }
                }

                // Thumbnail stacked above captions: the width is the wider of the two, the height
                // their sum, plus the gap when both are present.
                int ew = Math.max(tw, lbw);
                int eh = th + lbh;
                if (t != null && l1 != null) {
                    eh += THUMBNAIL_LABEL_GAP;

                    // The thumbnail is kept in preference to the captions; if neither fits alone,
                    // both stay and the size test below fails, so nothing is drawn inside the box.
                    if (ew > boxW || eh > boxH) {
                        // Discard image thumbnail or label(s).

                        if (tw <= boxW && th <= boxH) {
                            // Keep thumbnail but discard labels.
                            l1 = l2 = null;

                            ew = tw;
                            eh = th;
                        } else if (lbw <= boxW && lbh <= boxH) {
                            // Keep labels but discard thumbnail.
                            t = null;

                            ew = lbw;
                            eh = lbh;
                        }
                    }
                }

                // The block is centered vertically; for example an area height of 76 and eh of 40
                // give ly = 2 + 18 = 20.
                if (ew <= boxW && eh <= boxH) {
                    // Paint
                    int ly = boxY + (boxH - eh) / 2;

                    if (t != null) {
                        int tx = boxX + (boxW - tw) / 2;
                        int ty = ly;
                        g2.drawImage(t, tx, ty, null);
                        paintSmallImage = false;
                    }

                    if (l1 != null) {
                        int lbline1x = boxX + (boxW - fm.stringWidth(l1)) / 2;
                        // lbline1y is a baseline, hence the ascent is added to the block top; with
                        // a thumbnail the captions start below it and the gap.
                        int lbline1y = ly + fm.getAscent();
                        if (t != null)
                            lbline1y += th + THUMBNAIL_LABEL_GAP;

                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                            RenderingHints.VALUE_ANTIALIAS_ON);
                        g2.setFont(f);
                        g2.setColor(Color.gray);

                        g2.drawString(l1, lbline1x, lbline1y);
                        if (l2 != null) {
                            int lbline2x = 
                                boxX + (boxW - fm.stringWidth(l2))/2;
                            int lbline2y = lbline1y + fm.getHeight();
                            g2.drawString(l2, lbline2x, lbline2y);
                        }
                    }
                }
            }
            
            // 2. Paint rectangular inset.

            if (this.width >= 2 && this.height >= 2) {
                g2.setColor(Color.lightGray);
                // drawRect covers width + 1 pixels, so width - 1 puts the outer frame on the last
                // column and row; the inner frame needs at least 4 pixels each way.
                g2.drawRect(0, 0, this.width - 1, this.height - 1); 
                if (this.width >= 4 && this.height >= 4) {
                    g2.drawRect(1, 1, this.width - 3, this.height - 3);
                }
            }

            // 3. Paint "small image" stock icon, if necessary.

            if (paintSmallImage) {
                java.awt.Image t1 = StockImage.get("image-small");
                int tw1 = ImageResource.getImageWidth(t1);
                int th1 = ImageResource.getImageHeight(t1);

                // The icon is drawn at the top left corner only when it is strictly smaller than
                // the inner area.
                if (tw1 < boxW && th1 < boxH) {
                    ImageResource.drawImage(g2, t1, 0, 0);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    public void dispose()
    {
    }

    //--------------------------------------------------------------------------

    public final int boxW, boxH;

    public final java.awt.Image thumbnail;
    public final String imageLabel1, imageLabel2;

    /**
     * Pixel gap between thumbnail and captions, set by the first constructor call.
     */
    private static int THUMBNAIL_LABEL_GAP;
}
