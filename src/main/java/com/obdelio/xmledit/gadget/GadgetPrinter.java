/*
 * Prints a gadget's on-screen panel across as many pages as it needs, with optional three-part
 * header and footer lines. The caller calls begin() with the gadget and page format, the printing
 * system then calls print() once per page, and end() afterwards restores the panel. On the first
 * print() call the root is laid out to the page width, the gadget's non-breakable vertical ranges
 * are collected and merged, and page cuts are chosen so that none falls inside such a range unless
 * the range is taller than a page. Lengths are kept in screen pixels and scaled to printer points
 * when drawn.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.util.StringUtil;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A helper class to print a Gadget.
 */
public class GadgetPrinter implements Printable
{
    /**
     * Pixels per inch, used to convert between layout pixels and printer points at 72 per inch; a
     * value of zero or less makes begin() take the toolkit's screen resolution.
     */
    private double screenResolution = -1.0;

    public void setInvoker(PrintInvoker invoker)
    {
        this.invoker = invoker;
    }

    public PrintInvoker getInvoker()
    {
        return invoker;
    }

    /**
     * Asked before each page is printed and told once at the end; returning false cancels the job.
     * Null means no notifications.
     */
    private PrintInvoker invoker = null;

    public void setScreenResolution(double screenResolution)
    {
        this.screenResolution = screenResolution;
    }

    public double getScreenResolution()
    {
        return screenResolution;
    }

    public void setHeaderBegin(String headerBegin)
    {
        this.headerBegin = headerBegin;
    }

    public String getHeaderBegin()
    {
        return headerBegin;
    }

    public void setHeaderMiddle(String headerMiddle)
    {
        this.headerMiddle = headerMiddle;
    }

    public String getHeaderMiddle()
    {
        return headerMiddle;
    }

    public void setHeaderEnd(String headerEnd)
    {
        this.headerEnd = headerEnd;
    }

    public String getHeaderEnd()
    {
        return headerEnd;
    }

    public void setHeaderFont(Font headerFont)
    {
        this.headerFont = headerFont;
    }

    public Font getHeaderFont()
    {
        return headerFont;
    }

    public void setHeaderColor(Color headerColor)
    {
        this.headerColor = headerColor;
    }

    public Color getHeaderColor()
    {
        return headerColor;
    }

    public void setHeaderUnderlined(boolean underlineHeader)
    {
        this.underlineHeader = underlineHeader;
    }

    public boolean isHeaderUnderlined()
    {
        return underlineHeader;
    }

    public void setHeaderGap(int headerGap)
    {
        this.headerGap = headerGap;
    }

    public int getHeaderGap()
    {
        return headerGap;
    }

    /**
     * Left, centered and right-aligned header texts; the header line is drawn when any of the
     * three is non-null, and each may contain page variables.
     */
    private String headerBegin = null;

    private String headerMiddle = null;

    private String headerEnd = null;

    private Font headerFont = new Font("SansSerif", Font.PLAIN, 12);

    private Color headerColor = Color.black;

    private boolean underlineHeader = false;

    /**
     * Space in pixels between the header line and the body; zero or less is replaced by one header
     * line height when pages are split, and that replacement is stored back here.
     */
    private int headerGap = -1;

    public void setFooterBegin(String footerBegin)
    {
        this.footerBegin = footerBegin;
    }

    public String getFooterBegin()
    {
        return footerBegin;
    }

    public void setFooterMiddle(String footerMiddle)
    {
        this.footerMiddle = footerMiddle;
    }

    public String getFooterMiddle()
    {
        return footerMiddle;
    }

    public void setFooterEnd(String footerEnd)
    {
        this.footerEnd = footerEnd;
    }

    public String getFooterEnd()
    {
        return footerEnd;
    }

    public void setFooterFont(Font footerFont)
    {
        this.footerFont = footerFont;
    }

    public Font getFooterFont()
    {
        return footerFont;
    }

    public void setFooterColor(Color footerColor)
    {
        this.footerColor = footerColor;
    }

    public Color getFooterColor()
    {
        return footerColor;
    }

    public void setFooterOverlined(boolean overlineFooter)
    {
        this.overlineFooter = overlineFooter;
    }

