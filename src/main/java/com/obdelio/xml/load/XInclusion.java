package com.obdelio.xml.load;

import com.obdelio.xml.doc.Inclusion;
import com.obdelio.xml.doc.Node;

/**
 * The Inclusion of the nodes included by an inclusion directive detected by
 * an {@link XInclusionScheme}. The included nodes, consecutive siblings,
 * all have this inclusion as their inclusion property.
 */
public interface XInclusion
    extends Inclusion
{
    /**
     * Returns the name of the scheme of this inclusion.
     */
    public String getSchemeName();

    /**
     * Marks (or unmarks) this inclusion as having to be updated by
     * {@link XIncluder#update XIncluder.update}.
     */
    public void setMarkedForUpdate(boolean marked);

    /**
     * True after setMarkedForUpdate(true) until XIncluder.update performs the inclusion again;
     * update clears it even when that attempt reports an error.
     */
    public boolean isMarkedForUpdate();

    /**
     * Returns the directive which has been replaced by the included nodes.
     *
     * @param firstNode the first included node
     * @param lastNode the last included node
     */
    public Node[] uninclude(Node firstNode, Node lastNode);

    /**
     * Returns a textual form of this inclusion, used to copy it to the
     * clipboard and to create it back from there.
     */
    public String toClipboardForm();
}
