/*
 * Orders anchors by label ignoring case, then by case-sensitive label, then by location text; one
 * shared instance serves all callers since it holds no state.
 */
package com.obdelio.xmleditapp.cmd.link;

import java.util.Comparator;

/**
 * Sorts Anchors by label, then by location.
 */
public final class AnchorComparator implements Comparator<Anchor>
{
    public static final AnchorComparator INSTANCE = new AnchorComparator();

    private AnchorComparator() {}

    public int compare(Anchor a1, Anchor a2)
    {
        int diff = a1.getLabel().compareToIgnoreCase(a2.getLabel());
        if (diff == 0) {
            // Labels equal but for case, such as "Intro" and "intro", get an order here ("Intro"
            // first).
            diff = a1.getLabel().compareTo(a2.getLabel());
        }
        if (diff == 0) {
            // A null location counts as empty text, so it sorts before any URL.
            String l1 = (a1.getLocation() == null)? "" : a1.getLocation().toExternalForm();
            String l2 = (a2.getLocation() == null)? "" : a2.getLocation().toExternalForm();
            diff = l1.compareTo(l2);
        }
        return diff;
    }
}
