/*
 * GadgetPrinter lets the AWT printing system print one gadget. begin records the gadget and its
 * host panel and converts the page's imageable area from points (1/72 inch) into screen pixels. On
 * the first print call it lays out the root gadget again to fit the page width, works out the body
 * area left after the header and footer, and splits the gadget's height into page top boundaries
 * that avoid cutting merged non-breakable ranges. Each print call scales pixels to points, draws
 * the header and footer with page-number variables filled in, then shifts and clips so the panel
 * paints only that page's slice. end restores the saved layout, tells the invoker printing has
 * finished and clears the boundaries, so calls must run begin, print calls, then end.
 */
package com.obdelio.xmledit.gadget;

import com.obdelio.guiutil.AWTUtil;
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
import java.awt.Toolkit;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * The utility class used to print a {@link Gadget} to a printer.
 *
 * <ul>
 * <li> Pagination is automatic. Gadgets declaring non-breakable vertical
 * ranges are not split across pages where possible.
 *
 * <li> Header and footer support with some predefined variables
 * (page number, page count) which can be inserted in an
 * header or a footer.
 *
 * <li> An invoker is notified of each printed page and may cancel printing.
 * </ul>
 * 
 * @see RootGadget
 */
public final class GadgetPrinter implements Printable {
    /**
     * Header and footer start with the same 12 px sans-serif font and gray color; a gap of -1 is
     * replaced by one line height when pages are computed.
     */
    public GadgetPrinter() {
        headerFont = footerFont = new Font("SansSerif", Font.PLAIN, 
                                           AWTUtil.px(12));
        headerColor = footerColor = Color.gray;
        headerGap = -1;
        footerGap = -1;
        
        // beginPrinting fills this with the first child's size constraints, and end uses them to
        // restore the layout.
        savedConstraints = new Dimension();
    }

    /**
     * Consulted before each page and once after the last; with a null invoker, pages are never
     * canceled through it.
     */
    public void setInvoker(PrintInvoker invoker) {
        this.invoker = invoker;
    }

