/*
 * Provides a Swing pane that searches the files under one folder of a drive for a query and a
 * file-name glob. The search runs on a background thread, and each run lists at most 20 hits.
 * searchAction checks the two combo fields, records them in shared history, builds a FileSearch
 * and hands it to startSearch. SearchThread walks the candidates and posts each hit to the event
 * thread, which appends it to both the hits list and the JList model so their indices stay
 * aligned. A run cut short keeps its spec so searchNext can resume after the last hit's path,
 * while a finished or failed run clears it. updateForm derives every button state from
 * searchThread, so it runs after each change to that field.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.GlobMatcher;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.xkit.AppBase;
import com.obdelio.xmleditapp.xkit.part.FileSearch.Candidate;
import com.obdelio.xmleditapp.xkit.part.FileSearch.Hit;
import com.obdelio.xmleditapp.xkit.part.FileSearch.Query;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.EditDocumentService;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.Border;

/**
 * Besides being the AppPane, the class is the ActionListener for every button, combo editor, popup
 * item and the Enter key, and the MouseListener of the hit list; actionPerformed tells the
 * commands apart by name.
 */
final class SearchFilesPane extends JPanel implements AppPane,
    ActionListener, MouseListener
{
    /**
     * Drive obtained in the constructor and released in destroyApp, which then sets it to null; a
     * null drive marks the pane as destroyed.
     */
    private Drive drive;
    /**
     * Folder the search starts from; hit file paths are resolved against it.
     */
    private String currentFolder;
    private String label;

    private JButton clearButton;
    private JButton editQueryButton;
    private JButton helpButton;
    private ProgressIndicator progressIndicator;
    private JButton searchNextButton;
    private JButton searchButton;
    private JComboBox queryCombo;
    private JCheckBox recurseToggle;
    private JComboBox globCombo;
    private JList hitList;

    private Icon searchNextIcon;
    private Icon searchIcon;
    private Icon stopSearchIcon;
    private JPopupMenu popupMenu;

    private App app;
    private String id;

    /**
     * String form of the FileSearch last started, kept while a run stopped early so searchNext can
     * check that nothing changed; null after clear, a complete run or a failed run.
     */
    private String lastSearchSpec;
    /**
     * Hits of the current run, indexed like the hit list model; both are changed only on the event
     * thread.
     */
    private ArrayList<Hit> hits;
    /**
     * Running search, or null when idle.
     */
    private SearchThread searchThread;

    /**
     * Combo histories are static, so each pane created later starts with the entries committed by
     * any pane; commitItem caps them at 20 entries.
     */
    private static String[] queryHistory;
    private static String[] globHistory = {"*.*htm*"};

    /**
     * Shared pane icon, loaded by the first constructor call.
     */
    private static Icon icon;
    private static final String HELP_ID = "searchFilesPane";

    /**
     * Pixel gaps used by HitRenderer: padding around each cell, between icon and path, and before
     * the tag line and the context line.
     */
    private static final int HIT_PADDING = 2;
    private static final int HIT_PATH_GAP = 4;
    /**
     * Character limit applied to the path when measuring the preferred cell width; painting
     * truncates by pixels instead.
     */
    private static final int HIT_PATH_MAX_LENGTH = 30;
    private static final int HIT_TAG_GAP = 2;
    private static final int HIT_HIT_GAP = 2;

    /**
     * Acquires its own drive for the root URI of the given one, which destroyApp releases, while
     * the label is computed from the passed drive and folder.
     */
    public SearchFilesPane(Drive drive, String folder) throws IOException
    {
        this.drive = Drives.get(drive.getRootURI(), null);
        this.currentFolder = folder;
        this.label = folderPathToLabel(drive, folder);

        if (icon == null)
            icon = new ImageIcon(SearchFilesPane.class.getResource("searchAction.png"));

        // hits must exist before updateForm, which reads its size.
        hits = new ArrayList<Hit>();
        initForm();
        updateForm();
    }

    /**
     * Gives the root URI for the root folder, otherwise the last path segment; a name over 20
     * characters keeps its first 10 and last 9 around an ellipsis, so 25 characters become 20.
     */
    public static String folderPathToLabel(Drive drive, String folder)
    {
        String label;

        if ("/".equals(folder)) {
            label = drive.getRootURI().toString();
        } else {
            label = PathUtil.getName(folder);
        }

        // Shorten long labels.
        int len = label.length();
        if (len > 20) {
            StringBuilder buf = new StringBuilder();
            buf.append(label.substring(0, 10));
            buf.append('\u2026');
            buf.append(label.substring(len - 9));
            label = buf.toString();
        }

        return label;
    }
    
    /**
     * Lays out a seven-column toolbar row, then the query combo, the filter panel and the scrolled
     * hit list, each spanning all seven columns.
     */
    private void initForm()
    {
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 2;
        c.insets.left = 2;

        // Labels use the default font two points smaller, but never below 10 points.
        JLabel l = new JLabel(Msg.msg("SFP.find"));
        Font font = l.getFont();
        Font labelFont = new Font(font.getFamily(), font.getStyle(),
            Math.max(10, font.getSize()-2));
        l.setFont(labelFont);
        c.gridx = 0;
        c.gridy = 0;
        add(l, c);

        clearButton = new JButton();
        configureButton(clearButton, "clear");
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);
        c.gridx++;
        c.insets.left = 4;
        add(clearButton, c);

        editQueryButton = new JButton();
        configureButton(editQueryButton, "editQuery");
        editQueryButton.setActionCommand("editQuery");
        editQueryButton.addActionListener(this);
        c.gridx++;
        c.insets.left = 2;
        add(editQueryButton, c);

        helpButton = new JButton();
        configureButton(helpButton, "help");
        DialogUtil.setHelpButton(helpButton, HELP_ID);
        c.gridx++;
        add(helpButton, c);

        progressIndicator = new ProgressIndicator();
        c.gridx++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0f;
        // Only the progress indicator takes the spare width of the toolbar row.
        add(progressIndicator, c);

        searchNextButton = new JButton();
        configureButton(searchNextButton, "searchNext");
        searchNextButton.setActionCommand("searchNext");
        searchNextButton.addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0f;
        add(searchNextButton, c);

        searchButton = new JButton();
        configureButton(searchButton, "search");
        searchButton.setActionCommand("search");
        searchButton.addActionListener(this);
        c.gridx++;
        // The right inset set here carries over to the rows below.
        c.insets.right = 2;
        add(searchButton, c);

        // The default icons are kept so updateForm can restore them after showing the stop icon.
        searchNextIcon = searchNextButton.getIcon();
        searchIcon = searchButton.getIcon();
        stopSearchIcon = new ImageIcon(
            SearchFilesPane.class.getResource("stopSearchAction.png"));


        font = getFont();
        font = new Font(font.getFamily(), Font.PLAIN,
            Math.max(10, font.getSize()-2));
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        addHistory(queryHistory, model);
        queryCombo = new JComboBox(model);
        queryCombo.setFont(font);
        queryCombo.setEditable(true);
        // The field starts empty even when history exists; the entries stay in the drop-down.
        queryCombo.setSelectedItem(null);
        c.gridx = 0;
        c.gridy++;
        // gridwidth, fill and weightx set here carry over to the filter panel and the list.
        c.gridwidth = 7;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0f;
        add(queryCombo, c);

        // Enter in the combo's editor starts a fresh search, the same as the search button.
        JTextField tf = DialogUtil.getTextField(queryCombo);
        tf.setActionCommand("search");
        tf.addActionListener(this);

        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.setBorder(BorderFactory.createTitledBorder((Border) null));
        c.gridy++;
        add(filterPanel, c);

        hitList = new HitList();
        hitList.setFont(font);
        hitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        hitList.setCellRenderer(new HitRenderer());
        hitList.addMouseListener(this);

        // Dragging a hit exports its URL through HitTransferHandler.
        hitList.setDragEnabled(true);
        hitList.setTransferHandler(new HitTransferHandler());

        JScrollPane sp = new JScrollPane(hitList);
        c.gridy++;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0f;
        // Only the list row grows vertically.
        c.weighty = 1.0f;
        add(sp, c);

        // Fresh constraints for the filter panel's own grid.
        c = new GridBagConstraints();
        c.insets.top = 2;
        c.insets.left = 2;
        c.insets.right = 2;
        c.anchor = GridBagConstraints.WEST;

        JCheckBox toggle = new JCheckBox(Msg.msg("SFP.searchSubFolders"));
        Font font2 = toggle.getFont();
        font2 = new Font(font2.getFamily(), font2.getStyle(),
            Math.max(10, font2.getSize()-2));
        toggle.setFont(font2);
        // Sub-folders are searched by default.
        toggle.setSelected(true);
        this.recurseToggle = toggle;
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        filterPanel.add(toggle, c);

        l = new JLabel(Msg.msg("SFP.fileName"));
        l.setFont(labelFont);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        c.insets.bottom = 2;
        filterPanel.add(l, c);

        model = new DefaultComboBoxModel();
        addHistory(globHistory, model);
        globCombo = new JComboBox(model);
        globCombo.setFont(font);
        globCombo.setEditable(true);
        globCombo.setSelectedItem(null);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0f;
        c.insets.left = 4;
        c.insets.right = 2;
        filterPanel.add(globCombo, c);

        tf = DialogUtil.getTextField(globCombo);
        tf.setActionCommand("search");
        tf.addActionListener(this);

        registerKeyBoardActions();
    }

    // ---

    private void configureButton(AbstractButton b, String action)
    {
        // Each action name needs an icon resource named after it plus Action.png next to this
        // class, and an SFP tooltip message.
        b.setIcon(new ImageIcon(
                      SearchFilesPane.class.getResource(action + "Action.png")));
        b.setToolTipText(Msg.msg("SFP." + action + "ToolTip"));
        DialogUtil.setIconic(b);
    }

    /**
     * Enter on the focused hit list sends the open command, the same as the first popup item.
     */
    private void registerKeyBoardActions()
    {
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        hitList.registerKeyboardAction(this, "open", ks, JComponent.WHEN_FOCUSED);
    }

    /**
     * A null history, as for queries before the first search, adds nothing.
     */
    private void addHistory(String[] history, DefaultComboBoxModel model)
    {
        if (history != null) {
            for (String item : history) {
                model.addElement(item);
            }
        }
    }

    // ---

    private void updateForm()
    {
        // Idle: inputs on, and searchNext on only when a spec is kept and hits exist. Fresh run:
        // the search button shows stop and searchNext is off. Resumed run: searchNext shows stop
        // and search is off.
        final boolean searching = (searchThread != null);

        clearButton.setEnabled(!searching);
        editQueryButton.setEnabled(!searching);
        // Every state change resets the progress display.
        progressIndicator.reset();
        queryCombo.setEnabled(!searching);
        recurseToggle.setEnabled(!searching);
        globCombo.setEnabled(!searching);

        // A run with an afterPath was started by searchNext, so that button becomes its stop
        // control.
        final boolean searchingNext =
            (searching && searchThread.afterPath != null);

        if (searchingNext) {
            searchNextButton.setIcon(stopSearchIcon);
            searchNextButton.setEnabled(true);
        } else {
            searchNextButton.setIcon(searchNextIcon);
            searchNextButton.setEnabled(!searching &&
                                        lastSearchSpec != null &&
                                        hits.size() > 0);
        }

        if (searching && !searchingNext) {
            searchButton.setIcon(stopSearchIcon);
            searchButton.setEnabled(true);
        } else {
            searchButton.setIcon(searchIcon);
            searchButton.setEnabled(!searchingNext);
        }
    }

    // --- AppPane methods

    public Drive getDrive()
    {
        return drive;
    }

    public String getCurrentFolder()
    {
        return currentFolder;        
    }

    public URL getCurrentFolderURL()
    {
        // Also used for the search thread's name and in its error message.
        return PathUtil.toURL(currentFolder, true, drive.getRootURI());
    }

    public void focusPane()
    {
        queryCombo.requestFocus();
    }

    // --- MouseListener methods

    public void mouseClicked(MouseEvent e)
    {
        // Opens the hit under a double-click for editing; the bounds check rejects the -1 that
        // locationToIndex returns for an empty list.
        if (e.getClickCount() == 2) {
            int idx = hitList.locationToIndex(e.getPoint());
            if (!(idx < 0 || idx >= hits.size())) {
                Hit hit = hits.get(idx);
                openHit(hit, false);
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
        // Popup triggers arrive on press on some platforms and on release on others, so both
        // events are checked.
        showPopupMenu(e);
    }

    public void mouseReleased(MouseEvent e)
    {
        showPopupMenu(e);
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    // ---

    private void showPopupMenu(MouseEvent e)
    {
        // Selects the row under the pointer so the popup actions act on it; because
        // locationToIndex returns the nearest row, the items stay disabled only when the list is
        // empty.
        if (e.isPopupTrigger()) {
            Point p = e.getPoint();
            boolean select = false;

            // Select the item under the mouse before displaying the popup.

            int idx = hitList.locationToIndex(p);
            if (!(idx < 0 || idx >= hits.size())) {
                hitList.setSelectedIndex(idx);
                select = true;
            }

            JPopupMenu popup = getPopupMenu();

            // Indices follow the build order in getPopupMenu: 0 open, 1 open read-only, 2 the
            // separator, 3 open folder; reordering the menu must update them.
            JMenuItem item = (JMenuItem) popup.getComponent(0);
            item.setEnabled(select);
            item = (JMenuItem) popup.getComponent(1);
            item.setEnabled(select);
            item = (JMenuItem) popup.getComponent(3);
            item.setEnabled(select);

            popup.show(hitList, p.x, p.y);
        }
    }

    /**
     * Built once on first use and reused for later popups.
     */
    private JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem item = popupMenu.add(Msg.msg("BFP.openAction"));
            item.addActionListener(this);
            item.setActionCommand("open");

            item = popupMenu.add(Msg.msg("BFP.openDocumentReadOnlyAction"));
            item.addActionListener(this);
            item.setActionCommand("openDocumentReadOnly");

            popupMenu.addSeparator();

            item = popupMenu.add(Msg.msg("SFP.openFolderAction"));
            item.addActionListener(this);
            item.setActionCommand("openFolder");
        }

        return popupMenu;
    }

    // ---

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Unknown commands are ignored; searchNext and search act as stop while a run is active.
        String cmd = e.getActionCommand();

        if (cmd.equals("clear")) {
            clearAction();
        } else if (cmd.equals("editQuery")) {
            editQueryAction();
        } else if (cmd.equals("searchNext")) {
            searchAction(true);
        } else if (cmd.equals("search")) {
            searchAction(false);
        } else if (cmd.equals("open")) {
            openAction(false);
        } else if (cmd.equals("openDocumentReadOnly")) {
            openAction(true);
        } else if (cmd.equals("openFolder")) {
            openFolderAction();
        }
    }

    /**
     * Forgets the spec and empties hits and the model together, which disables searchNext; the
     * histories are left as they are.
     */
    private void clearAction()
    {
        queryCombo.setSelectedItem(null);
        globCombo.setSelectedItem(null);

        lastSearchSpec = null;
        hits.clear();

        DefaultListModel model = (DefaultListModel) hitList.getModel();
        model.clear();

        updateForm();
    }

    /**
     * The editor starts from the parsed query or from null; a null result leaves the combo text
     * unchanged, otherwise the edited query's string form replaces it, and no search starts.
     */
    private void editQueryAction()
    {
        // A query with a syntax error is edited from scratch.
        Query query = null;

        String item = getItem(queryCombo);
        if (item != null) {
            try {
                query = Query.parse(item, true);
            } catch (IllegalArgumentException ex) {
                // Ignore.
            }
        }

        QueryEditor editor = new QueryEditor(app.getDialogParent());
        query = editor.edit(query);
        if (query != null) {
            queryCombo.setSelectedItem(query.toString());
        }
    }

    /**
     * Acts as a stop toggle while a run is active. A field that fails to parse shows an error,
     * marks the field and aborts; the query history is committed before the glob is checked, so a
     * bad glob still records the query.
     */
    private void searchAction(boolean next)
    {
        if (searchThread != null) {
            stopSearch();
            return;
        }

        Query query = null;

        String item = getItem(queryCombo);
        // An empty query field leaves query null, as an empty glob field leaves globMatcher null,
        // and FileSearch receives the nulls.
        if (item != null) {
            try {
                query = Query.parse(item, true);
            } catch (IllegalArgumentException ex) {
                badItem(queryCombo,
                        Msg.msg("SFP.syntaxError", item,
                                ThrowableUtil.reason(ex)));
                return;
            }

            queryHistory = commitItem(queryCombo, item);
        }

        GlobMatcher globMatcher = null;

        item = getItem(globCombo);
        if (item != null) {
            try {
                globMatcher = new GlobMatcher(item);
            } catch (PatternSyntaxException ex) {
                badItem(globCombo,
                        Msg.msg("SFP.syntaxError", item,
                                ThrowableUtil.reason(ex)));
                return;
            }

            globHistory = commitItem(globCombo, item);
        }

        boolean recurse = recurseToggle.isSelected();

        Drives.clearCaches();

        FileSearch fileSearch = new FileSearch(drive, currentFolder, recurse,
                                               globMatcher, query,
                                               MIMETypes.getMIMETypes(app));
        // This string is compared with lastSearchSpec to decide whether searchNext may resume.
        final String spec = fileSearch.toString();

        String afterPath = null;

        // Resuming needs the same spec as the previous run; otherwise searchNext starts from the
        // beginning like search. After a 20-hit run, afterPath is the 20th hit's path resolved
        // against currentFolder.
        if (next && spec.equals(lastSearchSpec)) {
            // Resume the search after the last hit.

            int sz = hits.size();
            if (sz > 0) {
                Hit hit = hits.get(sz-1);
                String p = PathUtil.resolve(currentFolder, hit.filePath);
                afterPath = p;
            }
        }

        lastSearchSpec = spec;
        // The list shows one run at a time: a resumed run replaces the previous page instead of
        // appending to it.
        hits.clear();

        DefaultListModel model = (DefaultListModel) hitList.getModel();
        model.clear();

        startSearch(fileSearch, afterPath);
    }

    private static String getItem(JComboBox combo)
    {
        // Reads the editor text rather than the selected item, so typed text counts even before it
        // is committed; blank text becomes null.
        String item = DialogUtil.getTextField(combo).getText().trim();
        if (item.length() == 0) {
            item = null;
        }
        return item;
    }

    private void badItem(JComboBox combo, String message)
    {
        Alert.showError(app.getDialogParent(), message);
        DialogUtil.badField(DialogUtil.getTextField(combo));
    }

    /**
     * Moves item to the front, dropping a duplicate and trimming to 19 others first, so at most 20
     * remain. Example: 25 entries without item lose indices 24 down to 19, then item goes to index
     * 0. Returns the entries, which the caller stores as the static history.
     */
    private static String[] commitItem(JComboBox combo, String item)
    {
        DefaultComboBoxModel m = (DefaultComboBoxModel) combo.getModel();

        m.removeElement(item);
        for (int i = m.getSize()-1; i >= 19; --i) {
            m.removeElementAt(i);
        }

        m.insertElementAt(item, 0);
        m.setSelectedItem(item);

        int sz = m.getSize();
        String[] items = new String[sz];
        for (int i = 0; i < sz; ++i) {
            items[i] = (String) m.getElementAt(i);
        }
        return items;
    }

    private void openAction(boolean readOnly)
    {
        // Nothing happens without a selected row.
        int idx = hitList.getSelectedIndex();
        if (!(idx < 0 || idx >= hits.size())) {
            Hit hit = hits.get(idx);
            openHit(hit, readOnly);
        }
    }

    /**
     * Hit paths are relative to currentFolder and become a URL on the pane's drive. XML text, or
     * any hit with an element path, goes to the edit service with the element fragment, and
     * nothing opens if that service is null; other files go to the helper application found for
     * the URL's extension.
     */
    private void openHit(Hit hit, boolean readOnly)
    {
        String hitPath = PathUtil.resolve(currentFolder, hit.filePath);
        URL hitURL = PathUtil.toURL(hitPath, drive.getRootURI());

        if (MIMETypes.isXMLText(hit.contentType, hit.filePath) ||
            hit.elementPath != null) {
            EditDocumentService s = app.getEditDocumentService();
            if (s != null) {
                hitURL = addFragment(hitURL, hit);
                s.editDocument(hitURL, false, readOnly);
            }
        } else {
            int target = 10;
            Component dialogParent = app.getDialogParent();

            String helperApp =
                HelperApplications.findByURIExtension(hitURL, target,
                                                      dialogParent);
            if (helperApp != null) {
                HelperApplications.doInvokeCommand(helperApp, dialogParent);
            }
        }
    }

    private static URL addFragment(URL base, Hit hit)
    {
        // base is returned unchanged when the element path is null or empty.
        if (hit.elementPath != null && hit.elementPath.length > 0) {
            URL url = base;
            base = URLUtil.setFragment(url, Hit.toFragment(hit.elementPath));
        }
        return base;
    }

    private void openFolderAction()
    {
        // Hands the URL of the folder containing the selected hit to BrowseFilesAction.openFolder,
        // which requires app to be an AppBase.
        int idx = hitList.getSelectedIndex();
        if (!(idx < 0 || idx >= hits.size())) {
            Hit hit = hits.get(idx);
            String hitPath = PathUtil.resolve(currentFolder, hit.filePath);

            String folder = PathUtil.getParent(hitPath);
            // No parent folder.
            if (folder == null) {
                folder = currentFolder;
            }
            URL folderURL = PathUtil.toURL(folder, true, drive.getRootURI());
            
            BrowseFilesAction.openFolder((AppBase) app, folderURL);
        }
    }
    
    // --- AppComponent methods

    @Override
    public void setLabel(String label)
    {
        // Not applicable. The label is fixed.
    }

    @Override
    public String getLabel()
    {
        // Fixed label computed once by the constructor.
        return label;
    }

    @Override
    public void setIcon(Icon icon)
    {
        // Not applicable.
    }

    @Override
    public Icon getIcon()
    {
        return icon;
    }

    @Override
    public void setHelpId(String id)
    {
        // Not applicable.
    }

    @Override
    public String getHelpId()
    {
        return HELP_ID;
    }

    // --- AppPart methods

    @Override
    public void initApp(App app, String id)
    {
        // badItem, openHit, the query editor and the thread's error display all read app from
        // here.
        this.app = app;
        this.id = id;
        app.setHelpId(this, HELP_ID);
    }

    @Override
    public App getApp()
    {
        return app;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public void applyPreferences()
    {
    }

    @Override
    public void flushPreferences()
    {
    }

    @Override
    public void activeEditorChanged()
    {
    }

    @Override
    public void validityStateChanged()
    {
    }

    @Override
    public void namespacePrefixesChanged()
    {
    }

    @Override
    public void saveStateChanged()
    {
    }

    @Override
    public void undoStateChanged()
    {
    }

    @Override
    public void editingContextChanged()
    {
    }

    @Override
    public boolean isEditingContextSensitive()
    {
        return false;
    }

    /**
     * Stops any run before releasing the drive, and nulls the drive so a second call does nothing.
     */
    @Override
    public void destroyApp()
    {
        if (drive != null) {
            stopSearch();
            Drives.release(drive);
            drive = null;
        }
    }

    // ---

    // Lightweight component painting a hit.
    private final class HitRenderer extends Component implements ListCellRenderer
    {
        /**
         * One renderer instance paints every cell: getListCellRendererComponent loads the row's
         * state into these fields and relayout recomputes the preferred size before painting.
         */
        private Hit hit;
        private int cellIndex;

        private boolean cellIsSelected;
        private boolean cellHasFocus;

        private Font textFont;
        private Font tagFont;
        private Font hitFont;

        private Color textColor;
        private Color evenBackgroundColor;
        private Color oddBackgroundColor;

        private Color selectedTextColor;
        private Color selectionBackgroundColor;

        private Color focusBorderColor;

        private Color detailTextColor;
        private Color selectedDetailTextColor;
        
        /**
         * Preferred size from the last relayout, for the hit currently loaded.
         */
        private Dimension layoutSize;

        /**
         * Derives fonts and colors from hitList, so it must be built after the list font is set,
         * as initForm does.
         */
        public HitRenderer()
        {
            // Cf. javax.swing.DefaultListCellRenderer.

            textFont = hitList.getFont();

            String family = textFont.getFamily();
            int size = textFont.getSize();
            // Tags use a monospaced font and the searched text a bold form of the list font, both
            // at the list's size.
            tagFont = new Font("Monospaced", Font.PLAIN, size);
            hitFont = new Font(family, Font.BOLD, size);

            textColor = hitList.getForeground();
            evenBackgroundColor = hitList.getBackground();
            // Odd rows cap the blue channel at 224: a white background of 255,255,255 becomes
            // 255,255,224.
            oddBackgroundColor = new Color(evenBackgroundColor.getRed(),
                evenBackgroundColor.getGreen(),
                Math.min(224, evenBackgroundColor.getBlue()));

            selectedTextColor = hitList.getSelectionForeground();
            selectionBackgroundColor = hitList.getSelectionBackground();

            // Darker selection color.
            focusBorderColor = AWTUtil.changeBrightness(
                selectionBackgroundColor, -0.2f);

            // Grayscale and darker.
            detailTextColor = AWTUtil.convertToGray(evenBackgroundColor,
                                                    -0.5f);
            selectedDetailTextColor = AWTUtil.convertToGray(
                selectionBackgroundColor, -0.5f);

            // A placeholder hit gives relayout something to measure before the first cell.
            hit = new Hit("???", null, null);
            relayout();
        }

        @Override
        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus)
        {
            // Values that are not a Hit are drawn as the placeholder.
            if (value instanceof Hit) {
                this.hit = (Hit) value;
            } else {
                hit = new Hit("???", null, null);
            }

            cellIndex = index;
            this.cellIsSelected = isSelected;
            this.cellHasFocus = cellHasFocus;
            relayout();
            return this;
        }

        /**
         * Width comes only from the first line, icon plus path cut to 30 characters; height stacks
         * the path line, then the tag line and the context line when present, each after its gap,
         * plus padding. Example: 15-pixel text beside a 16-pixel icon with no details gives height
         * 16 + 4 = 20.
         */
        private void relayout()
        {
            final String filePath = truncate(hit.filePath, Side.LEFT,
                                             HIT_PATH_MAX_LENGTH);

            FontMetrics fm = getFontMetrics(textFont);
            int width = fm.stringWidth(filePath);
            int ascent = fm.getAscent();
            int descent = fm.getDescent();
            int height = ascent + descent;

            if (hit.icon != null) {
                width += hit.icon.getIconWidth() + HIT_PATH_GAP;
                height = Math.max(height, hit.icon.getIconHeight());
            }

            final boolean hasTag = 
                (hit.detailTag != null && hit.detailTag.length() > 0);
            if (hasTag) {
                fm = getFontMetrics(tagFont);
                height += HIT_TAG_GAP + (fm.getAscent() + fm.getDescent());
            }

            if ((hit.detailBefore != null && hit.detailBefore.length() > 0) ||
                (hit.detailSearched != null && hit.detailSearched.length() > 0)||
                (hit.detailAfter != null && hit.detailAfter.length() > 0)) {
                fm = getFontMetrics(hitFont);
                int asc = fm.getAscent();
                int desc = fm.getDescent();
                // The context line mixes the list font and the bold font, so it takes the larger
                // ascent and the larger descent of the two.
                height += HIT_HIT_GAP +
                    Math.max(ascent, asc) + Math.max(descent, desc);
            }

            layoutSize = new Dimension(width + 2*HIT_PADDING,
                                       height + 2*HIT_PADDING);
        }

        @Override
        public Dimension getPreferredSize()
        {
            return layoutSize;
        }

        @Override
        public void paint(Graphics g)
        {
            if (AWTUtil.SET_TEXT_ANTIALIASING) {
                Graphics2D g2 = (Graphics2D) g;

                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            }

            int width = getWidth();
            int height = getHeight();

            Color bgColor;
            // Selection wins over the alternating row colors.
            if (cellIsSelected) {
                bgColor = selectionBackgroundColor;
            } else {
                if ((cellIndex % 2) == 0) {
                    bgColor = evenBackgroundColor;
                } else {
                    bgColor = oddBackgroundColor;
                }
            }
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);

            if (cellHasFocus) {
                g.setColor(focusBorderColor);
                g.drawRect(0, 0, width-1, height-1);
            }

            // All drawing below stays inside the padding.
            width -= 2*HIT_PADDING;
            height -= 2*HIT_PADDING;
            int x = HIT_PADDING;
            int y = HIT_PADDING;

            FontMetrics fm = getFontMetrics(textFont);
            int ascent = fm.getAscent();
            int descent = fm.getDescent();

            int textX, textY;
            int textWidth;
            int nextY;

            if (hit.icon != null) {
                hit.icon.paintIcon(this, g, x, y);

                int w2 = hit.icon.getIconWidth() + HIT_PATH_GAP;
                int h2 = hit.icon.getIconHeight();

                textX = x + w2;
                // Text is centred vertically against the icon; a 16-pixel icon with 15-pixel text
                // gives an offset of 0 by integer division.
                textY = y + (h2 - (ascent+descent))/2;
                textWidth = width - w2;
                nextY = y + Math.max(h2, ascent+descent);
            } else {
                textX = x;
                textY = y;
                textWidth = width;
                nextY = y + (ascent+descent);
            }

            // Single-slot out parameter that receives the drawn width from the pixel truncate.
            int[] w = new int[1];

            // Truncating from the left keeps the file name at the end of the path visible.
            String txt = truncate(hit.filePath, Side.LEFT, textWidth, fm, w);
            g.setColor(cellIsSelected ? selectedTextColor : textColor);
            g.setFont(textFont);
            g.drawString(txt, textX, textY + ascent);

            g.setColor(cellIsSelected ? selectedDetailTextColor :
                       detailTextColor);

            if (hit.detailTag != null && hit.detailTag.length() > 0) {
                fm = getFontMetrics(tagFont);
                int asc = fm.getAscent();
                int desc = fm.getDescent();

                txt = truncate(hit.detailTag, Side.LEFT, width, fm, w);

                g.setFont(tagFont);
                nextY += HIT_TAG_GAP + asc;
                g.drawString(txt, x, nextY);                

                nextY += desc;
            }

            // The searched text counts twice, so it gets two shares of the width and each side
            // gets one.
            int count = 0;
            if (hit.detailBefore != null && hit.detailBefore.length() > 0) {
                count += 1;
            }
            if (hit.detailSearched != null && hit.detailSearched.length() > 0) {
                count += 2;
            }
            if (hit.detailAfter != null && hit.detailAfter.length() > 0) {
                count += 1;
            }
            if (count == 0) {
                return;
            }

            fm = getFontMetrics(hitFont);
            // Same ascent rule as relayout, so the line lands within the height measured there.
            int textBaseline = nextY + (HIT_HIT_GAP + Math.max(ascent, fm.getAscent()));
            // Example: width 200 with all three parts gives count 4, a share of 50 and a searched
            // text of up to 100 pixels; if it measures 80, each side gets (200 - 80) / 2 = 60.
            int detailAvailWidth = width / count;

            int searchedWidth;
            int sideWidth;
            String searched;

            if (hit.detailSearched != null && hit.detailSearched.length() > 0) {
                searched = truncate(hit.detailSearched, Side.CENTER,
                                    2*detailAvailWidth, fm, w);
                searchedWidth = w[0];
                sideWidth = (width - searchedWidth) / 2;
            } else {
                searched = null;
                searchedWidth = 0;
                sideWidth = width / 2;
            }

            // The before text is cut at its start and the after text at its end, so both keep the
            // characters next to the match.
            if (hit.detailBefore != null && hit.detailBefore.length() > 0) {
                String before = truncate(hit.detailBefore, Side.LEFT,
                                         sideWidth, getFontMetrics(textFont), w);
                g.setFont(textFont);
                g.drawString(before, x, textBaseline);
                // x advances by the width actually drawn, so the searched text follows the before
                // text directly.
                x += w[0];
            }

            if (searched != null) {
                g.setFont(hitFont);
                g.drawString(searched, x, textBaseline);
                x += searchedWidth;
            }

            if (hit.detailAfter != null && hit.detailAfter.length() > 0) {
                String after = truncate(hit.detailAfter, Side.RIGHT,
                                        sideWidth, getFontMetrics(textFont), w);
                g.setFont(textFont);
                g.drawString(after, x, textBaseline);
            }
        }
    }

    private enum Side {
        LEFT,
        CENTER,
        RIGHT
    }

    /**
     * Cuts s to at most maxLen characters, one of them an ellipsis, keeping the end (LEFT), both
     * ends (CENTER) or the start (RIGHT). With abcdefghij and maxLen 5: LEFT gives …ghij, CENTER
     * ab…ij, RIGHT abcd…. Strings that already fit come back as they are.
     */
    private static String truncate(String s, Side side, int maxLen)
    {
        if (maxLen < 3) {
            // ellipsis plus 1 char on each side.
            maxLen =  3;
        }

        if (s.length() > maxLen) {
            int w = maxLen - 1;

            switch (side) {
            case LEFT:
                {
                    int len = s.length();
                    s = "\u2026" + s.substring(len-w, len);
                }
                break;

            case CENTER:
                {
                    int len = s.length();
                    // For an odd w the extra character goes to the right part.
                    int left = w / 2;
                    int right = w - left;
                    s = s.substring(0, left) + "\u2026" +
                        s.substring(len-right, len);
                }
                break;

            case RIGHT:
            default:
                s = s.substring(0, w) + "\u2026";
                break;
            }
        }

        return s;
    }

    /**
     * Shortens s to fit maxWidth as measured by fm and stores the final width in w[0], which
     * callers use to place the next part. maxWidth is first raised to an ellipsis plus two x
     * widths. At least two characters are kept on the kept side, or three in all for CENTER, so
     * the result can still be wider than maxWidth.
     */
    private static String truncate(String s, Side side,
                                   int maxWidth, FontMetrics fm, int[] w)
    {
        int ellipsisWidth = fm.charWidth('\u2026');

        // w("\u2026") + 2 "average" chars.
        int min = 2*fm.charWidth('x') + ellipsisWidth;
        if (maxWidth < min) {
            maxWidth = min;
        }

        w[0] = fm.stringWidth(s);
        if (w[0] > maxWidth) {
            switch (side) {
            case LEFT:
                {
                    char[] chars = s.toCharArray();
                    int len = chars.length;

                    // Keep at least the last 2 char.
                    int max = len - 2;
                    int begin;
                    // Drops leading characters one at a time until ellipsis plus the rest fits;
                    // the loop ends at len - 2 even if that is still too wide.
                    for (begin = 0; begin < max; ++begin) {
                        int width = ellipsisWidth +
                            fm.charsWidth(chars, begin, len-begin);                        
                        if (width <= maxWidth) {
                            break;
                        }
                    }

                    // begin stays 0 only for strings of at most two characters, which are left
                    // whole.
                    if (begin > 0) {
                        s = "\u2026" + s.substring(begin, len);
                    }
                }
                break;

            case CENTER:
                {
                    String truncated = s;
                    // Tries character counts from the full length down to 3 and keeps the first
                    // form that fits; the full length returns s itself, which is already known to
                    // be too wide, and if none fits the three-character form is used.
                    for (int i = s.length(); i >= 3; --i) {
                        truncated = truncate(s, Side.CENTER, i);
                        if (fm.stringWidth(truncated) <= maxWidth) {
                            break;
                        }
                    }
                    s = truncated;
                }
                break;

            case RIGHT:
            default:
                {
                    char[] chars = s.toCharArray();
                    int len = chars.length;

                    // Keep at least the first 2 char.
                    int end = len;
                    // Cuts from the end one character at a time, stopping at two characters.
                    while (end > 2) {
                        int width = fm.charsWidth(chars, 0, end) + ellipsisWidth;
                        if (width <= maxWidth) {
                            break;
                        }
                        --end;
                    }

                    if (end < len) {
                        s = s.substring(0, end) + "\u2026";
                    }
                }
                break;
            }

            // Remeasured because the loops can stop at their minimum without fitting.
            w[0] = fm.stringWidth(s);
        }

        return s;
    }

    // ---

    private final class HitList extends JList
    {
        /**
         * Creates the DefaultListModel that the rest of the pane casts getModel to; the empty
         * tooltip text registers the list with the tooltip manager so getToolTipText(MouseEvent)
         * is asked for each position.
         */
        public HitList()
        {
            super(new DefaultListModel());
            setToolTipText("");
        }

        @Override
        public String getToolTipText(MouseEvent e)
        {
            // Builds an HTML tooltip for the row under the pointer from the icon, content type,
            // quoted path, tag and context, each escaped.
            int idx = hitList.locationToIndex(e.getPoint());
            if (idx < 0 || idx >= hits.size()) {
                return null;
            }

            Hit hit = hits.get(idx);

            StringBuilder buf = new StringBuilder();
            buf.append("<html>");

            if (hit.icon != null && hit.icon instanceof ImageIcon) {
                ImageIcon ii = (ImageIcon) hit.icon;
                String desc = ii.getDescription();

                // The icon description serves as both the image source and its alt text.
                if (desc != null) {
                    desc = XMLText.escapeXML(desc);

                    buf.append("<img src=\"");
                    buf.append(desc);
                    buf.append("\" alt=\"");
                    buf.append(desc);
                    buf.append("\">\n");
                }
            }

            if (hit.contentType != null) {
                buf.append("(<tt style=\"font-size: 90%;\">");
                XMLText.escapeXML(hit.contentType, buf);
                buf.append("</tt>)\n");
            }

            buf.append('"');
            XMLText.escapeXML(hit.filePath, buf);
            buf.append('"');

            if (hit.detailTag != null) {
                buf.append("<br>\n<tt style=\"font-size: 90%;\">");
                XMLText.escapeXML(hit.detailTag, buf);
                buf.append("</tt>");
            }

            // The line break is added when any context part is non-null, even if all of them are
            // empty.
            if (hit.detailBefore != null ||
                hit.detailSearched != null ||
                hit.detailAfter != null) {
                buf.append("<br>\n");
            }

            String searched;
            int sideWidth;

            if (hit.detailSearched != null && hit.detailSearched.length() > 0) {
                // Character budgets: the searched text gets up to 60 characters and each side half
                // of what is left of 120. A 40-character match leaves 40 per side, one cut to 60
                // leaves 30, and with no match each side gets 60.
                int w = 60;
                searched = truncate(hit.detailSearched, Side.CENTER, w);
                sideWidth = (2*w - searched.length()) / 2; 
            } else {
                searched = null;
                sideWidth = 60;
            }

            if (hit.detailBefore != null && hit.detailBefore.length() > 0) {
                String before = truncate(hit.detailBefore, Side.LEFT, sideWidth);
                XMLText.escapeXML(before, buf);
            }

            if (searched != null) {
                buf.append("<b>");                
                XMLText.escapeXML(searched, buf);
                buf.append("</b>");
            }

            if (hit.detailAfter != null && hit.detailAfter.length() > 0) {
                String after = truncate(hit.detailAfter, Side.RIGHT, sideWidth);
                XMLText.escapeXML(after, buf);
            }

            return buf.toString();
        }
    }

    // ---

    private void stopSearch()
    {
        // Sets the volatile flag that search checks after each candidate and interrupts the thread
        // so interruptible waits end early, then waits up to three seconds before forcing
        // Thread.stop. In either case the pane is idle afterwards.
        if (searchThread != null) {
            trace("Stopping search thread...");

            searchThread.stop = true;
            searchThread.interrupt();

            try {
                searchThread.join(3000);
            } catch (InterruptedException ex) {
                // Ignore
            }

            if (searchThread.isAlive()) {
                trace("Cannot gracefully terminate the search thread. " +
                      "Killing it...");
                searchThread.stop(); // deprecated
                trace("Search thread killed.");
            } else {
                trace("Search thread stopped.");
            }

            searchThread = null;
            updateForm();
        }
    }

    /**
     * Stops any earlier run first, and calls updateForm after searchThread is set but before start
     * so the stop icon is already showing; each run ends after 20 hits.
     */
    private void startSearch(FileSearch fileSearch, String afterPath)
    {
        stopSearch();

        final int maxHit = 20;
        searchThread = new SearchThread(fileSearch, maxHit, afterPath);
        updateForm();
        searchThread.start();
    }

    /**
     * Worker for one run: it walks the candidates of fileSearch, posts each hit to the event
     * thread and, when done, clears searchThread and reports any error there.
     */
    private final class SearchThread extends Thread
    {
        public final FileSearch fileSearch;
        public final int maxHitCount;
        public final String afterPath;

        /**
         * Written by the event thread in stopSearch and read in the search loop, hence volatile.
         */
        public volatile boolean stop;
        public int hitCount;
        /**
         * Set on this thread and read in the Runnable posted through invokeLater.
         */
        public String error;

        // ---

        public SearchThread(FileSearch fileSearch, int maxHitCount,
                            String afterPath)
        {
            // The name carries the folder URL so the thread can be told apart from others.
            super("SearchFilesPane.SearchThread[" + getCurrentFolderURL() + "]");
            // A daemon thread does not keep the JVM running if the application exits mid-search.
            setDaemon(true);

            this.fileSearch = fileSearch;
            this.maxHitCount = maxHitCount;
            this.afterPath = afterPath;
        }

        @Override
        public void run()
        {
            boolean searchComplete;
            error = null;

            try {
                searchComplete = search();

                trace((searchComplete ? "Search completed. " : "") +
                      "Found " + hitCount + " hits.");
            } catch (Exception ex) {
                ex.printStackTrace();

                error = Msg.msg("BFP.cannotSearchFolder",
                                URLUtil.toLabel(getCurrentFolderURL()),
                                ThrowableUtil.reason(ex));
                // A failed run counts as complete, so its spec is dropped.
                searchComplete = true;
            }

            final boolean complete = searchComplete;

            // All pane state changes happen back on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // A complete run has nothing left to resume, so its spec is dropped; a run
                        // cut at maxHitCount or stopped keeps it for searchNext.
                        if (complete) {
                            lastSearchSpec = null;
                        }

                        searchThread = null;
                        updateForm();

                        if (error != null) {
                            Alert.showError(app.getDialogParent(), error);
                        }
                    }
                }
            );
        }

        /**
         * Returns true only when fileSearch ran out of candidates; afterPath, null for a fresh
         * run, is passed to findFirst.
         */
        private boolean search() throws IOException
        {
            this.hitCount = 0;
            int i = 0;
            boolean completed = true;

            if (stop){
                return false;
            }

            Candidate c = fileSearch.findFirst(afterPath);
            while (c != null) {

                ++i;
                // The progress indicator advances on candidates 1, 3, 5 and so on.
                if ((i % 2) == 1) {
                    progressIndicator.progress();
                }

                if (c.isHit) {
                    showHit((Hit) c);

                    hitCount += 1;
                    // The limit is checked before the stop flag, so the 20th hit is always posted.
                    if (hitCount == maxHitCount) {
                        completed = false; // Unless some very lucky coincidence.
                        break;
                    }
                }

                if (stop) {
                    completed = false;
                    break;
                }

                c = fileSearch.findNext();
            }

            return completed;
        }

        /**
         * Appends to hits and the model in one Runnable on the event thread, keeping their indices
         * equal, and scrolls to the new row; the yield then lets other threads run between hits.
         */
        private void showHit(final Hit hit)
        {
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        hits.add(hit);

                        DefaultListModel model =
                            (DefaultListModel) hitList.getModel();
                        model.addElement(hit);
                        hitList.ensureIndexIsVisible(model.getSize()-1);
                    }
                }
            );
            Thread.yield();
        }
    }

    /**
     * Has an empty body, so the trace calls produce no output.
     */
    private static void trace(String s)
    {
    }

    // ---

    private final class HitTransferHandler extends TransferHandler
    {
        /**
         * Exports the selected hit as a URI list holding the same URL, fragment included, that
         * openHit builds for the editor.
         */
        public HitTransferHandler()
        {
        }

        @Override
        public int getSourceActions(JComponent c)
        {
            // Offers copy only, and only when a row is selected.
            return (hitList.getSelectedIndex() < 0) ? NONE : COPY;
        }

        @Override
        protected Transferable createTransferable(JComponent c)
        {
            Hit hit = (Hit) hitList.getSelectedValue();
            if (hit == null) {
                return null;
            }

            String hitPath = PathUtil.resolve(currentFolder, hit.filePath);
            URL hitURL = PathUtil.toURL(hitPath, drive.getRootURI());
            hitURL = addFragment(hitURL, hit);

            return new URIListTransferable(hitURL);
        }
    }
}
