package com.obdelio.xmledit.gadget;

import com.obdelio.util.ObjectUtil;

/**
 * A specification of a menu (or sub-menu) and of its items.
 */
public class MenuSpec
        extends MenuItemSpec {
    public MenuSpec(String label, MenuItemSpec[] items) {
        // A menu carries only a label and its items. Shortcut, icon, tooltip, command and
        // parameter are null.
        super(label, null, null, null, null, null);
        this.items = items;
    }

    /**
     * Makes a copy of this specification.
     */
    public MenuSpec copy() {
        // The cast holds because doCopy() in this class returns a MenuSpec, or null.
        return (MenuSpec) doCopy();
    }

    /**
     * Makes a copy of this specification, including copies of its items.
     */
    protected MenuItemSpec doCopy() {
        MenuSpec copy;
        
        try {
            copy = (MenuSpec) this.clone();
        } catch( CloneNotSupportedException e ) {
            // Never happens.
            return null;
        }

        // items and each of its elements must be non-null. Each item copies itself, so nested
        // MenuSpecs are copied recursively.
        int n = items.length;
        copy.items = new MenuItemSpec[n];
        for( int i = 0; i < n; ++i ) {
            copy.items[i] = items[i].doCopy();
        }

        return copy;
    }

    /**
     * Only the label and items are hashed, matching equals(). The XOR ignores item order, which
     * still agrees with the order-sensitive equals().
     */
    public int hashCode() {
        int hashCode = 0;
        
        if( label != null ) {
            hashCode ^= label.hashCode();
        }
        
        for( MenuItemSpec item : items ) {
            hashCode ^= item.hashCode();
        }
        
        return hashCode;
    }

    public boolean equals(Object other) {
        if( other != null && other instanceof MenuSpec ) {
            MenuSpec otherSpec = (MenuSpec) other;
            int n = items.length;

            if( n != otherSpec.items.length || 
                ! ObjectUtil.equals(label, otherSpec.label) ) {
                return false;
            }

            for( int i = 0; i < n; ++i ) {
                if( ! items[i].equals(otherSpec.items[i]) ) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Specifications for items of this menu.
     */
    public MenuItemSpec[] items;
}
