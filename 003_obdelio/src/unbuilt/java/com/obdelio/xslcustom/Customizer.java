/*
 * Runs a Swing editor window for a customization built from a base XSLT stylesheet. Toolbar
 * buttons and keyboard shortcuts send action commands to actionPerformed, which dispatches to
 * create, open, close, save, saveAs and quit; create, open, close and quit call
 * confirmDiscardChanges before replacing or dropping the document. The current document lives in
 * custom and customFile, and saveNeeded and saveAsNeeded record whether it is modified and whether
 * it still lacks a user-chosen file. After each state change, updateTitle, updateToolBar and
 * updateTabs refresh the window from these fields, and the two tabs report edits back through
 * setSaveNeeded. main parses options and builds the window on the event thread.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.resolve.XMLCatalogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final public class Customizer 
    implements ActionListener, DocumentListener
{
    /**
     * When true, quit exits the JVM and the Q shortcut is also registered on Mac OS; when false,
     * quit only hides and disposes the window.
     */
    public final boolean isStandaloneApp;

    private JFrame mainWindow;
    //
    // File
    //
    private JButton createButton;
    private JButton openButton;
    private JButton closeButton;
    private JButton saveButton;
    private JButton saveAsButton;
    private JButton helpButton;
    private JButton quitButton;

    //
    // Info pane
    //
    private boolean settingLabel;
    private JTextField labelField;
    /**
     * Read-only; shows the base system ID of the current customization, or is empty when none is
     * loaded.
     */
    private JTextField baseField;

    //
    // Tabs
    //
    private JTabbedPane tabs;
    private AttrSetsTab attrSetsTab;
    private ParamsTab paramsTab;

    //--------------------------------------------------------------------

    private StatusField statusField;

    //--------------------------------------------------------------------

    private String paramsDoc;
    private URL paramsDocBase;
    private String attrSetsDoc;
    private URL attrSetsDocBase;

    //--------------------------------------------------------------------

    private Customization custom;
    private File customFile; // May not exist.

    /**
     * Set by edits to the label or the tabs, and cleared by a successful save, saveAs, open,
     * create or close.
     */
    private boolean saveNeeded;
    /**
     * True for a customization that was just created and not yet written; save then goes to
     * saveAs, and confirmDiscardChanges refuses to save it in place.
     */
    private boolean saveAsNeeded;

    // Default files proposed by the create, open and save as commands.
    private File lastSelectedBaseFile;
    private File lastEditedCustomFile;

    //--------------------------------------------------------------------

    private static final String TITLE = "ObdeLio XSL Customizer";

    public Customizer(boolean isStandaloneApp)
    {
        this.isStandaloneApp = isStandaloneApp;

        mainWindow = new JFrame(TITLE);

        mainWindow.setIconImage(ImageResource.get(getClass(), "appIcon.png"));

        // Swing does not close the window on its own; the close box goes to quit, which can cancel
        // after asking about unsaved changes.
        mainWindow.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        mainWindow.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent ev)
                {
                    quit();
                }
            });

        // The glass pane starts hidden and is shown only by waitCursor while a file loads.
        initGlassPane(mainWindow.getGlassPane());

        //----------------------------------------------------------------

        JPanel contentPane = (JPanel) mainWindow.getContentPane();
        contentPane.setLayout(new BorderLayout());

        JToolBar toolBar = createToolBar();
        contentPane.add(toolBar, BorderLayout.NORTH);

        JPanel panel = new JPanel(new BorderLayout(2, 2));
        panel.setBorder(
            BorderFactory.createEmptyBorder(2, 2, 2, 2));
        contentPane.add(panel, BorderLayout.CENTER);

        JPanel infoPane = createInfoPane();
        panel.add(infoPane, BorderLayout.NORTH);

        // Must come after createInfoPane, because updateTabs inside createTabs enables or disables
        // labelField and baseField.
        tabs = createTabs();
        panel.add(tabs, BorderLayout.CENTER);

        statusField = new StatusField();
        panel.add(statusField, BorderLayout.SOUTH);

        //----------------------------------------------------------------

        mainWindow.pack();
        mainWindow.setResizable(true);

        mainWindow.setLocationByPlatform(true);
        mainWindow.setVisible(true);
        mainWindow.toFront();
    }

    private void initGlassPane(Component glassPane)
    {
        // This cursor only appears while waitCursor has made the pane visible.
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // The empty mouse listeners make the visible glass pane take mouse events, so clicks do
        // not reach the components beneath it during loading.
        glassPane.addMouseListener(new MouseAdapter() {});
        glassPane.addMouseMotionListener(new MouseMotionAdapter() {});

        glassPane.addKeyListener(new KeyAdapter() {});
    }

    private JToolBar createToolBar()
    {
        JToolBar toolBar = new JToolBar();

        int shortcutModifiers;
        KeyStroke quitKeyStroke;

        // On Mac OS the Command key is the shortcut modifier, and Q is bound only for the
        // standalone application; elsewhere Ctrl is used and Ctrl-Q is always bound.
        if (SystemUtil.IS_MAC_OS) {
            shortcutModifiers = KeyEvent.META_MASK;

            if (isStandaloneApp) {
                quitKeyStroke = 
                    KeyStroke.getKeyStroke(KeyEvent.VK_Q, shortcutModifiers);
            } else {
                quitKeyStroke = null;
            }
        } else {
            shortcutModifiers = KeyEvent.CTRL_MASK;
            quitKeyStroke = 
                KeyStroke.getKeyStroke(KeyEvent.VK_Q, shortcutModifiers);
        }

        createButton = addToolBarButton(toolBar, 
                                        "create",
                                        KeyStroke.getKeyStroke(
                                        KeyEvent.VK_N, shortcutModifiers));
        openButton = addToolBarButton(toolBar, 
                                      "open",
                                      KeyStroke.getKeyStroke(
                                      KeyEvent.VK_O, shortcutModifiers));
        closeButton = addToolBarButton(toolBar, 
                                       "close",
                                       KeyStroke.getKeyStroke(
                                       KeyEvent.VK_W, shortcutModifiers));

        toolBar.addSeparator();

        saveButton = addToolBarButton(toolBar, 
                                      "save",
                                      KeyStroke.getKeyStroke(
                                      KeyEvent.VK_S, shortcutModifiers));
        // Save As has no shortcut, so only its button reaches it.
        saveAsButton = addToolBarButton(toolBar, 
                                        "saveAs",
                                        null);

        toolBar.addSeparator();

        //

        helpButton = addToolBarButton(toolBar, 
                                      "help",
                                      KeyStroke.getKeyStroke(
                                      KeyEvent.VK_F1, 0));
        DialogUtil.setHelpButton(helpButton, getClass().getName());

        toolBar.addSeparator();

        //

        quitButton = addToolBarButton(toolBar, 
                                      "quit",
                                      quitKeyStroke);

        //

        DialogUtil.configureToolBar(toolBar);

        //

        updateToolBar();

        return toolBar;
    }

    /**
     * Loads the icon shortName.png from this class's package, binds the accelerator with shortName
     * as the action command, and builds a tooltip of the form "label [Ctrl-S]" from the localized
     * label and the key.
     */
    private JButton addToolBarButton(JToolBar toolBar,
                                     String shortName, 
                                     KeyStroke accel)
    {
        URL url = Customizer.class.getResource(shortName + ".png");
        ImageIcon icon = new ImageIcon(url);

        JButton btn = new JButton(icon);

        if (accel != null) {
            JPanel contentPane = (JPanel) mainWindow.getContentPane();
            // The binding is on the content pane, so the shortcut fires even while the button is
            // disabled; save checks for a loaded customization for that reason.
            contentPane.registerKeyboardAction(this,
                                               shortName,
                                               accel,
                                               JComponent.WHEN_IN_FOCUSED_WINDOW);
        }

        String label = DialogUtil.buttonLabel(Msg.msg("button." + shortName));
        StringBuilder buf = new StringBuilder(label);
        if (accel != null) {
            buf.append(" [");
            int mods = accel.getModifiers();
            // F1 has no modifiers, so its tooltip shows only the key name in brackets.
            if (mods != 0) {
                buf.append(KeyEvent.getKeyModifiersText(mods));
                buf.append('-');
            }
            buf.append(KeyEvent.getKeyText(accel.getKeyCode()));
            buf.append(']');
        }
        btn.setToolTipText(buf.toString());

        // The help button is wired by DialogUtil.setHelpButton.
        if (!"help".equals(shortName)) {
            btn.addActionListener(this);
            btn.setActionCommand(shortName);
        }

        toolBar.add(btn);
        return btn;
    }

    public void actionPerformed(ActionEvent ev)
    {
        String c = ev.getActionCommand();
        
        if ("create".equals(c)) {
            create();
        } else if ("open".equals(c)) {
            open();
        } else if ("close".equals(c)) {
            close();
        } else if ("save".equals(c)) {
            save();
        } else if ("saveAs".equals(c)) {
            saveAs();
        } else if ("quit".equals(c)) {
            quit();
        } else if ("help".equals(c)) {
            // Only the F1 binding arrives here; clicking the help button runs the listener that
            // DialogUtil installed.
            helpButton.doClick();
        }
    }

    /**
     * Lays out two rows in a GridBagLayout: a right-aligned label in column 0 and a field that
     * stretches across column 1.
     */
    private JPanel createInfoPane()
    {
        JPanel infoPane = new JPanel(new GridBagLayout());
        GridBagConstraints cst = new GridBagConstraints();
        cst.insets.top = 10;
        cst.insets.left = 10;

        String l = Msg.msg("info.description");
        JLabel label = new JLabel(DialogUtil.buttonLabel(l)); 
        DialogUtil.setDisplayedMnemonic(label, l);

        cst.gridx = 0;
        cst.gridy = 0;
        cst.anchor = GridBagConstraints.EAST;
        infoPane.add(label, cst);

        labelField = new JTextField(60);
        labelField.getDocument().addDocumentListener(this);

        cst.gridx++;
        cst.fill = GridBagConstraints.HORIZONTAL;
        cst.weightx = 1;
        cst.anchor = GridBagConstraints.WEST;
        cst.insets.left = 2;
        cst.insets.right = 10;
        infoPane.add(labelField, cst);

        label.setLabelFor(labelField);

        //----------------------------------------------------------------

        l = Msg.msg("info.customizationOf");
        JLabel baseLabel = new JLabel(DialogUtil.buttonLabel(l));
        DialogUtil.setDisplayedMnemonic(baseLabel, l);

        cst.gridx = 0;
        cst.gridy++;
        cst.fill = GridBagConstraints.NONE;
        cst.weightx = 0;
        cst.anchor = GridBagConstraints.EAST;
        cst.insets.left = 10;
        cst.insets.right = 0;
        // The bottom inset is set only for the second row, which leaves a margin under the whole
        // pane.
        cst.insets.bottom = 10;
        infoPane.add(baseLabel, cst);

        baseField = new JTextField(60);
        baseField.setEditable(false);
        Font font = baseField.getFont();
        // Two points under the default size, but never below 10: a 13-point default gives 11, and
        // an 11-point default gives 10.
        font = new Font("Monospaced", Font.PLAIN, 
                        Math.max(10, font.getSize() - 2));
        baseField.setFont(font);

        cst.gridx++;
        cst.fill = GridBagConstraints.HORIZONTAL;
        cst.weightx = 1;
        cst.anchor = GridBagConstraints.WEST;
        cst.insets.left = 2;
        cst.insets.right = 10;
        infoPane.add(baseField, cst);

        baseLabel.setLabelFor(baseField);

        //----------------------------------------------------------------

        return infoPane;
    }

    public void insertUpdate(DocumentEvent ev)
    {
        // Typing in labelField marks the document modified; changes made by setLabel are skipped.
        if (!settingLabel) {
            setSaveNeeded();
        }
    }

    public void removeUpdate(DocumentEvent ev)
    {
        if (!settingLabel) {
            setSaveNeeded();
        }
    }

    /**
     * Attribute changes do not change the label text, so they do not mark the document modified.
     */
    public void changedUpdate(DocumentEvent ev)
    {
    }

    /**
     * settingLabel stays raised during setText, so the remove and insert events it causes do not
     * set saveNeeded.
     */
    private void setLabel(String label)
    {
        settingLabel = true;
        labelField.setText(label);
        settingLabel = false;
    }

    private JTabbedPane createTabs()
    {
        JTabbedPane tabs = new JTabbedPane();
        
        //

        String l = Msg.msg("tab.attrSets");
        attrSetsTab = new AttrSetsTab(this);
        tabs.addTab(DialogUtil.buttonLabel(l), attrSetsTab);
        // The tab indexes 0 and 1 must match the order of the addTab calls.
        DialogUtil.setDisplayedMnemonic(tabs, 0, l);

        //

        l = Msg.msg("tab.params");
        paramsTab = new ParamsTab(this);
        tabs.addTab(DialogUtil.buttonLabel(l), paramsTab);
        DialogUtil.setDisplayedMnemonic(tabs, 1, l);

        //

        updateTabs();

        return tabs;
    }

    //--------------------------------------------------------------------

    private void waitCursor(boolean enable)
    {
        // The pane's visibility changes only when it differs from the request, so repeated calls
        // with the same flag do nothing.
        Component glassPane = mainWindow.getGlassPane();

        if (enable && !glassPane.isVisible()) {
            glassPane.setVisible(true);
        } else if (!enable && glassPane.isVisible()) {
            glassPane.setVisible(false);
        }
    }

    //--------------------------------------------------------------------

    void showStatus(String statusMessage, boolean reset)
    {
        statusField.showStatus(statusMessage, reset);
    }

    //--------------------------------------------------------------------
    //--------------------------------------------------------------------

    public void create()
    {
        // The chosen base file becomes the next default even if the user then cancels at the
        // discard prompt.
        File baseFile = chooseFile(false, lastSelectedBaseFile);
        if (baseFile == null) {
            return;
        }

        lastSelectedBaseFile = baseFile;

        if (!confirmDiscardChanges()) {
            return;
        }

        create(baseFile);
    }

    private File chooseFile(boolean forSave,
                            File defaultFile)
    {
        File f;

        // With no earlier file, the dialog proposes an untitled .xsl in the home directory.
        if (defaultFile == null) {
            defaultFile = untitledFile(null);
        }
        if (forSave) {
            f = ChooseFile.chooseSaveFile(mainWindow, defaultFile, null);
        } else {
            f = ChooseFile.chooseOpenFile(mainWindow, defaultFile, null);
        }

        return f;
    }

    /**
     * Uses nearFile's directory when that directory exists, otherwise the home directory. For
     * example, a nearFile of /a/b/x.xsl with /a/b present gives the localized untitled name plus
     * .xsl inside /a/b.
     */
    private static File untitledFile(File nearFile)
    {
        File parentDir = null;

        if (nearFile != null) {
            parentDir = nearFile.getParentFile();
            if (parentDir != null && !parentDir.isDirectory()) {
                parentDir = null;
            }
        }
        if (parentDir == null) {
            parentDir = SystemUtil.homeDir();
        }

        return new File(parentDir, Msg.msg("untitled") + ".xsl");
    }

    /**
     * Returns true when the caller may drop the current customization: nothing is pending, the
     * user chose No, or the user chose Yes and the save in place succeeded. A document that still
     * needs Save As cannot be saved here, so the user is told and false is returned; Cancel or
     * closing the dialog also returns false.
     */
    private boolean confirmDiscardChanges()
    {
        if (saveNeeded) {
            int button = JOptionPane.showConfirmDialog(
                mainWindow, 
                Msg.msg("saveChanges", customFile),
                Msg.msg("confirm"),
                JOptionPane.YES_NO_CANCEL_OPTION);

            switch (button) {
            case JOptionPane.YES_OPTION:
                if (saveAsNeeded) {
                    Alert.showInfo(mainWindow, Msg.msg("fileNeedsSaveAs", customFile));
                    return false;
                }
                if (!save(customFile)) {
                    return false;
                }
                break;
            case JOptionPane.NO_OPTION:
                break;
            default:
                return false;
            }
        }

        return true;
    }

    public void open()
    {
        File customFile = chooseFile(false, lastEditedCustomFile);
        if (customFile == null) {
            return;
        }

        if (!confirmDiscardChanges()) {
            return;
        }

        open(customFile);
    }

    //--------------------------------------------------------------------

    public void save()
    {
        // With nothing loaded the call does nothing, which covers the Save shortcut firing while
        // its button is disabled.
        if (custom == null) {
            return;
        }
        if (saveAsNeeded) {
            saveAs();
        } else {
            save(customFile);
        }
    }

    /**
     * The dirty flag is cleared only after a successful write, so a failed save keeps the modified
     * title and the enabled Save button.
     */
    private boolean save(File customFile)
    {
        if (!doSave(customFile)) {
            return false;
        }

        saveNeeded = false;

        updateTitle();
        updateToolBar();

        return true;
    }

    private boolean doSave(File customFile)
    {
        // The label field is copied into the customization, with whitespace collapsed, just before
        // each write.
        custom.label = XMLText.collapseWhiteSpace(labelField.getText());

        showStatus(Msg.msg("savingFile", customFile), false);

        if (!custom.save(customFile, mainWindow)) {
            showStatus("", true);
            return false;
        } else {
            showStatus(Msg.msg("fileSaved", customFile), true);
            return true;
        }
    }

    public void saveAs()
    {
        File customFile = chooseFile(true, lastEditedCustomFile);
        if (customFile == null) {
            return;
        }

        // Kept so the base ID can be restored if the write fails.
        String savedBaseSystemId = custom.baseSystemId;

        //

        boolean resolvable = true;

        // A MalformedURLException when resolving with no base is taken to mean the ID cannot stand
        // alone, so it is rebased below.
        try {
            XMLCatalogs.resolveURI(savedBaseSystemId, null);
        } catch (MalformedURLException ex) {
            resolvable = false;
        }

        // A relative base system ID is rewritten relative to the new file.
        if (!resolvable) {
            // Resolves the ID against the old file's URL, then makes it relative to the new file.
            // For example, ../base.xsl beside /p/q/c.xsl resolves to /p/base.xsl, and saving as
            // /p/c.xsl gives base.xsl. If this fails, the ID is left as it was.
            try {
                String s = URLUtil.getRawRelativePath(
                    XMLCatalogs.resolveURI(savedBaseSystemId, 
                                           FileUtil.fileToURL(this.customFile)),
                    FileUtil.fileToURL(customFile));
                custom.baseSystemId = s;
            } catch (MalformedURLException ex) {
            }
        }

        //

        if (!doSave(customFile)) {
            // Revert baseSystemId.
            custom.baseSystemId = savedBaseSystemId;
            return;
        }

        //

        lastEditedCustomFile = customFile;
        // Only after a successful write does the new file become the current file and the next
        // default.
        this.customFile = customFile;

        saveAsNeeded = false;
        saveNeeded = false;

        updateTitle();
        updateToolBar();
        // The tabs receive customFile, so they are refreshed with the new path.
        updateTabs();

        // Shows the base ID, which may have been rewritten above.
        baseField.setText(custom.baseSystemId);
    }

    public void close()
    {
        if (!confirmDiscardChanges()) {
            return;
        }

        custom = null;
        customFile = null;

        saveAsNeeded = false;
        saveNeeded = false;

        updateTitle();
        updateToolBar();
        updateTabs();

        // setLabel clears the field without marking the now-empty state as modified.
        setLabel("");
        baseField.setText("");
    }

    public void quit()
    {
        if (!confirmDiscardChanges()) {
            return;
        }

        // Shutdown happens only after changes were saved or discarded.
        if (isStandaloneApp) {
            System.exit(0);
        } else {
            mainWindow.setVisible(false);
            mainWindow.dispose();
        }
    }

    /**
     * Shows the application name when no file is set; otherwise it shows the path, wrapped by the
     * modifiedFile message when the document has unsaved changes.
     */
    private void updateTitle()
    {
        String title;

        if (customFile == null) {
            title = TITLE;
        } else {
            title = customFile.getPath();
            if (saveNeeded) {
                title = Msg.msg("modifiedFile", title);
            }
        }

        mainWindow.setTitle(title);
    }

    /**
     * Save is enabled only when there are unsaved changes, and Save As whenever a customization is
     * loaded.
     */
    private void updateToolBar()
    {
        if (custom == null) {
            closeButton.setEnabled(false);
            saveButton.setEnabled(false);
            saveAsButton.setEnabled(false);
        } else {
            closeButton.setEnabled(true);
            saveButton.setEnabled(saveNeeded);
            saveAsButton.setEnabled(true);
        }
    }

    private void updateTabs()
    {
        boolean enabled = custom != null;
        labelField.setEnabled(enabled);
        baseField.setEnabled(enabled);

        // Both values are null after close.
        paramsTab.update(custom, customFile);
        attrSetsTab.update(custom, customFile);
    }

    //--------------------------------------------------------------------

    void setSaveNeeded()
    {
        // Only the first edit since the last clean state refreshes the title and toolbar; later
        // edits skip that work.
        if (!saveNeeded) {
            saveNeeded = true;

            updateTitle();
            updateToolBar();
        }
    }

    //--------------------------------------------------------------------

    public void setParametersDocumentation(String paramsDoc, 
                                           URL paramsDocBase)
    {
        // Stored so the getters can return it, and also passed on to the parameters tab.
        this.paramsDoc = paramsDoc;
        this.paramsDocBase = paramsDocBase;
        paramsTab.setDocumentation(paramsDoc, paramsDocBase);
    }

    public String getParametersDocumentation()
    {
        return paramsDoc;
    }

    public URL getParametersDocumentationBase()
    {
        return paramsDocBase;
    }

    //--------------------------------------------------------------------

    public void setAttributeSetsDocumentation(String attrSetsDoc, 
                                              URL attrSetsDocBase)
    {
        this.attrSetsDoc = attrSetsDoc;
        this.attrSetsDocBase = attrSetsDocBase;
        attrSetsTab.setDocumentation(attrSetsDoc, attrSetsDocBase);
    }

    public String getAttributeSetsDocumentation()
    {
        return attrSetsDoc;
    }

    public URL getAttributeSetsDocumentationBase()
    {
        return attrSetsDocBase;
    }

    //--------------------------------------------------------------------

    public void create(File baseFile)
    {
        // The file's URL in external form becomes the base system ID, with no module.
        create(FileUtil.fileToURL(baseFile).toExternalForm(), null);
    }

    /**
     * Replaces the current customization without asking, so interactive callers run
     * confirmDiscardChanges first, as create() does. The finally block clears the status and the
     * wait cursor even if Customization.create throws. A null result leaves the current document
     * untouched.
     */
    public void create(String baseSystemId, URL module)
    {
        Customization custom = null;

        waitCursor(true);
        showStatus(Msg.msg("customizingFile", baseSystemId), false);

        try {
            custom = Customization.create(baseSystemId, module, mainWindow);
        } finally {
            showStatus("", true);
            waitCursor(false);
        }

        if (custom == null) {
            return;
        }

        this.custom = custom;

        customFile = untitledFile(lastEditedCustomFile); // e.g. in home dir.
        lastEditedCustomFile = customFile;

        // The new document starts unmodified but tied to an untitled path, so its first save is
        // forced through Save As.
        saveNeeded = false;
        saveAsNeeded = true;

        updateTitle();
        updateToolBar();
        updateTabs();

        setLabel("");
        baseField.setText(baseSystemId);
    }

    public void open(File customFile)
    {
        Customization custom = null;

        waitCursor(true);
        showStatus(Msg.msg("openingFile", customFile), false);

        try {
            // A null result ends the call below and keeps the previous document.
            custom = Customization.open(customFile, mainWindow);
        } finally {
            showStatus("", true);
            waitCursor(false);
        }

        if (custom == null) {
            return;
        }

        this.custom = custom;
        lastEditedCustomFile = customFile;
        this.customFile = customFile;

        //

        saveAsNeeded = false;
        saveNeeded = false;

        updateTitle();
        updateToolBar();
        updateTabs();

        // setLabel fills the field without marking the freshly opened document as modified.
        setLabel(custom.label);
        baseField.setText(custom.baseSystemId);
    }

    //--------------------------------------------------------------------

    public static void main(String[] args)
    {
        String pdoc = null;
        String adoc = null;
        boolean create = false;

        int i, n;

        // Options come first, and the first argument that is not an option stops the loop. For
        // example, with -pdoc d.html x.xsl, the loop stops at i 2 with n 3, so x.xsl is taken as
        // the file.
        for (i = 0, n = args.length; i < n; ++i) {
            String opt = args[i];
            if ("-new".equals(opt)) {
                create = true;
            } else if ("-adoc".equals(opt)) {
                // usage exits, so the args[++i] that follows never reads past the end.
                if (i + 1 >= n) usage();
                adoc = args[++i];
            } else if ("-pdoc".equals(opt)) {
                if (i + 1 >= n) usage();
                pdoc = args[++i];
            } else {
                if (opt.startsWith("-")) {
                    usage();
                }
                break;
            }
        }

        File xslFile = null;
        // At most one trailing argument is allowed, and it must be an existing file; anything else
        // prints the usage text.
        if (i + 1 == n) {
            xslFile = new File(args[i]);
            if (!xslFile.isFile()) {
                usage();
            }
        } else if (i != n) {
            usage();
        }

        final String paramsDoc = pdoc;
        final String attrSetsDoc = adoc;
        final boolean creating = create;
        final File xslFile_ = xslFile;
        // The one-element array lets the anonymous Runnable store the window it creates.
        final Customizer[] customizer = new Customizer[1];

        // The window is built and loaded on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    customizer[0] = new Customizer(true);

                    // The documentation base URLs are null when the values come from the command
                    // line.
                    customizer[0].setParametersDocumentation(paramsDoc, null);
                    customizer[0].setAttributeSetsDocumentation(attrSetsDoc, null);

                    // With -new, the file is the base stylesheet to customize; without it, the
                    // file is opened as an existing customization.
                    if (xslFile_ != null) {
                        if (creating) {
                            customizer[0].create(xslFile_);
                        } else {
                            customizer[0].open(xslFile_);
                        }
                    }
                }
            });
    }

    private static void usage()
    {
        // Prints the usage text and exits with status 1.
        System.err.println("usage: com.obdelio.xslcustom.Customizer\n"
                           + "    [-pdoc online_parameters_documentation]\n"
                           + "    [-adoc online_attribute_sets_documentation]\n"
                           + "    [-new] [XSLT_file]");
        System.exit(1);
    }
}