    public boolean isFooterOverlined()
    {
        return overlineFooter;
    }

    public void setFooterGap(int footerGap)
    {
        this.footerGap = footerGap;
    }

    public int getFooterGap()
    {
        return footerGap;
    }

    private String footerBegin = null;
 
    private String footerMiddle = null;

    private String footerEnd = null;

    /**
     * Initialised to the same default Font and Color objects as the header, so a later
     * setHeaderFont or setHeaderColor does not change the footer.
     */
    private Font footerFont = headerFont;

    private Color footerColor = headerColor;

    private boolean overlineFooter = false;

    /**
     * Space above the footer line; a value of zero or less defaults to one line height, as with
     * headerGap.
     */
    private int footerGap = -1;

    // Splitting in pages --------------------------------------------------

    private Gadget printedGadget;

    /**
     * The panel that hosts the gadget; it is painted once for each page and is cast to GadgetHost.
     */
    private Container gadgetPanel;

    /**
     * Top-left corner of the imageable area, converted to pixels by begin().
     */
    private double pageLeft;

    private double pageTop;

    /**
     * Imageable size in pixels, truncated to whole pixels.
     */
    private int pageWidth;

    private int pageHeight;

    /**
     * True between begin() and the first print() call, which then runs beginPrinting.
     */
    private boolean firstPage;

    /**
     * Root size constraints from before printing, widened by the panel insets, kept for end() to
     * restore.
     */
    private Dimension savedConstraints = new Dimension();

    /**
     * The gadget's top-left corner in panel coordinates after the print layout.
     */
    private int printedLeft;

    private int printedTop;

    /**
     * The gadget's size after the print layout.
     */
    private int printedWidth;

    private int printedHeight;

    /**
     * Page y in pixels where the body starts, below the header and its gap.
     */
    private double bodyTop;

    /**
     * Body height available on each page once header and footer space is taken.
     */
    private int bodyMaxHeight;

    /**
     * Panel y of the first body row of each page, in ascending order; its length is the page
     * count. It is null outside a print job.
     */
    private int[] boundaries;

    // Preparing for printing and cleaning up -----------------------------

    /**
     * Called before beginning printing a Gadget.
     */
    public void begin(Gadget printedGadget, PageFormat format)
    {
        this.printedGadget = printedGadget;

        gadgetPanel = printedGadget.getPanel();

        if(screenResolution <= 0)
            screenResolution = gadgetPanel.getToolkit().getScreenResolution();

        // Converts points to pixels: at 96 pixels per inch, an imageable width of 468 points
        // becomes 468*96/72 = 624 pixels.
        pageLeft = format.getImageableX() * screenResolution / 72;
        pageTop = format.getImageableY() * screenResolution / 72;

        pageWidth = (int) (format.getImageableWidth() * screenResolution / 72);
        pageHeight = (int) (format.getImageableHeight() * screenResolution / 72);

        // Layout and page splitting wait until print() supplies a Graphics.
        firstPage = true;
    }

    /**
     * Called before printing the first page.
     */
    private void beginPrinting(Graphics graphics)
    {
        // Registers the printer Graphics with PaintUtil until end() sets it back to null.
        PaintUtil.setPrintGraphics(graphics);

        RootGadget root = ((GadgetHost) gadgetPanel).getRoot();

        // An empty root is not laid out again, and the gadget prints at its current size.
        if(root.getChildCount() > 0)
        {
            // Save the current size constraints so that end() can restore
            // the on-screen layout.
            root.getSizeConstraints(root.getChild(0), savedConstraints);

            Insets insets = gadgetPanel.getInsets();

            // Only positive constraints get the insets added, so a non-positive value is restored
            // unchanged.
            if(savedConstraints.width > 0)
                savedConstraints.width += insets.left + insets.right; 
            if(savedConstraints.height > 0)
                savedConstraints.height += insets.top + insets.bottom; 
    
            // Only the width is tied to the page body width plus insets; the gadget height that
            // results decides the page count.
            root.layout(pageWidth + insets.left + insets.right, -1);
        }

        // Read after the layout, so the page split uses the print-time size.
        printedWidth = printedGadget.width;
        printedHeight = printedGadget.height;

        // Top-left corner of gadget in the coordinate space of the panel.
        Point point = new Point(0, 0);
        printedGadget.gadgetToPanel(point);

        printedLeft = point.x;
        printedTop = point.y;

        splitInPages();
    }

