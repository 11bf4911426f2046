/*
 * Prints a gadget over as many pages as its laid-out height needs, with optional header and footer
 * lines. Callers call begin, then the printing system calls print for each page index, then they
 * call end. begin records the panel and the imageable area converted from points to screen pixels.
 * The first print call lays the content out to the page width and computes the page boundaries,
 * and end restores the previous layout. Page breaks avoid cutting vertical ranges that gadgets
 * declare non-breakable, as long as such a range fits on one page.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.xmledit.util.StringUtil;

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
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * A printing engine for complex gadgets.
 */
public class GadgetPrinter implements Printable {
    /**
     * Dots per inch used to convert between points and panel pixels. A value <= 0 is replaced in
     * begin by the toolkit's resolution, and that result stays in the field for later jobs.
     */
    private double screenResolution;

    /**
     * When set, it is told about each page before that page is drawn, and it can cancel the job by
     * returning false.
     */
    private PrintInvoker invoker;

    private String headerBegin;
    private String headerMiddle;
    private String headerEnd;
    private Font headerFont;
    private Color headerColor;
    private boolean underlineHeader;
    /**
     * Space in pixels between the header line and the body. A value <= 0 is replaced by one header
     * line height when pages are split, and that value is then kept in this field.
     */
    private int headerGap;

    private String footerBegin;
    private String footerMiddle;
    private String footerEnd;
    private Font footerFont;
    private Color footerColor;
    private boolean overlineFooter;
    /**
     * Same rule as headerGap, using the footer line height.
     */
    private int footerGap;

    private Gadget printedGadget;
    private Container gadgetPanel;

    /**
     * Imageable origin in screen pixels, set by begin. It is kept as a double because it feeds
     * translate.
     */
    private double pageLeft; // Inset.
    private double pageTop; // Inset.
    /**
     * Imageable size in whole screen pixels, truncated by begin.
     */
    private int pageWidth; // Component.
    private int pageHeight; // Component.

    /**
     * begin sets this and the first print call clears it, so layout and page splitting run once
     * per job even when print is called several times for the same page.
     */
    private boolean firstPage;
    
    /**
     * Size constraints of the root's first child plus the panel insets, read before the print
     * layout so that end can lay the root out again with them.
     */
    private Dimension savedConstraints;
    /**
     * Position in panel coordinates and size of the printed gadget, taken after the print layout.
     */
    private int printedLeft;
    private int printedTop;
    private int printedWidth;
    private int printedHeight;
    /**
     * Where the body starts below the header and its gap, and how much content height fits on one
     * page.
     */
    private double bodyTop; // Panel coordinates.
    private int bodyMaxHeight; // Component.

    /**
     * Panel y of each page's top edge, one entry per page, in increasing order. It is null before
     * the first print call and after end.
     */
    private int[] boundaries;
    
    /**
     * Vertical range that a page break should not cut, in panel coordinates, with both ends
     * included.
     */
    public static final class Atom {
        public int y1;
        public int y2;
        
        public Atom(int y1, int y2) {
            this.y1 = y1;
            this.y2 = y2;
        }
    }
    
    public GadgetPrinter() {
        // Defaults.
        screenResolution = -1;
        invoker = null;

        headerBegin = null;
        headerMiddle = null;
        headerEnd = null;
        headerFont = new Font("SansSerif", Font.PLAIN, 12);
        headerColor = Color.black;
        underlineHeader = false;
        headerGap = -1; // Unknown: one line.

        footerBegin = null;
        footerMiddle = null;
        footerEnd = null;
        // The footer shares the header's Font and Color objects until a setter replaces them.
        footerFont = headerFont;
        footerColor = headerColor;
        overlineFooter = false;
        footerGap = -1; // Unknown: one line.

        savedConstraints = new Dimension();
    }
    
    /**
     * Sets who must be notified about the pages being printed.
     */
    public void setInvoker(PrintInvoker invoker) {
        this.invoker = invoker;
    }
    
    /**
     * Retrieves who must be notified about the pages being printed.
     */
    public PrintInvoker getInvoker() {
        return invoker;
    }

    /**
     * Sets the screen resolution. In dpi (dot per inch). This is used to
     * convert  gadget coordinates into printer coordinates (in points - there
     * is 72 points in one inch).
     *
     * @param screenResolution Screen resolution. If &lt;= 0 the standard screen
     * resolution is used.
     */
    public void setScreenResolution(double screenResolution) {
        this.screenResolution = screenResolution;
    }

