package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.OpenedDocument;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A standard "WindowListMenuItems" component. {@inheritDoc}
 */
public final class WindowListMenuItems extends AppMenuItems
   implements MenuListener
{
   private ImageIcon activeIcon = new ImageIcon(
      WindowListMenuItems.class.getResource("active.png"));

   // Number of "fixed" menu items.
   // menu.getItemCount() just after initMenu().
   private int firstWindowItem;


   public WindowListMenuItems() {
   }

   /**
    * Records the number of fixed menu items and registers this component
    * as a listener of the menu, so that the list of window menu items is
    * rebuilt each time the menu is selected.
    */
   public void initMenu(JMenu menu) {
      super.initMenu(menu);

      // Items added by super.initMenu are fixed; everything from this index on is rebuilt in
      // menuSelected.
      firstWindowItem = menu.getItemCount(); 
      menu.addMenuListener(this);
   }

   /**
    * Rebuilds the window list each time the menu opens, so it always matches the opened documents.
    */
   public void menuSelected(MenuEvent evt) {
      JMenu item = (JMenu) evt.getSource();

      // Clean up first.
      for (int i = item.getItemCount() - 1; 
           i >= firstWindowItem; --i) {
         item.remove(i);
      }

      OpenedDocument[] list = app.getOpenedDocuments();
      if (list.length == 0) {
         return;
      }

      OpenedDocument active = app.getActiveOpenedDocument();

      // Insert a separator only when item contains at least one fixed item.
      if (firstWindowItem > 0) {
         item.addSeparator();
      }

      // Add the list of windows.
      final int MAX_ITEMS = 25;
      // At most 25 windows are listed; extra documents get no item.
      int n = list.length < MAX_ITEMS ? list.length : MAX_ITEMS;
      JMenuItem mi;

      for (int i = 0; i < n; ++i) {
         final OpenedDocument doc = list[i];

         StringBuilder b = new StringBuilder();
         // Only the first nine items get a digit prefix 1..9, which doubles as their mnemonic; the
         // rest are indented to line up.
         if (i < 9) {
            b.append(Integer.toString(1 + i));
            b.append(' ');
         } else {
             // Indent with a non-breaking space.
            b.append("\u00A0 ");
         }
         b.append(doc.getShortLabel());

         mi = item.add(b.toString());
         if (active == list[i]) {
            mi.setIcon(activeIcon);
         } else {
            setNonIconic(mi);
         }

         if (i < 9) {
            mi.setMnemonic(b.charAt(0));
            mi.setDisplayedMnemonicIndex(0);
         }

         mi.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
               app.setActiveOpenedDocument(doc);
            }
         });
      }
   }

   public void menuDeselected(MenuEvent evt) {
   }

   public void menuCanceled(MenuEvent evt) {
   }

   public void activeEditorChanged() {
      // With no fixed items the menu would be empty without documents, so it is disabled then.
      if (firstWindowItem == 0) {
         menu.setEnabled(app.getOpenedDocumentCount() > 0);
      }
   }
}
