package com.obdelio.xmleditapp.dialog;

import com.obdelio.xmledit.util.Preferences;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
   A generic editor of user preferences. A typical use:

  <blockquote><pre>
  PreferencesEditor editor = new PreferencesEditor();
  PreferencesSheet sheet;

  // Create a new PreferencesSheet (a subclass of) and add it to the editor.
  sheet = new MyPreferencesSheet1();
  editor.addSheet(sheet, null);

  // Add sub-sheets.
  sheet = new MyPreferencesSheet2();
  editor.addSheet(sheet, "Sheet1");

  sheet = new MyPreferencesSheet3();
  editor.addSheet(sheet, "Sheet1");
  </pre></blockquote>

  Then, when you need to edit the preferences:

  <blockquote><pre>
  // Prepare to be notified when the user "commits" the preferences.
  editor.addPreferencesChangeListener(new PreferencesChangeListener() {
      public void preferencesChange(PreferencesChangeEvent e) {
          // Actual preferences modification: only if relevant.
	  Preferences editedPreferences = e.getEditedPreferences();

          PreferencesChangeEvent.Change[] changes = e.getChanges();
	  for (int i = 0; i < changes.length; ++i) {
              // Use changes[i].sheetName and changes[i].changedPreferences.
              ...
          }
      }
  });

  // Edit.
  Preferences preferences = ...;
  editor.edit(preferences);
  </pre></blockquote>
*/
public class PreferencesEditor extends JPanel implements TreeSelectionListener {
    // The edited preferences.
    private Preferences preferences;

    // Maps sheet names to PreferencesSheets.
    private HashMap nameToSheet;

    // True when sheets were added since the tree was last expanded.
    private boolean sheetsAdded;

    private JTree sheetTree;
    private JLabel sheetTitle;
    private JScrollPane sheetScroller;

    /**
     * True only around setSelectionPath in select, so the valueChanged call that it triggers does
     * not re-enter select.
     */
    private boolean selectingSheet;
    private PreferencesSheet selectedSheet;

    /**
       Instantiates an empty PreferencesEditor.
       Use addSheet to add sheets.
    */
    public PreferencesEditor() {
	super();

	preferences = null;

	selectingSheet = false;
	selectedSheet = null;

        setLayout(new BorderLayout(5, 5));

        nameToSheet = new HashMap();
	sheetsAdded = false;

	DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();

	sheetTree = new JTree(treeRoot);
        sheetTree.setEditable(false);
        sheetTree.setRootVisible(false);
        sheetTree.setShowsRootHandles(true);
        // Double click toggles expansion, so a single click only selects a sheet.
        sheetTree.setToggleClickCount(2);
	sheetTree.getSelectionModel().setSelectionMode(
	    TreeSelectionModel.SINGLE_TREE_SELECTION);
        sheetTree.addTreeSelectionListener(this);

	DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
        cellRenderer.setLeafIcon(null);
        cellRenderer.setOpenIcon(null);
        cellRenderer.setClosedIcon(null);
        sheetTree.setCellRenderer(cellRenderer);

	JScrollPane treeScroller = new JScrollPane(sheetTree);
	add(treeScroller, BorderLayout.WEST);

	JPanel panePanel = new JPanel(new BorderLayout(5, 5));
	add(panePanel, BorderLayout.CENTER);

	sheetTitle = new JLabel();
	sheetTitle.setHorizontalAlignment(SwingConstants.LEFT);
	{
	    // Bold and larger than the default label font.
	    Font font = sheetTitle.getFont();
	    font = new Font(font.getFamily(), Font.BOLD, font.getSize()+4);
	    sheetTitle.setFont(font);
	}
	{
	    Color color = getBackground();

	    // Compute darker color.
	    float[] hsb = Color.RGBtoHSB(
		color.getRed(), color.getGreen(), color.getBlue(), null);
	    // Scales brightness by 0.9 to shade the title bar; for example, a brightness of 0.8
	    // becomes 0.72, with hue and saturation unchanged.
	    hsb[2] *= 0.9F;

	    sheetTitle.setOpaque(true);
	    sheetTitle.setBackground(Color.getHSBColor(hsb[0], hsb[1], hsb[2]));
	}
	{
	    CompoundBorder border = new CompoundBorder(
		new EtchedBorder(EtchedBorder.LOWERED),
		new EmptyBorder(5, 5, 5, 5));
	    sheetTitle.setBorder(border);
	}
	panePanel.add(sheetTitle, BorderLayout.NORTH);

	sheetScroller = new JScrollPane();
	panePanel.add(sheetScroller, BorderLayout.CENTER);
	{
	    // Will be replaced by the panes of individual preferences sheets.
	    JViewport viewport = sheetScroller.getViewport();
	    viewport.setBackground(panePanel.getBackground());
	}
    }

