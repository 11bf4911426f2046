package com.obdelio.xmledit.form;

/**
   Immutable tuple of <code>(label,value)</code> where both
   {@code label} and {@code value} are strings. The {@code value} part of the
   tuple is used as the value; the {@code label} part, when not
   {@code null}, is what gets displayed.
 */
public class ListItem
{
    private String label;
    private String value;

    /**
       Creates a {@code ListItem} where {@code label} part 
       (return value of {@link #getLabel}) is {@code null} and
       {@code value} part is as specified.
     */ 
    public ListItem(String value)
    {
        this(null, value);
    }

    /**
       Creates a {@code ListItem} where {@code label} part 
       (return value of {@link #getLabel}) and {@code value} part are 
       both as specified.
     */
    public ListItem(String label, String value)
    {
        this.label = label;
        this.value = value;
    }

    // -----------------------------------------------------------------------

    /**
       Returns the {@code label} part of this item (can be {@code null}). 
     */
    public String getLabel()
    {
        return label;
    }

    /**
       Returns the {@code value} part of this item (can be {@code null}). 
     */
    public String getValue()
    {
        return value;
    }

    // -----------------------------------------------------------------------

    /**
       Returns {@link #getLabel label} if not {@code null}; 
       otherwise simply returns {@link #getValue value}. 
    */
    public String toString()
    {
        return (label == null) ? value : label;
    }

    /**
       Generates a hash code for this {@code ListItem}.
     */
    public int hashCode()
    {
        // XOR of both parts, so swapped label and value hash alike; equal items still hash equal,
        // which equals requires.
        int hashCode = 0;
        if(label != null) {
            hashCode ^= label.hashCode();
        }
        if(value != null) {
            hashCode ^= value.hashCode();
        }
        return hashCode;
    }

    /**
       Returns {@code true} if {@code obj} is a {@code ListItem} 
       such that:
       <ul>
       <li>{@link #getLabel} of this {@code ListItem} is equal to 
       {@link #getLabel} of {@code obj}
       <li>{@link #getValue} of this {@code ListItem} is equal to 
       {@link #getValue} of {@code obj}
       </ul> 
     */
    public boolean equals(Object obj)
    {
        // Two nulls count as equal per part, so new ListItem(v) equals new ListItem(null, v).
        if(obj != null && obj instanceof ListItem) {
            ListItem item = (ListItem) obj;
            // Label takes part in equality, so items with the same value but different labels
            // differ.
            return
                (label == null && item.label == null ||
                 label != null && label.equals(item.label)) &&
                (value == null && item.value == null ||
                 value != null && value.equals(item.value));
        } else {
            return false;
        }
    }
}
