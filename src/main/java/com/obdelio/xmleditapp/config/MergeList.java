package com.obdelio.xmleditapp.config;

/**
 * setMergeItems returns an error message, or null on success. MergeSpec.merge returns that value
 * unchanged.
 */
public interface MergeList
{
    /**
     * Return the array of items in the merge list.
     */
    public MergeItem[] getMergeItems();

    /**
     * Set the array of items in merge list.
     */
    public String setMergeItems(MergeItem[] items);
}
