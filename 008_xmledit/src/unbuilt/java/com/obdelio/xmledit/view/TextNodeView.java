package com.obdelio.xmledit.view;

import com.obdelio.xmledit.doc.TextNode;

/**
 * A view of a TextNode.
 */
public interface TextNodeView extends NodeView
{
    /**
     * The node this view displays.
     */
    TextNode getTextNode();

    /**
     * Appends the gadgets that display the node's characters. TextNodeOutline appends none.
     */
    void getTextGadgets(GadgetList gadgetList, int maxDescendentCount);

    /**
     * Returns whether the specified control character is accepted.
     */
    boolean acceptsControlChar(char c);

    /**
     * Informs the view that a character has been inserted.
     *
     * @param c the character that has been inserted.
     * @param offset the location of the character.
     */
    void charInserted(char c, int offset);

    /**
     * Informs the view that a character has been deleted.
     *
     * @param c the character that has been deleted.
     * @param offset the location of the character.
     */
    void charDeleted(char c, int offset);
}
