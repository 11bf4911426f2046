/*
 * Holds one attribute row of the attribute table in public fields that the cell editor and
 * renderer read and write directly. The value is null when the attribute is not set. toString
 * gives name="value", only the name when there is no value, or "???" when there is no name. copy
 * returns a shallow clone, so the name, field and type objects are shared with the original.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doctype.AttributeType;
import com.obdelio.xmledit.doctype.Field;
import com.obdelio.xmledit.xmlutil.Name;

/**
 * Utility public class. Used internally in
 * {@link com.obdelio.xmledit.dialog.AttributeEditor AttributeEditor}.
 *
 * @see AttributeCellEditor
 */
public final class AttributeInfo implements Cloneable {
    public Name name;
    /**
     * Null means the attribute is not set; the renderer then falls back to the fixed or default
     * value.
     */
    public String value;
    public Field field;
    public AttributeType type;
    public boolean isRequired;
    public String label;
    public String wildcardLabel;

    public AttributeInfo() {
    }

    public AttributeInfo(Name name, String value, Field field,
                         AttributeType type, boolean isRequired,
                         String label, String wildcardLabel) {
        this.name = name;
        this.value = value;
        this.field = field;
        this.type = type;
        this.isRequired = isRequired;
        this.label = label;
        this.wildcardLabel = wildcardLabel;
    }

    public String toString() {
        if (name == null) {
            return "???";
        }

        if (value == null) {
            return name.toString();
        }

        StringBuffer buf = new StringBuffer();
        buf.append(name);
        buf.append("=\"");
        buf.append(value);
        buf.append('"');
        return buf.toString();
    }

    public AttributeInfo copy() {
        try {
            return (AttributeInfo) clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
