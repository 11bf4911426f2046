package com.obdelio.xmleditapp.config;

/**
 * MergeSpec locates anchors by this name. A null name matches no named location.
 */
public interface MergeItem
{
    /**
     * Return the [possibly null] name of this merge item.
     */
    public String getMergeItemName();
}
