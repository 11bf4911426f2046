package com.obdelio.xmledit.styledview;

/**
 * Implemented by views that can be laid out either inline or as a block.
 */
public interface InlineOrBlockView
{
    // True if the view is laid out inline rather than as a block.
    boolean isInlineView();
}
