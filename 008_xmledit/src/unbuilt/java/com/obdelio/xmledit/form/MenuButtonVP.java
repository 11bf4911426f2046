/*
 * Builds menu specifications for a button that opens a menu instead of running a command. The
 * command accessors do nothing and return false or null, while hasMenuSpec returns true.
 * createMenuSpec works out a per-menu item limit once, from the screen and font metrics, and
 * stores it in a static field. doCreateMenuSpec then walks the label/value pairs and moves any
 * overflow into a trailing submenu, recursively.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

public abstract class MenuButtonVP extends ButtonBaseVP
{
    /**
     * Shared by all instances; it stays -1 until the first createMenuSpec call computes it, and is
     * reused after that.
     */
    private static int maxItemsPerMenu = -1;

    public MenuButtonVP(Style parentStyle, StyledElementView elemView, 
        int position)
    {
        super(parentStyle, elemView, position);
    }

    // ------------------------------------------------------------------------

    public boolean hasCommand()
    {
        return false;
    }

    public void setCommand(Command command)
    {
    }

    public Command getCommand()
    {
        return null;
    }

    public void setCommandParameter(String parameter)
    {
    }

    public String getCommandParameter()
    {
        return null;
    }

    public boolean hasMenuSpec()
    {
        return true;
    }

    public void setMenuSpec(MenuSpec menuSpec)
    {
    }

    protected final MenuSpec createMenuSpec(String[] labels)
    {
        if (maxItemsPerMenu < 0) {
            Container container = getPanel();
            Font menuFont = new JPopupMenu().getFont();
            if (menuFont == null) {
                maxItemsPerMenu = 20;
            } else {
                FontMetrics fm = container.getFontMetrics(menuFont);
                Toolkit toolkit = container.getToolkit();
                Dimension screenSize = toolkit.getScreenSize();
                
                // Fits half the screen height in menu lines, clamped to 5..30; for example, 1080 /
                // (2 * 18) = 30. One is then subtracted to leave room for the overflow entry,
                // giving 29; a null menu font gives 19.
                maxItemsPerMenu = screenSize.height / (2 * fm.getHeight());

                if (maxItemsPerMenu <= 0) {
                    maxItemsPerMenu = 5;
                } else if (maxItemsPerMenu > 30) {
                    maxItemsPerMenu = 30;
                }
            }
            maxItemsPerMenu -= 1;
        }

        // Starts at pair 0 with no title, for the top-level menu.
        return doCreateMenuSpec(labels, null, 0);
    }

    // labels holds label/value pairs; an empty label stands for a separator.
    private final MenuSpec doCreateMenuSpec(
        String[] labels, String title, int i)
    {
        // Returns null past the end of the array, so an empty submenu is never added.
        if (i >= labels.length) {
            return null;
        } else {
            ArrayList items = new ArrayList();

            int count = 0;

            while (i < labels.length) {
                // Once the limit is reached, the remaining pairs go into a submenu appended as the
                // last item, and that submenu can itself nest another.
                if (count == maxItemsPerMenu) {
                    MenuSpec menu = doCreateMenuSpec(
                        labels, "\u00b7\u00b7\u00b7", i);
                    if (menu != null) {
                        items.add(menu);
                        ++count;
                    }
                    break;
                } else {
                    String label = labels[i];
                    String value = labels[i + 1];

                    // Separators are added but do not count against the limit.
                    if (label.length() == 0) {
                        items.add(new MenuItemSpec());
                    } else {
                        items.add(new MenuItemSpec(label, null, this, value));
                        ++count;
                    }

                    i += 2;
                }
            }

            MenuItemSpec[] itemSpecs = new MenuItemSpec[items.size()];
            items.toArray(itemSpecs);

            return new MenuSpec(title, itemSpecs);
        }
    }
}
