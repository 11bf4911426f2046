/*
 * A small replacement for the XP parser's API (com.jclark.xml), written from this project's
 * callers, over the JDK's SAX parser.
 */
package com.jclark.xml.parse;

/**
 * A comment, in the document or in the DTD.
 */
public final class CommentEvent
{
    private final String comment;

    CommentEvent(String comment)
    {
        this.comment = comment;
    }

    /**
     * Returns the text between "<!--" and "-->".
     */
    public String getComment()
    {
        return comment;
    }
}