    /**
     * Retrieves the screen resolution. If &lt;= 0 the standard screen
     * resolution is used.
     */
    public double getScreenResolution() {
        return screenResolution;
    }

    public void setHeaderBegin(String headerBegin) {
        this.headerBegin = headerBegin;
    }

    public String getHeaderBegin() {
        return headerBegin;
    }

    public void setHeaderMiddle(String headerMiddle) {
        this.headerMiddle = headerMiddle;
    }

    public String getHeaderMiddle() {
        return headerMiddle;
    }

    public void setHeaderEnd(String headerEnd) {
        this.headerEnd = headerEnd;
    }

    public String getHeaderEnd() {
        return headerEnd;
    }

    public void setHeaderFont(Font headerFont) {
        this.headerFont = headerFont;
    }

    public Font getHeaderFont() {
        return headerFont;
    }

    public void setHeaderColor(Color headerColor) {
        this.headerColor = headerColor;
    }

    public Color getHeaderColor() {
        return headerColor;
    }

    public void setHeaderUnderlined(boolean underlineHeader) {
        this.underlineHeader = underlineHeader;
    }

    public boolean isHeaderUnderlined() {
        return underlineHeader;
    }

    public void setHeaderGap(int headerGap) {
        this.headerGap = headerGap;
    }

    public int getHeaderGap() {
        return headerGap;
    }

    public void setFooterBegin(String footerBegin) {
        this.footerBegin = footerBegin;
    }

    public String getFooterBegin() {
        return footerBegin;
    }

    public void setFooterMiddle(String footerMiddle) {
        this.footerMiddle = footerMiddle;
    }

    public String getFooterMiddle() {
        return footerMiddle;
    }

    public void setFooterEnd(String footerEnd) {
        this.footerEnd = footerEnd;
    }

    public String getFooterEnd() {
        return footerEnd;
    }

    public void setFooterFont(Font footerFont) {
        this.footerFont = footerFont;
    }

    public Font getFooterFont() {
        return footerFont;
    }

    public void setFooterColor(Color footerColor) {
        this.footerColor = footerColor;
    }

    public Color getFooterColor() {
        return footerColor;
    }

    public void setFooterOverlined(boolean overlineFooter) {
        this.overlineFooter = overlineFooter;
    }

    public boolean isFooterOverlined() {
        return overlineFooter;
    }

    public void setFooterGap(int footerGap) {
        this.footerGap = footerGap;
    }

    public int getFooterGap() {
        return footerGap;
    }
    
    /**
     * @param format Page settings, margins included.
     */
    public void begin(Gadget printedGadget, PageFormat format) {
        // Must run before the first print call of a job. Layout waits until print supplies a
        // Graphics.
        this.printedGadget = printedGadget;
        gadgetPanel = printedGadget.getPanel();

        if (screenResolution <= 0) {
            screenResolution =
                gadgetPanel.getToolkit().getScreenResolution();
        }
        
        // Use imageable origin and imagable size. No need to take margins
        // into account in calls to component.paint(...).
        pageLeft = format.getImageableX() * screenResolution / 72;
        pageTop = format.getImageableY() * screenResolution / 72;
        pageWidth = (int) (format.getImageableWidth() * screenResolution/
                       72);
        pageHeight = (int) (format.getImageableHeight() * screenResolution/
                       72);
        
        firstPage = true;
    }

