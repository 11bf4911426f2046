package com.obdelio.xml.validate;

/**
 * Represents a comment item in a ElementType.
 *
 * @see com.obdelio.xmledit.doctype.ElementType#getStructure
 */
public final class CommentItem implements Item
{
    /**
     * Instance of CommentItem.
     */
    public static final CommentItem INSTANCE = new CommentItem();
}