    private void splitInPages()
    {
        // Starts from the whole imageable area and takes header and footer space off it.
        bodyTop = pageTop;
        bodyMaxHeight = pageHeight;

        if(headerBegin != null || headerMiddle != null || headerEnd != null)
        {
            FontMetrics metrics = PaintUtil.getFontMetrics(
                headerFont, gadgetPanel);
            int lineHeight = lineHeight(metrics);

            // Example: a 14-pixel font gives a 21-pixel line; with the default gap the header
            // takes 42 pixels, so a 900-pixel page leaves 858 for the body, which starts 42 pixels
            // lower.
            bodyMaxHeight -= lineHeight;
            bodyTop += lineHeight;

            if(headerGap <= 0)
                headerGap = lineHeight;

            bodyMaxHeight -= headerGap;
            bodyTop += headerGap;
        }

        if(footerBegin != null || footerMiddle != null || footerEnd != null)
        {
            FontMetrics metrics = PaintUtil.getFontMetrics(
                footerFont, gadgetPanel);
            int lineHeight = lineHeight(metrics);

            // The footer only shortens the body; bodyTop stays as it is because the footer sits at
            // the page bottom.
            bodyMaxHeight -= lineHeight;

            if(footerGap <= 0)
                footerGap = lineHeight;

            bodyMaxHeight -= footerGap;
        }

        computeBoundaries();
    }

    /**
     * Rounds to the nearest pixel: a font height of 15 gives 22.5, which rint rounds to 22, half
     * to even.
     */
    private static final int lineHeight(FontMetrics metrics)
    {
        // Line height: 1.5 times the font height.
        return (int) Math.rint(metrics.getHeight() * 1.5);
    }

    private void computeBoundaries()
    {
        // Atoms are sorted before grouping and grouped before searching, since groupAtoms and the
        // early exit in findSplitAtom both rely on ranges in ascending order.
        Atom[] atoms = listAtoms();
        atoms = groupAtoms(atoms);

        // Initial capacity only; addInt grows it.
        int[] pageTopYs = new int[100];
        int pageNo = 0;

        int pageTopY = printedTop;
        int bottomY  = printedTop + printedHeight;

        // Each pass records one page top and moves the cut down by at most one body height.
        // Example: a gadget from 0 to 2500, a body of 1000 and one range 950..1100 give page tops
        // 0, then 950 (the cut is pulled up so the range starts page two), then 1950; the next cut
        // at 2950 passes the bottom, so there are three pages.
        do
        {
            pageTopYs = addInt(pageTopYs, pageNo, pageTopY);
            ++pageNo;

            int nextTopY = pageTopY + bodyMaxHeight;

            // The remainder fits, so this is the last page.
            if(nextTopY >= bottomY)
                pageTopY = bottomY;
            else
            {
                pageTopY = checkBoundary(nextTopY, atoms, pageTopY);
                // -1 means the range under the cut starts at or above the current page top, so it
                // is taller than a page; cutting at the full body height keeps the loop moving
                // forward.
                if(pageTopY < 0)
                    pageTopY = nextTopY;
            }
        }
        while(pageTopY < bottomY);

        boundaries = new int[pageNo];
        System.arraycopy(pageTopYs, 0, boundaries, 0, pageNo);
    }

    /**
     * Returns the proposed cut if it falls outside every range; if it falls inside one, returns
     * that range's start when it lies below minPageTopY, and -1 otherwise.
     */
    private static final int checkBoundary(int pageTopY, Atom[] atoms,
                                           int minPageTopY)
    {
        Atom atom = findSplitAtom(atoms, pageTopY);
        if(atom == null)
            return pageTopY;

        pageTopY = atom.y1;
        if(pageTopY <= minPageTopY)
            return -1;

        return pageTopY;
    }