    // Can be called once Graphics is established.
    private void beginPrinting(Graphics graphics) {
        // Registers the printer Graphics with PaintUtil until end clears it again.
        PaintUtil.setPrintGraphics(graphics);

        RootGadget root = ((GadgetHost) gadgetPanel).getRoot();

        // With no child there is nothing to lay out, the saved constraints are not refreshed, and
        // end skips the restore.
        if (root.getChildCount() > 0) {
            // Layout the content to be printed.
    
            root.getSizeConstraints(root.getChild(0), savedConstraints);
            Insets insets = gadgetPanel.getInsets();
            
            // Only positive constraints get the insets added. Other values are kept as they are.
            if (savedConstraints.width > 0) {
                savedConstraints.width += insets.left + insets.right;
            }
            if (savedConstraints.height > 0) {
                savedConstraints.height += insets.top + insets.bottom;
            }
            
            // Lays the root out for the page width plus the panel insets, so the content is as
            // wide as the imageable area.
            root.layout(pageWidth + insets.left + insets.right, -1);
        }

        // Printed gadget geometry may change during beginPrinting!
        // So take geometry of printed gadget now, once
        // it's been properly laid out.
        
        printedWidth = printedGadget.width;
        printedHeight = printedGadget.height;
        
        Point point = new Point(0, 0);
        // Converts the gadget's own origin to panel coordinates, the same coordinates the page
        // boundaries use.
        printedGadget.gadgetToPanel(point);
        
        printedLeft = point.x;
        printedTop = point.y;
        
        // Perform page breaking.
        splitInPages();
    }
    
    private void splitInPages() {
        // Starts from the whole imageable area. A header moves the body down and shortens it by
        // one header line plus the gap, while a footer only shortens it. For example, header font
        // height 14 gives a 21-pixel line and a default gap of 21, so the body starts 42 pixels
        // lower and is 42 pixels shorter.
        bodyTop = pageTop;
        bodyMaxHeight = pageHeight;
        
        if (headerBegin != null || headerMiddle != null || headerEnd != null) {
            FontMetrics metrics =
                PaintUtil.getFontMetrics(headerFont, gadgetPanel);

            int lineHeight = lineHeight(metrics);
            bodyMaxHeight -= lineHeight;
            
            bodyTop += lineHeight;
            
            if (headerGap <= 0) {
                headerGap = lineHeight;
            }
            bodyMaxHeight -= headerGap;
            bodyTop += headerGap;
        }
        
        if (footerBegin != null || footerMiddle != null || footerEnd != null) {
            FontMetrics metrics =
                PaintUtil.getFontMetrics(footerFont, gadgetPanel);

            int lineHeight = lineHeight(metrics);
            bodyMaxHeight -= lineHeight;

            if (footerGap <= 0) {
                footerGap = lineHeight;
            }
            
            bodyMaxHeight -= footerGap;
        }
        
        computeBoundaries();
    }
    
    /**
     * One and a half font heights, rounded by rint. A height of 13 gives 19.5, which rint rounds
     * to the even value 20.
     */
    private static final int lineHeight(FontMetrics metrics) {
        return (int) Math.rint(metrics.getHeight() * 1.5);
    }
        
    /**
     * Walks down the printed gadget from its top, proposing a break one body height below the
     * current page top. A break that falls inside a merged atom moves up to the atom's top, unless
     * the atom starts at or above the current page top; then the break stays at the candidate.
     * Example: top 0, height 2500, body 1000 and one atom 900..1200. Candidate 1000 hits the atom,
     * so the break becomes 900. The next candidate, 1900, is free. Then 2900 passes the bottom.
     * That gives boundaries 0, 900 and 1900, which is three pages.
     */
    private void computeBoundaries() {
        Atom[] atoms = listAtoms();
        atoms = groupAtoms(atoms);
        
        // Initial capacity only. addInt grows the array as needed, and nb counts the used entries.
        int[] bb = new int[100];
        int nb = 0; // boundaries
        
        // The first boundary is stored before any test, so a job that finishes splitting has at
        // least one page.
        int y = printedTop;
        final int bottom = printedTop + printedHeight;
        
        do {
            bb = addInt(bb, nb, y);
            ++nb;
            
            int candidate = y + bodyMaxHeight; // Boundary candidate.
            
            // The last page takes whatever is left, and print computes its height from the gadget
            // bottom.
            if (candidate >= bottom) {
                y = bottom; // One last boundary.
            } else {
                y = checkBoundary(candidate, atoms, y);
                
                if (y < 0) {
                    y = candidate; // Atom taller than a page: split it anyway.
                }
            }
        } while (y < bottom);

        boundaries = new int[nb];
        System.arraycopy(bb, 0, boundaries, 0, nb);
    }

    /**
     * Returns the candidate when it cuts no atom, the atom's top when that lies below prev, and -1
     * when the atom starts at or above prev, meaning the atom cannot fit on one page.
     */
    private static final int checkBoundary(int candidate, Atom[] atoms, int prev)
    {
        Atom atom = findSplitAtom(atoms, candidate);
        
        if (atom == null) {
            return candidate;
        } else {
            int y = atom.y1;			
            return (y <= prev) ? -1: y;
        }
    }
    
