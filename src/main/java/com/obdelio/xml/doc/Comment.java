package com.obdelio.xml.doc;

/**
 * Comment nodes.
 */
public
final class Comment extends TextNode
{
    public 
    Comment()
    {
	this("");
    }

    public
    Comment(String data)
    {
	super(data);
    }

    public
    Comment(char[] buf, int offset, int count)
    {
	super(buf, offset, count);
    }

    // From Node ----------------------------------------------------

    public Node 
    copy()
    {
	// Deep copy over the whole character buffer, properties included.
	Comment copy = new Comment(chars, 0, chars.length);
	copyProperties(copy);
	return copy;
    }

    public Type 
    getType()
    {
	return Type.COMMENT;
    }
}
