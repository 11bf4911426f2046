/*
 * Shows one line of status text in a field whose font is 2 smaller than the default, and cuts long
 * text to the field's current width with an ellipsis. A popup-trigger mouse press or release runs
 * the application's "showLogAction". It joins the application's tool lifecycle through initApp,
 * but does nothing on any preference or state notification.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.InfoBorder;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.AppTool;

import java.awt.Font;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JTextField;

public final class StatusTool
  extends JTextField
  implements AppTool, ShowStatus.StatusWindow, MouseListener
{
  private final int charWidth;
  
  private String helpId;
  private App app;
  private String id;

  public StatusTool() {
    Font font = getFont();
    Font smallFont = new Font(font.getFamily(), font.getStyle(),
			      font.getSize() - 2);

    // The width of 'x' in the smaller font is used as the average character width when cutting
    // text. It is measured once here, so later font changes do not update it.
    charWidth = getFontMetrics(smallFont).charWidth('x');
    setFont(smallFont);
    InfoBorder.configureField(this);

    addMouseListener(this);
  }

  public void showStatus(String text) {
    if (text == null || text.length() == 0) {
      setText("");
    } else {
      // n is how many characters fit. With width 200 and charWidth 7, n is 28, so a 40-character
      // text becomes its first 25 characters plus the ellipsis. The n >= 4 test keeps at least one
      // character before the ellipsis, and it skips cutting while the field still has width 0.
      int n = getWidth()/charWidth;

      if (n >= 4 && text.length() > n) {
	text = text.substring(0, n-3) + '\u2026';
      }

      setText(text);
      // Moving the caret to 0 keeps the start of the text in view rather than its end.
      setCaretPosition(0);
    }

    // Paints now instead of queuing a repaint, so the status shows even while the event thread is
    // still busy with the work it reports.
    paintImmediately(0, 0, 1000, 1000);
  }

  public void mousePressed(MouseEvent event) {
    showLog(event);
  }

  public void mouseReleased(MouseEvent event) {
    showLog(event);
  }

  public void mouseEntered(MouseEvent event) {} 

  public void mouseExited(MouseEvent event) {} 

  public void mouseClicked(MouseEvent event) {} 

  /**
   * Both press and release are checked because platforms differ in which one is the popup trigger.
   * initApp must already have run, since app is used here.
   */
  private void showLog(MouseEvent event) {
    if (event.isPopupTrigger()) {
      AppAction action = app.getAction("showLogAction");
      
      if (action != null) {
	action.doIt();
      }
    }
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

  public void applyPreferences() {}

  public void flushPreferences() {}

  public void namespacePrefixesChanged() {}

  public void saveStateChanged() {}
  
  public void validityStateChanged() {}

  public void undoStateChanged() {}

  public void activeEditorChanged() {}

  public void editingContextChanged() {}

  public boolean isEditingContextSensitive() {
    return false;
  }

  public void destroyApp() {}
}
