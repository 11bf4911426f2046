/*
 * Builds a button's popup menu on demand from label and parameter string pairs, splitting long
 * lists into nested overflow sub-menus. createMenuSpec works out once, for all instances, how many
 * entries fit on a screen, then doCreateMenuSpec fills a menu up to that count and recurses for
 * the rest. The single-command accessors are inert and report no command; each menu entry is
 * instead built with this object and its own parameter string.
 */
package com.obdelio.xmledit.form;

import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.MenuItemSpec;
import com.obdelio.xmledit.gadget.MenuSpec;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.util.ArrayList;

import javax.swing.JPopupMenu;

/**
 * A button view part that pops up a menu when pressed so as to execute
 * any command among several commands.
 */
public abstract class MenuButtonVP extends ButtonBaseVP
{
    public MenuButtonVP(Style style,
                        StyledElementView ownerView,
                        StyledElementViewPart.Role role)
    {
        super(style, ownerView, role);
    }

    public boolean hasCommand()
    {
        return false;
    }

    public void setCommand(Command command)
    {
        // Do nothing.
    }

    public Command getCommand()
    {
        return null;
    }

    public void setCommandParameter(String parameter)
    {
        // Do nothing.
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
        // Do nothing.
        // menuSpec is created dynamically.
    }

    protected final MenuSpec createMenuSpec(String[] commandStrings)
    {
        // Computed on the first call: screen height from the panel's graphics configuration
        // divided by twice the popup font's line height, with zero or less becoming 5 and above 30
        // becoming 30, then reduced by one to leave room for the overflow entry. A 1080-pixel
        // screen with 18-pixel lines gives 30, then 29; with no popup font, 20 becomes 19.
        if (maxItemsPerMenu < 0) {
            Container container = getPanel();

            Font font = new JPopupMenu().getFont();
            if (font == null) {
                maxItemsPerMenu = 20;
            } else {
                FontMetrics fm = container.getFontMetrics(font);
                Rectangle rect = container.
                    getGraphicsConfiguration().getBounds();
                maxItemsPerMenu = rect.height/(2*fm.getHeight());
                if (maxItemsPerMenu <= 0)
                    maxItemsPerMenu = 5;
                else if (maxItemsPerMenu > 30)
                    maxItemsPerMenu = 30;
            }

            --maxItemsPerMenu;
        }

        return doCreateMenuSpec(commandStrings, null, 0);
    }

    private final MenuSpec doCreateMenuSpec(String[] commandStrings,
                                            String title,
                                            int startIdx)
    {
        // An empty array, or a start past its end, gives null instead of a menu.
        if (startIdx >= commandStrings.length)
            return null;

        ArrayList itemList = new ArrayList();
        int n = 0;

        for (int i = startIdx; i < commandStrings.length; i += 2) {
            // Once maxItemsPerMenu counted entries are placed, the remaining pairs go into a
            // sub-menu, which splits again in the same way if needed.
            if (n == maxItemsPerMenu) {
                // Remaining commands go into a sub-menu.
                MenuSpec subMenu = doCreateMenuSpec(
                    commandStrings, "\u00b7\u00b7\u00b7", i);
                if (subMenu != null) {
                    itemList.add(subMenu);
                    ++n;
                }
                break;
            }

            String label            = commandStrings[i];
            String commandParameter = commandStrings[i + 1];

            // An empty label adds an item built with no arguments, which does not count toward the
            // limit.
            if (label.length() == 0) {
                itemList.add(new MenuItemSpec());
            } else {
                MenuItemSpec item = new MenuItemSpec(
                    label, null, null, null, this, commandParameter);
                itemList.add(item);
                ++n;
            }
        }

        MenuItemSpec items[] = new MenuItemSpec[itemList.size()];
        itemList.toArray(items);

        return new MenuSpec(title, items);
    }

    /**
     * Shared by all instances; -1 means not yet computed.
     */
    private static int maxItemsPerMenu = -1;
}
