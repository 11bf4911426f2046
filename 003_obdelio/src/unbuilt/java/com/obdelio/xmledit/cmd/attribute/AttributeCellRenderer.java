/*
 * Draws the cells of an attribute table whose cells hold AttributeInfo objects. Column 0 shows the
 * label in a font that marks required and fixed attributes. Other columns show the value, falling
 * back to the fixed or default value, and add an icon for enumerated or binary types. Fonts and
 * icons are derived once from the first rendered cell's font and foreground, then reused for every
 * later cell.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.Bitmap;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;

final class AttributeCellRenderer extends ZebraCellRenderer
{
	public AttributeCellRenderer() {
		super();

		setHorizontalTextPosition(javax.swing.SwingConstants.LEADING);
		setIconTextGap(2);
	}

	public java.awt.Component getTableCellRendererComponent(
		javax.swing.JTable table, Object value, 
		boolean isSelected, boolean hasFocus, int row, int column) {

		super.getTableCellRendererComponent(table, value, 
			isSelected, hasFocus, row, column);

		if (value == null) {
			return this;
		}

		AttributeInfo info = (AttributeInfo) value;

		/* super.getTableCellRendererComponent() doesn't disable 
		    this.
		 */
		setEnabled(info.value != null || isSelected || hasFocus);

		// Each derived font toggles a style of the base font: a plain base font gives bold for
		// required, italic for fixed, and bold italic for fixed required; a base font that already
		// has that style gives plain instead.
		if (requiredAttributeFont == null) {
			java.awt.Font myFont = getFont();
			java.awt.Color myFg = getForeground();

			String family = myFont.getFamily();
			boolean bold = myFont.isBold();
			boolean italic = myFont.isItalic();
			int size = myFont.getSize();

			requiredAttributeFont = new java.awt.Font(family, bold ? 
				java.awt.Font.PLAIN : java.awt.Font.BOLD, size);
			fixedAttributeFont = new java.awt.Font(family, italic ? 
				java.awt.Font.PLAIN : java.awt.Font.ITALIC, size);
			fixedRequiredAttributeFont = new java.awt.Font(family, 
				bold && italic ? java.awt.Font.PLAIN : 
				java.awt.Font.BOLD | java.awt.Font.ITALIC, size);

			// Icons are tinted with the foreground color seen at that first call and are not
			// rebuilt if the color later changes.
			dropdownIcon = new javax.swing.ImageIcon(
				dropdownBitmap.getImage(myFg));
			binaryIcon = new javax.swing.ImageIcon(
				binaryBitmap.getImage(myFg));
		}

		if (column == 0) {
			if (info.required) {
				if (info.type.getAttributeFixedValue() != null) {
					setFont(fixedRequiredAttributeFont);
				} else {
					setFont(requiredAttributeFont);
				}
			} else {
				// An optional attribute without a fixed value keeps whatever font is already set.
				if (info.type.getAttributeFixedValue() != null) {
					setFont(fixedAttributeFont);
				}
			}
			setText(info.label);

			setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
			setIcon(null);
		} else {
			DataType dataType = info.type.getAttributeDataType();
			boolean binaryValue = dataType instanceof Base64BinaryType ||
				dataType instanceof HexBinaryType;

			String text = info.value;
			// An absent value shows the fixed value if there is one, else the default, formatted
			// against the table model's element.
			if (text == null) {
				Data fixedValue = info.type.getAttributeFixedValue();
				if (fixedValue == null) {
					fixedValue = info.type.getAttributeDefaultValue();
				}

				if (fixedValue != null) {
					Element elem = ((AttributeTableModel) table.getModel()).
						getElement();
					text = fixedValue.formatData(elem);
				}
			}

			// Binary values never show text, only their icon; a still-missing value shows a
			// centered dash, and an empty string shows the localized placeholder.
			if (text == null) {
				if (binaryValue) {
					setText(null);
				} else {
					setText("-");
				}
				setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
			} else {
				if (binaryValue) {
					setText(null);
				} else {
					setText(text.length() == 0 ?
						Msg.msg("emptyString") : text);
				}
				setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
			}

			// An enumerated type takes the dropdown icon even when its values are binary.
			if (dataType.getEnumeratedValues() != null) {
				setIcon(dropdownIcon);
			} else {
				if (binaryValue) {
					setIcon(binaryIcon);
				} else {
					setIcon(null);
				}
			}
		}

		return this;
	}

// Implementation

	private java.awt.Font requiredAttributeFont;
	private java.awt.Font fixedAttributeFont;
	private java.awt.Font fixedRequiredAttributeFont;
	private javax.swing.ImageIcon dropdownIcon;
	private javax.swing.ImageIcon binaryIcon;

	private static final Bitmap dropdownBitmap;
	private static final Bitmap binaryBitmap;

	static {
		byte[] pixels = {
			(byte) 0x00,
			(byte) 0x00,
			(byte) 0x7F,
			(byte) 0x3E,
			(byte) 0x1C,
			(byte) 0x08,
			(byte) 0x00
		};
		dropdownBitmap = new Bitmap(7, 7, pixels);
	} 

	static {
		byte[] pixels = {
			(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0x1F,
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
			(byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0x1F
		};
		binaryBitmap = new Bitmap(30, 9, pixels);
	} 

	protected void setValue(Object value) {
		// Text is set by getTableCellRendererComponent().
	}
}
