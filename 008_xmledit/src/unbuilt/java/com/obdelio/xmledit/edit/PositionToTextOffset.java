/*
 * Maps a character position in a document to a text, comment or processing instruction node and an
 * offset within it, walking the root element forward or backward. Each such node counts as its
 * text length plus one positions. The shared INSTANCE keeps the search state in fields, so one get
 * call must finish before the next starts.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.Comment;
import com.obdelio.xmledit.doc.Document;
import com.obdelio.xmledit.doc.ProcessingInstruction;
import com.obdelio.xmledit.doc.Text;
import com.obdelio.xmledit.doc.TextNode;
import com.obdelio.xmledit.doc.Traversal;

/**
 * Used to map a character position to a (Text, offset-in-Text) pair.
 ****/

public final class PositionToTextOffset extends Traversal.HandlerBase
{
    private int searchedPosition;
    private boolean fromEnd;
    private int position;
    
    public static final PositionToTextOffset INSTANCE = new PositionToTextOffset();

    public TextOffset getFromBegin(Document doc, int position)
    {
        return get(doc, position, false);
    }    

    public TextOffset getFromEnd(Document doc, int position)
    {
        return get(doc, position, true);
    }    
        
    public TextOffset get(Document doc, int position, boolean fromEnd)
    {
        if (doc == null)
            return null;

        searchedPosition = position;
        this.fromEnd = fromEnd;
        // Reset on each call so that a previous search does not shift the count.
        this.position = 0;
        
        if (fromEnd)
            {
                return (TextOffset) Traversal.traverseBackwards(
                    doc.getRootElement(), this);
            }
        else
            {
                return (TextOffset) Traversal.traverse(doc.getRootElement(), this);
            }
    }

    public Object processText(Text text)
    {
        return processTextNode(text);
    }
    
    public Object processPI(ProcessingInstruction pi)  
    {
        return processTextNode(pi);
    }
    
    public Object processComment(Comment comment)  
    {
        return processTextNode(comment);
    }

    /**
     * Going forward, texts of lengths 3 and 2 cover positions 0-3 and 4-6, so position 5 gives the
     * second text at offset 1; going backward, position 0 gives offset 2 in the last text, which
     * is its end.
     */
    private Object processTextNode(TextNode tn)
    {
        int textLength = tn.getTextLength();
        int length = textLength + 1;
        
        if (searchedPosition >= position && searchedPosition < position + length)
            {
                TextOffset info = new TextOffset();
                info.text = tn;

                if (fromEnd)
                    info.offset = (length-1) - (searchedPosition - position);
                else
                    info.offset = searchedPosition - position;

                return info;
            }
        else
            {
                position += length;
                return null;
            }
    }
}
