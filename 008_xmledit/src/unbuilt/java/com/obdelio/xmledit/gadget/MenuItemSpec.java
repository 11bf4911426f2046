/*
 * Describes a menu item by label, shortcut, command and parameter. Equality compares the command
 * by identity and the strings with equals. hashCode XORs the same fields, using the command's
 * identity hash, so it agrees with equals. doCopy gives a field-by-field clone, which MenuSpec
 * uses when copying whole menus.
 */
package com.obdelio.xmledit.gadget;

public class MenuItemSpec implements Cloneable {
    public String label;
    public String shortcut;
    public Command command;
    public String parameter;
    
    public MenuItemSpec() {
        this(null, null, null, null);
    }
    
    public MenuItemSpec(String label, String shortcut,
                        Command command, String parameter) {
        this.label = label;
        this.shortcut = shortcut;
        this.command = command;
        this.parameter = parameter;
    }

    /**
     * Shallow clone: the copy shares the same strings and command. The class implements Cloneable,
     * so the null return is only a fallback.
     */
    protected MenuItemSpec doCopy() {
        // This method is called by MenuSpec.doCopy.
        // ==> Not publicly documented.
        try {
            return (MenuItemSpec) this.clone();
        } catch (CloneNotSupportedException ex) {
            return null;
        }
    }
    
    public int hashCode() {
        // Null fields add nothing. The command uses its identity hash to match the == test in
        // equals.
        int h = 0;
        
        if (label != null) {
            h = h ^ label.hashCode();
        }
        if (shortcut != null) {
            h = h ^ shortcut.hashCode();
        }
        if (command != null) {
            h = h ^ System.identityHashCode(command);
        }
        if (parameter != null) {
            h = h ^ parameter.hashCode();
        }
        
        return h;
    }
    
    public boolean equals(Object object) {
        if (object == null || !(object instanceof MenuItemSpec)) {
            return false;
        }
        
        MenuItemSpec spec = (MenuItemSpec) object;
        
        return
            eq(this.label, spec.label) &&
            eq(this.shortcut, spec.shortcut) &&
            this.command == spec.command &&
            eq(this.parameter, spec.parameter);
    }

    /**
     * Null-safe equals: two nulls are equal, and null never equals a non-null value.
     */
    protected static final boolean eq(Object o1, Object o2) {
        return (o1 == null && o2 == null) || (o1 != null && o1.equals(o2));
    }
}
