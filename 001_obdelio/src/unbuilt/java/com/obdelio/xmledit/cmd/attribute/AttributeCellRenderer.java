/*
 * Renders both columns of the attribute table from the AttributeInfo that each row holds. Column 0
 * shows the label, in a font that marks required and fixed attributes. Column 1 shows the value,
 * falling back to the fixed value and then the default value, and adds an icon for enumerated or
 * binary types. The fonts and icons are built once, from the renderer's font and foreground at its
 * first non-null render. Attributes with no value on the element render disabled unless the cell
 * is selected or focused.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ZebraCellRenderer;
import com.obdelio.xml.validate.Data;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;
import com.obdelio.xml.wxs.datatype.HexBinaryType;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;

final class AttributeCellRenderer extends ZebraCellRenderer
{
    public AttributeCellRenderer()
    {
        // Text sits on the leading side of the icon, so the enum or binary icon appears after the
        // value.
        setHorizontalTextPosition(LEADING);
        setIconTextGap(AWTUtil.px(2));
    }

    // Override
    public Component getTableCellRendererComponent(
        JTable table, Object value, boolean selected, boolean focused, 
        int row, int column)
    {
        super.getTableCellRendererComponent(
            table, value, selected, focused, row, column);

        if (value == null) {
            return this;
        }

        AttributeInfo info = (AttributeInfo) value;

        // Dimming marks attributes not actually set on the element, even when a fixed or default
        // value is displayed.
        setEnabled(info.value != null || selected || focused);

        // Built lazily, after the super call has styled the component; each derived font toggles
        // the base style, e.g. a bold base font gives a plain font for required attributes. Icons
        // are tinted with the foreground of this first call only.
        if (requiredAttributeFont == null) {
            Font font = this.getFont();
            String name = font.getFamily();
            boolean bold = font.isBold();
            boolean italic = font.isItalic();
            int size = font.getSize();

            requiredAttributeFont = 
                new Font(name, (bold ? Font.PLAIN : Font.BOLD), size);
            
            fixedAttributeFont = 
                new Font(name, (italic ? Font.PLAIN : Font.ITALIC), size);

            fixedRequiredAttributeFont = 
                new Font(name, (bold && italic ? Font.PLAIN : Font.BOLD|Font.ITALIC), size);

            Color color = this.getForeground();

            enumValueMenuIcon = new IconResource(ImageResource.get(
                    AttributeCellRenderer.class, "enumValueMenu.png", color, null));

            binaryValueIcon = new IconResource(ImageResource.get(
                    AttributeCellRenderer.class, "binaryValue.png", color, null));
        }

        // Optional attributes without a fixed value leave the font as it already is.
        if (column == 0) {
            if (info.required) {
                if (info.type.getAttributeFixedValue() != null) {
                    this.setFont(fixedRequiredAttributeFont);
                } else {
                    this.setFont(requiredAttributeFont);
                }
            } else  if (info.type.getAttributeFixedValue() != null) {
                this.setFont(fixedAttributeFont);
            }

            setText(info.label);

            setHorizontalAlignment(LEADING);
            setIcon(null);
            setDisabledIcon(null);
        } else {
            DataType dataType = info.type.getAttributeDataType();

            // Base64 and hex binary values are never shown as text, only as the binary icon.
            boolean binary = 
                (dataType instanceof Base64BinaryType) ||
                (dataType instanceof HexBinaryType);

            String text = info.value;
            // An unset attribute shows its fixed value first, else its default value, each
            // formatted against the model's element.
            if (text == null) {
                Data fixed = info.type.getAttributeFixedValue();
                if (fixed != null) {
                    text = fixed.formatData(
                        ((AttributeTableModel) table.getModel()).getElement());
                } else {
                    Data dflt = info.type.getAttributeDefaultValue();
                    if (dflt != null) {
                        text = dflt.formatData(
                            ((AttributeTableModel) table.getModel()).getElement());
                    }
                }
            }

            // Nothing to show: non-binary cells get a centred "-" placeholder.
            if (text == null) {
                if (binary) {
                    setText(null);
                } else {
                    setText("-");
                }

                setHorizontalAlignment(CENTER);
            } else {
                if (binary) {
                    setText(null);
                } else {
                    // An empty value is replaced by a message so it can be told apart from an
                    // absent one.
                    setText(text.length() == 0 ? Msg.msg("emptyString") : text);
                }
                
                setHorizontalAlignment(LEADING);
            }

            // Enumerated values take precedence over binary when choosing the icon.
            if (dataType.getEnumeratedValues() != null) {
                setIcon(enumValueMenuIcon);
                setDisabledIcon(enumValueMenuIcon);
            } else if (binary) {
                setIcon(binaryValueIcon);
                setDisabledIcon(binaryValueIcon);
            } else {
                setIcon(null);
                setDisabledIcon(null);
            }
        }

        return this;
    }

    // Nothing here: all rendering is done in getTableCellRendererComponent.
    protected void setValue(Object value)
    {
    }

    /**
     * Cached per renderer instance and all null until the first render with a non-null value.
     */
    private Font requiredAttributeFont;
    private Font fixedAttributeFont;
    private Font fixedRequiredAttributeFont;

    private IconResource enumValueMenuIcon;
    private IconResource binaryValueIcon;
}
