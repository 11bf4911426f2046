/*
 * Fills the end of a menu with one item per configured web search service. That tail is rebuilt
 * lazily the first time the menu opens after initMenu or applyPreferences. The service list comes
 * from preferences, or from the defaults, and is also passed to the shared "webSearch" command, so
 * the menu and the command agree. Each time the menu opens, the items are enabled only when there
 * is an active view, a usable command and selected text. Choosing an item passes "[name]" to that
 * command's prepare and execute.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.LinearHashtable;
import com.obdelio.util.Preferences;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.helper.WebSearch;
import com.obdelio.xmleditapp.cmd.helper.WebSearchService;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppMenuItems;
import com.obdelio.xmleditapp.kit.AppPart;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class WebSearchMenuItems 
  extends AppMenuItems
  implements MenuListener, ActionListener
{
  private WebSearch webSearchCmd;
  /**
   * Index of the first item this class owns. Items before it belong to the menu's other
   * contributors and are never removed.
   */
  private int firstMenuItem;
  /**
   * Null means the tail must be rebuilt at the next menuSelected.
   */
  private JMenuItem menuItems[];
  private boolean hasMenuItems;

  public WebSearchMenuItems() {}
  
  public void initMenu(JMenu menu) {
    super.initMenu(menu);
 
    Command cmd = Commands.getCommand("webSearch");

    if (cmd != null && cmd instanceof WebSearch) {
      webSearchCmd = (WebSearch) cmd;
    } else {
      System.err.println("Unusable \"Web Search\" submenu: " +
			 "\"webSearch\" command not found.");
    }

    firstMenuItem = menu.getItemCount();
    menu.addMenuListener(this);
  }

  public void applyPreferences() {
    // Dynamically rebuild.
    menuItems = null;
    hasMenuItems = false;
  }

  public void menuSelected(MenuEvent event) {
    JMenu menu = (JMenu) event.getSource();

    if (menuItems == null) {
      Preferences prefs = app.getPreferences();
      String[] specs = prefs.getStrings("WebSearch.services", null);

      if (specs == null) {
	specs = WebSearch.getDefaultServiceSpecs();
      }

      WebSearchService[] services = WebSearch.toServices(specs);

      // Keep WebSearch in sync with this menu.
      if (webSearchCmd != null) {
	webSearchCmd.setServices(services);
      }

      // Removes items from the end down to firstMenuItem, so the lower indices stay valid while
      // deleting.
      for (int i = menu.getItemCount()-1; i >= firstMenuItem; --i) {
	menu.remove(i);
      }

      if (firstMenuItem > 0) {
	menu.addSeparator();
      }

      int n = services.length;   
      menuItems = new JMenuItem[n];

      HashSet mnemonics = null;
      boolean addMnemonics = DialogUtil.isAddingMnemonics();
      
      if (addMnemonics) {
	mnemonics = new HashSet();
      }
      
      for (int i = 0; i < n; ++i) {
	WebSearchService service = services[i];
	JMenuItem item = menu.add(service.name);
	item.addActionListener(this);
	item.setActionCommand('[' + service.name + ']');
	menuItems[i] = item;
	
	if (addMnemonics) {
	  setMnemonic(item, true, mnemonics);
	}

	IconResource icon = getServiceIcon(service.requestURI);
	
	if (icon != null) {
	  item.setIcon(icon);
	  item.setDisabledIcon(icon);
	} else {
	  setNonIconic(item);
	}
      }
      
      // Mnemonics are set in two passes. In the first pass, each item may take only its first
      // letter or digit. In the second pass, items still without a mnemonic take their first free
      // one. For example, "Alpha" gets a in the first pass, and "Apple", finding a taken, gets p
      // in the second.
      if (addMnemonics) {
	for (JMenuItem item : menuItems) {
	  setMnemonic(item, false, mnemonics);
	}
      }

      // With no services, a single prompt item is added and wired to the preferences editor if
      // that action exists. hasMenuItems stays false, so the enabling step below is skipped.
      if ( n > 0) {
	hasMenuItems = true;
      } else {
	JMenuItem item = menu.add(Msg.msg("WSMI.addServices"));
	AppPart part = app.getPart("editPreferencesAction");

	if (part != null && part instanceof AppAction) {
	  item.addActionListener((AppAction) part);
	}
      }
    }

    if (hasMenuItems) {
      DocumentView docView = app.getActiveDocumentView();
      // Recomputed on every opening, since the selection can change between openings.
      boolean enable = (docView != null && webSearchCmd != null &&
			WebSearch.getSelectedChars(docView, docView.getMarkManager(), 
						   true) != null);
      
      for (JMenuItem item : menuItems) {
	item.setEnabled(enable);
      }
    }
  }

  private static final void setMnemonic(JMenuItem item, boolean once, 
					Set<Character> mnemonics) {
    // Items that already show a mnemonic are left alone, which lets the second pass skip the items
    // served by the first.
    if (item.getDisplayedMnemonicIndex() >= 0) {
      return;
    }

    String text = item.getText();
    int n = text.length();

    for (int i = 0; i < n; ++i) {
      char ch = text.charAt(i);

      // Only ASCII letters and digits qualify, compared in lower case, so "A" and "a" collide.
      // With once set, the item gives up after its first candidate.
      if ((ch >= 'a' && ch <= 'z') || 
	  (ch >= 'A' && ch <= 'Z') ||
	  (ch >= '0' && ch <= '9')) {
	ch = Character.toLowerCase(ch);
	Character mnemonic = new Character(ch);

	if (!mnemonics.contains(mnemonic)) {
	  item.setMnemonic(ch);
	  item.setDisplayedMnemonicIndex(i);
	  mnemonics.add(mnemonic);
	  return;
	} else if (once) {
	  return;
	}
      }
    }
  }
  
  public void menuDeselected(MenuEvent event) {}

  public void menuCanceled(MenuEvent event) {}

  public void actionPerformed(ActionEvent event) {
    DocumentView docView = app.getActiveDocumentView();

    if (docView != null) {
      String actionCmd = event.getActionCommand();

      // The command runs only if prepare accepts the view and the "[name]" command naming the
      // chosen service.
      if (webSearchCmd.prepare(docView, actionCmd, -1, -1)) {
        webSearchCmd.execute(docView, actionCmd, -1, -1);
      }
    }
  }

  /**
   * Pairs of a URI fragment and an icon resource name, tried in order with the first match
   * winning. A fragment that contains a more general one, as the first pair's does, must come
   * before it.
   */
  private final static String[] SERVICE_ICONS = {
    "translate.google.", "translate.google.png",
    ".google.", "google.png",
    ".wikipedia.", "wikipedia.png",
    ".wiktionary.", "wikipedia.png",
    ".thefreedictionary.", "thefreedictionary.png",
    ".yahoo.", "yahoo.png",
    ".bing.", "bing.png"
  };

  /**
   * Created on first use and keyed by resource name, so fragments that share a file also share one
   * icon object.
   */
  private static LinearHashtable<String, IconResource> serviceIcons;

  public static IconResource getServiceIcon(String requestURI) {
    for (int i = 0; i < SERVICE_ICONS.length; i += 2) {
      if (requestURI.indexOf(SERVICE_ICONS[i]) >= 0) {
	String name = SERVICE_ICONS[i + 1];
	IconResource icon = null;

	if (serviceIcons == null) {
	  serviceIcons = new LinearHashtable<String, IconResource>();
	} else {
	  icon = serviceIcons.get(name);
	}

	if (icon == null) {
	  icon = new IconResource(WebSearchMenuItems.class, name);
	  serviceIcons.put(name, icon);
	}

	return icon;
      }
    }

    // No fragment matched; the caller then lays out the item without an icon.
    return null;
  }
}
