package com.obdelio.xmleditapp.linktype;

/**
 * Key made of a string and of an array of link types, the array being
 * compared by identity.
 */ 
final class LinkTypesKey
{
    public final String key;
    public final LinkType[] linkTypes;

    public LinkTypesKey(String key, LinkType[] linkTypes)
    {
        this.key = key;
        this.linkTypes = linkTypes;
    }
    
    public int hashCode()
    {
        // The identity hash matches the == test in equals. Arrays with equal contents still form
        // distinct keys.
        return key.hashCode() ^ System.identityHashCode(linkTypes);
    }
    
    public boolean equals(Object obj)
    {
        if (obj != null && obj instanceof LinkTypesKey) {
            LinkTypesKey other = (LinkTypesKey) obj;
            return (this.linkTypes == other.linkTypes) && 
                   this.key.equals(other.key);
        } else {
            return false;
        }
    }
    
    public String toString()
    {
        // Key text plus the array's hex identity hash.
        return key + "_" + 
               Integer.toHexString(System.identityHashCode(linkTypes));
    }
}
