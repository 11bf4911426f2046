/*
 * Implements a modal dialog in which the user types or picks a URL in an editable combobox to open
 * or save a file or directory. selectURL stores the mode, fills the combo with recent URLs and a
 * preset, and shows the dialog. That call blocks until ok or cancel leaves the result in
 * selectedURL. The buttons and the text field fire the action commands newURL, browseLocalFiles,
 * browseRemoteFiles and select, which match the public methods of those names. Browsing opens
 * ChooseFile for local files or PathChooserDialog for a registered drive and writes the result
 * back into the combo. ok checks the URL's form against the current mode before closing.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.DriveFactory;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.Keymap;

/** A dialog made up of a combobox for specifying a URL, either to be
    opened or to be saved, designating a file or a directory.
    Local files and files of registered drives may be browsed.
 */
@SuppressWarnings("serial")
public class URLChooserDialog extends DialogBase {
    private JLabel urlLabel;
    private JComboBox urlCombo;
    private JButton newURLButton;
    private JPopupMenu newURLMenu;
    private JPanel accessoryPane;
    private JComponent accessory;
    private JPanel accessory2Pane;
    private JComponent accessory2;
    
    /**
     * Created on the first remote browse and reused by later ones.
     */
    private PathChooserDialog pathChooser = null;
    
    /**
     * Set by each selectURL call and read by browse and ok, so a mode stays in effect until the
     * next selectURL.
     */
    private boolean dirMode = false;
    private boolean saveMode = false;
    /**
     * Recent URLs given to selectURL; browse derives its extension filters from them.
     */
    private URL[] lastOpenedFiles = null;
    /**
     * Holds null after cancel or after a rejected ok.
     */
    private URL selectedURL = null; // set by ok() method

    public URLChooserDialog(Dialog parent) {
        this(parent, false);
    }

    public URLChooserDialog(Dialog parent, boolean parented) {
        super(parent, "", true);
        initialize(parent, parented);
    }

    public URLChooserDialog(Component anchor) {
        this(anchor, false);
    }

    public URLChooserDialog(Component anchor, boolean parented) {
        super(anchor, "", true);
        initialize(anchor, parented);
    }

    protected void initialize(Component anchor, boolean parented) {
        // parented adds one more bit to the flags handed to DialogBase.initialize.
        int flags = 26;

        if (parented) {
            flags |= 0x40;
        }

        super.initialize(anchor, flags);

        initGlassPane();
    }

