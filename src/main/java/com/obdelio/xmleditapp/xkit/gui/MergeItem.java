/*
 * Named entry of a mergeable list. MenuRef and MenuSpec.Item return their name field.
 */
package com.obdelio.xmleditapp.xkit.gui;

interface MergeItem
{
    String getMergeItemName();
}
