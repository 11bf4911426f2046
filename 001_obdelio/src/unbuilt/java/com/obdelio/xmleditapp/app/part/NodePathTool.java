/*
 * Extends the node path tool's document popup menu with one check box per node path attribute
 * entry and a final item for the customize action. createDocumentMenu records the base menu's item
 * count; each enableDocumentMenuItems call trims the menu back to that count before adding items
 * again, so repeated popups do not pile up entries.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xml.doc.Document;
import com.obdelio.xmledit.cmd.select.NodePathAttributes;
import com.obdelio.xmleditapp.kit.AppPart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public final class NodePathTool
    extends com.obdelio.xmleditapp.kit.part.NodePathTool {
    /**
     * Items at or above this index were added here, not by the base menu.
     */
    private int documentMenuSize;

    protected JPopupMenu createDocumentMenu() {
	JPopupMenu menu = super.createDocumentMenu();

	documentMenuSize = menu.getComponentCount();
	return menu;
    }

    protected void enableDocumentMenuItems(JPopupMenu menu) {
	// Removing from the end keeps lower indices valid; with 4 base items and 9 present, indices 8
	// down to 4 go.
	for (int i = menu.getComponentCount()-1; i >= documentMenuSize; --i) {
	    menu.remove(i);
	}

	super.enableDocumentMenuItems(menu);

	Document document = getDocument();
	if (document == null) return;

	AppPart part = app.getPart("customizeNodePathAction");
	if (part != null && part instanceof CustomizeNodePathAction) {
	    final CustomizeNodePathAction customizeNodePathAction =
		(CustomizeNodePathAction) part;

	    if (!customizeNodePathAction.isEnabled()) return;

	    NodePathAttributes attributes = NodePathAttributes.get(document);
	    if (attributes != null) {
		NodePathAttributes.Entry[] entries = attributes.entries;
		int len = entries.length;
		if (len > 0) {
		    menu.addSeparator();

		    for (int i = 0; i < len; ++i) {
			final NodePathAttributes.Entry entry = entries[i];
			final boolean show = entry.show;
			String attributeLabel =
			    entry.attributeName.format(true, document);

			JCheckBoxMenuItem item =
			    new JCheckBoxMenuItem(
				Msg.msg("NPT.showAttribute", attributeLabel),
				show);

			// The captured show value is the state when the menu was filled, so a click requests
			// its opposite.
			item.addActionListener(
			    new ActionListener() {
				    public void actionPerformed(ActionEvent ev) {
					customizeNodePathAction.toggleEntry(
					    entry, !show);
				    }
				});

			menu.add(item);
		    }
		}
	    }

	    menu.addSeparator();

	    JMenuItem item = new JMenuItem(customizeNodePathAction);
	    item.setToolTipText(null); // don't use toolTipText
	    menu.add(item);
	}
    }
}