    /**
     * A cut exactly at y1 is not inside the range, since the range can start the next page, but a
     * cut at y2 is. The scan stops at the first range starting at or past y, because the ranges
     * are sorted, so later ones start further down.
     */
    private static final Atom findSplitAtom(Atom[] atoms, int y)
    {
        for(Atom atom : atoms)
        {
            if(atom.y1 >= y)
                return null;

            if(y > atom.y1 && y <= atom.y2)
                return atom;
        }

        return null;
    }

    /**
     * Stores i at index k, first growing the array to twice its length (at least 10) when k is
     * past the end; the caller must keep the returned array.
     */
    private static final int[] addInt(int[] iarray, int k, int i)
    {
        if(k >= iarray.length)
        {
            int[] ia = new int[Math.max(10, 2 * iarray.length)];
            System.arraycopy(iarray, 0, ia, 0, iarray.length);
            iarray = ia;
        }

        iarray[k] = i;

        return iarray;
    }

    /**
     * A vertical range y1..y2 in panel pixels that a page cut must not fall inside.
     */
    public static final class Atom
    {
        public int y1;
        public int y2;

        public Atom(int y1, int y2)
        {
            this.y1 = y1;
            this.y2 = y2;
        }
    }

    /**
     * Collects ranges from the whole gadget tree in panel coordinates, starting the offset at
     * printedTop, and sorts them by their start.
     */
    private Atom[] listAtoms()
    {
        ArrayList<Atom> list = new ArrayList<Atom>();
        listAtoms(printedGadget, printedTop, list);

	Atom[] atoms = new Atom[list.size()];
	list.toArray(atoms);
        Arrays.sort(atoms, atomCompare);

	return atoms;
    }

    /**
     * Orders atoms by ascending y1.
     */
    private static class AtomCompare implements Comparator<Atom>
    {
        public int compare(Atom a1, Atom a2)
        {
            return a1.y1 - a2.y1;
        }
    }

    private static final AtomCompare atomCompare = new AtomCompare();

    /**
     * Each gadget reports ranges relative to its own top; offsetY is that top in panel
     * coordinates, built by adding each child's y to its parent's offset.
     */
    private static final void listAtoms(Gadget parent,
                                        int offsetY, ArrayList<Atom> list)
    {
        int[] ranges = parent.getNonBreakableVerticalRanges();
        if(ranges != null)
        {
            // Rounds down to an even count, so a trailing unpaired value is ignored: 5 values give
            // 2 ranges.
            int n = ranges.length/2*2;

            for(int k = 0; k < n; k += 2)
            {
                int y1 = ranges[k];
                int y2 = ranges[k + 1];

                // Ranges with y2 below y1 are dropped.
                if(y2 >= y1)
                {
                    y1 += offsetY;
                    y2 += offsetY;

                    list.add(new Atom(y1, y2));
                }
            }
        }
        
        if(parent instanceof GadgetContainer)
        {
            Gadget[] children = ((GadgetContainer) parent).getChildren();
            for(int i = 0; i < children.length; i++)
            {
                Gadget gadget = children[i];
                listAtoms(gadget, offsetY + gadget.y, list);    
            }           
        }
    }

    /**
     * Merges ranges that overlap or touch and needs input sorted by y1: [10,50], [40,80], [80,90],
     * [95,100] become [10,90] and [95,100]. It builds new Atom objects and leaves the input
     * unchanged.
     */
    private static final Atom[] groupAtoms(Atom[] atoms)
    {
        ArrayList<Atom> list = new ArrayList<Atom>();
        Atom group = null;

        for(int k = 0; k < atoms.length; k++)
        {
            Atom atom = atoms[k];

            if(group == null || atom.y1 > group.y2)
            {
                group = new Atom(atom.y1, atom.y2);
                list.add(group);
            }
            else
                group.y2 = Math.max(atom.y2, group.y2);
        }

	atoms = new Atom[list.size()];
	list.toArray(atoms);

        return atoms;
    }

    // Printing ONE page ---------------------------------------------------

