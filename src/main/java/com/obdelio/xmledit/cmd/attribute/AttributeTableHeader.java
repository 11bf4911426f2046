/*
 * Table header that treats a strip at the right end of the value column's header as a menu button.
 * Hovering over it shows a tool tip, and pressing it pops up a check-box menu with one item per
 * attribute visibility category of the current element. Toggling an item flips that category's
 * visibility and makes the model rebuild its rows. The strip's width is read from column 1's
 * header renderer on first use and cached.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.Element;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

final class AttributeTableHeader 
    extends JTableHeader implements MouseListener
{
    public AttributeTableHeader(TableColumnModel model)
    {
        super(model);
        setToolTipText(""); // This is the way you "enable tool tips".

        buttonWidth = -1; // Not known yet.
        addMouseListener(this);
    }

    // Override
    public String getToolTipText(MouseEvent e) 
    {
        // Column 1 is the value column; the strip is measured back from its right edge.
        Rectangle bounds = getHeaderRect(1);

        int x = e.getX();
        // Example: with bounds.x=100, width=200 and a button width of 16, only x >= 284 is inside
        // the button.
        if (x >= bounds.x + bounds.width - buttonWidth()) {
            return DialogUtil.multiLineToHTML(Msg.msg("ATH.menuToolTip"));
        } else {
            return null;
        }
    }

    private int buttonWidth()
    {
        if (buttonWidth < 0) {
            // The cast requires column 1's header renderer to be an AttributeValueHeaderRenderer;
            // later changes to the renderer's width are not seen once cached.
            AttributeValueHeaderRenderer renderer = 
                (AttributeValueHeaderRenderer) 
                getColumnModel().getColumn(1).getHeaderRenderer();

            buttonWidth = renderer.getButtonWidth();
        }

        return buttonWidth;
    }

    // Mouse listener
    public void mousePressed(MouseEvent e)
    {
        Rectangle bounds = getHeaderRect(1);

        int x = e.getX();
        // Only a press opens the menu; the other mouse listener methods do nothing.
        if (x >= bounds.x + bounds.width - buttonWidth()) {
            showMenu(bounds);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    private void showMenu(Rectangle bounds)
    {
        final AttributeTableModel attrTableModel = 
            (AttributeTableModel) getTable().getModel();
        Element element = attrTableModel.getElement();
        // No element, no visibility settings or no categories means no menu is shown.
        if (element == null) {
            return;
        }
        
        AttributeVisibility av = 
            AttributeVisibility.getAttributeVisibility(element);
        if (av == null) {
            return;
        }

        int n = av.categories.length;
        if (n == 0) {
            return;
        }

        JPopupMenu menu = new JPopupMenu();

        for (final AttributeVisibility.Category category : av.categories) {
            JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem(
                Msg.msg("ATH.menuItem", category.getLabel()), 
                category.isVisible());

            menuItem.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        category.setVisible(!category.isVisible());
                        // Rebuilding the rows makes unset attributes of the toggled category
                        // appear or disappear.
                        attrTableModel.resetElement();
                    }
                });

            menu.add(menuItem);
        }

        Dimension size = menu.getPreferredSize();
        // Right-aligns the menu with the value header's right edge, just below the header.
        menu.show(this, bounds.x + bounds.width - size.width, bounds.height);
    }

    private int buttonWidth;
}
