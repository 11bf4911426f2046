package com.obdelio.guiutil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * An icon loaded from an image resource.
 * 
 * <p>The same icon can be set on several buttons or labels. When painted
 * on a disabled component, a disabled image derived from the image of
 * this icon is used.
 * 
 * <p>To create a <code>IconResource</code>, pass the icon resource location:
 * <pre>
 * IconResource iconResource = new IconResource(getClass(), "foo.png");
 * button.setIcon(iconResource);
 * </pre>
 * 
 * <p>or just use an Image:
 * <pre>
 * Image image = ImageResource.get(getClass(), "foo.png");
 * IconResource iconResource = new IconResource(image);
 * button.setIcon(iconResource);
 * </pre>
 * 
 * @see #setDisabledIcon(AbstractButton, Icon)
 * @see #setDisabledIcon(JLabel, Icon)
 * @see #setDisabledSelectedIcon(AbstractButton, Icon)
 * @see #createDisabledIcon
 */
public final class IconResource implements Icon  {
    
    /** The image of this icon. */    
    public final Image image;

    /** 
     * Whether the image of this icon is a double size image, in which case
     * it is painted at half its size.
     */
    public final boolean isDoubleSizeImage;
    
    /** Width of this icon [pixels]. */
    public final int width;
    
    /** Height of this icon [pixels]. */
    public final int height;
    
    /**    
     * Creates an icon resource.
     * 
     * @param c a class used to load the image.
     * 
     * @param name the name of the image resource.
     */
    public IconResource(Class<?> c, String name) {
        this(ImageResource.get(c, name));
    }
    
    /**    
     * Creates an icon resource.
     * 
     * @param url some image resource url.
     */
    public IconResource(URL url) {
        this(ImageResource.get(url));
    }        
    
    /**    
     * Creates an icon resource.
     * 
     * @param image the image of this icon. May be null.
     */
    public IconResource(Image image) {
        this.image = image;
        
        // A null image yields a 0 by 0 icon.
        if (image == null) {
            this.isDoubleSizeImage = false;
            
            this.height = 0;
            this.width = 0;            
        } else {
            // A double size image reports half its pixel size: a 32 by 32 image makes a 16 by 16
            // icon. The image must already be loaded, since with no observer an unknown width or
            // height comes back as -1.
            this.isDoubleSizeImage = ImageResource.isDoubleSizeImage(image);
            if (isDoubleSizeImage) {
                this.width = image.getWidth(null) / 2;
                this.height = image.getHeight(null) / 2;                
            } else {
                this.width = image.getWidth(null);
                this.height = image.getHeight(null);                
            }
        }        
    }     

    /**    
     * Creates an icon resource from an image loaded using the specified
     * colors.
     * 
     * @param c a class used to load the image.
     * 
     * @param name the name of the image resource.
     * 
     * @param darkColor the dark color to be used.
     * 
     * @param lightColor the light color to be used.
     */
    public IconResource(Class<?> c, String name, Color darkColor, Color lightColor) {
        this(ImageResource.get(c, name, darkColor, lightColor));
    }
    
    /**    
     * Creates an icon resource from an image loaded using the specified
     * colors.
     * 
     * @param url some image resource url.
     * 
     * @param darkColor the dark color to be used.
     * 
     * @param lightColor the light color to be used.
     */
    public IconResource(URL url, Color darkColor, Color lightColor) {
        this(ImageResource.get(url, darkColor, lightColor));
    }    

    // --------------------------------------------------------------------
    // Icon
    // --------------------------------------------------------------------

    public int getIconWidth() {
        return width;
    }
    
    public int getIconHeight() {
        return height;
    }
    
    /**
     * Made on the first paint on a disabled component, then reused for every component sharing
     * this icon.
     */
    private Image disabledImage;
    
    /**
     * Paints this icon at (x, y) into c.
     * 
     * <p>Takes component enabling/disabling into account.
     */
    public void paintIcon(Component c, Graphics g, int x, int y) {
        Image img = image;
        
        // A null component is treated as enabled.
        if (c != null && !c.isEnabled()) {
            if (disabledImage == null) {
                disabledImage = ImageResource.createDisabledImage(image);
            }
            
            img = disabledImage;
        }
        
        if (isDoubleSizeImage) {
            ImageResource.drawDoubleSizeImage(g, img, x, y);
        } else {
            g.drawImage(img, x, y, null);
        }
    }
    
    private String description;

    /**
     * Sets the description of this icon.
     * 
     * @param description the description of this icon. May be null.
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * Gets the description of this icon.
     */
    public String getDescription() {
        return description;
    }

    // ------------------------------------------------------------------------
    // Disabled icons of buttons and labels
    // ------------------------------------------------------------------------
    
    /** 
     * Sets the disabled icon of b, unless icon is an ImageIcon.
     * 
     * @param b a button.
     * 
     * @param icon an icon. May be null.
     */
    public static void setDisabledIcon(AbstractButton b, Icon icon) {
        // An ImageIcon leaves the button's current disabled icon unchanged. Null is not an
        // ImageIcon, so it clears that icon.
        if (icon == null || !(icon instanceof ImageIcon)) {
            b.setDisabledIcon(icon);
        }
    }
    
    /**
     * Same rule as for buttons, applied to a label.
     */
    public static void setDisabledIcon(JLabel lbl, Icon icon) {
        if (icon == null || !(icon instanceof ImageIcon)) {
            lbl.setDisabledIcon(icon);
        }
    }

    /**
     * Same rule, for the icon shown when the button is both disabled and selected.
     */
    public static void setDisabledSelectedIcon(AbstractButton b, Icon icon) {
        if (icon == null || !(icon instanceof ImageIcon)) {
            b.setDisabledSelectedIcon(icon);
        }
    }    

   /**
     * Creates a new disabled icon from the specified icon.
     * 
     * <p>Delegates to <code>UIManager.getLookAndFeel().getDisabledIcon</code>
     * and if that returns null, simply returns the specified icon.
     * 
     * @param icon an icon to be converted to a disabled icon. May be null.
     * 
     * @param c the component for which the disabled icon is to be created. 
     * May be null.
     * 
     * @return a disabled icon, or icon itself.
     */
    public static Icon createDisabledIcon(Icon icon, JComponent c) {
        if (c == null) {
            // The look-and-feel call takes a component, so a new JButton is used when none is
            // given.
            c = new JButton();
        }
            
        Icon disabledIcon = UIManager.getLookAndFeel().getDisabledIcon(c, icon);
        // The base LookAndFeel returns null for any icon that is not an ImageIcon, so such an icon
        // comes back unchanged, and a null icon comes back null.
        if (disabledIcon == null) {
            disabledIcon = icon;
        }
  
        return disabledIcon;  
    }    
}
