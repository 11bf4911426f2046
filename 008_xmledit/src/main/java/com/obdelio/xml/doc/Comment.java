package com.obdelio.xml.doc;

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
    Comment(char[] buf, int start, int end)
    {
	super(buf, start, end);
    }

    // From Node ----------------------------------------------------

    public Node 
    copy()
    {
	// Deep copy over the whole character buffer.
	return new Comment(chars, 0, chars.length);
    }

    public int 
    getNodeType()
    {
	// Node type code for a comment.
	return 1;
    }
}