    public int print(Graphics graphics, PageFormat format, int pageIndex)
        throws PrinterException
    {
        // The cast requires the printing system to pass a Graphics2D.
        Graphics2D g = (Graphics2D) graphics;

        // Layout coordinates are in screen pixels; convert them to points.
	double s = 72.0 / screenResolution;
	// At 96 pixels per inch s is 0.75, so a 624-pixel width prints as 468 points.
	g.scale(s, s);

        // The first call, whatever its pageIndex, does the layout and page split, since boundaries
        // must exist before NO_SUCH_PAGE can be answered.
        if(firstPage)
        {
            firstPage = false;
            beginPrinting(g);
        }

        if(pageIndex >= boundaries.length)
            return NO_SUCH_PAGE;

        // The invoker gets a zero-based page index and the total page count; returning false ends
        // the job with PrintCanceledException.
        if(invoker != null)
        {
            if(invoker.printingPage(this, pageIndex, boundaries.length) == false)
                throw new PrintCanceledException(this);
        }

        // Clip to the imageable area of the page.
        g.clipRect((int) pageLeft, (int) pageTop, pageWidth, pageHeight);
        // Only x is shifted here; the header, footer and body each add their own y offset and undo
        // it.
        g.translate(pageLeft, 0);

        if(headerBegin != null || headerMiddle != null || headerEnd != null)
        {
            g.setColor(headerColor);
            g.setFont(headerFont);

            FontMetrics metrics = g.getFontMetrics();

            int lineHeight = lineHeight(metrics);
            // The header baseline lies one ascent below pageTop, so the tallest glyphs start at
            // the top of the header area.
            int baseline = metrics.getAscent();

            g.translate(0, pageTop);

            String begin = null;
            String middle = null;
            String end = null;

            if(headerBegin != null)
                begin = substituteVars(headerBegin, pageIndex, boundaries.length);
            if(headerMiddle != null)
                middle = substituteVars(headerMiddle, pageIndex, boundaries.length);
            if(headerEnd != null)
                end = substituteVars(headerEnd, pageIndex, boundaries.length);

            drawHeader(g, begin, middle, end, metrics, baseline, pageWidth, lineHeight);

            // The underline sits on the last pixel row of the header line, one line height below
            // pageTop.
            if(underlineHeader)
                g.drawLine(0, lineHeight-1, pageWidth-1, lineHeight-1);

            g.translate(0, -pageTop);
        }

        if(footerBegin != null || footerMiddle != null || footerEnd != null)
        {
            g.setColor(footerColor);
            g.setFont(footerFont);

            FontMetrics metrics = g.getFontMetrics();

            int lineHeight = lineHeight(metrics);
            // Putting the baseline one descent above the line's bottom makes descenders end at the
            // bottom of the imageable area.
            int baseline = lineHeight - metrics.getDescent();

            // Moves to the top of the footer line, which ends at the bottom of the imageable area.
            g.translate(0, pageTop + pageHeight - lineHeight);

            if(overlineFooter)
                g.drawLine(0, 0, pageWidth-1, 0);

            String begin = null;
            String middle = null;
            String end = null;

            if(footerBegin != null)
                begin = substituteVars(footerBegin, pageIndex, boundaries.length);
            if(footerMiddle != null)
                middle = substituteVars(footerMiddle, pageIndex, boundaries.length);
            if(footerEnd != null)
                end = substituteVars(footerEnd, pageIndex, boundaries.length);

            drawHeader(g, begin, middle, end, metrics, baseline, pageWidth, lineHeight);

            g.translate(0, -(pageTop + pageHeight - lineHeight));
        }

        int top = boundaries[pageIndex];
        // Maps this page's first panel row to bodyTop and the gadget's left edge to pageLeft.
        // Example: with bodyTop 90 and top 950 the shift is -860, so panel row 950 prints at page
        // y 90.
        g.translate(-printedLeft, bodyTop - top);

        // The slice runs up to the next page's top, or to the gadget bottom on the last page, so
        // content that starts the next page is not drawn twice.
        int h = (pageIndex+1 < boundaries.length) ?
            boundaries[pageIndex+1] - top : printedTop + printedHeight - top;

        // The clip is in panel coordinates because of the translate above, and it intersects the
        // imageable-area clip set earlier.
        graphics.clipRect(printedLeft, top, printedWidth, h);

        gadgetPanel.print(graphics);

        return PAGE_EXISTS;
    }

