/*
 * Shows the contents of one folder of a virtual drive as a sorted list with a toolbar, an
 * ancestor-path combo box, a context menu, keyboard shortcuts and drag and drop, and turns user
 * gestures into file operations done through a FileManager. Every navigation goes through
 * setCurrentFolder, which fetches the folder's long listing in one drive call, rebuilds the
 * fileItems array, records history in navigationStack, updates the form and restarts thumbnail
 * generation. Thumbnails are made by one background daemon thread that takes PreviewTask snapshots
 * from a one-slot queue, writes images into the shared FileItem objects and asks the event thread
 * to repaint each finished row. The pane listens to the shared FileClipboard and to document
 * hooks, so changes made elsewhere, such as saves or transfers from other panes, trigger a refresh
 * or a single-item update. The host must call initApp before any navigation, since it creates the
 * history stack and the FileManager and schedules the first listing.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.TabbedSplitPane;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.guiutil.URIListTransferable;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.helperapps.InternalHelper;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.validate.Diagnostic;
import com.obdelio.xmledit.imagetoolkit.ImageToolkits;
import com.obdelio.xmledit.imagetoolkit.SizeType;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.CopyTemplate;
import com.obdelio.xmleditapp.kit.EditDocumentService;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.kit.part.NewAction;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.obdelio.xmleditapp.vdrive.dialog.BadgedIcon;
import com.obdelio.xmleditapp.vdrive.dialog.FileClipboard;
import com.obdelio.xmleditapp.vdrive.dialog.FileManager;
import com.obdelio.xmleditapp.vdrive.dialog.RightAlignedRenderer;
import com.obdelio.xmleditapp.xkit.AppBase;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;
import javax.swing.UIManager;

/**
 * Lifecycle: construct with a folder URL, call initApp, call initTab once a tab wraps the pane,
 * and finally destroyApp, which stops the preview thread and releases the drive. The fileItems
 * array and the list model are kept in the same order, so a list index can be used directly as an
 * index into fileItems throughout the class.
 */
