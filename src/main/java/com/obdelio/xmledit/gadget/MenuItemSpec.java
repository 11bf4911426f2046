package com.obdelio.xmledit.gadget;

import com.obdelio.util.ObjectUtil;

import java.awt.Image;

/**
 * A specification of a menu item.
 *
 * <p>
 * Each menu or sub-menu you describe must be a {@link MenuSpec} object.
 * </p>
 */
public class MenuItemSpec
        implements Cloneable {
    public MenuItemSpec() {
        // All fields are null.
        this(null, null, null, null, null, null);
    }

    public MenuItemSpec(String label, String shortcut,
                        Image icon, String toolTip, 
                        Command command, String parameter) {
        this.label = label;
        this.shortcut = shortcut;
        this.icon = icon;
        this.toolTip = toolTip;
        this.command = command;
        this.parameter = parameter;
    }

    /**
     * Makes a copy of this specification.
     */
    protected MenuItemSpec doCopy() {
        // Object.clone() is shallow, so the icon and command objects are shared with the copy.
        // Subclasses override this to copy nested data.
        try {
            return (MenuItemSpec) this.clone();
        } catch( CloneNotSupportedException e ) {
            // Never happens.
        }

        return null;
    }

    /**
     * Icon and command are hashed by identity to match the == comparison in equals(). Null fields
     * contribute nothing.
     */
    public int hashCode() {
        int hashCode = 0;
        
        if( label != null ) {
            hashCode ^= label.hashCode();
        }
        
        if( shortcut != null ) {
            hashCode ^= shortcut.hashCode();
        }
        
        if( icon != null ) {
            hashCode ^= System.identityHashCode(icon);
        }
        
        if( toolTip != null ) {
            hashCode ^= toolTip.hashCode();
        }
        
        if( command != null ) {
            hashCode ^= System.identityHashCode(command);
        }
        
        if( parameter != null ) {
            hashCode ^= parameter.hashCode();
        }
        
        return hashCode;
    }

    public boolean equals(Object other) {
        if( other != null && other instanceof MenuItemSpec ) {
            MenuItemSpec otherSpec = (MenuItemSpec) other;

            // Strings are compared by value and may be null, while icon and command must be the
            // same objects.
            return 
                ObjectUtil.equals(label, otherSpec.label) &&
                ObjectUtil.equals(shortcut, otherSpec.shortcut) &&
                icon == otherSpec.icon &&
                ObjectUtil.equals(toolTip, otherSpec.toolTip) &&
                command == otherSpec.command &&
                ObjectUtil.equals(parameter, otherSpec.parameter);
        }

        return false;
    }

    /**
     * The label of the menu item.
     */
    public String label;

    /**
     * The keys to be used as a shortcut for this menu item.
     */
    public String shortcut;

    /**
     * The icon for this menu item.
     */
    public Image icon;

    /**
     * A short comment giving the behavior of this menu item.
     */
    public String toolTip;

    /**
     * The command supported by this menu item.
     */
    public Command command;

    /**
     * The parameter for the command supported by this menu item.
     */
    public String parameter;
}