    // Find atom splitted by y, if any.
    private static final Atom findSplitAtom(Atom[] atoms, int y) {
        // Atoms are sorted by y1 and merged, so the scan stops at the first atom starting at or
        // after y. An atom counts as split when y1 < y <= y2, so a break exactly at y1 leaves the
        // atom whole on the next page.
        for (int i = 0; i < atoms.length; ++i) {
            Atom atom = atoms[i];
            
            if (atom.y1 >= y) {
                return null;
            } else if (y > atom.y1 && y <= atom.y2) {
                return atom;
            }
        }
        
        return null;
    }

    private static final int[] addInt(int[] array, int index, int i) {
        // When index is past the end, the array grows to double its length, at least 10. Callers
        // must keep the returned array.
        if (index >= array.length) {
            int[] a = new int[Math.max(10, 2 * array.length)];
            System.arraycopy(array, 0, a, 0, array.length);
            array = a;
        }
        
        array[index] = i;
        return array;
    }

    private Atom[] listAtoms() {
        // Collects atoms from the printed gadget and all its descendants, then sorts them by y1 as
        // groupAtoms and findSplitAtom require.
        Vector vector = new Vector();
        listAtoms(printedGadget, printedTop, vector);
        
        Atom[] atoms = new Atom[vector.size()];
        vector.copyInto(atoms);
        
        Arrays.sort(atoms, atomCompare);
        return atoms;
    }
    
    /**
     * Orders atoms by increasing y1.
     */
    private static class AtomCompare implements Comparator {
        public int compare(Object o1, Object o2) {
            return ((Atom) o1).y1 - ((Atom) o2).y1;
        }
    }
    
    private static AtomCompare atomCompare = new AtomCompare();
    
    /**
     * y is the gadget's top in panel coordinates. The gadget's ranges are relative to that top,
     * and each child is visited with y plus the child's y offset.
     */
    private static final void listAtoms(Gadget gadget, int y, Vector vector) {
        int[] ranges = gadget.getNonBreakableVerticalRanges();
        
        if (ranges != null) {
            // Ranges come in y1, y2 pairs, and an odd trailing value is ignored: a length of 5
            // gives n = 4.
            int n = (ranges.length/2) * 2;
            
            for (int i = 0; i < n; i += 2) {
                int y1 = ranges[i];
                int y2 = ranges[i+1];
                
                // Don't add non-atoms (perhaps an user error).
                if (y2 >= y1) {
                    vector.addElement(new Atom(y + y1, y + y2));
                }
            }
        }
        
        if (gadget instanceof GadgetContainer) {
            GadgetContainer container = (GadgetContainer) gadget;
            Gadget[] children = container.getChildren();
            
            for (int i = 0; i < children.length; ++i) {
                Gadget child = children[i];
                listAtoms(child, y + child.y, vector);
            }
        }
    }
    