    public void valueChanged(TreeSelectionEvent e) {
	// Selection made by select itself is ignored here; only selection changes from outside select
	// reach it.
	if (!selectingSheet) {
	    select(e.getPath());
	}
    }

    /**
       Adds a sheet to this PreferencesEditor. The name of a sheet
       must be unique.

       @param sheet the sheet to be added.
       @param parentSheetName the name of a sheet which must already be added
       to this PreferencesEditor. May also be null and the new sheet is added
       as a top-level one.
       @return true if sheet was added.
       @see PreferencesSheet#getName
    */
    public boolean addSheet(PreferencesSheet sheet, String parentSheetName) {
        String sheetName = sheet.getName();
	// Duplicate names are rejected before any state changes, so the map and the tree stay in step.
	if (nameToSheet.containsKey(sheetName)) {
	    return false;
	}

        nameToSheet.put(sheetName, sheet);

	// Enforce this.
	sheet.editor = this;

	// Add this sheet to the tree.

	DefaultMutableTreeNode parentTreeNode = null;

	DefaultMutableTreeNode treeRoot =
	    (DefaultMutableTreeNode) sheetTree.getModel().getRoot();

	if (parentSheetName != null) {
	    // Breadth-first search over the tree. The root carries no sheet, hence the null check
	    // below.
	    Enumeration e = treeRoot.breadthFirstEnumeration();

	    // Not the most efficient approach.
	    while (e.hasMoreElements()) {
		DefaultMutableTreeNode node =
		    (DefaultMutableTreeNode) e.nextElement();

		PreferencesSheet nodeSheet = (PreferencesSheet) node.getUserObject();
		if (nodeSheet != null &&
		    parentSheetName.equals(nodeSheet.getName())) {
		    parentTreeNode = node;
		    break;
		}
	    }
	}

	// An unknown parent name, like null, adds the sheet at top level instead of failing.
	if (parentTreeNode == null) {
	    parentTreeNode = treeRoot;
	}

        DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode(sheet);
	parentTreeNode.add(treeNode);

	// Expanding the tree is deferred to the next getPreferredSize call.
	sheetsAdded = true;

	return true;
    }

    // Expands the whole tree once after sheets were added.
    public Dimension getPreferredSize() {
	// Expanding here, before layout, lets a dialog's pack see the fully opened tree. The flag
	// limits this to once per batch of additions.
	if (sheetsAdded) {
	    sheetsAdded = false;

	    DefaultMutableTreeNode treeRoot =
		(DefaultMutableTreeNode) sheetTree.getModel().getRoot();
	    Enumeration e = treeRoot.depthFirstEnumeration();

	    while (e.hasMoreElements()) {
		DefaultMutableTreeNode node =
		    (DefaultMutableTreeNode) e.nextElement();

		sheetTree.expandPath(new TreePath(node.getPath()));
	    }

	    // Pins the tree's preferred size to its fully expanded size, so later collapsing or
	    // expanding does not resize the west column.
	    Dimension size = sheetTree.getPreferredSize();
	    sheetTree.setPreferredSize(size);
	}

	return super.getPreferredSize();
    }

    /**
       Tests whether a sheet with the given name has been added.
    */
    public boolean containsSheet(String sheetName) {
	return nameToSheet.containsKey(sheetName);
    }

    /**
       Finds a sheet by name. The name of a sheet is specified when sheet
       is added to this PreferencesEditor (cf addSheet) or passed to
       the constructor PreferencesSheet(String name, String label).
       Returns null if a sheet with the given name has not been added.
    */
    public PreferencesSheet getSheet(String sheetName) {
	return (PreferencesSheet) nameToSheet.get(sheetName);
    }

