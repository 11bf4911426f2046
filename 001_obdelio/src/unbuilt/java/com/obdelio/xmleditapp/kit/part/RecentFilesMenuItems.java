/*
 * Keeps a numbered list of recently opened URLs at the end of a menu, rebuilds it each time the
 * menu opens, and opens the chosen file through the application's open-document service. The menu
 * listener rebuilds the entries, and each entry's handler reads the click modifiers and then opens
 * the file through a one-shot Swing timer.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ChooseURL;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppFileChooser;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.OpenDocumentService;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
   Menu items listing the recently opened files.

   <p>Ctrl-click or right-click lets the user confirm or change the URL
   before opening the file; shift-click opens the file read-only.
 */
public final class RecentFilesMenuItems extends AppMenuItems
    implements MenuListener
{
    /**
     * Index of the first recent-file entry, which is the number of items the base class added in
     * initMenu; everything from here on is rebuilt.
     */
    private int firstRecentFileItem;

    public RecentFilesMenuItems()
    {
    }

    public void initMenu(JMenu menu)
    {
	super.initMenu(menu);
	
	firstRecentFileItem = menu.getItemCount();

	menu.addMenuListener(this);
    }

    public void menuSelected(MenuEvent ev)
    {
	JMenu menu = (JMenu) ev.getSource();

	// Remove items related to last opened files.
	
	for (int count = menu.getItemCount(), i = count-1;
	     i >= firstRecentFileItem;
	     --i)
	{
	    menu.remove(i);
	}

	OpenDocumentService openDocService = app.getOpenDocumentService();
	
	if (openDocService == null)
	    return;

	URL[] lastOpenedFiles = AppFileChooser.getLastOpenedURLs(app);
	
	if (lastOpenedFiles.length == 0)
	    return;
	
	// A separator is added only when fixed items sit above the list.
	if (firstRecentFileItem > 0)
	    menu.addSeparator();

	// At most nine entries, so each label starts with a single digit from 1 to 9 that is also its
	// mnemonic; the third file gets "3 " and mnemonic 3.
	int maxOpenedFiles = 9;
	int openedFileCount = Math.min(maxOpenedFiles, lastOpenedFiles.length);
	
	for (int i = 0; i < openedFileCount; ++i)
	{
	    URL url = lastOpenedFiles[i];
	    StringBuilder sb = new StringBuilder();

	    String number = Integer.toString(1+i);

	    sb.append(number);
	    sb.append(' ');
	    sb.append(URLUtil.toShortLabel(url, 40));

	    JMenuItem item = menu.add(sb.toString());
	    setNonIconic(item);

	    if (i < maxOpenedFiles)
	    {
		item.setMnemonic(number.charAt(0));
		item.setDisplayedMnemonicIndex(0);
	    }

	    item.addActionListener(new MenuItemHandler(openDocService, url));
	}
    }

    public void menuDeselected(MenuEvent ev)
    {
    }

    public void menuCanceled(MenuEvent ev)
    {
    }
    
    public void activeEditorChanged()
    {
	// When the menu holds only recent files, it is disabled while the list is empty.
	if (firstRecentFileItem == 0)
	{
	    menu.setEnabled(AppFileChooser.getLastOpenedURLs(app).length > 0);
	}
    }

    private final class MenuItemHandler implements ActionListener
    {
	public final OpenDocumentService openDocService;
	public final URL url;

	public MenuItemHandler(OpenDocumentService openDocService, URL url)
	{
	    this.openDocService = openDocService;
	    this.url = url;
	}
	
	public void actionPerformed(ActionEvent ev)
	{
	    boolean confirm = false;
	    boolean readOnly = false;

	    if (AppAction.wasCtrlClick(ev) || AppAction.wasRightClick(ev))
	    {
		// "open for edit" after the user has confirmed/changed
		// the url.
		confirm = true;
	    }
	    else if (AppAction.wasShiftClick(ev))
	    {
		// "open read-only".
		readOnly = true;
	    }
	    
	    openDocument(confirm, readOnly);
	}

	private void openDocument(boolean confirm, boolean readOnly)
	{
	    // The document opens once, 250 ms later, on the Swing event thread rather than inside the
	    // menu item's own action event.
	    Timer timer = new Timer(250, new ActionListener() {
		    public void actionPerformed(ActionEvent ev)
		    {
			doOpenDocument(confirm, readOnly);
		    }
		});

	    timer.setRepeats(false);
	    timer.start();
	}
	
	private void doOpenDocument(boolean confirm, boolean readOnly)
	{
	    // A confirmed or changed URL is always opened for editing; dismissing the chooser opens
	    // nothing.
	    if (confirm)
	    {
		URL url2 = ChooseURL.chooseOpenFileURL(app.getHostComponent(),
		    url, null);

		if (url2 == null)
		    return;
		
		openDocService.openDocument(url2, false);
	    }
	    else
	    {
		openDocService.openDocument(url, readOnly);
	    }
	}
    }
}
