/*
 * Rebuilds the recent-files tail of a menu each time the menu opens, reading URLs from the app's
 * "lastOpenedFiles" history. Each item gets a handler holding its URL and the open-document
 * action; a click picks confirm or read-only mode from the modifiers and opens the file through a
 * 250 ms single-shot timer. initMenu must run first, since it records where the rebuilt items
 * start.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.OpenDocumentAction;
import com.obdelio.xmleditapp.kit.URLHistory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Recent files menu.
 */
@SuppressWarnings("serial")
public final class RecentFilesMenuItems extends AppMenuItems
    implements MenuListener
{
    /**
     * Index of the first rebuilt item; items below it were present when initMenu ran and are kept.
     */
    private int firstRecentFileItem;

    public void initMenu(JMenu _menu)
    {
	super.initMenu(_menu);

	firstRecentFileItem = _menu.getItemCount();

	_menu.addMenuListener(this);
    }

     // MenuListener
     // .................................................................
    
    public void menuSelected(MenuEvent event)
    {
	JMenu menu = (JMenu)event.getSource();

	// Removes from the end down to firstRecentFileItem so a removal never shifts an index still to
	// be visited.
	for(int i = menu.getItemCount()-1; i >= firstRecentFileItem; --i)  {
	    menu.remove(i);
	}

	OpenDocumentAction openDocAction = app.getOpenDocumentAction();
	if(openDocAction == null)  {
	    return;
	}

	URL[] files = getLastOpenedFiles();

	if(files == null)  {
	    return;
	}

	// A separator is added only when fixed items come before the list.
	if(firstRecentFileItem > 0)  {
	    menu.addSeparator();
	}

	int n = files.length;
	// At most 9 entries are shown, so each label starts with a single digit from 1 to 9, e.g. the
	// third file is labelled "3 " plus its short label.
	if(n > 9)  {
	    n = 9;
	}

	for(int i = 0; i < n; ++i)  {
	    URL url = files[i];

	    StringBuilder buf = new StringBuilder();
            String accelerator = Integer.toString(i+1);
            buf.append(accelerator);
            buf.append(' ');
            buf.append(URLUtil.toShortLabel(url, 40));
	    JMenuItem item = menu.add(buf.toString());
	    setNonIconic(item);

	    // The first 9 items get their digit as mnemonic.

	    if(i < 9)  {
		// The digit at index 0 becomes the mnemonic and is shown underlined.
		item.setMnemonic(accelerator.charAt(0));
                item.setDisplayedMnemonicIndex(0);
	    }

	    item.addActionListener(
		new MenuItemHandler(openDocAction, url));
	}
    }

    private final class MenuItemHandler implements ActionListener
    {
	public final OpenDocumentAction openDocAction;
	public final URL url;

	public MenuItemHandler(final OpenDocumentAction openDocAction, 
	    final URL url)
	{
	    this.openDocAction = openDocAction;
	    this.url = url;
	}

	public void actionPerformed(ActionEvent event)
	{
	    boolean confirm = false;
	    boolean readOnly = false;

	    int modifiers = event.getModifiers();

	    // Meta or right button opens a chooser pre-set to the URL; Shift with the left button
	    // opens read-only; anything else opens normally.
	    if((modifiers & 
		(InputEvent.META_MASK | InputEvent.BUTTON3_DOWN_MASK)) != 0) {
		confirm = true;
	    } else if((modifiers & InputEvent.SHIFT_MASK) != 0 &&
		(modifiers & 
		 (InputEvent.BUTTON1_MASK | InputEvent.BUTTON1_DOWN_MASK))
		!= 0)  {
		readOnly = true;
	    }

	    openDocument(confirm, readOnly);
	}

	private void openDocument(final boolean confirm, 
	    final boolean readOnly)
	{
	    // The open runs once, 250 ms later, after this event handler has returned.
	    Timer timer = new Timer(250, new ActionListener() {
		public void actionPerformed(ActionEvent e)
		{
		    doOpenDocument(confirm, readOnly);
		}
	    });

	    timer.setRepeats(false);
	    timer.start();
	}

	private void doOpenDocument(boolean confirm, boolean readOnly)
	{
	    if(confirm)  {
		// The chooser starts at the recent URL; a null result opens nothing, and a chosen file is
		// opened not read-only.
		URL url = ChooseURL.chooseOpenFileURL(app.getDialogParent(),
		    this.url, null);
		if(url == null)  {
		    return;
		}
		
		openDocAction.openDocument(url, false);
	    } else  {
		openDocAction.openDocument(this.url, readOnly);
	    }
	}
    }

    private URL[] getLastOpenedFiles()
    {
	URL[] files = null;

	URLHistory history = (URLHistory)app.getProperty("lastOpenedFiles");

	// Returns null for a missing or empty history, which callers treat as no recent files.
	if(history != null && history.size() > 0)  {
	    files = history.getAll();
	}

	return files;
    }

    public void menuDeselected(MenuEvent e)
    {
    }

    public void menuCanceled(MenuEvent e)
    {
    }

     // AppPart
     // .................................................................

    public void activeEditorChanged()
    {
        // Only a menu with no fixed items is disabled when the history is empty.
        if(firstRecentFileItem == 0)  {
	    menu.setEnabled(getLastOpenedFiles() != null);
        }
    }
}