    private static final String substituteVars(String string, int pageIndex,
                                               int pageCount)
    {
        if(string.indexOf('%') < 0)
            return string;

        Object[] args = new Object[] { new Integer(1+pageIndex),
                                       new Integer(pageCount) };

        return StringUtil.substituteVars(string, VAR_NAMES, args);
    }

    private static final char[] VAR_NAMES = new char[] { 'I', 'C' };

    /**
     * Splits the width into columns for the non-null texts: begin is left-aligned, middle centered
     * and end right-aligned, and a text alone gets the full width. With width 600 and a gap of 14,
     * three texts get (600-28)/3 = 190 pixels each at x 0, 204 and 408. Begin and end alone get
     * 293 each, with end at x 307. A middle with only one of begin or end still uses three
     * columns.
     */
    private static final void drawHeader(Graphics2D g,
                                         String begin, String middle,
                                         String end, FontMetrics metrics,
                                         int baseline, int width, int height)
    {
        // Gap between columns is two 'x' widths.

        int beginX = 0;
        int beginWidth = 0;

        int middleX = 0;
        int middleWidth = 0;

        int endX = 0;
        int endWidth = 0;

        int gap = 2*metrics.charWidth('x');

        if(middle == null)
        {
            // With neither middle nor begin, end takes the full width; if end is also null,
            // nothing is drawn.
            if(begin == null)
            {
                endX = 0;
                endWidth = width;
            }
            else if(end == null)
            {
                beginX = 0;
                beginWidth = width;
            }
            else
            {
                int w = (width - gap)/2;

                beginX = 0;
                beginWidth = w;

                endX = beginX + beginWidth + gap;
                endWidth = w;
            }
        }
        else if(begin == null && end == null)
        {
            middleX = 0;
            middleWidth = width;
        }
        else
        {
            int w = (width - 2*gap)/3;

            beginX = 0;
            beginWidth = w;

            middleX = beginX + beginWidth + gap;
            middleWidth = w;

            endX = middleX + middleWidth + gap;
            endWidth = w;
        }

        if(begin != null && beginWidth > 0)
        {
            if(beginWidth == width)
                g.drawString(begin, 0, baseline);
            else
            {
                // A narrower column draws through a Graphics clipped to that column, so overlong
                // text is cut at the column edge instead of running into the next one.
                Graphics g2 = g.create(beginX, 0, beginWidth, height);
                g2.drawString(begin, 0, baseline);
                g2.dispose();
            }
        }

        if(middle != null && middleWidth > 0)
        {
            if(middleWidth == width)
            {
                g.drawString(middle,
                    (width - metrics.stringWidth(middle)) / 2, baseline);
            }
            else
            {
                Graphics g2 = g.create(middleX, 0, middleWidth, height);
                g2.drawString(middle,
                    (middleWidth - metrics.stringWidth(middle)) / 2, baseline);
                g2.dispose();
            }
        }

        if(end != null && endWidth > 0)
        {
            if(endWidth == width)
                g.drawString(end, width - metrics.stringWidth(end), baseline);
            else
            {
                Graphics g2 = g.create(endX, 0, endWidth, height);
                g2.drawString(end, endWidth - metrics.stringWidth(end), baseline);
                g2.dispose();
            }
        }
    }

    // End -----------------------------------------------------------------

    /**
     * Called when printing ends.
     */
    public void end()
    {
        // A new job must call begin() again to turn the first-page setup back on.
        firstPage = false;

        PaintUtil.setPrintGraphics(null);

        RootGadget root = ((GadgetHost) gadgetPanel).getRoot();
        // boundaries is non-null only after a first page was printed, so the on-screen layout is
        // restored only when beginPrinting changed it.
        if(boundaries != null && root.getChildCount() > 0)
        {
            root.layout(
                savedConstraints.width, savedConstraints.height);
            root.repaint(true);
        }

        // A final call with pageIndex equal to the page count tells the invoker the job is over;
        // its return value is ignored.
        if(invoker != null && boundaries != null)
            invoker.printingPage(this, boundaries.length, boundaries.length);

        // Marks the job as finished, so a second end() restores and notifies nothing.
        boundaries = null;
    }
}