    /**
     * Merges atoms that overlap or share an end row into new Atom objects, so the input array is
     * not modified. For example, 10..50, 40..80 and 100..120 become 10..80 and 100..120.
     */
    private static final Atom[] groupAtoms(Atom[] atoms) {
        Vector vector = new Vector();
        Atom prev = null;

        // Order in list is increasing y1.        
        for (int i = 0; i < atoms.length; ++i) {
            Atom atom = atoms[i];

            if (prev != null && atom.y1 <= prev.y2) {
                prev.y2 = Math.max(atom.y2, prev.y2);
            } else {
                prev = new Atom(atom.y1, atom.y2);
                vector.addElement(prev);
            }
        }
        
        Atom[] groupedAtoms = new Atom[vector.size()];
        vector.copyInto(groupedAtoms);

        return groupedAtoms;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex)
        throws PrinterException
    {
        // Draws one page: header, footer, then the slice of the panel between this page's boundary
        // and the next one.
        Graphics2D g2d = (Graphics2D) graphics;
        
        // Use 72 points per inch:
        double factor = 72 / screenResolution;
        g2d.scale(factor, factor);

        // The printing system may call print more than once for the same page, so layout and
        // splitting run only on the first call.
        if (firstPage) {
            firstPage = false;
            beginPrinting(g2d);
        }

        // An index past the last boundary ends the job.
        if (pageIndex >= boundaries.length) {
            return NO_SUCH_PAGE;
        }

        // The invoker gets the page index and page count before drawing. Returning false cancels
        // the job by throwing.
        if (invoker != null) {
            if (!invoker.printingPage(this, pageIndex, boundaries.length)) {
                throw new PrintCanceledException(this);
            }
        }
        
        // Clips to the imageable area, measured in pixels from the paper's origin.
        g2d.setClip((int) pageLeft, (int) pageTop,
                    pageWidth, pageHeight);
        
        // The x shift stays for the header, footer and body. Vertical shifts are applied and
        // undone for each part.
        g2d.translate(pageLeft, 0);

        if (headerBegin != null || headerMiddle != null || headerEnd != null) {
            g2d.setColor(headerColor);
            g2d.setFont(headerFont);

            FontMetrics metrics = g2d.getFontMetrics();
            int lineHeight = lineHeight(metrics);
            // Header text hangs from the top of its line, with the baseline at the ascent.
            int baseline = metrics.getAscent();
            
            g2d.translate(0, pageTop); // Start drawing at pageTop.
            
            String begin = null;
            String middle = null;
            String end = null;
            
            if (headerBegin != null) {
                begin = substituteVars(headerBegin, pageIndex, boundaries.length);
            }
            if (headerMiddle != null) {
                middle = substituteVars(headerMiddle, pageIndex, boundaries.length);
            }
            if (headerEnd != null) {
                end = substituteVars(headerEnd, pageIndex, boundaries.length);
            }

            drawHeader(g2d, begin, middle, end,
                       metrics, baseline, pageWidth, lineHeight);

            if (underlineHeader) {
                // The underline is the last pixel row of the header line.
                g2d.drawLine(0, lineHeight-1, pageWidth-1, lineHeight-1);
            }

            g2d.translate(0, -pageTop);
        }
        
        if (footerBegin != null || footerMiddle != null || footerEnd != null) {
            g2d.setColor(footerColor);
            g2d.setFont(footerFont);

            FontMetrics metrics = g2d.getFontMetrics();
            int lineHeight = lineHeight(metrics);
            // The footer baseline sits one descent above the bottom of its line, so the text rests
            // on the bottom edge of the imageable area.
            int baseline = lineHeight - metrics.getDescent();
            
            // Start drawing lineHeight above bottom edge of the page.
            g2d.translate(0, pageTop + pageHeight - lineHeight);
            
            if (overlineFooter) {
                // The overline is the first pixel row of the footer line.
                g2d.drawLine(0, 0, pageWidth-1, 0);
            }
            
            String begin = null;
            String middle = null;
            String end = null;
            
            if (footerBegin != null) {
                begin = substituteVars(footerBegin, pageIndex, boundaries.length);
            }
            if (footerMiddle != null) {
                middle = substituteVars(footerMiddle, pageIndex, boundaries.length);
            }
            if (footerEnd != null) {
                end = substituteVars(footerEnd, pageIndex, boundaries.length);
            }

            drawHeader(g2d, begin, middle, end,
                       metrics, baseline, pageWidth, lineHeight);

            g2d.translate(0, -(pageTop + pageHeight - lineHeight));
        }

        // Maps the panel point (printedLeft, y) to (pageLeft, bodyTop), so this page's slice
        // starts just under the header.
        int y = boundaries[pageIndex]; // Top edge of the page.
        g2d.translate(-printedLeft, bodyTop - y);

        // The slice height is the distance to the next boundary, or the rest of the gadget on the
        // last page. Boundaries 0, 900 and 1900 with height 2500 give 900, 1000 and 600.
        int h =
            (pageIndex+1 < boundaries.length) ? boundaries[pageIndex+1] - y:
            printedTop + printedHeight - y;

        // Replaces the imageable-area clip with the slice in panel coordinates, so nothing above,
        // below or beside the slice is drawn.
        graphics.setClip(printedLeft, y, printedWidth, h);

        // Prints the whole panel through the translated, clipped Graphics. graphics and g2d are
        // the same object.
        gadgetPanel.print(graphics);

        return PAGE_EXISTS;
    }

    private static final char[] VAR_NAMES = { 'I', 'C' };
    
