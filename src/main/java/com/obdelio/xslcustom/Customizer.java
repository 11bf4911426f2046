/*
 * A Swing editor for customization documents that sit on top of an XSL stylesheet. It builds one
 * window holding a toolbar, an info pane with an editable label and a read-only base identifier,
 * two tabs and a status line. One document at a time is held in custom, together with its file and
 * the saveNeeded and saveAsNeeded flags. Each action that changes these flags then calls
 * updateTitle, updateToolBar and usually updateTabs, so that the window matches the state. The
 * toolbar actions create, open, close and quit first ask whether unsaved edits may be discarded.
 * main reads the command line and builds the window on the event dispatch thread.
 */
package com.obdelio.xslcustom;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImageResource;
import com.obdelio.guiutil.ShowStatus;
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
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The main class of ObdeLio XSL Customizer.
 */
public final class Customizer implements ActionListener, DocumentListener {
    private JFrame mainWindow;
    private JButton createButton;
    private JButton openButton;
    private JButton closeButton;
    private JButton saveButton;
    private JButton saveAsButton;
    private JButton helpButton;
    private JButton quitButton;
    /**
     * True only while setLabel writes the label field, so that the document events this fires do
     * not mark the document as modified.
     */
    private boolean settingLabel;
    private JTextField labelField;
    private JTextField baseField;
    private JTabbedPane tabs;
    private AttrSetsTab attrSetsTab;
    private ParamsTab paramsTab;
    private StatusField statusField;
    /**
     * The documentation strings and their bases are kept here so that the getters can return what
     * was last passed to the tabs.
     */
    private String paramsDoc;
    private URL paramsDocBase;
    private String attrSetsDoc;
    private URL attrSetsDocBase;
    /**
     * Null when no document is open; updateToolBar and updateTabs then disable the document
     * controls.
     */
    private Customization custom;
    /**
     * For a newly created document this is an untitled placeholder path that has not been written
     * yet.
     */
    private File customFile;
    private boolean saveNeeded;
    /**
     * True while customFile is still the untitled placeholder, so a plain save is redirected to
     * saveAs.
     */
    private boolean saveAsNeeded;
    private File lastSelectedBaseFile;
    private File lastEditedCustomFile;

    private static final String TITLE = "ObdeLio XSL Customizer";

    /**
     * Decides whether quit ends the JVM or only disposes the window, and whether the quit shortcut
     * is registered on Mac OS.
     */
    public final boolean isStandaloneApp;

