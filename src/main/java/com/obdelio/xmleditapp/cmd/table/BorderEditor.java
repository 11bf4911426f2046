/*
 * Shows a panel for choosing, per table edge and per inner row or column separator, whether a line
 * is unspecified, on or off, with a live preview. Each part has a three-value combo box that is
 * created only if the constructor flag for that part is set. doLayout places the combos on a fixed
 * grid and records the panel size. paintComponent reads the current selections straight from the
 * combos and draws them over a dotted grid. The public setters and getters read and write those
 * same combos, so the combos are the only store of the selected values.
 */
package com.obdelio.xmleditapp.cmd.table;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.LabeledValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.Border;

public final class BorderEditor
    extends JPanel
    implements ActionListener
{
    /**
     * Fixed at construction; a combo whose flag is false is never created and stays null, so every
     * access below first checks its flag.
     */
    public final boolean editBorders;
    public final boolean editRowSeparator;
    public final boolean editColumnSeparator;

    private JComboBox borderTopCombo;
    private JComboBox borderBottomCombo;
    private JComboBox borderLeftCombo;
    private JComboBox borderRightCombo;
    private JComboBox rowSeparatorCombo;
    private JComboBox columnSeparatorCombo;
    /**
     * Set by doLayout and read again by paintComponent, so painting depends on a layout having run
     * first.
     */
    private int comboW;
    private int comboH;
    private int comboHGap;
    private int comboVGap;
    /**
     * Fixed size returned by all three size getters; it is rebuilt on each doLayout.
     */
    private Dimension size;

    private Color previewColor;
    private Color borderColor;
    private Color borderOffColor;

    /**
     * True only while setSelectedValue changes a combo, so the action event that change fires does
     * not cause a second repaint.
     */
    private boolean settingValue;

    // ------------------------------------------------------------------------

    public BorderEditor(
	boolean editBorders,
	boolean editRowSeparator, boolean editColumnSeparator)
    {
	// No layout manager: doLayout places every child itself.
	super(null);

	this.editBorders = editBorders;
	this.editRowSeparator = editRowSeparator;
	this.editColumnSeparator = editColumnSeparator;

	previewColor = Color.white;
	borderOffColor = Color.red;

	if( editBorders )
	{
	    borderTopCombo = createCombo("border_top");
	    borderBottomCombo = createCombo("border_bottom");
	    borderLeftCombo = createCombo("border_left");
	    borderRightCombo = createCombo("border_right");
	}

	if( editRowSeparator )
	{
	    rowSeparatorCombo = createCombo("row_separator");
	}

	if( editColumnSeparator )
	{
	    columnSeparatorCombo = createCombo("column_separator");
	}

	// These static gaps are shared by all instances and are computed only once, by the first
	// instance built.
	if( PREVIEW_HGAP == 0 )
	    PREVIEW_HGAP = PREVIEW_VGAP = AWTUtil.px(10);

	doLayout();
    }

    private JComboBox createCombo(String key)
    {
	JComboBox combo = new JComboBox(COMBO_VALUES);
	combo.setToolTipText(Msg.msg(key));
	combo.setActionCommand(key);
	combo.addActionListener(this);
	add(combo);

	// A null layout never sizes children, so each combo is given its preferred size here.
	Dimension mps = combo.getPreferredSize();
	combo.setPreferredSize(mps);
	combo.setSize(mps);

	return combo;
    }

    public void actionPerformed(ActionEvent ev)
    {
	// User choices repaint the preview; programmatic changes repaint from their setter instead.
	if( ! settingValue )
	    repaint();
    }

    public void setBorder(Border border)
    {
	super.setBorder(border);
	// New insets shift every combo and change the total size, so the layout must be redone.
	doLayout();
    }

    public void doLayout()
    {
	// Cell size comes from the first combo that exists; with no combos a 20 by 20 unit fallback
	// keeps the grid drawable.
	Dimension mps = this.editBorders ?
	    borderTopCombo.getPreferredSize() :
	    this.editRowSeparator ?
	    rowSeparatorCombo.getPreferredSize() :
	    this.editColumnSeparator ?
	    columnSeparatorCombo.getPreferredSize() :
	    DialogUtil.pxDimension(20, 20);

	comboW = mps.width;
	comboH = mps.height;

	// Gaps are never smaller than a combo, so neighbouring combos cannot overlap.
	comboHGap = Math.max(comboW, AWTUtil.px(30));
	comboVGap = Math.max(comboH, AWTUtil.px(20));

	// ---

	int W = comboW +
	    PREVIEW_HGAP + 3*comboW +
	    2*comboHGap;

	// Example: combos 60 by 24, gap minimums below that, and a preview gap of 10 give comboHGap 60
	// and comboVGap 24, so W = 60+10+180+120 = 370 and H = 72+48+10+24 = 154 before insets.
	int H = 3*comboH +
	    2*comboVGap +
	    PREVIEW_VGAP +
	    comboH;

	Insets insets = getInsets();
	W += (insets.left + insets.right);
	H += (insets.top + insets.bottom);

	size = new Dimension(W, H);

	// ---

	int x = insets.left;
	int y = insets.top;

	if( this.editBorders )
	    borderTopCombo.setLocation(x, y);

	// The left column holds top, row separator and bottom, spaced so that they span exactly the
	// preview's height and line up with its top, middle and bottom.
	y += (comboH + comboVGap);

	if( this.editRowSeparator )
	    rowSeparatorCombo.setLocation(x, y);

	y += (comboH + comboVGap);

	if( this.editBorders )
	    borderBottomCombo.setLocation(x, y);

	// ---

	x = insets.left + comboW + PREVIEW_HGAP;
	// The bottom row holds left, column separator and right under the preview, spaced to span its
	// width; it starts right of the left column.
	y = H - insets.bottom - comboH;

	if( this.editBorders )
	    borderLeftCombo.setLocation(x, y);

	x += (comboW + comboHGap);

	if( this.editColumnSeparator )
	    columnSeparatorCombo.setLocation(x, y);

	x += (comboW + comboHGap);

	if( this.editBorders )
	    borderRightCombo.setLocation(x, y);
    }

    public Dimension getMinimumSize()
    {
	return size;
    }

    public Dimension getPreferredSize()
    {
	return size;
    }

    public Dimension getMaximumSize()
    {
	return size;
    }

    public boolean isOpaque()
    {
	return false;
    }

    // --- Property: border, row separator, column separator visibility

    public void setBorderTop(Boolean v)
    {
	// Does nothing if borders are not editable or the value is already selected; the != test
	// compares references, so it relies on the Boolean constants.
	if( this.editBorders && v != getSelectedValue(borderTopCombo) )
	{
	    setSelectedValue(borderTopCombo, v);
	    repaint();
	}
    }

    public void setBorderBottom(Boolean v)
    {
	if( this.editBorders && v != getSelectedValue(borderBottomCombo) )
	{
	    setSelectedValue(borderBottomCombo, v);
	    repaint();
	}
    }

    public void setBorderLeft(Boolean v)
    {
	if( this.editBorders && v != getSelectedValue(borderLeftCombo) )
	{
	    setSelectedValue(borderLeftCombo, v);
	    repaint();
	}
    }

    public void setBorderRight(Boolean v)
    {
	if( this.editBorders && v != getSelectedValue(borderRightCombo) )
	{
	    setSelectedValue(borderRightCombo, v);
	    repaint();
	}
    }

    public void setRowSeparator(Boolean v)
    {
	if( this.editRowSeparator && v != getSelectedValue(rowSeparatorCombo) )
	{
	    setSelectedValue(rowSeparatorCombo, v);
	    repaint();
	}
    }

    public void setColumnSeparator(Boolean v)
    {
	if( this.editColumnSeparator &&
	    v != getSelectedValue(columnSeparatorCombo) )
	{
	    setSelectedValue(columnSeparatorCombo, v);
	    repaint();
	}
    }

    private void setSelectedValue(JComboBox combo, Boolean v)
    {
	// Values are matched by reference against the entries of COMBO_VALUES; a value that matches
	// none selects index 0.
	int index = 0; // Unspecified.

	for(int i = 0; i < COMBO_VALUES.length; ++i)
	{
	    if( COMBO_VALUES[i].value == v )
	    {
		index = i;
		break;
	    }
	}

	// Raised around the call because setSelectedIndex fires actionPerformed synchronously.
	settingValue = true;
	combo.setSelectedIndex(index);
	settingValue = false;
    }

    private Boolean getSelectedValue(JComboBox combo)
    {
	LabeledValue selected = (LabeledValue) combo.getSelectedItem();

	// No selection reads the same as unspecified.
	return selected == null ? null : (Boolean) selected.value;
    }

    public Boolean getBorderTop()
    {
	// A part that is not editable reports null, just like an unspecified one.
	return this.editBorders ?
	    getSelectedValue(borderTopCombo) : null;
    }

    public Boolean getBorderBottom()
    {
	return this.editBorders ?
	    getSelectedValue(borderBottomCombo) : null;
    }

    public Boolean getBorderLeft()
    {
	return this.editBorders ?
	    getSelectedValue(borderLeftCombo) : null;
    }

    public Boolean getBorderRight()
    {
	return this.editBorders ?
	    getSelectedValue(borderRightCombo) : null;
    }

    public Boolean getRowSeparator()
    {
	return this.editRowSeparator ?
	    getSelectedValue(rowSeparatorCombo) : null;
    }

    public Boolean getColumnSeparator()
    {
	return this.editColumnSeparator ?
	    getSelectedValue(columnSeparatorCombo) : null;
    }

    // --- Property: preview color

    public void setPreviewColor(Color v)
    {
	// Null falls back to white, so painting always has a background colour.
	if( v == null )
	    v = Color.white;

	previewColor = v;
	repaint();
    }

    public Color getPreviewColor()
    {
	return previewColor;
    }

    // --- Property: border color

    /**
     * Default: <code>getForeground()</code>.
     */
    public void setBorderColor(Color v)
    {
	// Null is kept here and only replaced by getForeground() when painting.
	borderColor = v;
	repaint();
    }

    public Color getBorderColor()
    {
	return borderColor;
    }

    // --- Property: border off color

    /**
     * Default: red. null means: don't paint cell's borders which are not
     * visible.
     */
    public void setBorderOffColor(Color v)
    {
	borderOffColor = v;
	repaint();
    }

    public Color getBorderOffColor()
    {
	return borderOffColor;
    }

    // --- Custom

    private static int PREVIEW_HGAP;
    private static int PREVIEW_VGAP;

    /**
     * Order sets the combo indexes: 0 unspecified (null), 1 on, 2 off.
     */
    private static final LabeledValue[] COMBO_VALUES = new LabeledValue[] {
	new LabeledValue("-", null),
	new LabeledValue(Msg.msg("on"), Boolean.TRUE),
	new LabeledValue(Msg.msg("off"), Boolean.FALSE)
    };

    /**
     * One-pixel line drawn 1 on and 2 off, used for the reference grid.
     */
    private static final BasicStroke DOT_STROKE =
	new BasicStroke(1f, BasicStroke.CAP_BUTT,
	    BasicStroke.JOIN_MITER, 10f, new float[] { 1f, 2f }, 0f);
    private static final BasicStroke THICK_STROKE =
	new BasicStroke(3f);

    protected void paintComponent(Graphics g)
    {
	super.paintComponent(g);

	Graphics2D g2 = (Graphics2D) g;

	// canvas

	int W = size.width;
	int H = size.height;

	Insets insets = getInsets();

	int x = insets.left;
	int y = insets.top;
	W -= (insets.left + insets.right);
	H -= (insets.top + insets.bottom);

	// The preview is the whole area minus the left column and the bottom row, so its width is
	// 3*comboW+2*comboHGap, matching the layout.
	int pW = W - (comboW + PREVIEW_HGAP);
	int pH = H - (comboH + PREVIEW_VGAP);
	int w = pW;
	int h = pH;

	int px = insets.left + comboW + PREVIEW_HGAP;
	int py = insets.top;

	// background

	g2.setColor(previewColor);
	g2.fillRect(px, py, w, h);

	// Half a combo: grid lines sit at combo centres, so each line is level with the combo that
	// controls it.
	int CX = comboW / 2;
	int CY = comboH / 2;

	// gridlines

	g2.setColor(borderColor == null ? getForeground() : borderColor);
	// Saved so the "on" lines and the end of paint return to the caller's stroke.
	Stroke saveStroke = g2.getStroke();
	g2.setStroke(DOT_STROKE);

	int right = px + w - 1;
	int last = py + h - 1;

	// horizontal lines

	y = py + CY;
	// With a preview h of 3*comboH+2*comboVGap, h/2 is the centre of the middle combo and h-CY-1
	// that of the bottom one.
	g2.drawLine(px, y, right, y);

	if( this.editRowSeparator || this.editColumnSeparator )
	{
	    // The middle lines are drawn when either separator is editable, so both stay visible even
	    // if only one separator can be set.
	    y = py + h/2;
	    g2.drawLine(px, y, right, y);
	}

	y = py + h - CY - 1;
	g2.drawLine(px, y, right, y);

	// vertical lines

	x = px + CX;
	g2.drawLine(x, py, x, last);

	if( this.editRowSeparator || this.editColumnSeparator )
	{
	    x = px + w/2;
	    g2.drawLine(x, py, x, last);
	}

	x = px + w - CX - 1;
	g2.drawLine(x, py, x, last);

	// contents

	x = px + CX;
	y = py + CY;
	// Shrinks to the rectangle between the outer grid lines, where the border lines are drawn.
	w -= (2*CX);
	h -= (2*CY);

	g2.setStroke(saveStroke);

	// Reference comparison against Boolean.TRUE, so null (unspecified) draws nothing.
	Boolean on = Boolean.TRUE;

	Boolean BTop = this.editBorders ?
	    getSelectedValue(borderTopCombo) : null;
	Boolean BBottom = this.editBorders ?
	    getSelectedValue(borderBottomCombo) : null;
	Boolean BLeft = this.editBorders ?
	    getSelectedValue(borderLeftCombo) : null;
	Boolean BRight = this.editBorders ?
	    getSelectedValue(borderRightCombo) : null;
	Boolean SRow = this.editRowSeparator ?
	    getSelectedValue(rowSeparatorCombo) : null;
	Boolean SCol = this.editColumnSeparator ?
	    getSelectedValue(columnSeparatorCombo) : null;

	if( BTop == on )
	    g2.drawLine(x, y, x + w - 1, y);

	if( BBottom == on )
	    g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

	if( BLeft == on )
	    g2.drawLine(x, y, x, y + h - 1);

	if( BRight == on )
	    g2.drawLine(x + w - 1, y, x + w - 1, y + h - 1);

	if( SRow == on )
	{
	    int sy = y + h/2;
	    g2.drawLine(x, sy, x + w - 1, sy);
	}

	if( SCol == on )
	{
	    int sx = x + w/2;
	    g2.drawLine(sx, y, sx, y + h - 1);
	}

	// "Off" lines are marked with a 3-pixel line in the off colour; a null off colour leaves them
	// unmarked.
	if( this.borderOffColor != null )
	{
	    g2.setColor(this.borderOffColor);
	    g2.setStroke(THICK_STROKE);

	    // Position and size are taken again from pW and pH because the "on" pass changed w and h.
	    on = Boolean.FALSE;
	    x = px + CX;
	    y = py + CY;
	    w = pW - (2*CX);
	    h = pH - (2*CY);

	    if( BTop == on )
		g2.drawLine(x, y, x + w - 1, y);

	    if( BBottom == on )
		g2.drawLine(x, y + h - 1, x + w - 1, y + h - 1);

	    if( BLeft == on )
		g2.drawLine(x, y, x, y + h - 1);

	    if( BRight == on )
		g2.drawLine(x + w - 1, y, x + w - 1, y + h - 1);

	    if( SRow == on )
	    {
		int sy = y + h/2;
		g2.drawLine(x, sy, x + w - 1, sy);
	    }

	    if( SCol == on )
	    {
		int sx = x + w/2;
		g2.drawLine(sx, y, sx, y + h - 1);
	    }

	    g2.setStroke(saveStroke);
	}

	// Two brightness shifts of the preview colour, -0.05 for the cell fill and -0.1 for the
	// pattern tint.
	Color fg = AWTUtil.changeBrightness(previewColor, -0.05f);
	Color bg = AWTUtil.changeBrightness(previewColor, -0.1f);
	g2.setColor(fg);

	x = px + 2*CX;
	y = py + 2*CY;
	// A further CX or CY inset keeps the sample cells clear of the lines around them.
	w = pW - 2*CX;
	h = pH - 2*CY;

        if( this.editRowSeparator || this.editColumnSeparator )
        {
            // paint small cells.

            w = (w - 4*CX)/2;
            h = (h - 4*CY)/2;

            // Example: pW 300 and CX 30 give w = 240 and each small cell (240-120)/2 = 60, at
            // px+60 and px+180, each 30 inside the grid lines at px+30, px+150 and px+269.
            drawContents(g2, bg, x, y, w, h);

            drawContents(g2, bg, x + w + 2*CX, y, w, h);

            drawContents(g2, bg, x, y + h + 2*CY, w, h);

            drawContents(g2, bg, x + w + 2*CX, y + h + 2*CY, w, h);
        }
        else
        {
            // paint an entire cell.
            drawContents(g2, bg, x, y, w - 2*CX, h - 2*CY);
        }
    }

    /**
     * Fills the area with the current Graphics colour, then draws the pattern image obtained for
     * bg over that same area.
     */
    private void drawContents(Graphics g, Color bg, int x, int y, int w, int h)
    {
	g.fillRect(x, y, w, h);
	Image pattern = ImageResource.get(
	    BorderEditor.class, "pattern3.png", bg, null);
	ImageResource.drawPattern(g, pattern, x, y, w, h);
    }
}
