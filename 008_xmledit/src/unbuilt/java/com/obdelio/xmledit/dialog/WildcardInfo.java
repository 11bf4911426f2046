/*
 * Pairs a Field with a display label; toString shows the label, or "-" when it is null.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doctype.Field;

public final 
class WildcardInfo
{
    public Field field;
    public String label;

    public WildcardInfo(Field field, String label)
    {
	this.field = field;
	this.label = label;
    }

    public String toString()
    {
	return label == null ? "-" : label;
    }
}