    private static final String
    substituteVars(String line, int pageIndex, int pageCount) {
        // A line without '%' is returned as it is, skipping the substitution.
        if (line.indexOf('%') < 0) {
            return line;
        }

        Object[] values = { new Integer(1 + pageIndex),
                            new Integer(pageCount) };
        
        return StringUtil.substituteVars(line, VAR_NAMES, values);
    }

    /**
     * Draws footers too. It splits width w into sections by which texts are present. A single text
     * gets the whole width. begin and end alone get two halves. A middle text with any side text
     * gets three equal thirds, even if one side is null. Sections are separated by m, two widths
     * of 'x'.
     */
    private static final void
    drawHeader(Graphics2D g2d,
               String begin, String middle, String end,
               FontMetrics metrics,
               int baseline, int w, int h)
    {
        int beginSX = 0; // Section X.
        int beginSW = 0; // Section width.
        int middleSX = 0;
        int middleSW = 0;
        int endSX = 0;
        int endSW = 0;

        int m = 2 * metrics.charWidth('x');
        
        if (middle == null) {
            if (begin == null) {
                beginSX = 0;
                beginSW = 0;
                endSX = 0;
                endSW = w;
            } else if (end == null) {
                beginSX = 0;
                beginSW = w;
                endSX = 0;
                endSW = 0;
            } else {
                beginSX = 0;
                // Two halves: w 600 and m 16 put begin at 0..292 and end at 308..600.
                beginSW = (w - m)/2;
                endSX = beginSW + m;
                endSW = beginSW;
            }
        } else {
            if (begin == null && end == null) {
                beginSX = 0;
                beginSW = 0;
                middleSX = 0;
                middleSW = w;
                endSX = 0;
                endSW = 0;
            } else {
                beginSX = 0;
                // Thirds: w 600 and m 16 give widths of 189 starting at x 0, 205 and 410.
                beginSW = (w - 2*m)/3;
                middleSX = beginSW + m;
                middleSW = beginSW;
                endSX = middleSX + middleSW + m;
                endSW = beginSW;
            }
        }
        
        // A full-width section draws straight onto g2d. A narrower one draws through a child
        // Graphics clipped to the section, so long text is cut at its edge.
        if (begin != null && beginSW > 0) {
            if (beginSW == w) {
                g2d.drawString(begin, 0, baseline);
            } else {
                Graphics clip =
                    g2d.create(beginSX, 0, beginSW, h);
                clip.drawString(begin, 0, baseline);
                clip.dispose();
            }
        }

        if (middle != null && middleSW > 0) {
            if (middleSW == w) {
                // The middle text is centered in its section.
                int x = (int) (w - metrics.stringWidth(middle))/2;
                g2d.drawString(middle, x, baseline);
            } else {
                Graphics clip =
                    g2d.create(middleSX, 0, middleSW, h);
                int x = (int) (middleSW - metrics.stringWidth(middle))/2;
                clip.drawString(middle, x, baseline);
                clip.dispose();
            }
        }
        
        if (end != null && endSW > 0) {
            if (endSW == w) {
                // The end text is right-aligned. When it is wider than its section, x goes
                // negative and the start of the text is cut off.
                int x = (int) (w - metrics.stringWidth(end));
                g2d.drawString(end, x, baseline);
            } else {
                Graphics clip =
                    g2d.create(endSX, 0, endSW, h);
                int x = (int) (endSW - metrics.stringWidth(end));
                clip.drawString(end, x, baseline);
                clip.dispose();
            }
        }
    }
    
    public void end() {
        // Clearing this means begin must run again before another job lays out.
        firstPage = false;
        
        PaintUtil.setPrintGraphics(null);
        
        RootGadget root = ((GadgetHost) gadgetPanel).getRoot();

        // boundaries is non-null only after a first print call, which is when the print layout
        // replaced the normal one.
        if (boundaries != null && root.getChildCount() > 0) {
            // Give gadget back its normal geometry.
            
            root.layout(savedConstraints.width, savedConstraints.height);
            root.repaint();
        }
        
        if (invoker != null && boundaries != null) {
            // A final call with the index equal to the page count marks the end of the job for the
            // invoker.
            invoker.printingPage(this, boundaries.length, boundaries.length);
        }

        boundaries = null;
    }
}
