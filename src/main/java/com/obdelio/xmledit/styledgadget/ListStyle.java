/*
 * Immutable value giving the list marker type, whether markers sit inside, and an optional image
 * spec and loaded image; the default is disc markers outside with no image. equals and hashCode
 * use only the type, the position and imageSpec, so two instances with the same spec but different
 * Image objects are equal.
 */
package com.obdelio.xmledit.styledgadget;

import com.obdelio.util.ObjectUtil;

import java.awt.Image;

/**
 * List style specification.
 * ListStyle instances are immutable and can be used as keys in
 * hash tables.
 */
public final class ListStyle {
    /**
     * List style type.
     */
    public enum Type {
        DISC,
        CIRCLE,
        SQUARE,
        DECIMAL,
        LOWER_ALPHA,
        UPPER_ALPHA,
        LOWER_ROMAN,
        UPPER_ROMAN,
        NONE
    };

    public final ListStyle.Type type;

    public final boolean positionIsInside;

    public final String imageSpec;
    public final Image image;

    public final static ListStyle DEFAULT_LIST_STYLE =
        new ListStyle(Type.DISC, false, null, null);

    public ListStyle(ListStyle.Type type,
                     boolean positionIsInside,
                     String imageSpec,
                     Image image) {
        this.type = type;
        this.positionIsInside = positionIsInside;
        this.imageSpec = imageSpec;
        this.image = image;
    }

    public boolean equals(Object obj) {
        if (obj != null && obj instanceof ListStyle) {
            ListStyle other = (ListStyle) obj;
            return this.type == other.type
                && this.positionIsInside == other.positionIsInside
                && ObjectUtil.equals(this.imageSpec, other.imageSpec);
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Example: DECIMAL (ordinal 3) placed inside gives 3 ^ 1 = 2, then XOR with the spec's
        // hash when a spec is present.
        int hash = type.ordinal() ^ (positionIsInside ? 1 : 0);
        if (imageSpec != null) {
            hash ^= imageSpec.hashCode();
        }
        return hash;
    }
}
