package com.obdelio.xmleditapp.cmd.link;

/**
 * The result of choosing an anchor: the chosen Anchor and the LinkType of
 * the link which is to target it.
 */
public final class AnchorChoice
{
    /** The chosen anchor. Never null. */
    public final Anchor anchor;

    /** The type of the link to be created. May be null. */
    public final LinkType linkType;

    /**
     * No checks are made here. Callers must pass a non-null anchor, as the field documents.
     */
    public AnchorChoice(Anchor anchor, LinkType linkType)
    {
        this.anchor = anchor;
        this.linkType = linkType;
    }

    public String toString()
    {
        return "AnchorChoice[anchor=" + anchor + ", linkType=" + linkType + "]";
    }
}
