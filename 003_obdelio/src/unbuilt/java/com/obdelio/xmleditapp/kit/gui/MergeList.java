package com.obdelio.xmleditapp.kit.gui;

/**
 * Lets merge code read an owner's item array and replace it wholesale.
 */
interface MergeList {
    MergeItem[] getMergeItems();
    void setMergeItems(MergeItem[] mergeItems);
}