    public PrintInvoker getInvoker() {
        return invoker;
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

    /**
     * The line is drawn on the bottom pixel row of the header box.
     */
    public void setHeaderUnderlined(boolean underlineHeader) {
        this.underlineHeader = underlineHeader;
    }

    public boolean isHeaderUnderlined() {
        return underlineHeader;
    }

    /**
     * Space between header and body.
     */
    public void setHeaderGap(int headerGap) {
        // Values of zero or less are replaced by the header line height in splitInPages, and that
        // value is stored back into this field.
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

    /**
     * The line is drawn on the top pixel row of the footer box.
     */
    public void setFooterOverlined(boolean overlineFooter) {
        this.overlineFooter = overlineFooter;
    }

    public boolean isFooterOverlined() {
        return overlineFooter;
    }

    /**
     * Space between body and footer.
     */
    public void setFooterGap(int footerGap) {
        this.footerGap = footerGap;
    }

    public int getFooterGap() {
        return footerGap;
    }

    /**
     * Call this method to initialize this printer and prepare it to print
     * the specified gadget.
     *
     * @param printedGadget the gadget to be printed.
     * @param format the page dimensions and other attributes needed
     * to print the gadget.
     */
    public void begin(Gadget printedGadget, PageFormat format) {
        // No layout happens here; setting firstPage defers layout and pagination to the first
        // print call.
        this.printedGadget = printedGadget;
        gadgetPanel = printedGadget.getPanel();

        double resolution = screenResolution();
                
        // Points times resolution/72 gives pixels; for example, an imageable x of 72 pt at 96 dpi
        // becomes 96 px.
        pageLeft = format.getImageableX() * resolution / 72d;
        pageTop = format.getImageableY() * resolution / 72d;

        // Sizes are floored: 451.3 pt at 96 dpi is 601.73, which becomes 601 px.
        pageWidth = (int) Math.floor(format.getImageableWidth() * 
                                     resolution / 72d);
        pageHeight = (int) Math.floor(format.getImageableHeight() * 
                                      resolution / 72d);
        firstPage = true;
    }

    // Cached Toolkit.getScreenResolution(), replaced by a scaled 96 dpi
    // when the display scaling differs from the system display scaling.
    private static double screenResolution() {
        // The value is static, so every printer shares one resolution; 0 means it has not been
        // computed yet.
        if( screenResolution == 0d ) {
            Toolkit tk = Toolkit.getDefaultToolkit();
            screenResolution = tk.getScreenResolution();
            
            int scaling = AWTUtil.getDisplayScaling();
            
            if( scaling > 100 && 
                scaling != AWTUtil.getSystemDisplayScaling() ) {
                screenResolution = AWTUtil.px(96d);
            }
        }
        
        return screenResolution;
    }

    private void beginPrinting(Graphics g) {
        // The print graphics stays registered with PaintUtil until end passes null.
        PaintUtil.setPrintGraphics(g);

        // gadgetPanel must implement GadgetHost, or this cast throws ClassCastException.
        RootGadget gadget = ((GadgetHost) gadgetPanel).getRoot();
                
        if( gadget.getChildCount() > 0 ) {
            // The constraints are captured before layout changes them, so end can put the
            // on-screen layout back.
            gadget.getSizeConstraints(gadget.getChild(0), savedConstraints);
                        
            // Add the margins (stored in the gadgetPanel's insets) 
            // to the saved size constraints.
            Insets is = gadgetPanel.getInsets();
            
            // Only positive dimensions get the insets added; zero or negative values are kept
            // unchanged.
            if( savedConstraints.width > 0 ) {
                savedConstraints.width += (is.left + is.right);
            }
            
            if( savedConstraints.height > 0 ) {
                savedConstraints.height += (is.top + is.bottom);
            }
                        
            // Lay out to the page width minus 2 chars, plus the insets,
            // so that paragraphs are wrapped to fit pageWidth.
            FontMetrics fm = PaintUtil.getFontMetrics(gadgetPanel.getFont(), 
                                                      gadgetPanel);
            int ch = fm.charWidth('M');
            // Example: pageWidth 601, an 'M' of 10 px and insets 20 + 20 give a layout width of
            // 601 - 20 + 40 = 621.
            gadget.layout(pageWidth - 2*ch + (is.left + is.right), 
                          -1 /* do not change height */);
        }
        
        // These are read after the relayout, so pagination uses the page-fitted size.
        printedWidth = printedGadget.width;
        printedHeight = printedGadget.height;
                
        Point pt = new Point(0, 0);
        // Converts the gadget's origin into panel coordinates; printedTop becomes the y where the
        // first page starts.
        printedGadget.gadgetToPanel(pt);
        printedLeft = pt.x;
        printedTop = pt.y;                
        
        splitInPages();
    }

    private void splitInPages() {
        // Compute bodyTop and bodyMaxHeight.
        bodyTop = pageTop;
        // The header takes a line plus a gap off the height and pushes bodyTop down by the same
        // amount. Example: pageHeight 1000 and a 24 px line with default gap give 952 and bodyTop
        // = pageTop + 48.
        bodyMaxHeight = pageHeight;

        if( headerBegin != null || headerMiddle != null || headerEnd != null ) {
            FontMetrics fm = PaintUtil.getFontMetrics(headerFont, gadgetPanel);
            int h = lineHeight(fm);
            
            bodyMaxHeight -= h;
            bodyTop += h;

            if( headerGap <= 0 ) {
                headerGap = h;
            }

            bodyMaxHeight -= headerGap;
            bodyTop += headerGap;
        }

        // The footer sits at the page bottom, so it only reduces bodyMaxHeight and leaves bodyTop
        // alone.
        if( footerBegin != null || footerMiddle != null || footerEnd != null ) {
            FontMetrics fm = PaintUtil.getFontMetrics(footerFont, gadgetPanel);
            int h = lineHeight(fm);
            
            bodyMaxHeight -= h;

            if( footerGap <= 0 ) {
                footerGap = h;
            }

            bodyMaxHeight -= footerGap;
        }

        // Now, simulate pagination.
        computeBoundaries();
    }

    private static final int lineHeight(FontMetrics fm) {
        // 1.5 font heights, rounded with rint: 16 gives 24, and 15 gives 22.5, which rounds to the
        // even value 22.
        return (int) Math.rint(fm.getHeight() * 1.5);
    }

    private void computeBoundaries() {
        // findSplitAtom needs atoms that are sorted and merged so they do not overlap.
        Atom[] atoms = groupAtoms(listAtoms());
        
        // Starts with 100 slots; addInt grows the array if there are more pages.
        int[] temp = new int[100];
        int count = 0;

        int top = printedTop;
        int bottom = printedTop + printedHeight;

        // The do-while runs at least once, so even a zero-height gadget gets one page starting at
        // printedTop.
        do {
            // saves previous top of page.
            temp = addInt(temp, count, top);
            ++count;

            // compute top of next page.
            int bottom2 = top + bodyMaxHeight;

            // The rest of the gadget fits in one body, so this page is the last.
            if( bottom2 >= bottom ) {
                top = bottom;
            } else {
                // Example: top 0, body 900 and an atom [850, 1000] give a next top of 850. An atom
                // [0, 2000] that starts at top gives -1, and the page is cut at 900 inside it.
                top = checkBoundary(bottom2, atoms, top);
                if( top < 0 ) {
                    top = bottom2;
                }
            }
        } while( top < bottom );

        // Reduce to exact size.
        boundaries = new int[count];
        // boundaries has exactly one entry per page.
        System.arraycopy(temp, 0, boundaries, 0, count);
    }

    /**
     * Returns y when no atom contains it, the atom's start when the atom begins below top, and -1
     * when the atom starts at or above top and cannot be moved to the next page.
     */
    private static final int checkBoundary(int y, Atom[] atoms, int top) {
        Atom atom = findSplitAtom(atoms, y);

        if( atom == null ) {
            return y;
        } else if( atom.y1 <= top ) {
            return -1;
        }

        return atom.y1;
    }
    
    /**
     * y is inside an atom when y1 < y <= y2, so breaking exactly at an atom's start does not count
     * as a split.
     */
    private static final Atom findSplitAtom(Atom[] atoms, int y) {
        for( Atom a : atoms ) {
            if( a.y1 >= y ) {
                return null; // .y1 sorted in ascending order.
            } else if( y > a.y1 && y <= a.y2 ) {
                return a;
            }
        }
        
        return null;
    }

    /**
     * The array grows to max(10, 2 × length), for example from 100 to 200, and the caller must
     * keep the returned array.
     */
    private static final int[] addInt(int[] array, int index, int n) {
        if( index >= array.length ) {
            int count = Math.max(10, 2*array.length);
            int[] temp = new int[count];
            System.arraycopy(array, 0, temp, 0, array.length);
            array = temp;
        }
        
        array[index] = n;
        return array;
    }

    /**
     * An atom is a region of the printed gadget
     * (see {@link Gadget#getNonBreakableVerticalRanges()}) such that
     * if a page starts or ends within the atom, the atom is broken
     * in half which we don't want. So, the page must be broken at some
     * other location.
     */
    public static final class Atom {
        /**
         * y1 and y2 are panel coordinates; groupAtoms changes y2 only on copies it creates itself.
         */
        public Atom(int y1, int y2) {
            this.y1 = y1;
            this.y2 = y2;
        }

        public int y1;
        public int y2;
    }

    private Atom[] listAtoms() {
        ArrayList<Atom> list = new ArrayList<Atom>();
        // Starting at printedTop puts atoms in the same panel coordinates as boundaries.
        listAtoms(printedGadget, printedTop, list);

        Atom[] array = new Atom[list.size()];
        list.toArray(array);

        // Sort atoms by increasing .y1: groupAtoms() requires Atoms
        // to be sorted in ascending order.
        Arrays.sort(array, atomCompare);

        return array;
    }

    private static final void listAtoms(Gadget gadget, int offsetY,
                                        ArrayList<Atom> list) {
        // Ranges are begin/end pairs relative to the gadget's top; a trailing odd element is
        // ignored (length 5 gives count 4) and pairs with end < begin are dropped.
        int[] ranges = gadget.getNonBreakableVerticalRanges();

        if( ranges != null ) {
            int count = (ranges.length/2)*2;

            for( int k = 0; k < count; k += 2 ) {
                int begin = ranges[k];
                int end = ranges[k + 1];

                if( end >= begin ) {
                    list.add(new Atom(offsetY + begin, offsetY + end));
                }
            }
        }

        // Each child's y is relative to its parent, so it is added to the parent's offset.
        if( gadget instanceof GadgetContainer ) {
            for( Gadget child : ((GadgetContainer) gadget).getChildren() ) {
                listAtoms(child, offsetY + child.y, list);
            }
        }
    }

    /**
     * To understand what this does, consider two overlapping atoms
     * A: [34, 50] and B: [45, 55]. What we really want is to avoid breaking
     * page anywhere in the merged range [34, 55].
     */
    private static final Atom[] groupAtoms(Atom[] atoms) {
        // Works on sorted input; touching atoms also merge because of <=, so [10, 20] and [20, 30]
        // become [10, 30]. New Atom objects are built, so the input array is not changed.
        ArrayList<Atom> list = new ArrayList<Atom>();
        Atom previous = null;

        for( Atom atom : atoms ) {
            if( previous != null && atom.y1 <= previous.y2 ) {
                previous.y2 = Math.max(atom.y2, previous.y2);
            } else {
                previous = new Atom(atom.y1, atom.y2);
                list.add(previous);
            }
        }

        Atom[] array = new Atom[list.size()];
        list.toArray(array);
        return array;
    }
    
    public int print(Graphics g, PageFormat pf, int pageIndex)
            throws PrinterException {

        Graphics2D g2 = (Graphics2D) g;
        // k is 72/dpi (0.75 at 96 dpi), so pixel coordinates from layout map to printer points.
        double k = 72d/screenResolution();
        g2.scale(k, k);
        
        // Layout and pagination are done on the first call, using the
        // printer's graphics.
        if( firstPage ) {
            firstPage = false;
            // Layout runs with the scaled printer graphics already registered, so fonts are
            // measured the way they will print.
            beginPrinting(g2);
        }
        
        // Indexes past the last boundary end the job.
        if( pageIndex >= boundaries.length ) {
            return Printable.NO_SUCH_PAGE;
        }
        
        if( invoker != null &&
            ! invoker.printingPage(this, pageIndex, boundaries.length) ) {
            // The invoker gets the 0-based index and the total page count; returning false stops
            // the job.
            throw new PrintCanceledException(this);
        }

        // The clip keeps all drawing inside the imageable area; only x is shifted, so the header
        // and footer can set their own vertical offsets.
        g2.clipRect((int) pageLeft, (int) pageTop, pageWidth, pageHeight);
        g2.translate(pageLeft, 0d);

        // The header.
        if( headerBegin != null || headerMiddle != null || headerEnd != null ) {
            g2.setColor(headerColor);
            g2.setFont(headerFont);
            
            // In the header, the baseline sits one ascent below the top of a box that is 1.5 lines
            // tall, so text hugs the top.
            FontMetrics fm = g2.getFontMetrics();
            int boxHeight = lineHeight(fm);
            int ascent = fm.getAscent();
                        
            g2.translate(0d, pageTop);
            
            String begin = null;
            String middle = null;
            String end = null;
            
            if( headerBegin != null ) {
                begin = substituteVars(headerBegin, pageIndex, boundaries.length);
            }
            
            if( headerMiddle != null ) {
                middle = substituteVars(headerMiddle, pageIndex, boundaries.length);
            }
            
            if( headerEnd != null ) {
                end = substituteVars(headerEnd, pageIndex, boundaries.length);
            }
            
            drawHeader(g2, begin, middle, end, fm, ascent, pageWidth, boxHeight);
                       
            if( underlineHeader ) {
                int y = boxHeight - 1;
                g2.drawLine(0, y, pageWidth - 1, y);
            }
            
            // Each translation is undone so the footer and body start from the same origin.
            g2.translate(0d, -pageTop);
        }

        // The footer.
        if( footerBegin != null || footerMiddle != null || footerEnd != null ) {
            g2.setColor(footerColor);
            g2.setFont(footerFont);
            
            FontMetrics fm = g2.getFontMetrics();
            int boxHeight = lineHeight(fm);
            // In the footer, the baseline is one descent above the box bottom, so text hugs the
            // bottom of the page.
            int ascent = boxHeight - fm.getDescent();
                        
            g2.translate(0d, pageTop + pageHeight - boxHeight);

            if( overlineFooter ) {
                g2.drawLine(0, 0, pageWidth - 1, 0);
            }
            
            String begin = null;
            String middle = null;
            String end = null;
            
            if( footerBegin != null ) {
                begin = substituteVars(footerBegin, pageIndex, boundaries.length);
            }
            
            if( footerMiddle != null ) {
                middle = substituteVars(footerMiddle, pageIndex, boundaries.length);
            }
            
            if( footerEnd != null ) {
                end = substituteVars(footerEnd, pageIndex, boundaries.length);
            }
            
            drawHeader(g2, begin, middle, end, fm, ascent, pageWidth, boxHeight);
                        
            g2.translate(0d, -(pageTop + pageHeight - boxHeight));
        }

        // The body.
        int print_y1 = boundaries[pageIndex];
        
        // Panel y print_y1 maps to bodyTop, and the gadget's left edge maps to the page's left.
        // Example: bodyTop 148 and boundary 952 shift y by -804.
        g2.translate(-printedLeft, bodyTop - print_y1);
        
        // The last page runs to the gadget's bottom, not a full body height.
        int print_y2 = (pageIndex + 1 < boundaries.length)
                ? boundaries[pageIndex + 1] 
                : (printedTop + printedHeight);
        int print_height = print_y2 - print_y1;
        // g is the same object as g2, so this clip is in panel coordinates and limits the full
        // panel paint to this page's slice.
        g.clipRect(printedLeft, print_y1, printedWidth, print_height);
        gadgetPanel.print(g);       
        
        return Printable.PAGE_EXISTS;
    }
    
    private static final String substituteVars(String format, int pageIndex,
                                               int pageCount) {
        // Text without '%' is returned unchanged, with no variable lookup.
        if( format.indexOf('%') < 0 ) {
            return format;
        }

        // Values follow the order of VAR_NAMES: the page number (1-based), then the page count.
        Object[] values = { new Integer(1 + pageIndex), new Integer(pageCount) };
        return StringUtil.substituteVars(format, VAR_NAMES, values);
    }

    /**
     * Used for both the header and the footer; y is the baseline inside a box of boxHeight.
     */
    private static final void drawHeader(Graphics2D g2, 
                                         String begin, String middle, String end,
                                         FontMetrics fm, int y,
                                         int width, int boxHeight) {        

        int x1 = 0, width1 = 0;
        int x2 = 0, width2 = 0;
        int x3 = 0, width3 = 0;

        int ch = fm.charWidth('x');
        int space = 2 * ch;
                
        // Example: width 600 and an 'x' of 7 px give a space of 14. Two slots each get (600 -
        // 14)/2 = 293, with end at x 307; three slots get 190 each at x 0, 204 and 408.
        if( middle == null ) {
            if( begin == null ) {
                x3 = 0;
                width3 = width;
            } else if( end == null ) {
                x1 = 0;
                width1 = width;
            } else {              
                width1 = (width - space)/2;
                x1 = 0;
                
                width3 = width1;
                x3 = width1 + space;
            }
        } else {
            if( begin == null && end == null ) {
                x2 = 0;
                width2 = width;
            } else {
                width1 = (width - 2*space)/3;
                x1 = 0;
                
                width2 = width1;
                x2 = width1 + space;
                
                width3 = width1;
                x3 = 2*(width1 + space);
            }
        }

        if( begin != null && width1 > 0 ) {            
            // A full-width slot is drawn directly. Otherwise a clipped child graphics cuts
            // overflowing text, with begin left-aligned, middle centered and end right-aligned.
            if( width1 == width ) {
                g2.drawString(begin, 0, y);
            } else {
                Graphics clipped = g2.create(x1, 0, width1, boxHeight);
                clipped.drawString(begin, 0, y);
                clipped.dispose();
            }
        }
        
        if( middle != null && width2 > 0 ) {
            if( width2 == width ) {
                g2.drawString(middle, (width - fm.stringWidth(middle))/2, y);
            } else {
                Graphics clipped = g2.create(x2, 0, width2, boxHeight);
                clipped.drawString(middle, (width2 - fm.stringWidth(middle))/2, y);
                clipped.dispose();
            }
        }
        
        if( end != null && width3 > 0 ) {
            if( width3 == width ) {
                g2.drawString(end, width - fm.stringWidth(end), y);
            } else {
                Graphics clipped = g2.create(x3, 0, width3, boxHeight);
                clipped.drawString(end, width3 - fm.stringWidth(end), y);
                clipped.dispose();
            }
        }
    }
   
    public void end() {
        // After end, begin must be called again before another job.
        firstPage = false;

        PaintUtil.setPrintGraphics(null);
        
        RootGadget gadget = ((GadgetHost) gadgetPanel).getRoot();
                
        // A null boundaries means beginPrinting never ran, so there is no changed layout to
        // restore.
        if( boundaries != null && gadget.getChildCount() > 0 ) {
            gadget.layout(savedConstraints.width, savedConstraints.height);
            gadget.repaint(true);
        }        
        
        if( invoker != null && boundaries != null ) {
            // Report that all pages have been printed.
            invoker.printingPage(this, boundaries.length, boundaries.length);
        }
        
        // Clearing boundaries makes a second end call skip the relayout and the final
        // notification.
        boundaries = null;
    }
    
    private PrintInvoker invoker;

    private String headerBegin;
    private String headerMiddle;
    private String headerEnd;
    private Font headerFont;
    private Color headerColor;
    private boolean underlineHeader;
    private int headerGap;
    
    private String footerBegin;
    private String footerMiddle;
    private String footerEnd;
    private Font footerFont;
    private Color footerColor;
    private boolean overlineFooter;
    private int footerGap;
    
    private Gadget printedGadget;
    private Container gadgetPanel;
    
    /**
     * pageLeft and pageTop are pixel offsets, kept as doubles for translation.
     */
    private double pageLeft;
    private double pageTop;
    private int pageWidth;
    private int pageHeight;
    
    private boolean firstPage;
    private Dimension savedConstraints;
    
    /**
     * printedLeft, printedTop, printedWidth and printedHeight give the printed gadget's bounds in
     * panel pixels after the page-width layout.
     */
    private int printedLeft;
    private int printedTop;
    private int printedWidth;
    private int printedHeight;
    
    // The body of each page starts at bodyTop and the printed gadget
    // is divided in page fragments whose height is up to bodyMaxHeight
    // pixels.
    private double bodyTop;
    private int bodyMaxHeight;
    
    // Panel y-coordinate of the top of each page, from first to last.
    private int[] boundaries;

    /**
     * Sorts atoms by ascending y1 using subtraction.
     */
    private static final class AtomCompare implements Comparator<Atom> {
        public int compare(Atom a1, Atom a2) {
            return a1.y1 - a2.y1;
        }
    }
    private static final AtomCompare atomCompare = new AtomCompare();

    private static double screenResolution;
    
    // Variable names for header and footer.
    private static final char[] VAR_NAMES = { 'I', 'C' };
}
