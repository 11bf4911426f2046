/*
 * Describes a menu as a label plus an ordered array of items, which may themselves be menus. copy
 * builds a deep copy of the item tree through the overridden doCopy. equals and hashCode look only
 * at the label and the items, leaving out shortcut, command and parameter.
 */
package com.obdelio.xmledit.gadget;

public class MenuSpec extends MenuItemSpec {
    public MenuItemSpec[] items;
    
    public MenuSpec(String label, MenuItemSpec[] items) {
        super(label, null, null, null);
        
        this.items = items;
    }
    
    public MenuSpec copy() {
        return (MenuSpec) doCopy();
    }
    
    protected MenuItemSpec doCopy() {
        // Clones this menu, then gives the copy a new items array holding a copy of each item.
        // Nested menus are therefore copied recursively, while plain items are shallow clones.
        MenuSpec spec;
        try {
            spec = (MenuSpec) this.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
        
        spec.items = new MenuItemSpec[this.items.length];
        for (int i = 0; i < this.items.length; ++i) {
            spec.items[i] = this.items[i].doCopy();
        }
        
        return spec;
    }
    
    public int hashCode() {
        int h = 0;
        
        if (label != null) {
            h = h ^ label.hashCode();
        }
        
        // XOR ignores item order. This still agrees with equals, since equal menus hold equal
        // items.
        for (int i = 0, n = items.length; i < n; ++i) {
            h = h ^ items[i].hashCode();
        }
        
        return h;
    }
    
    public boolean equals(Object object) {
        if (object == null || !(object instanceof MenuSpec)) {
            return false;
        }
        
        MenuSpec spec = (MenuSpec) object;
        
        // Menus are equal only with the same label, the same item count and equal items at each
        // position.
        if (this.items.length != spec.items.length ||
            !eq(this.label, spec.label)) {
            return false;
        }
        
        for (int i = 0, n = items.length; i < n; ++i) {
            if (!this.items[i].equals(spec.items[i])) {
                return false;
            }
        }
        
        return true;
    }
}