final class BrowseFilesPane extends JPanel
    implements AppPane, OpenedDocumentHook, FileClipboard.Listener, 
               ActionListener, MouseListener {
    /**
     * Opened by Drives.get in the constructor and set to null by destroyApp; deferred callbacks
     * test it for null to detect a destroyed pane.
     */
    private Drive drive;
    private String currentFolder; // absolute, always with '/' separator
    /**
     * Read once from the drive's capability bits; it decides both whether the popup menu gets a
     * List Revisions entry and whether showPopupMenu touches that entry.
     */
    private boolean driveCanListRevisions;
    /**
     * Tab icon picked in the constructor: read-only drives get the read-only folder image,
     * writable file: URLs the plain folder image, other writable URLs the network folder image.
     */
    private Icon icon;
    
    /**
     * Tab holding this pane; null until initTab. updateForm skips the tab relayout while it is
     * null, but doSplitAction and searchAction need it set.
     */
    private BrowseFilesTab tab;

    private JToolBar toolBar;
    private JButton backButton;
    /**
     * Accelerator text returned by configureButton, reused when updateForm rebuilds the back and
     * forward tooltips with the target folder in them.
     */
    private String backAccel;
    private JButton forwardButton;
    private String forwardAccel;
    private JButton parentButton;
    private JButton splitButton;
    private JButton searchButton;
    private JToggleButton previewButton;
    private JButton refreshButton;
    /**
     * Lists the current folder and each ancestor; choosing an entry fires the "ancestor" command
     * handled by ancestorAction.
     */
    private JComboBox ancestorCombo;

    private JList fileList;
    /**
     * Performs the create, rename, delete, lock and transfer operations with its own dialogs;
     * created in initApp because it needs the host component.
     */
    private FileManager fileManager;

    private JPopupMenu popupMenu;
    
    private App app;
    private String id;

    /**
     * Icons and lock badge images are loaded in initForm before any FileItem is built, because
     * FileItem's constructors and the renderer read them.
     */
    private IconResource directoryIcon;
    private IconResource fileIcon;
    private Image sharedLockImage;
    private Image exclusiveLockImage;
    
    /**
     * MIME type table set in initApp; FileItem(PropertyList) uses it to pick icons and kind flags,
     * so no listing can be built before initApp.
     */
    private MIMETypes mimeTypes;
    
    /**
     * Folder history: entries after navigationTop are forward history, entries before it back
     * history, and the entry at navigationTop is the folder shown.
     */
    private ArrayList<String> navigationStack;
    private int navigationTop; // zero-based

    /**
     * Taken from the folder's own properties in setCurrentFolder; when true the popup menu
     * disables new folder, new document, cut, paste, rename and delete.
     */
    private boolean currentFolderIsReadOnly;
    /**
     * Current listing in display order, directories first. It is the source of the list model, so
     * list indices index it directly. It starts empty so list handlers work before the first
     * listing arrives.
     */
    private FileItem[] fileItems;
            
    /**
     * Last task handed to the preview thread; stopPreview sets its cancel flag so the thread
     * abandons that task between items.
     */
    private PreviewTask previewTask;
    /**
     * One-slot hand-off queue from the event thread to PreviewThread, created together with the
     * thread in startPreview.
     */
    private ArrayBlockingQueue<PreviewTask> previewTasks;
    private PreviewThread previewThread;
        
    /**
     * Document property holding the location a document had before Save As, so the row at the old
     * location can be re-read once the save finishes.
     */
    private static final String DOC_URL_BEFORE_SAVE_AS_PROP = 
        "DOC_URL_BEFORE_SAVE_AS";
        
    /**
     * Empty result meaning a flavor was present but yielded no URIs; unlike null, it stops
     * getSourceURIs from trying the next flavor.
     */
    private static final URI[] NO_URIS = {};
    
    /**
     * Bit flags combined in FileItem.kind; each is a distinct power of two, so an item that is
     * both an XML document (1) and displayable (4) has kind 5.
     */
    private static final int XML_DOCUMENT_ITEM    = 1;
    private static final int IMAGE_ITEM           = 2;
    private static final int DISPLAYABLE_ITEM     = 4;
    private static final int ZIP_ARCHIVE_ITEM     = 8;

    // Computed once, the first time a FileItemRenderer is created.
    private static int ITEM_PADDING;
    private static int ITEM_NAME_GAP;
    private static int ITEM_PREVIEW_GAP;
    /**
     * Edge of the square box a thumbnail must fit in. Its value 0 also serves as the sign that
     * none of these sizes has been computed yet.
     */
    private static int ITEM_PREVIEW_SIZE;
    
    /**
     * Throws IOException when Drives.get cannot open a drive for folderURL; the folder itself need
     * not exist, as the loop below walks up to an existing one.
     */
    public BrowseFilesPane(URL folderURL)
        throws IOException {
        // Drops cached drive data so the new pane sees current capabilities and listings.
        Drives.clearCaches();

        // One-element array used as an out parameter: Drives.get stores the folder's path inside
        // the drive in path[0].
        String[] path = new String[1];
        drive = Drives.get(folderURL, path);

        currentFolder = path[0];
        // Don't complain if the user specified folder no longer exists.
        // Move up to the first existing folder and let him/her continue from
        // there.
        while (currentFolder != null && !"/".equals(currentFolder)) {
            if (drive.isDirectory(currentFolder)) {
                break;
            } else {
                currentFolder = PathUtil.getParent(currentFolder);
            }
        }
        if (currentFolder == null) {
            currentFolder = "/";
        }
                    
        // Capability bit mask; each feature is tested by a bitwise AND against its Drive constant.
        int caps = drive.getCapabilities();

        boolean readOnly = ((caps & Drive.READ_ONLY) != 0);
        driveCanListRevisions = ((caps & Drive.LIST_REVISIONS) != 0);
        
        String iconRez;
        if (readOnly) {
            iconRez = "readOnlyFolder.png";
        } else {
            if (URLUtil.isFileURL(folderURL)) {
                iconRez = "folder.png";
            } else {
                iconRez = "networkFolder.png";
            }
        }
        this.icon = new IconResource(BrowseFilesPane.class, iconRez);

        // No listing is loaded here; the refresh scheduled by initApp fills fileItems and sets
        // this flag from the folder's real properties.
        currentFolderIsReadOnly = false;
        fileItems = new FileItem[0];
        initForm();
    }
    
    /**
     * Called with the tab that wraps this pane; until then updateForm has no tab strip to relay
     * out.
     */
    void initTab(BrowseFilesTab tab) {
        this.tab = tab;
    }
    
    /**
     * Lays out three rows in a GridBagLayout: toolbar, ancestor combo box, and the scrolling file
     * list, which is the only row with a nonzero weighty and so takes all extra height.
     */
    private void initForm() {
        GridBagLayout gridbag = new GridBagLayout();
        this.setLayout(gridbag);

        GridBagConstraints gc = new GridBagConstraints();
        gc.insets.top = 2;
        gc.insets.left = 2;
        gc.insets.right = 2;
        
        //-----------------------------------------------------------------------

        toolBar = new JToolBar();

        gc.gridx = 0;
        gc.gridy = 0;
        gc.fill = GridBagConstraints.HORIZONTAL;
        gc.weightx = 1.0;
        gridbag.setConstraints(toolBar, DialogUtil.px(gc));
        add(toolBar);
        
        backButton = new JButton();
        // configureButton sets only the icon and tooltip; the key itself is bound separately in
        // registerKeyBoardActions, so the two places must name the same key and modifier.
        backAccel = configureButton(backButton, "back", KeyEvent.VK_LEFT, KeyEvent.ALT_MASK);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        toolBar.add(backButton);

        forwardButton = new JButton();
        forwardAccel = configureButton(forwardButton, "forward", KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK);
        forwardButton.setActionCommand("forward");
        forwardButton.addActionListener(this);
        toolBar.add(forwardButton);

        parentButton = new JButton();
        configureButton(parentButton, "parent", KeyEvent.VK_UP, KeyEvent.ALT_MASK);
        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);
        toolBar.add(parentButton);
        
        toolBar.addSeparator();
        
        splitButton = new JButton();
        configureButton(splitButton, "split", KeyEvent.VK_F2, 0);
        splitButton.setActionCommand("split");
        splitButton.addActionListener(this);
        toolBar.add(splitButton);
        
        searchButton = new JButton();
        configureButton(searchButton, "search", KeyEvent.VK_F3, 0);
        searchButton.setActionCommand("search");
        searchButton.addActionListener(this);
        toolBar.add(searchButton);
        
        toolBar.addSeparator();

        previewButton = new JToggleButton();
        configureButton(previewButton, "preview", KeyEvent.VK_F4, 0);
        previewButton.setActionCommand("preview");
        previewButton.addActionListener(this);
        toolBar.add(previewButton);

        refreshButton = new JButton();
        configureButton(refreshButton, "refresh", KeyEvent.VK_F5, 0);
        refreshButton.setActionCommand("refresh");
        refreshButton.addActionListener(this);
        toolBar.add(refreshButton);

        DialogUtil.configureToolBar(toolBar);
        
        //-----------------------------------------------------------------------

        Font listFont = UIManager.getFont("List.font");
        // The combo box and the list use a font one point smaller than the look-and-feel list
        // font; the renderer later derives its italic and bold variants from it.
        Font font = new Font(listFont.getFamily(), Font.PLAIN, 
                             listFont.getSize() - 1);
        
        ancestorCombo = new JComboBox();
        ancestorCombo.setFont(font);
        ancestorCombo.setRenderer(new RightAlignedRenderer());
        ancestorCombo.setActionCommand("ancestor");
        ancestorCombo.addActionListener(this);
        
        gc.gridy++;
        gc.insets.right = 0;
        gridbag.setConstraints(ancestorCombo, DialogUtil.px(gc));
        add(ancestorCombo);

        //-----------------------------------------------------------------------

        if (directoryIcon == null) {
            // Loaded before the renderer is built, since the renderer's constructor creates a
            // placeholder FileItem that reads fileIcon.
            directoryIcon = new IconResource(BrowseFilesPane.class, "directory.png");
            fileIcon = new IconResource(BrowseFilesPane.class, "file.png");
            sharedLockImage = ImageResource.get(BrowseFilesPane.class, "sharedLock.png");
            exclusiveLockImage = ImageResource.get(BrowseFilesPane.class, "exclusiveLock.png");
        }
        
        // The list must exist, with its font set, before FileItemRenderer is created, because the
        // renderer copies the list's font and colors in its constructor.
        fileList = new FileList();
        fileList.setFont(font);
        // Multiple selection feeds cut, copy, delete and drag; open, rename, lock, zip browsing
        // and revisions act on the first selected item only.
        fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        fileList.setCellRenderer(new FileItemRenderer());
        fileList.addMouseListener(this);

        //-----------------------------------------------------------------------

        fileList.setDragEnabled(true);
        // ON_OR_INSERT lets importData tell a drop onto a folder row, which targets that folder,
        // from a drop between rows, which targets the current folder.
        fileList.setDropMode(DropMode.ON_OR_INSERT);
        fileList.setTransferHandler(new FileTransferHandler());

        //-----------------------------------------------------------------------
        
        JScrollPane scroll = new JScrollPane(fileList);

        gc.gridx = 0;
        gc.gridy++;
        gc.gridwidth = 2;
        gc.fill = GridBagConstraints.BOTH;
        gc.weightx = 1.0f;
        gc.weighty = 1.0f;
        gc.insets.left = 2;
        gc.insets.bottom = 2;
        gridbag.setConstraints(scroll, DialogUtil.px(gc));
        add(scroll);

        //-----------------------------------------------------------------------

        registerKeyBoardActions();
    }

    /**
     * Sets an icon named after the action, used for both enabled and disabled states, and a
     * localized tooltip that includes the accelerator text. Returns that text, for example
     * "Alt-Left" for VK_LEFT with ALT_MASK in an English locale or just the key name with no
     * modifier, and null when acceleratorKey is 0.
     */
    private String configureButton(AbstractButton button, String actionName,
            				   int acceleratorKey, int acceleratorModifier) {
        String accelText = null;

        IconResource icon = new IconResource(BrowseFilesPane.class, actionName + "Action.png");
        button.setIcon(icon);
        button.setDisabledIcon(icon);
        
        if (acceleratorKey != 0) {
            String mod;
            if (acceleratorModifier != 0) {
                mod = KeyEvent.getKeyModifiersText(acceleratorModifier) + '-';
            } else {
                mod = "";
            }
            accelText = mod + KeyEvent.getKeyText(acceleratorKey);
        }
        
        button.setToolTipText(Msg.msg("BFP." + actionName + "ToolTip", accelText));
        
        return accelText;
    }

    /**
     * Pane-wide shortcuts use WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so they work from any child,
     * including the combo box; list-only shortcuts use WHEN_FOCUSED so Enter, Delete and the
     * clipboard keys act only while the list has focus.
     */
    private void registerKeyBoardActions() {
        registerKeyboardAction(this, "back", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.ALT_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "forward", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "parent", KeyStroke.getKeyStroke(KeyEvent.VK_UP, KeyEvent.ALT_MASK), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        registerKeyboardAction(this, "split", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);        
        registerKeyboardAction(this, "search", KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // F4 sends "togglePreview" rather than "preview": a key press does not flip the toggle
        // button the way a click does, so togglePreviewAction flips it first.
        registerKeyboardAction(this, "togglePreview", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        registerKeyboardAction(this, "refresh", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        fileList.registerKeyboardAction(this, "open", 
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), 
                WHEN_FOCUSED);

        fileList.registerKeyboardAction(this, "openDocumentReadOnly", 
                KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, KeyEvent.SHIFT_MASK), 
                WHEN_FOCUSED);

        // Clipboard-style shortcuts use the Command key on macOS and Control elsewhere.
        final int menuShortcutKeyMask =
            SystemUtil.IS_MAC_OS ?
            java.awt.event.InputEvent.META_MASK :
            java.awt.event.InputEvent.CTRL_MASK;
                                           
        fileList.registerKeyboardAction(this, "selectAllAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_A, menuShortcutKeyMask), 
                WHEN_FOCUSED);

        fileList.registerKeyboardAction(this, "copyAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_C, menuShortcutKeyMask), 
                WHEN_FOCUSED);

        fileList.registerKeyboardAction(this, "cutAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_X, menuShortcutKeyMask), 
                WHEN_FOCUSED);

        fileList.registerKeyboardAction(this, "pasteAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_V, menuShortcutKeyMask), 
                WHEN_FOCUSED);

        // Backspace and Delete both map to the same delete command.
        fileList.registerKeyboardAction(this, "deleteAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), 
                WHEN_FOCUSED);

        fileList.registerKeyboardAction(this, "deleteAction", 
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), 
                WHEN_FOCUSED);
    }
    
    public Drive getDrive() {
        return drive;
    }
    
    public String getCurrentFolder() {
        return currentFolder; // absolute, with '/' separator
    }
    
    /**
     * Converts the drive path back into a folder URL against the drive root; doSplitAction
     * compares panes by this URL.
     */
    public URL getCurrentFolderURL() {
        return PathUtil.toURL(currentFolder, true, drive.getRootURI());
    }

    public void focusPane() {
        fileList.requestFocus();
    }
    
    //---------------------------------------------------------------------------

    public void mouseClicked(MouseEvent e) {
        // The row under the pointer, found by locationToIndex, is opened in AUTO mode; the bounds
        // check covers an empty list.
        if (e.getClickCount() == 2) {
            int index = fileList.locationToIndex(e.getPoint());
            if (index >= 0 && index < fileItems.length) {
                openFileItem(fileItems[index], OpenMode.AUTO);
            }
        }
    }
    
    /**
     * The popup trigger is reported on mouse press on some platforms and on release on others, so
     * both events go to showPopupMenu.
     */
    public void mousePressed(MouseEvent e) {
        showPopupMenu(e);
    }
    
    public void mouseReleased(MouseEvent e) {
        showPopupMenu(e);
    }
    
    public void mouseEntered(MouseEvent e) {}
    
    public void mouseExited(MouseEvent e) {}

    /**
     * Enables each entry for the current selection before showing the shared popup. The
     * getComponent indices count separators too and must match the order in which getPopupMenu
     * adds entries: 0 open, 1 read-only open, 3 navigation pane, 5 browse zip, 7 and 8 new folder
     * and document, 10 and 11 lock and unlock, 13 to 15 cut, copy and paste, 17 and 18 rename and
     * delete, 20 list revisions.
     */
    private void showPopupMenu(MouseEvent e) {
        if (e.isPopupTrigger()) {
            Point point = e.getPoint();
            // May change the selection: right-clicking a row outside the current selection selects
            // only that row.
            int[] indices = getSelectedIndices(point); // null if nothing selected

            boolean singleItem = (indices != null && indices.length == 1);
            FileItem fi = null; // first in selection
            boolean xmlText = false;
            boolean zipArchive = false;
            
            // Type-dependent entries apply only to a single selection; with zero or several items
            // fi stays null and the XML and zip entries stay disabled.
            if (singleItem && indices[0] >= 0 && indices[0] < fileItems.length) {
                fi = fileItems[indices[0]]; 
                xmlText = fi.isXMLText();
                zipArchive = fi.isZipArchive();
            }
            
            boolean writable = !currentFolderIsReadOnly;
            
            JPopupMenu popup = getPopupMenu();
                                    
            ((JMenuItem) popup.getComponent(0)).setEnabled(singleItem);
            ((JMenuItem) popup.getComponent(1)).setEnabled(xmlText);
            ((JMenuItem) popup.getComponent(3)).setEnabled(xmlText);
            ((JMenuItem) popup.getComponent(5)).setEnabled(zipArchive);

            ((JMenuItem) popup.getComponent(7)).setEnabled(writable);
            ((JMenuItem) popup.getComponent(8)).setEnabled(writable);

            JMenuItem lockItem = (JMenuItem) popup.getComponent(10);
            // fi is passed even when null, that is when zero or several items are selected;
            // FileManager configures both lock entries from it.
            fileManager.configureLockButton(lockItem, drive, fi);

            JMenuItem unlockItem = (JMenuItem) popup.getComponent(11);
            fileManager.configureUnlockButton(unlockItem, drive, fi);

            ((JMenuItem) popup.getComponent(13)).setEnabled(writable && indices != null); // cut
            ((JMenuItem) popup.getComponent(14)).setEnabled(indices != null); // copy
            ((JMenuItem) popup.getComponent(15)).setEnabled(!FileClipboard.getShared().isEmpty() && writable); // paste

            ((JMenuItem) popup.getComponent(17)).setEnabled(writable && singleItem); // rename
            ((JMenuItem) popup.getComponent(18)).setEnabled(writable && indices != null); // delete

            // Entry 20 exists only when the drive can list revisions, since getPopupMenu adds it
            // under the same condition; it is enabled only for a single non-directory item.
            if (driveCanListRevisions) {
                ((JMenuItem) popup.getComponent(20)).setEnabled(fi != null && !fi.isDirectory());
            }

            popup.show(fileList, point.x, point.y);
        }
    }
    
    /**
     * Returns the indices the popup acts on. A pointer over a row outside the selection makes that
     * row the only selection; a pointer over a selected row keeps the whole selection. Example:
     * rows 2 and 3 selected, right-click on 5 gives [5], right-click on 3 gives [2, 3]. An empty
     * selection is reported as null.
     */
    private int[] getSelectedIndices(Point point) {
        int[] indices = fileList.getSelectedIndices(); // length == 0 if nothing selected

        if (indices != null && indices.length == 0) {
            indices = null;
        }

        int index = fileList.locationToIndex(point);

        // Nothing selected or clicked item is not part of current selection?
        boolean change = true;
        if (indices != null) {
            for (int i : indices) {
                if (i == index) {
                    change = false;
                    break;
                }
            }
        }

        if (change && index >= 0 && index < fileItems.length) {
            fileList.setSelectedIndex(index);
            return new int[] { index }; // single selection
        }
        
        return indices;
    }

    /**
     * Builds the menu on first use and reuses it; the order of the add and addSeparator calls
     * fixes the indices that showPopupMenu relies on.
     */
    private JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();

            JMenuItem item;

            item = popupMenu.add(Msg.msg("BFP.openAction"));
            item.addActionListener(this);
            item.setActionCommand("open");

            item = popupMenu.add(Msg.msg("BFP.openDocumentReadOnlyAction"));
            item.addActionListener(this);
            item.setActionCommand("openDocumentReadOnly");
            
            popupMenu.addSeparator();
            
            item = popupMenu.add(Msg.msg("BFP.openInNavigationPaneAction"));
            item.addActionListener(this);
            item.setActionCommand("openInNavigationPane");

            popupMenu.addSeparator();
            
            item = popupMenu.add(Msg.msg("BFP.browseZipAction"));
            IconResource icon = new IconResource(BrowseFilesPane.class, "browseZipAction.png");
            item.setIcon(icon);
            item.setDisabledIcon(icon);
            item.addActionListener(this);
            item.setActionCommand("browseZip");

            popupMenu.addSeparator();
            
            addMenuItem(popupMenu, "newFolderAction");
            addMenuItem(popupMenu, "newDocumentAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "lockAction");
            addMenuItem(popupMenu, "unlockAction");

            popupMenu.addSeparator();
            
            addMenuItem(popupMenu, "cutAction");
            addMenuItem(popupMenu, "copyAction");
            addMenuItem(popupMenu, "pasteAction");

            popupMenu.addSeparator();

            addMenuItem(popupMenu, "renameAction");
            addMenuItem(popupMenu, "deleteAction");
            
            // Added only for drives that can list revisions, so when present this entry is
            // component 20.
            if (driveCanListRevisions) {
                popupMenu.addSeparator();

                item = popupMenu.add(Msg.msg("BFP.listRevisionsAction"));
                item.addActionListener(this);
                item.setActionCommand("listRevisions");
            }
        }
        
        return popupMenu;
    }

    /**
     * Adds an entry whose label and icon come from FileManager and whose action command equals
     * actionName, the string actionPerformed dispatches on.
     */
    private JMenuItem addMenuItem(JPopupMenu popup, String actionName) {
        JMenuItem item = popup.add(FileManager.getText(actionName));
        
        Icon icon = FileManager.getIcon(actionName);
        item.setIcon(icon);
        IconResource.setDisabledIcon(item, icon);
        
        item.addActionListener(this);
        item.setActionCommand(actionName);
        return item;
    }
    
    //---------------------------------------------------------------------------

    public void fileClipboardChanged(FileClipboard fileClipboard) {
        // Copy or cut item may have changed appearance.
        fileList.repaint();
    }
    
    /**
     * Called through the shared FileClipboard after any pane transfers files. Only transfers that
     * deleted their sources and came from other panes matter: if any source lies on this pane's
     * drive, rows may have vanished, so a refresh is queued on the event thread.
     */
    public void fileTransfered(Object source, boolean deleted, URI[] sourceUris) {
        // Transfers made by this pane were already followed by a refresh.
        if (deleted && source != this) {
            boolean refreshNeeded = false;
            
            for (URI sourceUri : sourceUris) {
                if (Drives.contains(drive, sourceUri)) {
                    refreshNeeded = true;
                    break;
                }
            }
            
            if (refreshNeeded) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshAction();
                        }
                    });
            }
        }
    }

    /**
     * Refreshes only when another source reports a change to exactly the folder shown on the same
     * Drive object, compared by identity; changes to subfolders or other drives are ignored.
     */
    public void folderChanged(Object source, Drive changedDrive, String changedFolder) {
        // Changes made by this pane were already followed by a refresh.
        if (source != this) {
            if (changedDrive == drive && currentFolder.equals(changedFolder)) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshAction();
                        }
                    });
            }
        }
    }
    
    //---------------------------------------------------------------------------

    public void actionPerformed(ActionEvent e) {
        // Dispatches on the command string set on buttons, menu items and key bindings. The
        // "refresh" command from the button or F5 also clears drive caches, whereas refreshes
        // after operations do not.
        String cmd = e.getActionCommand();
        
        if (cmd.equals("back")) {
            backAction();
        } else if (cmd.equals("forward")) {
            forwardAction();
        } else if (cmd.equals("parent")) {
            parentAction();
        } else if (cmd.equals("ancestor")) {
            ancestorAction();
        } else if (cmd.equals("split")) {
            splitAction();
        } else if (cmd.equals("search")) {
            searchAction();
        } else if (cmd.equals("preview")) {
            previewAction();
        } else if (cmd.equals("refresh")) {
            refreshAction(true);
        } else if (cmd.equals("togglePreview")) {
            togglePreviewAction();
        } else if (cmd.equals("open")) {
            openAction(OpenMode.AUTO);
        } else if (cmd.equals("openDocumentReadOnly")) {
            openAction(OpenMode.DOCUMENT_READ_ONLY);
        } else if (cmd.equals("openInNavigationPane")) {
            openInNavigationPaneAction();
        } else if (cmd.equals("browseZip")) {
            browseZipAction();
        } else if (cmd.equals("newFolderAction")) {
            newFolderAction();
        } else if (cmd.equals("cutAction")) {
            cutAction();
        } else if (cmd.equals("copyAction")) {
            copyAction();
        } else if (cmd.equals("pasteAction")) {
            pasteAction();
        } else if (cmd.equals("renameAction")) {
            renameAction();
        } else if (cmd.equals("deleteAction")) {
            deleteAction();
        } else if (cmd.equals("newDocumentAction")) {
            newDocumentAction();
        } else if (cmd.equals("lockAction")) {
            lockAction(false);
        } else if (cmd.equals("unlockAction")) {
            lockAction(true);
        } else if (cmd.equals("selectAllAction")) {
            selectAllAction();
        } else if (cmd.equals("listRevisions")) {
            listRevisionsAction();
        }
    }
    
    /**
     * Works on the first selected item; comparing revisions is offered only for XML text and only
     * when the app, cast to AppBase, provides a compare service.
     */
    private void listRevisionsAction() {
        int index = fileList.getSelectedIndex();

        if (index >= 0 && index < fileItems.length) {
            FileItem fi = fileItems[index];
            String path = fi.getPath();
            boolean xmlText = fi.isXMLText();
            boolean compareRevisionsAvailable = false;
            
            if (xmlText) {
                compareRevisionsAvailable = ((AppBase) app).getCompareRevisionsService() != null;
            }
            
            ListRevisions listRevisions = new ListRevisions(app);
            listRevisions.run(drive, null, path, xmlText, compareRevisionsAvailable);
        }
    }
    
    /**
     * Selects rows 0 through length - 1; the call is skipped on an empty list.
     */
    private void selectAllAction() {
        if (fileItems.length > 0) {
            fileList.setSelectionInterval(0, fileItems.length - 1);
        }
    }
    
    /**
     * Refreshes even when creation was cancelled or failed; only a created folder, signalled by a
     * non-null path, is selected and announced to other panes.
     */
    private void newFolderAction() {
        String path = fileManager.createFolder(drive, currentFolder);
        
        refreshAction();
        if (path != null) {
            selectShowItem(PathUtil.getName(path));
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }

    private void selectShowItem(String name) {
        selectShowItems(new String[] { name });
    }
    
    /**
     * Selects every name found in fileItems and scrolls to the topmost. The old selection is
     * cleared only when the first match is found, so if no name matches, or names is null, the
     * selection stays as it was. Example: names [c, a] with a at row 1 and c at row 4 select rows
     * 1 and 4 and scroll to row 1.
     */
    private void selectShowItems(String[] names) {
        int minSelectedIndex = Integer.MAX_VALUE;
        
        if (names != null) {
            for (String name : names) {
                if (name != null) {
                    int index = indexOfItem(fileItems, name);
                    if (index >= 0) {
                        if (minSelectedIndex == Integer.MAX_VALUE) {
                            fileList.clearSelection();
                        }
                        fileList.addSelectionInterval(index, index);
                        if (index < minSelectedIndex) {
                            minSelectedIndex = index;
                        }
                    }
                }
            }
        }
        
        if (minSelectedIndex != Integer.MAX_VALUE) {
            // Scroll if needed...
            final int minIndex = minSelectedIndex;
            // Scrolling waits until the list has laid out any newly installed model.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fileList.ensureIndexIsVisible(minIndex);
                    }
                });
        }
    }
    
    /**
     * Asks for a template, then a file name; cancelling either returns with nothing changed. The
     * template is copied to the new URL, and the folder is refreshed whether or not the copy
     * succeeded.
     */
    private void newDocumentAction() {
        String title = FileManager.getText("newDocumentAction");
        title = DialogUtil.dialogTitle(title);

        URL template = NewAction.selectTemplate(app, title);
        if (template == null) {
            return;
        }
        
        String path = fileManager.askNewDocumentName(drive, currentFolder, null);
        if (path == null) {
            return;
        }
        
        // The false argument builds a file URL rather than a folder URL.
        URL url = PathUtil.toURL(path, false, drive.getRootURI());
        boolean created = CopyTemplate.copy(app, template, url);

        refreshAction();
        if (created) {
            selectShowItem(PathUtil.getName(path));
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }
    
    /**
     * Acts on the first selected item: unlock true releases a lock, false takes one. Because
     * refreshAction rebuilds every FileItem, the item is reselected by name afterwards.
     */
    private void lockAction(boolean unlock) {
        FileItem fi = (FileItem) fileList.getSelectedValue();
        if (fi == null) {
            return;
        }
        
        boolean changed;
        if (unlock) {
            changed = fileManager.unlock(drive, fi);
        } else {
            changed = fileManager.lock(drive, fi);
        }

        refreshAction();
        if (changed) {
            selectShowItem(fi.name);
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }
    
    /**
     * Marks the selected items as cut in the shared clipboard and repaints so the renderer shows
     * them bold and greyed; nothing moves until a paste.
     */
    private void cutAction() {
        FileItem[] items = getSelectedItems();
        if (items == null) {
            return;
        }
        FileClipboard.getShared().setCut(drive, items);
        fileList.repaint();
    }
    
    /**
     * Maps the selected indices to their FileItem objects in index order; returns null, never an
     * empty array, when nothing is selected.
     */
    private FileItem[] getSelectedItems() {
        int[] indices = fileList.getSelectedIndices();
        
        if (indices != null) {
            int n = indices.length;
            if (n > 0) {
                FileItem[] items = new FileItem[n];
                for (int i = 0; i < n; ++i) {
                    items[i] = fileItems[indices[i]];
                }
                return items;
            }
        }
        
        return null;
    }
    
    private void copyAction() {
        FileItem[] items = getSelectedItems();
        if (items == null) return;
        
        FileClipboard.getShared().setCopied(drive, items);
        fileList.repaint();
    }
    
    /**
     * Cut items take precedence over copied ones. The clipboard is cleared before the transfer, so
     * a cut can be pasted only once. Afterwards the folder is refreshed, the destinations selected
     * by name, and other panes told that this folder changed and, for a cut, that the sources were
     * deleted.
     */
    private void pasteAction() {
        FileClipboard fileClipbod = FileClipboard.getShared();
        
        FileManager.Op op;
        URI[] sources = fileClipbod.getCut();
        if (sources.length > 0) {
            op = FileManager.Op.CUT_PASTE;
        } else {
            sources = fileClipbod.getCopied();
            if (sources.length == 0) {
                return;
            }
            op = FileManager.Op.COPY_PASTE;
        }
        fileClipbod.clear();

        // Returns the destination URIs, or null when nothing was transferred; the refresh below
        // happens in both cases.
        URI[] dests = fileManager.transfer(op, sources, drive, currentFolder);
        
        refreshAction();
        if (dests != null) {
            int n = dests.length;
            String[] names = new String[n];
            
            for (int i = 0; i < n; ++i) {
                names[i] = FileManager.getName(dests[i], null);
            }
            
            selectShowItems(names);
            fileClipbod.notifyFolderChanged(this, drive, currentFolder);
            fileClipbod.notifyFileTransfered(this, op == FileManager.Op.CUT_PASTE, sources);
        }
    }
    
    /**
     * Clears the shared clipboard even when the rename is cancelled, so the clipboard holds no URI
     * of the old name.
     */
    private void renameAction() {
        FileItem fi = (FileItem) fileList.getSelectedValue();
        if (fi == null) return;
        
        String sourcePath = fi.getPath();
        String destPath = fileManager.rename(drive, sourcePath);

        FileClipboard fileClipboard = FileClipboard.getShared();
        fileClipboard.clear();
        
        refreshAction();
        if (destPath != null) {
            selectShowItem(PathUtil.getName(destPath));
            fileClipboard.notifyFolderChanged(this, drive, currentFolder);
        }
    }
    
    /**
     * Deletes every selected path and clears the shared clipboard; this pane always refreshes, but
     * other panes are notified only when at least one item was deleted.
     */
    private void deleteAction() {
        String[] paths = getSelectedPaths();
        if (paths == null) {
            return;
        }

        int deleted = fileManager.delete(drive, paths);

        FileClipboard fileClipboard = FileClipboard.getShared();
        fileClipboard.clear();
        
        refreshAction();
        if (deleted > 0) {
            fileClipboard.notifyFolderChanged(this, drive, currentFolder);    
        }
    }
    
    /**
     * Like getSelectedItems but returns each item's full drive path; null when nothing is
     * selected.
     */
    private String[] getSelectedPaths() {
        int[] indices = fileList.getSelectedIndices();
        
        if (indices != null) {
            int n = indices.length;
            if (n > 0) {
                String[] paths = new String[n];
                for (int i = 0; i < n; ++i) {
                    paths[i] = fileItems[indices[i]].getPath();
                }
                return paths;
            }
        }
        
        return null;
    }
    
    /**
     * Opens the first selected item as a zip folder. The work runs once, 250 ms later, from a
     * non-repeating Swing timer under a wait cursor; zipURL is final so the listener can capture
     * it.
     */
    private void browseZipAction() {
        int index = fileList.getSelectedIndex();
        
        if (index >= 0 && index < fileItems.length) {
            final URL zipURL = PathUtil.toURL(fileItems[index].getPath(), drive.getRootURI());

            Timer timer = new Timer(250, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        app.waitCursor(true);
                        try {
                            doBrowseZipAction(zipURL);
                        } finally {
                            app.waitCursor(false);
                        }
                    }
                });
            timer.setRepeats(false);
            timer.start();
        }
    }
    
    private void doBrowseZipAction(URL zipURL) {
        URL folderURL = null;

        // Builds a jar URL naming the archive root, so file:/docs/a.zip becomes
        // jar:file:/docs/a.zip!/, and opens it as a browse folder; a malformed result is reported
        // to the user instead.
        String jarURL = "jar:" + zipURL.toExternalForm() + "!/";
        try {
            folderURL = new URL(jarURL);
        } catch (MalformedURLException e) {
            Alert.showError(app.getHostComponent(), Msg.msg("BFP.cannotOpenFolder", jarURL, ThrowableUtil.reason(e)));
            return;
        }
        
        BrowseFilesAction.openFolder((AppBase) app, folderURL);
    }

    /**
     * Opens the first selected item in a navigation pane, through the same one-shot 250 ms timer
     * and wait cursor as browseZipAction.
     */
    private void openInNavigationPaneAction() {
        int index = fileList.getSelectedIndex();
        
        if (index >= 0 && index < fileItems.length) {
            final URL baseURL = PathUtil.toURL(fileItems[index].getPath(), drive.getRootURI());

            Timer timer = new Timer(250, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        app.waitCursor(true);
                        try {
                            OpenNavigationPaneAction.open(app, baseURL);
                        } finally {
                            app.waitCursor(false);
                        }
                    }
                });
            timer.setRepeats(false);
            timer.start();
        }
    }
    
    /**
     * How openFileItem treats an item; AUTO is resolved from the item itself to one of the other
     * modes.
     */
    private static enum OpenMode {
        DIRECTORY,    
        DOCUMENT,
        DOCUMENT_READ_ONLY,
        FILE_WITH_HELPER,
        AUTO,
    };

    /**
     * Opens only the first selected item, even when several are selected.
     */
    private void openAction(OpenMode openMode) {
        int index = fileList.getSelectedIndex();
        if (index >= 0 && index < fileItems.length) {
            openFileItem(fileItems[index], openMode);
        }
    }

    /**
     * AUTO picks DIRECTORY for folders, DOCUMENT or DOCUMENT_READ_ONLY for XML text according to
     * the item's read-only flag, and FILE_WITH_HELPER for anything else. A folder replaces the
     * listing and is pushed on the history; documents go to the edit service when the app has one;
     * other files go to a helper command when one is found.
     */
    private void openFileItem(FileItem fi, OpenMode openMode) {
        if (openMode == OpenMode.AUTO) {
            if (fi.isDirectory) {
                openMode = OpenMode.DIRECTORY;
            } else if (fi.isXMLText()) {
                if (fi.isReadOnly()) {
                    openMode = OpenMode.DOCUMENT_READ_ONLY;
                } else {
                    openMode = OpenMode.DOCUMENT;
                }
            } else {
                openMode = OpenMode.FILE_WITH_HELPER;
            }
        }
        
        String selectedPath = fi.getPath();
        
        switch (openMode) {
        case DIRECTORY:
            app.waitCursor(true);
            try {
                setCurrentFolder(selectedPath, true);
            } finally {
                app.waitCursor(false);
            }
            break;
        
        case DOCUMENT:
        case DOCUMENT_READ_ONLY:
            {
                EditDocumentService editDocumentService = app.getEditDocumentService();
                if (editDocumentService != null) {
                    URL url = PathUtil.toURL(selectedPath, drive.getRootURI());
                    editDocumentService.editDocument(url, false, openMode == OpenMode.DOCUMENT_READ_ONLY);
                }
            }
            break;
        
        case FILE_WITH_HELPER:
            {
                URL url = PathUtil.toURL(selectedPath, drive.getRootURI());
                Container host = app.getHostComponent();

                String command = HelperApplications.findByURIExtension(url, 10, host);
                if (command != null) {
                    HelperApplications.doInvokeCommand(command, host);
                }
            }
            break;

        default:
            break;
        }
    }
    
    /**
     * Moves navigationTop back one entry and shows that folder without pushing, so the later
     * entries remain as forward history. Example: stack [/, /a, /b] with top 2 becomes top 1
     * showing /a.
     */
    private void backAction() {
        if (navigationTop > 0) {
            String path = navigationStack.get(navigationTop - 1);
            --navigationTop;
            app.waitCursor(true);
            try {
                setCurrentFolder(path, false);
            } finally {
                app.waitCursor(false);
            }
        }
    }
    
    /**
     * Mirror of backAction: advances navigationTop when a forward entry exists and shows it
     * without pushing.
     */
    private void forwardAction() {
        if ((navigationTop + 1) < navigationStack.size()) {
            String path = navigationStack.get(navigationTop + 1);
            ++navigationTop;
            app.waitCursor(true);
            try {
                setCurrentFolder(path, false);
            } finally {
                app.waitCursor(false);
            }
        }
    }
    
    /**
     * Goes up one level and pushes it on the history; when getParent returns null nothing happens,
     * which covers Alt-Up pressed while the parent button is disabled.
     */
    private void parentAction() {
        String parent = PathUtil.getParent(currentFolder);
        
        if (parent != null) {
            app.waitCursor(true);
            try {
                setCurrentFolder(parent, true);
            } finally {
                app.waitCursor(false);
            }
        }
    }
    
    /**
     * Navigates to the chosen ancestor unless it is already shown; the equality check makes
     * choosing the first entry, the current folder, do nothing.
     */
    private void ancestorAction() {
        String ancestor = (String) ancestorCombo.getSelectedItem();
        
        if (ancestor != null && !ancestor.equals(currentFolder)) {
            app.waitCursor(true);
            try {
                setCurrentFolder(ancestor, true);
            } finally {
                app.waitCursor(false);
            }
        }
    }
    
    /**
     * Refresh used after operations; keeps drive caches.
     */
    private void refreshAction() {
        refreshAction(false);
    }
    
    /**
     * Re-lists the current folder while keeping the user's view: selected names are saved, the
     * listing rebuilt, the names reselected, and the old visible rectangle scrolled back into view
     * once the new model is laid out. true first clears the drive caches, as the toolbar button
     * and F5 do.
     */
    private void refreshAction(boolean reloadDriveProperties) {
        if (reloadDriveProperties) {
            Drives.clearCaches();
        }
        
        app.waitCursor(true);
        try {
            String[] selection = saveSelection();
            Rectangle visibleRect = fileList.getVisibleRect();
            
            // Pushing the same folder adds no history entry but still drops any forward entries,
            // because navigateTo trims them before comparing.
            setCurrentFolder(currentFolder, true);
            
            restoreSelection(selection);

            // Keep the same part of the list showing.
            final Rectangle rect = visibleRect;
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fileList.scrollRectToVisible(rect);
                    }
                });
        } finally {
            app.waitCursor(false);
        }
    }
    
    /**
     * Records the selection by name, since a refresh replaces every FileItem and indices may
     * shift; returns null when nothing is selected.
     */
    private String[] saveSelection() {
        String[] selection = null;
        
        int[] indices = fileList.getSelectedIndices();
        if (indices != null && indices.length > 0) {
            selection = new String[indices.length];
            for (int i = 0; i < indices.length; ++i) {
                selection[i] = fileItems[indices[i]].name;
            }
        }
        
        return selection;
    }
    
    /**
     * Reselects each saved name still present and skips names that vanished; it does not clear
     * first because setModel has already cleared the old selection.
     */
    private void restoreSelection(String[] selection) {
        if (selection != null) {
            for (String name : selection) {
                int index = indexOfItem(fileItems, name);
                if (index >= 0) {
                    fileList.addSelectionInterval(index, index);
                }
            }
        }
    }

    /**
     * Linear search by exact, case-sensitive name; returns the first match or -1.
     */
    private static int indexOfItem(FileItem[] items, String name) {
        int n = items.length;
        for (int i = 0; i < n; ++i) {
            if (items[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Central navigation step: stops previews, reads the folder and its children in one
     * getProperties call, turns them into sorted FileItems, optionally records the folder in
     * history, then updates the form and restarts previews. A failed or non-folder listing leaves
     * an empty list rather than an error.
     */
    private void setCurrentFolder(String folder, boolean pushOnNavigationStack) {
        stopPreview();

        assert(folder != null);
        this.currentFolder = folder;
        currentFolderIsReadOnly = false;
        
        // We query drive for the properties of this folder and of all items
        // in this folder in one stroke.
        PropertyList[] items = null;
        try {
            // With the true flag the first entry describes the folder itself and the rest its
            // children, which the handling below relies on.
            items = drive.getProperties(currentFolder, Property.LONG_LISTING, true);
            if (items != null && items.length > 0) {
                // Example: three entries whose first is a directory yield two child items; a
                // listing holding only the folder yields an empty array.
                if (items[0].isDirectory()) {
                    currentFolderIsReadOnly = items[0].isReadOnly();
                    // Exclude this folder from items.
                    if (items.length > 1) {
                        items = ArrayUtil.subArray(items, 1);
                    } else {
                        items = PropertyList.NO_PROPERTY_LISTS;
                    }
                } else {
                    // What we asked for was actually not a folder.
                    items = null;
                }
            }
        } catch (IOException ignored) {
            // File not found, etc.
            // -- items == null
        }
        
        if (items == null) {
            items = PropertyList.NO_PROPERTY_LISTS;
        }

        // Turn PropertyList[] into FileItem[].
        int n = items.length;
        fileItems = new FileItem[n];
        for (int i = 0; i < n; ++i) {
            fileItems[i] = new FileItem(items[i]);
        }
        
        // Sort FileItems...
        if (n > 1) {
            // Directories come first, then files, each group by name; see FileItem.compareTo.
            Arrays.sort(fileItems);
        }

        if (pushOnNavigationStack) {
            navigateTo(currentFolder);
        }

        updateForm();
        startPreview();
    }
    
    /**
     * Trims forward history above navigationTop, then appends folder unless it already is the
     * entry at navigationTop. Example: stack [/, /a, /b] with top 1 and folder /c becomes [/, /a,
     * /c] with top 2; with folder /a it becomes [/, /a] with top 1.
     */
    private void navigateTo(String folder) {
        int m = navigationStack.size() - 1;
        for (int i = m; i > navigationTop; --i) {
            navigationStack.remove(i);
        }
        
        if (navigationStack.size() == 0 || 
            !folder.equals(navigationStack.get(navigationTop))) {

            navigationStack.add(folder);
            ++navigationTop;
        }
    }
    
    /**
     * Brings every control in line with the current folder and history: back and forward
     * enablement and tooltips naming their target folders, the ancestor combo, the parent button,
     * the list model and the tab label.
     */
    private void updateForm() {
        assert(currentFolder != null);

        if (navigationTop > 0) {
            backButton.setEnabled(true);
            backButton.setToolTipText(Msg.msg("BFP.backTo",
                                              navigationStack.get(navigationTop - 1),
                                              backAccel));
        } else {
            backButton.setEnabled(false);
            backButton.setToolTipText(Msg.msg("BFP.backToolTip",
                                              backAccel));
        }
        if ((navigationTop + 1) < navigationStack.size()) {
            forwardButton.setEnabled(true);
            forwardButton.setToolTipText(Msg.msg("BFP.forwardTo",
                                                 navigationStack.get(navigationTop + 1),
                                                 forwardAccel));
        } else {
            forwardButton.setEnabled(false);
            forwardButton.setToolTipText(Msg.msg("BFP.forwardToolTip",
                                                 forwardAccel));
        }

        // Lists the folder and its ancestors from nearest to farthest until getParent returns
        // null; for /a/b the entries run /a/b, /a and so on upward.
        DefaultComboBoxModel ancestorModel = new DefaultComboBoxModel();
        String s = currentFolder;
        while (s != null) {
            ancestorModel.addElement(s);
            s = PathUtil.getParent(s);
        }
        ancestorCombo.setModel(ancestorModel);
        ancestorCombo.setEnabled(ancestorModel.getSize() > 0);

        // Disabled at the root; Alt-Up can still reach parentAction, which checks for a null
        // parent itself.
        parentButton.setEnabled(!currentFolder.equals("/"));

        setFileItems(fileList, fileItems);
        // A newly installed model starts scrolled to the top.
        fileList.ensureIndexIsVisible(0);

        // The tab label comes from getLabel, which depends on currentFolder, so the tab strip is
        // laid out and repainted again.
        if (tab != null) {
            // tab label might have changed...
            TabbedSplitPane tabbedSplitPane = tab.getPane();
            tabbedSplitPane.doLayout();
            tabbedSplitPane.repaintAllTabs();
        }
    }
    
    /**
     * Installs a fresh model, which also clears the list's selection; callers that need the
     * selection save and restore it by name.
     */
    private static void setFileItems(JList list, FileItem[] fileItems) {
        DefaultListModel model = new DefaultListModel();
        for (FileItem fi : fileItems) {
            model.addElement(fi);
        }
        list.setModel(model);
    }
    
    /**
     * Used by F4: flips the toggle button itself, then does what a click would do.
     */
    private void togglePreviewAction() {
        previewButton.setSelected(!previewButton.isSelected());
        previewAction();
    }
    
    /**
     * Re-renders every row at its new height while keeping the middle visible row centred.
     * Example: with rows 10 to 20 visible the anchor is row 15; with a 400-pixel viewport and a
     * 20-pixel row, the target rectangle starts 190 pixels above that row and is 400 pixels tall.
     */
    private void previewAction() {
        app.waitCursor(true);
        try {
            String[] selection = saveSelection();

            int previewIndex = -1;
            int firstVisibleIndex = fileList.getFirstVisibleIndex();
            int lastVisibleIndex = fileList.getLastVisibleIndex();
            if (firstVisibleIndex >= 0 && lastVisibleIndex >= 0) {
                previewIndex = firstVisibleIndex + (( lastVisibleIndex - firstVisibleIndex) / 2);
            }

            doPreviewAction();

            restoreSelection(selection);
            
            if (previewIndex >= 0 && previewIndex < fileItems.length) {
                // The list sits directly in the scroll pane's viewport, so its parent is a
                // JViewport.
                Dimension d = ((JViewport) fileList.getParent()).getExtentSize();
                Rectangle rect = fileList.getCellBounds(previewIndex, previewIndex);

                rect.y -= ((d.height - rect.height) / 2);
                rect.height = d.height;

                final Rectangle r = rect;
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            fileList.scrollRectToVisible(r);
                        }
                    });
            }
        } finally {
            app.waitCursor(false);
        }
    }
    
    /**
     * Re-installing the model makes the list measure every cell again through the renderer, whose
     * height depends on the preview toggle.
     */
    private void doPreviewAction() {
        stopPreview();
        setFileItems(fileList, fileItems);
        startPreview();
    }    
    
    private void splitAction() {
        app.waitCursor(true);
        try {
            doSplitAction();
        } finally {
            app.waitCursor(false);
        }
    }

    /**
     * Looks for another browse pane showing the same folder URL; if found it is shown and, when
     * both tabs sit on the same side, moved to the other side. Otherwise a new pane for this
     * folder is created and added next to this pane's tab. Either way the other pane gets focus
     * after the queued changes are processed.
     */
    private void doSplitAction() {
        URL folderURL = getCurrentFolderURL();
        BrowseFilesPane bfp2 = null;
        
        // If a BrowseFilesPane matching this pane is already present, bring
        // it into view.
        AppPart[] parts = app.getParts();
        for (AppPart part : parts) {
            if (part instanceof BrowseFilesPane) {
                BrowseFilesPane bfp = (BrowseFilesPane) part;
                // Excluding this pane means a lone pane always leads to a new one.
                if (bfp != this && bfp.getCurrentFolderURL().equals(folderURL)) {
                    bfp2 = bfp;
                    break;
                }
            }
        }

        if (bfp2 != null) {
            app.ensurePartIsVisible(bfp2);

            // If both tabs are on the same side, move bfp2.tab to the other side.
            BrowseFilesTab tab2 = bfp2.tab;
            if (tab.isAtStart() == tab2.isAtStart()) {
                tab2.getPane().moveTab(tab2, !tab2.isAtStart());
            }
        } else {
            // Create a new BrowseFilesPane.
            try {
                bfp2 = new BrowseFilesPane(folderURL);
            } catch (IOException e) {
                Alert.showError(app.getHostComponent(),
                                Msg.msg("BFP.cannotOpenFolder",
                                        URLUtil.toLabel(folderURL),
                                        ThrowableUtil.reason(e)));
                return;                
            }

            // Add the new tab relative to this pane's tab.
            ((AppBase) app).addTab(new BrowseFilesTab(bfp2), tab, true);
        }
        
        // Give keyboard focus to the other BrowseFilesPane.
        final BrowseFilesPane bfp = bfp2;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    bfp.focusPane();
                }
            });
    }
    
    /**
     * Reuses a search pane rooted at this folder on the very same Drive object, or creates one
     * added beside this pane's tab; a construction error is reported and ends the action.
     */
    private void searchAction() {
        SearchFilesPane sfp = null;
        
        // If a SearchFilesPane matching this pane is already present, bring
        // it into view.
        AppPart[] parts = app.getParts();
        for (AppPart part : parts) {
            if (part instanceof SearchFilesPane) {
                SearchFilesPane p = (SearchFilesPane) part;
                if (p.getDrive() == drive && 
                    p.getCurrentFolder().equals(currentFolder)) {

                    sfp = p;
                    break;
                }
            }
        }

        if (sfp != null) {
            app.ensurePartIsVisible(sfp);
        } else {
            // Create a new SearchFilesPane.
            try {
                sfp = new SearchFilesPane(drive, currentFolder);
            } catch (IOException e) {
                Alert.showError(app.getHostComponent(),
                                Msg.msg("BFP.cannotSearchFolder",
                                        URLUtil.toLabel(getCurrentFolderURL()),
                                        ThrowableUtil.reason(e)));
                return;                
            }

            SearchFilesTab tab2 = new SearchFilesTab(sfp);
            // Add the new tab relative to this pane's tab.
            ((AppBase) app).addTab(tab2, tab, false);
        }
        
        // Give keyboard focus to the SearchFilesPane.
        final SearchFilesPane sfp2 = sfp;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    sfp2.focusPane();
                }
            });
    }
    
    //-----------------------------------------------------------------------------
    // AppPane implementation

    public void setLabel(String label) {
    }
    
    /**
     * Derived from the drive and folder, so it changes on every navigation, which is why
     * updateForm repaints the tab strip.
     */
    public String getLabel() {
        return SearchFilesPane.folderPathToLabel(drive, currentFolder);
    }

    public void setIcon(Icon icon) {
    }
    
    public Icon getIcon() {
        return icon;
    }

    public void setHelpId(String helpId) {
    }

    public String getHelpId() {
        return "browseFilesPane";
    }
    
    //---------------------------------------------------------------------------

    public void initApp(App app, String id) {
        // Must run before any navigation or action: it sets app, the MIME table, the FileManager
        // and the history stack the rest of the pane uses.
        this.app = app;
        this.id = id;

        app.setHelpId(this, getHelpId());
        
        mimeTypes = MIMETypes.getMIMETypes(app);

        FileClipboard.getShared().addListener(this);

        // Anonymous subclass routing FileManager's wait cursor and status messages to the app.
        fileManager = new FileManager(app.getHostComponent()) {
                protected void waitCursor(boolean wait) {
                    app.waitCursor(wait);
                }
                
                protected void showStatus(String s) {
                    app.showStatus(s, false);
                }
            };
        fileManager.setKnownMIMETypes(mimeTypes);
        
        app.addOpenedDocumentHook(this);

        // History starts with the initial folder at index 0; the first refresh then finds it
        // already on top and adds nothing.
        navigationStack = new ArrayList<String>();
        navigationStack.add(currentFolder);
        navigationTop = 0;

        // The first listing is loaded later on the event thread rather than inside initApp.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshAction();
                }
            });
    }
    
    public App getApp() {
        return app;
    }
    
    public String getId() {
        return id;
    }
    
    public void applyPreferences() {
    }
    
    public void flushPreferences() {
    }
    
    public void activeEditorChanged() {
    }
    
    public void validityStateChanged() {
    }
    
    public void namespacePrefixesChanged() {
    }
    
    public void saveStateChanged() {
    }
    
    public void undoStateChanged() {
    }
    
    public void editingContextChanged() {
    }
        
    public boolean isEditingContextSensitive() {
        return false;
    }
    
    /**
     * Cleanup runs once: drive is set to null at the end, so a second call does nothing and queued
     * updateFileItem runs return early.
     */
    public void destroyApp() {        
        if (drive != null) {
            // The preview thread is stopped before the drive is released, since that thread reads
            // images from the drive.
            terminatePreview();
            FileClipboard.getShared().removeListener(this);
            app.removeOpenedDocumentHook(this);
            Drives.release(drive);
            drive = null;
        }
    }
    
    //-----------------------------------------------------------------------------
    // OpenedDocumentHook implementation

    public boolean creatingDocument(OpenedDocument document, URL url) {
        // Removes any location left by an earlier Save As on this document, so updateFileItem2
        // does not act on a stale old location.
        document.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);
        return true;
    }
    
    /**
     * After a successful creation of a document that already has a location, updateFileItem2
     * refreshes the listing if that location lies inside the shown folder; documents still needing
     * Save As are skipped.
     */
    public void documentCreated(OpenedDocument document, HookStatus status) {
        if (status == HookStatus.SUCCESS) {
            if (!document.isSaveAsNeeded()) {
                updateFileItem2(document, status);
            }
        }
    }
    
    public void documentOpened(OpenedDocument document, HookStatus status) {
        // Opening, read-only changes, saving and closing each re-read the single row for the
        // document when it sits directly in the shown folder.
        updateFileItem(document, status);
    }
    
    public boolean openingDocument(OpenedDocument document, URL url, boolean readOnly) {
        return true;
    }

    public void readOnlyStateChanged(OpenedDocument document, HookStatus status) {
        updateFileItem(document, status);
    }

    public boolean savingDocument(OpenedDocument document) {
        return true;
    }
    
    public void documentSaved(OpenedDocument document, HookStatus status) {
        updateFileItem(document, status);
    }

    public boolean savingDocumentAs(OpenedDocument document, URL url) {
        // Remembers the location before Save As so documentSavedAs can re-read the row left at the
        // old place.
        document.putProperty(DOC_URL_BEFORE_SAVE_AS_PROP, document.getLocation());
        return true;
    }

    public void documentSavedAs(OpenedDocument document, HookStatus status) {
        updateFileItem2(document, status);
    }
    
    public boolean checkingDocument(OpenedDocument document) {
        return true;
    }
    
    public Diagnostic[] documentChecked(OpenedDocument document, HookStatus status,
                                        Diagnostic[] diagnostics) {
        return diagnostics;
    }

    public boolean closingDocument(OpenedDocument document) {
        return true;
    }
    
    public void documentClosed(OpenedDocument document, HookStatus status) {
        updateFileItem(document, status);
    }
    
    public void documentDisposed(final OpenedDocument document) {}
    
    /**
     * Acts only on success and only when the document sits directly in the shown folder, found by
     * comparing parent URLs; the update itself is deferred to the event queue.
     */
    private void updateFileItem(OpenedDocument document, HookStatus status) {
        if (status == HookStatus.SUCCESS) {
            final URL url = document.getLocation();

            if (getCurrentFolderURL().equals(URLUtil.getParent(url))) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateFileItem(url);
                        }
                    });
            }
        }
    }
    
    /**
     * Finds the row whose name equals the document's base name and re-reads just that item under a
     * wait cursor.
     */
    private void updateFileItem(URL url) {
        // Queued as a document closed, the pane may since have been destroyed (on quitting).
        if (drive == null) {
            return;
        }

        String docFilename = URLUtil.getBaseName(url);
        
        int n = fileItems.length;
        for (int i = 0; i < n; ++i) {
            if (fileItems[i].name.equals(docFilename)) {
                app.waitCursor(true);
                try {
                    updateFileItem(docFilename, i);
                } finally {
                    app.waitCursor(false);
                }
                break;
            }
        }
    }
    
    /**
     * Replaces one FileItem with freshly read properties in both fileItems and the list model,
     * keeping them index-aligned. If the item cannot be read the old entry stays. Previews are
     * restarted afterwards, and since the new item has no image yet, its thumbnail is made again.
     */
    private void updateFileItem(String name, int index) {
        // Avoid conflicts with preview thread.
        stopPreview();
        
        FileItem fi2 = null;

        try {
            PropertyList itemProperties = drive.getProperties(PathUtil.resolve(currentFolder, name), Property.LONG_LISTING);
            if (itemProperties != null) {
                fi2 = new FileItem(itemProperties);
            }
        } catch (IOException e) {
            // File not found
            // -- fi2 == null
        }

        if (fi2 != null) {
            fileItems[index] = fi2;
            DefaultListModel model = (DefaultListModel) fileList.getModel();
            model.setElementAt(fi2, index);
        }

        startPreview();
    }
    
    /**
     * Handles creation and Save As. The stored old location is removed from the document first,
     * even on failure. On success the folder is refreshed if the new location lies inside the
     * shown folder, and if the document moved away from a location directly in the shown folder,
     * that old row is re-read too.
     */
    private void updateFileItem2(OpenedDocument document, HookStatus status) {
        final URL prevDocURL = (URL) document.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);

        if (status == HookStatus.SUCCESS) {
            final URL url = document.getLocation();

            if (URLUtil.isAncestorOf(getCurrentFolderURL(), url)) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshAction();
                        }
                    });
            }
            if (prevDocURL != null && !prevDocURL.equals(url) &&
                getCurrentFolderURL().equals(URLUtil.getParent(prevDocURL))) {

                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateFileItem(prevDocURL);
                        }
                    });
            }
        }
    }
    
    //---------------------------------------------------------------------------

    private final class FileItem
        implements FileInfo, Comparable<FileItem> {

        /**
         * All fields are final except preview, which PreviewThread fills in later. name is the
         * last path segment of the listed path.
         */
        public final String name;
        // ...currentFolder is common to all items.
        
        public final boolean isReadOnly;
        public final boolean isDirectory;
        public final long length;
        public final String contentType; // may be null, only for files
        public final Date lastModified;  // may be null, only for files
        /**
         * Locks reported by the drive; may be null or empty, and when non-empty the first lock
         * decides the badge drawn on the icon.
         */
        public final Lock[] locks;
        
        // Computed from contentType-- may be == directoryIcon (or fileIcon). Never null.
        public final Icon icon;
        
        // Combination of the *_ITEM flags.
        public final byte kind; 
        
        /**
         * Thumbnail written by PreviewThread and read by the renderer on the event thread, so it
         * is accessed only through the synchronized methods below.
         */
        private Image preview;
        
        /**
         * Name-only placeholder used by the renderer when it has no real item: a plain file with
         * no kind flags, length -1 and no locks.
         */
        public FileItem(String name) {
            this.name = name;
            this.isReadOnly = false;
            this.isDirectory = false;
            this.length = -1;
            this.lastModified = null;
            this.contentType = null;
            this.locks = null;
            this.icon = fileIcon;
            this.kind = 0;
        }
        
        /**
         * Directories get no length, type or date and never any kind flags. For files the MIME
         * table is looked up by type and name; a match supplies the icon, the flags and, when the
         * drive gave no type, the table's MIME type. Without a match only the zip test is made and
         * the default file icon is used.
         */
        public FileItem(PropertyList item) {
            this.name = PathUtil.getName(item.path);
            this.isReadOnly = item.isReadOnly();
            this.isDirectory = item.isDirectory();

            IconResource defaultIcon;
            Icon baseIcon;

            if (isDirectory) {
                length = -1;
                contentType = null;
                lastModified = null;
                defaultIcon = directoryIcon;
                baseIcon = directoryIcon;
                kind = 0;
            } else {
                length = item.getLength();
                String type = item.getContentType();
                lastModified = item.getLastModifiedDate();
                defaultIcon = fileIcon;
                byte kk = 0;

                MIMETypes.Info info = mimeTypes.get(type, name);

                if (info != null) {
                    contentType = type == null ? info.mimeType : type;

                    baseIcon = info.icon;

                    if (info.isXMLDocument()) {
                        kk |= XML_DOCUMENT_ITEM;
                    }
                    if (info.isImage()) {
                        kk |= IMAGE_ITEM;
                    }
                    // Displayable means an image toolkit exists for the file's extension; only
                    // such items get thumbnails.
                    if (ImageToolkits.getToolkitForExtension(name) != null) {
                        kk |= DISPLAYABLE_ITEM;
                    }
                    if (info.isZipArchive) {
                       kk |= ZIP_ARCHIVE_ITEM;
                    }
                } else {
                    contentType = type;
                    baseIcon = null;

                    if (MIMETypes.isZipArchive(contentType, name)) {
                       kk |= ZIP_ARCHIVE_ITEM;
                    }
                }
                kind = kk;
            }

            locks = item.getLocks();
            // Example: a locked file whose type icon is an IconResource gets that icon's image
            // with a shared or exclusive badge chosen by locks[0]; other icon classes fall back to
            // the default file or folder image.
            if (locks == null || locks.length == 0) {
                this.icon = baseIcon == null ? defaultIcon : baseIcon;
            } else {
                Image image1;
                Image image2;

                if (baseIcon != null && baseIcon instanceof IconResource) {
                    image1 = ((IconResource) baseIcon).image;
                } else {
                    image1 = defaultIcon.image;
                }
                if (locks[0].isShared()) {
                    image2 = sharedLockImage;
                } else {
                    image2 = exclusiveLockImage;
                }
                this.icon = new BadgedIcon(image1, image2);
            }
        }
        
        /**
         * True at once for XML documents that are not images. Otherwise, for items with a content
         * type, a helper is looked up by MIME type, then by extension, and the item counts as XML
         * text only if the internal helper recognizes that command. Directories and typeless items
         * return false.
         */
        public boolean isXMLText() {
            if ((kind & XML_DOCUMENT_ITEM) != 0 && (kind & IMAGE_ITEM) == 0) {
                return true;
            } else {
                boolean xmlText = false;
                // See if the helper application found for this file is
                // handled by the internal helper.
                if (contentType != null) {
                    String uriTemplate = 
                        HelperApplications.findByMimeType(MIMETypes.toMIMEType(contentType));
                    if (uriTemplate == null) {
                        uriTemplate = HelperApplications.findByURIExtension(name);
                    }
                    if (uriTemplate != null) {
                        InternalHelper helper = HelperApplications.getInternalHelper();
                        if (helper != null && helper.detectCommand(uriTemplate)) {
                            xmlText = true;
                        }
                    }
                }
                return xmlText;
            }
        }
        
        public boolean isZipArchive() {
            return ((kind & ZIP_ARCHIVE_ITEM) != 0);
        }
        
        public synchronized void setPreview(Image image) {
            this.preview = image;
        }
        
        public synchronized Image getPreview() {
            return preview;
        }
        
        //---------------------------------------------------------------------------
        // Comparable implementation

        public int compareTo(FileItem other) {
            // Directories sort before files; within each group names compare with
            // String.compareTo, so case matters and "Zeta" sorts before "alpha".
            if (isDirectory) {
                if (other.isDirectory) {
                    return name.compareTo(other.name);
                } else {
                    return -1;
                }
            } else {
                if (other.isDirectory) {
                    return 1;
                } else {
                    return name.compareTo(other.name);
                }
            }
        }
        
        /**
         * JList's keyboard type-ahead matches against this string.
         */
        public String toString() {
            return name;
        }
        
        //---------------------------------------------------------------------------
        // FileInfo implementation

        public String getPath() {
            // Built from the pane's currentFolder at call time, so the path is right only while
            // the item belongs to the listing shown.
            return PathUtil.resolve(currentFolder, name);
        }
        
        /**
         * Items come from a listing, so they are reported as existing without asking the drive
         * again.
         */
        public boolean exists() {
            return true;
        }
        
        public boolean isReadOnly() {
            return isReadOnly;
        }
        
        public boolean isFile() {
            return !isDirectory;
        }
        
        public boolean isDirectory() {
            return isDirectory;
        }
        
        public long getLength() {
            return length;
        }
        
        public String getContentType() {
            return contentType;
        }
        
        public long getLastModified() {
            // -1 stands for an unknown date, as for directories.
            return lastModified == null ? -1 : lastModified.getTime();
        }
        
        public Lock[] getLocks() {
            return locks;
        }
    }

    /**
     * One lightweight component reused for every row: getListCellRendererComponent loads the row's
     * state and recomputes the layout, getPreferredSize reports it, and paint draws icon, name
     * and, with previews on for a displayable item, the thumbnail box under the name.
     */
    private final class FileItemRenderer
        extends Component
        implements ListCellRenderer {

        private FileItem fi;
        private boolean isSelected;
        private boolean cellHasFocus;
        
        private Font normalFont;
        private Font italicFont;
        private Font boldFont;

        private Color textColor;
        private Color selectedTextColor;
        private Color selectionBackgroundColor;
        private Color focusBorderColor;
        private Color previewBorderColor;
        private Color disabledTextColor;
        private Color disabledSelectedTextColor;

        private int nameX;
        private int nameY;
        private int previewY;
        private Dimension layoutSize;
        
        public FileItemRenderer() {
            // The shared sizes are computed through AWTUtil.px on first construction;
            // ITEM_PREVIEW_SIZE is nonzero afterwards, which marks them as done.
            if (ITEM_PREVIEW_SIZE == 0) {
                ITEM_PADDING = AWTUtil.px(2);
                ITEM_NAME_GAP = AWTUtil.px(4);
                ITEM_PREVIEW_GAP = AWTUtil.px(4);
                ITEM_PREVIEW_SIZE = AWTUtil.px(128);
            }
            
            normalFont = fileList.getFont();
            
            String fontFamily = normalFont.getFamily();
            int fontSize = normalFont.getSize();
            italicFont = new Font(fontFamily, Font.ITALIC, fontSize);
            boldFont = new Font(fontFamily, Font.BOLD, fontSize);
            
            textColor = fileList.getForeground();
            selectedTextColor = fileList.getSelectionForeground();
            selectionBackgroundColor = fileList.getSelectionBackground();
            // The focus border is the selection color shifted by -0.2 in brightness; disabled text
            // colors are greys derived from the list and selection backgrounds.
            focusBorderColor = AWTUtil.changeBrightness(selectionBackgroundColor, -0.2f);
            
            disabledTextColor = AWTUtil.convertToGray(fileList.getBackground(), -0.2f);
            previewBorderColor = disabledTextColor;
            disabledSelectedTextColor = AWTUtil.convertToGray(selectionBackgroundColor, -0.2f);

            // Placeholder so relayout has something to measure before the first row is rendered.
            this.fi = new FileItem("???");
            
            setFont(normalFont);

            relayout();
        }
        
        /**
         * Non-FileItem values are shown through a name-only placeholder. Cut items are drawn bold
         * and disabled, which paint turns grey, and copied ones italic, according to the shared
         * clipboard's record of the item's URI.
         */
        public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus) {
            
            URI uri = null;
            
            if (value instanceof FileItem) {
                this.fi = (FileItem) value;
                uri = PathUtil.toURI(fi.getPath(), fi.isDirectory, drive.getRootURI());
            } else {
                this.fi = new FileItem(value.toString());
            }
            
            FileClipboard fileClipboard = FileClipboard.getShared();
                        
            if (uri != null && fileClipboard.isCut(uri)) {
                this.setFont(boldFont);
                this.setEnabled(false);
            } else if (uri != null && fileClipboard.isCopied(uri)) {
                this.setFont(italicFont);
                this.setEnabled(true);
            } else {
                this.setFont(normalFont);
                this.setEnabled(true);
            }
            
            this.isSelected = isSelected;
            this.cellHasFocus = cellHasFocus;

            relayout();
            return this;
        }
        
        /**
         * Computes text and preview positions and the preferred size. Example with ITEM_PADDING 2,
         * ITEM_NAME_GAP 4, ITEM_PREVIEW_GAP 4 and ITEM_PREVIEW_SIZE 128: a 16x16 icon and a
         * 60-pixel name in a font 14 high with ascent 11 give nameX 20, nameY 12 and size 84x20;
         * with preview the size is 152x152 and previewY 18.
         */
        private void relayout() {
            boolean preview = previewButton.isSelected() && 
                              ((fi.kind & DISPLAYABLE_ITEM) != 0);

            FontMetrics fm = getFontMetrics(getFont());
            int ascent = fm.getAscent();
            int advance;
            
            nameX = fi.icon.getIconWidth() + ITEM_NAME_GAP;
            advance = Math.max(fm.stringWidth(fi.name), 
                               preview ? ITEM_PREVIEW_SIZE : 0);
            int w = nameX + advance;

            int iconHeight = fi.icon.getIconHeight();
            int h = ascent + fm.getDescent(); // Font height
            nameY = ((iconHeight - h) / 2) + ascent;

            int height = Math.max(iconHeight, h);
            if (preview) {
                previewY = h + ITEM_PREVIEW_GAP;
                height += (ITEM_PREVIEW_GAP + ITEM_PREVIEW_SIZE);
            } else {
                previewY = -1;
            }
            
            layoutSize = new Dimension(
                w + (2 * ITEM_PADDING), 
                height + (2 * ITEM_PADDING)
            );
        }

        public Dimension getPreferredSize() {
            return layoutSize;
        }
        
        /**
         * Paints in row coordinates: selection background, focus border, the icon at the padding
         * corner, then the name in a color chosen by enabled and selected state.
         */
        public void paint(Graphics g) {            
            AWTUtil.setTextAntialiasing(g);
            
            if (isSelected) {
                g.setColor(selectionBackgroundColor);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            if (cellHasFocus) {
                g.setColor(focusBorderColor);
                g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
            }
            
            int baseX = ITEM_PADDING;
            int baseY = ITEM_PADDING;
            
            fi.icon.paintIcon(this, g, baseX, baseY);
            
            g.setFont(getFont());
            
            Color color;
            if (isEnabled()) {
                if (isSelected) {
                    color = selectedTextColor;
                } else {
                    color = textColor;
                }
            } else {
                if (isSelected) {
                    color = disabledSelectedTextColor;
                } else {
                    color = disabledTextColor;
                }
            }
            g.setColor(color);
            g.drawString(fi.name, baseX + nameX, baseY + nameY);
            
            // With previews on, a finished thumbnail is centred in the preview box with a
            // one-pixel frame around it; until then only the empty box is outlined. Example: a
            // 100x60 image is drawn 14 pixels right of and 34 pixels below the box corner.
            if (previewY >= 0) {
                Image image = fi.getPreview();
                
                if (image != null) {
                    int w = image.getWidth(null);
                    int h = image.getHeight(null);
                    
                    int x = baseX + nameX + ((ITEM_PREVIEW_SIZE - w) / 2);
                    int y = baseY + previewY + ((ITEM_PREVIEW_SIZE - h) / 2);

                    g.drawImage(image, x, y, null);

                    g.setColor(previewBorderColor);
                    g.drawRect(x - 1, y - 1, w + 1, h + 1);
                } else {
                    g.setColor(previewBorderColor);
                    g.drawRect(baseX + nameX, baseY + previewY, 
                               ITEM_PREVIEW_SIZE - 1, ITEM_PREVIEW_SIZE - 1);
                }
            }
        }
    }
    
    //---------------------------------------------------------------------------

    private final class FileList
        extends JList {
        
        /**
         * A non-null tooltip text registers the list with the tooltip manager, so
         * getToolTipText(MouseEvent) is consulted for each pointer position.
         */
        public FileList() {
            setToolTipText("");
        }
        
        /**
         * Two tips by pointer position: over the icon area it names the kind, folder, file or file
         * with type, plus any locks; elsewhere it gives the quoted path and, for files, size and
         * date, plus read-only state. Multi-line tips are converted to HTML for display.
         */
        public String getToolTipText(MouseEvent e) {
            Point point = e.getPoint();
            int index = fileList.locationToIndex(point);

            if (index < 0 || index >= fileItems.length) return null;
            FileItem fi = fileItems[index];
            
            StringBuilder sb = new StringBuilder();
            
            if (point.x < (fi.icon.getIconWidth() + ITEM_NAME_GAP)) {
                if (fi.isDirectory) {
                    sb.append(Msg.msg("BFP.folder"));
                } else {
                    String contentType = fi.contentType;
                    if (contentType == null) {
                        sb.append(Msg.msg("BFP.file"));
                    } else {
                        sb.append(Msg.msg("BFP.file2", contentType));
                    }
                }
            
                if (fi.locks != null && fi.locks.length > 0) {
                    sb.append('\n');
                    sb.append(Drive.toString(fi.locks));
                }
            } else {
                sb.append('"').append(fi.getPath()).append('"');
                
                if (!fi.isDirectory) {
                    if (fi.length >= 0) {
                        sb.append('\n');
                        sb.append(FileUtil.formatFileSize(fi.length));
                    }
                    if (fi.lastModified != null) {
                        sb.append('\n');
                        sb.append(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, 
                                                                 DateFormat.MEDIUM).format(fi.lastModified));
                    }
                }
                
                if (fi.isReadOnly()) {
                    sb.append('\n');
                    sb.append(Msg.msg("BFP.readOnly"));
                }
            }
            
            if (sb.length() > 0) {
                String tip = sb.toString();
                if (tip.indexOf('\n') >= 0) {
                    tip = DialogUtil.multiLineToHTML(tip);
                }
                return tip;
            } else {
                return null;
            }
        }
    }

    //---------------------------------------------------------------------------

    private void stopPreview() {
        // Only flags the current task; the thread notices between items and returns to waiting, so
        // the thread itself stays alive for the next task.
        if (previewThread != null) {
            previewTask.cancel = true;
        }
    }

    /**
     * Sets terminate and interrupts the thread so a blocked take returns, waits up to 3 seconds
     * for it to end, and stops it forcibly if it is still alive.
     */
    private void terminatePreview() {
        if (previewThread != null) {
            previewThread.terminate = true;
            previewThread.interrupt();
            try {
                previewThread.join(3000); // 3 seconds
            } catch (InterruptedException ignored) {}

            if (previewThread.isAlive()) {
                trace("Cannot gracefully terminate the preview thread. Killing it...");
                previewThread.stop();
            }
            previewThread = null;
        }
    }

    /**
     * Does nothing while previews are off. Recreates the thread if it has died, then queues a
     * snapshot of the current listing; put blocks the caller while an earlier task still waits in
     * the one-slot queue, until the thread takes it.
     */
    private void startPreview() {        
        if (!previewButton.isSelected()) {
            return;
        }
        
        if (previewThread != null && !previewThread.isAlive()) {
            trace("The preview thread seems to have crashed!");
            previewThread = null;
        }
        
        if (previewThread == null) {
            trace("Creating and starting the preview thread...");
            previewTask = new PreviewTask("/", new FileItem[0]);
            previewTasks = new ArrayBlockingQueue<PreviewTask>(1);
            previewThread = new PreviewThread();
            previewThread.start();
        }

        previewTask = new PreviewTask(currentFolder, fileItems);
        try {
            previewTasks.put(previewTask);
        } catch (InterruptedException ignored) {}
    }
    
    //-----------------------------------------------------------------------------
    
    private static final class PreviewTask {
        /**
         * Work order for PreviewThread: the folder the items belong to, the items, and a cancel
         * flag that the event thread sets through stopPreview.
         */
        public final String currentFolder;
        public final FileItem[] fileItems;
        public volatile boolean cancel;
        
        public PreviewTask(String currentFolder, FileItem[] fileItems) {
            this.currentFolder = currentFolder;
            // Snapshot of the array; the items themselves are shared.
            this.fileItems = fileItems.clone();
        }
    }

    /**
     * Daemon worker that takes tasks one at a time and makes thumbnails; its terminate flag and
     * the task's cancel flag are volatile because the event thread writes them.
     */
    private final class PreviewThread
        extends Thread {

        public volatile boolean terminate;
        
        public PreviewThread() {
            super("BrowseFilesPane.PreviewThread[" + drive.getRootURI() + "]");
            setDaemon(true);
        }
        
        /**
         * Loops until terminate is set. An interrupt during take leaves task null and leads
         * straight to the terminate check; an exception from a task is traced and the loop waits
         * for the next one.
         */
        public void run() {
            while (true) {
                if (terminate) {
                    trace("Preview thread terminated.");
                    return;
                }
                
                PreviewTask task = null;
                try {
                    task = previewTasks.take();
                } catch (InterruptedException ignored) {}
                if (terminate) {
                    trace("Preview thread terminated.");
                    return;
                }
                
                if (task != null) {
                    trace("Previewing in '" + PathUtil.toURL(task.currentFolder, true, drive.getRootURI()) + "'...");
                    
                    try {
                        execute(task);
                    } catch (Exception e) {
                        // FileNotFoundException
                        // IOException, etc
                        trace("Unexpected error in the preview thread: " + ThrowableUtil.reason(e));
                    }
                }
            }
        }
        
        /**
         * Walks the snapshot in order, checking terminate and cancel before each item, and makes a
         * thumbnail for each displayable item without one. A finished image is stored in the
         * shared FileItem and its row repainted on the event thread by snapshot index;
         * getCellBounds returns null for an index past the list's end, so no repaint happens then.
         */
        private void execute(PreviewTask task) {
            String currentFolder = task.currentFolder;
            FileItem[] fileItems = task.fileItems;

            for (int index = 0, n = fileItems.length; index < n; ++index) {
                FileItem fi = fileItems[index];
                
                if (terminate) {
                    trace("Terminating preview thread...");
                    return;
                } else if (task.cancel) {
                    trace("Preview thread stopped.");
                    return;
                }

                if ((fi.kind & DISPLAYABLE_ITEM) != 0 && fi.getPreview() == null) {
                    URL url = PathUtil.toURL(PathUtil.resolve(currentFolder, fi.name), 
                                             drive.getRootURI());
                    
                    Image preview = null;

                    try {
                        preview = createPreview(url);
                    } catch (Exception e) {
                        // Errors are only traced: this runs on a background thread.
                        trace("Cannot create a preview for '" + url + "': " + 
                                        ThrowableUtil.reason(e));
                    }
                    
                    if (preview != null) {
                        fi.setPreview(preview);
                        
                        final int visibleIndex = index;
                        SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    Rectangle rect = fileList.getCellBounds(visibleIndex, visibleIndex);
                                    if (rect != null) {
                                        fileList.repaint(rect);
                                    }
                                }
                            });
                    }
                    
                    // Yields after each attempted thumbnail so other threads get a turn between
                    // items.
                    Thread.yield();
                }
            }
        }
        
        /**
         * Asks the image toolkit for an image at most ITEM_PREVIEW_SIZE wide and tall, rendered at
         * 96 DPI.
         */
        private Image createPreview(URL url)
            throws Exception {

            Image image = ImageToolkits.createImage(url, 
                ITEM_PREVIEW_SIZE, SizeType.MAX, 
                ITEM_PREVIEW_SIZE, SizeType.MAX, 
                true, true, 96.0); // resolution in DPI
                
            return image;
        }
    }

    private static void trace(String msg) {
    }
    
    //-----------------------------------------------------------------------------

    private final class FileTransferHandler
        extends TransferHandler {

        //---------------------------------------------------------------------------
        // As drag source

        public int getSourceActions(JComponent comp) {
            // Drags are offered only when something is selected, and may copy or move.
            if (fileList.getSelectedIndex() < 0) {
                return NONE;
            }
            return COPY_OR_MOVE;
        }
        
        /**
         * Exports the selected items as a URI list against the drive root, with folder URIs built
         * using the directory flag.
         */
        protected Transferable createTransferable(JComponent comp) {
            Object[] items = fileList.getSelectedValues();
            if (items != null) {
                int n = items.length;
                if (n != 0) {
                    URI root = drive.getRootURI();
                    URI[] uris = new URI[n];
                    
                    for (int i = 0; i < n; ++i) {
                        FileItem fi = (FileItem) items[i];
                        uris[i] = PathUtil.toURI(fi.getPath(), fi.isDirectory, root);
                    }
                    
                    return new URIListTransferable(uris);
                }
            }
            return null;
        }

        /**
         * After a drag moved items away, this folder is refreshed later so the moved rows
         * disappear.
         */
        protected void exportDone(JComponent source, Transferable data, int action) {
            if (action == MOVE) {
                SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshAction();
                        }
                    });
            }
        }

        //---------------------------------------------------------------------------
        // As drop target

        public boolean canImport(TransferSupport support) {
            // Accepts only drops, not pastes, and only when some supported flavor yields a list;
            // an empty URI list still passes here but is rejected by importData.
            if (!support.isDrop()) {
                return false;
            }

            URI[] sourceURIs = getSourceURIs(support, null);
            if (sourceURIs == null) {
                return false;
            }

            return true;
        }
        
        /**
         * Tries the URI-list flavor, then a Java file list, then plain text, stopping at the first
         * non-null result. Also sets the drop action: MOVE unless the user asked for COPY or some
         * source lies outside this drive, and reports that choice through move[0] when move is
         * given.
         */
        private URI[] getSourceURIs(TransferSupport support, boolean[] move) {
            URI[] sourceURIs = null;

            try {
                if (support.isDataFlavorSupported(URIListDataFlavor.INSTANCE)) {
                    sourceURIs = fromString(support, URIListDataFlavor.INSTANCE);
                }

                if (sourceURIs == null && support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    sourceURIs = fromFileList(support);
                }

                if (sourceURIs == null && support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
                    sourceURIs = fromString(support, DataFlavor.stringFlavor);
                }
            } catch (Exception ignored) {
                // e.g UnsupportedFlavorException.
            }
                
            if (sourceURIs != null) {
                // Unless the user asked for a copy, propose a MOVE operation if
                // all sourceURIs are in the same Drive as this pane. Otherwise,
                // propose a COPY operation.
                boolean moveOk = support.getUserDropAction() != COPY;
                if (moveOk) {
                    for (URI sourceURI : sourceURIs) {
                        if (!Drives.contains(drive, sourceURI)) {
                            moveOk = false;
                            break;
                        }
                    }
                }
                
                if (move != null) {
                    move[0] = moveOk;
                }
                
                support.setDropAction(moveOk ? MOVE : COPY);
            }

            return sourceURIs;
        }

        /**
         * Reads the flavor's text and parses it as a URI list; a read failure or unparsable text
         * yields NO_URIS, which ends the flavor search.
         */
        private URI[] fromString(TransferSupport support, DataFlavor dataFlavor) {
            URI[] sourceURIs = null;
            String s = null;
                    
            try {
                s = (String) support.getTransferable().getTransferData(dataFlavor);
            } catch (Exception ignored) {}
            if (s != null) {
                sourceURIs = URIListDataFlavor.uriListFromString(s);
            }
            
            if (sourceURIs == null) {
                sourceURIs = NO_URIS;
            }
            return sourceURIs;
        }

        /**
         * Converts a dropped file list to URIs. An empty list returns null so the plain-text
         * flavor is still tried; a failure to read the list yields NO_URIS.
         */
        private URI[] fromFileList(TransferSupport support) {
            URI[] sourceURIs = null;
            List l = null;
                    
            try {
                l = (List) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Exception ignored) {}
            if (l != null) {
                int n = l.size();
                if (n <= 0) {
                    return null;
                }

                sourceURIs = URIListDataFlavor.uriListFromFileList(l);
            }
                        
            if (sourceURIs == null) {
                sourceURIs = NO_URIS;
            }
            return sourceURIs;
        }
        
        /**
         * The target is the current folder, or the folder row under the pointer when the drop is
         * onto rather than between rows. Dropping a folder onto itself falls back to the current
         * folder. The transfer runs later on the event queue, outside the drag-and-drop call, and
         * true is returned before it completes.
         */
        public boolean importData(TransferSupport support) {
            if (!support.isDrop()) {
                return false;
            }

            final boolean[] move = new boolean[1];
            final URI[] uris = getSourceURIs(support, move);
            if (uris == null || uris.length == 0) {
                return false;
            }

            String dstDirPath = currentFolder;
            JList.DropLocation dropLocation = fileList.getDropLocation();
            if (dropLocation != null) {
                int dropIndex = dropLocation.getIndex();
                if (dropIndex >= 0 && dropIndex < fileItems.length &&
                    fileItems[dropIndex].isDirectory() &&
                    !dropLocation.isInsert()) {
                    dstDirPath = fileItems[dropIndex].getPath();
                    if (ArrayUtil.indexOf(uris, PathUtil.toURI(dstDirPath, true, drive.getRootURI())) >= 0) {
                        // A folder dropped on itself is imported into
                        // currentFolder instead.
                        dstDirPath = currentFolder;
                    }
                }
            }
                
            final String targetDir = dstDirPath;
            
            // Perform the transfer outside the DnD context.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dropAction(move[0], uris, targetDir);
                    }
                });

            return true;
        }
    }
    
    /**
     * Moves or copies srcURIs into dstDirPath through the FileManager, clears the shared
     * clipboard, refreshes, and when anything arrived selects it by name and tells other panes
     * that dstDirPath changed and whether the sources were deleted. The names match rows only when
     * dstDirPath is the folder shown.
     */
    private void dropAction(boolean move, URI[] srcURIs, String dstDirPath) {
        FileManager.Op op = move ? FileManager.Op.MOVE : FileManager.Op.COPY;
        URI[] dstURIs = fileManager.transfer(op, srcURIs, drive, dstDirPath);

        FileClipboard fileClipboard = FileClipboard.getShared();
        fileClipboard.clear();

        refreshAction();
        if (dstURIs != null) {
            int n = dstURIs.length;
            String[] names = new String[n];
            
            for (int i = 0; i < n; ++i) {
                names[i] = FileManager.getName(dstURIs[i], null);
            }
            
            selectShowItems(names);
            fileClipboard.notifyFolderChanged(this, drive, dstDirPath);
            fileClipboard.notifyFileTransfered(this, move, srcURIs);
        }
    }
}
