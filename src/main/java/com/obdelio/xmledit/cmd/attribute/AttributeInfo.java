/*
 * Holds one row of the attribute table: label, field, name, type, required flag and current value,
 * all public and mutable. Instances sort by label with nameless entries last and print as their
 * label. Only named ones count as auto-completion choices.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.AttributeType;
import com.obdelio.xml.validate.Field;

final
class AttributeInfo
    implements Cloneable, Comparable<AttributeInfo>, AutoCompletion.PossibleChoice {

    public AttributeInfo(String label, Field field, Name name,
                         AttributeType type, boolean required, String value) {
        this.label = label;
	this.field = field;
        this.name = name;
        this.type = type;
	this.required = required;
	this.value = value;
    }

    public AttributeInfo() {
    }

    public AttributeInfo copy() {
	try {
	    // Object.clone makes a shallow copy, so field, name and type objects are shared with the
	    // original.
	    return (AttributeInfo) clone();
	} catch (CloneNotSupportedException x) {
	    return null;
	}
    }

    public int compareTo(AttributeInfo other) {
        // Entries without a name sort last.
        if (this.name == null) {
            if (other.name == null) {
                return this.label.compareTo(other.label);
            } else {
                // MAX_VALUE and MIN_VALUE only signal the sign, so callers must not negate or
                // subtract these results.
                return Integer.MAX_VALUE;
            }
        } else {
            if (other.name == null) {
                return Integer.MIN_VALUE;
            } else {
                return this.label.compareTo(other.label);
            }
        }
    }

    public String toString() {
	return this.label;
    }

    public boolean isPossibleChoice() {
        return (this.name != null);
    }

    public String label;
    public Field field;
    public Name name;
    public AttributeType type;
    public boolean required;
    public String value; // attribute value
}
