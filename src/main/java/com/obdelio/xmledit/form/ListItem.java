package com.obdelio.xmledit.form;

/**
 * An item in a List.
 *
 */
public class ListItem
{
    /**
     * The label of this item. May be null.
     */
    public final String label;
    
    /**
     * The value itself.
     */
    public final String value;
    
    public ListItem(String value)
    { this(null, value); }
    
    public ListItem(String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    /**
     * Displays this item either as label or as value.
     */
    public String toString()
    { return (label == null) ? value : label; }

    /**
     * Label and value are combined with XOR, matching equals, which compares both with null
     * treated as equal to null.
     */
    public int hashCode()
    {
        int hashCode = 0;
        if(label != null) {
            hashCode ^= label.hashCode();
        }
        if(value != null) {
            hashCode ^= value.hashCode();
        }
        
        return hashCode;
    }
    
    public boolean equals(Object obj)
    {
        if(obj == null || !(obj instanceof ListItem)) {
            return false;
        }
        
        ListItem lstItem = (ListItem) obj;
        
        return ((label == null && lstItem.label == null) ||
                (label != null && label.equals(lstItem.label))) &&
               ((value == null && lstItem.value == null) ||
                (value != null && value.equals(lstItem.value)));
    }
}