    public Customizer(boolean isStandaloneApp) {
        this.isStandaloneApp = isStandaloneApp;

        mainWindow = new JFrame(TITLE);
        mainWindow.setIconImage(ImageResource.get(Customizer.class,
                "appIcon.png"));
        // Closing the window is routed through quit so that the user can cancel when there are
        // unsaved changes.
        mainWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

        mainWindow.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    quit();
                }
            });

        initGlassPane(mainWindow.getGlassPane());

        JPanel container = (JPanel)mainWindow.getContentPane();
        container.setLayout(new BorderLayout());

        JToolBar toolBar = createToolBar();
        container.add(toolBar, BorderLayout.NORTH);

        JPanel content =
            new JPanel(DialogUtil.pxBorderLayout(2, 2)); // hgap, vgap (pixels)
        content.setBorder(DialogUtil.pxEmptyBorder(2, 2, 2, 2));
        container.add(content, BorderLayout.CENTER);

        JPanel infoPane = createInfoPane();
        content.add(infoPane, BorderLayout.NORTH);

        // The tabs must be created after the info pane, because updateTabs, called from
        // createTabs, enables or disables labelField and baseField.
        tabs = createTabs();
        content.add(tabs, BorderLayout.CENTER);

        statusField = new StatusField();
        content.add(statusField, BorderLayout.SOUTH);

        ShowStatus.setStatusWindow(mainWindow, statusField);

        mainWindow.pack();
        mainWindow.setResizable(true);
        mainWindow.setLocationByPlatform(true);
        mainWindow.setVisible(true);
        mainWindow.toFront();
    }

    /**
     * While waitCursor shows this glass pane, it displays the wait cursor, and its empty listeners
     * absorb mouse and key events so the window ignores input during a load.
     */
    private void initGlassPane(Component pane) {
        pane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Consume all events.

        pane.addMouseListener(new MouseAdapter() {});

        pane.addMouseMotionListener(new MouseMotionAdapter() {});

        pane.addKeyListener(new KeyAdapter() {});
    }

    private JToolBar createToolBar() {
        int modifiers;
        if (SystemUtil.IS_MAC_OS) {
            // Shortcuts use the Command key on Mac OS and Ctrl elsewhere.
            modifiers = KeyEvent.META_MASK;
        } else {
            modifiers = KeyEvent.CTRL_MASK;
        }

        // On Mac OS, the quit shortcut is only registered for the
        // standalone application.
        KeyStroke quitKey;
        if (SystemUtil.IS_MAC_OS) {
            if (isStandaloneApp) {
                quitKey = KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifiers);
            } else {
                quitKey = null;
            }
        } else {
            quitKey = KeyStroke.getKeyStroke(KeyEvent.VK_Q, modifiers);
        }

        JToolBar toolBar = new JToolBar();

        createButton = addToolBarButton(
            toolBar, "create", KeyStroke.getKeyStroke(KeyEvent.VK_N, modifiers));
        openButton = addToolBarButton(
            toolBar, "open", KeyStroke.getKeyStroke(KeyEvent.VK_O, modifiers));
        closeButton = addToolBarButton(
            toolBar, "close", KeyStroke.getKeyStroke(KeyEvent.VK_W, modifiers));

        toolBar.addSeparator();

        saveButton = addToolBarButton(
            toolBar, "save", KeyStroke.getKeyStroke(KeyEvent.VK_S, modifiers));
        saveAsButton = addToolBarButton(
            toolBar, "saveAs", null);

        toolBar.addSeparator();

        helpButton = addToolBarButton(
            toolBar, "help", KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        // HelpSystem wires the help button itself, which is why addToolBarButton adds no action
        // listener for "help".
        HelpSystem.configureHelpButton(
            helpButton, "com.obdelio.xslcustom.Customizer");

        toolBar.addSeparator();

        quitButton = addToolBarButton(
            toolBar, "quit", quitKey);

        DialogUtil.configureToolBar(toolBar);

        updateToolBar();

        return toolBar;
    }

    /**
     * The icon is loaded from act + ".png". The key stroke is registered on the content pane with
     * act as its action command, so pressing the shortcut reaches actionPerformed with the same
     * command as a click. The tooltip gets the shortcut appended, for example a save label
     * followed by " [Ctrl-S]", or " [F1]" when the stroke has no modifiers.
     */
    private JButton addToolBarButton(JToolBar toolBar, String act,
                                     KeyStroke ks) {
        IconResource ir = new IconResource(Customizer.class, act + ".png");
        JButton b = new JButton(ir);
        b.setDisabledIcon(ir);

        if (ks != null) {
            ((JPanel)mainWindow.getContentPane()).registerKeyboardAction(
                this, act, ks, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        }

        String tt = DialogUtil.buttonLabel(Msg.msg("button." + act));
        StringBuilder buffer = new StringBuilder(tt);
        if (ks != null) {
            buffer.append(" [");
            int mods = ks.getModifiers();
            if (mods != 0) {
                buffer.append(KeyEvent.getKeyModifiersText(mods));
                buffer.append('-');
            }
            buffer.append(KeyEvent.getKeyText(ks.getKeyCode()));
            buffer.append(']');
        }
        b.setToolTipText(buffer.toString());

        // The help button gets no listener here, but its F1 stroke was registered with command
        // "help" above and still reaches actionPerformed.
        if (!"help".equals(act)) {
            b.addActionListener(this);
            b.setActionCommand(act);
        }
        toolBar.add(b);

        return b;
    }

    public void actionPerformed(ActionEvent e) {
        String act = e.getActionCommand();

        if ("create".equals(act)) {
            create();
        } else if ("open".equals(act)) {
            open();
        } else if ("close".equals(act)) {
            close();
        } else if ("save".equals(act)) {
            save();
        } else if ("saveAs".equals(act)) {
            saveAs();
        } else if ("quit".equals(act)) {
            quit();
        } else if ("help".equals(act)) {
            // Simulating a click runs whatever handler HelpSystem attached to the button.
            helpButton.doClick();
        }
    }

    private JPanel createInfoPane() {
        JPanel p = new JPanel(new GridBagLayout());
        GridBagConstraints c =
            new GridBagConstraints(); // init w/ documented defaults values.

        c.insets.top = 10;
        c.insets.left = 10;

        String str = Msg.msg("info.description");
        JLabel label1 = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label1, str);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        p.add(label1, DialogUtil.px(c));

        labelField = new JTextField(60);
        labelField.getDocument().addDocumentListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 2;
        c.insets.right = 10;
        p.add(labelField, DialogUtil.px(c));

        label1.setLabelFor(labelField);

        str = Msg.msg("info.customizationOf");
        JLabel label2 = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(label2, str);

        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.EAST;
        c.insets.left = 10;
        c.insets.right = 0;
        c.insets.bottom = 10;
        p.add(label2, DialogUtil.px(c));

        // The base field is read-only and shows the base system identifier in a monospaced font.
        baseField = new JTextField(60);
        baseField.setEditable(false);
        Font f = baseField.getFont();
        f = new Font("Monospaced", Font.PLAIN, f.getSize());
        baseField.setFont(f);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 2;
        c.insets.right = 10;
        p.add(baseField, DialogUtil.px(c));

        label2.setLabelFor(baseField);

        return p;
    }

    // DocumentListener implementation

    public void insertUpdate(DocumentEvent e) {
        // Any typed insertion or deletion in the label marks the document as needing a save.
        if (!settingLabel) {
            setSaveNeeded();
        }
    }

    public void removeUpdate(DocumentEvent e) {
        if (!settingLabel) {
            setSaveNeeded();
        }
    }

    /**
     * Changes that only touch attributes leave the label text the same, so they are ignored.
     */
    public void changedUpdate(DocumentEvent e) {}
    // end of DocumentListener implementation

    private void setLabel(String txt) {
        settingLabel = true;
        labelField.setText(txt);
        settingLabel = false;
    }

    private JTabbedPane createTabs() {
        JTabbedPane tabs = new JTabbedPane();

        String str = Msg.msg("tab.attrSets");
        attrSetsTab = new AttrSetsTab(this);
        tabs.addTab(DialogUtil.buttonLabel(str), attrSetsTab);
        DialogUtil.setDisplayedMnemonic(tabs, 0, str);

        str = Msg.msg("tab.params");
        paramsTab = new ParamsTab(this);
        tabs.addTab(DialogUtil.buttonLabel(str), paramsTab);
        DialogUtil.setDisplayedMnemonic(tabs, 1, str);

        // At this point custom is null, so the fields start disabled and both tabs are updated
        // with no document.
        updateTabs();

        return tabs;
    }

    /**
     * Only toggles visibility when the state actually differs.
     */
    private void waitCursor(boolean wait) {
        Component glass = mainWindow.getGlassPane();

        if (wait) {
            if (!glass.isVisible()) {
                glass.setVisible(true);
            }
        } else {
            if (glass.isVisible()) {
                glass.setVisible(false);
            }
        }
    }

    void showStatus(String msg, boolean clear) {
        statusField.showStatus(msg, clear);
    }

    // Actions.

    public void create() {
        // The base file is chosen before the discard prompt, and it is remembered even if the
        // prompt is then cancelled.
        File f = chooseFile(false, lastSelectedBaseFile);
        if (f == null) {
            return;
        }
        lastSelectedBaseFile = f;

        if (!confirmDiscardChanges()) {
            return;
        }

        create(f);
    }

    /**
     * When there is no previous file, the chooser proposes an untitled file in the home directory.
     */
    private File chooseFile(boolean onSave, File f) {
        File result;

        if (f == null) {
            f = untitledFile(null);
        }

        if (onSave) {
            result = ChooseFile.chooseSaveFile(mainWindow, f, null);
        } else {
            result = ChooseFile.chooseOpenFile(mainWindow, f, null);
        }

        return result;
    }

    /**
     * The name comes from the parent directory of f when that directory exists, and from the home
     * directory otherwise. For example, f = /tmp/a.xsl yields /tmp/ followed by the localized
     * "untitled" text plus ".xsl".
     */
    private static File untitledFile(File f) {
        File dir = null;

        if (f != null) {
            dir = f.getParentFile();

            if (dir != null && !dir.isDirectory()) {
                dir = null;
            }
        }
        if (dir == null) {
            dir = SystemUtil.homeDir();
        }

        return new File(dir, Msg.msg("untitled") + ".xsl");
    }

    /**
     * Returns true when the caller may go ahead. Yes saves first, but returns false when the
     * document still needs Save As or when the save fails. No discards the changes. Cancel, or
     * closing the dialog, takes the default branch and returns false.
     */
    private boolean confirmDiscardChanges() {
        if (saveNeeded) {
            switch (Alert.confirm(
                        mainWindow, Msg.msg("saveChanges", customFile),
                        JOptionPane.YES_NO_CANCEL_OPTION)) {
            case JOptionPane.YES_OPTION:
                // Save the changes.
                if (saveAsNeeded) {
                    Alert.showInfo(
                        mainWindow, Msg.msg("fileNeedsSaveAs", customFile));
                    return false;
                } else {
                    if (!save(customFile)) {
                        return false;
                    }
                }
                return true;
            case JOptionPane.NO_OPTION:
                // ok to discard changes.
                return true;
            default:
                // cancel was chosen.
                return false;
            }
        }

        return true;
    }

    public void open() {
        File f = chooseFile(false, lastEditedCustomFile);
        if (f == null) {
            return;
        }

        if (!confirmDiscardChanges()) {
            return;
        }

        open(f);
    }

    /**
     * Does nothing when no document is open; a new document goes through saveAs so that a real
     * file gets chosen.
     */
    public void save() {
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
     * saveNeeded is cleared only after a successful write; customFile is left unchanged.
     */
    private boolean save(File f) {
        if (!doSave(f)) {
            return false;
        }

        saveNeeded = false;
        updateTitle();
        updateToolBar();

        return true;
    }

    private boolean doSave(File f) {
        // The label is stored with its whitespace collapsed; the text field itself keeps what the
        // user typed.
        custom.label = XMLText.collapseWhiteSpace(labelField.getText());

        showStatus(Msg.msg("savingFile", f), false);
        // On failure the pending status message is cleared and the caller keeps the unsaved state.
        if (!custom.save(f, mainWindow)) {
            showStatus("", true); // clear message.
            return false;
        }
        showStatus(Msg.msg("fileSaved", f), true);

        return true;
    }

    /**
     * Before writing to the new location, a relative base identifier is re-expressed relative to
     * the new file so that it still points to the same stylesheet.
     */
    public void saveAs() {
        File f = chooseFile(true, lastEditedCustomFile);
        if (f == null) {
            return;
        }

        {
            String oldId = custom.baseSystemId;

            boolean absolute = false;
            try {
                // With no base, resolution succeeds only for an absolute identifier; a relative
                // one throws and leaves absolute false.
                XMLCatalogs.resolveURI(oldId, null);
                absolute = true;
            } catch (MalformedURLException ex) {
                // nop: relative
            }

            if (!absolute) {
                // Make the relative ID relative to the new file.
                try {
                    // The relative identifier is resolved against the current file's URL and then
                    // made relative to the chosen file's URL; if either step throws, the
                    // identifier is kept as it was.
                    URL absId = XMLCatalogs.resolveURI(oldId,
                        FileUtil.fileToURL(customFile));
                    String newId = URLUtil.getRawRelativePath(
                        absId, FileUtil.fileToURL(f));

                    custom.baseSystemId = newId;
                } catch (MalformedURLException ex) {
                    // keep the original ID.
                }
            }

            // When the write fails, the old identifier is restored so that the in-memory document
            // still matches its current file.
            if (!doSave(f)) {
                custom.baseSystemId = oldId;
                return;
            }
        }

        // Only after a successful write does the chosen file become the document's file and the
        // default for the next chooser.
        lastEditedCustomFile = f;
        customFile = f;
        saveAsNeeded = false;
        saveNeeded = false;
        updateTitle();
        updateToolBar();
        // The tabs are refreshed because they receive customFile together with the document.
        updateTabs();

        // Shows the identifier as it was possibly rebased above.
        baseField.setText(custom.baseSystemId);
    }

    public void close() {
        if (!confirmDiscardChanges()) {
            return;
        }

        // Dropping the document disables the toolbar buttons, the fields and the tab content
        // through the update calls below.
        custom = null;
        customFile = null;
        saveAsNeeded = false;
        saveNeeded = false;
        updateTitle();
        updateToolBar();
        updateTabs();

        setLabel("");
        baseField.setText("");
    }

    public void quit() {
        if (!confirmDiscardChanges()) {
            return;
        }

        // The standalone application exits with status 0; when embedded, only this window is
        // hidden and released.
        if (isStandaloneApp) {
            System.exit(0);
        } else {
            mainWindow.setVisible(false);
            mainWindow.dispose();
        }
    }

    private void updateTitle() {
        String title;

        if (customFile == null) {
            title = TITLE;
        } else {
            // The title shows the file path, wrapped in the "modified" message while there are
            // unsaved edits.
            title = customFile.getPath();

            if (saveNeeded) {
                title = Msg.msg("modifiedFile", title);
            }
        }

        mainWindow.setTitle(title);
    }

    private void updateToolBar() {
        if (custom == null) {
            closeButton.setEnabled(false);
            saveButton.setEnabled(false);
            saveAsButton.setEnabled(false);
        } else {
            closeButton.setEnabled(true);
            // Save is enabled only when there are unsaved edits, while Save As is enabled whenever
            // a document is open.
            saveButton.setEnabled(saveNeeded);
            saveAsButton.setEnabled(true);
        }
    }

    private void updateTabs() {
        boolean enable = custom != null;

        labelField.setEnabled(enable);
        baseField.setEnabled(enable);

        paramsTab.update(custom, customFile);
        attrSetsTab.update(custom, customFile);
    }

    /**
     * Only the first change after a load or save updates the title and toolbar; later calls do
     * nothing.
     */
    void setSaveNeeded() {
        if (!saveNeeded) {
            saveNeeded = true;
            updateTitle();
            updateToolBar();
        }
    }

    /**
     * The base may be null, as main passes it; the values are stored and forwarded to the matching
     * tab.
     */
    public void setParametersDocumentation(String doc, URL base) {
        paramsDoc = doc;
        paramsDocBase = base;
        paramsTab.setDocumentation(paramsDoc, paramsDocBase);
    }

    public String getParametersDocumentation() {
        return paramsDoc;
    }

    public URL getParametersDocumentationBase() {
        return paramsDocBase;
    }

    public void setAttributeSetsDocumentation(String doc, URL base) {
        attrSetsDoc = doc;
        attrSetsDocBase = base;
        attrSetsTab.setDocumentation(attrSetsDoc, attrSetsDocBase);
    }

    public String getAttributeSetsDocumentation() {
        return attrSetsDoc;
    }

    public URL getAttributeSetsDocumentationBase() {
        return attrSetsDocBase;
    }

    public void create(File f) {
        // The file becomes an absolute file URL used as the base identifier, with no XML base.
        create(FileUtil.fileToURL(f).toExternalForm(), null);
    }

    /**
     * This does not ask about unsaved changes; create() asks before calling it. The status message
     * and wait cursor are cleared in finally, even if loading throws. A null result leaves the
     * current document untouched.
     */
    public void create(String baseId, URL xmlBase) {
        Customization obj = null;

        waitCursor(true);
        showStatus(Msg.msg("customizingFile", baseId), false);
        try {
            obj = Customization.create(baseId, xmlBase, mainWindow);
        } finally {
            showStatus("", true); // clear message.
            waitCursor(false);
        }
        if (obj == null) {
            return;
        }

        custom = obj;
        // The new document is given an untitled placeholder next to the last edited file, and
        // saveAsNeeded makes the first save ask for a real file.
        customFile =
        lastEditedCustomFile = untitledFile(lastEditedCustomFile);
        saveNeeded = false;
        saveAsNeeded = true;
        updateTitle();
        updateToolBar();
        updateTabs();

        setLabel("");
        baseField.setText(baseId);
    }

    /**
     * Like create, this skips the discard prompt; open() asks before calling it. A null result
     * keeps the current document.
     */
    public void open(File f) {
        Customization obj = null;

        waitCursor(true);
        showStatus(Msg.msg("openingFile", f), false);
        try {
            obj = Customization.open(f, mainWindow);
        } finally {
            showStatus("", true); // clear message.
            waitCursor(false);
        }
        if (obj == null) {
            return;
        }

        custom = obj;
        customFile =
        lastEditedCustomFile = f;
        saveAsNeeded = false;
        saveNeeded = false;
        updateTitle();
        updateToolBar();
        updateTabs();

        // setLabel is used so that loading the label does not mark the document as modified.
        setLabel(custom.label);
        baseField.setText(custom.baseSystemId);
    }

    public static void main(String[] args) {
        String paramsDoc = null;
        String attrSetsDoc = null;
        boolean creating = false;

        // Options come first; i is left at the first argument that does not start with "-", or at
        // n when every argument was an option. For example, "-pdoc p.html -new base.xsl" gives n =
        // 4 and ends with i = 3.
        int n = args.length;
        int i;

        for (i = 0; i < n; ++i) {
            String arg = args[i];

            if ("-new".equals(arg)) {
                creating = true;
            } else if ("-adoc".equals(arg)) {
                // usage exits the JVM, so args[++i] is not reached when the option's value is
                // missing.
                if (i + 1 >= n) {
                    usage();
                }
                attrSetsDoc = args[++i];
            } else if ("-pdoc".equals(arg)) {
                if (i + 1 >= n) {
                    usage();
                }
                paramsDoc = args[++i];
            } else if (arg.startsWith("-")) {
                usage();
            } else {
                break;
            }
        }

        File xslFile = null;
        // At most one positional argument may remain, and it must be an existing file; -new
        // without a file has no effect.
        if (i + 1 == n) {
            xslFile = new File(args[i]);
            if (!xslFile.isFile()) {
                usage();
            }
        } else if (i != n) {
            usage();
        }

        final String fParamsDoc = paramsDoc;
        final String fAttrSetsDoc = attrSetsDoc;
        final boolean fCreating = creating;
        final File fXslFile = xslFile;
        final Customizer[] fApp = new Customizer[1];

        // The window is built on the event dispatch thread, as Swing requires, and the loop's
        // results are captured through final copies.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    fApp[0] = new Customizer(true);
                    fApp[0].setParametersDocumentation(fParamsDoc, null);
                    fApp[0].setAttributeSetsDocumentation(fAttrSetsDoc, null);

                    if (fXslFile != null) {
                        if (fCreating) {
                            fApp[0].create(fXslFile);
                        } else {
                            fApp[0].open(fXslFile);
                        }
                    }
                }
            });
    }

    /**
     * Prints the command syntax to standard error and exits with status 1.
     */
    private static void usage() {
        System.err.println(
            "usage: com.obdelio.xslcustom.Customizer\n"+
            "    [-pdoc online_parameters_documentation]\n"+
            "    [-adoc online_attribute_sets_documentation]\n"+
            "    [-new] [XSLT_file]");
        System.exit(1);
    }
}