    @Override
    protected Component createForm() {
        // Rows from top: accessory2 pane, label plus three buttons, URL combo, accessory pane; the
        // wide rows span all five columns. One GridBagConstraints is reused, so fill, weightx and
        // insets carry over to later components unless reset.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        
        {   // "accessory2" pane located on top of the URL combo.
            accessory2Pane = new JPanel(new BorderLayout(0, 0));
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 5;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.insets.top = 5; c.insets.left = 5; c.insets.right = 5;
            form.add(accessory2Pane, c);
        }

        String s;
        
        {
            s = Msg.msg("urlOfOpenFile");
            urlLabel = new JLabel(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(urlLabel, s);
            c.gridy++;
            c.gridwidth = 1;
            c.insets.right = 0;
            form.add(urlLabel, c);
        }
        
        {
            s = Msg.msg("newURL");
            newURLButton = new JButton(DialogUtil.buttonLabel(s));
            Icon icon = new ImageIcon(URLChooserDialog.class.getResource(
                    "newURL_menu.png"));
            newURLButton.setIcon(icon);
            DialogUtil.setMnemonic(newURLButton, s);
            
            // The button font is two points smaller, but at least 8: size 12 becomes 10, size 9
            // becomes 8. The two browse buttons copy this font.
            Font font = newURLButton.getFont();
            font = new Font(
                    font.getFamily(), 
                    Font.PLAIN, 
                    Math.max(8, font.getSize()-2));
            newURLButton.setFont(font);
            
            newURLButton.addActionListener(this);
            newURLButton.setActionCommand("newURL");
            c.gridx++;
            c.insets.left = 20;
            form.add(newURLButton, c);
        }
        {
            s = Msg.msg("browseLocalFiles");
            JButton b = new JButton(DialogUtil.buttonLabel(s));
            Icon icon = new ImageIcon(URLChooserDialog.class.getResource(
                    "browseLocalFiles.png"));
            b.setIcon(icon);
            DialogUtil.setMnemonic(b, s);
            b.setFont(newURLButton.getFont());
            b.addActionListener(this);
            b.setActionCommand("browseLocalFiles");
            c.gridx++;
            c.insets.left = 5;
            form.add(b, c);
        }
        {
            s = Msg.msg("browseRemoteFiles");
            JButton b = new JButton(DialogUtil.buttonLabel(s));
            Icon icon = new ImageIcon(URLChooserDialog.class.getResource(
                    "browseRemoteFiles.png"));
            b.setIcon(icon);
            DialogUtil.setMnemonic(b, s);
            b.setFont(newURLButton.getFont());
            b.addActionListener(this);
            b.setActionCommand("browseRemoteFiles");
            c.gridx++;
            c.insets.right = 5;
            form.add(b, c);
        }
        
        {
            this.urlCombo = new JComboBox();
            this.urlCombo.setEditable(true);
            this.urlCombo.setMaximumRowCount(10);
            
            // Same rule with one point less: a 12-point combo font becomes 11.
            Font font = this.urlCombo.getFont();
            font = new Font(
                   font.getFamily(), 
                   Font.PLAIN, 
                   Math.max(8, font.getSize()-1));
            this.urlCombo.setFont(font);

            JTextField tf = (JTextField) this.urlCombo.getEditor()
                    .getEditorComponent();
            tf.setColumns(60);
            
            // Enter in the combo's editor fires "select", which decides between closing the popup
            // and confirming.
            tf.addActionListener(this);
            tf.setActionCommand("select");
            
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 5;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.insets.top = 2;
            c.insets.left = 5;
            form.add(this.urlCombo, c);
            
            // The label's mnemonic then moves focus to the editable text field.
            urlLabel.setLabelFor(tf);
        }

        {   // "accessory" pane located below the URL combo.
            accessoryPane = new JPanel(new BorderLayout(0, 0));
            c.gridy++;
            c.insets.top = 5; c.insets.bottom = 5;
            form.add(accessoryPane, c);
        }
        
        // The field exists only once the combo is built, and initNewURL binds shortcut keys into
        // that field's keymap.
        JTextField urlField = getURLField();
        initNewURL(this.newURLButton, urlField);
        
        return form;
    }

    /**
     * Replaces the component below the combo; passing null just empties the pane.
     */
    public void setAccessory(JComponent accessory) {
        if (this.accessory != null) {
            accessoryPane.removeAll();
        }

        if (accessory != null) {
            accessoryPane.add(accessory, BorderLayout.CENTER);
        }

        this.accessory = accessory;
    }

    public JComponent getAccessory() {
        return this.accessory;
    }

    /**
     * Same as setAccessory, for the pane above the combo.
     */
    public void setAccessory2(JComponent accessory2) {
        if (this.accessory2 != null) {
            accessory2Pane.removeAll(); 
        }

        if (accessory2 != null) {
            accessory2Pane.add(accessory2, BorderLayout.CENTER);
        }

        this.accessory2 = accessory2;
    }

    public JComponent getAccessory2() {
        return this.accessory2;
    }
    
    /**
     * The first pass finds the longest template so that menu labels in a monospaced font can be
     * padded to one column. The second pass adds one group of items per drive factory, separated
     * by separators. Each item whose template starts with a letter gets Ctrl (Meta on macOS) plus
     * that letter, with Shift added if the key is taken, and no key if both are taken. For
     * example, three templates starting with F get Ctrl+F, Ctrl+Shift+F and nothing.
     */
    private void initNewURL(JButton newButton, JTextField urlField) {
        this.newURLMenu = new JPopupMenu();

        int len = 0;
        {
            DriveFactory[] factories = DriveFactories.getAll();

            for (DriveFactory factory : factories) {
                String[] templates = getURITemplates(factory);
                
                for (String template : templates) {
                    int l = template.length();
            
                    if (l > len) {
                        len = l;
                    }
                }
            }
        }
 
        Font font = new Font("Monospaced", Font.PLAIN, newButton.getFont().getSize()+0);

        // A new keymap whose parent is the field's own, so getAction below also sees the field's
        // existing bindings.
        Keymap keymap = JTextField.addKeymap(null, urlField.getKeymap());
        boolean keyAdded = false;
        int mask;

        if (SystemUtil.IS_MAC_OS) {
            mask = InputEvent.META_MASK;
        } else {
            mask = InputEvent.CTRL_MASK;
        }

        boolean firstOne = true;

        for (DriveFactory factory : DriveFactories.getAll()) {
            if (firstOne) {
                firstOne = false;
            } else {
                this.newURLMenu.addSeparator();
            }
            
            String[] templates = getURITemplates(factory);

            for (String template : templates) {
                KeyStroke ks = null;
                
                int keyCode = 0;
                int modifiers = 0;
                // Virtual key codes of A to Z equal the characters 'A' to 'Z', so the upper-case
                // letter serves as the key code.
                char c = Character.toUpperCase(template.charAt(0));

                if (c >= 'A' && c <= 'Z') {
                    keyCode = (int) c;
                    
                    modifiers = mask;
                    // The stroke fires on key release.
                    ks = KeyStroke.getKeyStroke(keyCode, modifiers, true);

                    if (keymap.getAction(ks) != null) {
                        modifiers |= InputEvent.SHIFT_MASK;
                        ks = KeyStroke.getKeyStroke(keyCode, modifiers, true);
                    }
                }

                // Drops the shortcut when no letter applied or the Shift variant is taken too;
                // zero keyCode tells addMenuItem to show no key.
                if (ks == null || keymap.getAction(ks) != null) {
                    ks = null;
                    keyCode = 0;
                    modifiers = 0;
                }

                AbstractAction action = addMenuItem(
                    this.newURLMenu, template, keyCode, modifiers, len, font);
                
                if (ks != null) {
                    // Binding into the same keymap makes later templates with the same first
                    // letter find this stroke taken.
                    keymap.addActionForKeyStroke(ks, action);
                    keyAdded = true;
                }
            }
        }

        // The field keeps its old keymap when no shortcut was bound.
        if (keyAdded) {
            urlField.setKeymap(keymap);
        }
    }
    
    private static final String[] getURITemplates(DriveFactory factory) {
        String[] templates = factory.getURITemplates();
            
        if (templates == null) {
            String[] protocols = factory.getProtocols();
            templates = (String[]) protocols.clone();
                
            for (int i = 0; i < templates.length; ++i) {
                String protocol = templates[i];
                    
                String urlForm;

                if ("file".equals(protocol)) {
                    urlForm = protocol + ":/";
                } else {
                    urlForm = protocol + "://";
                }
                    
                templates[i] = urlForm;
            }
        }

        return templates;
    }

    private AbstractAction addMenuItem(JPopupMenu menu, final String uriTemplate, 
        int keyCode, int modifiers, int len, Font font)
    {
        AbstractAction action = new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    setNewURL(uriTemplate);
                }
            };
        
