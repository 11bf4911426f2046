/*
 * Draws both columns of the attribute table. The first column shows the attribute label, made bold
 * or italic for required and fixed attributes. The second shows the value, or else the fixed or
 * default value. Colors, fonts and icons are derived once, from the table and the first rendered
 * cell, and then reused. Rows alternate between the table background and a tint, and selected rows
 * take the selection background.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Bitmap;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

class AttributeCellRenderer extends DefaultTableCellRenderer {
    private Color evenBg;
    private Color oddBg;
    private Color selBg;

    private Font requiredAttributeFont;
    private Font fixedAttributeFont;
    private Font fixedRequiredAttributeFont;

    /**
     * Both icons are built from the monochrome bitmaps below, painted in the foreground color of
     * the first rendered cell.
     */
    private ImageIcon dropdownIcon; 
    private ImageIcon binaryIcon;

    /**
     * This marker is shown in value cells whose data type has enumerated values.
     */
    private static final 
    Bitmap dropdownBitmap = new Bitmap(7, 7, new byte[] {
	    (byte) 0x00,
            (byte) 0x00,
            (byte) 0x7f, 
	    (byte) 0x3e,
	    (byte) 0x1c,
	    (byte) 0x08,
            (byte) 0x00});

    /**
     * This marker is shown instead of text for base64 and hex binary values.
     */
    private static final 
    Bitmap binaryBitmap = new Bitmap(30, 9, new byte[] {
	    (byte) 0xFE,
            (byte) 0xFF,
            (byte) 0xFF, 
	    (byte) 0x1F,
	    (byte) 0x01,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x20,
	    (byte) 0x19,
	    (byte) 0x31,
	    (byte) 0x22,
	    (byte) 0x26,
	    (byte) 0xA5,
	    (byte) 0x49,
	    (byte) 0x33,
	    (byte) 0x29,
	    (byte) 0x25,
	    (byte) 0x49,
	    (byte) 0x22,
	    (byte) 0x29,
	    (byte) 0x25,
	    (byte) 0x49,
	    (byte) 0x22,
	    (byte) 0x29,
	    (byte) 0x99,
	    (byte) 0x33,
	    (byte) 0x77,
	    (byte) 0x26,
	    (byte) 0x01,
	    (byte) 0x00,
	    (byte) 0x00,
	    (byte) 0x20,
	    (byte) 0xFE,
	    (byte) 0xFF,
	    (byte) 0xFF,
	    (byte) 0x1F});

    public AttributeCellRenderer() {
	super();

	// Places the icon after the text in reading order.
	setHorizontalTextPosition(LEADING); 
	setIconTextGap(2);
    }

    public Component getTableCellRendererComponent(JTable table, Object value,
						   boolean isSelected, boolean hasFocus, 
                                                   int row, int column) {
	// The superclass sets colors, border and the table's font, and the text it would set is
	// dropped by the empty setValue override.
	super.getTableCellRendererComponent(table, value, isSelected, hasFocus, 
					    row, column);

        if (value == null) {
            return this;
        }

	AttributeInfo info = (AttributeInfo) value;

        // A cell is drawn disabled only when the attribute has no value of its own and the cell is
        // neither selected nor focused.
        setEnabled(info.value != null || isSelected || hasFocus);

        // Runs on the first call only, so later changes to the table colors or font are not picked
        // up.
        if (this.evenBg == null) {
            this.evenBg = table.getBackground();
            // Odd rows keep red and green and cap blue at 224; on a white background (255, 255,
            // 255) this gives (255, 255, 224).
            this.oddBg = new Color(this.evenBg.getRed(), 
                                   this.evenBg.getGreen(), 
                                   Math.min(224, this.evenBg.getBlue()));
            this.selBg = table.getSelectionBackground();

            Font font = getFont();
            String name = font.getFamily();
            boolean bold = font.isBold();
            boolean italic = font.isItalic();
            int size = font.getSize();
            // Each font toggles the base style: if the base is already bold the required font
            // becomes plain, so it still stands out.
            this.requiredAttributeFont = new Font(name, bold ? Font.PLAIN : Font.BOLD, size);
            this.fixedAttributeFont = new Font(name, italic ? Font.PLAIN : Font.ITALIC, size);
            this.fixedRequiredAttributeFont = 
                new Font(name, bold && italic ? Font.PLAIN : Font.BOLD | Font.ITALIC, size);

            Color fg = getForeground();
            this.dropdownIcon = new ImageIcon(AttributeCellRenderer.dropdownBitmap.getImage(fg));
            this.binaryIcon = new ImageIcon(AttributeCellRenderer.binaryBitmap.getImage(fg));
        }
    
	// Rows that are neither required nor fixed keep the table font set by the superclass call.
	if (column == 0) { // Attribute column

	    // Set font.

	    if (info.required) { // Try to make it more visible.
		if (info.type.getAttributeFixedValue() != null) {
		    setFont(this.fixedRequiredAttributeFont);
		} else {
		    setFont(this.requiredAttributeFont);
		}
	    } else if (info.type.getAttributeFixedValue() != null) {
		setFont(this.fixedAttributeFont); // Fixed attribute.
	    }

	    setText(info.label);
	    setHorizontalAlignment(LEADING);
	    setIcon(null);
	} else { // value column
            DataType type = info.type.getAttributeDataType();

            // Binary values are never shown as text, and only an icon marks them.
            boolean isBinary = (type instanceof Base64BinaryType) ||
                               (type instanceof HexBinaryType);

	    String displayAs = info.value;
            if (displayAs == null) {
                // Show the fixed or default value of an unspecified attribute.
                Data defaultValue = info.type.getAttributeFixedValue();
                if (defaultValue == null) {
                    defaultValue = info.type.getAttributeDefaultValue();
                }
                if (defaultValue != null) {
                    displayAs = defaultValue.formatData(
                        ((AttributeTableModel) table.getModel()).getElement());
                }
            }

            String token = displayAs;
	    // Always set text, even if "token" is null.
	    if (token == null) {
		token = "-"; // attribute has no value
		setHorizontalAlignment(CENTER);

                if (isBinary) {
                    setText(null);
                } else {
                    setText(token);
                }
            } else {
                setText(isBinary ? null : token);
		setHorizontalAlignment(LEADING);
	    }

            // A data type with enumerated values gets the drop-down icon even when it is also
            // binary.
            Data[] enumeratedValues = type.getEnumeratedValues();
	    if (enumeratedValues != null) {
		setIcon(this.dropdownIcon);
            } else if (isBinary) {
                setIcon(this.binaryIcon);
            } else {
                setIcon(null);
            }
	}

	if (isSelected) {
	    setBackground(this.selBg);
	} else {
	    // Row parity picks the background, and row 0 uses the table's own color.
	    if ((row % 2) == 0) {
		setBackground(this.evenBg);
	    } else {
		setBackground(this.oddBg);
	    }
	}

	return this;
    }

    /**
     * Left empty so the superclass sets no text from the AttributeInfo, and all text comes from
     * the setText calls above.
     */
    protected void setValue(Object value) {
    }
}
