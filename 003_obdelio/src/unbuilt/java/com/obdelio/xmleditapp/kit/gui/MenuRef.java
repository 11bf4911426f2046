/*
 * Holds one menu name for a menu bar's list; equality and merge matching both rest on that name
 * alone.
 */
package com.obdelio.xmleditapp.kit.gui;

class MenuRef implements MergeItem 
{
    public final String name;
    
    public MenuRef(String name)
    {
        this.name = name;
    }
    
    // MergeItem
    
    public String getMergeItemName()
    {
        return name;
    }
    
    // Object
    
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof MenuRef) {
            return name.equals(((MenuRef) obj).name);
        }
        return false;
    }
}
