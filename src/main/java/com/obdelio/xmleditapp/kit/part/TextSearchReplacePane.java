/*
 * Fits the general search-and-replace pane into the application's pane lifecycle: the application
 * calls initApp, then sends preference, active-editor and editing-context notifications here. The
 * wrap-search toggle is loaded from and saved to the "wrapSearch" preference. Searches are
 * announced to the document view's command listeners. The current search session ends as soon as
 * the selection or caret moves away from where the last match left it.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.util.Preferences;
import com.obdelio.util.StringUtil;
import com.obdelio.xmledit.cmd.search.SearchReplacePane;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;

import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public final class TextSearchReplacePane
  extends SearchReplacePane
  implements AppPane
{
  private String label;
  private Icon icon;
  private String helpId;
  private App app;
  private String id;
  
  public TextSearchReplacePane() {
    super(false);
    textSelectionMaxLength = 256;
  }

  protected void registerKeyBoardActions() {
    super.registerKeyBoardActions();

    // Escape, pressed while focus is anywhere inside this pane, sends the "cancel" command to this
    // pane.
    registerKeyboardAction(
      this, "cancel", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  protected void toggleWrapSearch() {
    super.toggleWrapSearch();
    // Saved at once, so the stored preference matches the toggle without waiting for
    // flushPreferences.
    saveWrapSearch(app.getPreferences());
  }

  protected boolean start() {
    boolean result = super.start();

    // Only a successful search without a replacement is reported, and only when the view has
    // command listeners. For example, ignore case plus backwards gives "[ib] " followed by the
    // searched text as quoted by StringUtil.quoteArgument; with no options set it gives "[] ".
    if (result && searchReplaceInfo.replacement == null) {
      // A search command.
      DocumentView docView = app.getActiveDocumentView();

      if (docView.hasCommandListeners()) {
	StringBuilder sb = new StringBuilder();
	sb.append('[');

	if (searchReplaceInfo.ignoreCase) {
	  sb.append('i');
	}
	
	if (searchReplaceInfo.wholeWord) {
	  sb.append('w');
	}
	
	if (searchReplaceInfo.regularExpression) {
	  sb.append('r');
	}
	
	if (searchReplaceInfo.smartMode) {
	  sb.append('s');
	}
	
	if (searchReplaceInfo.backwards) {
	  sb.append('b');
	}
	
	sb.append("] ");
	sb.append(StringUtil.quoteArgument(searchReplaceInfo.searched));

	docView.notifyCommandListeners("search", sb.toString(), -1, -1);
      }
    }

    return result;
  }
  
  public void cancel() {
    super.cancel();

    if (docView != null) {
      // After cancelling, keyboard focus goes back to the document that was being searched.
      docView.requestFocus();
    }
  }

  public void setLabel(String label) {
    this.label = label;
  }
  
  public String getLabel() {
    return label;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }
  
  public Icon getIcon() {
    return icon;
  }

  public void setHelpId(String helpId) {
    this.helpId = helpId;
  }
  
  public String getHelpId() {
    return helpId;
  }

  public void initApp(App app, String id) {
    this.app = app;
    this.id = id;
  }

  public App getApp() {
    return app;
  }

  public String getId() {
    return id;
  }

  public void applyPreferences() {
    Preferences prefs = app.getPreferences();
    // If the preference is absent, wrapping is off.
    wrapSearchToggle.setSelected(prefs.getBoolean("wrapSearch", false));
  }

  public void flushPreferences() {
    saveWrapSearch(app.getPreferences());
  }
  
  private void saveWrapSearch(Preferences prefs) {
    prefs.putBoolean("wrapSearch", wrapSearchToggle.isSelected());
  }
  
  public void namespacePrefixesChanged() {}

  public void saveStateChanged() {}
  
  public void validityStateChanged() {}

  public void undoStateChanged() {}

  public void activeEditorChanged() {
    setDocumentView(app.checkActiveDocumentView());
  }

  public void editingContextChanged() {
    // Checks only while a session is open and the positions left by the last match are known. The
    // session ends if there is no view or mark manager, if any node is selected, or if the mark or
    // dot no longer sits at the same text node and offset.
    if (!done && selectionMark != null && selectionDot != null) {
      if (docView == null) {
	setDone(true);
	return;
      }

      MarkManager manager = docView.getMarkManager();

      if (manager == null) {
	setDone(true);
	return;
      }
      
      if (manager.getSelected() != null ||
	  manager.getSelected2() != null) {
	setDone(true);
	return;
      }
      
      TextLocation mark = manager.getMark();
      TextLocation dot = manager.getDot();

      if (mark != null && mark.getTextNode() == selectionMark.text &&
	  mark.getOffset() == selectionMark.offset &&
	  dot != null && dot.getTextNode() == selectionDot.text &&
	  dot.getOffset() == selectionDot.offset) {
	// mark and dot are as they were when we searched for some text.
      } else {
	setDone(true);
      }
    }
  }

  public boolean isEditingContextSensitive() {
    return true;
  }
  
  public void destroyApp() {}
}
