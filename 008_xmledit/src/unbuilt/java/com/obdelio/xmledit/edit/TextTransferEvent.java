package com.obdelio.xmledit.edit;

import com.obdelio.xmledit.doc.DocumentEvent;
import com.obdelio.xmledit.doc.TextNode;

/**
 * TextTransferEvent is a DocumentEvent which indicates that
 * a range of text, not necessarily contained entirely within a single 
 * TextNode, was moved to a new location.
 * <p/>
 */
public class TextTransferEvent extends DocumentEvent {
    /**
     * The ID of this kind of event.
     */
    public final static int ID = 101;

    /**
     * The source TextNode.
     */
    public TextNode srcText;

    /**
     * An offset inside srcText.
     */
    public int srcOffset;

    /**
     * The destination TextNode.
     */
    public TextNode dstText;

    /**
     * An offset inside dstText.
     */
    public int dstOffset;

    /**
     * Number of characters transferred.
     */
    public int charCount;

    /**
     * The no-argument constructor leaves the event to be filled in later by initialize, so one
     * instance can be reused.
     */
    public TextTransferEvent() {
    }

    public TextTransferEvent(Object source,
                             TextNode srcText,
                             int srcOffset,
                             TextNode dstText,
                             int dstOffset,
                             int charCount) {
        initialize(source,
                srcText, srcOffset,
                dstText, dstOffset,
                charCount);
    }

    public void initialize(Object source,
                           TextNode srcText,
                           int srcOffset,
                           TextNode dstText,
                           int dstOffset,
                           int charCount) {
        // The event ID is set by the superclass before the transfer fields are assigned.
        super.initialize(source, ID);

        this.srcText = srcText;
        this.srcOffset = srcOffset;
        this.dstText = dstText;
        this.dstOffset = dstOffset;
        this.charCount = charCount;
    }
}
