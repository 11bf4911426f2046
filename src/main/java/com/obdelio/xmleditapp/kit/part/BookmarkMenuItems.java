/*
 * Appends bookmark commands and up to nine bookmarks of the active document to a menu, rebuilding
 * them each time the menu opens. initMenu records how many items the menu already had and looks up
 * the "bookmark" command. menuSelected removes everything after those items, re-adds the fixed
 * commands and then one item per bookmark, each enabled only if the command can be prepared for
 * the active view. Clicking an item executes the command with its parameter, such as "go next" or
 * "go " plus a bookmark id.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xmledit.cmd.select.Bookmark;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.AppMenuItems;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class BookmarkMenuItems extends AppMenuItems
    implements MenuListener
{
    /**
     * Orders bookmarks by the base-36 number that follows the first nine characters of their id;
     * an id whose tail does not parse counts as -1 and sorts first.
     */
    private static final class CompareByDate
	implements Comparator<TextLocation>
    {
	public int compare(TextLocation l1, TextLocation l2) 
	{
	    String s1 = (String) l1.getId();
	    String s2 = (String) l2.getId();

	    long id1 = -1;
	    try {
		id1 = Long.parseLong(s1.substring(9), 36);
	    } catch (NumberFormatException e) {} 

	    long id2 = -1;
	    try {
		id2 = Long.parseLong(s2.substring(9), 36);
	    } catch (NumberFormatException e) {} 

	    if (id1 < id2) {
		return -1;
	    } else if (id1 > id2) {
		return 1;
	    } else {
		return 0;
	    }
	} 
    }
    
    private static final CompareByDate compareByDate = new CompareByDate();

    private Bookmark bookmarkCmd;
    /**
     * This is the index of the first item owned by this class; items before it belong to the menu
     * and survive each rebuild.
     */
    private int firstMenuItem;
    private Object[][] menuSpecs = null;

    public BookmarkMenuItems()
    {
    }

    public void initMenu(JMenu menu)
    {
	super.initMenu(menu);

	Command cmd = Commands.getCommand("bookmark");
	// The command stays null when no "bookmark" command of the expected type exists, and that
	// disables every item.
	if (cmd != null && cmd instanceof Bookmark) {
	    bookmarkCmd = (Bookmark) cmd;
	}

	firstMenuItem = menu.getItemCount();
	menu.addMenuListener(this);
    }

    // Interface javax.swing.event.MenuListener
    // -----------------------------------------------------------------------

    public void menuSelected(javax.swing.event.MenuEvent e) 
    {
	JMenu menu = (JMenu) e.getSource();

	// Items are removed from the end backwards so that the remaining indexes stay valid.
	for (int i = menu.getItemCount()-1; i >= firstMenuItem; --i) {
	    menu.remove(i);
	}

	// ----------------------------------------------------------------------

	if (firstMenuItem > 0) {
	    menu.addSeparator();
	}

	DocumentView docView = app.getActiveDocumentView();

	// The specs are built once, on the first opening; each row holds an icon, label text and a
	// command parameter, and a null row stands for a separator.
	if (menuSpecs == null) {
	    menuSpecs = new Object[][] {
		new Object[] { new ImageIcon(BookmarkMenuItems.class.getResource("setOrClearBookmark.png")),
			       Msg.msg("BMI.setOrClearBookmark"),
			       "removeOrAdd" },
		new Object[] { new ImageIcon(BookmarkMenuItems.class.getResource("clearAllBookmarks.png")),
			       Msg.msg("BMI.clearAllBookmarks"), 
			       "removeAll" },
		null,

		new Object[] { new ImageIcon(BookmarkMenuItems.class.getResource("goToLastBookmarkOrAnchor.png")),
			       Msg.msg("BMI.goToLastBookmarkOrAnchor"),
			       "go lastOrAnchor" },
		null,

		new Object[] { new ImageIcon(BookmarkMenuItems.class.getResource("goToPreviousBookmark.png")),
			       Msg.msg("BMI.goToPreviousBookmark"), 
			       "go previous" },
		new Object[] { new ImageIcon(BookmarkMenuItems.class.getResource("goToNextBookmark.png")),
			       Msg.msg("BMI.goToNextBookmark"),
			       "go next" },
	    };
	}

	for (int i = 0; i < menuSpecs.length; ++i) {
	    Object[] spec = menuSpecs[i];

	    if (spec == null) {
		menu.addSeparator();
		continue;
	    }

	    ImageIcon icon = (ImageIcon) spec[0];
	    String text = (String) spec[1];
	    String parameter = (String) spec[2];

	    // Both the visible label and the mnemonic are derived from the message text.
	    JMenuItem item = menu.add(DialogUtil.buttonLabel(text));

	    char c = DialogUtil.buttonMnemonic(text);
	    if (c != 0) {
		item.setMnemonic(c);

		int index = DialogUtil.buttonMnemonicIndex(text);
		item.setDisplayedMnemonicIndex(index);
	    }

	    if (icon != null) {
		item.setIcon(icon);
	    } else {
		setNonIconic(item);
	    }

	    activateItem(item, docView, parameter);
	}

	// ----------------------------------------------------------------------

	if (docView == null) {
	    return;
	}

	MarkManager markMan = docView.getMarkManager();
	if (markMan == null) {
	    return;
	}

	TextLocation[] bookmarks = markMan.getAllBookmarks();
	int n = bookmarks.length;

	if (n == 0) {
	    return;
	}

	// With more than nine bookmarks, only the nine with the highest id numbers are kept and then
	// put back in document order; for example, with 12 bookmarks the entries at sorted indexes 3
	// to 11 remain. A clone is sorted so that the array from the mark manager keeps its own order.
	if (n > 9) {
	    TextLocation[] bm = bookmarks.clone();
	    Arrays.sort(bm, compareByDate);

	    TextLocation[] tmp = new TextLocation[9];
	    System.arraycopy(bm, n-9, tmp, 0, 9);
	    bookmarks = tmp;
	    n = 9;

	    Arrays.sort(bookmarks, MarkManager.COMPARE_BY_POSITION);
	}

	menu.addSeparator();

	// ----------------------------------------------------------------------

	for (int i = 0; i < n; ++i) {
	    TextLocation bm = bookmarks[i];
	    
	    StringBuilder bld = new StringBuilder();
	    String s = Integer.toString(1 + i);	    
	    bld.append(s);
	    bld.append(' ');
	    appendBookmarkText(bm, bld);

	    JMenuItem item = menu.add(bld.toString());
	    setNonIconic(item);

	    // Each entry is numbered from 1, and that digit becomes its mnemonic.
	    if (i < 9) {
		item.setMnemonic(s.charAt(0));
		item.setDisplayedMnemonicIndex(0);
	    }

	    activateItem(item, docView, "go " + bm.getId());
	}
    }

    private void activateItem(JMenuItem item, 
			      final DocumentView docView, 
			      final String parameter)
    {
	if (docView == null || bookmarkCmd == null) {
	    item.setEnabled(false);
	    return;
	}

	// The command is prepared once to decide the enabled state, and again on click because the
	// document may have changed while the menu was open.
	boolean prepared = bookmarkCmd.prepare(docView, parameter, -1, -1);

	item.setEnabled(prepared);

	if (prepared) {
	    item.addActionListener(new ActionListener() {
		    public void actionPerformed(ActionEvent e)
		    {
			if (bookmarkCmd.prepare(docView, parameter, -1, -1)) {
			    bookmarkCmd.execute(docView, parameter, -1, -1);
			}
		    }
		});
	}
    }

    public void menuDeselected(MenuEvent e) 
    {
    }

    public void menuCanceled(MenuEvent e) 
    {
    }

    // ----------------------------------------------------------------------
    // Private helpers
    // ----------------------------------------------------------------------

    private static final void appendBookmarkText(TextLocation bm,
						 StringBuilder bld)
    {
	// Shows at most 30 characters around the offset, with a down arrow marking the position; the
	// shorter side keeps up to 15 characters and the longer side gets the rest. For example,
	// offset 5 in a 50-character text gives text[0..5], the arrow, text[5..30] and an ellipsis,
	// while offset 40 gives an ellipsis, text[20..40], the arrow and text[40..50].
	final int max = 15;

	TextNode text = bm.getTextNode();
	int pos = bm.getOffset();
	String s = text.getText();

	int n = s.length();
	int end = n - pos;
	int start = pos;
    
	if (start <= end) {
	    if (start > max) {
		start = max;
	    }
	    end = Math.min(end, 2*max - start);
	} else {
	    if (end > max) {
		end = max;
	    }
	    start = Math.min(start, 2*max - end);
	}
    
	if (pos > 0) {
	    int i = pos - start;
	    if (i > 0) {
		bld.append('\u2026'); // HORIZONTAL ELLIPSIS
	    }
	
	    bld.append(s.substring(i, pos));
	}

	bld.append('\u2193'); // DOWNWARDS ARROW

	if (pos < n) {
	    int i = pos + end;
	    bld.append(s.substring(pos, i));
	    if (i < n) {
		bld.append('\u2026');
	    }
	}
    }    
}
