/*
 * A toolbar or menu action whose behavior (back, forward, mark or history) is chosen by a command
 * string, all working on the shared NavigationHistory. Going to an entry builds a "mark(id)"
 * fragment, adding the entry's xpointer when there is one, and asks the edit-document service to
 * open the resulting URL. A ctrl-click replaces the configured operation with a history chooser
 * dialog for that one invocation. The action listens to history changes to keep back and forward
 * enabled only when a step is possible, and clears the history once no documents remain open.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ItemChooserDialog;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppAction;
import com.obdelio.xmleditapp.kit.EditDocumentService;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.SwingConstants;

public final class NavigateAction extends AppAction 
implements NavigationHistory.Listener
{

   // For setCommand().

   private enum Op
{
   BACK,
   FORWARD,
   MARK,
   HISTORY;

   /**
    * Only exact lower-case names match; anything else gives null, which setCommand turns into
    * BACK.
    */
   public static Op fromString(String s)
{
   if ("back".equals(s)) {
      return BACK;
   } else if ("forward".equals(s)) {
      return FORWARD;
   } else if ("mark".equals(s)) {
      return MARK;
   } else if ("history".equals(s)) {
      return HISTORY;
   } else {
      return null;
   }
}

   @Override
   public String toString()
{
   switch (this) {
   case BACK:
      return "back";
   case FORWARD:
      return "forward";
   case MARK:
      return "mark";
   case HISTORY:
      return "history";
   default:
      return "???";
   }
}
}

   private Op op;
   /**
    * One-shot flag: actionPerformed sets it, and doIt reads it and resets it, so it affects only
    * the current invocation.
    */
   private boolean showHistory;


   public void setCommand(String command)
{
   op = Op.fromString(command);
   if (op == null) {
      op = Op.BACK; // Default op.
   }
}

   public String getCommand()
{
   return op.toString();
}

   // actionPerformed.

   public void actionPerformed(ActionEvent e)
{
   showHistory = wasCtrlClick(e);
   doIt();
}

   public void doIt()
{      
   MarkManager mm = null;

   DocumentView view = app.checkActiveDocumentView();
   if (view != null) {
      mm = view.getMarkManager();
   }

   // Without an active document view that has a mark manager, nothing happens.
   if (mm == null) {
      return;
   }

   Op op = this.op;

   // The flag overrides every configured operation, including MARK.
   if (showHistory) {
      showHistory = false;
      op = Op.HISTORY;
   }

   switch (op) {
   case BACK:
      go(null, false, mm);
      break;
   case FORWARD:
      go(null, true, mm);
      break;
   case MARK:
      addMark(mm);
      break;
   case HISTORY:
      showHistory(mm);
      break;
   default:
      break;
   }
}

   private void go(NavigationHistory.Entry entry, boolean forward,
      MarkManager mm)
{
   NavigationHistory.Location location = NavigationHistory.locationFromMarks(mm);

   // A null entry means a relative step. When goBack or goForward returns null, there is nowhere
   // to go and no document is opened. In both branches the location of the current marks is passed
   // to the history.
   if (entry == null) {
      if (forward) {
         entry = NavigationHistory.goForward(location);
      } else {
         entry = NavigationHistory.goBack(location);
      }

      if (entry == null) {
         return;
      }
   } else {
      NavigationHistory.go(entry, location);
   }
   
   // For an entry with markId 3 and no xpointer, the fragment set on the document URL is
   // "mark(3)".
   StringBuilder b = new StringBuilder();
   b.append("mark(");
   b.append(entry.markId);
   b.append(')');
   if (entry.xpointer != null) {
      b.append(entry.xpointer);
   }
   String xpointer = b.toString();
   URL url = URLUtil.setFragment(entry.documentURL, xpointer);

   EditDocumentService service = app.getEditDocumentService();
   if (service != null) {
      service.editDocument(url, true, false);
   }
}

   private void addMark(MarkManager mm)
{
   NavigationHistory.Entry entry = 
      NavigationHistory.add(NavigationHistory.locationFromMarks(mm));
   // When the history returns no entry, the status line is left unchanged.
   if (entry == null) {
      return;
   }

   app.showStatus(Msg.msg("NA.markAdded"));
}

   private void showHistory(MarkManager mm)
{
   EntryChooser chooser = new EntryChooser(app.getDialogParent());

   // With current item at the top of list.

   NavigationHistory.Entry[] entries = NavigationHistory.getAllEntries();
   int currentIndex = NavigationHistory.getCurrentIndex();
   int n = NavigationHistory.getSize();

   // Reversed so the newest entry is first, and the current index is mirrored to match. For
   // example, with n = 5 and current index 1, the reversed index is 3. A negative index (no
   // current entry) is left as is.
   if (n > 1) {
      ArrayUtil.reverse(entries);
      if (currentIndex >= 0) {
         currentIndex = (n - 1) - currentIndex;
      }
   }

   NavigationHistory.Entry entry = 
      (NavigationHistory.Entry) chooser.chooseItem(entries, currentIndex);
   if (entry == null) {
      return;
   }

   // With an explicit entry, go takes the NavigationHistory.go branch, so the forward flag is not
   // used.
   go(entry, false, mm);
}

   public static final class EntryChooser extends ItemChooserDialog
{
   /**
    * Loaded on first use and shared by all choosers.
    */
   private static ImageIcon historyIcon;

