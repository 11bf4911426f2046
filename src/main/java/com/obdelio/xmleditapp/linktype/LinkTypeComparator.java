package com.obdelio.xmleditapp.linktype;

import java.util.Comparator;

/**
 * Comparator of link types. "default" is always first and the other link
 * types are sorted by name.
 */ 
public final class LinkTypeComparator implements Comparator<LinkType>
{
    public static final LinkTypeComparator INSTANCE = new LinkTypeComparator();
    
    // ~Comparator
    
    public int compare(LinkType linkType1, LinkType linkType2)
    {
        String name1 = linkType1.getName();
        String name2 = linkType2.getName();
        
        // A "default" name on the left sorts first. This is checked before the right side, so two
        // "default" names also give -1.
        if ("default".equals(name1)) {
            return -1;
        } else if ("default".equals(name2)) {
            return 1;
        } else {
            return name1.compareTo(name2);
        }
    }
}
