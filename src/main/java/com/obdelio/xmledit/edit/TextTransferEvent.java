/*
 * A document event that records charCount characters being moved or copied from srcText at
 * srcOffset to dstText at dstOffset. The public fields and the no-argument constructor let
 * initialize refill one instance for reuse.
 */
package com.obdelio.xmledit.edit;

import com.obdelio.xml.doc.DocumentEvent;
import com.obdelio.xml.doc.TextNode;

public class TextTransferEvent extends DocumentEvent
{
    public TextNode srcText;
    public int srcOffset;
    public TextNode dstText;
    public int dstOffset;
    public int charCount;

    public TextTransferEvent() {}

    public TextTransferEvent(Object source, TextNode srcText, int srcOffset, 
                             TextNode dstText, int dstOffset, int charCount)
    {
        initialize(source, srcText, srcOffset, dstText, dstOffset, charCount);
    }

    public void initialize(Object source, TextNode srcText, int srcOffset,
                           TextNode dstText, int dstOffset, int charCount)
    {
        // The event type is always DOCUMENT_EVENT, whatever the offsets are.
        super.initialize(source, DocumentEvent.Type.DOCUMENT_EVENT);
        this.srcText = srcText;
        this.srcOffset = srcOffset;
        this.dstText = dstText;
        this.dstOffset = dstOffset;
        this.charCount = charCount;
    }
}
