/*
 * Compares two opened XML documents, chosen in an "original" and a "revised" combo box, and lists
 * their differences as a generated change document shown in a styled view. A selection or refresh
 * goes from actionPerformed through docSelected and compare to doCompare, which numbers both
 * documents, runs Diff and turns each Change into a change element that carries its MarkedChange
 * as a property. Keyboard, mouse and in-view buttons select a change element and run
 * ChangesViewCmd, which shows the change's marks in the editors and accepts or rejects it. The
 * hook callbacks keep the shared item list in step with the documents the application opens,
 * renames and closes. The pane must receive initApp before it compares anything, because app is
 * used for cursors, alerts and editors.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.Attribute;
import com.obdelio.xml.doc.Comment;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.doc.ProcessingInstruction;
import com.obdelio.xml.doc.Text;
import com.obdelio.xml.doc.TextNode;
import com.obdelio.xml.doc.Traversal;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.name.Namespace;
import com.obdelio.xml.name.PrefixEntry;
import com.obdelio.xml.name.PrefixPreferences;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmledit.cmd.CommandBase;
import com.obdelio.xmledit.edit.Constants;
import com.obdelio.xmledit.edit.Mark;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.TextLocation;
import com.obdelio.xmledit.edit.TextOffset;
import com.obdelio.xmledit.form.CommandButton;
import com.obdelio.xmledit.form.CommandButtonVP;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.styledgadget.Style;
import com.obdelio.xmledit.styledview.StyledDocumentPane;
import com.obdelio.xmledit.styledview.StyledDocumentView;
import com.obdelio.xmledit.styledview.StyledElementView;
import com.obdelio.xmledit.styledview.StyledElementViewPart;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.cmd.diff.AttributeChange;
import com.obdelio.xmleditapp.cmd.diff.Change;
import com.obdelio.xmleditapp.cmd.diff.ContentChange;
import com.obdelio.xmleditapp.cmd.diff.Diff;
import com.obdelio.xmleditapp.cmd.diff.DiffSupport;
import com.obdelio.xmleditapp.cmd.diff.MarkConstants;
import com.obdelio.xmleditapp.cmd.diff.MarkedAttributeChange;
import com.obdelio.xmleditapp.cmd.diff.MarkedChange;
import com.obdelio.xmleditapp.cmd.diff.MarkedContentChange;
import com.obdelio.xmleditapp.cmd.diff.NodeUtil;
import com.obdelio.xmleditapp.cmd.diff.RemarkInfo;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.AppPart2;
import com.obdelio.xmleditapp.kit.Editor;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.vdrive.dialog.RightAlignedRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * xmleditapp.kit.AppPane which compares the selected original document
 * and the selected revised document and creates a change document.
 *
 * <p>The change document serves as document for an internal
 * xmledit.styledview.StyledDocumentView which is styled by changes.css.</p>
 */
