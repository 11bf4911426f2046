/*
 * Names one item of a hidden list by kind and name. equals and hashCode use both fields, which
 * lets Hidden drop duplicates. compareTo sorts by kind in declaration order, then by name.
 */
package com.obdelio.xmleditapp.kit.gui;

/*package*/ 
final class HiddenRef implements Comparable<HiddenRef>
{
    public enum Type 
    {
        COMMAND,
        PROPERTY,
        OPENED_DOCUMENT_HOOK,
        PART,
        ACTION,
        ACCELERATOR;
        
        /**
         * Gives each kind's XML element name, as printed by Hidden.list.
         */
        @Override
        public String toString()
        {
            switch (this) {
            case COMMAND:
                return "command";
            case PROPERTY:
                return "property";
            case OPENED_DOCUMENT_HOOK:
                return "openedDocumentHook";
            case PART:
                return "part";
            case ACTION:
                return "action";
            case ACCELERATOR:
                return "accelerator";
            default:
                return "???";
            }
        }
    }
    
    public final HiddenRef.Type type;
    public final String name;
    
    public HiddenRef(HiddenRef.Type type, String name)
    {
        this.type = type;
        this.name = name;
    }
    
    public int hashCode()
    {
        return (this.type.hashCode() ^ this.name.hashCode());
    }
    
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof HiddenRef)) return false;
        
        HiddenRef other = (HiddenRef) o;
        return ((this.type == other.type) && this.name.equals(other.name));
    }
    
    public int compareTo(HiddenRef other)
    {
        if (this.type == other.type) {
            return this.name.compareTo(other.name);
        } else {
            // Kinds order by declaration, so COMMAND sorts first and ACCELERATOR last.
            return this.type.ordinal() - other.type.ordinal();
        }
    }
}