   public EntryChooser(Component parent)
{
   super(parent, Msg.msg("NA.navigationHistory"), 
      10 /*rows*/, -1 /*columns*/);

   singleClick = true;
}

   @Override
   protected void initialize(Component parent, int rows, int columns)
{
   super.initialize(parent, rows, columns);

   Font font = list.getFont();
   // Keeps the list font's family and size but forces the plain style.
   list.setFont(new Font(font.getFamily(), Font.PLAIN, font.getSize()));
   list.setCellRenderer(new EntryRenderer());
}

   @Override
   protected Icon getIcon()
{
   if (historyIcon == null) {
      URL url = NavigateAction.class.getResource("history.png");
      historyIcon = new ImageIcon(url);
   }
   return historyIcon;
}
} // EntryChooser.

   private static final class EntryRenderer extends ZebraRenderer
{
   /**
    * Created once, on the first cell rendered, and shared by all renderers. noIcon is a
    * placeholder with the same size as currentIcon, so labels stay aligned whether or not a row is
    * marked.
    */
   private static Icon currentIcon; 
   private static Icon noIcon;

   public EntryRenderer()
{
   setIconTextGap(2);

   setHorizontalTextPosition(SwingConstants.RIGHT);
   setVerticalTextPosition(SwingConstants.TOP);
}

   public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean isSelected, boolean cellHasFocus) 
{
   NavigationHistory.Entry entry = null;

   if (value instanceof NavigationHistory.Entry) {
      entry = (NavigationHistory.Entry) value;

      // The entry is replaced by its HTML label before the superclass renders it as text.
      StringBuilder b = new StringBuilder("<html>");
      entry.toHTMLLabel(b);
      value = b.toString();
   } 

   super.getListCellRendererComponent(list, value, index, isSelected, 
      cellHasFocus);

   if (currentIcon == null) {
      URL url = NavigateAction.class.getResource("item.png");
      currentIcon = new ImageIcon(url);

      noIcon = new PlaceholderIcon(currentIcon.getIconWidth(), 
         currentIcon.getIconHeight());
   }

   // Identity comparison: only the history's current entry gets the marker; every other row, and
   // any non-entry value, gets the blank placeholder.
   if (entry == null || entry != NavigationHistory.getCurrentEntry()) {
      setIcon(noIcon);
   } else {
      setIcon(currentIcon);
   }

   return this;
}
} // EntryRenderer.

   public void updateEnabled()
{
   // Only BACK and FORWARD also depend on the history; MARK and HISTORY are enabled whenever there
   // is an active document view.
   boolean enabled = app.checkActiveDocumentView() != null;
   if (enabled) {
      switch (op) {
      case BACK:
         enabled = NavigationHistory.canGoBack();
         break;
      case FORWARD:
         enabled = NavigationHistory.canGoForward();
         break;
      default:
         break;
      }
   }
   setEnabled(enabled);
}

   // NavigationHistory.Listener.

   public void navigationHistoryChanged()
{
   // Changes in the history matter only to BACK and FORWARD, because MARK and HISTORY do not check
   // it when enabling.
   switch (op) {
   case BACK:
   case FORWARD:
      updateEnabled();
      break;
   default:
      break;
   }
}

   // Enabled, activeEditorChanged.

   public void initApp(App app, String id)
{
   super.initApp(app, id);

   // Registers with the static NavigationHistory, so every initialized instance is notified of
   // changes.
   NavigationHistory.addListener(this);
}

   public void activeEditorChanged()
{
   super.activeEditorChanged();

   // Clean up the navigation history after the last document has been 
   // closed.
   if (app.getOpenedDocumentCount() == 0) {
      NavigationHistory.clear();
   }
}

   public String getToolTip()
{
   // For BACK and FORWARD, the plain description is extended with a preview of the entry the
   // action would go to.
   String tip = (String) getValue(Action.SHORT_DESCRIPTION);
   NavigationHistory.Entry entry = null;

   if (tip != null) {
      if (op == Op.BACK || op == Op.FORWARD) {
         int currentIndex = NavigationHistory.getCurrentIndex();
         int n = NavigationHistory.getSize();

         if (currentIndex < 0 && n > 0 && op == Op.BACK) {
            // History is not empty but the user hasn't yet used go<x> (go<x>, 
            // not goto<x>).
            currentIndex = n;
         }

         // Example with n = 4: before any stepping, back uses index 4 and previews entry 3, the
         // newest. With current index 3, forward finds no entry at index 4 and the plain tip is
         // kept.
         if (currentIndex >= 0) {
            if (op == Op.BACK) {
               if (currentIndex - 1 >= 0) {
                  entry = NavigationHistory.getEntry(currentIndex - 1);
               }
            } else {
               if (currentIndex + 1 < n) {
                  entry = NavigationHistory.getEntry(currentIndex + 1);
               }
            }
         }
      }

      if (entry != null) {
         // The description is escaped because the tip is about to be switched to HTML.
         StringBuilder b = new StringBuilder("<html>");
         XMLText.escapeXML(tip, b);
         b.append("<br>\n");
         b.append("<br>\n");
         entry.toHTMLLabel(b);
         tip = b.toString();
      }
   }

   return tip;
}
}
