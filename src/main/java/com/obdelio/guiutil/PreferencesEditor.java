/*
 * Shows a tree of preference sheets on the left and, on the right, the selected sheet's pane under
 * a title bar. addSheet registers sheets under unique names, nesting each one beneath an already
 * added parent. edit binds a Preferences object, marks every sheet as unfilled and selects a
 * sheet. select builds a pane lazily and fills it at most once per edit. commit validates each
 * filled sheet into fresh Preferences and keeps only the changed keys. If all sheets are valid and
 * something changed, it fires one event to the registered listeners.
 */
package com.obdelio.guiutil;

import com.obdelio.util.Preferences;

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
 * @exclude
 */
public class PreferencesEditor extends JPanel
                               implements TreeSelectionListener {

    /**
     * Sheet names are unique keys, and addSheet rejects a duplicate name.
     */
    private HashMap<String, PreferencesSheet> nameToSheet;
    /**
     * Set by addSheet so that the next getPreferredSize expands the tree once and fixes its size.
     */
    private boolean setTreeSize;

    private JTree sheetTree;
    private JLabel sheetTitle;
    private JScrollPane sheetScroller;

    /**
     * Bound by edit. While it is null, select shows panes without filling them.
     */
    private Preferences preferences = null;
    /**
     * Keeps valueChanged from re-entering select when select itself changes the tree selection.
     */
    private boolean selectingSheet = false;
    /**
     * Persists across edit calls, so reopening the editor returns to the last sheet shown.
     */
    private PreferencesSheet selectedSheet = null;

    public PreferencesEditor() {
        super();

        setLayout(new BorderLayout(5, 5));

        nameToSheet = new HashMap<String, PreferencesSheet>();
        setTreeSize = false;

        DefaultMutableTreeNode root;

        root = new DefaultMutableTreeNode();
        sheetTree = new JTree(root);
        sheetTree.setEditable(false);
        // The hidden root holds a null user object, so code that walks the whole tree must skip
        // it.
        sheetTree.setRootVisible(false);
        sheetTree.setShowsRootHandles(true);
        sheetTree.setToggleClickCount(2);
        sheetTree.getSelectionModel().setSelectionMode
            (TreeSelectionModel.SINGLE_TREE_SELECTION);
        sheetTree.addTreeSelectionListener(this);

        DefaultTreeCellRenderer cellRenderer = new DefaultTreeCellRenderer();
        // The leaf, open and closed icons are cleared so that only sheet labels are shown.
        cellRenderer.setLeafIcon(null);
        cellRenderer.setOpenIcon(null);
        cellRenderer.setClosedIcon(null);
        sheetTree.setCellRenderer(cellRenderer);

        add(new JScrollPane(sheetTree), BorderLayout.WEST);

        JPanel right = new JPanel(new BorderLayout(5, 5));
        add(right, BorderLayout.CENTER);

        sheetTitle = new JLabel();
        sheetTitle.setHorizontalAlignment(SwingConstants.LEFT);

        Font fnt = sheetTitle.getFont();
        sheetTitle.setFont(new Font(fnt.getFamily(),
                                    Font.BOLD, fnt.getSize() + 4));

        Color c = getBackground();

        sheetTitle.setOpaque(true);
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        // The title background is the panel background at 90% of its brightness.
        sheetTitle.setBackground(Color.getHSBColor(hsb[0], hsb[1], 0.9F*hsb[2]));

        sheetTitle.setBorder(new CompoundBorder
                             (new EtchedBorder(EtchedBorder.LOWERED),
                              new EmptyBorder(5, 5, 5, 5)));
        right.add(sheetTitle, BorderLayout.NORTH);

        sheetScroller = new JScrollPane();
        right.add(sheetScroller, BorderLayout.CENTER);
        sheetScroller.getViewport().setBackground(right.getBackground());
    }

    public void valueChanged(TreeSelectionEvent e) {
        if (!selectingSheet) {
            // User clicks go through select so that the pane is built, filled and shown.
            select(e.getPath());
        }
    }

    public boolean addSheet(PreferencesSheet sheet, String parentName) {
        String name = sheet.getName();

        if (nameToSheet.containsKey(name)) {
            return false;
        }

        nameToSheet.put(name, sheet);
        // Gives the sheet a back reference to this editor.
        sheet.editor = this;

        // Search tree for parent node.

        DefaultMutableTreeNode parent = null;
        DefaultMutableTreeNode root;

        root = (DefaultMutableTreeNode) sheetTree.getModel().getRoot();

        if (parentName != null) {
            // Breadth-first search, so the first sheet with a matching name is the parent. An
            // unknown or null parent name puts the sheet at the top level.
            for (Enumeration e = root.breadthFirstEnumeration();
                 e.hasMoreElements();) {
                DefaultMutableTreeNode node;

                node = (DefaultMutableTreeNode) e.nextElement();
                PreferencesSheet sh;

                sh = (PreferencesSheet) node.getUserObject();

                if (sh != null &&
                    parentName.equals(sh.getName())) {
                    parent = node;
                    break;
                }
            }
        }

        // No parent? Add the sheet at the top level.

        if (parent == null) {
            parent = root;
        }

        parent.add(new DefaultMutableTreeNode(sheet));

        // Tree expansion is deferred to the next getPreferredSize, so a batch of additions is laid
        // out only once.
        setTreeSize = true;

        return true;
    }

    public Dimension getPreferredSize() {
        if (setTreeSize) {
            setTreeSize = false;

            // Force expansion of all nodes.

            for (Enumeration e =
                     ((DefaultMutableTreeNode) sheetTree.getModel().getRoot()).depthFirstEnumeration();
                 e.hasMoreElements();) {
                DefaultMutableTreeNode node;

                node = (DefaultMutableTreeNode) e.nextElement();

                // Every node is expanded so that the size fixed below covers all sheets.
                sheetTree.expandPath(new TreePath(node.getPath()));
            }

            // Fixing the preferred size at its fully expanded extent keeps the left column from
            // shrinking when nodes are later collapsed.
            sheetTree.setPreferredSize(sheetTree.getPreferredSize());
        }

        return super.getPreferredSize();
    }

    public boolean containsSheet(String name) {
        return nameToSheet.containsKey(name);
    }

    public PreferencesSheet getSheet(String name) {
        return nameToSheet.get(name);
    }

    public PreferencesSheet[] getSheets() {
        // The order follows the map's values, not the tree.
        PreferencesSheet[] a = new PreferencesSheet[nameToSheet.size()];
        nameToSheet.values().toArray(a);
        return a;
    }

    public void setSelectedSheet(PreferencesSheet sheet) {
        // Search tree for this sheet.

        TreePath path = null;

        for (Enumeration e =
                 ((DefaultMutableTreeNode) sheetTree.getModel().getRoot()).breadthFirstEnumeration();
             e.hasMoreElements();) {
            DefaultMutableTreeNode node;

            node = (DefaultMutableTreeNode) e.nextElement();

            PreferencesSheet sh;

            sh = (PreferencesSheet) node.getUserObject();

            // Matching is by identity. A sheet that is not in the tree leaves the selection
            // unchanged.
            if (sh == sheet) {
                path = new TreePath(node.getPath());
                break;
            }
        }

        if (path != null) {
            select(path);
        }
    }

    private void select(TreePath path) {
        DefaultMutableTreeNode node =
            (DefaultMutableTreeNode) path.getLastPathComponent();
        PreferencesSheet sheet = (PreferencesSheet) node.getUserObject();

        PreferencesSheetPane pane;

        // The pane is built on first selection under a wait cursor. The finally block restores the
        // cursor even if getPane throws.
        if (sheet.pane == null) {
            Cursor oldCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            try {
                pane = sheet.getPane();
            } finally {
                setCursor(oldCursor);
            }
        } else {
            pane = sheet.pane;
        }

        // The flag is set before fillPane, so each sheet is filled from the bound preferences at
        // most once per edit.
        if (preferences != null && !sheet.filled) {
            sheet.filled = true;
            sheet.fillPane(preferences);
        }

        selectedSheet = sheet;

        selectingSheet = true;
        // selectingSheet is true around this call, so the resulting selection event is ignored.
        sheetTree.setSelectionPath(path);
        selectingSheet = false;

        sheetTree.scrollPathToVisible(path);

        sheetTitle.setText(sheet.getLabel());

        JViewport viewport = sheetScroller.getViewport();
        viewport.setView(pane);
        // Scrolls the new view to its top-left corner.
        viewport.scrollRectToVisible(new Rectangle(0, 0, 1, 1));
    }

    public PreferencesSheet getSelectedSheet() {
        return selectedSheet;
    }

    public void addPreferencesChangeListener(PreferencesChangeListener lsnr) {
        // listenerList is inherited from JComponent and holds class and listener pairs.
        listenerList.add(PreferencesChangeListener.class, lsnr);
    }

    public void removePreferencesChangeListener(PreferencesChangeListener lsnr) {
        listenerList.remove(PreferencesChangeListener.class, lsnr);
    }

    public void edit(Preferences prefs) {
        // With no sheets, the method returns without binding the preferences.
        if (nameToSheet.size() == 0) {
            return;
        }

        preferences = prefs;

        // Forget about eventual previous uses of this editor.

        for (Iterator it = nameToSheet.values().iterator();
             it.hasNext();) {
            // Clearing the flags makes each sheet refill from the new preferences when it is next
            // selected.
            PreferencesSheet sheet = (PreferencesSheet) it.next();
            sheet.filled = false;
        }

        // Select our lucky guy.

        if (selectedSheet == null) {
            // When nothing was selected before, the first top-level sheet is chosen.
            selectedSheet =
                (PreferencesSheet) ((DefaultMutableTreeNode)
                                    ((DefaultMutableTreeNode)
                                     sheetTree.getModel().getRoot()).getFirstChild()).getUserObject();
        }

        setSelectedSheet(selectedSheet);
    }

    public boolean commit() {
        PreferencesChangeEvent pce = new PreferencesChangeEvent(this, preferences);
        boolean allValid = true;
        boolean hasChanges = false;
        
        for (Enumeration e =
                 ((DefaultMutableTreeNode) sheetTree.getModel().getRoot()).depthFirstEnumeration();
             e.hasMoreElements();) {
            DefaultMutableTreeNode node;

            node = (DefaultMutableTreeNode) e.nextElement();
            PreferencesSheet sheet = (PreferencesSheet) node.getUserObject();

            // Sheets not shown since the last edit contribute nothing. The root's null user object
            // is skipped too.
            if (sheet == null || !sheet.filled) {
                // Skip sheets which have not been filled since the last edit.
                continue;
            }

            Preferences prefs = new Preferences();

            // The first invalid sheet ends the loop, so commit returns false and fires no event,
            // even for sheets already checked.
            if (!sheet.validatePane(prefs)) {
                allValid = false;
                break;
            }

            // checkChanges strips the unchanged keys from prefs, so the event carries only the
            // differences.
            if (checkChanges(preferences, prefs)) {
                hasChanges = true;

                pce.addChange(sheet.getName(), prefs);
            }
        }

        if (allValid && hasChanges) {
            firePreferencesChange(pce);
        }

        return allValid;
    }

    private final static boolean checkChanges(Preferences oldPrefs,
                                              Preferences newPrefs) {
        boolean hasChanges = false;

        // The array alternates key and value, which the loop reads at i and i + 1.
        String[] keyValuePairs = newPrefs.getAll();

        for (int i = 0; i < keyValuePairs.length; i += 2) {
            String key = keyValuePairs[i];

            // A key missing from the old preferences yields null, so any new value for it counts
            // as a change. For example, old a=1 against new a=1, b=2 removes a, keeps b and
            // returns true.
            String s = oldPrefs.getString(key, null);

            if (!keyValuePairs[i + 1].equals(s)) {
                hasChanges = true;
            } else {
                newPrefs.remove(key);
            }
        }

        return hasChanges;
    }

    private void firePreferencesChange(PreferencesChangeEvent e) {
        Object[] listeners = listenerList.getListenerList();

        // Walks the pairs from the end, so the listener added last is notified first.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == PreferencesChangeListener.class) {
                ((PreferencesChangeListener) listeners[i + 1]).preferencesChange(e);
            }
        }
    }
}
