/*
 * Keeps a list of recently opened document sets at the end of a menu. initMenu records how many
 * items the menu already has; each time the menu is selected, menuSelected removes everything
 * after those items and rebuilds up to nine numbered entries from the application property
 * "lastOpenedDocSets". Clicking an entry lets its MenuItemHandler work out a URL and open the set
 * through a one-shot Swing timer. activeEditorChanged enables or disables the menu when the recent
 * entries are its only content.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.xmleditapp.docset.fileset.FileSet;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class RecentDocSetsMenuItems extends AppMenuItems
				          implements MenuListener {
    public RecentDocSetsMenuItems() {
    }
   
    private int firstRecentDocSetItem;
    
    public void initMenu(JMenu menu) {
	super.initMenu(menu);
	// Items added by super.initMenu are kept; this index is where the rebuilt section, separator
	// included, begins.
	firstRecentDocSetItem = menu.getItemCount();
	menu.addMenuListener(this);
    }
    
    // -----------------------------------------------------------------------
    // MenuListener
    // -----------------------------------------------------------------------
    
    /**
     * @implements javax.swing.event.MenuListener. 
     */
    public void menuCanceled(MenuEvent ev) {
    }
    
    public void menuDeselected(MenuEvent ev) {
    }
    
    /**
     * @implements javax.swing.event.MenuListener. 
     */
    public void menuSelected(MenuEvent ev) {
	JMenu menu = (JMenu)ev.getSource();
	int itemCount = menu.getItemCount();
	// Removing from the end down keeps the lower indices valid while items are deleted.
	for (int i = itemCount-1; i >= firstRecentDocSetItem; --i) {
	    menu.remove(i);
	}
	
	final FileSet.Entry[] entries = getLastOpenedDocSets();
	if (entries == null) {
	    // Shortcut
	    return;
	}
	
	// Add menu items according to last opened document sets ->
	
	if (firstRecentDocSetItem > 0) {
	    menu.addSeparator();
	}
	
	// At most nine entries, so each one can take a single-digit mnemonic from 1 to 9, e.g. "3 "
	// plus a label shortened to 40 characters.
	int count = Math.min(9, entries.length);
	
	for (int i = 0; i < count; ++i) {
	    FileSet.Entry docSetEntry = entries[i];
	    
	    StringBuilder buf = new StringBuilder();
	    String num = Integer.toString(1 + i);
	    buf.append(num);
	    buf.append(' ');
	    buf.append(docSetEntry.toShortLabel(40));
	    
	    JMenuItem item = menu.add(buf.toString());
	    setNonIconic(item);
	    
	    if (i < 9) {
		item.setMnemonic(num.charAt(0));
		item.setDisplayedMnemonicIndex(0);
	    }
	    
	    item.addActionListener(new MenuItemHandler(docSetEntry));
	}
    }
    
    private final class MenuItemHandler implements ActionListener {
	public final FileSet.Entry entry;
	
	public MenuItemHandler(FileSet.Entry entry) {
	    this.entry = entry;
	}
	
	public void actionPerformed(ActionEvent ev) {
	    boolean forceFileSet = false;
	    int modifiers = ev.getModifiers();
	    // Shift held together with one of the modifier bits tested below forces the set to open as
	    // a file set.
	    if ((modifiers & ActionEvent.SHIFT_MASK) != 0) {
		if ((modifiers & 0x410) != 0) {
		    forceFileSet = true;
		}
	    }
	    
	    URL url;
	    // A glob entry always opens as a file set. Its URL is the location plus "any" plus the
	    // pattern without its leading "*": a location ending in "docs/" with glob "*.xml" gives
	    // ".../docs/any.xml". A pattern not starting with "*", or a malformed URL, leaves url
	    // null, and the click then does nothing.
	    if (entry.glob != null) {
		forceFileSet = true;
		
		url = null;
		String globPattern = entry.glob.globPattern;
		if (globPattern.startsWith("*")) {
		    try {
			url = new URL(entry.location +
				      "any" + globPattern.substring(1));
		    } catch (MalformedURLException x) {
			// Ignore
		    }
		}
	    } else {
		url = entry.url;
	    }
	    
	    if (url != null) {
		openDocumentSet(url, forceFileSet);
	    }
	}
	
	private void openDocumentSet(final URL docSetURL, 
				     final boolean forceFileSet) {
	    // The set is opened 250 ms later on the event thread; the finally block restores the
	    // cursor even if opening throws.
	    Timer timer = new Timer(250, new ActionListener() {
		    public void actionPerformed(ActionEvent ev) {
			app.waitCursor(true);
			try {
			    OpenDocSetAction.open(app, false, docSetURL,
						  forceFileSet);
			} finally {
			    app.waitCursor(false);
			}
		    }
		});
	    
	    timer.setRepeats(false);
	    timer.start();
	}
    }
    
    private FileSet.Entry[] getLastOpenedDocSets() {
	FileSet.Entry[] lastOpenedDocSets = (FileSet.Entry[])
	    app.getProperty("lastOpenedDocSets");
	// An empty array becomes null, so callers only need a null check.
	if (lastOpenedDocSets != null && lastOpenedDocSets.length == 0) {
	    lastOpenedDocSets = null;
	}
	return lastOpenedDocSets;
    }
    
    public void activeEditorChanged() {
	// When this section is the whole menu, the menu is enabled only while there are recent entries
	// to show.
	if (firstRecentDocSetItem == 0) {
	    // We are the lonely item of the menu.
	    FileSet.Entry[] entries = getLastOpenedDocSets();
	    menu.setEnabled(entries != null);
	}
    }
}