        JMenuItem menuItem = menu.add(action);

        StringBuilder buffer = new StringBuilder(uriTemplate);
        
        for (int i = uriTemplate.length(); i < len; ++i) {
            buffer.append(' ');
        }
 
        if (keyCode != 0) {
            buffer.append(" [");
            buffer.append(KeyEvent.getKeyModifiersText(modifiers));
            buffer.append('-');
            buffer.append(KeyEvent.getKeyText(keyCode));
            buffer.append(']');
        }
        
        menuItem.setFont(font);
        menuItem.setText(buffer.toString());
        
        return action;
    }

    /**
     * Puts the template into the field and selects what follows its scheme separator, so typing
     * replaces that placeholder. For "file:/" no "://" is found, ":/" is at 4 and the caret goes
     * to 6. A template with neither separator, or one starting with it, selects nothing and leaves
     * the caret at the end.
     */
    private void setNewURL(String uriTemplate) {
        JTextField urlField = getURLField();

        urlField.setText(uriTemplate);
        
        int p = uriTemplate.indexOf("://");
        
        if (p > 0) {
            p += 3; // after "://"
        } else {
            p = uriTemplate.indexOf(":/");
            
            if (p > 0) {
                p += 2; // after ":/"
            }
        }
        
        int n = uriTemplate.length();

        if (p < 0) {
            // No separator found: select nothing.
            p = n;
        }
        
        urlField.setCaretPosition(p);
        urlField.moveCaretPosition(n);
        urlField.requestFocus();
    }
    
    private JTextField getURLField() {
        // The combo is editable, so its editor component is the text field configured in
        // createForm.
        Object component = urlCombo.getEditor().getEditorComponent();
        return (JTextField) component;
    }

    /**
     * The argument is treated as a file or directory inside the folder to start from, so its
     * parent is used.
     */
    public URL selectOpenFile(URL parentDir) {
        URL selected;
        
        if (parentDir != null) {
            parentDir = URLUtil.getParent(parentDir);
        }
            
        selected = selectOpenFile(parentDir, null);
        return selected;
    }

    /**
     * Splits the URL into its parent and raw base name so the combo is preset to the same location
     * and name; an empty base name counts as none.
     */
    public URL selectSaveFile(URL parentDir) {
        String baseName;
        URL selected;
        
        if (parentDir != null) {
            baseName = URLUtil.getRawBaseName(parentDir);
            
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }

            parentDir = URLUtil.getParent(parentDir);
            selected = selectSaveFile(parentDir, baseName, null);
        } else {
            selected = selectSaveFile(null, null, null);
        }

        return selected;
    }

    public URL selectOpenDirectory(URL parentDir) {
        URL selected;
        
        if (parentDir != null) {
            parentDir = URLUtil.getParent(parentDir);
        }

        selected = selectOpenDirectory(parentDir, null);
        return selected;
    }

    public URL selectSaveDirectory(URL parentDir) {
        URL selected;
        String baseName;
        
        if (parentDir != null) {
            baseName = URLUtil.getRawBaseName(parentDir);
            
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }
            
            parentDir = URLUtil.getParent(parentDir);
            selected = selectSaveDirectory(parentDir, baseName, null);
        } else {
            selected = selectSaveDirectory(null, null, null);
        }

        return selected;
    }

    public URL selectOpenFile(URL selectedDir, URL[] lastOpenedFiles) {
        return selectURL(null, false, false, selectedDir, null, lastOpenedFiles);
    }
    
    public URL selectSaveFile(URL selectedDir, String baseName, 
        URL[] lastOpenedFiles) 
    {
        return selectURL(null, false, true, selectedDir, baseName, lastOpenedFiles);
    }

    public URL selectOpenDirectory(URL selectedDir, URL[] lastOpenedFiles) {
        return selectURL(null, true, false, selectedDir, null, lastOpenedFiles);
    }

    public URL selectSaveDirectory(URL selectedDir, String baseName, 
        URL[] lastOpenedFiles) 
    {
        return selectURL(null, true, true, selectedDir, baseName, lastOpenedFiles);
    }
    
    /**
     * Returns the URL accepted by ok, or null if the dialog was cancelled.
     */
    public URL selectURL(
        String title,
        boolean dirMode,
        boolean saveMode,
        URL selectedDir,
        String baseName,
        URL[] lastOpenedFiles)
    {
        this.dirMode = dirMode;
        this.saveMode = saveMode;

        {
            if (title == null) {
                // A null title gets the chooser's standard title for the mode.
                title = ChooseFile.getChooserTitle(dirMode, saveMode);
            }
                
            setTitle(title);
            
            String s;
            if (dirMode) {
                if (saveMode) {
                    s = Msg.msg("urlOfSaveDirectory");
                } else {
                    s = Msg.msg("urlOfOpenDirectory");
                }
            } else {
                if (saveMode) {
                    s = Msg.msg("urlOfSaveFile");
                } else {
                    s = Msg.msg("urlOfOpenFile");
                }
            }
                
            this.urlLabel.setText(DialogUtil.buttonLabel(s));
            DialogUtil.setDisplayedMnemonic(this.urlLabel, s);
            this.urlLabel.setLabelFor((JTextField) this.urlCombo.getEditor().getEditorComponent());
        }
        
        this.lastOpenedFiles = lastOpenedFiles; // used by browse(boolean)
        
        String[] items;

        // Recent URLs become the combo's list in their external form; without any, the list is
        // empty.
        if (lastOpenedFiles != null && lastOpenedFiles.length > 0) {
            items = new String[lastOpenedFiles.length];
            
            for (int i = 0; i < items.length; ++i) {
                URL url = lastOpenedFiles[i];
                items[i] = url.toExternalForm();
            }
        } else {
            items = StringUtil.EMPTY_LIST;
        }
        
        DefaultComboBoxModel model = new DefaultComboBoxModel(items);
        this.urlCombo.setModel(model);

        {
            String s = ""; // no selection

            if (selectedDir != null) {
                s = selectedDir.toExternalForm();
                
                if (baseName != null) {
                    s += baseName;
                }
            }

            this.urlCombo.setSelectedItem(s);
        }

        {
            // Enter pressed outside the text field triggers the first dialog button.
            getRootPane().setDefaultButton(this.dialogButtons[0]);
        }
 
        {
            pack();
            setLocationRelativeTo(this.dialogAnchor);

            JTextField urlField = getURLField();
            urlField.requestFocus();
        }
        
        // The dialog is modal, so this call returns only after ok or cancel has hidden it.
        setVisible(true); // Display the dialog.
 
        URL selected = this.selectedURL;
        return selected;
    }

    public void newURL() {
        DialogUtil.showMenu(this.newURLMenu, this.newURLButton);
    }

    public void browseLocalFiles() {
        browse(true);
    }

    public void browseRemoteFiles() {
        browse(false);
    }
    
    /**
     * Starts from the URL now in the field. Remote browsing requires a URL whose protocol a drive
     * factory has registered; otherwise the field is flagged and an error lists the registered
     * prefixes. A chosen file or directory is written back into the combo, and the user still has
     * to confirm it with OK.
     */
    private void browse(boolean local) {
        URL selected = getSelectedURL();

        if (!local && 
            (selected == null || 
             !DriveFactories.isRegisteredProtocol(selected.getProtocol()))) {
            StringBuilder buffer = new StringBuilder();

            String[] protocols = DriveFactories.getRegisteredProtocols();
            for (int i = 0; i < protocols.length; ++i) {
                String protocol = protocols[i];

                if (i > 0) {
                    buffer.append(',');
                    // A line break goes before every sixth entry, i = 5, 11, 17 and so on: with
                    // eight protocols, the first line holds five and the second three.
                    buffer.append(((i % 6) == 5) ? '\n' : ' ');
                }
                buffer.append(protocol);
                if ("file".equals(protocol)) {
                    buffer.append(":/");
                } else {
                    buffer.append("://");
                }
            }

            DialogUtil.badField(getURLField());

            Alert.showError(this, Msg.msg("specifyBrowseURL", buffer.toString()));
            return;
        }

        ArrayList filterList = null;
        FilterByExtension activeFilter = null;

        // Filters exist only in file mode. There is one per distinct extension of the recent URLs
        // (the first becomes active), one for the current URL (which becomes active, even when it
        // has none), and always "xml". Duplicates are skipped through contains.
        if (!this.dirMode) {
            filterList = new ArrayList<FilterByExtension>();

            if (this.lastOpenedFiles != null) {
                for (int i = 0; i < this.lastOpenedFiles.length; ++i) {
                    FilterByExtension filter = 
                        FilterByExtension.create(this.lastOpenedFiles[i]);

                    if (filter != null && !filterList.contains(filter)) {
                        filterList.add(filter);

                        if (activeFilter == null) {
                            activeFilter = filter;
                        }
                    }
                }
            }

            if (selected != null) {
                FilterByExtension filter = FilterByExtension.create(selected);
                
                if (filter != null && !filterList.contains(filter)) {
                    filterList.add(filter);
                }
                
                activeFilter = filter;
            }
 
            {
                FilterByExtension filter = new FilterByExtension("xml");
                
                if (!filterList.contains(filter)) {
                    filterList.add(filter);
                }
            }
            
            // In open mode all filters are offered, but none is preselected.
            if (!this.saveMode) {
                // Do not choose a default select filter in "open" mode.
                activeFilter = null;
            }
        }
        
        if (local) {
            ChooseFileOptions options = new ChooseFileOptions();
            // Tell ChooseFile to never prompt the user for file overwrite
            // confirmation.
            options.allowOverwrite = true;
            
            {
                String title = DialogUtil.buttonLabel(Msg.msg("browseLocalFiles"));
                    
                // Removes a trailing "..." from the button label before using it as the chooser
                // title.
                if (title.endsWith("...")) {
                    title = title.substring(0, title.length()-3);
                }
                options.title = title;
            }
                
            if (!this.dirMode && filterList != null && filterList.size() > 0) {
                options.filterList = filterList;
                options.activeFilter = activeFilter;
            }
            
            File selectedDir = null;
            
            // Walks up from the current file to the nearest existing directory and keeps the name
            // of the starting file. For example, with file:/home/u/docs/new/a.xml where "new" does
            // not exist, the initial selection is /home/u/docs/a.xml. A URL that already names a
            // directory gets the localized "untitled" name appended. If the URL yields no File,
            // there is no initial selection.
            if (selected != null) {
                String baseName = null;
                File selectedFile = URLUtil.urlToFile(selected);

                while (selectedFile != null && !selectedFile.isDirectory()) {
                    if (baseName == null) {
                        baseName = selectedFile.getName();
                    }

                    selectedFile = selectedFile.getParentFile();
                }
 
                if (selectedFile != null) {
                    if (baseName == null) {
                        baseName = Msg.msg("untitled");
                    }

                    selectedDir = new File(selectedFile, baseName);
                }
            }
            
            File file = null;
 
            if (this.dirMode) {
                if (this.saveMode) {
                    file = ChooseFile.chooseSaveDirectory(this, selectedDir, options);
                } else {
                    file = ChooseFile.chooseOpenDirectory(this, selectedDir, options);
                }
            } else {
                if (this.saveMode) {
                    file = ChooseFile.chooseSaveFile(this, selectedDir, options);
                } else {
                    file = ChooseFile.chooseOpenFile(this, selectedDir, options);
                }
            }
 
            if (file != null) {
                URL url = FileUtil.fileToURL(file);
                this.urlCombo.setSelectedItem(url.toExternalForm());
            }
        } else {
            // A URL that cannot be turned into a URI only flags the field, with no message.
            URI uri = URLUtil.urlToURI(selected);

            if (uri == null) {
                DialogUtil.badField(getURLField());
                return;
            }

            Drive drive = null;
            String path = null;
            String reason = null;

            waitCursor(true);
            try {
                // Cleared before each browse so the drive is read afresh.
                Drives.clearCaches();
 
                String escaped[] = new String[1];
                // Drives.get fills escaped[0] with the path part of the URI.
                drive = Drives.get(uri, escaped);

                path = escaped[0];
                
                // Moves up from the given path to the nearest existing directory, or to the root;
                // a path that ends up null also becomes "/". An IOException from the drive calls
                // is caught below.
                while (path != null && 
                       !"/".equals(path) && 
                       !drive.isDirectory(path)) {
                    path = PathUtil.getParent(path);
                }

                if (path == null) {
                    path = "/";
                }
            } catch (IOException e) {
                reason = ThrowableUtil.reason(e);
            } finally {
                // Runs in finally, so the wait cursor is removed whether or not connecting failed.
                waitCursor(false);
            }

            if (reason != null) {
                DialogUtil.badField(getURLField());
                Alert.showError(this, Msg.msg("cannotConnectDrive", uri, reason));
            } else {
                FileFilter[] filters = null;

                if (filterList != null && filterList.size() > 0) {
                    filters = new FileFilter[filterList.size()];
                    filterList.toArray(filters);
                }

                if (this.pathChooser == null) {
                    this.pathChooser = new PathChooserDialog(this);
                }

                String chosen = this.pathChooser.selectPath(
                        drive, path, this.dirMode, this.saveMode, filters, activeFilter);
 
                if (chosen != null) {
                    // The chosen path is turned back into a full URL relative to the drive's root.
                    URL url = PathUtil.toURL(chosen, drive.getRootURI());
                    this.urlCombo.setSelectedItem(url.toExternalForm());
                }
            }

            // Releases the drive whether or not a path was chosen.
            if (drive != null) {
                Drives.release(drive);
            }
        }
        
        JTextField urlField = getURLField();
        urlField.requestFocus();
    }

    private URL getSelectedURL() {
        URL selected = null;
        
        String s = getURLField().getText().trim();
        this.urlCombo.setSelectedItem(s);

        if (s.length() > 0) {
            try {
                selected = new URL(s);
            } catch (MalformedURLException e) {
                // Ignored.
            }
        }

        {   // If url has an empty path => add a "/".

            String path;

            if (selected != null && 
                ((path = selected.getPath()) == null || path.length() == 0)) {
                s += '/';
                this.urlCombo.setSelectedItem(s);

                try {
                    selected = new URL(s);
                } catch (MalformedURLException e) {
                    // Ignored.
                }
            }

        }

        if (SystemUtil.IS_WINDOWS && selected != null && 
            URLUtil.isFileURL(selected)) {
            // Normalize the form of file URLs.
            File file = URLUtil.urlToFile(selected);

            if (file != null) {
                selected = FileUtil.fileToURL(file);
                this.urlCombo.setSelectedItem(selected.toExternalForm());
            }
        }

        return selected;
    }
    
    public void select() {
        // Enter on the open popup list only picks an item; the dialog stays open.
        if (urlCombo.isPopupVisible()) {
            // Enter has been pressed on the popup list. Leave it.
        } else {
            // Enter has been pressed elsewhere => Treat it as "OK".
            ok();
        }
    }

    /**
     * On any rejection, selectedURL is null, the field is flagged and the dialog stays open. Paths
     * containing spaces are rejected because the spaces must be escaped.
     */
    @Override
    public void ok() {
        this.selectedURL = getSelectedURL();

        if (this.selectedURL == null) {
            DialogUtil.badField(getURLField());
            return;
        } else if (this.selectedURL.getPath().indexOf(' ') >= 0) {
            this.selectedURL = null;
            DialogUtil.badField(getURLField());
            Alert.showError(this, Msg.msg("spaceCharsNotEscaped"));
            return;
        }

        // The selected URL has the correct form.

        if (this.dirMode) {
            if (!this.selectedURL.getPath().endsWith("/")) {
                try {
                    String urlForm = this.selectedURL.toExternalForm() + '/';
                    this.selectedURL = new URL(urlForm);
                } catch (MalformedURLException ignored) {
                    ignored.printStackTrace();
                    this.selectedURL = null;
                    return;
                }
            }
        } else {
            if (this.selectedURL.getPath().endsWith("/")) {
                this.selectedURL = null;
                DialogUtil.badField(getURLField());
                return;
            }
        }

        // OK
        setVisible(false);
        dispose();
    }

    @Override
    public void cancel() {
        // A cancelled dialog makes selectURL return null.
        this.selectedURL = null;
        setVisible(false);
        dispose();
    }

}
