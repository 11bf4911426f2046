/*
 * Browses one folder of a virtual drive in a Swing pane. The folder's entries appear in a list
 * with type icons, lock badges and optional image previews, and the pane offers back/forward
 * history, an ancestor combo, a popup menu, keyboard shortcuts, clipboard and drag-and-drop file
 * operations, and revision listing. setCurrentFolder is the hub: it stops the preview worker,
 * reads the folder's long listing from the drive, builds sorted FileItems, updates history and
 * widgets, then posts a new preview task. One daemon thread takes those tasks from a one-slot
 * queue, attaches previews to the shared FileItems and asks the event thread to repaint their
 * cells. initApp must run before any action; destroyApp stops the worker and releases the drive.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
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
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.CompareRevisionsAction;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPane;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.ChooseURLSupport;
import com.obdelio.xmleditapp.kit.CopyTemplate;
import com.obdelio.xmleditapp.kit.EditDocumentService;
import com.obdelio.xmleditapp.kit.HookStatus;
import com.obdelio.xmleditapp.kit.OpenedDocument;
import com.obdelio.xmleditapp.kit.OpenedDocumentHook;
import com.obdelio.xmleditapp.kit.part.NewAction;
import com.obdelio.xmleditapp.validatehook.Reason;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.FileInfo;
import com.obdelio.xmleditapp.vdrive.Lock;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.Property;
import com.obdelio.xmleditapp.vdrive.PropertyList;
import com.obdelio.xmleditapp.vdrive.Revision;
import com.obdelio.xmleditapp.vdrive.dialog.BadgedIcon;
import com.obdelio.xmleditapp.vdrive.dialog.FileClipboard;
import com.obdelio.xmleditapp.vdrive.dialog.FileManager;
import com.obdelio.xmleditapp.vdrive.dialog.RightAlignedRenderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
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

import org.xml.sax.InputSource;

/**
 * One pane per open folder view: it is both the AppPane shown in a tab and the listener for its
 * own buttons, menu items, keyboard actions, mouse clicks, shared-clipboard notifications and
 * opened-document hooks, all of which end up on the Swing event thread.
 */
