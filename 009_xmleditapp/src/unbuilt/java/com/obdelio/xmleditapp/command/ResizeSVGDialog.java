/*
 * Provides a modal Swing dialog for editing an SVG viewport's width, height, length units,
 * preserveAspectRatio fit mode and alignment, with a live sketch of the result. Info carries the
 * read-only context (resolution, font metrics, default size, viewBox) and the editable values, and
 * converts them to and from SVG attribute strings. getInfo validates an Info, loads it into the
 * controls, works on a copy held in previewInfo, blocks while the dialog is shown, and returns
 * that copy on OK or null on cancel. Every control sends "preview", which copies the controls into
 * previewInfo and repaints PreviewCanvas. PreviewCanvas reads previewInfo to place the image
 * inside the viewport. The static lengthToPixels methods turn lengths into pixels, treating
 * resolution as pixels per inch.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.styledgadget.Icon;
import com.obdelio.xmledit.xmlutil.XMLUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

/**
 * Resize an open SVG element.
 */
public class ResizeSVGDialog extends JDialog
    implements ActionListener
{
    // units of length ---------------------------------------------------------

    /**
     * User unit (1 pixel).
     */
    public static final int UNIT_PX = 0;

    /**
     * Inches.
     */
    public static final int UNIT_IN = 1;

    /**
     * Centimeters.
     */
    public static final int UNIT_CM = 2;

    /**
     * Millimeters.
     */
    public static final int UNIT_MM = 3;

    /**
     * Points (1/72 inch).
     */
    public static final int UNIT_PT = 4;

    /**
     * Picas (1/6 inch).
     */
    public static final int UNIT_PC = 5;

    /**
     * Relative to font-size.
     */
    public static final int UNIT_EM = 6;

    /**
     * Relative to x-height.
     */
    public static final int UNIT_EX = 7;

    // attribute preserveAspectRatio -------------------------------------------

    /**
     * 'meet' :<br>
     * Scale the image uniformly (maintaining the image's aspect ratio) so that
     * the limiting dimension fits exactly within the viewport.
     */
    public static final int ASPECT_RATIO_MEET = 0;

    /**
     * 'slice' :<br>
     * Scale the image uniformly (maintaining the image's aspect ratio) so that
     * the image resolution in the nonlimiting dimension matches the viewport
     * resolution.
     */
    public static final int ASPECT_RATIO_SLICE = 1;

    /**
     * 'none' :<br>
     * Scale the image in both X and Y to match the viewport.
     */
    public static final int ASPECT_RATIO_NONE = 2;

    /**
     * 'center'.
     */
    public static final int HALIGN_CENTER = 0;

    /**
     * 'left'.
     */
    public static final int HALIGN_LEFT = 1;

    /**
     * 'right'.
     */
    public static final int HALIGN_RIGHT = 2;

    /**
     * 'middle'.
     */
    public static final int VALIGN_MIDDLE = 0;

    /**
     * 'bottom'.
     */
    public static final int VALIGN_BOTTOM = 1;

    /**
     * 'top'.
     */
    public static final int VALIGN_TOP = 2;

    // ---

    public static final class Info implements Cloneable
    {
        // Input:

        public double resolution;

        /**
         * Used only for em and ex lengths: one em is the font height and one ex is half the
         * ascent.
         */
        public FontMetrics fontMetrics;

        /**
         * getInfo requires both to be positive and substitutes them when width or height is not
         * positive.
         */
        public int defaultWidth;
        public int defaultHeight;

        /**
         * Stored in pixels, since setViewBoxAttribute converts each item through lengthToPixels;
         * getInfo requires positive width and height.
         */
        public double viewBoxX;
        public double viewBoxY;
        public double viewBoxWidth;
        public double viewBoxHeight;

        // Input/Output:

        public double width;
        /**
         * Index into UNIT_NAMES (UNIT_PX to UNIT_EX), which is also the selected index of the
         * matching unit combo box.
         */
        public int widthUnit;
        public double height;
        public int heightUnit;
        public int aspectRatio; // one of 'ASPECT_RATIO_*'
        public int hAlign; // one of 'HALIGN_*'
        public int vAlign; // one of 'VALIGN_*'

        // ---

        public boolean
        setWidthAttribute(String width)
        {
            // Parses a value such as "12.5cm" into width and widthUnit; returns false and leaves
            // both fields unchanged when the string is null, unparsable or not positive.
            if(width == null)
                return false;

            width = width.trim();

            // A unitless number gives -1 and is treated as pixels; otherwise the two-character
            // suffix is cut off, so "12.5cm" yields unit UNIT_CM and the number "12.5", and "10px"
            // yields UNIT_PX and "10".
            int lengthUnit = lengthUnit(width);

            if(lengthUnit < 0)
                lengthUnit = UNIT_PX;
            else
                width = width.substring(0, width.length()-2);

            double d;

            try {
                d = Double.parseDouble(width);
            } catch(NumberFormatException e) {
                return false;
            }

            // Zero and negative sizes are rejected here, as is any text such as "50%" that has no
            // recognised suffix and fails to parse.
            if(d <= 0)
                return false;

            this.width = d;
            this.widthUnit = lengthUnit;
            return true;
        }

        /**
         * Mirrors setWidthAttribute for height and heightUnit, with the same suffix handling and
         * the same false results.
         */
        public boolean
        setHeightAttribute(String height)
        {
            if(height == null)
                return false;

            height = height.trim();

            int lengthUnit = lengthUnit(height);

            if(lengthUnit < 0)
                lengthUnit = UNIT_PX;
            else
                height = height.substring(0, height.length()-2);

            double d;

            try {
                d = Double.parseDouble(height);
            } catch(NumberFormatException e) {
                return false;
            }

            if(d <= 0)
                return false;

            this.height = d;
            this.heightUnit = lengthUnit;
            return true;
        }

        public boolean
        setViewBoxAttribute(String viewBox)
        {
            if(viewBox == null)
                return false;

            // Exactly four items are needed (x, y, width, height); any other count returns false
            // with the viewBox fields untouched.
            String[] a = XMLUtil.splitList(viewBox);

            if(a.length != 4)
                return false;

            double x, y, w, h;

            try {
                // Items may carry unit suffixes and are converted with this Info's resolution and
                // fontMetrics, so both must be set before this is called when such suffixes can
                // occur.
                x = ResizeSVGDialog.lengthToPixels(a[0], this);
                y = ResizeSVGDialog.lengthToPixels(a[1], this);
                w = ResizeSVGDialog.lengthToPixels(a[2], this);
                h = ResizeSVGDialog.lengthToPixels(a[3], this);
            } catch(NumberFormatException e) {
                return false;
            }

            // x and y may be zero or negative, but a zero or negative width or height is refused;
            // fields change only after all four items pass.
            if(w <= 0 || h <= 0)
                return false;

            viewBoxX = x;
            viewBoxY = y;
            viewBoxWidth = w;
            viewBoxHeight = h;
            return true;
        }

        public boolean
        setPreserveAspectRatioAttribute(String s)
        {
            if(s == null)
                return false;

            String align = null;
            String meetOrSlice = null;

            // One item is the align value; two items are either "defer" plus align or align plus
            // meet/slice; with three items the first is skipped and the rest are align and
            // meet/slice. "xMinYMax slice" gives HALIGN_LEFT, VALIGN_BOTTOM, ASPECT_RATIO_SLICE.
            String[] a = XMLUtil.splitList(s);

            switch(a.length) {
            case 1:
                align = a[0];
                break;
            case 2:
                if("defer".equals(a[0])) {
                    align = a[1];
                } else {
                    align = a[0];
                    meetOrSlice = a[1];
                }
                break;
            case 3:
                align = a[1];
                meetOrSlice = a[2];
                break;
            default:
                return false;
            }

            int ratio;
            // These defaults remain when align is "none", so a parsed "none" always stores
            // center/middle alignment.
            int hAlign = HALIGN_CENTER;
            int vAlign = VALIGN_MIDDLE;

            if("none".equals(align)) {
                ratio = ASPECT_RATIO_NONE;
            } else {
                if("xMinYMin".equals(align)) {
                    hAlign = HALIGN_LEFT;
                    vAlign = VALIGN_TOP;
                } else if("xMidYMin".equals(align)) {
                    hAlign = HALIGN_CENTER;
                    vAlign = VALIGN_TOP;
                } else if("xMaxYMin".equals(align)) {
                    hAlign = HALIGN_RIGHT;
                    vAlign = VALIGN_TOP;
                } else if("xMinYMid".equals(align)) {
                    hAlign = HALIGN_LEFT;
                    vAlign = VALIGN_MIDDLE;
                } else if("xMidYMid".equals(align)) {
                    hAlign = HALIGN_CENTER;
                    vAlign = VALIGN_MIDDLE;
                } else if("xMaxYMid".equals(align)) {
                    hAlign = HALIGN_RIGHT;
                    vAlign = VALIGN_MIDDLE;
                } else if("xMinYMax".equals(align)) {
                    hAlign = HALIGN_LEFT;
                    vAlign = VALIGN_BOTTOM;
                } else if("xMidYMax".equals(align)) {
                    hAlign = HALIGN_CENTER;
                    vAlign = VALIGN_BOTTOM;
                } else if("xMaxYMax".equals(align)) {
                    hAlign = HALIGN_RIGHT;
                    vAlign = VALIGN_BOTTOM;
                } else {
                    return false;
                }

                // A missing word or "meet" selects meet, "slice" selects slice, and any other word
                // fails the whole parse.
                if("slice".equals(meetOrSlice)) {
                    ratio = ASPECT_RATIO_SLICE;
                } else {
                    if(meetOrSlice == null || "meet".equals(meetOrSlice)) {
                        ratio = ASPECT_RATIO_MEET;
                    } else {
                        return false;
                    }
                }
            }

            // Fields are written only after the whole string has been accepted.
            aspectRatio = ratio;
            this.hAlign = hAlign;
            this.vAlign = vAlign;
            return true;
        }

        // ---


        public String
        getWidthAttribute()
        {
            // Double.toString always gives a decimal form, so 10 becomes "10.0"; pixel lengths get
            // no suffix, and width 2.5 with UNIT_IN becomes "2.5in".
            StringBuffer buf = new StringBuffer();
            buf.append(Double.toString(width));

            if(widthUnit > UNIT_PX && widthUnit <= UNIT_EX)
                buf.append(UNIT_NAMES[widthUnit]);

            return buf.toString();
        }

        public String
        getHeightAttribute()
        {
            StringBuffer buf = new StringBuffer();
            buf.append(Double.toString(height));

            if(heightUnit > UNIT_PX && heightUnit <= UNIT_EX)
                buf.append(UNIT_NAMES[heightUnit]);

            return buf.toString();
        }

        public String
        getViewBoxAttribute()
        {
            // Writes the four viewBox numbers in pixels, separated by single spaces and without
            // unit suffixes.
            StringBuffer buf = new StringBuffer();
            
            buf.append(Double.toString(viewBoxX));
            buf.append(' ');
            buf.append(Double.toString(viewBoxY));
            buf.append(' ');
            buf.append(Double.toString(viewBoxWidth));
            buf.append(' ');
            buf.append(Double.toString(viewBoxHeight));

            return buf.toString();
        }

        public String
        getPreserveAspectRatioAttribute()
        {
            // "none" ignores the alignment fields; otherwise an alignment outside the known
            // constants falls back to Mid through the default labels.
            if(aspectRatio == ASPECT_RATIO_NONE) {
                return "none";
            }

            StringBuffer buf = new StringBuffer();

            // Builds the align keyword from the x part and then the y part: HALIGN_RIGHT with
            // VALIGN_TOP gives "xMaxYMin".
            switch(hAlign) {
            default:
            case HALIGN_CENTER:
                buf.append("xMid");
                break;
            case HALIGN_LEFT:
                buf.append("xMin");
                break;
            case HALIGN_RIGHT:
                buf.append("xMax");
                break;
            }

            switch(vAlign) {
            default:
            case VALIGN_MIDDLE:
                buf.append("YMid");
                break;
            case VALIGN_BOTTOM:
                buf.append("YMax");
                break;
            case VALIGN_TOP:
                buf.append("YMin");
                break;
            }

            // The fit word is always written, so meet comes out as, for example, "xMidYMid meet"
            // instead of just the align keyword.
            if(aspectRatio == ASPECT_RATIO_SLICE) {
                buf.append(" slice");
            } else {
                buf.append(" meet");
            }

            return buf.toString();
        }

        public String
        toString()
        {
            // Lists all four attributes in SVG form; getInfo puts this text in its
            // IllegalArgumentException message.
            StringBuffer buf = new StringBuffer();

            buf.append("width='");
            buf.append(getWidthAttribute());
            buf.append('\'');

            buf.append(" height='");
            buf.append(getHeightAttribute());
            buf.append('\'');

            buf.append(" viewBox='");
            buf.append(getViewBoxAttribute());
            buf.append('\'');

            buf.append(" preserveAspectRatio='");
            buf.append(getPreserveAspectRatioAttribute());
            buf.append('\'');

            return buf.toString();
        }

        // ---

        public Info
        copy()
        {
            // Shallow copy through Object.clone: every field is a primitive except fontMetrics,
            // whose reference the copy shares; Info implements Cloneable, so the catch branch is
            // not reached.
            try {
                return (Info) clone();
            } catch(CloneNotSupportedException e) {
                // Will never happen.
                e.printStackTrace();
                return null;
            }
        }
    }

    // Implementation ----------------------------------------------------------

    private Window owner;

    /**
     * Draws previewInfo; created in initialize and placed in the first column of the layout.
     */
    private PreviewCanvas previewCanvas;

    private JTextField widthField;
    private JComboBox widthUnitCombo;
    private JTextField heightField;
    private JComboBox heightUnitCombo;

    private ButtonGroup aspectRatioGroup;
    private JRadioButton aspectRatioMeetToggle;
    private JRadioButton aspectRatioSliceToggle;
    private JRadioButton aspectRatioNoneToggle;
    private JComboBox hAlignCombo;
    private JComboBox vAlignCombo;

    /**
     * Working copy edited by preview() and read by PreviewCanvas; null until the first getInfo
     * call.
     */
    private Info previewInfo = null;
    /**
     * Set to previewInfo by ok() and to null by cancel(); getInfo returns it once the modal dialog
     * closes.
     */
    private Info result = null;

    /**
     * Built once by the first dialog and shared by every instance; because items are created in
     * constant order, each combo's selected index equals the matching UNIT_, HALIGN_ or VALIGN_
     * value.
     */
    private static ComboItem[] unitItems;
    private static ComboItem[] hAlignItems;
    private static ComboItem[] vAlignItems;

    public ResizeSVGDialog(Dialog owner)
    {
        // The final true makes the dialog modal, which lets getInfo block in setVisible until OK
        // or cancel; owner is kept for centering in getInfo.
        super(owner, Msg.msg("RS.resizeSVG"), true);

        this.owner = owner;

        initialize();
    }

    public ResizeSVGDialog(Frame owner)
    {
        // Same setup as the Dialog-owner constructor, for a Frame owner.
        super(owner, Msg.msg("RS.resizeSVG"), true);

        this.owner = owner;

        initialize();
    }

    private void
    initialize()
    {
        // Closing the window counts as cancel, so getInfo then returns null.
        addWindowListener(new WindowAdapter() {
                public void
                windowClosing(WindowEvent event)
                {
                    cancel();
                }
            }
        );

        JPanel content = (JPanel) getContentPane();
        content.setLayout(new GridBagLayout());

        // Escape sends the "cancel" command to actionPerformed from any focused control inside the
        // dialog.
        content.registerKeyboardAction(this, "cancel",
                                       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE,
							      0),
                                       JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // One constraints object is reused for every top-level cell, so each add below sets the
        // fields it relies on before adding.
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.insets.bottom = 5;
        c.anchor = GridBagConstraints.WEST;

        // First column: the preview; second column: three panels; then the
        // button panel below both.

        c.gridx = 0;
        c.gridy = 0;
        previewCanvas = new PreviewCanvas(this);
        c.gridx = 0;
        c.gridy = 0;
        // The preview spans the three rows held by the viewport, fit and align panels.
        c.gridheight = 3;
        c.fill = GridBagConstraints.VERTICAL;
        content.add(previewCanvas, c);

        JPanel viewportPanel = new JPanel(new GridBagLayout());
        viewportPanel.setBorder(
            new TitledBorder(new EtchedBorder(), Msg.msg("RSD.viewportSize"))
        );
        // gridheight goes back to 1 so each of the three panels takes a single row in the second
        // column.
        c.gridx = 1;
        c.gridy = 0;
        c.gridheight = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        content.add(viewportPanel, c);

        JPanel fitPanel = new JPanel(new GridBagLayout());
        fitPanel.setBorder(
            new TitledBorder(new EtchedBorder(), Msg.msg("RSD.fitInViewport"))
        );
        c.gridx = 1;
        c.gridy = 1;
        content.add(fitPanel, c);

        JPanel alignPanel = new JPanel(new GridBagLayout());
        alignPanel.setBorder(
            new TitledBorder(new EtchedBorder(), Msg.msg("RSD.alignInViewport"))
        );
        c.gridx = 1;
        c.gridy = 2;
        content.add(alignPanel, c);

        // GridLayout gives both buttons the same width with a 10-pixel gap; the panel spans both
        // columns of the row below.
        JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        c.gridx = 0;
        c.gridy = 3;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.CENTER;
        content.add(buttonPanel, c);

        // ---

        if(unitItems == null) {
            // One combo item per unit name, so item i stands for unit constant i.
            unitItems = new ComboItem[UNIT_NAMES.length];

            for(int i = 0; i < UNIT_NAMES.length; ++i) {
                unitItems[i] = new ComboItem(UNIT_NAMES[i], i);
            }

            // Order must stay center, left, right to match HALIGN_CENTER=0, HALIGN_LEFT=1,
            // HALIGN_RIGHT=2, because the selected index is stored directly as hAlign.
            final String[] a = {  "center", "left", "right" };

            hAlignItems = new ComboItem[a.length];
	    for(int i = 0; i < a.length; ++i) {
                hAlignItems[i] = new ComboItem(
                    Msg.msg("RSD." + a[i]), i // one of 'HALIGN_*'
                );
            }

            // Order must stay middle, bottom, top to match VALIGN_MIDDLE=0, VALIGN_BOTTOM=1,
            // VALIGN_TOP=2.
            final String[] b = { "middle", "bottom", "top" };

            vAlignItems = new ComboItem[b.length];
	    for(int i = 0; i < b.length; ++i) {
                vAlignItems[i] = new ComboItem(
                    Msg.msg("RSD." + b[i]), i // one of 'VALIGN_*'
                );
            }
        }

        // Viewport size

        GridBagConstraints cc = new GridBagConstraints();
        // Separate constraints for the cells inside the titled panels; right and bottom insets are
        // added only for the last column and last row.
        cc.insets.top = 5;
        cc.insets.left = 5;
        cc.anchor = GridBagConstraints.WEST;
        cc.fill = GridBagConstraints.NONE;
        cc.weightx = 1.0;

        cc.gridx = 0;
        cc.gridy = 0;
        String text = Msg.msg("RSD.width");
        ImageIcon help = new ImageIcon(
            Icon.get(
                42, MultiLineLabelUtil.getHelpColor()
            )
        );
        // The same help icon instance is reused for the height label below; the text sits before
        // the icon.
        JLabel label = new JLabel(DialogUtil.buttonLabel(text), help,
                                  SwingConstants.LEADING);
        label.setHorizontalTextPosition(SwingConstants.LEADING);
        label.setIconTextGap(1);
        DialogUtil.setDisplayedMnemonic(label, text);
        viewportPanel.add(label, cc);

        cc.gridx++;
        // Pressing Enter in the field sends "preview", which re-reads every control and redraws.
        widthField = new JTextField(10);
        widthField.setActionCommand("preview");
        widthField.addActionListener(this);
        viewportPanel.add(widthField, cc);
        cc.gridx++;
        // Linking the label to the field lets its displayed mnemonic move focus into the field.
        label.setLabelFor(widthField);

        // Both unit combos use unitItems, but each JComboBox builds its own model from the array,
        // so their selections stay independent.
        widthUnitCombo = new JComboBox(unitItems);
        widthUnitCombo.setEditable(false);
        widthUnitCombo.setActionCommand("preview");
        widthUnitCombo.addActionListener(this);
        cc.insets.right = 5;
        viewportPanel.add(widthUnitCombo, cc);

        cc.gridy++;
        cc.gridx = 0;
        text = Msg.msg("RSD.height");
        label = new JLabel(DialogUtil.buttonLabel(text), help,
                           SwingConstants.LEADING);
        label.setHorizontalTextPosition(SwingConstants.LEADING);
        label.setIconTextGap(1);
        DialogUtil.setDisplayedMnemonic(label, text);
        // The right inset is cleared for the label column and set again for the combo; the bottom
        // inset pads only this last row.
        cc.insets.right = 0;
        cc.insets.bottom = 5;
        viewportPanel.add(label, cc);

        cc.gridx++;
        heightField = new JTextField(10);
        heightField.setActionCommand("preview");
        heightField.addActionListener(this);
        viewportPanel.add(heightField, cc);
        cc.gridx++;
        label.setLabelFor(heightField);

        heightUnitCombo = new JComboBox(unitItems);
        heightUnitCombo.setEditable(false);
        heightUnitCombo.setActionCommand("preview");
        heightUnitCombo.addActionListener(this);
        cc.insets.right = 5;
        viewportPanel.add(heightUnitCombo, cc);

        // fitPanel

        cc = new GridBagConstraints();
        cc.insets.top = 5;
        cc.insets.left = 5;
        cc.insets.right = 5;
        cc.anchor = GridBagConstraints.WEST;
        cc.fill = GridBagConstraints.NONE;
        cc.weightx = 1.0;

        cc.gridx = 0;
        cc.gridy = 0;
        text = Msg.msg("RSD.aspectRatioMeet");
        // The three radio buttons each send "preview"; none is selected here, as getInfo makes the
        // first selection.
        aspectRatioMeetToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(aspectRatioMeetToggle, text);
        aspectRatioMeetToggle.setActionCommand("preview");
        aspectRatioMeetToggle.addActionListener(this);
        fitPanel.add(aspectRatioMeetToggle, cc);

        cc.gridy++;
        text = Msg.msg("RSD.aspectRatioNone");
        aspectRatioNoneToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(aspectRatioNoneToggle, text);
        aspectRatioNoneToggle.setActionCommand("preview");
        aspectRatioNoneToggle.addActionListener(this);
        fitPanel.add(aspectRatioNoneToggle, cc);

        cc.gridy++;
        text = Msg.msg("RSD.aspectRatioSlice");
        aspectRatioSliceToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(aspectRatioSliceToggle, text);
        aspectRatioSliceToggle.setActionCommand("preview");
        aspectRatioSliceToggle.addActionListener(this);
        cc.insets.bottom = 5;
        fitPanel.add(aspectRatioSliceToggle, cc);

        // Grouping keeps exactly one fit option selected once getInfo has chosen one, which
        // preview() relies on when mapping the toggles.
        aspectRatioGroup = new ButtonGroup();
        aspectRatioGroup.add(aspectRatioMeetToggle);
        aspectRatioGroup.add(aspectRatioNoneToggle);
        aspectRatioGroup.add(aspectRatioSliceToggle);

        // alignPanel

        cc = new GridBagConstraints();
        cc.insets.top = 5;
        cc.insets.left = 5;
        cc.anchor = GridBagConstraints.WEST;
        cc.fill = GridBagConstraints.NONE;
        cc.weightx = 1.0;

        cc.gridx = 0;
        cc.gridy = 0;
        text = Msg.msg("RSD.horizontal");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        alignPanel.add(label, cc);

        cc.gridx++;
        // Items come from hAlignItems, so the selected index is an HALIGN_ value.
        hAlignCombo = new JComboBox(hAlignItems);
        hAlignCombo.setEditable(false);
        hAlignCombo.setActionCommand("preview");
        hAlignCombo.addActionListener(this);
        cc.insets.right = 5;
        alignPanel.add(hAlignCombo, cc);

        cc.gridy++;
        cc.gridx = 0;
        // Set here because label is reassigned to the vertical label on the next lines.
        label.setLabelFor(hAlignCombo);
        text = Msg.msg("RSD.vertical");
        label = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(label, text);
        cc.insets.right = 0;
        cc.insets.bottom = 5;
        alignPanel.add(label, cc);

        cc.gridx++;
        // Items come from vAlignItems, so the selected index is a VALIGN_ value.
        vAlignCombo = new JComboBox(vAlignItems);
        vAlignCombo.setEditable(false);
        vAlignCombo.setActionCommand("preview");
        vAlignCombo.addActionListener(this);
        cc.insets.right = 5;
        alignPanel.add(vAlignCombo, cc);
        label.setLabelFor(vAlignCombo);

        // buttonPanel

        text = Msg.msg("ok");
        // OK and Cancel reach ok() and cancel() through their action commands in actionPerformed.
        JButton button = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(button, text);
        button.setActionCommand("ok");
        button.addActionListener(this);
        buttonPanel.add(button);

        text = Msg.msg("cancel");
        button = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(button, text);
        button.setActionCommand("cancel");
        button.addActionListener(this);
        buttonPanel.add(button);

        // The layout is fixed in size; getInfo packs again after filling the fields.
        pack();
        setResizable(false);
    }

    public Info
    getInfo(Info info)
    {
        // Every context value must be positive or set and every choice must lie within its
        // constant range; width and height are exempt because non-positive values mean use the
        // defaults.
        if(info.resolution <= 0
           || info.fontMetrics == null
           || info.defaultWidth <= 0
           || info.defaultHeight <= 0
           || info.viewBoxWidth <= 0
           || info.viewBoxHeight <= 0
           || info.widthUnit < UNIT_PX
           || info.widthUnit > UNIT_EX
           || info.heightUnit < UNIT_PX
           || info.heightUnit > UNIT_EX
           || info.aspectRatio < ASPECT_RATIO_MEET
           || info.aspectRatio > ASPECT_RATIO_NONE
           || info.hAlign < HALIGN_CENTER
           || info.hAlign > HALIGN_RIGHT
           || info.vAlign < VALIGN_MIDDLE
           || info.vAlign > VALIGN_TOP) {

            throw new IllegalArgumentException(
                    "invalid Info: '" + info + "'");
        }

        // A non-positive width or height takes the default number and changes the caller's Info;
        // the unit is left as given, so a width of 0 with UNIT_CM and defaultWidth 300 becomes
        // 300cm.
        if(info.width <= 0)
            info.width = info.defaultWidth;
        if(info.height <= 0)
            info.height = info.defaultHeight;

        // Selecting the text lets typing replace the value once the field has focus.
        widthField.setText(Double.toString(info.width));
        widthField.selectAll();
        // Changing a combo selection may send "preview" before previewInfo is set; on the first
        // call preview() then returns at once because previewInfo is still null.
        widthUnitCombo.setSelectedIndex(info.widthUnit);

        heightField.setText(Double.toString(info.height));
        heightField.selectAll();
        heightUnitCombo.setSelectedIndex(info.heightUnit);

        // The range check above means the default branch cannot be reached with a validated Info.
        switch(info.aspectRatio) {
        case ASPECT_RATIO_SLICE:
            aspectRatioSliceToggle.setSelected(true);
            break;
        case ASPECT_RATIO_NONE:
            aspectRatioNoneToggle.setSelected(true);
            break;
        case ASPECT_RATIO_MEET:
        default: // should not happen
            aspectRatioMeetToggle.setSelected(true);
            break;
        }

        hAlignCombo.setSelectedIndex(info.hAlign);
        vAlignCombo.setSelectedIndex(info.vAlign);

        // The dialog edits this copy, so cancelling leaves the caller's Info as it was apart from
        // the default substitution above.
        previewInfo = info.copy();

        previewCanvas.repaint();

        pack();
        // The owner is packed and positioned for again on each call, since field contents may
        // change the packed size.
        setLocationRelativeTo(owner);

        widthField.requestFocus();
        // Blocks until ok() or cancel() hides and disposes the dialog, after which result holds
        // the outcome.
        setVisible(true);

        return result;
    }

    // ---

    public void
    actionPerformed(ActionEvent event)
    {
        // Routes the three commands used by the buttons, fields, combos, toggles and Escape key;
        // any other command is ignored.
        String cmd = event.getActionCommand();

        if(cmd.equals("ok"))
            ok();
        else if(cmd.equals("cancel"))
            cancel();
        else if(cmd.equals("preview"))
            preview();
    }

    private boolean
    preview()
    {
        // Controls fire while getInfo fills them in; without a working copy there is nothing to
        // update or draw.
        if(previewInfo == null)
            return false;

        // Unparsable text is mapped to -1 so a single test rejects both bad and non-positive
        // input: "abc" and "0" both flag the field and return false.
        String str = widthField.getText().trim();

        double d;
        try {
            d = Double.parseDouble(str);
        } catch(NumberFormatException e) {
            d = -1;
        }

        if(d <= 0) {
            DialogUtil.badField(widthField);
            return false;
        }

        // Height is checked before anything is written, so a bad height leaves previewInfo fully
        // unchanged.
        str = heightField.getText().trim();

        double e;
        try {
            e = Double.parseDouble(str);
        } catch(NumberFormatException ee) {
            e = -1;
        }

        if(e <= 0) {
            DialogUtil.badField(heightField);
            return false;
        }

        previewInfo.width = d;
        previewInfo.height = e;
        // Selected indices are stored directly, relying on the item order built in initialize.
        previewInfo.widthUnit = widthUnitCombo.getSelectedIndex();
        previewInfo.heightUnit = heightUnitCombo.getSelectedIndex();

        // Maps the one selected toggle to its ASPECT_RATIO_ constant, with meet as the fallback.
        if(aspectRatioSliceToggle.isSelected()) {
            previewInfo.aspectRatio = ASPECT_RATIO_SLICE;
        } else if(aspectRatioNoneToggle.isSelected()) {
            previewInfo.aspectRatio = ASPECT_RATIO_NONE;
        } else {
            // Actually, aspectRatioMeetToggle.isSelected() == true.
            previewInfo.aspectRatio = ASPECT_RATIO_MEET;
        }

        previewInfo.hAlign = hAlignCombo.getSelectedIndex();
        previewInfo.vAlign = vAlignCombo.getSelectedIndex();

        // Returns true only after every value is copied and the preview is redrawn; ok() uses this
        // result.
        previewCanvas.repaint();

        return true;
    }

    private void
    ok()
    {
        // An invalid field keeps the dialog open with that field flagged, so OK never returns a
        // partly edited Info.
        if(!preview())
            return;

        // The working copy itself becomes the result that getInfo returns.
        result = previewInfo;

        setVisible(false);
        dispose();
    }

    final void
    cancel()
    {
        // Reached from the Cancel button, the Escape key and the window close box; getInfo then
        // returns null.
        result = null;

        setVisible(false);
        dispose();
    }

    // static methods, etc. ----------------------------------------------------

    private static final class ComboItem
    {
        /**
         * toString returns this text, which JComboBox shows for each item.
         */
        public String label;
        public int value;

        public ComboItem(String label, int value)
        {
            super();
            this.label = label;
            this.value = value;
        }

        public String
        toString()
        {
            return label;
        }
    }

    /**
     * Sketches the viewport and the image placed in it, scaled to fit the panel; it reads
     * dialog.previewInfo directly, so it must not be painted before getInfo has set that copy.
     */
    public static final class PreviewCanvas extends JPanel
    {
        /**
         * The normal stroke restores the default after dashed drawing; the dashed stroke marks the
         * image part lying outside the viewport.
         */
        private Stroke normalStroke; // imageRect/viewportRect
        private Stroke dashStroke; // imageRect

        private final ResizeSVGDialog dialog;

        public PreviewCanvas(ResizeSVGDialog dialog)
        {
            super();

            this.dialog = dialog;

            // See getPreferredSize().
            setFont(new Font("SansSerif", Font.PLAIN, 10));
            setBorder(new BevelBorder(BevelBorder.LOWERED));

            normalStroke = new BasicStroke();
            // Dash pattern of 2 pixels drawn and 3 pixels skipped, starting at phase 0.
            dashStroke =  new BasicStroke(1.0f, BasicStroke.CAP_SQUARE,
                                          BasicStroke.JOIN_MITER,
                                          10.0f, new float[] { 2.0f, 3.0f },
                                          0.0f);
        }

        public Dimension
        getMinimumSize()
        {
            // Matching the preferred size keeps GridBagLayout from shrinking the canvas.
            return getPreferredSize();
        }

        public Dimension
        getPreferredSize()
        {
            // Square side = widest label or font height, plus a margin on both sides, and never
            // below 250; labels 40 pixels wide give 50, raised to 250, plus the border insets.
            FontMetrics metrics = getFontMetrics(getFont());

            int dim = metrics.stringWidth(Msg.msg("RSD.image"));
            dim = Math.max(dim, metrics.stringWidth(Msg.msg("RSD.viewport")));
            dim = Math.max(dim, metrics.getHeight());
            dim += 2 * PREVIEW_CANVAS_MARGIN;
            dim = Math.max(dim, 250);

            Insets insets = getInsets();
            return new Dimension(dim + insets.left + insets.right,
                                 dim + insets.top + insets.bottom);
        }


        protected void
        paintComponent(Graphics g)
        {
            super.paintComponent(g);

            // Converts the entered sizes to pixels with the dialog's resolution and font metrics,
            // so all later geometry is in pixels.
            double viewportWidth = lengthToPixels(
                    dialog.previewInfo.width, dialog.previewInfo.widthUnit,
                    dialog.previewInfo);
            double viewportHeight = lengthToPixels(
                    dialog.previewInfo.height, dialog.previewInfo.heightUnit,
                    dialog.previewInfo);

            // IMPORTANT: in this painting code, we work with non-integer
            // viewportWidth, viewportHeight, imageX, imageY, imageWidth,
            // imageHeight, etc.

            double imageX, imageY, imageWidth, imageHeight;

            // With "none" the image is stretched to fill the viewport exactly, possibly with
            // different x and y scales.
            if(dialog.previewInfo.aspectRatio == ASPECT_RATIO_NONE) {
                imageX = 0;
                imageY = 0;
                imageWidth = viewportWidth;
                imageHeight = viewportHeight;
            } else {
                // Viewport 200x100 over viewBox 100x100 gives sx=2, sy=1; meet takes 1, giving a
                // 100x100 image, and slice takes 2, giving 200x200 that overflows vertically.
                double sx = viewportWidth / dialog.previewInfo.viewBoxWidth;
                double sy = viewportHeight / dialog.previewInfo.viewBoxHeight;
                double scaleFactor;

                if(dialog.previewInfo.aspectRatio == ASPECT_RATIO_SLICE) {
                    scaleFactor = Math.max(sx, sy);
                } else {
                    scaleFactor = Math.min(sx, sy);
                }

                imageWidth = dialog.previewInfo.viewBoxWidth * scaleFactor;
                imageHeight = dialog.previewInfo.viewBoxHeight * scaleFactor;

                // Offsets are relative to the viewport's top-left; centering the 100x100 meet
                // image in the 200-wide viewport gives imageX=50, and with slice the offsets can
                // be negative.
                switch(dialog.previewInfo.hAlign) {
                default:
                case HALIGN_CENTER:
                    imageX = (viewportWidth - imageWidth) / 2;
                    break;
                case HALIGN_LEFT:
                    imageX = 0;
                    break;
                case HALIGN_RIGHT:
                    imageX = viewportWidth - imageWidth;
                    break;
                }

                // Centering the 200x200 slice image in the 100-high viewport gives imageY=-50.
                switch(dialog.previewInfo.vAlign) {
                default:
                case VALIGN_MIDDLE:
                    imageY = (viewportHeight - imageHeight) / 2;
                    break;
                case VALIGN_BOTTOM:
                    imageY = viewportHeight - imageHeight;
                    break;
                case VALIGN_TOP:
                    imageY = 0;
                    break;
                }
            }

            // ---

            Font font = getFont();
            FontMetrics metrics = g.getFontMetrics(font);

            Dimension size = getSize();
            Insets insets = getInsets();

            // Margin around the drawing.
            final int P = PREVIEW_CANVAS_MARGIN;

            // The top leaves a text line free for the viewport label drawn above the viewport
            // frame.
            int originX = insets.left + P;
            int originY = insets.top + metrics.getHeight() + P;
            int availWidth = size.width - insets.right - P - originX;
            int availHeight = size.height - insets.bottom - P - originY;

            // One scale must fit both the viewport and the image; with 200x180 available, viewport
            // 200x100 and image 200x200, the viewport allows 1.0 but the image only 0.9, so 0.9 is
            // used.
            double scaleFactor = Math.min(
                availWidth / viewportWidth, availHeight / viewportHeight
            );
            scaleFactor = Math.min(scaleFactor,
                    Math.min(availWidth / imageWidth, availHeight / imageHeight)
            );

            // Offsets are scaled with the sizes so the image keeps the same position relative to
            // the viewport.
            viewportWidth *= scaleFactor;
            viewportHeight *= scaleFactor;
            imageX *= scaleFactor;
            imageY *= scaleFactor;
            imageWidth *= scaleFactor;
            imageHeight *= scaleFactor;

            // Rounding to nearest happens only after all scaling, so errors do not build up along
            // the way.
            int viewportRectWidth = (int) Math.rint(viewportWidth);
            int viewportRectHeight = (int) Math.rint(viewportHeight);
            int imageRectX = (int) Math.rint(imageX);
            int imageRectY = (int) Math.rint(imageY);
            int imageRectWidth = (int) Math.rint(imageWidth);
            int imageRectHeight = (int) Math.rint(imageHeight);

            String viewportLabel = Msg.msg("RSD.viewport");
            String imageLabel = Msg.msg("RSD.image");

            // Drawing uses a copy of the Graphics so translation, clipping and stroke changes do
            // not reach later painting.
            Graphics2D g2d = (Graphics2D) g.create();

            // Centers the scaled viewport in the available area; image coordinates stay relative
            // to the viewport origin.
            g2d.translate(originX + (availWidth - viewportRectWidth) / 2,
                          originY + (availHeight - viewportRectHeight) / 2);
            g2d.setFont(font);
            g2d.setColor(Color.blue);
            // First pass: the dashed outline is drawn unclipped, so any part outside the viewport
            // stays visible; the white fill below then covers the part inside.
            paintImage(g2d, imageLabel, true,
                       imageRectX, imageRectY, imageRectWidth, imageRectHeight);

            g2d.setColor(Color.white);
            g2d.fillRect(0, 0, viewportRectWidth, viewportRectHeight);
            g2d.setColor(Color.black);
            // The frame sits one pixel outside the filled area on every side, so it is not covered
            // by the clipped image drawn later.
            g2d.drawRect(-1, -1, viewportRectWidth + 2 - 1,
                         viewportRectHeight + 2 - 1);
            // Puts the label's baseline far enough above the frame that its descenders clear the
            // top edge.
            g2d.drawString(viewportLabel, 0, -1 - metrics.getDescent() - 1);

            // We must clip the painting in order to avoid painting the image
            // outside the viewport.
            g2d.setClip(0, 0, viewportRectWidth, viewportRectHeight);
            g2d.setColor(Color.blue);
            // Second pass: the solid outline, limited by the clip to the inside of the viewport,
            // redraws the part the white fill covered.
            paintImage(g2d, imageLabel, false,
                       imageRectX, imageRectY, imageRectWidth, imageRectHeight);

            // Releases the copy made by create.
            g2d.dispose();
        }

        private void
        paintImage(Graphics2D g2d, String label, boolean dashed,
                   int imageX, int imageY, int imageWidth, int imageHeight)
        {
            // Only the rectangle and diagonals use the dashed stroke; it is reset before the label
            // so text is never drawn dashed.
            if(dashed)
                g2d.setStroke(dashStroke);

            // The -1 makes the outline cover exactly imageWidth by imageHeight pixels; the two
            // diagonals form the usual image placeholder cross.
            g2d.drawRect(imageX, imageY, imageWidth - 1, imageHeight - 1);
            g2d.drawLine(imageX, imageY, imageX + imageWidth - 1,
                         imageY + imageHeight - 1);
            g2d.drawLine(imageX + imageWidth - 1, imageY, imageX,
                         imageY + imageHeight - 1);

            if(dashed)
                g2d.setStroke(normalStroke);

            // Offsetting by the ascent puts the top of the text one pixel inside the image's
            // top-left corner.
            g2d.drawString(label, imageX + 1,
                           imageY + 1 + g2d.getFontMetrics().getAscent());
        }
    }

    // ---

    public static final int lengthUnit(String width)
    {
        // Returns the index of the first name that ends the string, so "10px" gives UNIT_PX;
        // matching is case-sensitive, and a string with no suffix, including an empty one, gives
        // -1.
        for(int i = 0; i < UNIT_NAMES.length; ++i) {
            if(width.endsWith(UNIT_NAMES[i]))
                return i;
        }

        return -1;
    }

    public static final double lengthToPixels(String width, Info info)
        throws NumberFormatException
    {
        // Every unit name is two characters long, so cutting two characters strips the suffix; a
        // parse failure propagates as NumberFormatException, which setViewBoxAttribute catches.
        int lengthUnit = lengthUnit(width);

        if(lengthUnit >= 0) 
            width = width.substring(0, width.length()-2);

        double d = Double.parseDouble(width);

        // An unknown unit (-1) falls through the conversion unchanged, so plain numbers are taken
        // as pixels.
        return lengthToPixels(d, lengthUnit, info.resolution, info.fontMetrics);
    }

    public static final double lengthToPixels(
        double d, int lengthUnit, Info info)
    {
        // Reads resolution and font metrics from the Info; the unit must be a UNIT_ constant or a
        // value that leaves the number as pixels.
        return lengthToPixels(d, lengthUnit, info.resolution, info.fontMetrics);
    }

    public static final double lengthToPixels(
        double d, int lengthUnit, double resolution, FontMetrics fontMetrics)
    {
        // Physical units scale by resolution as pixels per inch: with 72, "2.54cm" becomes 72,
        // "36pt" becomes 36 and "1pc" becomes 12. Pixels and any unmatched unit stay unchanged,
        // and fontMetrics is touched only for em and ex.
        switch(lengthUnit) {
        case UNIT_IN:
            d *= resolution;
            break;
        case UNIT_CM:
            d = d / 2.54 * resolution;
            break;
        case UNIT_MM:
            d = d / 25.4 * resolution;
            break;
        case UNIT_PT:
            d = d / 72 * resolution;
            break;
        case UNIT_PC:
            d = d / 6 * resolution;
            break;
        case UNIT_EM:
            d *= fontMetrics.getHeight();
            break;
        case UNIT_EX:
            d = d * fontMetrics.getAscent() / 2.0;
            break;
        }

        return d;
    }

    // ---

    // Indexed by the UNIT_* constants.
    private static final String[] UNIT_NAMES = {
        "px", "in", "cm", "mm", "pt", "pc", "em", "ex"
    };

    /**
     * Pixels of space around the drawing, used by both getPreferredSize and paintComponent.
     */
    private static final int PREVIEW_CANVAS_MARGIN = 5;
}
