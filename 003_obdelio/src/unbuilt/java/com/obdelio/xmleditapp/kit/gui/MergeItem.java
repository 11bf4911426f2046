package com.obdelio.xmleditapp.kit.gui;

/**
 * Gives a list entry the name that merge code matches entries by.
 */
interface MergeItem {
    String getMergeItemName();
}
