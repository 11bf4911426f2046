/*
 * A menu bar's reference to a menu by name, used as a merge item. Two refs are equal when their
 * names are equal.
 */
package com.obdelio.xmleditapp.xkit.gui;

class MenuRef
    implements MergeItem
{
    public final String name;

    public MenuRef(String name)
    {
        this.name = name;
    }

    // MergeItem ///////////////////////////////////////////////////////////

    public String getMergeItemName() 
    {
        return name;
    }

    // Miscellanea /////////////////////////////////////////////////////////

    public boolean equals(Object obj)
    {
        if (obj == null || !(obj instanceof MenuRef)) {
            return false;
        } else {
            return this.name.equals(((MenuRef) obj).name);
        }
    }
}
