/*
 * Read and replace access to the item array of a mergeable spec, such as MenuBarSpec and MenuSpec.
 */
package com.obdelio.xmleditapp.xkit.gui;

interface MergeList
{
    MergeItem[] getMergeItems();

    void setMergeItems(MergeItem[] items);
}
