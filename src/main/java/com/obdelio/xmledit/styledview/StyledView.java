/*
 * Defines what every styled view reports: how it is displayed, whether that display is inline, and
 * an optional tooltip. Display lists the view kinds, and each one converts back to the style-sheet
 * keyword of the same name.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.stylesheet.StyleValue;

public interface StyledView
{
    public enum Display {
	INLINE, BLOCK, MARKER, TABLE, INLINE_TABLE,
	TABLE_COLUMN_GROUP, TABLE_COLUMN, TABLE_ROW_GROUP,
	TABLE_HEADER_GROUP, TABLE_FOOTER_GROUP,
	TABLE_ROW, TABLE_CELL, TABLE_CAPTION,
	INLINE_BLOCK, TREE, SUBTABLE, LIST_ITEM;

	/**
	 * One-to-one mapping by name. Every constant has its own case, so the default branch returning
	 * null is reached only if a constant is added without a case here.
	 */
	public StyleValue.Keyword toKeyword() {
	    switch (this) {
	    case INLINE:
		return StyleValue.Keyword.INLINE;
	    case BLOCK:
		return StyleValue.Keyword.BLOCK;
	    case MARKER:
		return StyleValue.Keyword.MARKER;
	    case TABLE:
		return StyleValue.Keyword.TABLE;
	    case INLINE_TABLE:
		return StyleValue.Keyword.INLINE_TABLE;
	    case TABLE_COLUMN_GROUP:
		return StyleValue.Keyword.TABLE_COLUMN_GROUP;
	    case TABLE_COLUMN:
		return StyleValue.Keyword.TABLE_COLUMN;
	    case TABLE_ROW_GROUP:
		return StyleValue.Keyword.TABLE_ROW_GROUP;
	    case TABLE_HEADER_GROUP:
		return StyleValue.Keyword.TABLE_HEADER_GROUP;
	    case TABLE_FOOTER_GROUP:
		return StyleValue.Keyword.TABLE_FOOTER_GROUP;
	    case TABLE_ROW:
		return StyleValue.Keyword.TABLE_ROW;
	    case TABLE_CELL:
		return StyleValue.Keyword.TABLE_CELL;
	    case TABLE_CAPTION:
		return StyleValue.Keyword.TABLE_CAPTION;
	    case INLINE_BLOCK:
		return StyleValue.Keyword.INLINE_BLOCK;
	    case TREE:
		return StyleValue.Keyword.TREE;
	    case SUBTABLE:
		return StyleValue.Keyword.SUBTABLE;
	    case LIST_ITEM:
		return StyleValue.Keyword.LIST_ITEM;
	    default:
		// Should not happen.
		return null;
	    }
	}
    }

    public Display getDisplay();

    public boolean isInlineDisplay();

    public String getViewToolTip();
}