    /**
       Returns all sheets added to this PreferencesEditor. Not the
       most efficient solution!
    */
    public PreferencesSheet[] getSheets() {
	PreferencesSheet[] array = new PreferencesSheet[nameToSheet.size()];
	// The order follows the HashMap, not the tree.
	nameToSheet.values().toArray(array);
	return array;
    }

    /**
       Selects the given PreferencesSheet in the tree of
       PreferencesSheets. The given PreferencesSheet should have
       been added to this PreferencesEditor.
    */
    public void setSelectedSheet(PreferencesSheet sheet) {
	// Not the most efficient approach.

	TreePath path = null;

	DefaultMutableTreeNode treeRoot =
	    (DefaultMutableTreeNode) sheetTree.getModel().getRoot();
	Enumeration e = treeRoot.breadthFirstEnumeration();
	while (e.hasMoreElements()) {
	    DefaultMutableTreeNode node =
		(DefaultMutableTreeNode) e.nextElement();

	    PreferencesSheet nodeSheet = (PreferencesSheet) node.getUserObject();
	    // Sheets are matched by identity. A sheet not added here leaves path null, and the call
	    // does nothing.
	    if (nodeSheet == sheet) {
		path = new TreePath(node.getPath());
		break;
	    }
	}

	if (path != null) {
	    select(path);
	}
    }

    private void select(TreePath path) {
	DefaultMutableTreeNode treeNode =
	    (DefaultMutableTreeNode) path.getLastPathComponent();
	PreferencesSheet sheet = (PreferencesSheet) treeNode.getUserObject();

	PreferencesSheetPane sheetPane;

	// Creating a pane may be slow, so a wait cursor is shown. The finally block restores the
	// cursor even if createPane throws.
	if (sheet.pane == null) {
	    Cursor currCursor = getCursor();
	    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    try {
		sheetPane = sheet.getPane();
	    } finally {
		setCursor(currCursor);
	    }
	} else {
	    sheetPane = sheet.pane;
	}

	// See commit()
	if (preferences != null && !sheet.filled) {
	    // Fill sheet with the current value of preferences.
	    sheet.filled = true;
	    // The sheet is marked filled before filling, so each sheet is filled at most once per edit
	    // call. Only filled sheets are validated by commit.
	    sheet.fillPane(preferences);
	}

	selectedSheet = sheet;

	selectingSheet = true;
	// This fires valueChanged, which the selectingSheet flag turns into a no-op.
	sheetTree.setSelectionPath(path);
	selectingSheet = false;

	sheetTree.scrollPathToVisible(path);

        String title = sheet.getLabel();
        sheetTitle.setText(title);

	JViewport viewport = sheetScroller.getViewport();
	viewport.setView(sheetPane);
	// Show the top-left corner of the new pane.
	viewport.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }

    /**
       Returns the currently selected PreferencesSheet.
    */
    public PreferencesSheet getSelectedSheet() {
	return selectedSheet;
    }

    /**
       Adds a listener to the list of listeners that would be notified when
       the "commit" operation (which happens when the user clicks "OK"
       on PreferencesEditorDialog) succeeds.

       @param l the preferences change listener to be added.
    */
    public void addPreferencesChangeListener(PreferencesChangeListener l) {
	// Listeners are keyed by the PreferencesChangeListener class, which is looked up once and then
	// cached in preferencesChangeListenerClass.
	listenerList.add(preferencesChangeListenerClass != null ? preferencesChangeListenerClass : (preferencesChangeListenerClass = classForName("com.obdelio.xmleditapp.dialog.PreferencesChangeListener")), l);
    }

    /**
       Removes an preferences change listener.

       @param l the preferences change listener to be removed.
    */
    public void removePreferencesChangeListener(PreferencesChangeListener l) {
	listenerList.remove(preferencesChangeListenerClass != null ? preferencesChangeListenerClass : (preferencesChangeListenerClass = classForName("com.obdelio.xmleditapp.dialog.PreferencesChangeListener")), l);
    }