final class BrowseFilesPane extends JPanel implements AppPane, OpenedDocumentHook, 
    FileClipboard.Listener, ActionListener, MouseListener
{
    /**
     * Property key put on an OpenedDocument by savingDocumentAs to remember the location before a
     * Save As; creatingDocument removes it, and updateFileItem2 reads and removes it once the Save
     * As has finished.
     */
    private static final String DOC_URL_BEFORE_SAVE_AS_PROP = 
                                                 "DOC_URL_BEFORE_SAVE_AS";
    /**
     * Shared empty result of fromString and fromFileList when the data is readable but yields no
     * URI; it is non-null, so canImport accepts it, while importData rejects a drop whose array
     * has length zero.
     */
    private static final URI[] NO_URIS = new URI[0];
    
    /**
     * Bit flags OR-ed into FileItem.kind. For example, an XML type whose extension an image
     * toolkit can also show gets 1|4 = 5, which isXMLText then rejects because a non-XML bit is
     * set.
     */
    private static final int XML_DOCUMENT_ITEM = 1;
    private static final int IMAGE_ITEM = 2;
    private static final int DISPLAYABLE_ITEM = 4;
    
    /**
     * Pixel sizes used only by FileItemRenderer.relayout and paint; padding is added on every
     * side, so a row grows by 2*ITEM_PADDING in each dimension.
     */
    private static final int ITEM_PADDING = 2;
    private static final int ITEM_NAME_GAP = 4;
    private static final int ITEM_PREVIEW_GAP = 4;
    /**
     * Both the width reserved for a preview box and the maximum width and height requested from
     * ImageToolkits, so a finished preview always fits inside the box drawn for it.
     */
    private static final int ITEM_PREVIEW_SIZE = 128;
    
    /**
     * Null until initApp runs; every action, hook and refresh dereferences it, so nothing may be
     * triggered before that call.
     */
    private App app;
    private String id;
    /**
     * Acquired through Drives.get in the constructor and released in destroyApp, which then sets
     * it to null and uses that null to make a second destroyApp call do nothing.
     */
    private Drive drive;
    /**
     * Drive-relative path of the folder on display, "/" for the root; FileItem.getPath resolves
     * item names against it whenever it is called.
     */
    private String currentFolder;
    /**
     * Fixed in the constructor; it decides whether getPopupMenu appends the revisions entry, and
     * therefore whether POPUP_MENU_LIST_REVISIONS is a valid menu index.
     */
    private boolean driveCanListRevisions;
    private Icon icon;

    private JToolBar toolBar;
    private JButton backButton;
    /**
     * Accelerator text such as the one configureButton builds for Alt+Left; kept because
     * updateForm rewrites the back and forward tooltips on every folder change and needs it again.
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
     * Lists the current folder followed by each ancestor up to the root; updateForm installs a
     * fresh model each time, and a selection fires the "ancestor" command.
     */
    private JComboBox ancestorCombo;
    private JList fileList;
    /**
     * Created in initApp with wait-cursor and status callbacks routed to the app; it performs
     * every create, rename, delete, lock and transfer with its own dialogs.
     */
    private FileManager fileManager;
    /**
     * Built once by getPopupMenu; showPopupMenu finds its items by position, so the POPUP_MENU_*
     * indices depend on the exact order items and separators are added.
     */
    private JPopupMenu popupMenu;
    
    /**
     * Loaded in initForm; both FileItem constructors read these icons and badge images, so they
     * must be set before the first FileItem is made, which happens inside the FileItemRenderer
     * constructor.
     */
    private ImageIcon directoryIcon;
    private ImageIcon fileIcon;
    private Image sharedLockImage;
    private Image exclusiveLockImage;
    /**
     * Set in initApp; FileItem(PropertyList) calls mimeTypes.get for every file, so a listing
     * built before initApp would fail on a null field.
     */
    private MIMETypes mimeTypes;
    
    /**
     * Back/forward history: navigationTop indexes the entry for the folder on display, entries
     * below it are back targets and entries above it are forward targets.
     */
    private ArrayList<String> navigationStack;
    private int navigationTop;
    /**
     * Sorted entries of the current folder, kept parallel to the list model so list indices index
     * this array directly; replaced as a whole by setCurrentFolder and changed in place only by
     * updateFileItem.
     */
    private FileItem[] fileItems;
    
    // Preview thread ----------------------------------------------------------
    
    private PreviewTask previewTask;
    /**
     * The queue holds at most one task, so put blocks until the worker has taken the previous one;
     * previewTask, the last task posted, is the one whose cancel flag stopPreview raises.
     */
    private ArrayBlockingQueue<PreviewTask> previewTasks;
    private PreviewThread previewThread;
    
    /**
     * Cancels only the pending work; the worker keeps running and waits for the next task. Called
     * before fileItems or the list model are replaced, so the worker does not keep filling items
     * that are being discarded.
     */
    private void stopPreview()
    {
        // previewTask is non-null whenever previewThread is, because startPreview assigns the task
        // before starting the thread.
        if (previewThread != null) {
            previewTask.cancel = true;
        }
    }
    
    /**
     * Used by destroyApp to end the worker for good: raise the flag, interrupt it out of a
     * blocking take, then wait up to 3000 ms for it to exit.
     */
    private void terminatePreview()
    {
        if (previewThread != null) {
            // The flag is written before the interrupt so that the worker, after take throws and
            // leaves its task null, reads terminate as true at the check that follows the take.
            previewThread.terminate = true;
            previewThread.interrupt();
            try {
                previewThread.join(3000);
            } catch (InterruptedException e) {
                // Ignore.
            }
            
            // Reached only when the join timed out with the worker still inside an image decode or
            // drive read.
            if (previewThread.isAlive()) {
                trace("Cannot gracefully terminate the preview thread. Killing it...");
                previewThread.stop();
            }
            
            // Clearing the field lets a later startPreview build a new worker and a new queue.
            previewThread = null;
        }
    }
    
    /**
     * Does nothing while the preview toggle is off, so folder changes then cost no background
     * work; otherwise it makes sure a live worker exists and posts a snapshot of the current
     * folder and its items.
     */
    private void startPreview()
    {
        if (! previewButton.isSelected()) {
            return;
        }
        
        // A worker can only be dead here if something escaped its run loop, which catches
        // Exception from each task but not Error; it is dropped and recreated below.
        if (previewThread != null && ! previewThread.isAlive()) {
            trace("The preview thread seems to have crashed!");
            previewThread = null;
        }
        
        if (previewThread == null) {
            trace("Creating and starting the preview thread...");
            previewTask = new PreviewTask("/", new FileItem[0]);
            // A new queue goes with each new worker, so a task left over in an old queue never
            // reaches the new thread.
            previewTasks = new ArrayBlockingQueue<PreviewTask>(1);
            previewThread = new PreviewThread();
            previewThread.start();
        }
        
        // PreviewTask clones the array, so later replacement of fileItems does not disturb the
        // worker; the FileItem objects themselves are shared, so a preview set on one shows up in
        // the list as soon as the cell is repainted.
        previewTask = new PreviewTask(currentFolder, fileItems);
        try {
            // If the event thread is interrupted while waiting for the queue slot, the task is
            // simply not posted and items stay without previews until the next startPreview.
            previewTasks.put(previewTask);
        } catch (InterruptedException e) {
            // Ignore.
        }
    }
    
    /**
     * Worker that renders previews one task at a time; it is a daemon, so it does not keep the JVM
     * alive when the application exits.
     */
    private final class PreviewThread extends Thread
    {
        /**
         * Written on the event thread by terminatePreview and read on the worker, hence volatile.
         */
        public volatile boolean terminate;
        
        public PreviewThread()
        {
            super("BrowseFilesPane.PreviewThread[" + drive.getRootURI() +"]");
            setDaemon(true);
        }
        
        public void run()
        {
            // terminate is checked both before and after the blocking take, because an interrupt
            // from terminatePreview makes take throw and leaves task null.
            for (;;) {
                if (terminate) {
                    trace("Preview thread terminated.");
                    break;
                }
                
                PreviewTask task = null;
                try {
                    task = previewTasks.take();
                } catch (InterruptedException e) {
                    // Ignore.
                }
                
                if (terminate) {
                    trace("Preview thread terminated.");
                    break;
                }
                
                // task is null only when take was interrupted; the loop then goes back to the
                // terminate check.
                if (task != null) {
                    trace("Previewing in '" + 
                          PathUtil.toURL(task.currentFolder, true, drive.getRootURI())
                          + "'...");
                     
                    // Catching Exception per task keeps the worker alive when one folder fails,
                    // for example when the drive cannot be read.
                    try {
                        execute(task);
                    } catch (Exception e) {
                        trace("Unexpected error in the preview thread: " + 
                              ThrowableUtil.reason(e));
                    }
                }
            }
        }
        
        /**
         * Walks the snapshot in list order and renders each displayable item that has no preview
         * yet. Both stop flags are checked before every item, so a cancel or terminate takes
         * effect between two images rather than in the middle of one.
         */
        private void execute(PreviewTask task)
        {
            String currentFolder = task.currentFolder;
            FileItem[] fileItems = task.fileItems;
            
            for (int i = 0, len = fileItems.length; i < len; ++ i) {
                FileItem item = fileItems[i];
                
                if (terminate) {
                    trace("Terminating preview thread...");
                    break;
                }
                
                if (task.cancel) {
                    trace("Preview thread stopped.");
                    break;
                }
                
                // Skips items that no image toolkit can show and items already previewed; because
                // toggling the preview reuses the same FileItems, previews survive a toggle, while
                // a refresh builds new items and so renders them again.
                if ((item.kind & DISPLAYABLE_ITEM) == 0 ||
                    item.getPreview() != null)
                {
                    continue;
                }

                // The URL is built from the task's folder, not the pane's current folder, since
                // the pane may have moved elsewhere while this task runs.
                URL url = PathUtil.toURL(PathUtil.resolve(currentFolder, item.name), 
                                         drive.getRootURI());

                Image image = null;
                try {
                    image = createPreview(url);
                } catch (Exception e) {
                    trace("Cannot create a preview for '" + url + "': " + 
                          ThrowableUtil.reason(e));
                }
                
                // A failed or null image leaves the item's preview null, so the next task posted
                // for the same items tries it again.
                if (image != null) {
                    item.setPreview(image);
                    
                    // The index refers to the snapshot; getCellBounds returns null when the list
                    // model has shrunk since then, and the repaint is skipped.
                    final int index = i;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Rectangle r = fileList.getCellBounds(index, index);
                            if (r != null) 
                                fileList.repaint(r);
                        }
                    });
                }
                
                // Yields after each item so the worker gives up the processor between images.
                Thread.yield();
            }               
        }
        
        private Image createPreview(URL url) throws Exception
        {
            // Asks for an image at most ITEM_PREVIEW_SIZE pixels wide and high; the remaining
            // arguments are passed to ImageToolkits as they stand.
            return ImageToolkits.createImage(url, ITEM_PREVIEW_SIZE,
                                             SizeType.MAX, ITEM_PREVIEW_SIZE,
                                             SizeType.MAX, true, true, 96);
        }
    }
    
    /**
     * Immutable apart from the volatile cancel flag, which the event thread sets while the worker
     * reads it.
     */
    private static final class PreviewTask
    {
        public final String currentFolder;
        public final FileItem[] fileItems;
        public volatile boolean cancel;
    
        public PreviewTask(String currentFolder, FileItem[] fileItems)
        {
            this.currentFolder = currentFolder;
            // Cloned so that the task owns its array regardless of what the pane later does with
            // its own fileItems.
            this.fileItems = fileItems.clone();
        }
    }
    
     /**
      * Has an empty body, so every trace message in the class is discarded.
      */
     private static void trace(String s)
     {
     }
     
    //--------------------------------------------------------------------------
    
    /**
     * Displays the directory indicated by a URL. This URL can be a file url
     * or a URL handled by a VDFS.
     * 
     * @param folderURL URL of the directory to be displayed.
     *
     * @exception IOException URL is syntactically wrong, or it cannot be
     * handled by the built-in VDFS, or the directory does not exist, etc.
     */
    public BrowseFilesPane(URL folderURL) throws IOException
    {
        // Clear global caches maintained by Drives.
        Drives.clearCaches();
        
        // One-element out-parameter: Drives.get returns the drive and stores the drive-relative
        // path of the URL in path[0].
        String[] path = new String[1];
        this.drive = Drives.get(folderURL, path);
        this.currentFolder = path[0];
        // Climbs up until a directory is found. For example, a URL naming /a/b/doc.xml ends at
        // /a/b when that is a directory; the loop stops at "/" without asking the drive, and a
        // null parent is replaced by "/" just below.
        while (currentFolder != null && !"/".equals(currentFolder) && 
               !drive.isDirectory(currentFolder))
        {
            this.currentFolder = PathUtil.getParent(currentFolder);
        }
        if (currentFolder == null) {
            this.currentFolder = "/";
        }
        
        // 0x200: the drive can list revisions.
        this.driveCanListRevisions = ((drive.getCapabilities() & 
                                       0x200) != 0);
        
        // The tab icon depends only on whether the starting URL is a file URL; every other URL
        // gets the network-folder icon.
        String iconFileName;
        if (URLUtil.isFileURL(folderURL)) {
            iconFileName = "folder.png";
        } else {
            iconFileName = "networkFolder.png";
        }
        this.icon = new ImageIcon(BrowseFilesPane.class.getResource(iconFileName));
        // Starts empty so that methods that index fileItems work before the first listing, which
        // initApp schedules.
        this.fileItems = new FileItem[0];
        
        // initForm runs while app is still null, so building the UI must not call app; the list
        // stays empty until the refresh that initApp posts.
        initForm();
    }
    
    /**
     * Set by initTab and possibly null; updateForm checks it, while doSplitAction and searchAction
     * pass it to addTab as the anchor for the new tab.
     */
    private BrowseFilesTab tab;

    void initTab(BrowseFilesTab tab)
    {
        this.tab = tab;
    }
    
    // Build UI ----------------------------------------------------------------
    
    private void initForm()
    {
        // Grid layout: row 0 holds the toolbar, row 1 the ancestor combo and row 2 the scrolled
        // file list, which takes all extra space.
        setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.insets.top = 2;
        cons.insets.left = 2;
        cons.insets.right = 2;
        
        toolBar = new JToolBar();
        cons.gridx = 0;
        cons.gridy = 0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 1;
        add(toolBar, cons);
        
        backButton = new JButton();
        // Only the back and forward accelerators are kept, because updateForm rebuilds those two
        // tooltips with the target folder on every change.
        backAccel = configureButton(backButton, "back", KeyEvent.VK_LEFT, 
                                    KeyEvent.ALT_MASK);
        backButton.setActionCommand("back");
        backButton.addActionListener(this);
        toolBar.add(backButton);
        
        forwardButton = new JButton();
        forwardAccel = configureButton(forwardButton, "forward", 
                                       KeyEvent.VK_RIGHT, KeyEvent.ALT_MASK);
        forwardButton.setActionCommand("forward");
        forwardButton.addActionListener(this);
        toolBar.add(forwardButton);
        
        parentButton = new JButton();
        configureButton(parentButton, "parent", KeyEvent.VK_UP, 
                        KeyEvent.ALT_MASK);
        parentButton.setActionCommand("parent");
        parentButton.addActionListener(this);
        toolBar.add(parentButton);
        
        toolBar.addSeparator();
        
        splitButton = new JButton();
        // The F2 to F5 buttons have no modifier, so configureButton builds their accelerator text
        // from the key name alone.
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
        // The preview toggle's click reaches actionPerformed as "preview" after Swing has already
        // flipped its selected state.
        configureButton(previewButton, "preview", KeyEvent.VK_F4, 0);
        previewButton.setActionCommand("preview");
        previewButton.addActionListener(this);
        toolBar.add(previewButton);
        
        refreshButton = new JButton();
        configureButton(refreshButton, "refresh", KeyEvent.VK_F5, 0);
        refreshButton.setActionCommand("refresh");
        refreshButton.addActionListener(this);
        toolBar.add(refreshButton);
        
        // Applied after all buttons are added, so every toolbar button gets the shared toolbar
        // configuration.
        DialogUtil.configureToolBar(toolBar);
        
        Font f = getFont();
        // Two points smaller than the pane font but never below 10; for example 12 gives 10, 11
        // gives 10 and 14 gives 12.
        Font smallerFont = new Font(f.getFamily(), Font.PLAIN,
                                    Math.max(10, f.getSize()-2));
        
        ancestorCombo = new JComboBox();
        ancestorCombo.setFont(smallerFont);
        // Right alignment keeps the end of a long path, the current folder's name, visible in a
        // narrow combo.
        ancestorCombo.setRenderer(new RightAlignedRenderer());
        ancestorCombo.setActionCommand("ancestor");
        ancestorCombo.addActionListener(this);
        cons.gridy ++;
        // The combo ends flush on the right edge, since the right inset is reset to zero before it
        // is added.
        cons.insets.right = 0;
        add(ancestorCombo, cons);
        
        // initForm is called only from the constructor, so the icons are loaded here before
        // FileItemRenderer is created below, whose constructor builds a placeholder FileItem that
        // needs fileIcon.
        if (directoryIcon == null) {
            directoryIcon = new ImageIcon(BrowseFilesPane.class.getResource("directory.png"));
            fileIcon = new ImageIcon(BrowseFilesPane.class.getResource("file.png"));
            
            sharedLockImage = ImageResource.get(BrowseFilesPane.class, "sharedLock.png");
            exclusiveLockImage = ImageResource.get(BrowseFilesPane.class, "exclusiveLock.png");
        }
        
        // FileList adds per-row tooltips; the font is set before the renderer is created because
        // FileItemRenderer copies the list's font and colors in its constructor.
        fileList = new FileList();
        fileList.setFont(smallerFont);
        fileList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // The renderer reads previewButton in relayout, so the toolbar must be built before this
        // line.
        fileList.setCellRenderer(new FileItemRenderer());
        fileList.addMouseListener(this);
        
        fileList.setDragEnabled(true);
        // ON_OR_INSERT lets importData tell a drop onto a folder row, which targets that folder,
        // from a drop between rows, which targets the current folder.
        fileList.setDropMode(DropMode.ON_OR_INSERT);
        fileList.setTransferHandler(new FileTransferHandler());
        
        JScrollPane scrollPane = new JScrollPane(fileList);
        cons.gridx = 0;
        cons.gridy ++;
        // Spans two columns although the rows above use only column 0; fill BOTH with both weights
        // at 1 gives the list all remaining space.
        cons.gridwidth = 2;
        cons.fill = GridBagConstraints.BOTH;
        cons.weightx = 1;
        cons.weighty = 1;
        cons.insets.left = 2;
        cons.insets.bottom = 2;
        add(scrollPane, cons);
        
        // Registered last, because the list-level shortcuts need fileList to exist.
        registerKeyBoardActions();
    }
    
    /**
     * Loads the icon "<name>Action.png" next to this class and builds the accelerator text from
     * the key and modifiers, for example the modifier text, a dash, then the key text for
     * Alt+Left. The text, null when keyCode is 0, is passed to the tooltip message and returned to
     * the caller.
     */
    private String configureButton(AbstractButton b, String name, int keyCode,
                                   int modifiers)
    {
        String accel = null;
        
        ImageIcon icon = new ImageIcon(BrowseFilesPane.class.getResource(name + "Action.png"));
        b.setIcon(icon);
        
        if (keyCode != 0) {
            String prefix;
            if (modifiers != 0) {
                prefix = KeyEvent.getKeyModifiersText(modifiers) + "-";
            } else {
                prefix = "";
            }
            accel = prefix + KeyEvent.getKeyText(keyCode);
        }
        
        b.setToolTipText(Msg.msg("BFP." + name + "ToolTip", accel));
        
        return accel;
    }
    
    private void registerKeyBoardActions()
    {
        /*
         * KeyboardAction active anywhere this pane has focus (subcomponent 
         * included).
         */
        
        registerKeyboardAction(this, "back", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_LEFT,
                                                      KeyEvent.ALT_MASK), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        // Each of these pane-level shortcuts sends the same command as its toolbar button, so
        // actionPerformed handles both paths alike.
        registerKeyboardAction(this, "forward", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT,
                                                      KeyEvent.ALT_MASK), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        registerKeyboardAction(this, "parent", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_UP,
                                                      KeyEvent.ALT_MASK), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        registerKeyboardAction(this, "split", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        registerKeyboardAction(this, "search", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        // F4 sends "togglePreview" rather than "preview": a key press does not flip the toggle
        // button, so togglePreviewAction flips it before doing the same work as a click.
        registerKeyboardAction(this, "togglePreview", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        registerKeyboardAction(this, "refresh", // command
                               KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), // aKeyStroke
                               WHEN_ANCESTOR_OF_FOCUSED_COMPONENT); // aCondition

        
        /*
         * KeyboardAction active in this pane's file list.
         */
        
        fileList.registerKeyboardAction(this, "open", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition

        // Shift+Enter opens the selected item as a read-only document whatever its type, while
        // plain Enter picks the mode from the item.
        fileList.registerKeyboardAction(this, "openDocumentReadOnly", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 
                                                               KeyEvent.SHIFT_MASK), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition

        // Command key on macOS and Control elsewhere, matching the platform's usual shortcuts for
        // select all, copy, cut and paste.
        int shortcutMask = (SystemUtil.IS_MAC_OS ? 
                            KeyEvent.META_MASK : KeyEvent.CTRL_MASK);
        
        fileList.registerKeyboardAction(this, "selectAllAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_A, shortcutMask), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition
        
        fileList.registerKeyboardAction(this, "copyAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_C, shortcutMask), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition
        
        fileList.registerKeyboardAction(this, "cutAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_X, shortcutMask), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition
        
        fileList.registerKeyboardAction(this, "pasteAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_V, shortcutMask), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition

        // Backspace and Delete both map to deleteAction, so either key deletes the selection.
        fileList.registerKeyboardAction(this, "deleteAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition

        fileList.registerKeyboardAction(this, "deleteAction", // command
                                        KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), // aKeyStroke
                                        WHEN_FOCUSED); // aCondition
    }
    
    //--------------------------------------------------------------------------
    
    /**
     * Gets the VDFS drive on which this <code>BrowseFilesPane</code> operates.
     * This drive is acquired in this <code>BrowseFilesPane</code>'s 
     * constructor and released when this pane is destroyed.
     *
     * @return a {@link com.obdelio.xmleditapp.vdrive.Drive}. Possibly null 
     * if this <code>BrowseFilesPane</code> has been destroyed.
     */
    public Drive getDrive()
    {
        return drive;
    }
    
    /**
     * Gets the full path of the current directory. Note that this path is
     * relative to the root directory implicitly used by {@link #getDrive}.
     *
     * @return a full path.
     *
     * @see #getCurrentFolderURL
     */
    public String getCurrentFolder()
    {
        return currentFolder;
    }
    
    /**
     * Gets URL of the current directory. This URL is obtained by 
     * resolving the full path returned by {@link #getCurrentFolder} against
     * the root URI of the drive returned by {@link #getDrive}.
     * 
     * @return a URL.
     */
    public URL getCurrentFolderURL()
    {
        // The true argument marks the path as a directory when converting it to a URL against the
        // drive root.
        return PathUtil.toURL(currentFolder, true, drive.getRootURI());
    }
    
    /**
     * Gives the keyboard focus to this <code>BrowseFilesPane</code>.
     *
     */
    public void focusPane()
    {
        // Focus goes to the list itself, so the list-only shortcuts such as Enter and Delete work
        // at once.
        fileList.requestFocus();
    }
    
    // Action ------------------------------------------------------------------
    //--------------------------------------------------------------------------
    
    public void mouseClicked(MouseEvent event)
    {
        // A double-click opens the item under the pointer in AUTO mode; locationToIndex returns -1
        // for an empty list, and the bounds check also keeps it inside fileItems.
        if (event.getClickCount() == 2) {
            int index = fileList.locationToIndex(event.getPoint());
            if (index >= 0 && index < fileItems.length) {
                openFileItem(fileItems[index], OpenMode.AUTO);
            }    
        }
    }
    
    public void mouseEntered(MouseEvent event)
    {
    }
    
    public void mouseExited(MouseEvent event)
    {
    }
    
    public void mousePressed(MouseEvent event)
    {
        // Popup triggers come on press on some platforms and on release on others, so both events
        // go through showPopupMenu.
        showPopupMenu(event);
    }
    
    public void mouseReleased(MouseEvent event)
    {
        showPopupMenu(event);
    }
    
    /**
     * Fixes the selection for the clicked point, then enables each menu entry from what is
     * selected: single-item entries need exactly one item, read-only and navigation opening need
     * one XML text item, and paste needs a non-empty shared clipboard.
     */
    private void showPopupMenu(MouseEvent event)
    {
        if (event.isPopupTrigger()) {
            Point p = event.getPoint();
            
            int[] selection = getSelectedIndices(p);
            // leafSelected means exactly one selected item, which may be a folder; item stays null
            // for multiple selections and lock configuration receives that null.
            boolean leafSelected = (selection != null && selection.length == 1);
            FileItem item = null;
            boolean xmlTextSelected = false;
            if (leafSelected && selection[0] >= 0 && selection[0] < fileItems.length) {
                item = fileItems[selection[0]];
                xmlTextSelected = item.isXMLText();
            }
            
            JPopupMenu popupMenu = getPopupMenu();
            
            JMenuItem mi;
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_OPEN);
            mi.setEnabled(leafSelected);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_OPEN_READ_ONLY);
            mi.setEnabled(xmlTextSelected);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_OPEN_IN_NAVIGATION_PANE);
            mi.setEnabled(xmlTextSelected);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_NEW_FOLDER);
            mi.setEnabled(true);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_NEW_DOCUMENT);
            mi.setEnabled(true);
            
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_LOCK);
            // FileManager decides, from the drive and the item, whether the lock and unlock
            // entries are enabled.
            fileManager.configureLockButton(mi, drive, item);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_UNLOCK);
            fileManager.configureUnlockButton(mi, drive, item);
            
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_CUT);
            mi.setEnabled(selection != null);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_COPY);
            mi.setEnabled(selection != null);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_PASTE);
            mi.setEnabled(! FileClipboard.getShared().isEmpty());
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_RENAME);
            mi.setEnabled(leafSelected);
            mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_DELETE);
            mi.setEnabled(selection != null);
            
            // The revisions entry exists only when the drive can list revisions, and it is enabled
            // only for one selected file.
            if (driveCanListRevisions) {
                mi = (JMenuItem) popupMenu.getComponent(POPUP_MENU_LIST_REVISIONS);
                mi.setEnabled(item != null && ! item.isDirectory());
            }
            
            popupMenu.show(fileList, p.x, p.y);
        }
    }
    
    /**
     * Right-clicking an unselected row replaces the selection with that row; right-clicking inside
     * the selection keeps it. For example, with rows 1 and 3 selected, a click on row 5 returns
     * {5}, a click on row 3 returns {1, 3}; null means nothing is selected.
     */
    private int[] getSelectedIndices(Point p)
    {
        int[] selection;
        selection = fileList.getSelectedIndices();
        if (selection != null && selection.length == 0) {
            selection = null;
        }
        
        int index = fileList.locationToIndex(p);
        boolean indexSeleted = false;
        if (selection != null) {
            for (int si : selection) {
                if (si == index) {
                    indexSeleted = true;
                    break;
                }
            }
        }
        
        if (! indexSeleted && index >= 0 && index < fileItems.length) {
            fileList.setSelectedIndex(index);
            selection = new int[] { index };
        }
        
        return selection;
    }
    
    /**
     * Component positions inside the popup, separators included: separators sit at 2, 4, 7, 10, 14
     * and 17, so adding or moving an entry in getPopupMenu shifts these indices.
     */
    private static final int POPUP_MENU_OPEN = 0;
    private static final int POPUP_MENU_OPEN_READ_ONLY = 1;
    private static final int POPUP_MENU_OPEN_IN_NAVIGATION_PANE = 3;
    private static final int POPUP_MENU_NEW_FOLDER = 5;
    private static final int POPUP_MENU_NEW_DOCUMENT = 6;
    private static final int POPUP_MENU_LOCK = 8;
    private static final int POPUP_MENU_UNLOCK = 9;
    private static final int POPUP_MENU_CUT = 11;
    private static final int POPUP_MENU_COPY = 12;
    private static final int POPUP_MENU_PASTE = 13;
    private static final int POPUP_MENU_RENAME = 15;
    private static final int POPUP_MENU_DELETE = 16;
    private static final int POPUP_MENU_LIST_REVISIONS = 18;
    
    /**
     * Built on first use; the entries that come from FileManager get its texts and icons, and each
     * entry's action command is the string actionPerformed dispatches on.
     */
    private JPopupMenu getPopupMenu()
    {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            
            JMenuItem mi;
            mi = popupMenu.add(Msg.msg("BFP.openAction"));
            mi.addActionListener(this);
            mi.setActionCommand("open");
            mi = popupMenu.add(Msg.msg("BFP.openDocumentReadOnlyAction"));
            mi.addActionListener(this);
            mi.setActionCommand("openDocumentReadOnly");
            
            popupMenu.addSeparator();
            
            mi = popupMenu.add(Msg.msg("BFP.openInNavigationPaneAction"));
            mi.addActionListener(this);
            mi.setActionCommand("openInNavigationPane");
            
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
            
            // The same flag also guards the lookup in showPopupMenu, which keeps index 18 valid.
            if (driveCanListRevisions) {
                popupMenu.addSeparator();
                
                mi = popupMenu.add(Msg.msg("BFP.listRevisionsAction"));
                mi.addActionListener(this);
                mi.setActionCommand("listRevisions");
            }
        } 
        
        return popupMenu;
    }
    
    private JMenuItem addMenuItem(JPopupMenu popupMenu, String nameSuffix)
    {
        // The name suffix doubles as the action command, so the entries added this way reach the
        // FileManager-style cases of actionPerformed unchanged.
        JMenuItem mi = popupMenu.add(FileManager.getText(nameSuffix));
        mi.setIcon(FileManager.getIcon(nameSuffix));
        mi.addActionListener(this);
        mi.setActionCommand(nameSuffix);
        return mi;
    }
    
    public void fileClipboardChanged(FileClipboard fc) // from FileClipboard.Listener
    {
        // Cut and copied items are drawn in bold or italic by the renderer, so any clipboard
        // change needs a full repaint.
        fileList.repaint();
    }
    
    public void fileTransfered(Object source, boolean move, URI[] uris) // from FileClipboard.Listener
    {
        // Only moves made by other panes matter: a copy leaves the source folder unchanged, and
        // this pane already refreshed after its own move.
        if (! move || source == this) {
            return;
        }
        
        boolean match = false;
        for (URI uri : uris) {
            // A refresh is scheduled when any moved URI belongs to this pane's drive, even if it
            // lies outside the folder on display.
            if (Drives.contains(drive, uri)) {
                match = true;
                break;
            }
        }
        
        if (match) {
            // The refresh is posted to the event queue so it runs after the notifying pane has
            // finished its own action.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshAction();
                }
            });
        }
    }
    
    public void folderChanged(Object source, Drive dr, String path) // from FileClipboard.Listener
    {
        // Matches on the same Drive instance and on the exact folder path on display; changes to
        // other folders of the same drive are ignored.
        if (source != this && dr == drive && currentFolder.equals(path)) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    refreshAction();
                }
            });
        }
    }
    
    /**
     * Implements all actions.
     *
     */
    public void actionPerformed(ActionEvent event)
    {
        // Single dispatcher for buttons, menu items, the combo and keyboard actions; a command not
        // listed below is ignored.
        String command = event.getActionCommand();
        
        if (command.equals("back")) {
            backAction();
        } else if (command.equals("forward")) {
            forwardAction();
        } else if (command.equals("parent")) {
            parentAction();
        } else if (command.equals("ancestor")) {
            ancestorAction();
        } else if (command.equals("split")) {
            splitAction();
        } else if (command.equals("search")) {
            searchAction();
        } else if (command.equals("preview")) {
            previewAction();
        } else if (command.equals("refresh")) {
            // Only the toolbar refresh passes true and clears the drive caches; refreshes
            // triggered internally keep them.
            refreshAction(true);

        } else if (command.equals("togglePreview")) {
            togglePreviewAction();
        } else if (command.equals("open")) {
            openAction(OpenMode.AUTO);
        } else if (command.equals("openDocumentReadOnly")) {
            openAction(OpenMode.DOCUMENT_READ_ONLY);
        } else if (command.equals("openInNavigationPane")) {
            openInNavigationPaneAction();
            
        } else if (command.equals("newFolderAction")) {
            newFolderAction();
        } else if (command.equals("cutAction")) {
            cutAction();
        } else if (command.equals("copyAction")) {
            copyAction();
        } else if (command.equals("pasteAction")) {
            pasteAction();
        } else if (command.equals("renameAction")) {
            renameAction();
        } else if (command.equals("deleteAction")) {
            deleteAction();
            
        } else if (command.equals("newDocumentAction")) {
            newDocumentAction();
        } else if (command.equals("lockAction")) {
            lockAction(false);
        } else if (command.equals("unlockAction")) {
            lockAction(true);
            
        } else if (command.equals("selectAllAction")) {
            selectAllAction();
            
        } else if (command.equals("listRevisions")) {
            listRevisionsAction();
        }
    }
    
    /**
     * Lists the revisions of the one selected file. The file counts as XML text either from its
     * MIME information or when the helper application registered for its extension is the internal
     * one; comparing is offered only for XML text and only when the application provides a compare
     * action.
     */
    private void listRevisionsAction()
    {
        int index = fileList.getSelectedIndex();
        if (index < 0 || index >= fileItems.length) {
            return;
        }
        
        FileItem fileItem = fileItems[index];
        String path = fileItem.getPath();
        
        boolean xmlText = fileItem.isXMLText();
        if (! xmlText) {
            String ext = PathUtil.getExtension(path);
            if (ext != null && ext.length() > 0) {
                String cmd = HelperApplications.findByExtension(ext);
                if (cmd != null) {
                    InternalHelper helper = HelperApplications.getInternalHelper();
                    // A file whose registered helper command is the internal helper's command
                    // template is handled by the application itself, so it is treated as XML text
                    // too.
                    if (helper != null && cmd.equals(helper.getCommandTemplate())) {
                        xmlText = true;
                    }
                }
            }
        }
        
        boolean allowCompare = false;
        if (xmlText) {
            allowCompare = ((ApplicationBase) app).getCompareRevisionsAction() != null;
        }
        
        // The dialog returns null when the user cancels, otherwise the revisions, the chosen
        // indices and whether to compare them.
        ListRevisionsDialog.Selection selection = 
          new ListRevisionsDialog(app.getDialogParent()).selectRevisions(drive, path, xmlText, allowCompare);
    
        if (selection == null) {
            return;
        }
        
        if (selection.compare) {
            compareRevisions(selection.revisions, selection.indices);
        } else {
            openRevisions(selection.revisions, selection.indices, null);
        }
    }

    private void openRevisions(Revision[] revisions, int[] indices, List<OpenedDocument> openedDocuments)
    {
        // Each chosen revision is opened by its own runnable, spaced 250 ms apart by animate.
        LinkedList<Runnable> runnables = doOpenRevisions(revisions, indices, openedDocuments);
        if (! runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }
    
    /**
     * Builds one runnable per chosen revision, taking indices from last to first; with indices {0,
     * 2} revision 2 is opened first and revision 0 second. Each runnable shows the wait cursor
     * and, when openedDocuments is given, appends the document it opened or activated.
     */
    private LinkedList<Runnable> doOpenRevisions(Revision[] revisions, int[] indices, List<OpenedDocument> openedDocuments)
    {
        LinkedList<Runnable> runnables = new LinkedList<Runnable>();
        
        // The revision count is captured so openRevision can number old revisions.
        final int count = revisions.length;
        for (int i = indices.length-1; i >= 0; -- i) {
            final int index = indices[i];
            final Revision revision = revisions[index];
            runnables.add(new Runnable() {
                public void run() {
                    app.waitCursor(true);
                    try {
                        openRevision(revision, index, count, openedDocuments);
                    } finally {
                        app.waitCursor(false);
                    }
                }
            });
        }
        
        return runnables;
    }

    /**
     * Index 0 is the current revision; any other gets its path suffixed with a number so its URL
     * differs from the current file's. For example, with 5 revisions, index 2 opens as
     * "/dir/doc.xml 3". A document already open under that URL is only activated.
     */
    private void openRevision(Revision revision, int index, int count, List<OpenedDocument> openedDocuments)
    {
        String path = revision.getPath();
        if (path == null) { // unlikely
            return;
        }
        
        boolean current = (index == 0);
        if (! current) {
            path += " " + Integer.toString(count-index);
        }
        
        URL url = PathUtil.toURL(path, drive.getRootURI());
        if (url == null) { // unlikely
            return;
        }
        
        OpenedDocument openedDocument = app.getOpenedDocument(url);
        if (openedDocument != null) {
            app.setActiveOpenedDocument(openedDocument);
        
        } else {
            openedDocument = app.createOpenedDocument();
            // The third argument is true for old revisions; a false return stops here without
            // adding the document.
            if (! openedDocument.opening(url, null, ! current)) {
                return;
            }
            
            boolean opened = false;
            ChooseURLSupport chooseURLSupport = null;
            
            // The current revision is opened straight from its URL and joins the URL history; an
            // old revision is read from the drive's revision stream, with the suffixed URL as its
            // system id.
            if (current) {
                chooseURLSupport = ChooseURLSupport.getInstance(app);

                opened = openedDocument.open(url, null, false);
            
            } else {
                InputSource input = openRevisionSource(revision, url);
                if (input != null) {
                    try {
                        opened = openedDocument.open(input, true, false);
                    } finally {
                        try {
                            // The revision stream is closed after the open attempt whether it
                            // succeeded or not; a close failure is ignored.
                            input.getByteStream().close();
                        } catch (IOException e) {
                            // Ignore.
                        }
                    }
                }
            }
                
            // On failure the app beeps, and for the current revision the URL is taken out of the
            // history unless the file still exists.
            if (! opened) {
                app.getDialogParent().getToolkit().beep();
                if (current) {
                    chooseURLSupport.removeFromHistoryUnlessExists(url);
                }
                return;
            }
            
            app.addOpenedDocument(openedDocument);
            
            if (current) {
                chooseURLSupport.addToHistory(url);
            }
            
            // Validity is checked with reason OPEN only after the document has been added to the
            // application.
            if (openedDocument.canCheckValidity()) {
                openedDocument.checkValidity(Reason.OPEN, null);
            }
        }
        
        // Documents that were only activated are collected as well, so a compare works even when a
        // revision was already open.
        if (openedDocuments != null) {
            openedDocuments.add(openedDocument);
        }
    }

    private InputSource openRevisionSource(Revision revision, URL url)
    {
        InputSource input = null;
        try {
            // On a read error an alert is shown and null returned, and openRevision then treats
            // the revision as not opened.
            input = new InputSource(drive.openRevision(revision));
            input.setSystemId(url.toExternalForm());
        } catch (IOException e) {
            Alert.showError(app.getDialogParent(), Msg.msg("BFP.cannotOpenRevision", 
                                                           URLUtil.toLabel(url), 
                                                           ThrowableUtil.reason(e)));
        }
        return input;
    }
    
    /**
     * Opens the chosen revisions, then appends one more step that compares the opened documents.
     * The compare runs only when exactly two documents were collected, so if one open failed
     * nothing is compared and no message is shown.
     */
    private void compareRevisions(Revision[] revisions, int[] indices)
    {
        final ArrayList<OpenedDocument> openedDocuments = new ArrayList<OpenedDocument>();
        
        LinkedList<Runnable> runnables = doOpenRevisions(revisions, indices, openedDocuments);
        
        final CompareRevisionsAction action = ((ApplicationBase) app).getCompareRevisionsAction();
        if (action != null) {
            runnables.add(new Runnable() {
                public void run() {
                    OpenedDocument left = null;
                    OpenedDocument right = null;
                    
                    if (openedDocuments.size() == 2) {
                        left = openedDocuments.get(0);
                        right = openedDocuments.get(1);
                    }
                    
                    if (left != null && right != null) {
                        // canDiff returns null when the two documents can be compared and
                        // otherwise the reason, which is shown to the user.
                        String message = ComparePane.canDiff(left, right, false);
                        
                        if (message != null) {
                            Alert.showInfo(app.getDialogParent(), 
                                           Msg.msg("CP.cannotCompareDocs", 
                                                   left.getLabel(),
                                                   right.getLabel(), 
                                                   message));
                        } else {
                            action.compareRevisions(left, right, true);
                        }
                    }
                }
            });
        }
        
        if (! runnables.isEmpty()) {
            animate(runnables, 250);
        }
    }

    /**
     * Runs the runnables one after another on the event thread, each on its own one-shot timer;
     * with three runnables and a 250 ms delay they run about 250, 500 and 750 ms after the call.
     * The list must not be empty, since removeFirst throws on an empty list, which is why every
     * caller checks.
     */
    private static void animate(LinkedList<Runnable> runnables, final int delay)
    {
        final Runnable currentRunnable = runnables.removeFirst();
        Timer timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                currentRunnable.run();

                // The next timer is started only after the current runnable has returned, so a
                // slow open delays the later ones instead of overlapping them.
                if (! runnables.isEmpty()) {
                    animate(runnables, delay);
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
    
    private void selectAllAction()
    {
        if (fileItems.length > 0) {
            // Selects every row as one interval; an empty folder leaves the selection alone.
            fileList.setSelectionInterval(0, fileItems.length-1);
        }
    }
    
    private void newFolderAction()
    {
        // createFolder returns the new folder's path, or null when it was cancelled or failed; the
        // listing is refreshed in either case.
        String path = fileManager.createFolder(drive, currentFolder);
        
        refreshAction();
        
        if (path != null) {
            selectShowItem(PathUtil.getName(path));
            // Other panes showing the same folder of this drive are told to refresh; this pane
            // passes itself as source so its own folderChanged ignores the notice.
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }

    private void selectShowItem(String name)
    {
        selectShowItems(new String[] { name });
    }

    /**
     * Selects each name found in the current items and scrolls to the topmost one. The old
     * selection is cleared only when the first match is found, so if no name matches, the
     * selection restored by the preceding refresh stays as it was.
     */
    private void selectShowItems(String[] names)
    {
        if (names != null) {
            int min = Integer.MAX_VALUE;
            
            for (String name : names) {
                if (name != null) {
                    int index = indexOfItem(fileItems, name);
                    if (index >= 0) {
                        if (min == Integer.MAX_VALUE) {
                            fileList.clearSelection();
                        }
                        
                        fileList.addSelectionInterval(index, index);
                        if (index < min) {
                            min = index;
                        }
                    }
                }
            }
            
            if (min != Integer.MAX_VALUE) {
                final int minIndex = min;
                // The scroll is posted so it runs after the refresh has laid out the new model.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fileList.ensureIndexIsVisible(minIndex);
                    }
                });
            }
        }
    }

    private void newDocumentAction()
    {
        String actionName = FileManager.getText("newDocumentAction");
        String title = DialogUtil.dialogTitle(actionName);
        
        // A null template means the user cancelled the template choice, and nothing is created.
        URL template = NewAction.selectTemplate(app, title);
        if (template == null) {
            return;
        }
        
        String newPath = fileManager.askNewDocumentName(drive, currentFolder, null);
        if (newPath == null) {
            return;
        }
    
        // false marks the new path as a file, not a directory, when converting it to a URL.
        URL url = PathUtil.toURL(newPath, false, drive.getRootURI());
        // The template is copied to the new location; the folder is refreshed whether or not the
        // copy succeeded.
        boolean created = CopyTemplate.copy(app, template, url);
        
        refreshAction();
        
        if (created) {
            selectShowItem(PathUtil.getName(newPath));
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }

    private void lockAction(boolean unlock)
    {
        // getSelectedValue returns the first selected item, so with several selected only the
        // first is locked or unlocked.
        FileItem item = (FileItem) fileList.getSelectedValue();
        if (item == null) {
            return;
        }
        
        boolean modified;
        if (unlock) {
            modified = fileManager.unlock(drive, item);
        } else {
            modified = fileManager.lock(drive, item);
        }
        
        refreshAction();
        
        if (modified) {
            selectShowItem(item.name);
            FileClipboard.getShared().notifyFolderChanged(this, drive, currentFolder);
        }
    }

    private void cutAction()
    {
        // Items are stored in the shared clipboard as cut; the pane repaints so they turn bold and
        // grey at once.
        FileItem[] items = getSelectedItems();
        if (items != null) {
            FileClipboard.getShared().setCut(drive, items);
            fileList.repaint();
        }
    }

    /**
     * Maps the selected list indices to FileItems through the parallel array; returns null rather
     * than an empty array when nothing is selected.
     */
    private FileItem[] getSelectedItems()
    {
        FileItem[] selection = null;
        
        int[] indices = fileList.getSelectedIndices();
        if (indices != null) {
            int count = indices.length;
            if (count > 0) {
                selection = new FileItem[count];
                for (int i = 0; i < count; ++ i) {
                    selection[i] = fileItems[indices[i]];
                }
            }
        }
        
        return selection;
    }

    private void copyAction()
    {
        FileItem[] items = getSelectedItems();
        if (items != null) {
            FileClipboard.getShared().setCopied(drive, items);
            fileList.repaint();
        }    
    }

    /**
     * Pastes into the folder on display: cut entries take priority over copied ones and turn the
     * operation into CUT_PASTE. The shared clipboard is cleared whatever the transfer's outcome,
     * and a null result from transfer means nothing was transferred.
     */
    private void pasteAction()
    {
        URI[] sourceURIs;
        FileManager.Op op;
        FileClipboard fc = FileClipboard.getShared();
        
        sourceURIs = fc.getCut();
        if (sourceURIs.length > 0) {
            op = FileManager.Op.CUT_PASTE;
        } else {
            sourceURIs = fc.getCopied();
            if (sourceURIs.length == 0) {
                return;
            }
            op = FileManager.Op.COPY_PASTE;
        }
        
        fc.clear();
        
        URI[] transferredURIs = fileManager.transfer(op, sourceURIs, drive, currentFolder);
        
        refreshAction();
        
        if (transferredURIs != null) {
            String[] names = new String[transferredURIs.length];
            for (int i = 0; i < names.length; ++ i) {
                // Transferred URIs are reduced to names so the new items can be found and selected
                // in the refreshed listing.
                names[i] = FileManager.getName(transferredURIs[i], null);
            }
            selectShowItems(names);
            
            fc.notifyFolderChanged(this, drive, currentFolder);
            // The move flag is true only for a cut-paste, so panes showing the source folders
            // refresh only when files really left them.
            fc.notifyFileTransfered(this, (op == FileManager.Op.CUT_PASTE), sourceURIs);
        }
    }

    private void renameAction()
    {
        FileItem item = (FileItem) fileList.getSelectedValue();
        if (item == null) {
            return;
        }
        
        // rename returns the new path, or null if the rename was cancelled or failed.
        String newPath = fileManager.rename(drive, item.getPath());
        
        FileClipboard fc = FileClipboard.getShared();
        // The shared clipboard is cleared after every rename attempt.
        fc.clear();
        
        refreshAction();
        
        if (newPath != null) {
            selectShowItem(PathUtil.getName(newPath));
            fc.notifyFolderChanged(this, drive, currentFolder);
        }
    }
    
    private void deleteAction()
    {
        String[] paths = getSelectedPaths();
        if (paths == null) {
            return;
        }
        
        // delete returns how many paths were deleted; other panes are notified only when at least
        // one was.
        int count = fileManager.delete(drive, paths);
        
        FileClipboard fc = FileClipboard.getShared();
        fc.clear();
        
        refreshAction();

        if (count > 0) {
            fc.notifyFolderChanged(this, drive, currentFolder);
        }
    }

    /**
     * Same as getSelectedItems but yields drive-relative paths, or null when nothing is selected.
     */
    private String[] getSelectedPaths()
    {
        String[] selection = null;
        
        int[] indices = fileList.getSelectedIndices();
        if (indices != null) {
            int count = indices.length;
            if (count > 0) {
                selection = new String[count];
                for (int i = 0; i < count; ++ i) {
                    selection[i] = fileItems[indices[i]].getPath();
                }
            }
        }
        
        return selection;
    }

    private void openInNavigationPaneAction()
    {
        int index = fileList.getSelectedIndex();
        if (index < 0 || index >= fileItems.length) {
            return;
        }
        
        final URL url = PathUtil.toURL(fileItems[index].getPath(), drive.getRootURI());
        // The navigation pane is opened from a one-shot 250 ms timer, so it runs on the event
        // thread after this action has returned.
        Timer timer = new Timer(250, new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                app.waitCursor(true);
                try {
                    OpenNavigationPaneAction.open(app, url);
                } finally {
                    app.waitCursor(false);
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
    
    /**
     * AUTO is resolved by openFileItem into one of the other modes; the read-only mode is reached
     * only explicitly, from Shift+Enter or the popup menu.
     */
    private static enum OpenMode
    {
        DIRECTORY,
        DOCUMENT,
        DOCUMENT_READ_ONLY,
        FILE_WITH_HELPER,
        AUTO
    }
    
    private void openAction(OpenMode mode)
    {
        int index = fileList.getSelectedIndex();
        if (index >= 0 && index < fileItems.length) {
            openFileItem(fileItems[index], mode);
        }
    }

    private void openFileItem(FileItem fileItem, OpenMode mode)
    {
        // AUTO picks DIRECTORY for folders, DOCUMENT for XML text and the helper for anything
        // else; image files therefore go to a helper application even when their type is XML.
        if (mode == OpenMode.AUTO) {
            if (fileItem.isDirectory) {
                mode = OpenMode.DIRECTORY;
            } else if (fileItem.isXMLText()) {
                mode = OpenMode.DOCUMENT;
            } else {
                mode = OpenMode.FILE_WITH_HELPER;
            }
        }
        
        String fileItemPath = fileItem.getPath();
        
        switch (mode) {
        case DIRECTORY:
            app.waitCursor(true);
            try {
                // Entering a folder records it in the history, so Back returns to the folder this
                // item was listed in.
                setCurrentFolder(fileItemPath, true);
            } finally {
                app.waitCursor(false);
            }
            break;
            
        case DOCUMENT:
        case DOCUMENT_READ_ONLY:
            EditDocumentService service = app.getEditDocumentService();
            if (service != null) {
                // The read-only flag is passed through for DOCUMENT_READ_ONLY; no document is
                // opened when the app offers no edit service.
                service.editDocument(PathUtil.toURL(fileItemPath, drive.getRootURI()), 
                                     false, (mode == OpenMode.DOCUMENT_READ_ONLY));
            }
        break;
        
        case FILE_WITH_HELPER:
            URL url = PathUtil.toURL(fileItemPath, drive.getRootURI());
            Component parent = app.getDialogParent();
            // The helper command is looked up from the URL's extension; the numeric argument is
            // passed as it stands, and nothing is run when no command is found.
            String command = HelperApplications.findByURIExtension(url, 
                10, parent);
            if (command != null) {
                HelperApplications.doInvokeCommand(command, parent);
            }
            break;
            
        default:
            break;
        }
    }
    
    private void backAction()
    {
        // Moves the history cursor down one entry and reloads with navigate false, so the stack
        // itself is left unchanged.
        if (navigationTop > 0) {
            String path = navigationStack.get(navigationTop-1);
            navigationTop --;
            
            app.waitCursor(true);
            try {
                setCurrentFolder(path, false);
            } finally {
                app.waitCursor(false);
            }
        }
    }

    private void forwardAction()
    {
        // Forward exists only while entries remain above the cursor; a fresh navigation removes
        // them in navigateTo.
        if (navigationTop + 1 < navigationStack.size()) {
            String path = navigationStack.get(navigationTop+1);
            navigationTop ++;
            
            app.waitCursor(true);
            try {
                setCurrentFolder(path, false);
            } finally {
                app.waitCursor(false);
            }
        }
    }
    
    private void parentAction()
    {
        // getParent returns null for the root, and then nothing happens.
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
    
    private void ancestorAction()
    {
        String path = (String) ancestorCombo.getSelectedItem();
        // Choosing the entry for the folder already on display, such as the first entry, does not
        // reload it.
        if (path != null && ! path.equals(currentFolder)) {
            app.waitCursor(true);
            try {
                setCurrentFolder(path, true);
            } finally {
                app.waitCursor(false);
            }
        }
    }

    private void refreshAction()
    {
        refreshAction(false);
    }
    
    /**
     * Reloads the folder on display while keeping what the user sees: selected names and the
     * visible rectangle are saved, the folder is reread without adding history, the selection is
     * restored by name and the old scroll position is requested again later. Items that vanished
     * lose their selection.
     */
    private void refreshAction(boolean invalidateDriveCache)
    {
        if (invalidateDriveCache) {
            // Clear all the other caches as well.
            Drives.clearCaches();
        }
        
        app.waitCursor(true);
        
        try {
            String[] selection = saveSelection();
            Rectangle rect = fileList.getVisibleRect();
            
            setCurrentFolder(currentFolder, true);
            restoreSelection(selection);
            
            // updateForm scrolls to row 0, so the old view position is restored afterwards on the
            // event queue.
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
     * Records the selection by name, not index, because a reload can insert or remove rows before
     * the selected ones.
     */
    private String[] saveSelection()
    {
        String[] selection = null;
        
        int[] indices = fileList.getSelectedIndices();
        if (indices != null && indices.length > 0) {
            selection = new String[indices.length];
            for (int i = 0; i < indices.length; ++ i) {
                selection[i] = fileItems[indices[i]].name;
            }
        }
        
        return selection;
    }
    
    private void restoreSelection(String[] selection)
    {
        if (selection != null) {
            for (String sel : selection) {
                int index = indexOfItem(fileItems, sel);
                if (index >= 0) {
                    fileList.addSelectionInterval(index, index);
                }
            }
        }
    }
    
    /**
     * Linear search by exact name; returns the first match or -1.
     */
    private static int indexOfItem(FileItem[] fileItems, String name)
    {
        for (int i = 0, len = fileItems.length; i < len; ++ i) {
            if (fileItems[i].name.equals(name)) {
                return i;
            }
        }
        
        return -1;
    }
    
    /**
     * Central reload path: stops previews, reads the folder with a long listing, builds and sorts
     * FileItems, optionally records history, updates the widgets and restarts previews. The
     * drive's first PropertyList describes the folder itself and the rest its entries; a folder
     * with three entries returns four lists and yields three items.
     */
    private void setCurrentFolder(String folderPath, boolean navigate)
    {
        stopPreview();
        
        assert folderPath != null;
        this.currentFolder = folderPath;
         
        PropertyList[] lists = null;
        
        try {
            lists = drive.getProperties(currentFolder, Property.LONG_LISTING, true);
            if (lists != null && lists.length > 0) {
                // If the first entry is not a directory, the path names a file, so the listing
                // becomes empty just as after an IOException.
                if (lists[0].isDirectory()) {
                    if (lists.length > 1) {
                        lists = ArrayUtil.subArray(lists, 1);
                    } else {
                        lists = PropertyList.NO_PROPERTY_LISTS;
                    }
                } else {
                    lists = null;
                }
            }
        } catch (IOException e) {
            // Ignore.
        }
        
        if (lists == null) {
            lists = PropertyList.NO_PROPERTY_LISTS;
        }
        
        int count = lists.length;
        this.fileItems = new FileItem[count];
        for (int i = 0; i < count; ++ i) {
            fileItems[i] = new FileItem(lists[i]);
        }
        
        // Folders come before files, and each group is ordered by String.compareTo, which is
        // case-sensitive: "B.xml" sorts before "a.xml".
        if (count > 1) {
            Arrays.sort(this.fileItems);
        }
        
        // Back and forward pass false so that replaying history does not alter the stack.
        if (navigate) {
            navigateTo(this.currentFolder);
        }
        
        updateForm();
        
        // Previews start only after updateForm has installed the new model, so the worker's
        // repaint indices match the rows on screen.
        startPreview();
    }
    
    /**
     * Drops every forward entry, then pushes the folder unless it already is the current entry.
     * For example, stack [/, /a, /b] with the cursor on /a and a move to /c gives [/, /a, /c] with
     * the cursor on /c, while a refresh of /a leaves the stack unchanged.
     */
    private void navigateTo(String currentFolder)
    {
        for (int i = navigationStack.size()-1; i > navigationTop; -- i) {
            navigationStack.remove(i);
        }
        
        if (navigationStack.size() == 0 ||
            ! currentFolder.equals(navigationStack.get(navigationTop))) 
        {
            navigationStack.add(currentFolder);
            navigationTop ++;
        }
    }

    private void updateForm()
    {
        assert currentFolder != null;
        
        if (navigationTop > 0) {
            backButton.setEnabled(true);
            // The back tooltip names the folder Back will show, plus the accelerator text kept
            // from configureButton.
            String tip = Msg.msg("BFP.backTo",
                                 navigationStack.get(navigationTop-1), 
                                 backAccel);
            backButton.setToolTipText(tip);
        } else {
            backButton.setEnabled(false);
            String tip = Msg.msg("BFP.backToolTip", backAccel);
            backButton.setToolTipText(tip);
        }

        if (navigationTop+1 < navigationStack.size()) {
            forwardButton.setEnabled(true);
            String tip = Msg.msg("BFP.forwardTo",
                                 navigationStack.get(navigationTop+1), 
                                 forwardAccel);
            forwardButton.setToolTipText(tip);
        } else {
            forwardButton.setEnabled(false);
            String tip = Msg.msg("BFP.forwardToolTip", forwardAccel);
            forwardButton.setToolTipText(tip);
        }
        
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Lists the current folder, then each parent until getParent returns null; for /a/b the
        // model holds /a/b, /a and /.
        for (String path = currentFolder; 
             path != null; 
             path = PathUtil.getParent(path)) 
        {
            model.addElement(path);
        }
        ancestorCombo.setModel(model);
        ancestorCombo.setEnabled(model.getSize() > 0);
        // Up is disabled only at the root.
        parentButton.setEnabled(! currentFolder.equals("/"));
        
        setFileItems(fileList, fileItems);
        
        // A new listing always starts scrolled to the top; refreshAction later restores the
        // earlier view.
        fileList.ensureIndexIsVisible(0);
        
        // The tab label is derived from the current folder, so the split pane is relaid out and
        // its tabs repainted after every folder change.
        if (tab != null) {
            TabbedSplitPane splitPane = tab.getPane();
            splitPane.doLayout();
            splitPane.repaintAllTabs(); // force text repaint
        }
    }
    
    /**
     * Each call installs a new DefaultListModel; updateFileItem casts the list's model to
     * DefaultListModel and relies on this.
     */
    private static void setFileItems(JList list, FileItem[] fileItems)
    {
        DefaultListModel model = new DefaultListModel();
        for (FileItem fi : fileItems) {
            model.addElement(fi);
        }
        list.setModel(model);
    }
    
    private void togglePreviewAction()
    {
        // The keyboard path has to flip the toggle itself, after which it shares previewAction
        // with a button click.
        previewButton.setSelected(! previewButton.isSelected());
        previewAction();
    }
    
    /**
     * Switching previews on or off changes every displayable row's height, so the selection is
     * saved and the row that was in the middle of the view is kept centred. For example, with rows
     * 10 to 20 visible, row 15 is the middle one.
     */
    private void previewAction()
    {
        app.waitCursor(true);
        
        try {
            String[] selection = saveSelection();
            
            int middle = -1;
            int first = fileList.getFirstVisibleIndex();
            int last = fileList.getLastVisibleIndex();
            if (first >= 0 && last >= 0) {
                middle = first + (last-first)/2;
            }
            
            doPreviewAction();
            
            restoreSelection(selection);
            
            // Keep the formerly middle visible item centered in the viewport.
            if (middle >= 0 && middle < fileItems.length) {
                // The list sits in a JScrollPane, so its parent is the viewport. With a
                // 400-pixel-high viewport and a 152-pixel cell, y moves up by 124 and the
                // rectangle becomes 400 high, centring the cell.
                final Dimension viewportSize = ((JViewport) fileList.getParent()).getExtentSize();
                final Rectangle cellBounds = fileList.getCellBounds(middle, middle);
                cellBounds.y -= (viewportSize.height-cellBounds.height)/2;
                cellBounds.height = viewportSize.height;
                
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        fileList.scrollRectToVisible(cellBounds);
                    }
                });
            }
        } finally {
            app.waitCursor(false);
        }
    }
    
    /**
     * Installing a new model with the same items makes the list measure every row again through
     * the renderer, whose size depends on the preview toggle; cached previews stay on the items.
     */
    private void doPreviewAction()
    {
        stopPreview();
        setFileItems(fileList, fileItems);
        startPreview();
    }
    
    private void splitAction()
    {
        app.waitCursor(true);
        try {
            doSplitAction();
        } finally {
            app.waitCursor(false);
        }
    }
    
    /**
     * Reuses another browse pane that already shows the same folder URL and makes it visible;
     * otherwise it opens a new pane for the folder in a new tab placed relative to this one. Focus
     * moves to that pane afterwards.
     */
    private void doSplitAction()
    {
        URL url = getCurrentFolderURL();
        
        BrowseFilesPane pane2 = null;
        
        AppPart[] parts = app.getParts();
        for (AppPart part : parts) {
            if (part instanceof BrowseFilesPane) {
                BrowseFilesPane pane = (BrowseFilesPane) part;
                if (pane == this) {
                    continue;
                }
                
                if (pane.getCurrentFolderURL().equals(url)) {
                    pane2 = pane;
                    break;
                }
            }
        }
        
        if (pane2 != null) {
            app.ensurePartIsVisible(pane2);
            
            BrowseFilesTab tab2 = pane2.tab;
            // When both tabs sit on the same side of the split, the other tab is moved to the
            // opposite side so the two views end up next to each other.
            if (tab.isAtStart() == tab2.isAtStart()) {
                // Move the tab node corresponding to tab2 closer.
                tab2.getPane().moveTab(tab2, ! tab2.isAtStart());
            }
            
        } else {
            try {
                pane2 = new BrowseFilesPane(url);
            } catch (IOException e) { // unlikely
                Alert.showError(app.getDialogParent(), Msg.msg("BFP.cannotOpenFolder", 
                                                               URLUtil.toLabel(url), 
                                                               ThrowableUtil.reason(e)));
                // A failed construction shows an alert and returns before any tab is added or
                // focus changes.
                return; // immediately!
            }
            
            // The new tab is added next to this pane's tab with true as the third argument; search
            // tabs pass false.
            BrowseFilesTab tab2 = new BrowseFilesTab(pane2);
            ((ApplicationBase) app).addTab(tab2, tab, true);
        }
        
        final BrowseFilesPane pane = pane2;
        // Focus is requested later, after the new or revealed tab has been laid out.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pane.focusPane();
            }
        });
    }
    
    private void searchAction()
    {
        SearchFilesPane pane = null;
        
        AppPart[] parts = app.getParts();
        for (AppPart part : parts) {
            if (part instanceof SearchFilesPane) {
                SearchFilesPane sfp = (SearchFilesPane) part;
                // A search pane is reused only for the same Drive instance and the same folder
                // path.
                if (sfp.getDrive() == drive &&
                    sfp.getCurrentFolder().equals(currentFolder))
                {
                    pane = sfp;
                    break;
                }
            }
        }
        
        if (pane != null) {
            app.ensurePartIsVisible(pane);
        } else {
            try {
                pane = new SearchFilesPane(drive, currentFolder);
            } catch (IOException e) {
                Alert.showError(app.getDialogParent(), 
                                Msg.msg("BFP.cannotSearchFolder", 
                                        URLUtil.toLabel(getCurrentFolderURL()), 
                                        ThrowableUtil.reason(e)));
                
                return; // immediately!
            }
            
            ((ApplicationBase) app).addTab(new SearchFilesTab(pane), tab, false);
        }
        
        final SearchFilesPane pane2 = pane;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                pane2.focusPane();
            }
        });
    }
    
    // Other -------------------------------------------------------------------
    //--------------------------------------------------------------------------
    
    /* Does nothing. This <code>BrowseFilesPane</code>'s label is actually 
       derived from <code>{@link #getCurrentFolder}</code>. */
    public void setLabel(String label)
    {
    }
    
    public String getLabel()
    {
        // The label is computed from the drive and current folder each time, which is why setLabel
        // ignores its argument.
        return SearchFilesPane.folderPathToLabel(drive, currentFolder);
    }
    
    /* Does nothing. This <code>BrowseFilesPane</code>'s icon cannot be
       changed. */
    public void setIcon(Icon icon)
    {
    }
    
    public Icon getIcon()
    {
        return icon;
    }
    
    /* Does nothing. This <code>BrowseFilesPane</code>'s help id cannot
       be changed. */
    public void setHelpId(String helpId)
    {
    }
    
    public String getHelpId()
    {
        return "browseFilesPane";
    }
    
    /**
     * Initializes this {@link AppPane}.
     *
     * @param app the parent {@link com.obdelio.xmleditapp.kit.App}.
     * @param paneId id of this <code>AppPane</code>.
     */
    public void initApp(App app, String paneId)
    {
        // Must run before any user action. app is needed by MIMETypes.getMIMETypes, and the MIME
        // types must exist before any listing builds file items, which is why the first refresh is
        // posted only at the end.
        this.app = app;
        this.id = paneId;
        
        app.setHelpId(this, getHelpId());
        
        this.mimeTypes = MIMETypes.getMIMETypes(app);
        // Registering with the shared clipboard makes this pane receive cut/copy changes and
        // transfer notices from every pane; destroyApp removes it again.
        FileClipboard.getShared().addListener(this);
        
        // The FileManager subclass routes its wait cursor and status messages to the application.
        this.fileManager = new FileManager(app.getDialogParent()) {
            protected void waitCursor(boolean enable) {
                app.waitCursor(enable);
            }
            
            protected void showStatus(String message) {
                app.showStatus(message, false);
            }
        };
        fileManager.setKnownMIMETypes(mimeTypes);
        
        app.addOpenedDocumentHook(this);
        
        this.navigationStack = new ArrayList<String>();
        // History starts with the folder chosen in the constructor at index 0, so Back is disabled
        // until the user moves.
        navigationStack.add(currentFolder);
        this.navigationTop = 0;
        
        // The first listing is posted to the event queue; until it runs the list shows no entries.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                refreshAction(); // will populate this BrowseFilesPane
            }
        });
    }
    
    /** 
     * Gets the parent application. 
     *
     * @return the parent passed in the previous call to
     * <code>{@link #initApp initApp}</code>.
     */
    public App getApp()
    {
        return app;
    }
    
    public String getId()
    {
        return id;
    }
    
    public void applyPreferences()
    {
        // Nothing to do.
    }
    
    public void flushPreferences()
    {
        // Nothing to do.
    }

    public void activeEditorChanged()
    {
        // Nothing to do.
    }
    
    /* Does nothing. */
    public void validityStateChanged()
    {
    }
    
    /* Does nothing. */
    public void namespacePrefixesChanged()
    {
    }
    
    /* Does nothing. */
    public void saveStateChanged()
    {
    }
    
    /* Does nothing. */
    public void undoStateChanged()
    {
    }
    
    /* Does nothing. */
    public void editingContextChanged()
    {
    }
    
    /* Does nothing. */
    public boolean isEditingContextSensitive()
    {
        return false;
    }
    
    public void destroyApp()
    {
        // Guarded by drive being non-null so only the first call stops the worker, unregisters the
        // listeners and releases the drive.
        if (drive != null) {
            terminatePreview();
            
            FileClipboard.getShared().removeListener(this);
            app.removeOpenedDocumentHook(this);
            
            // The drive is released only after the worker has stopped, so no preview is still
            // reading from it.
            Drives.release(drive);
            drive = null;
        }
    }
    
    // OpenedDocumentHook  -----------------------------------------------------
    
    public boolean creatingDocument(OpenedDocument document, URL url)
    {
        // A newly created document starts without any leftover pre-Save-As location; true lets the
        // creation go ahead.
        document.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);
        return true;
    }
    
    public void documentCreated(OpenedDocument document, HookStatus status)
    {
        // A created document that still needs a Save As has no real location yet, so nothing in
        // the listing can change.
        if (status == HookStatus.SUCCESS && ! document.isSaveAsNeeded()) {
            updateFileItem2(document, status);
        }
    }
    
    public boolean openingDocument(OpenedDocument document, URL url, 
                                   OpenedDocument insertBeforeDocument, 
                                   boolean empty)
    {
        return true;
    }
    
    public void documentOpened(OpenedDocument document, HookStatus status)
    {
        // Opening can change a file's lock shown in the list, so the matching row is reread.
        updateFileItem(document, status);
    }
    
    public void readOnlyStateChanged(OpenedDocument document, HookStatus status)
    {
        updateFileItem(document, status);
    }
    
    public boolean savingDocument(OpenedDocument document)
    {
        return true;
    }
    
    public void documentSaved(OpenedDocument document, HookStatus status)
    {
        updateFileItem(document, status);
    }
    
    public boolean savingDocumentAs(OpenedDocument document, URL url)
    {
        // The location before the Save As is stored so documentSavedAs can also refresh the old
        // file's row.
        document.putProperty(DOC_URL_BEFORE_SAVE_AS_PROP, document.getLocation());
        return true;
    }
    
    public void documentSavedAs(OpenedDocument document, HookStatus status)
    {
        updateFileItem2(document, status);
    }
    
    public boolean checkingDocument(OpenedDocument document)
    {
        return true;
    }
    
    public Diagnostic[] documentChecked(OpenedDocument document, 
                                        HookStatus status,
                                        Diagnostic[] diagnostics)
    {
        return diagnostics;
    }
    
    public boolean closingDocument(OpenedDocument document)
    {
        return true;
    }
    
    public void documentClosed(OpenedDocument document, HookStatus status)
    {
        updateFileItem(document, status);
    }
    
    public void documentDisposed(OpenedDocument document)
    {
    }
    // --------------------------
    
    private void updateFileItem(OpenedDocument document, HookStatus status)
    {
        // Only successful events for documents lying directly in the folder on display matter; the
        // parent of the document URL is compared with the current folder URL.
        if (status == HookStatus.SUCCESS) {
            final URL url = document.getLocation();
            if (getCurrentFolderURL().equals(URLUtil.getParent(url))) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Deferred to the event queue so the listing is reread after the hook has
                        // returned.
                        updateFileItem(url);
                    }
                });
            }
        }
    }
    
    private void updateFileItem(URL docURL)
    {
        // Rows are matched by the URL's base name, so a document in another folder with the same
        // name is never matched, since the caller checked the parent.
        String docName = URLUtil.getBaseName(docURL);
        for (int i = 0, len = fileItems.length; i < len; ++ i) {
            if (fileItems[i].name.equals(docName)) {
                app.waitCursor(true);
                try {
                    updateFileItem(docName, i);
                } finally {
                    app.waitCursor(false);
                }
                break;
            }
        }
    }
    
    /**
     * Rereads one entry and swaps it into both the array and the list model at the same index; the
     * new FileItem has no preview, so the restarted worker renders it again.
     */
    private void updateFileItem(String docName, int index)
    {
        stopPreview();
        
        FileItem fileItem = null;
        
        try {
            // The two-argument getProperties returns the entry's own PropertyList; on an
            // IOException or null result the old row is kept.
            PropertyList list = drive.getProperties(
                PathUtil.resolve(currentFolder, docName), Property.LONG_LISTING);
            
            if (list != null) {
                fileItem = new FileItem(list);
            }
            
        } catch (IOException e) {
            // Ignore.
        }
        
        if (fileItem != null) {
            fileItems[index] = fileItem;
            
            DefaultListModel model = (DefaultListModel) fileList.getModel();
            model.setElementAt(fileItem, index);
        }

        startPreview();
    }
    
    private void updateFileItem2(OpenedDocument document, HookStatus status)
    {
        // The stored location is removed whatever the status, so it never lingers on the document.
        URL docBeforeSaveAs = (URL) document.removeProperty(DOC_URL_BEFORE_SAVE_AS_PROP);
        
        if (status == HookStatus.SUCCESS) {
            URL docURL = document.getLocation();
            // The whole listing is refreshed when the new location is anywhere below the folder on
            // display, a subfolder included.
            if (URLUtil.isAncestorOf(getCurrentFolderURL(), docURL)) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshAction();
                    }
                });
            }
            
            // When the Save As moved the document away from a file in this folder, that old file's
            // row is reread too, since the file remains.
            if (docBeforeSaveAs != null && ! docBeforeSaveAs.equals(docURL) &&
                getCurrentFolderURL().equals(URLUtil.getParent(docBeforeSaveAs)))
            {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateFileItem(docBeforeSaveAs);
                    }
                });
            }
        }
    }
    
    // Render and list displayed items -----------------------------------------
    
    private final class FileList extends JList
    {
        /**
         * An empty tooltip text is needed for the tooltip manager to call getToolTipText at all.
         */
        public FileList()
        {
            setToolTipText(""); // enable tool tips
        }
        
        /**
         * Tooltips have two zones: over the icon and name gap they show the item kind and its
         * locks, and over the name they show the path, plus size and date for files. Text with
         * several lines is converted to HTML because plain tooltips show a single line.
         */
        public String getToolTipText(MouseEvent event)
        {
            final Point p = event.getPoint();
            
            int index = fileList.locationToIndex(p);
            if (index >= 0 && index < fileItems.length) {
                FileItem item = fileItems[index];
                
                StringBuilder text = new StringBuilder();
                
                // The icon zone is measured from the left edge of the list and ignores
                // ITEM_PADDING.
                if (p.x < item.icon.getIconWidth() + ITEM_NAME_GAP) {
                    if (item.isDirectory) {
                        text.append(Msg.msg("BFP.folder"));
                    } else {
                        String ct = item.contentType;
                        if (ct == null) {
                            text.append(Msg.msg("BFP.file"));
                        } else {
                            text.append(Msg.msg("BFP.file2", ct));
                        }
                    }
                    
                    if (item.locks != null && item.locks.length > 0) {
                        text.append('\n');
                        text.append(Drive.toString(item.locks));
                    }
                    
                } else {
                    text.append('"');
                    text.append(item.getPath());
                    text.append('"');
                    
                    if (! item.isDirectory) {
                        if (item.length >= 0) {
                            text.append('\n');
                            text.append(FileUtil.formatFileSize(item.length));
                        }
                        
                        if (item.lastModified != null) {
                            text.append('\n');
                            
                            // Medium date and time style in the default locale.
                            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                                           DateFormat.MEDIUM);
                            text.append(df.format(item.lastModified));
                        }
                    }
                }
                
                if (text.length() > 0) {
                    String s = text.toString();
                    if (s.indexOf('\n') >= 0) {
                        return DialogUtil.multiLineToHTML(s);
                    } else {
                        return s;
                    }
                }
            }
            
            return null;
        }
    }
    
    /**
     * One renderer instance serves every cell: getListCellRendererComponent stores the item and
     * state and calls relayout, getPreferredSize reports the computed size and paint draws it.
     * Subclassing plain Component avoids the label machinery a default renderer would bring.
     */
    private final class FileItemRenderer extends Component implements ListCellRenderer
    {
        private FileItem item;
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
        
        public FileItemRenderer()
        {
            // Fonts and colours are copied from the list once, at construction, so later changes
            // to the list's font or colours do not reach the renderer.
            normalFont = fileList.getFont();
            int size = normalFont.getSize();
            String family = normalFont.getFamily();
            
            italicFont = new Font(family, Font.ITALIC, size);
            boldFont = new Font(family, Font.BOLD, size);
            
            textColor = fileList.getForeground();
            selectedTextColor = fileList.getSelectionForeground();
            selectionBackgroundColor = fileList.getSelectionBackground();
            focusBorderColor = AWTUtil.changeBrightness(
                selectionBackgroundColor, -0.2f);
            // Preview frames and disabled text share the same gray derived from the list
            // background.
            previewBorderColor = disabledTextColor = AWTUtil.convertToGray(
                fileList.getBackground(), -0.2f);
            disabledSelectedTextColor = AWTUtil.convertToGray(
                selectionBackgroundColor, -0.2f);
            
            // Placeholder item so relayout in the constructor has an icon and a name to measure.
            item = new FileItem("???");
            
            setFont(normalFont);
            relayout();
        }
        
        // Set this -----------------------------------
        
        public Component getListCellRendererComponent(JList list, Object value, 
                                                      int index, boolean isSelected, 
                                                      boolean cellHasFocus)
        {
            // Items are mapped to a URI so their cut or copied state can be looked up in the
            // shared clipboard.
            URI uri = null;
            
            if (value instanceof FileItem) {
                item = (FileItem) value;
                uri = PathUtil.toURI(item.getPath(), item.isDirectory, drive.getRootURI());
            } else {
                // Not a FileItem: render its string form without
                // clipboard state.
                
                item = new FileItem(value.toString());
                // A value that is not a FileItem is shown by its string form, with no clipboard
                // styling since it has no URI.
                uri = null; 
            }
            
            FileClipboard fc = FileClipboard.getShared();
            // Cut items are drawn bold and disabled, in gray text; copied items italic; all others
            // in the normal font.
            if (uri != null && fc.isCut(uri)) {
                setFont(boldFont);
                setEnabled(false);
            } else if (uri != null && fc.isCopied(uri)) {
                setFont(italicFont);
                setEnabled(true);
            } else {
                setFont(normalFont);
                setEnabled(true);
            }
            
            this.isSelected = isSelected;
            this.cellHasFocus = cellHasFocus;
            
            // The layout is recomputed for every cell, because row size depends on the font chosen
            // above and on the item's preview.
            relayout();
            
            return this;
        }
        
        // Internal -----------------------------------
        
        private void relayout()
        {
            // Computes name position and cell size. With a 16x16 icon, a 60-pixel name and ascent
            // 11 plus descent 3, nameX is 20, nameY is 12 and the cell is 84x20; with a preview it
            // is 152x152, as width becomes 20 plus 128 and height 16 plus 4 plus 128, each with 4
            // of padding.
            boolean withPreview = 
              (previewButton.isSelected() && (item.kind & DISPLAYABLE_ITEM) != 0);
            
            Font f = getFont();
            FontMetrics fm = getFontMetrics(f);
            int ascent = fm.getAscent();
            
            int width = 0;
            width = item.icon.getIconWidth();
            width += ITEM_NAME_GAP;
            nameX = width;
            width += Math.max(fm.stringWidth(item.name),
                              withPreview ? ITEM_PREVIEW_SIZE : 0);
            
            int height;
            height = item.icon.getIconHeight();
            int h = ascent + fm.getDescent();
            nameY = (height-h)/2 + ascent;
            height = Math.max(height, h);
            
            if (withPreview) {
                // The preview top sits ITEM_PREVIEW_GAP below the text height h.
                previewY = h + ITEM_PREVIEW_GAP;
                height += ITEM_PREVIEW_GAP + ITEM_PREVIEW_SIZE;
            } else {
                // -1 tells paint that this row has no preview area.
                previewY = -1;
            }
            
            height += 2*ITEM_PADDING;
            width += 2*ITEM_PADDING;
            layoutSize = new Dimension(width, height);
        }
        
        // Mandadory -----------------------------------
        
        public Dimension getPreferredSize()
        {
            // JList sizes every row from this value, so relayout must have run for the current
            // item first.
            return layoutSize;
        }
        
        // Render -----------------------------------
        
        public void paint(Graphics gr)
        {
            // The rendering hints are applied only when the toolkit-wide flag asks for them.
            if (AWTUtil.SET_TEXT_ANTIALIASING) {
                Graphics2D g2 = (Graphics2D) gr;
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, 
                                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                                    RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
            }

            if (isSelected) {
                gr.setColor(selectionBackgroundColor);
                // The selection background covers the whole cell; an unselected cell is not
                // filled, so the list's own background shows through.
                gr.fillRect(0, 0, getWidth(), getHeight());    
            }
            
            if (cellHasFocus) {
                gr.setColor(focusBorderColor);
                gr.drawRect(0, 0, getWidth()-1, getHeight()-1);
            }
            
            int x = ITEM_PADDING;
            int y = ITEM_PADDING;

            item.icon.paintIcon(this, gr, x, y);
            
            gr.setFont(getFont());
            
            Color color;
            // Four text colours: enabled or disabled, each selected or not; disabled means the
            // item is cut.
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
            gr.setColor(color);
            gr.drawString(item.name, x+nameX, y+nameY);
            
            // Only rows laid out with a preview area draw one.
            if (previewY >= 0) {
                Image image = item.getPreview();
                if (image != null) {
                    int w = image.getWidth(null);
                    int h = image.getHeight(null);

                    // The image is centred in the 128-pixel box; for example a 128x96 preview is
                    // offset by 0 horizontally and 16 vertically.
                    int x_ = (x + nameX) + (ITEM_PREVIEW_SIZE-w)/2;
                    int y_ = (y + previewY) + (ITEM_PREVIEW_SIZE-h)/2;
                    gr.drawImage(image, x_, y_, null);
                    
                    gr.setColor(previewBorderColor);
                    // The frame lies one pixel outside the image on every side.
                    gr.drawRect(x_-1, y_-1, w+1, h+1);
                    
                } else {
                    gr.setColor(previewBorderColor);
                    // While the worker has not produced an image, an empty frame of the full
                    // preview size is drawn in its place.
                    gr.drawRect(x+nameX, y+previewY, ITEM_PREVIEW_SIZE-1, ITEM_PREVIEW_SIZE-1);
                }
            }
        }
    }
    
    /**
     * Snapshot of one listing entry: name, type, size, date and locks are fixed at creation, while
     * the preview is filled in later by the worker. Only the name is stored, so getPath depends on
     * the pane's current folder.
     */
    private final class FileItem implements FileInfo, Comparable<FileItem>
    {
        public final String name;
        public final boolean isDirectory;
        public final long length;
        public final String contentType;
        public final Date lastModified;
        public final Lock[] locks;
        
        public final Icon icon;
        public final byte kind;
        private Image preview;
        
        /**
         * Placeholder item with only a name: generic file icon, no type, no locks and kind 0, so
         * it is never previewed.
         */
        public FileItem(String name)
        {
            this.name = name;
            this.isDirectory = false;
            this.length = -1;
            this.lastModified = null;
            this.contentType = null;
            this.locks = null;
            
            this.icon = fileIcon;
            this.kind = 0;
        }
        
        /**
         * Builds an item from the drive's PropertyList; directories get no length, type or date,
         * and files get their kind flags from the MIME lookup and the image toolkits.
         */
        public FileItem(PropertyList pl)
        {
            this.name = PathUtil.getName(pl.path);
            this.isDirectory = pl.isDirectory();
            
            ImageIcon icon;
            Icon mtIcon;
            
            if (isDirectory) {
                this.length = -1;
                this.contentType = null;
                this.lastModified = null;
                
                icon = directoryIcon;
                mtIcon = directoryIcon;
                kind = 0;
            } else {
                this.length = pl.getLength();
                
                String ct = pl.getContentType();
                this.lastModified = pl.getLastModifiedDate();

                icon = fileIcon;
                
                // The lookup uses the drive's content type and the name; a null result leaves kind
                // 0, which also means the file is never previewed.
                MIMETypes.Info info = mimeTypes.get(ct, name);
                if (info != null) {
                    if (ct == null) {
                        // When the drive reports no content type, the type from the MIME
                        // information is shown instead.
                        this.contentType = info.mimeType;
                    } else {
                        this.contentType = ct;
                    }
                    
                    mtIcon = info.icon;
                    
                    int k = 0;
                    if (info.isXMLDocument()) {
                        k |= XML_DOCUMENT_ITEM;
                    }
                    if (info.isImage()) {
                        k |= IMAGE_ITEM;
                    }
                    // Whether an image toolkit handles the file's extension decides if it gets
                    // previewed, independently of the MIME type.
                    if (ImageToolkits.getToolkitForExtension(name) != null) {
                        // Displayable items are not necessarily IMAGE_ITEM's.
                        k |= DISPLAYABLE_ITEM;
                    }
                    this.kind = (byte) k;
                    
                } else {
                    this.contentType = ct;
                    mtIcon = null;
                    this.kind = 0;
                }
            }
            
            // Without locks the type icon is used, or the generic icon when there is none; with
            // locks the first lock decides between the shared and the exclusive badge.
            this.locks = pl.getLocks();
            if (locks == null || locks.length == 0) {
                this.icon = (mtIcon != null) ? mtIcon : icon;
            } else {
                Image image;
                // Only an ImageIcon exposes its image for badging; any other type icon falls back
                // to the generic file or folder image.
                if (mtIcon != null && mtIcon instanceof ImageIcon) {
                    image = ((ImageIcon) mtIcon).getImage();
                } else {
                    image = icon.getImage();
                }
                
                Image badgeImage = (locks[0].isShared() ? 
                                    sharedLockImage : exclusiveLockImage);
                this.icon = new BadgedIcon(image, badgeImage);
            }
        }
        
        public boolean isXMLText()
        {
            // XML text means the XML bit with neither image bit: kind 1 is XML text, while kinds 3
            // and 5 are not.
            return (this.kind & XML_DOCUMENT_ITEM) != 0 && 
                   (this.kind & (IMAGE_ITEM | DISPLAYABLE_ITEM)) == 0;
        }
        
        /**
         * Synchronized because the preview thread writes the preview while the event thread reads
         * it during painting.
         */
        public synchronized void setPreview(Image preview)
        {
            this.preview = preview;
        }
        
        public synchronized Image getPreview()
        {
            return this.preview;
        }
        
        // from Comparable ------------------------------------------
        
        public int compareTo(FileItem other)
        {
            // Folders sort before files; within each group names compare with String.compareTo.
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
        
        // from Object ----------------------------------------------
        
        public String toString()
        {
            return name;
        }
        
        // from FileInfo --------------------------------------------
        
        public String getPath()
        {
            // Resolved against the pane's folder at call time, so an item from an older listing
            // would report a path in the new folder.
            return PathUtil.resolve(currentFolder, name);
        }
        
        public boolean exists()
        {
            // Items come from a listing, so they are reported as existing without asking the drive
            // again.
            return true;
        }
        
        public boolean isFile()
        {
            return ! isDirectory;
        }
        
        public boolean isDirectory()
        {
            return isDirectory;
        }
        
        public long getLength()
        {
            return length;
        }
        
        public String getContentType()
        {
            return contentType;
        }
        
        public long getLastModified()
        {
            // -1 when the date is unknown, which is always the case for folders.
            return (lastModified != null) ? lastModified.getTime() : -1;
        }

        public Lock[] getLocks()
        {
            return locks;
        }
    }
    
    // Drag and drop -----------------------------------------------------------
    
    private final class FileTransferHandler extends TransferHandler
    {
        public int getSourceActions(JComponent c)
        {
            // Dragging is offered only while at least one row is selected.
            return fileList.getSelectedIndex() >= 0? COPY_OR_MOVE : NONE;
        }
        
        protected Transferable createTransferable(JComponent c)
        {
            // Each selected item becomes a URI on this drive, with directories flagged so their
            // URIs are built as folders.
            Object[] selection = fileList.getSelectedValues();
            if (selection != null) {
                int count = selection.length;
                if (count == 0) {
                    return null;
                }
                
                URI rootURI = drive.getRootURI();
                URI[] uris = new URI[count];
                
                for (int i = 0; i < count; i ++) {
                    FileItem fileItem = (FileItem) selection[i];
                    uris[i] = PathUtil.toURI(fileItem.getPath(), fileItem.isDirectory, rootURI);
                }

                return new URIListTransferable(uris);
            }
            
            return null;
        }
        
        protected void exportDone(JComponent c, Transferable data, int action)
        {
            // After a move the dragged files are gone from this folder, so the listing is
            // refreshed later on the event queue.
            if (action == MOVE) { // data was transfered away
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshAction();
                    }
                });
            }
        }
        
        public boolean canImport(TransferSupport support)
        {
            // Only real drops are accepted; paste through the transfer handler is refused.
            if (! support.isDrop()) {
                return false;
            }
            
            // Check the content of the data transfered to make sure that it
            // can actually be imported.
            if (getSourceURIs(support, null) != null) {
                // getSourceURIs also sets the drop action shown to the user while dragging.
                return true;
            } else {
                return false;
            }
        }
        
        /**
         * Reads the dragged URIs from the first flavor that yields a result: URI list, then Java
         * file list, then plain string. The operation is a copy when the user asks for one or when
         * any URI lies outside this drive; otherwise it is a move. move[0], when given, receives
         * the decision.
         */
        private URI[] getSourceURIs(TransferSupport support, boolean[] move)
        {
            URI[] sourceURIs = null;
            try {
                if (support.isDataFlavorSupported(URIListDataFlavor.INSTANCE)) {
                    sourceURIs = fromString(support, URIListDataFlavor.INSTANCE);
                }
                    
                if (sourceURIs == null &&
                    support.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
                {
                    sourceURIs = fromFileList(support);
                }
                    
                if (sourceURIs == null &&
                    support.isDataFlavorSupported(DataFlavor.stringFlavor))
                {
                    sourceURIs = fromString(support, DataFlavor.stringFlavor);
                }
            } catch (Exception e) {
                // Ignore.
            }

            if (sourceURIs != null) {
                // For example, a default drag from the desktop's file list carries files outside
                // the drive, so it is turned into a copy.
                boolean copy = (support.getUserDropAction() == COPY);
                
                if (! copy) {
                    for (URI uri : sourceURIs) {
                        if (! Drives.contains(drive, uri)) {
                            copy = true;
                            break;
                        }
                    }
                }
                
                if (move != null) {
                    move[0] = ! copy;
                }
            
                support.setDropAction(copy ? COPY : MOVE);
            }
            
            return sourceURIs;
        }
        
        /**
         * Returns NO_URIS rather than null when the data cannot be read or parsed, so the flavors
         * after this one are not tried.
         */
        private URI[] fromString(TransferSupport support, DataFlavor flavor)
        {
            URI[] sourceURIs = null;
                    
            String s = null;
            try {
                Transferable t = support.getTransferable();
                s = (String) t.getTransferData(flavor);
            } catch (Exception e) {
                // Ignore.
            }
                    
            if (s != null) {
                sourceURIs = URIListDataFlavor.uriListFromString(s);
            }
                        
            if (sourceURIs == null) {
                sourceURIs = NO_URIS;
            }
            
            return sourceURIs;        
        }
                    
        /**
         * An empty file list returns null so the plain-string flavor is tried next; unreadable
         * data yields NO_URIS.
         */
        private URI[] fromFileList(TransferSupport support)
        {
            URI[] sourceURIs = null;
                    
            List files = null;
            try {
                Transferable t = support.getTransferable();
                files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
            } catch (Exception e) {
                // Ignore.
            }
                    
            if (files != null) {
                if (files.size() <= 0) {
                    return null; // immediately!
                }
                
                sourceURIs = URIListDataFlavor.uriListFromFileList(files);
            }
                        
            if (sourceURIs == null) {
                sourceURIs = NO_URIS;
            }
            
            return sourceURIs;        
        }
                    
        /**
         * Picks the destination folder and returns at once; the transfer itself runs later on the
         * event queue, after the drop has completed.
         */
        public boolean importData(TransferSupport support)
        {
            if (! support.isDrop()) {
                return false;
            }
            
            final boolean[] move = new boolean[1];
            final URI[] sourceURIs = getSourceURIs(support, move);
            
            if (sourceURIs == null || sourceURIs.length == 0) {
                return false;
            }
            
            String dstFolder = currentFolder;
            JList.DropLocation dropLocation = fileList.getDropLocation();
            if (dropLocation != null) {
                int index = dropLocation.getIndex();
                if (index >= 0 && index < fileItems.length && 
                    fileItems[index].isDirectory() && ! dropLocation.isInsert()) 
                {
                    // A drop onto a folder row, not between rows, goes into that folder, unless
                    // the folder is itself one of the dragged items, in which case the current
                    // folder is used.
                    dstFolder = fileItems[index].getPath();
                    
                    // Do not drop a folder into itself.
                    if (ArrayUtil.indexOf(sourceURIs, 
                            PathUtil.toURI(dstFolder, true, drive.getRootURI())) >= 0)
                    {
                        dstFolder = currentFolder;
                    }
                }
            }

            final String dstPath = dstFolder;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dropAction(move[0], sourceURIs, dstPath);
                }
            });
            
            return true;
        }
    }
    
    /**
     * Performs a drop as a plain MOVE or COPY into the chosen folder, clears the shared clipboard,
     * refreshes, selects the new items and notifies other panes about the destination folder and
     * about moved sources.
     */
    private void dropAction(boolean move, URI[] sourceURIs, String dstFolderPath)
    {
        FileManager.Op op = move ? FileManager.Op.MOVE : FileManager.Op.COPY;
        URI[] transferredURIs = fileManager.transfer(op, sourceURIs, drive, dstFolderPath);
        
        FileClipboard fc = FileClipboard.getShared();
        fc.clear();
        
        refreshAction();
        
        if (transferredURIs != null) {
            String[] names = new String[transferredURIs.length];
            for (int i = 0; i < names.length; ++ i) {
                names[i] = FileManager.getName(transferredURIs[i], null);
            }
            selectShowItems(names);
        
            // The notification names the destination folder, which may be a subfolder rather than
            // the one on display.
            fc.notifyFolderChanged(this, drive, dstFolderPath);
            fc.notifyFileTransfered(this, move, sourceURIs);
        }
    }
}
