/*
 * Declares a view that exposes its CSS display kind and whether it is shown inline. Display lists
 * the supported kinds, and toKeyword converts each to the StyleValue.Keyword of the same name, so
 * display values can be compared with parsed stylesheet keywords.
 */
package com.obdelio.xmledit.styledview;

import com.obdelio.xmledit.stylesheet.StyleValue;

// A view having a CSS display.
public interface DisplayedView
{
    enum Display 
    { INLINE, 
      BLOCK,
      MARKER, 
      TABLE,
      INLINE_TABLE,
      TABLE_COLUMN_GROUP,
      TABLE_COLUMN,
      TABLE_ROW_GROUP,
      TABLE_HEADER_GROUP,
      TABLE_FOOTER_GROUP,
      TABLE_ROW,
      TABLE_CELL,  
      TABLE_CAPTION,
      INLINE_BLOCK,
      TREE,
      SUBTABLE,
      LIST_ITEM;

      /**
       * Every constant has its own case. The null default could only be reached by a constant
       * added without a matching case.
       */
      public StyleValue.Keyword toKeyword() 
      {
	  switch (this) {
	  case INLINE: return StyleValue.Keyword.INLINE;
	  case BLOCK: return StyleValue.Keyword.BLOCK;
	  case MARKER: return StyleValue.Keyword.MARKER;
 	  case TABLE: return StyleValue.Keyword.TABLE;
	  case INLINE_TABLE: return StyleValue.Keyword.INLINE_TABLE;
	  case TABLE_COLUMN_GROUP: return StyleValue.Keyword.TABLE_COLUMN_GROUP;
	  case TABLE_COLUMN: return StyleValue.Keyword.TABLE_COLUMN;
	  case TABLE_ROW_GROUP: return StyleValue.Keyword.TABLE_ROW_GROUP;
	  case TABLE_HEADER_GROUP: return StyleValue.Keyword.TABLE_HEADER_GROUP;
	  case TABLE_FOOTER_GROUP: return StyleValue.Keyword.TABLE_FOOTER_GROUP;
	  case TABLE_ROW: return StyleValue.Keyword.TABLE_ROW;
 	  case TABLE_CELL: return StyleValue.Keyword.TABLE_CELL;
 	  case TABLE_CAPTION: return StyleValue.Keyword.TABLE_CAPTION;
 	  case INLINE_BLOCK: return StyleValue.Keyword.INLINE_BLOCK;
	  case SUBTABLE: return StyleValue.Keyword.SUBTABLE;
	  case TREE: return StyleValue.Keyword.TREE;
	  case LIST_ITEM: return StyleValue.Keyword.LIST_ITEM;
	  default: return null;
	  }
      }
    };

    /**
     * The returned kind can be turned into a stylesheet keyword with toKeyword.
     */
    Display getDisplay();

    // Returns true if this view is displayed inline.
    boolean isInlineDisplay();
}
