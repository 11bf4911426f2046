/*
 * A read-only editor whose styled document pane carries a right-click popup menu. The menu is
 * built once from a list of action ids looked up as parts of the app; entries that do not resolve
 * to an AppAction become separators. A "copyAttributeValue" submenu is rebuilt each time the popup
 * opens: it lists the attributes of the selected element sorted by name, and choosing one puts the
 * attribute's full value on the XML clipboard. configureEditing turns editing off and uses the
 * viewer key bindings.
 */
package com.obdelio.xmleditapp.applet;

import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.view.DefaultBindingSpecs;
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
    /**
     * Orders attributes by comparing their names with compareTo.
     */
    protected static final class AttributeComparator 
    implements Comparator<Attribute>
    {
	public int compare(Attribute a1, Attribute a2)
	{
	    return a1.name.compareTo(a2.name);
	}
    }

    protected static final AttributeComparator attributeComparator = 
	new AttributeComparator();

    /**
     * Both menus are created in createStyledDocumentPane; updateCopyAttributeMenu uses
     * copyAttributeMenu and needs it to exist first.
     */
    protected JPopupMenu popupMenu;
    protected JMenu copyAttributeMenu;

    public Viewer(App app)
    {
	super(app);
    }

    protected StyledDocumentPane createStyledDocumentPane()
    {
	final StyledDocumentPane docPane = new StyledDocumentPane();

	// "-" stands for a separator, "copyAttributeValue" marks where the attribute submenu goes, and
	// each other id is looked up as an app part.
	String[] itemIds = {
	    "copyTextAction", "-",
	    "toggleShowMarksAction", 
	    "copyAction", "copyAsInclusionAction",
	    "copyAttributeValue",
	    "-",
	    "findTextAction", "findElementAction",
	    "-",
	    "printAction",
	    "-",
	    "toggleTreeViewAction",
	    "editPreferencesAction",
	    "-",
	    "aboutAction"
	};
	
	popupMenu = new JPopupMenu();

	for(String itemId : itemIds) {
	    if("copyAttributeValue".equals(itemId)) {
		copyAttributeMenu = new JMenu(Msg.msg("copyAttributeValue"));
		AppMenuItems.setNonIconic(copyAttributeMenu);

		popupMenu.add(copyAttributeMenu);
	    } else {
		AppAction action = null;

		if(!"-".equals(itemId)) {
		    AppPart part = app.getPart(itemId);

		    if(part != null && part instanceof AppAction) {
			action = (AppAction) part;

			// These setters change the app's own action instance, not a copy, to drop the mnemonic
			// and tooltip.
			action.setMnemonic((char) 0);
			action.setMnemonicIndex(-1);
			action.setToolTip(null);
		    }
		}

		// An id with no matching AppAction part also yields a separator, just as "-" does.
		if(action == null) {
		    popupMenu.addSeparator();
		} else {
		    popupMenu.add(action);
		}
	    }
	}

	docPane.addMouseListener(new MouseAdapter() {
		// Both press and release are checked because which of them is the popup trigger depends on
		// the platform.
		public void mousePressed(MouseEvent ev) {
		    showMenu(ev);
		}
		public void mouseReleased(MouseEvent ev) {
		    showMenu(ev);
		}

		private void showMenu(MouseEvent ev) {
		    if(ev.isPopupTrigger()) {
			// The submenu is rebuilt just before showing, so it reflects the current selection.
			updateCopyAttributeMenu();
			popupMenu.show(docPane, ev.getX(), ev.getY());
		    }
		}
	    });

	return docPane;
    }

    protected void updateCopyAttributeMenu()
    {
	Element elem = docView.getSelectedElement(true);
	int nattributes;

	// With no selected element, or one without attributes, the submenu is only disabled; it is not
	// emptied.
	if(elem == null || (nattributes = elem.getAttributeCount()) == 0) {
	    copyAttributeMenu.setEnabled(false);
	    return;
	}
	
	copyAttributeMenu.setEnabled(true);
	copyAttributeMenu.removeAll();

	Attribute[] attributes = elem.getAllAttributes();

	if(nattributes > 1) {
	    Arrays.sort(attributes, attributeComparator);
	}

	getDocumentPane();
	
	for(int i = 0; i < nattributes; ++i) {
	    Attribute attr = attributes[i];

	    StringBuilder sb = new StringBuilder(attr.name.format(true, elem));
	    sb.append("=\"");

	    String value = attr.value;
	    int length = value.length();

	    // Values longer than 40 characters are shortened to the first 18, "..." and the last 19; a
	    // 50-character value gives 18+3+19 = 40 characters between the quotes.
	    if(length > 40) {
		sb.append(value.substring(0, 18));
		sb.append("...");
		sb.append(value.substring(length - 19));
	    } else {
		sb.append(value);
	    }

	    sb.append('"');

	    JMenuItem item = new JMenuItem(sb.toString());
	    // The full value is kept as the action command, so the clipboard receives the untruncated
	    // text.
	    item.setActionCommand(value);

	    item.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent ev) {
			String text = ev.getActionCommand();
		    XMLClipboard.getInstance().set(text);
		    }
		});

	    copyAttributeMenu.add(item);
	}
    }

    protected void configureEditing()
    {
	docView.setEditable(false, DefaultBindingSpecs.VIEWER, false);
    }
}