    /**
       Edits the given user preferences.
    */
    public void edit(Preferences preferences) {
	// With no sheets the call returns without storing preferences; the root would also have no
	// first child to select.
	if (nameToSheet.size() == 0) {
	    return;
	}

	this.preferences = preferences;

	// See select()
	Iterator iter = nameToSheet.values().iterator();
	while (iter.hasNext()) {
	    PreferencesSheet sheet = (PreferencesSheet) iter.next();
	    // Clearing filled makes each sheet load the new preferences the next time it is shown.
	    sheet.filled = false;
	}

	// Keep the previously selected sheet, else select the first one.
	if (selectedSheet == null) {
	    DefaultMutableTreeNode treeRoot =
		(DefaultMutableTreeNode) sheetTree.getModel().getRoot();
	    // nameToSheet is non-empty here, so the root has at least one child.
	    DefaultMutableTreeNode firstChild =
		(DefaultMutableTreeNode) treeRoot.getFirstChild();
	    selectedSheet = (PreferencesSheet) firstChild.getUserObject();
	}
	// Selecting also fills the chosen sheet, since its filled flag was just cleared.
	setSelectedSheet(selectedSheet);
    }

    /**
       "Commits" all the changes made to all PreferencesSheet and notifies
       the PreferencesChangeListener's.
    */
    public boolean commit() {
	// Search for a PreferenceSheet whose preferences may have changed.

	PreferencesChangeEvent e = new PreferencesChangeEvent(
	    this, this.preferences);

	boolean modified = false;
	boolean allValids = true;

	DefaultMutableTreeNode treeRoot =
	    (DefaultMutableTreeNode) sheetTree.getModel().getRoot();
	// Depth-first order visits children before their parents. The root, which has no sheet, comes
	// last.
	Enumeration dfe = treeRoot.depthFirstEnumeration();
	while (dfe.hasMoreElements()) {
	    DefaultMutableTreeNode node = (DefaultMutableTreeNode) dfe.nextElement();
	    PreferencesSheet sheet = (PreferencesSheet) node.getUserObject();

	    // Sheets not shown since the last edit call are skipped: their panes were never filled, so
	    // they hold no user input.
	    if (sheet != null && sheet.filled) {
		// Sheet was visited => its preferences may have changed.

		Preferences temp = new Preferences();

		if (!sheet.validatePane(temp)) {
		    allValids = false;
		    // The first failing sheet stops the walk. No listener is notified and false is
		    // returned, so changes from sheets already checked are dropped too.
		    break;
		}

		// Only keys whose values differ remain in temp. A sheet with no differing key adds no
		// change.
		if (checkChanges(preferences, temp)) {
		    modified = true;
		    e.addChange(sheet.getName(), temp);
		}
	    }
	}

	// Listeners fire only when every visited sheet validated and at least one value differs.
	if (allValids && modified) {
	    // Tell the interested parties.
	    firePreferencesChange(e);
	}

	return allValids;
    }

    // temp := temp - subset(preferences)
    // return (temp is not empty?)
    private static final boolean checkChanges(
	Preferences preferences, Preferences temp)
    {
	boolean changed = false;

	// getAll is read as alternating key and value entries, e.g. {"a","1","b","2"}.
	String[] tempChildren = temp.getAll();
	for (int i = 0; i < tempChildren.length; i += 2) {
	    String tempKey = tempChildren[i];
	    String tempValue = tempChildren[i + 1];
	    // A key absent from preferences gives null, which never equals tempValue, so new keys
	    // count as changes.
	    String value = preferences.getString(tempKey, null);

	    if (!tempValue.equals(value)) {
		changed = true;
	    } else {
		// No change.
		temp.remove(tempKey);
	    }
	}

	return changed;
    }

    // PreferencesChangeListener

    private void firePreferencesChange(PreferencesChangeEvent e) {
	Object[] listeners = listenerList.getListenerList();

	// listenerList holds class/listener pairs, so the loop steps by 2 from the last pair.
	// Listeners added last are notified first.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == (preferencesChangeListenerClass != null ? preferencesChangeListenerClass : (preferencesChangeListenerClass = classForName("com.obdelio.xmleditapp.dialog.PreferencesChangeListener")))) {
		((PreferencesChangeListener) listeners[i+1]).preferencesChange(e);
	    }
	}
    }

    /**
     * Set on first use by the listener methods.
     */
    static Class preferencesChangeListenerClass;

    static Class classForName(String name) {
	Class clazz;

	try {
	    clazz = Class.forName(name);
	} catch(ClassNotFoundException exception) {
	    // A missing class becomes an error, so callers need not handle a checked exception.
	    throw new NoClassDefFoundError(exception.getMessage());
	}

	return clazz;
    }
}
