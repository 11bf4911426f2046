/*
 * Draws both columns of the attribute table from AttributeInfo cell values. Column 0 shows the
 * label in a font variant that marks required and fixed attributes. The other column shows the
 * value, or else the fixed or default value formatted for the model's element, or else a centered
 * "-", and adds an icon for enumerated and binary types. One instance paints every cell, so each
 * branch sets or clears text, alignment and icon itself.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.Bitmap;
import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Data;
import com.obdelio.xmledit.doctype.DataType;
import com.obdelio.xmledit.xsd.datatype.Base64BinaryType;
import com.obdelio.xmledit.xsd.datatype.HexBinaryType;

import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Utility public class. Used internally in
 * {@link com.obdelio.xmledit.dialog.AttributeEditor AttributeEditor}.
 *
 * @see AttributeCellEditor
 */
public class AttributeCellRenderer extends DefaultTableCellRenderer {
    /**
     * Font variants are derived from the cell font current at first use, then cached.
     */
    private Font requiredAttributeFont;
    private Font fixedAttributeFont;
    private Font fixedRequiredAttributeFont;
    /**
     * Each icon is built on first use from its bitmap in the foreground color of that moment, then
     * reused.
     */
    private ImageIcon dropdownIcon;
    private ImageIcon binaryIcon;

    public AttributeCellRenderer() {
        requiredAttributeFont = null;
        fixedAttributeFont = null;
        fixedRequiredAttributeFont = null;
        dropdownIcon = null;
        binaryIcon = null;

        // Places the text before the icon, so the dropdown or binary marker follows the value.
        setHorizontalTextPosition(SwingConstants.LEADING);
        setIconTextGap(2);
    }

    public Component
        getTableCellRendererComponent(JTable table, Object value,
                                      boolean isSelected, boolean hasFocus,
                                      int row, int col)
    {
        // The base call sets colors, border and the table's font for this cell; the empty setValue
        // override keeps it from also setting the text.
        super.getTableCellRendererComponent(table, value, isSelected,
                                            hasFocus, row, col);
        AttributeInfo ai = (AttributeInfo) value;

        // Rows with a null value look disabled unless selected or
        // focused.
        setEnabled(ai.value != null ||
                   isSelected ||
                   hasFocus);

        if (col == 0) { // Column 0
            if (ai.isRequired) {
                // Example: with a plain table font, required names are bold, fixed ones italic,
                // and names that are both are bold italic.
                if (ai.type.getAttributeFixedValue() != null) {
                    setFont(getFixedRequiredAttributeFont());
                } else {
                    setFont(getRequiredAttributeFont());
                }
            } else {
                if (ai.type.getAttributeFixedValue() != null) {
                    setFont(getFixedAttributeFont());
                }
            }

            setText(ai.label);
            setHorizontalAlignment(SwingConstants.LEADING);
            setIcon(null);
        } else { // Column 1
            AttributeType at = ai.type;
            DataType dataType = at.getAttributeDataType();
            // Binary values are never shown as text; the cell shows only the binary icon.
            boolean isBinaryData = (dataType instanceof Base64BinaryType ||
                                    dataType instanceof HexBinaryType);

            String value2 = ai.value;

            if (value2 == null) {
                // A fixed value takes precedence over a default one.
                Data defSpec = at.getAttributeFixedValue();

                if (defSpec == null) {
                    defSpec = at.getAttributeDefaultValue();
                }

                if (defSpec != null) {
                    AttributeTableModel model = (AttributeTableModel)
                        table.getModel();
                    value2 = defSpec.formatData(model.getElement());
                }
            }

            if (value2 == null) {
                // Binary cells without a value show nothing, so they do not get the "-"
                // placeholder.
                if (isBinaryData) {
                    setText(null);
                } else {
                    setText("-");
                }

                setHorizontalAlignment(SwingConstants.CENTER);
            } else {
                if (isBinaryData) {
                    setText(null);
                } else {
                    setText(value2);
                }

                setHorizontalAlignment(SwingConstants.LEADING);
            }

            if (dataType.getEnumeratedValues() != null) {
                if (dropdownIcon == null) {
                    dropdownIcon = new ImageIcon(
                        dropdownBitmap.getImage(getForeground()));
                }

                setIcon(dropdownIcon);
            } else if (isBinaryData) {
                if (binaryIcon == null) {
                    binaryIcon = new ImageIcon(
                        binaryBitmap.getImage(getForeground()));
                }

                setIcon(binaryIcon);
            } else {
                // IMPORTANT! By default JTable internally use
                // DefaultTableCellRenderer.
                setIcon(null);
            }
        }

        return this;
    }

    // Text and icon are set by getTableCellRendererComponent.
    protected void setValue(Object value) {
    }

    private Font getRequiredAttributeFont() {
        if (requiredAttributeFont == null) {
            Font normal = getFont();
            // Toggles bold, so an already bold table font gives a plain variant and required names
            // still stand out.
            requiredAttributeFont = new Font(normal.getFamily(),
                                             (normal.isBold())? Font.PLAIN : Font.BOLD,
                                             normal.getSize());
        }

        return requiredAttributeFont;
    }

    private Font getFixedAttributeFont() {
        if (fixedAttributeFont == null) {
            Font normal = getFont();
            fixedAttributeFont = new Font(normal.getFamily(),
                                          (normal.isItalic())? Font.PLAIN : Font.ITALIC,
                                          normal.getSize());
        }

        return fixedAttributeFont;
    }

    private Font getFixedRequiredAttributeFont() {
        if (fixedRequiredAttributeFont == null) {
            Font normal = getFont();
            // A bold italic table font yields plain; any other font yields bold italic.
            fixedRequiredAttributeFont =
                new Font(normal.getFamily(),
                         (normal.isBold() && normal.isItalic())?
                         Font.PLAIN : (Font.BOLD | Font.ITALIC),
                         normal.getSize());
        }

        return fixedRequiredAttributeFont;
    }

    /**
     * Bitmap data for the marker on enumerated-value cells.
     */
    private static final Bitmap dropdownBitmap =
        new Bitmap(7, 7, new byte[] {
                0, 0, 127, 62, 28, 8, 0
            });

    /**
     * Bitmap data for the marker on base64 and hex binary cells.
     */
    private static final Bitmap binaryBitmap =
        new Bitmap(29, 9, new byte[] {
                (byte) 255, (byte) 255, (byte) 255, 3, 1, 0, 0, 2, 65, 68,
                68, 4, 98, 106, (byte) 166, 4, 66, 74, (byte) 164, 8, 68, 74,
                (byte) 164, 8, (byte) 228, (byte) 228, 78, 16, 8, 0, 0, 16,
                (byte) 248, (byte) 255, (byte) 255, 31
            });
}
