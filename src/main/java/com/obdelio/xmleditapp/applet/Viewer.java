/*
 * Read-only editor for viewing documents. It builds a styled document pane with a right-click
 * popup menu made of named application actions, separators, and a submenu listing the attributes
 * of the selected element. Before each popup, updateCopyAttributeMenu refills that submenu with
 * one item per attribute, sorted by name, and choosing an item puts that attribute's value on the
 * clipboard. configureEditing turns editing off and uses the viewer key bindings.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.guiutil.Clipboard;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
import com.obdelio.xmledit.view.DocumentPane;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class Viewer extends Editor
{
    public Viewer(App app)
    {
        super(app);
    }

    //----------------------------------------------------------------
    // Document pane
    //----------------------------------------------------------------

    protected StyledDocumentPane createStyledDocumentPane()
    {
        final StyledDocumentPane docPane = new StyledDocumentPane();

        // Each entry is either an app part name or "-" for a separator; copyAttributeValue is not
        // an action but marks the place of the attribute submenu.
        String[] names = {
            "copyTextAction",
            "-", 
            "toggleShowMarksAction", 

            "copyAction", 
            "copyAsInclusionAction", 
            "copyAttributeValue",

            "-", 
            "findTextAction", 
            "findElementAction",

            "-", 
            "printAction",

            "-", 
            "toggleTreeViewAction", 
            "editPreferencesAction",

            "-", 
            "aboutAction"
        };

        popupMenu = new JPopupMenu();

        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            AppAction action;

            if ("copyAttributeValue".equals(name)) {
                copyAttributeMenu =
                    new JMenu(Msg.msg("copyAttributeValue"));
                AppMenuItems.setNonIconic(copyAttributeMenu);
                popupMenu.add(copyAttributeMenu);
                continue;
            }

            if ("-".equals(name)) {
                action = null;
            } else {
                // A name that does not resolve to an AppAction leaves action null, so it also
                // becomes a separator.
                AppPart part = app.getPart(name);
                if (part != null && part instanceof AppAction) {
                    action = (AppAction) part;
                } else {
                    action = null;
                }
            }

            if (action != null) {
                // No mnemonic and no tooltip in the popup menu.

                action.setMnemonic('\0');
                action.setToolTip(null);
            }

            if (action == null) {
                popupMenu.addSeparator();
            } else {
                popupMenu.add(action);
            }
        }

        // The trigger is tested on both press and release because Swing platforms differ in which
        // of the two reports isPopupTrigger; the submenu is rebuilt just before each showing so
        // that it matches the current selection.
        docPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                showMenu(e);
            }

            public void mouseReleased(MouseEvent e) {
                showMenu(e);
            }

            private void showMenu(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    updateCopyAttributeMenu();
                    popupMenu.show(docPane, e.getX(), e.getY());
                }
            }
        });

        return docPane;
    }

    protected void configureEditing()
    {
        // Edition is never allowed in a Viewer.

        docView.setEditable(false, DefaultBindingSpecs.VIEWER, false);
    }

    //----------------------------------------------------------------
    // Copy attribute menu
    //----------------------------------------------------------------

    protected JPopupMenu popupMenu;
    /**
     * Both menus are built in createStyledDocumentPane; updateCopyAttributeMenu assumes they
     * already exist.
     */
    protected JMenu copyAttributeMenu;

    protected void updateCopyAttributeMenu()
    {
        Element elem = docView.getSelectedElement(true);
        int n;

        // With no selected element or no attributes, the submenu is only disabled, not emptied, so
        // its old items remain but cannot be opened.
        if (elem == null || (n = elem.getAttributeCount()) == 0) {
            copyAttributeMenu.setEnabled(false);
            return;
        }

        copyAttributeMenu.setEnabled(true);
        copyAttributeMenu.removeAll();

        Attribute[] attrs = elem.getAllAttributes();
        // Attributes are listed in name order using attributeComparator; a single attribute needs
        // no sort.
        if (n > 1) {
            Arrays.sort(attrs, attributeComparator);
        }

        final DocumentPane docPane = getDocumentPane();

        for (int i = 0; i < n; ++i) {
            Attribute attr = attrs[i];

	    // Set menu label.

            StringBuilder buf = new StringBuilder(
                attr.name.format(true, elem));
            buf.append("=\"");

            String value = attr.value;
            int len = value.length();
            // Long values are cut to their first 18 and last 19 characters: a 50-character value
            // shows characters 0 to 17, then "...", then characters 31 to 49. Values of 40
            // characters or fewer are shown whole.
            if (len > 40) {
                buf.append(value.substring(0, 18));
                buf.append("...");
                buf.append(value.substring(len - 19));
            } else {
                buf.append(value);
            }
            buf.append('"');

            JMenuItem menuItem = new JMenuItem(buf.toString());
            // The full value, not the possibly shortened label, is kept as the action command, so
            // the clipboard receives the whole value.
            menuItem.setActionCommand(value);

            menuItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
	            String cmd = e.getActionCommand();
                    Clipboard.put(docPane, cmd);
                }
            });

            copyAttributeMenu.add(menuItem);
        }
    }

    protected static final class AttributeComparator
        implements Comparator<Attribute> 
    {
        public int compare(Attribute a1, Attribute a2)
        {
            // Orders attributes by the Name objects' own compareTo.
            return a1.name.compareTo(a2.name);
        }
    }

    protected static final AttributeComparator attributeComparator =
        new AttributeComparator();
}