public final class ComparePane extends JPanel
  implements AppPane, AppPart2, OpenedDocumentHook,
  ActionListener, MouseListener, KeyListener
{
  private App app;
  private String id;
  /**
   * Items shown by both combo models; index 0 is NULL_ITEM, which the sort keeps first, and the
   * other items are sorted by label, so an index here is also a combo index.
   */
  private ArrayList<OpenedDocItem> openedDocItems;

  /**
   * The two models read the same item list but each keeps its own selection.
   */
  private OpenedDocList oriModel;
  private JComboBox oriCombo;

  private OpenedDocList revModel;
  private JComboBox revCombo;

  private JButton refreshButton;

  private JButton acceptAllButton;
  private JButton rejectAllButton;

  private StyledDocumentPane changesPane;
  private StyledDocumentView changesView;
  /**
   * A single command object serves the keyboard handlers, showFirstChange and the in-view buttons;
   * CmdButton finds it through the changes document's COMPARE_PANE_PROP property.
   */
  private ChangesViewCmd changesViewCmd;

  /**
   * The pair last passed to doCompare; either may be null, and compare uses it to skip a
   * comparison when the same pair is chosen again.
   */
  private OpenedDocument oriOpenedDoc;
  private OpenedDocument revOpenedDoc;
  /**
   * Set while compareRevisions changes the combo selections, so that the action events those
   * changes fire do not start a comparison of their own through docSelected.
   */
  private boolean selectingOpenedDoc;

  /**
   * Shared by all instances and set by the first constructor that runs.
   */
  private static String label;
  private static Icon icon;

  private static final String HELP_ID = "comparePane";

  /**
   * Namespace of every element of the generated changes document, bound to prefix "c" in
   * createChangesDocument.
   */
  private static final Namespace CHANGES_NS =
    Namespace.get("http://www.obdelio.com/xmleditor/schema/changes"); //NOI18N
  /**
   * Document property holding the pane that built a changes document, read back by
   * CmdButton.getCommand.
   */
  private static final Name COMPARE_PANE_PROP =
    Name.get(Namespace.NONE, "comparePane");
  /**
   * Element property linking each change element to the MarkedChange that accepts, rejects or
   * shows it.
   */
  private static final Name MARKED_CHANGE_PROP =
    Name.get(Namespace.NONE, "markedChange");
  /**
   * Attribute on each change element holding hashChangeElement's value, compared to find similar
   * changes.
   */
  private static final Name HASH_ATTR_NAME =
    Name.get(Namespace.NONE, "hash");

  /**
   * Change kinds 1 to 9, stored in the four low bits of the hash; 0 is left free so that a missing
   * hash attribute, read as 0, never matches a kind.
   */
  private static final int HASH_ATTR_CHANGED = 1;
  private static final int HASH_ATTR_DELETED = 2;
  private static final int HASH_ATTR_ADDED = 3;
  private static final int HASH_TEXT_CHANGED = 4;
  private static final int HASH_TEXT_DELETED = 5;
  private static final int HASH_TEXT_ADDED = 6;
  private static final int HASH_CONTENT_CHANGED = 7;
  private static final int HASH_CONTENT_DELETED = 8;
  private static final int HASH_CONTENT_ADDED = 9;

  /**
   * Label and icon are static, so they are loaded once, by the first instance.
   */
  public ComparePane()
  {
    if (label == null)
    {
      label = Msg.msg("CP.compare"); //NOI18N
      icon = new IconResource(ComparePane.class, "comparePane.png"); //NOI18N
    }

    initForm();
  }

  /**
   * Rows from top to bottom: original label, original combo, revised label with the refresh button
   * at its right, revised combo, the scrollable changes view that takes all extra space, then
   * Accept All and Reject All side by side.
   */
  private void initForm()
  {
    setLayout(new GridBagLayout());

    GridBagConstraints c = new GridBagConstraints();
    c.gridwidth = 2;
    c.anchor = GridBagConstraints.WEST;
    c.insets.top = 2;
    c.insets.left = 2;
    c.insets.right = 2;

    // --- Original document label ---

    JLabel docLabel = new JLabel(Msg.msg("CP.originalDoc")); //NOI18N
    Font labelFont;
    {
      Font f = docLabel.getFont();
      labelFont = new Font(f.getFamily(), f.getStyle(), f.getSize()-1);
      docLabel.setFont(labelFont);
    }

    c.gridx = 0;
    c.gridy = 0;
    add(docLabel, DialogUtil.px(c));

    // --- Original document combo ---

    openedDocItems = new ArrayList<OpenedDocItem>();
    // NULL_ITEM is the "no document" entry shown as "-" and selected by default in both combos.
    openedDocItems.add(NULL_ITEM);

    Font f0 = getFont();
    Font f1 = new Font(f0.getFamily(), Font.PLAIN, f0.getSize()-1);
    Font f2 = new Font(f1.getFamily(), Font.ITALIC, f1.getSize());
    // One renderer serves both combos: f1 is the plain smaller font, and f2 is its italic form for
    // documents that cannot be compared.
    OpenedDocItemRenderer docItemRenderer = new OpenedDocItemRenderer(f1, f2);
    {
      oriModel = new OpenedDocList();

      oriCombo = new JComboBox(oriModel);
      oriCombo.setFont(f1);
      oriCombo.setRenderer(docItemRenderer);
      oriCombo.setActionCommand("originalDocSelected"); //NOI18N
      oriCombo.addActionListener(this);
    }

    c.gridy++;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    add(oriCombo, DialogUtil.px(c));

    // --- Revised document label ---

    docLabel = new JLabel(Msg.msg("CP.revisedDoc")); //NOI18N
    docLabel.setFont(labelFont);

    c.gridy++;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 0.0;
    c.anchor = GridBagConstraints.SOUTHWEST;
    add(docLabel, DialogUtil.px(c));

    // --- Refresh button ---

    IconResource ico = new IconResource(ComparePane.class, "refreshAction.png"); //NOI18N
    // The disabled icon is the same image, so the button keeps its look when disabled.
    refreshButton = new JButton(ico);
    refreshButton.setDisabledIcon(ico);
    DialogUtil.setIconic(refreshButton);
    refreshButton.setToolTipText(Msg.msg("CP.updateChanges")); //NOI18N
    // Disabled until a comparison succeeds; doCompare sets it from the comparison status.
    refreshButton.setEnabled(false);
    refreshButton.setActionCommand("updateChanges"); //NOI18N
    refreshButton.addActionListener(this);
    
    c.gridx++;
    c.anchor = GridBagConstraints.EAST;
    add(refreshButton, DialogUtil.px(c));

    // --- Revised document combo ---

    {
      revModel = new OpenedDocList();

      revCombo = new JComboBox(revModel);
      revCombo.setFont(f1);
      revCombo.setRenderer(docItemRenderer);
      revCombo.setActionCommand("revisedDocSelected"); //NOI18N
      revCombo.addActionListener(this);
    }
    
    c.gridx = 0;
    c.gridy++;
    c.gridwidth = 2;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.weightx = 1;
    c.anchor = GridBagConstraints.WEST;
    add(revCombo, DialogUtil.px(c));
    
    // --- Changes ---

    changesPane = new StyledDocumentPane();
    changesView = changesPane.getStyledDocumentView();
    // Must exist before configureChangesPane, whose listeners lead to methods that use it.
    changesViewCmd = new ChangesViewCmd();
    configureChangesPane(changesPane);

    JScrollPane changesScrollPane = new JScrollPane(changesPane);

    c.gridy++;
    c.fill = GridBagConstraints.BOTH;
    c.weightx = 1;
    c.weighty = 1;

    // The pane is added to the scroll pane before the scroll pane goes into the form.
    changesPane.addToScrollPane(changesScrollPane);
    add(changesScrollPane, DialogUtil.px(c));
    
    // --- Accept All button ---

    acceptAllButton = new JButton();
    Font smallFont;
    {
      Font f = acceptAllButton.getFont();
      smallFont = new Font(f.getFamily(), f.getStyle(), f.getSize()-1);
    }
    // F5 and F6 here only build the tool tips; the key bindings themselves are registered in
    // registerKeyBoardActions.
    configureButton(acceptAllButton, "acceptAll", smallFont, KeyEvent.VK_F5);

    c.gridy++;
    c.gridwidth = 1;
    c.fill = GridBagConstraints.NONE;
    c.weightx = 1;
    c.weighty = 0;
    c.anchor = GridBagConstraints.CENTER;
    // The left button has no right inset and the right button restores it, so the pair keeps the
    // 2-pixel outer margins.
    c.insets.right = 0;
    c.insets.bottom = 2;
    add(acceptAllButton, DialogUtil.px(c));

    // --- Reject All button ---

    rejectAllButton = new JButton();
    configureButton(rejectAllButton, "rejectAll", smallFont, KeyEvent.VK_F6);

    c.gridx++;
    c.insets.right = 2;
    add(rejectAllButton, DialogUtil.px(c));

    // ---
    
    registerKeyBoardActions();
  }

  /**
   * The name serves as message key suffix, tool tip key and action command, so it must equal a
   * command handled in actionPerformed, such as "acceptAll" or "rejectAll".
   */
  private void configureButton(final AbstractButton button,
    String name, Font smallFont, int keyCode)
  {
    button.setFont(smallFont);

    button.setText(Msg.msg("CP." + name)); //NOI18N
    
    // Any name containing "accept" gets the accept icon; every other name gets the reject icon.
    String iconName = 
      ((name.indexOf("accept") >= 0) ? 
       "acceptChange.png" : "rejectChange.png");
    Icon icon = new IconResource(ComparePane.class, iconName);
    button.setIcon(icon);
    button.setDisabledIcon(icon);

    DialogUtil.setIconic(button);

    // The tool tip message gets the key's display name as its argument, for example "F5" for
    // acceptAll.
    button.setToolTipText(Msg.msg("CP." + name + "ToolTip", //NOI18N
        KeyEvent.getKeyText(keyCode)));

    button.setActionCommand(name);
    button.addActionListener(this);
    // Starts disabled; enableForm turns it on once the changes document has at least one change.
    button.setEnabled(false);
  }

  /**
   * F5 and F6 act whenever focus is anywhere inside this pane and reach actionPerformed with the
   * same commands the buttons send.
   */
  private void registerKeyBoardActions()
  {
    registerKeyboardAction(this, "acceptAll", //NOI18N
      KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

    registerKeyboardAction(this, "rejectAll", //NOI18N
      KeyStroke.getKeyStroke(KeyEvent.VK_F6, 0),
      JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  /**
   * The mouse and key listeners on the view pane drive selection, showing, toggling, accepting and
   * rejecting; configureAsList applies changes.css to the view.
   */
  private void configureChangesPane(StyledDocumentPane pane)
  {
    pane.addMouseListener(this);
    pane.addKeyListener(this);

    NavigationPane.configureAsList(changesView,
      ComparePane.class.getResource("changes.css")); //NOI18N
  }

  /**
   * Four keys get the display name of their shortcut key as argument: Space to toggle, Enter to
   * show, F3 to accept and F4 to reject, matching keyPressed; any other key is looked up with no
   * argument.
   */
  public static String msg(String key)
  {
    if ("CP.toggleChange".equals(key)) //NOI18N
    {
      return Msg.msg(key, KeyEvent.getKeyText(KeyEvent.VK_SPACE));
    }
    else if ("CP.showChange".equals(key)) //NOI18N
    {
      return Msg.msg(key, KeyEvent.getKeyText(KeyEvent.VK_ENTER));
    }
    else if ("CP.acceptChange".equals(key)) //NOI18N
    {
      return Msg.msg(key, KeyEvent.getKeyText(KeyEvent.VK_F3));
    }
    else if ("CP.rejectChange".equals(key)) //NOI18N
    {
      return Msg.msg(key, KeyEvent.getKeyText(KeyEvent.VK_F4));
    }
    else
    {
      return Msg.msg(key);
    }
  }

  public void focusPane()
  {
    oriCombo.requestFocus();
  }

  // ---

  public void actionPerformed(ActionEvent e)
  {
    // Commands come from the two combos, the refresh button, and the accept/reject buttons or
    // their F5/F6 bindings.
    String cmd = e.getActionCommand();

    if (cmd.equals("originalDocSelected")) //NOI18N
    {
      OpenedDocItem oriItem = (OpenedDocItem) oriCombo.getSelectedItem();
      // A null side tells docSelected to keep the document currently compared on that side.
      docSelected(oriItem, null);
    }
    else if (cmd.equals("revisedDocSelected")) //NOI18N
    {
      OpenedDocItem revItem = (OpenedDocItem) revCombo.getSelectedItem();
      docSelected(null, revItem);
    }
    else if (cmd.equals("updateChanges")) //NOI18N
    {
      updateChanges();
    }
    else if (cmd.equals("acceptAll")) //NOI18N
    {
      acceptAll();
    }
    else if (cmd.equals("rejectAll")) //NOI18N
    {
      rejectAll();
    } 
  }

  /**
   * Does nothing when the list is empty, so F5 is inert even while the button is disabled.
   */
  private void acceptAll()
  {
    if (! hasChanges())
    {
      return;
    }

    app.waitCursor(true);

    try
    {
      doAcceptAll();
    }
    finally
    {
      app.waitCursor(false);
    }
  }

  /**
   * True only when a changes document is shown and its root has at least one child, that is, at
   * least one listed change.
   */
  private boolean hasChanges()
  {
    Document doc = changesView.getDocument();
    if (doc != null &&
        doc.getRootElement().getChildCount() > 0)
    {
      return true;
    }

    return false;
  }

  /**
   * No document is edited here: accepting everything keeps the revised document as it is, so only
   * the diff marks are removed and the list is replaced by an empty changes document, which also
   * disables both buttons.
   */
  private void doAcceptAll()
  {
    removeAllMarks();
    updateForm(createChangesDocument(null, null));
  }

  /**
   * Clears diff marks from both compared documents; a side that is null is skipped.
   */
  private void removeAllMarks()
  {
    if (oriOpenedDoc != null)
    {
      removeAllMarks(oriOpenedDoc.getDocument());
    }

    if (revOpenedDoc != null)
    {
      removeAllMarks(revOpenedDoc.getDocument());
    }
  }

  /**
   * Only marks whose id is a string starting with one of the diff prefixes are removed; other
   * marks stay. Documents without a mark manager are left alone.
   */
  private void removeAllMarks(Document doc)
  {
    MarkManager markMgr = getMarkManager(doc);
    if (markMgr != null)
    {
      Mark[] marks = markMgr.getAll();
      if (marks.length > 0)
      {
        int markCount = 0;

        for (Mark mark : marks)
        {
          Object id = mark.getId();
          if (id instanceof String)
          {
            String s = (String) id;
            // The first matching prefix decides, and the break below stops checking further
            // prefixes for that mark.
            for (String prefix : MarkConstants.DIFF_PREFIXES)
            {
              if (s.startsWith(prefix))
              {
                if (markMgr.contains(s))
                {
                  // beginMark is called lazily at the first removal, so a document with no diff
                  // marks gets no begin/end pair at all, and endMark follows only when markCount
                  // is positive.
                  if (markCount == 0)
                  {
                    markMgr.beginMark();
                  }

                  markMgr.remove(s);
                  ++markCount;
                }

                break;
              }
            }
          }
        }

        if (markCount > 0)
        {
          markMgr.endMark();
        }
      }
    }
  }

  /**
   * Returns null when the document has no mark manager property; callers check for that.
   */
  private static MarkManager getMarkManager(Document doc)
  {
    return (MarkManager) doc.getProperty(Constants.MARK_MANAGER_PROPERTY);
  }

  /**
   * Builds an empty changes document whose root is c:changes; called with null, null it gives the
   * empty list shown after accept or reject all.
   */
  private Document createChangesDocument(Document oriDoc, Document revDoc)
  {
    Document changesDoc = new Document();

    // Lets CmdButton.getCommand find this pane from any button element inside the document.
    changesDoc.putProperty(COMPARE_PANE_PROP, this);

    Element e = new Element(Name.get(CHANGES_NS, "changes")); //NOI18N
    changesDoc.appendChild(e);

    // ---

    PrefixPreferences prefPrefs = new PrefixPreferences();

    // Prefix preferences of the original document are added first, then those of the revised one,
    // then the "c" prefix for the changes namespace, so both documents' prefixes are used when the
    // content copies are displayed.
    if (oriDoc != null)
    {
      PrefixEntry[] pe = oriDoc.getPrefixPreferences(true);
      if (pe != null && pe.length > 0)
      {
        prefPrefs.add(pe, true);
      }
    }

    if (revDoc != null)
    {
      PrefixEntry[] pe = revDoc.getPrefixPreferences(true);
      if (pe != null && pe.length > 0)
      {
        prefPrefs.add(pe, true);
      }
    }

    prefPrefs.add(CHANGES_NS, "c"); //NOI18N

    changesDoc.putProperty(com.obdelio.xml.doc.Constants.NAMESPACE_PREFIX_MAP_PROPERTY,
      prefPrefs);

    // ---

    return changesDoc;
  }

  /**
   * A null document empties the view and disables the accept/reject buttons through enableForm.
   */
  private void updateForm(Document changesDoc)
  {
    changesView.setDocument(changesDoc);
    changesView.refresh();

    if (changesDoc != null)
    {
      // Scrolls the view back to its top-left corner after the new document is set.
      changesView.makeRectangleVisible(0, 0, 10, 10);
    }

    enableForm(changesDoc);
  }

  /**
   * Null or empty changes documents both disable Accept All and Reject All.
   */
  private void enableForm(Document changesDoc)
  {
    boolean hasChanges;

    if (changesDoc != null)
    {
      hasChanges = (changesDoc.getRootElement().getChildCount() > 0);
    }
    else
    {
      hasChanges = false;
    }

    acceptAllButton.setEnabled(hasChanges);
    rejectAllButton.setEnabled(hasChanges);
  }

  /**
   * Does nothing when the list is empty, so F6 is inert while the button is disabled.
   */
  private void rejectAll()
  {
    if (! hasChanges())
    {
      return;
    }

    app.waitCursor(true);

    try
    {
      doRejectAll();
    }
    finally
    {
      app.waitCursor(false);
    }
  }

  /**
   * Assumes a successful comparison, since a non-empty list exists only after one; both compared
   * documents are therefore non-null here.
   */
  private void doRejectAll()
  {
    Element rootElem = changesView.getDocument().getRootElement();

    Document oriDoc = oriOpenedDoc.getDocument();
    Document revDoc = revOpenedDoc.getDocument();
    
    String error = null;

    // Changes are rejected from the last one to the first one.
    for (Node n = rootElem.getLastChild(); n != null; n = n.getPreviousSibling())
    {
      if (n.getType() == Node.Type.ELEMENT)
      {
        Element changeElement = (Element) n;
        MarkedChange c = (MarkedChange) changeElement.getProperty(MARKED_CHANGE_PROP);

        if (c != null)
        {
          try
          {
            c.reject(oriDoc, revDoc);
          }
          catch (Exception e)
          {
            // Only the first failure's reason is kept, but the loop still tries to reject every
            // remaining change.
            if (error == null)
            {
              error = ThrowableUtil.reason(e);
            }
          }
        }
      }
    }
    
    // With no failure the list is emptied; otherwise the error is shown and the documents are
    // compared again without a second error dialog, so the list shows whatever differences remain.
    if (error == null)
    {
      updateForm(createChangesDocument(null, null));
    }
    else
    {
      Alert.showError(
        app.getHostComponent(),
        Msg.msg("CP.cannotRejectAll", //NOI18N
          revOpenedDoc.getLabel(),
          error));
      
      // Recompute the differences.
      doCompare(oriOpenedDoc, revOpenedDoc, false);
    }
  }

  // ---

  public static boolean canCompareRevisions(
    OpenedDocument oriOpenedDoc,
    OpenedDocument revOpenedDoc,
    Component parent)
  {
    // Both documents must be set and distinct; a null parent suppresses the information dialog,
    // making this a silent check that still returns false on failure.
    if (oriOpenedDoc != null &&
        revOpenedDoc != null &&
        oriOpenedDoc != revOpenedDoc)
    {
      String error = canDiff(oriOpenedDoc, revOpenedDoc);
      if (error == null)
      {
        return true;
      }
      else
      {
        if (parent != null)
        {
          Alert.showInfo(
              parent,
              Msg.msg("CP.cannotCompareDocs", //NOI18N
                oriOpenedDoc.getLabel(),
                revOpenedDoc.getLabel(),
                error));
        }
      }
    }

    return false;
  }

  /**
   * Selects both documents in the combos and compares them; returns false without comparing when
   * either document is not in the item list.
   */
  public boolean compareRevisions(OpenedDocument oriOpenedDoc,
    OpenedDocument revOpenedDoc)
  {
    int selected = 0;

    // setSelectedIndex fires action events; the flag makes docSelected ignore them so that only
    // the doCompare call below runs.
    selectingOpenedDoc = true;
    try
    {
      int index = itemIndexOf(oriOpenedDoc);
      if (index >= 0)
      {
        oriCombo.setSelectedIndex(index);
        ++selected;
      }

      index = itemIndexOf(revOpenedDoc);
      if (index >= 0)
      {
        revCombo.setSelectedIndex(index);
        ++selected;
      }
    }
    finally
    {
      selectingOpenedDoc = false;
    }

    // Counts both sides: 2 means each document was found and selected.
    if (selected == 2)
    {
      return doCompare(oriOpenedDoc, revOpenedDoc);
    }
    else
    {
      return false;
    }
  }

  /**
   * Selects the first change and runs the showChange command on it; returns false when there is no
   * changes document, no change, or prepare finds no MarkedChange.
   */
  public boolean showFirstChange()
  {
    Document changesDoc = changesView.getDocument();
    if (changesDoc != null)
    {
      Element rootElem = changesDoc.getRootElement();

      // Index 0 is the first child element of the root, that is, the first listed change.
      Element firstChange = rootElem.getChildElement(0);
      if (firstChange != null)
      {
        changesView.selectNode(firstChange);

        // prepare reads the selection just made, so selectNode must come first.
        if (changesViewCmd.prepare(changesView, "showChange", -1, -1)) //NOI18N
        {
          changesViewCmd.execute(changesView, "showChange", -1, -1); //NOI18N
          return true;
        }
      }
    }
    
    return false;
  }

  // --- internal ---

  private void updateChanges()
  {
    // Calls doCompare directly instead of compare, so the same pair is compared again, picking up
    // edits made since.
    doCompare(oriOpenedDoc, revOpenedDoc);
  }

  /**
   * Ignored during compareRevisions; otherwise the side that was not changed keeps its current
   * document.
   */
  private void docSelected(OpenedDocItem oriItem, OpenedDocItem revItem)
  {
    if (selectingOpenedDoc)
    {
      return;
    }

    // Choosing NULL_ITEM gives a null document here, which makes doCompare clear the list.
    OpenedDocument oriDoc = ((oriItem != null) ? oriItem.openedDoc : oriOpenedDoc);
    OpenedDocument revDoc = ((revItem != null) ? revItem.openedDoc : revOpenedDoc);

    compare(oriDoc, revDoc);
  }

  /**
   * Skips the work when the chosen pair is identical to the one already compared, since a combo
   * can fire an action event when the same item is chosen again.
   */
  private void compare(OpenedDocument oriOpenedDoc, OpenedDocument revOpenedDoc)
  {
    if (oriOpenedDoc == this.oriOpenedDoc &&
        revOpenedDoc == this.revOpenedDoc)
    {
      return;
    }

    doCompare(oriOpenedDoc, revOpenedDoc);
  }

  /**
   * Shows the wait cursor around the comparison and enables the refresh button only when the
   * comparison succeeded.
   */
  private boolean doCompare(OpenedDocument oriOpenedDoc, OpenedDocument revOpenedDoc)
  {
    app.waitCursor(true);

    boolean status;

    try
    {
      status = doCompare(oriOpenedDoc, revOpenedDoc, true);
    }
    finally
    {
      app.waitCursor(false);
    }

    // Stays disabled after a failed comparison or when a side is empty, so refreshing requires
    // picking a valid pair again.
    refreshButton.setEnabled(status);

    return status;
  }

  /**
   * Returns true only when both documents are set, distinct, diffable and Diff succeeds; in every
   * other case the list is cleared.
   */
  private boolean doCompare(
    OpenedDocument oriOpenedDoc,
    OpenedDocument revOpenedDoc,
    boolean reportError)
  {
    // Runs before the fields change, so marks of the previously compared pair are removed even
    // when the new pair differs.
    removeAllMarks();

    this.oriOpenedDoc = oriOpenedDoc;
    this.revOpenedDoc = revOpenedDoc;

    Document changesDoc = null;
    boolean status = false;

    // The same document on both sides, or an empty side, gives no comparison and an empty view,
    // with no message.
    if (this.oriOpenedDoc != null &&
        this.revOpenedDoc != null &&
        this.oriOpenedDoc != this.revOpenedDoc)
    {
      String error = canDiff(this.oriOpenedDoc, this.revOpenedDoc);
      if (error != null)
      {
        // A canDiff refusal is reported even when reportError is false; only a failure inside
        // Diff.diff honors that flag.
        Alert.showInfo(
            app.getHostComponent(),
            Msg.msg("CP.cannotCompareDocs", //NOI18N
              this.oriOpenedDoc.getLabel(),
              this.revOpenedDoc.getLabel(),
              error));
      }
      else
      {
        Document oriDoc = this.oriOpenedDoc.getDocument();
        // Both documents get serial numbers before diffing; the combo renderer treats documents
        // without them as not comparable.
        DiffSupport.doAddSerialNumbers(oriDoc);

        Document revDoc = this.revOpenedDoc.getDocument();
        DiffSupport.doAddSerialNumbers(revDoc);

        Diff d = new Diff();
        ArrayList<Change> changes = new ArrayList<Change>();

        try
        {
          d.diff(oriDoc, revDoc, changes);
        }
        catch (Exception e)
        {
          error = ThrowableUtil.reason(e);
        }

        if (error != null)
        {
          // doRejectAll passes false because it has already shown its own error.
          if (reportError)
          {
            Alert.showError(
                app.getHostComponent(),
                Msg.msg("CP.cannotCompareDocs", //NOI18N
                  this.oriOpenedDoc.getLabel(),
                  this.revOpenedDoc.getLabel(),
                  error));
          }
        }
        else
        {
          changesDoc = processChanges(changes, oriDoc, revDoc);
          status = true;
        }
      }
    }

    // Runs on every path: changesDoc is null on failure, which empties the view and disables the
    // buttons.
    updateForm(changesDoc);

    return status;
  }

  /**
   * Returns null when the pair can be diffed, otherwise a message; a document open in a source
   * editor is refused before Diff.canDiff is consulted.
   */
  public static String canDiff(OpenedDocument oriOpenedDoc,
    OpenedDocument revOpenedDoc)
  {
    if (oriOpenedDoc.getSourceEditor() != null)
    {
      return Msg.msg("CP.editingSource", oriOpenedDoc.getLabel()); //NOI18N
    }

    if (revOpenedDoc.getSourceEditor() != null)
    {
      return Msg.msg("CP.editingSource", revOpenedDoc.getLabel()); //NOI18N
    }

    Document oriDoc = oriOpenedDoc.getDocument();
    Document revDoc = revOpenedDoc.getDocument();

    return Diff.canDiff(oriDoc, revDoc);
  }

  /**
   * The position of each change in the list becomes its number, and the original document's
   * document type is used to decide where whitespace is preserved in content copies.
   */
  private Document processChanges(List<Change> changes, Document oriDoc, Document revDoc)
  {
    Document changesDoc = createChangesDocument(oriDoc, revDoc);
    Element rootElem = changesDoc.getRootElement();

    // Only the original document's type is used, for both the original and the revised content
    // copies.
    DocumentType docType = DocumentTypeUtil.getDocumentType(oriDoc);

    final int last = changes.size();
    for (int i=0; i<last; ++i)
    {
      Change c = changes.get(i);
      rootElem.appendChild(processChange(c, i, oriDoc, revDoc, docType));
    }

    return changesDoc;
  }

  /**
   * Every Change that is not an AttributeChange is treated as a ContentChange, and the
   * MarkedContentChange decides whether it is shown as a text change or a content change.
   */
  private static Element processChange(Change c,
    int chngNum,
    Document oriDoc,
    Document revDoc,
    DocumentType docType)
  {
    Element chngElem;
    MarkedChange mc;

    if (c instanceof AttributeChange)
    {
      AttributeChange ac = (AttributeChange) c;
      mc = new MarkedAttributeChange(ac);
      chngElem = processAttributeChange(ac, chngNum, oriDoc, revDoc);
    }
    else
    {
      ContentChange cc = (ContentChange) c;
      mc = new MarkedContentChange(cc);

      // The MarkedContentChange is built first because it holds the isTextChange flag that chooses
      // the representation.
      if (((MarkedContentChange) mc).isTextChange)
      {
        chngElem = processTextChange(cc, chngNum, oriDoc, revDoc);
      }
      else
      {
        chngElem = processContentChange(cc, chngNum, oriDoc, revDoc, docType);
      }
    }

    // The property must be set before hashing, and it is what prepare, rejectAll and
    // similar-change matching later read.
    chngElem.putProperty(MARKED_CHANGE_PROP, mc);
    // The hash reads the original and revised child elements, so it is computed only after the
    // change element is complete.
    int h = hashChangeElement(chngElem, mc);
    chngElem.putAttribute(HASH_ATTR_NAME, Integer.toString(h));

    return chngElem;
  }

  /**
   * Produces c:attributeChange with a description, then c:originalValue when the attribute existed
   * and c:revisedValue when it still exists.
   */
  private static Element processAttributeChange(AttributeChange ac,
    int chngNum, Document oriDoc, Document revDoc)
  {
    Element chngElem = new Element(Name.get(CHANGES_NS, "attributeChange")); //NOI18N

    // ---
    
    Element descElem = new Element(Name.get(CHANGES_NS, "description")); //NOI18N
    chngElem.appendChild(descElem);

    addNumber(descElem, chngNum);

    // ---

    String tag;

    // A null original value means the attribute was added, a null revised value means it was
    // deleted, and two values mean it changed.
    if (ac.originalValue != null)
    {
      if (ac.revisedValue != null)
      {
        tag = "CP.attributeChanged"; //NOI18N
      }
      else
      {
        tag = "CP.attributeDeleted"; //NOI18N
      }
    }
    else
    {
      tag = "CP.attributeAdded"; //NOI18N
    }

    Element elem = ac.originalElement;
    StringBuilder sb = new StringBuilder();
    // The path reads element name, "/@", then attribute name, both formatted against the original
    // element, for example "para/@id".
    sb.append(elem.getName().format(false, elem));
    sb.append("/@"); //NOI18N
    sb.append(ac.attributeName.format(true, elem));

    addDescription(descElem, tag, sb.toString());

    // ---

    if (ac.originalValue != null)
    {
      // Values keep their whitespace through xml:space="preserve".
      Element e = new Element(Name.get(CHANGES_NS, "originalValue")); //NOI18N
      chngElem.appendChild(e);

      setPreserveSpace(e);
      e.appendChild(new Text(ac.originalValue));
    }

    // ---

    if (ac.revisedValue != null)
    {
      Element e = new Element(Name.get(CHANGES_NS, "revisedValue")); //NOI18N
      chngElem.appendChild(e);

      setPreserveSpace(e);
      e.appendChild(new Text(ac.revisedValue));
    }

    return chngElem;
  }

  /**
   * Marks the element with xml:space="preserve" so its text whitespace is kept.
   */
  private static void setPreserveSpace(Element e)
  {
    e.putAttribute(Name.XML_SPACE, "preserve"); //NOI18N
  }

  /**
   * Writes a 1-based label into a "number" attribute: change index 0 gives "[1]" and index 4 gives
   * "[5]".
   */
  private static void addNumber(Element elem, int chngNum)
  {
    // [n] where n base=1

    StringBuilder sb = new StringBuilder();
    sb.append('[');
    sb.append(Integer.toString(1+chngNum));
    sb.append(']');

    elem.putAttribute(Name.get("number"), sb.toString()); //NOI18N

    // Every second change, indices 1, 3, 5 and so on, gets class "odd", so neighboring rows can be
    // styled differently.
    if (chngNum % 2 == 1)
    {
      elem.putAttribute(Name.get("class"), "odd"); //NOI18N
    }
  }

  /**
   * Fills the message for msgTag, whose "{0}" placeholder is replaced by a c:tag element holding
   * the path.
   */
  private static void addDescription(Element elem, String msgTag, String path)
  {
    String msg = Msg.msg(msgTag);

    String p1 = "{0}"; //NOI18N
    String elemName = "tag"; //NOI18N
    String elemText = path;

    addMsg(elem, msg, p1, elemName, elemText);
  }

  /**
   * Appends the text before p1, an element holding elemText in place of p1, then the text after
   * it; when p1 is absent, only the element is appended and the message text is dropped.
   */
  private static void addMsg(Element parent, String msg, String p1,
    String elemName, String elemText)
  {
    // Split msg around p1 (a 3-character placeholder).

    String s1 = null;
    String s2 = null;

    // For msg "Attribute {0} changed", i is 10, s1 is "Attribute " and s2 is " changed"; a
    // placeholder at the very start or end leaves s1 or s2 null so no empty text node is added.
    int i = msg.indexOf(p1);
    if (i >= 0)
    {
      if (i > 0)
      {
        s1 = msg.substring(0, i);
      }

      // The fixed 3 is the placeholder length, which holds for both "{0}" and "{1}".
      if (i+3 < msg.length())
      {
        s2 = msg.substring(i+3);
      }
    }

    // Text before the placeholder.

    if (s1 != null)
    {
      parent.appendChild(new Text(s1));
    }

    // Element replacing the placeholder.

    Element e = new Element(Name.get(CHANGES_NS, elemName));
    parent.appendChild(e);

    e.appendChild(new Text(elemText));

    // Text after the placeholder.

    if (s2 != null)
    {
      parent.appendChild(new Text(s2));
    }
  }

  /**
   * Text changes carry TextOffset ranges whose last offset is inclusive; a null first offset on a
   * side means that side has no text in this change.
   */
  private static Element processTextChange(ContentChange cc,
    int chngNum, Document oriDoc, Document revDoc)
  {
    // ---

    String originalText = null;

    // The original range lies in a single text node; the last offset is read from cc.originalLast.
    TextOffset to1 = (TextOffset) cc.originalFirst;
    if (to1 != null)
    {
      TextOffset to2 = (TextOffset) cc.originalLast;

      // The text node may be empty.
      String s = to1.text.getText();
      // An empty text node has no valid offsets to cut at, so its text is taken as the empty
      // string.
      if (s.length() == 0)
      {
        originalText = "";
      }
      else
      {
        // The end offset is inclusive: offsets 2 and 4 in "abcdefg" give "cde".
        originalText = s.substring(to1.offset, to2.offset+1);
      }
    }

    // ---

    String revisedText = null;

    TextOffset to3 = (TextOffset) cc.revisedFirst;
    if (to3 != null)
    {
      TextOffset to4 = (TextOffset) cc.revisedLast;

      String s = to3.text.getText();
      if (s.length() == 0)
      {
        revisedText = "";
      }
      else
      {
        revisedText = s.substring(to3.offset, to4.offset+1);
      }
    }

    // ---

    Element elem = new Element(Name.get(CHANGES_NS, "textChange")); //NOI18N
    
    Element descElem = new Element(Name.get(CHANGES_NS, "description")); //NOI18N
    elem.appendChild(descElem);

    addNumber(descElem, chngNum);

    String tag;

    // Both texts present means changed, only original means deleted, only revised means added.
    if (originalText != null)
    {
      if (revisedText != null)
      {
        tag = "CP.textChanged"; //NOI18N
      }
      else
      {
        tag = "CP.textDeleted"; //NOI18N
      }
    }
    else
    {
      tag = "CP.textAdded"; //NOI18N
    }

    // The path is the name of the original element, even for added text.
    addDescription(descElem, tag, cc.originalElement);

    // ---

    if (originalText != null)
    {
      Element e = new Element(Name.get(CHANGES_NS, "originalText")); //NOI18N
      elem.appendChild(e);

      setPreserveSpace(e);
      e.appendChild(new Text(originalText));
    }

    // ---

    if (revisedText != null)
    {
      Element e = new Element(Name.get(CHANGES_NS, "revisedText")); //NOI18N
      elem.appendChild(e);

      setPreserveSpace(e);
      e.appendChild(new Text(revisedText));
    }

    // ---

    return elem;
  }

  /**
   * Formats the element name as the path and delegates to the string form.
   */
  private static void addDescription(Element descElem, String tag, Element elem)
  {
    String s = elem.getName().format(false, elem);
    addDescription(descElem, tag, s); 
  }

  /**
   * Produces c:contentChange with copies of the original and revised node ranges, plus a c:remarks
   * element after each copy that contains remark processing instructions.
   */
  private static Element processContentChange(ContentChange cc,
    int chngNum, Document oriDoc, Document revDoc, DocumentType docType)
  {
    Element chngElem = new Element(Name.get(CHANGES_NS, "contentChange")); //NOI18N

    Element descElem = new Element(Name.get(CHANGES_NS, "description")); //NOI18N
    chngElem.appendChild(descElem);
    
    addNumber(descElem, chngNum);

    String tag;

    if (cc.originalFirst != null)
    {
      if (cc.revisedFirst != null)
      {
        tag = "CP.contentChanged"; //NOI18N
      }
      else
      {
        tag = "CP.contentDeleted"; //NOI18N
      }
    }
    else
    {
      tag = "CP.contentAdded"; //NOI18N
    }

    addDescription(descElem, tag, cc.originalElement);

    // ---

    boolean preserveSpace = cc.preserveSpace;

    // With preserveSpace the whole copy is marked xml:space="preserve"; otherwise removeSpace is
    // passed down so copyNode marks only the elements that preserve space per the document type.
    if (cc.originalFirst != null)
    {
      Element elem = new Element(Name.get(CHANGES_NS, "originalContent")); //NOI18N
      chngElem.appendChild(elem);

      if (preserveSpace)
      {
        setPreserveSpace(elem);
      }
      
      // The copy is wrapped in a c:XML element so a range of several nodes has a single parent.
      Element xmlElem = createXMLElement(
          cc.originalFirst, cc.originalLast, !preserveSpace, docType);
      elem.appendChild(xmlElem);

      // Only non-empty remark lists are added, and the description then gets a remark indicator;
      // with both sides present two remarks elements can follow one another.
      Element remarksElem = createRemarksElement(
          cc.originalFirst, cc.originalLast);
      if (remarksElem != null)
      {
        chngElem.appendChild(remarksElem);
        setRemarkIndicator(descElem);
      }
    }

    if (cc.revisedFirst != null)
    {
      Element elem = new Element(Name.get(CHANGES_NS, "revisedContent")); //NOI18N
      chngElem.appendChild(elem);

      if (preserveSpace)
      {
        setPreserveSpace(elem);
      }
      
      Element xmlElem = createXMLElement(
          cc.revisedFirst, cc.revisedLast, !preserveSpace, docType);
      elem.appendChild(xmlElem);

      Element remarksElem = createRemarksElement(
          cc.revisedFirst, cc.revisedLast);
      if (remarksElem != null)
      {
        chngElem.appendChild(remarksElem);
        setRemarkIndicator(descElem);
      }
    }

    return chngElem;
  }

  /**
   * Copies a node range into a new c:XML element; each end is either a whole node or a TextOffset
   * inside a text node, and text ends are cut at their offsets.
   */
  private static Element createXMLElement(Object firstObj, Object lastObj,
    boolean removeSpace, DocumentType docType)
  {
    // Create an Element based on: FIRST_OBJ, LAST_OBJ.

    Element xmlElem = new Element(Name.get(CHANGES_NS, "XML")); //NOI18N

    // positionToNode maps each end to its node, so two offsets in the same text node compare equal
    // here.
    Node first = ContentChange.positionToNode(firstObj);
    Node last = ContentChange.positionToNode(lastObj);

    if (first == last)
    {
      // A range of characters in a single text node or a single node.

      if (firstObj instanceof TextOffset)
      {
        TextOffset to1 = (TextOffset) firstObj;
        TextOffset to2 = (TextOffset) lastObj;

        String data;
        String s = to1.text.getText();
        if (s.length() == 0)
        {
          // Empty text node.
          xmlElem.appendChild(new Text());
        }
        else
        {
          // Same inclusive end as in processTextChange: offsets 1 and 3 in "hello" give "ell".
          data = s.substring(to1.offset, to2.offset+1);
          xmlElem.appendChild(new Text(data));
        }
      }
      else
      {
        Node n = (Node) firstObj;
        xmlElem.appendChild(copyNode(n, removeSpace, docType));
      }
    }
    else
    {
      // A range of sibling nodes.

      // First.

      if (firstObj instanceof TextOffset)
      {
        TextOffset to1 = (TextOffset) firstObj;
        
        String data;
        String s = to1.text.getText();
        if (s.length() == 0)
        {
          // Empty text node.
          xmlElem.appendChild(new Text());
        }
        else
        {
          // The first end of a multi-node range keeps its text from the offset to the end of the
          // node: offset 2 in "hello" gives "llo".
          data = s.substring(to1.offset);
          xmlElem.appendChild(new Text(data));
        }
      }
      else
      {
        Node n = (Node) firstObj;
        xmlElem.appendChild(copyNode(n, removeSpace, docType));
      }

      // Siblings strictly between the two ends are copied whole; the loop stops at last or, if
      // last is not a following sibling, at the end of the sibling list.
      for (Node n=first.getNextSibling(); n!=null && n != last;
           n=n.getNextSibling())
      {
        xmlElem.appendChild(copyNode(n, removeSpace, docType));
      }

      // Last.

      if (lastObj instanceof TextOffset)
      {
        TextOffset to2 = (TextOffset) lastObj;
        
        String data;
        String s = to2.text.getText();
        if (s.length() == 0)
        {
          // Empty text node.
          xmlElem.appendChild(new Text());
        }
        else
        {
          // The last end keeps text from the start up to the inclusive offset: offset 1 in "hello"
          // gives "he".
          data = s.substring(0, to2.offset+1);
          xmlElem.appendChild(new Text(data));
        }
      }
      else
      {
        Node n = (Node) lastObj;
        xmlElem.appendChild(copyNode(n, removeSpace, docType));
      }
    }

    return xmlElem;
  }

  /**
   * Deep-copies text, comments, processing instructions and elements with their attributes; text
   * is copied unchanged, and removeSpace only decides where xml:space="preserve" is added.
   */
  private static Node copyNode(Node node, boolean removeSpace, DocumentType docType)
  {
    Node newNode;

    switch (node.getType())
    {
    case TEXT:
      newNode = new Text(((Text) node).getText());
      break;

    case COMMENT:
      newNode = new Comment(((Comment) node).getText());
      break;

    case PROCESSING_INSTRUCTION:
      ProcessingInstruction pi = (ProcessingInstruction) node;
      newNode = new ProcessingInstruction(pi.getTarget(), pi.getText());
      break;

    // Any other node type is handled as an element.
    default:
      { // ELEMENT.
        Element elem = (Element) node;
        Element newElem = new Element(elem.getName());

        // Attributes.

        for (Iterator<Attribute> iter=elem.getAttributes(); iter.hasNext(); )
        {
          Attribute attr = iter.next();
          newElem.putAttribute(attr.name, attr.value);
        }

        // The first element on a path whose type preserves space gets xml:space="preserve", and
        // its descendants are copied with removeSpace false so they do not repeat the attribute.
        if (removeSpace && Diff.hasPreserveSpace(docType, elem))
        {
          setPreserveSpace(newElem);
          removeSpace = false;
        }

        // Children.

        for (Node child=elem.getFirstChild(); child!=null; child=child.getNextSibling())
        {
          Node newChild = copyNode(child, removeSpace, docType);
          newElem.appendChild(newChild);
        }

        newNode = newElem;
      }
    }

    return newNode;
  }

  private static void setRemarkIndicator(Element elem)
  {
    elem.putAttribute(Name.get("remarkIndicator"), "true"); //NOI18N
  }

  /**
   * Collects remarks from every node of the range, including nested elements; returns null when
   * none is found.
   */
  private static Element createRemarksElement(Object firstObj, Object lastObj)
  {
    Element remarksElem = new Element(Name.get(CHANGES_NS, "remarks")); //NOI18N

    Node first = ContentChange.positionToNode(firstObj);
    Node last = ContentChange.positionToNode(lastObj);

    // A text offset end holds no remarks, so only whole-node ends are scanned.
    if (first == last)
    {
      if (firstObj instanceof Node)
      {
        Node n = (Node) firstObj;
        appendRemarkElements(remarksElem, n);
      }
    }
    else
    {
      if (firstObj instanceof Node)
      {
        Node n = (Node) firstObj;
        appendRemarkElements(remarksElem, n);
      }

      for (Node n=first.getNextSibling(); n!=null && n != last;
           n=n.getNextSibling())
      {
        appendRemarkElements(remarksElem, n);
      }

      if (lastObj instanceof Node)
      {
        Node n = (Node) lastObj;
        appendRemarkElements(remarksElem, n);
      }
    }

    // Returning null lets processContentChange skip the remarks element and the indicator.
    if (remarksElem.getChildCount() == 0)
    {
      remarksElem = null;
    }

    return remarksElem;
  }

  /**
   * Only "xxe-remark" processing instructions become remarks; elements are searched recursively
   * and all other nodes are ignored.
   */
  private static void appendRemarkElements(Element remarksElem, Node node)
  {
    switch (node.getType())
    {
    case PROCESSING_INSTRUCTION:
      {
        ProcessingInstruction pi = (ProcessingInstruction) node;
        // A remark whose text RemarkInfo cannot parse yields null and is skipped.
        if ("xxe-remark".equals(pi.getTarget())) //NOI18N
        {
          RemarkInfo info = RemarkInfo.fromString(pi.getText());
          
          if (info != null)
          {
            appendRemarkElement(remarksElem, info);
          }
        }
      }
      break;

    // Recursion covers all descendants, so remarks nested at any depth are found.
    case ELEMENT:
      {
        Element elem = (Element) node;
        for (Node child=elem.getFirstChild(); child!=null; child=child.getNextSibling())
        {
          appendRemarkElements(remarksElem, child);
        }
      }
      break;

    default:
      break;
    }
  }

  /**
   * Builds c:remark with a background color keyed by the editor, a c:head naming date and editor,
   * and a c:body with one c:p per line of text.
   */
  private static void appendRemarkElement(Element remarksElem, RemarkInfo info)
  {
    Element remarkElem = new Element(Name.get(CHANGES_NS, "remark"));
    remarksElem.appendChild(remarkElem);

    // Color is taken from the editor name through RemarkInfo and written as a hex string.
    Color c = RemarkInfo.getEditorColor(info.editor);
    remarkElem.putAttribute(Name.get("background"), AWTUtil.toHexString(c));

    Element headElem = new Element(Name.get(CHANGES_NS, "head"));
    remarkElem.appendChild(headElem);

    // Short date and time in the default locale.
    DateFormat df = 
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
    String s = df.format(info.date);
    s = Msg.msg("CP.remarkBy", s); //NOI18N
    // The formatted date is inserted as the message's first argument, and the "{1}" placeholder
    // then becomes a c:user element with the editor's name.
    addMsg(headElem, s, "{1}", "user", info.editor); //NOI18N

    Element bodyElem = new Element(Name.get(CHANGES_NS, "body"));
    remarkElem.appendChild(bodyElem);

    // Text is split on newlines, so "a\n\nb" gives three paragraphs: "a", " ", "b".
    String[] texts = StringUtil.split(info.text, '\n');
    for (String text : texts)
    {
      if (text.length() == 0)
      {
        // Empty lines are given a single space.
        text = " ";
      }

      Element p = new Element(Name.get(CHANGES_NS, "p"));
      bodyElem.appendChild(p);
      p.appendChild(new Text(text));
    }
  }

  // --- MouseListener ---

  public void mousePressed(MouseEvent e)
  {
    // Events already consumed or claimed by the navigation configuration are left alone.
    if (e.isConsumed() || NavigationPane.grabsMouseButton(changesPane, e))
    {
      return;
    }

    // getModifiers must equal the left-button mask exactly, so a press with Shift or Ctrl held
    // does nothing here.
    if (e.getModifiers() == InputEvent.BUTTON1_MASK)
    {
      if (e.getClickCount() == 1)
      {
        selectChange(e.getX(), e.getY());
      }
    }
  }

  /**
   * A double left click shows the change; its first click already selected the change in
   * mousePressed.
   */
  public void mouseClicked(MouseEvent e)
  {
    if (e.isConsumed() || NavigationPane.grabsMouseButton(changesPane, e))
    {
      return;
    }

    if (e.getModifiers() == InputEvent.BUTTON1_MASK)
    {
      if (e.getClickCount() == 2)
      {
        showChange();
      }
    }
  }

  public void mouseReleased(MouseEvent e)
  {
  }

  public void mouseEntered(MouseEvent e)
  {
  }

  public void mouseExited(MouseEvent e)
  {
  }

  /**
   * Converts the panel point to view coordinates, finds the node under it and selects its
   * enclosing change; a click on empty space changes nothing.
   */
  private void selectChange(int panelX, int panelY)
  {
    Point pt = new Point(panelX, panelY);
    // panelToGadget converts pt in place, so its fields are read after this call.
    changesView.panelToGadget(pt);

    Node node = changesView.viewToModel(pt.x, pt.y);
    if (node != null)
    {
      selectChange(node);
    }
  }

  /**
   * Walks up from the node to the nearest element whose local name ends with "Change", that is
   * attributeChange, textChange or contentChange; nodes outside any change leave the selection as
   * it is.
   */
  private void selectChange(Node node)
  {
    // Select the ?Change element containing NODE, if any.

    Element chngElem = null;

    // A non-element node starts the search at its parent element.
    Element elem = (node.getType() == Node.Type.ELEMENT) ? 
      (Element) node : node.getParentElement();

    while (elem != null)
    {
      if (elem.getLocalName().endsWith("Change"))
      {
        chngElem = elem;
        break;
      }

      elem = elem.getParentElement();
    }

    if (chngElem != null)
    {
      changesView.selectNode(chngElem);
    }
  }

  /**
   * Space toggles, Enter shows, F3 accepts, F4 rejects, Up and Down move between changes; keys
   * pressed with any modifier are ignored.
   */
  public void keyPressed(KeyEvent e)
  {
    if (e.getModifiers() == 0)
    {
      switch (e.getKeyCode())
      {
      case KeyEvent.VK_SPACE:
        toggleChange();
        break;

      case KeyEvent.VK_ENTER:
        showChange();
        break;

      case KeyEvent.VK_F3:
        acceptChange();
        break;

      case KeyEvent.VK_F4:
        rejectChange();
        break;

      case KeyEvent.VK_UP:
        selectChange(true);
        break;

      case KeyEvent.VK_DOWN:
        selectChange(false);
        break;
      }
    }
  }

  public void keyReleased(KeyEvent e)
  {
  }

  public void keyTyped(KeyEvent e)
  {
  }

  /**
   * Moves the selection to the previous or next element of the current change; when no change is
   * selected yet, the first press only selects the enclosing change.
   */
  private void selectChange(boolean previous)
  {
    Element chngElem = getOrSelectChange();
    if (chngElem != null)
    {
      Element newChngElem = (previous ?
          chngElem.getPreviousElement() :
          chngElem.getNextElement());

      if (newChngElem != null)
      {
        changesView.selectNode(newChngElem);
      }
    }
  }

  /**
   * Returns the selected change element only when the selection already is one; otherwise it
   * selects the enclosing change, if any, and returns null, so each caller needs a second key
   * press to act.
   */
  private Element getOrSelectChange()
  {
    Element chngElem = changesView.getSelectedElement(false);
    if (chngElem != null &&
        chngElem.getLocalName().endsWith("Change"))
    {
      return chngElem;
    }
    else
    {
      // Called with true this time, unlike the first lookup, to find an element from which
      // selectChange can walk up to the change.
      chngElem = changesView.getSelectedElement(true);

      if (chngElem != null)
      {
        selectChange(chngElem);
      }
    }

    // The enclosing change, if any, has just been selected; the action
    // is not performed this time.

    return null;
  }

  /**
   * Collapses or expands the selected change through the view's own command.
   */
  private void toggleChange()
  {
    Element chngElem = getOrSelectChange();
    if (chngElem != null)
    {
      // The view command works on the current selection, which getOrSelectChange has just
      // confirmed to be a change.
      changesView.executeCommand("toggleCollapsed", "toggle", -1, -1); //NOI18N
    }
  }

  /**
   * Runs showChange through prepare then execute, the order ChangesViewCmd requires.
   */
  private void showChange()
  {
    Element chngElem = getOrSelectChange();
    if (chngElem != null)
    {
      if (changesViewCmd.prepare(changesView, "showChange", -1, -1)) //NOI18N
      {
        changesViewCmd.execute(changesView, "showChange", -1, -1); //NOI18N
      }
    }
  }

  /**
   * Accepting may open the similar-changes menu; -1, -1 is passed as the menu position.
   */
  private void acceptChange()
  {
    Element chngElem = getOrSelectChange();
    if (chngElem != null)
    {
      if (changesViewCmd.prepare(changesView, "acceptChange", -1, -1)) //NOI18N
      {
        changesViewCmd.execute(changesView, "acceptChange", -1, -1); //NOI18N
      }
    }
  }

  /**
   * Same flow as acceptChange with the rejectChange command.
   */
  private void rejectChange()
  {
    Element chngElem = getOrSelectChange();
    if (chngElem != null)
    {
      if (changesViewCmd.prepare(changesView, "rejectChange", -1, -1)) //NOI18N
      {
        changesViewCmd.execute(changesView, "rejectChange", -1, -1); //NOI18N
      }
    }
  }

  // *** AppPane
  public void setLabel(String label)
  {
  }

  public String getLabel()
  {
    return label;
  }

  public void setIcon(Icon icon)
  {
  }

  public Icon getIcon()
  {
    return icon;
  }

  public void setHelpId(String helpId)
  {
  }

  public String getHelpId()
  {
    return HELP_ID;
  }

  // *** AppPart2
  public void initApp(App app, String id)
  {
    // app is required by almost every other method; nothing works before this call.
    this.app = app;
    this.id = id;

    app.setHelpId(this, HELP_ID);

    // Items are loaded before the hook is registered, so documents opened afterwards arrive
    // through documentOpened and documentCreated.
    addAllItems();

    app.addOpenedDocumentHook(this);
  }

  /**
   * Appends every opened document after NULL_ITEM, sorts the list and notifies both combo models.
   */
  private void addAllItems()
  {
    OpenedDocument[] opendocs = app.getOpenedDocuments();
    final int last = opendocs.length;

    for (int i=0; i<last; ++i)
    {
      openedDocItems.add(new OpenedDocItem(opendocs[i]));
    }

    // A single document needs no sort since NULL_ITEM already precedes it.
    if (last > 1)
    {
      Collections.sort(openedDocItems);
    }

    int size = last+1;
    oriModel.notifyContentsChanged(0, size);
    revModel.notifyContentsChanged(0, size);
  }

  public App getApp()
  {
    return this.app;
  }

  public String getId()
  {
    return this.id;
  }

  public void activeEditorChanged()
  {
    saveStateChanged();
  }

  /**
   * Repaints the active document's entry in both lists, so the renderer shows its current state.
   */
  public void saveStateChanged()
  {
    // Refresh the item of the active document in both lists.
    OpenedDocument active = app.getActiveOpenedDocument();
    if (active != null)
    {
      saveStateChanged(active);
    }
  }

  public void applyPreferences()
  {
  }

  public void flushPreferences()
  {
  }

  public void validityStateChanged()
  {
  }

  public void namespacePrefixesChanged()
  {
  }

  public void undoStateChanged()
  {
  }

  public void editingContextChanged()
  {
  }

  public boolean isEditingContextSensitive()
  {
    return false;
  }

  /**
   * Removes diff marks from the compared documents and unregisters the hook.
   */
  public void destroyApp()
  {
    removeAllMarks();
    app.removeOpenedDocumentHook(this);
  }

  // *** OpenedDocumentHook
  public void saveStateChanged(OpenedDocument openedDoc)
  {
    // Only the changed row is repainted; the renderer then recomputes the bullet or italic state
    // of that document.
    int index = itemIndexOf(openedDoc);
    if (index >= 0)
    {
      oriModel.notifyContentsChanged(index, index);
      revModel.notifyContentsChanged(index, index);
    }
  }

  public void namespacePrefixesChanged(OpenedDocument openedDoc)
  {
  }

  public void validityStateChanged(OpenedDocument openedDoc)
  {
  }

  public void undoStateChanged(OpenedDocument openedDoc)
  {
  }

  public void editingContextChanged(OpenedDocument openedDoc)
  {
  }

  public boolean creatingDocument(OpenedDocument openedDoc, URL url)
  {
    return true;
  }

  /**
   * Only successful creations add an item.
   */
  public void documentCreated(OpenedDocument openedDoc, HookStatus status)
  {
    if (status == HookStatus.SUCCESS)
    {
      addItem(openedDoc);
    }
  }

  /**
   * Adding and sorting can move every item, so the whole range is reported changed in both models.
   */
  private void addItem(OpenedDocument openedDoc)
  {
    openedDocItems.add(new OpenedDocItem(openedDoc));
    Collections.sort(openedDocItems);

    int size = openedDocItems.size();
    oriModel.notifyContentsChanged(0, size-1);
    revModel.notifyContentsChanged(0, size-1);
  }

  public boolean openingDocument(OpenedDocument openedDoc, URL url,
    boolean readOnly)
  {
    return true;
  }

  public void documentOpened(OpenedDocument openedDoc, HookStatus status)
  {
    if (status == HookStatus.SUCCESS)
    {
      addItem(openedDoc);
    }
  }

  public boolean changingReadOnlyState(OpenedDocument openedDoc,
    boolean readOnly)
  {
    return true;
  }

  public void readOnlyStateChanged(OpenedDocument openedDoc, HookStatus status)
  {
  }

  public boolean savingDocument(OpenedDocument openedDoc)
  {
    return true;
  }

  public void documentSaved(OpenedDocument openedDoc, HookStatus status)
  {
  }

  public boolean checkingDocument(OpenedDocument openedDoc)
  {
    return true;
  }

  public Diagnostic[] documentChecked(OpenedDocument openedDoc,
    HookStatus status, Diagnostic[] diags)
  {
    return diags;
  }

  public boolean savingDocumentAs(OpenedDocument openedDoc, URL newURL)
  {
    return true;
  }

  /**
   * Renaming can change the sort order, so the list is sorted again and both models are notified.
   */
  public void documentSavedAs(OpenedDocument openedDoc, HookStatus status)
  {
    if (status == HookStatus.SUCCESS)
    {
      // Save As may have changed the document label!

      Collections.sort(openedDocItems);

      int size = openedDocItems.size();
      oriModel.notifyContentsChanged(0, size-1);
      revModel.notifyContentsChanged(0, size-1);

      // A renamed document that is selected in a combo needs a selection change event to redraw
      // its new label.
      oriModel.resetSelected(openedDoc);
      revModel.resetSelected(openedDoc);
    }
  }

  public boolean closingDocument(OpenedDocument openedDoc)
  {
    return true;
  }

  /**
   * Removes the closed document's item and resets to NULL_ITEM any combo that had it selected.
   */
  public void documentClosed(OpenedDocument openedDoc, HookStatus status)
  {
    if (status == HookStatus.SUCCESS)
    {
      int index = itemIndexOf(openedDoc);
      if (index >= 0)
      {
        openedDocItems.remove(index);

        oriModel.notifyItemRemoved(index);
        revModel.notifyItemRemoved(index);
      }

      // Runs even when no item was found, so a stale selection is cleared anyway.
      oriModel.clearSelected(openedDoc);
      revModel.clearSelected(openedDoc);
    }
  }

  /**
   * Finds an item by identity of its document, not by label; returns -1 when the document has no
   * item.
   */
  private int itemIndexOf(OpenedDocument openedDoc)
  {
    for (int i=0, last=openedDocItems.size(); i<last; ++i)
    {
      OpenedDocItem item = openedDocItems.get(i);
      if (item.openedDoc == openedDoc)
      {
        return i;
      }
    }

    return -1;
  }

  public void documentDisposed(OpenedDocument openedDoc)
  {
  }

  // ---

  private static final class OpenedDocItem
    implements Comparable<OpenedDocItem>
  {
    /**
     * Null only for NULL_ITEM.
     */
    public final OpenedDocument openedDoc;

    public OpenedDocItem(OpenedDocument openedDoc)
    {
      this.openedDoc = openedDoc;
    }

    /**
     * Two items are equal when they wrap the same document instance, which setSelectedItem relies
     * on to ignore reselection.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (obj == null || !(obj instanceof OpenedDocItem))
      {
        return false;
      }

      return (this.openedDoc == ((OpenedDocItem) obj).openedDoc);
    }

    @Override
    public String toString()
    {
      return (this.openedDoc == null ? "-" : this.openedDoc.getLabel()); //NOI18N
    }

    /**
     * The null item sorts before everything, other items by String.compareTo of their labels,
     * which is case-sensitive: "Zed" sorts before "abc".
     */
    public int compareTo(OpenedDocItem other)
    {
      if (this.openedDoc == null)
      {
        if (other.openedDoc == null)
        {
          return 0;
        }
        else
        {
          return -1;
        }
      }
      else if (other.openedDoc == null)
      {
        return 1;
      }
      else
      {
        return this.openedDoc.getLabel().compareTo(other.openedDoc.getLabel());
      }
    }
  }

  /**
   * Shared by the item list and both models as the "no document" choice.
   */
  private static final OpenedDocItem NULL_ITEM =
    new OpenedDocItem(null);

  /**
   * A combo model over the pane's shared item list; only the selected item is kept per model.
   */
  private class OpenedDocList 
    extends AbstractListModel
    implements ComboBoxModel
  {
    /**
     * Starts as NULL_ITEM and is reset to it when its document closes.
     */
    public OpenedDocItem selectedItem;

    public OpenedDocList()
    {
      this.selectedItem = NULL_ITEM;
    }

    /**
     * Fires a change event only when the selection really changes, using -1, -1 as the combo model
     * convention for a selection change.
     */
    public void setSelectedItem(Object obj)
    {
      if (! ObjectUtil.equals(this.selectedItem, obj))
      {
        this.selectedItem = (OpenedDocItem) obj;
        fireContentsChanged(this, -1, -1);
      }
    }

    public Object getSelectedItem()
    {
      return this.selectedItem;
    }

    public int getSize()
    {
      return openedDocItems.size();
    }

    public Object getElementAt(int index)
    {
      return openedDocItems.get(index);
    }

    /**
     * Fires a selection change without changing the selection, so a combo redraws the label of its
     * selected document.
     */
    public void resetSelected(OpenedDocument openedDoc)
    {
      if (this.selectedItem != null &&
          this.selectedItem.openedDoc == openedDoc)
      {
        fireContentsChanged(this, -1, -1);
      }
    }

    public void clearSelected(OpenedDocument openedDoc)
    {
      if (this.selectedItem != null &&
          this.selectedItem.openedDoc == openedDoc)
      {
        setSelectedItem(NULL_ITEM);
      }
    }

    // ---

    public void notifyContentsChanged(int start, int end)
    {
      fireContentsChanged(this, start, end);
    }

    public void notifyItemRemoved(int index)
    {
      fireIntervalRemoved(this, index, index);
    }
  }

  /**
   * Right-aligned labels for document items; list rows for documents that cannot be compared are
   * shown disabled.
   */
  public static final class OpenedDocItemRenderer extends RightAlignedRenderer
  {
    private final Font f1, f2;

    public OpenedDocItemRenderer(Font f1, Font f2)
    {
      this.f1 = f1;
      this.f2 = f2;
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value,
      int index, boolean selected, boolean focused)
    {
      // Defaults, kept for the combo's own selected-value display and for the null item.
      Font font = f1;
      boolean enabled = true;

      // ---
      
      OpenedDocItem item;
      String text;

      if (value != null && value instanceof OpenedDocItem)
      {
        item = (OpenedDocItem) value;
        text = item.toString();
      }
      else
      {
        item = null;
        text = "";
      }

      // ---
      
      if (index >= 0 && item != null)
      {
        // A negative index is the combo's selected-value display, which is never dimmed; only list
        // rows get the checks below.
        OpenedDocument openedDoc = item.openedDoc;
        
        if (openedDoc != null)
        {
          Document doc = openedDoc.getDocument();
          
          // A document without serial numbers is drawn in italics and disabled; one with numbers
          // but open in a source editor gets a bullet before its label and is disabled.
          if (! DiffSupport.hasSerialNumbers(doc))
          {
            // Document without serial numbers: italics, disabled.
            font = f2;
            enabled = false;
          }
          else
          {
            // Document edited in a source editor: bullet, disabled.
            if (openedDoc.getSourceEditor() != null)
            {
              text = '\u2022' + text; // •document_label
              enabled = false;
            }
          }
        }
      }
      
      // Font and enabled state are set before the superclass fills in the text.
      setFont(font);
      setEnabled(enabled);

      // ---

      super.getListCellRendererComponent(list, text, index, selected, focused);
      return this;
    }
  }

  // ---

  public static final class CmdButton extends CommandButton
  {
    /**
     * Supplies the view part that selects the button's parent element instead of the button.
     */
    @Override
    protected CmdButtonVP createButton(Style style, StyledElementView view,
      StyledElementViewPart.Role role)
    {
      return new CmdButtonVP(style, view, role);
    }

    /**
     * Buttons inside a changes document run the pane's ChangesViewCmd; in a document without the
     * pane property no command is returned.
     */
    @Override
    protected Command getCommand(String cmdName, Element btnElem)
    {
      Document doc = btnElem.getDocument();
      ComparePane pane = (ComparePane) doc.getProperty(COMPARE_PANE_PROP);
      if (pane == null)
      {
        return null;
      }

      return pane.changesViewCmd;
    }
  }

  private static final class CmdButtonVP extends CommandButtonVP
  {
    public CmdButtonVP(Style style, StyledElementView view, 
      StyledElementViewPart.Role role)
    {
      super(style, view, role);
    }

    /**
     * The button's parent is the element the command's prepare will find selected, so a button
     * click applies to that element.
     */
    @Override
    protected void selectElement(DocumentView view)
    {
      // Select the parent of the button element.
      selectElement(view, this.view.getElement().getParentElement());
    }
  }

  // ---

  private final class ChangesViewCmd extends CommandBase
  {
    /**
     * Filled by prepare and cleared by execute, so every execute must follow a successful prepare.
     */
    private Element changeElement;
    private MarkedChange markedChange;

    /**
     * Succeeds only when the selected element carries a MarkedChange, which is true for change
     * elements built by processChange.
     */
    @Override
    public boolean prepare(DocumentView view, String cmdName, int panelX, int panelY)
    {
      this.markedChange = null;
      this.changeElement = view.getSelectedElement(false);

      if (this.changeElement != null)
      {
        this.markedChange = 
          (MarkedChange) this.changeElement.getProperty(MARKED_CHANGE_PROP);
      }

      return (this.markedChange != null);
    }

    /**
     * Every command, including accept and reject, first shows the change in both documents'
     * editors; accept and reject then apply it.
     */
    @Override
    public Object execute(DocumentView changesDocView,
      String cmdName, int panelX, int panelY)
    {
      Element chngElement = this.changeElement;
      MarkedChange markedChange = this.markedChange;
      // Cleared at once so a later execute without a new prepare cannot reuse this change.
      this.changeElement = null;
      this.markedChange = null;
      
      // ---

      showMarks(oriOpenedDoc, 
        markedChange.originalElement, markedChange.getOriginalMarkIds());

      showMarks(revOpenedDoc,
        markedChange.revisedElement, markedChange.getRevisedMarkIds());

      // ---

      boolean acceptChange = "acceptChange".equals(cmdName); //NOI18N
      boolean rejectChange = "rejectChange".equals(cmdName); //NOI18N
      
      // showChange and other command names stop after showing the marks.
      if (acceptChange || rejectChange)
      {
        acceptOrReject(acceptChange, 
          chngElement, markedChange, changesDocView, panelX, panelY);
      }

      // ---

      return null;
    }

    /**
     * Selects the change's element in the document when it belongs to that document, then centers
     * every editor of the document on the first mark found or on the end of that element.
     */
    private void showMarks(OpenedDocument openedDoc,
      Element selElem, String[] markIds)
    {
      Document doc = openedDoc.getDocument();

      // ---

      MarkManager markMgr = getMarkManager(doc);
      if (markMgr == null)
      {
        return;
      }

      // A change's element may belong to the other document, in which case nothing is selected
      // here.
      if (selElem.getDocument() != doc)
      {
        selElem = null;
      }

      if (selElem != null)
      {
        // Selection marks are replaced in one begin/end batch: the old ones are removed, then
        // SELECTED and the caret are set.
        markMgr.beginMark();

        markMgr.remove("MARK"); //NOI18N
        markMgr.remove("SELECTED2"); //NOI18N

        markMgr.set("SELECTED", selElem); //NOI18N

        // The caret is placed at offset 0 of the first text node found from the element; with no
        // such node the caret is not set.
        TextNode tn = (TextNode) Traversal.traverse(selElem, Traversal.textNodeFinder);

        if (tn != null)
        {
          markMgr.set("DOT", tn, 0, true); //NOI18N
        }

        markMgr.endMark();
      }

      // ---

      // Show the location in all editors of the document.

      Mark mark = null;

      // Only ids at even positions are looked up; the first one that exists in the manager is
      // used.
      for (int i=0; i<markIds.length; i+=2)
      {
        mark = markMgr.get(markIds[i]);
        if (mark != null) 
        {
          break;
        }
      }

      TextNode tn = null;
      int off = 0;
      Node node = null;

      if (mark == null)
      {
        // No mark: show the end of the selected element.

        if (selElem != null)
        {
          Node last = selElem.getLastChild();

          // Descends through last children while they are elements, stopping at an empty element
          // or a non-element node.
          while (last != null &&
                 last.getType() == Node.Type.ELEMENT)
          {
            Node tempLast = ((Element) last).getLastChild();
            if (tempLast == null)
            {
              break;
            }

            last = tempLast;
          }

          if (last != null)
          {
            if (last instanceof TextNode)
            {
              tn = (TextNode) last;
              // A text node gets the caret at its end, for example offset 5 in "hello".
              off = tn.getTextLength();
            }
            else
            {
              node = last;
            }
          }
          else // selElem has no children
          {
            node = selElem;
          }
        }
      }
      else
      {
        if (mark instanceof TextLocation)
        {
          TextLocation dot = (TextLocation) mark;
          tn = dot.getTextNode();
          off = dot.getOffset();
        }
        else
        {
          node = mark.getNode();
        }
      }

      // Nothing is scrolled when neither a mark nor a selected element gives a position.
      if (tn != null || node != null)
      {
        Editor[] editors = app.getEditors(openedDoc);
        final int last = editors.length;

        for (int i=0; i<last; ++i)
        {
          DocumentView docView = editors[i].getDocumentView();

          if (selElem != null)
          {
            // The element may be inside a collapsed view, so it is expanded before the rectangle
            // is computed.
            docView.ensureViewIsExpanded(selElem);
          }

          Rectangle r;

          if (tn != null)
          {
            r = docView.modelToView(tn, off);
          }
          else
          {
            r = docView.modelToView(node);
          }

          // Empty or missing rectangles are not centered.
          if (r != null && r.width > 0 && r.height > 0)
          {
            docView.centerRectangle(r, true, true, true);
          }
        }
      }
    }

    /**
     * With no similar changes the change is applied directly; otherwise a menu lets the user
     * choose between this change alone and this change plus every similar one.
     */
    private void acceptOrReject(boolean acceptNotReject,
      final Element chngElement,
      final MarkedChange markedChange,
      final DocumentView docView, int panelX, int panelY)
    {
      final Element[] similarChngElements = getSimilarChangeElements(chngElement);
      if (similarChngElements == null)
      {
        acceptOrReject(acceptNotReject, chngElement, markedChange, null, docView);
      }
      else
      {
        showPopupMenu(acceptNotReject, chngElement, markedChange, 
          similarChngElements, docView, panelX, panelY);
      }
    }

    /**
     * Builds a two-item menu: the first applies only this change, the second also applies the
     * similar ones, showing their count, which excludes this change.
     */
    private void showPopupMenu(final boolean acceptNotReject,
      final Element chngElement,
      final MarkedChange markedChange,
      final Element[] similarChngElements,
      final DocumentView docView, int panelX, int panelY)
    {
      JPopupMenu popup = new JPopupMenu();

      String tag;
      String arg;

      // ---

      tag = (acceptNotReject ? "CP.acceptThisChange" : "CP.rejectThisChange");
      popup.add(Msg.msg(tag)).addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            acceptOrReject(acceptNotReject, 
              chngElement, markedChange, null, docView);
          }
      });

      // ---

      tag = (acceptNotReject ? "CP.acceptAllSimilarChanges" : "CP.rejectAllSimilarChanges");
      // Counts similar elements only, for example 3 when four identical changes exist in all.
      arg = Integer.toString(similarChngElements.length);
      popup.add(Msg.msg(tag, arg)).addActionListener(new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
          {
            acceptOrReject(acceptNotReject, 
              chngElement, markedChange, similarChngElements, docView);
          }
      });

      // ---

      Point pt = new Point(panelX, panelY);
      // Converts the view coordinates into panel coordinates in place, for the popup position.
      docView.gadgetToPanel(pt);

      popup.show(docView.getPanel(), pt.x, pt.y);
    }

    /**
     * Applies each similar change first and removes its element from the list, then applies the
     * main change; a failed rejection stops with an error and leaves the main change untouched.
     */
    private void acceptOrReject(boolean acceptNotReject,
      Element chngElement,
      MarkedChange markedChange,
      Element[] replacementElems,
      DocumentView docView)
    {
      Document oriDoc = oriOpenedDoc.getDocument();
      Document revDoc = revOpenedDoc.getDocument();

      Element parent = chngElement.getParentElement();
      
      // Similar changes are all siblings of chngElement under the same root, so parent can remove
      // them.
      if (replacementElems != null)
      {
        for (Element replElem : replacementElems)
        {
          MarkedChange replChng =
            (MarkedChange) replElem.getProperty(MARKED_CHANGE_PROP);
          
          if (acceptNotReject)
          {
            replChng.accept(oriDoc, revDoc);
            parent.removeChild(replElem);
          }
          else
          {
            String error = null;
            
            try
            {
              replChng.reject(oriDoc, revDoc);
            }
            catch (Exception e)
            {
              error = ThrowableUtil.reason(e);
            }
            
            // The failing change is selected so the user sees which one could not be rejected.
            if (error != null)
            {
              docView.selectNode(replElem);
              Alert.showError(
                app.getHostComponent(),
                Msg.msg("CP.cannotReject", //NOI18N
                  revOpenedDoc.getLabel(),
                  error));
              
              // Similar changes already rejected stay removed; the rest, and the main change,
              // remain in the list.
              return;
            }
            else
            {
              parent.removeChild(replElem);
            }
          }
        }
      }
      
      // ---
      
      Element selectElem = null;
      boolean refreshTree = false;

      if (acceptNotReject)
      {
        markedChange.accept(oriDoc, revDoc);
        // The neighbor is found before removal, while the element is still linked to its siblings.
        selectElem = closestChange(chngElement);
        // No neighbor means this was the last change, so the list is replaced by an empty changes
        // document.
        refreshTree = (selectElem == null);
        parent.removeChild(chngElement);
      }
      else
      {
        String error = null;

        try
        {
          markedChange.reject(oriDoc, revDoc);
        }
        catch (Exception e)
        {
          error = ThrowableUtil.reason(e);
        }

        if (error == null)
        {
          selectElem = closestChange(chngElement);
          refreshTree = (selectElem == null);
          parent.removeChild(chngElement);
        }
        else
        {
          Alert.showError(
            app.getHostComponent(),
            Msg.msg("CP.cannotReject", //NOI18N
              revOpenedDoc.getLabel(),
              error));
        }
      }

      if (selectElem != null)
      {
        docView.selectNode(selectElem);
      }
      else if (refreshTree)
      {
        // The replacement is deferred until the current event has finished, so the view's document
        // is not swapped while this command is still running.
        SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              updateForm(createChangesDocument(null, null));
            }
          });
      }
    }
    
    /**
     * Prefers the next change and falls back to the previous one; null means no other change is
     * left.
     */
    private Element closestChange(Element change)
    {
      // Try to select the Next|Prev ?Element.
      Element selectElem = change.getNextElement();
      if (selectElem == null)
      {
        selectElem = change.getPreviousElement();
      }
      
      return selectElem;
    }
  }

  // ---

  private static int hashChangeElement(Element chngElem, 
    MarkedChange markedChange)
  {
    // The hash is computed from the original and revised parts of the
    // change, not from its description. The 4 low bits contain the kind
    // of change (HASH_*).

    Element[] ce = getChange(chngElem, null);
    // getChange finds the original* and revised* children; at least one of them is present.
    Element oriCe = ce[0]; // possibly null
    Element revCe = ce[1]; // possibly null

    // ---

    StringBuilder sb = new StringBuilder();
    int ch;

    Element oriElem = markedChange.originalElement;

    if (markedChange instanceof MarkedAttributeChange)
    {
      MarkedAttributeChange mac = (MarkedAttributeChange) markedChange;

      // Element name followed by attribute name.
      sb.append(oriElem.getName().format(false, oriElem));
      sb.append('/');
      sb.append(mac.attributeName.format(true, oriElem));

      // The separator keeps fields apart, so an element name ending where a value begins cannot
      // merge into a different string.
      sb.append('\ue000'); // separator

      if (oriCe != null)
      {
        sb.append(oriCe.getText());
        sb.append('\ue000');

        if (revCe != null)
        {
          // Changed.
          sb.append(revCe.getText());
          ch = HASH_ATTR_CHANGED;
        }
        else
        {
          // Deleted.
          ch = HASH_ATTR_DELETED;
        }
      }
      else // "if (revCe != null)"
      {
        sb.append('\ue000');
        sb.append(revCe.getText());
        ch = HASH_ATTR_ADDED;
      }
    }
    else // MarkedContentChange
    {
      MarkedContentChange mcc = (MarkedContentChange) markedChange;

      // A changed content change hashes only its contents, so identical edits under differently
      // named elements can still share a hash; added or deleted content adds the element name.
      if (oriCe == null || revCe == null)
      {
        // Deleted or added: the element name is part of the hash.
        sb.append(oriElem.getName().format(false, oriElem));
      }

      sb.append('\ue000');

      if (oriCe != null)
      {
        if (mcc.isTextChange)
        {
          sb.append(oriCe.getText());
        }
        else
        {
          getHashedText(oriCe, sb);
        }

        sb.append('\ue000');

        if (revCe != null)
        {
          // Changed.
          if (mcc.isTextChange)
          {
            sb.append(revCe.getText());
            ch = HASH_TEXT_CHANGED;
          }
          else
          {
            getHashedText(revCe, sb);
            ch = HASH_CONTENT_CHANGED;
          }
        }
        else
        {
          // Deleted.
          ch = (mcc.isTextChange ? HASH_TEXT_DELETED : HASH_CONTENT_DELETED);
        }
      }
      else // "if (revCe != null)"
      {
        sb.append('\ue000');

        if (mcc.isTextChange)
        {
          sb.append(revCe.getText());
          ch = HASH_TEXT_ADDED;
        }
        else
        {
          getHashedText(revCe, sb);
          ch = HASH_CONTENT_ADDED;
        }
      }
    }

    // ---

    int sbhc = sb.toString().hashCode();
    // Shifting left by 4 drops the top four bits of the string hash and frees the low bits for the
    // kind: hash 5 with kind 3 gives 80 | 3 = 83, and 83 & 15 gives back 3.
    return ((sbhc << 4) | ch);
  }

  /**
   * Returns the last original* and last revised* children of a change element; passing an array
   * reuses it instead of allocating one.
   */
  private static Element[] getChange(Element chngElem, Element[] ce)
  {
    Element oriCe = null; // original*
    Element revCe = null; // revised*

    for (Node n=chngElem.getFirstChild(); n!=null; n=n.getNextSibling())
    {
      if (n.getType() == Node.Type.ELEMENT)
      {
        Element e = (Element) n;
        String name = e.getLocalName();

        // Matches originalValue, originalText and originalContent alike, and the same holds for
        // the revised names.
        if (name.startsWith("original"))
        {
          oriCe = e;
        }
        else if (name.startsWith("revised"))
        {
          revCe = e;
        }
      }
    }

    // isSimilarChangeElement passes one array for two calls and copies the values out between
    // them; reading after the second call would give only the second element's parts.
    if (ce == null)
    {
      ce = new Element[2];
    }

    assert (oriCe != null || revCe != null);

    ce[0] = oriCe;
    ce[1] = revCe;

    return ce;
  }

  /**
   * Serializes an element's local name and content with delimiter characters into sb, skipping
   * remark processing instructions so remarks do not affect similarity; returns false once the
   * text has reached the length limit.
   */
  private static boolean getHashedText(Element elem, StringBuilder sb)
  {
    // Private-use characters delimit the serialized markup.
    sb.append('\ue001');
    sb.append(elem.getLocalName());
    sb.append('\ue002');

    for (Node n=elem.getFirstChild(); n!=null; n=n.getNextSibling())
    {
      switch (n.getType())
      {
      case TEXT:
        sb.append(((Text) n).getTextChars());
        break;

      case COMMENT:
        sb.append('\ue003');
        sb.append(((Comment) n).getTextChars());
        sb.append('\ue004');
        break;

      case PROCESSING_INSTRUCTION:
        ProcessingInstruction pi = (ProcessingInstruction) n;
        String target = pi.getTarget();
        
        // Remarks are left out so that two changes differing only by remarks are still similar.
        if (! "xxe-remark".equals(target)) //NOI18N
        {
          sb.append('\ue005');
          sb.append(target);
          sb.append(' ');
          sb.append(pi.getTextChars());
          sb.append('\ue006');
        }
        break;

      case ELEMENT:
        // The limit is checked only before descending into a child element, so text nodes can
        // still push past it; once reached, the recursion stops and the partial text is kept.
        if (sb.length() >= MAX_CONTENT_CHANGE_HASH_LENGTH ||
            getHashedText((Element) n, sb) == false)
        {
          // Failed.
          return false;
        }
        break;
        
      default:
        break;
      }
    }

    // OK
    return true;
  }

  // Length past which child elements are no longer added to the hashed text.
  private static final int MAX_CONTENT_CHANGE_HASH_LENGTH = 2048;
  
  // --- Accepting/Rejecting DUPLICATES ---

  private static Element[] getSimilarChangeElements(Element chngElem)
  {
    // Stays null when nothing matches, and the caller uses null to skip the menu.
    ArrayList<Element> a = null;
    
    // A missing hash reads as 0, which matches no change kind, so such an element has no similar
    // changes.
    int ch = chngElem.getIntAttribute(HASH_ATTR_NAME, 0);
    if (ch != 0)
    {
      Element parent = chngElem.getParentElement();
      
      for (Node sibling=parent.getFirstChild(); sibling!=null; 
           sibling=sibling.getNextSibling())
      {
        if (sibling != chngElem && sibling.getType() == Node.Type.ELEMENT)
        {
          Element sibElem = (Element) sibling;
          int sibling_ch = sibElem.getIntAttribute(HASH_ATTR_NAME, 0);
          
          // An equal hash only filters; isSimilarChangeElement then compares the parts exactly,
          // since different strings can share a hash code.
          if (ch == sibling_ch && 
              isSimilarChangeElement(chngElem, sibElem, ch & 15))
          {
            if (a == null)
            {
              a = new ArrayList<Element>();
            }
            
            a.add(sibElem);
          }
        }
      }
    }
    
    Element[] sce = null;
    
    // An array is built only when at least one match was found.
    if (a != null)
    {
      sce = new Element[a.size()];
      a.toArray(sce);
    }
    
    return sce;
  }
  
  /**
   * Decides similarity by kind: attribute changes need the same attribute and element names and
   * equal values, text changes need equal texts, and added or deleted text or content also needs
   * the same element name.
   */
  private static boolean isSimilarChangeElement(
    Element ce1, Element ce2, int ch)
  {
    Element[] ce = new Element[2];
    
    // Values are read out of the shared array before the second call overwrites it.
    getChange(ce1, ce);
    Element oriCe1 = ce[0];
    Element revCe1 = ce[1];
    
    getChange(ce2, ce);
    Element oriCe2 = ce[0];
    Element revCe2 = ce[1];
    
    MarkedChange mc1 = (MarkedChange) ce1.getProperty(MARKED_CHANGE_PROP);
    MarkedChange mc2 = (MarkedChange) ce2.getProperty(MARKED_CHANGE_PROP);

    switch (ch)
    {
    case HASH_ATTR_CHANGED:
    case HASH_ATTR_DELETED:
    case HASH_ATTR_ADDED:
      {
        MarkedAttributeChange mac1 = (MarkedAttributeChange) mc1;
        MarkedAttributeChange mac2 = (MarkedAttributeChange) mc2;

        // Names are compared by identity, so the two changes must refer to the same Name instance.
        return
          (mac1.attributeName == mac2.attributeName &&
              mac1.originalElement.getName() == mac2.originalElement.getName() &&
              sameText(oriCe1, oriCe2) &&
              sameText(revCe1, revCe2));
      }
      
    // Changed text is compared on its texts alone, with no element name check, and falls to the
    // sameText return below.
    case HASH_TEXT_CHANGED:
      break;
      
    case HASH_TEXT_DELETED:
    case HASH_TEXT_ADDED:
      if (mc1.originalElement.getName() != mc2.originalElement.getName())
      {
        return false;
      }
      break;
      
    // After the name check these cases fall through to the structural comparison used for changed
    // content.
    case HASH_CONTENT_DELETED:
    case HASH_CONTENT_ADDED:
      if (mc1.originalElement.getName() != mc2.originalElement.getName())
      {
        return false;
      }
      // Fall through.

    case HASH_CONTENT_CHANGED:
      return
      (sameContent(oriCe1, oriCe2) &&
          sameContent(revCe1, revCe2));

    default:
      return false;
    }
    
    // HASH_TEXT_CHANGED||HASH_TEXT_DELETED||HASH_TEXT_ADDED

    return 
      (sameText(oriCe1, oriCe2) &&
          sameText(revCe1, revCe2));
  }
  
  /**
   * Two missing parts match, one missing part never matches, and two present parts match when
   * their texts are equal.
   */
  private static boolean sameText(Element e, Element f)
  {
    if (e != null && f != null)
    {
      return ObjectUtil.equals(e.getText(), f.getText());
    }
    
    return (e == null && f == null);
  }
  
  /**
   * Same null rule as sameText, with NodeUtil.sameElement comparing the two content copies.
   */
  private static boolean sameContent(Element e, Element f)
  {
    if (e != null && f != null)
    {
      return NodeUtil.sameElement(e, f);
    }
    
    return (e == null && f == null);
  }
}
