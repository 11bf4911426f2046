/*
 * A dialog that lets the user type, pick or browse to the URL of a local or remote file or
 * directory, to open or to save. Every public select method funnels into selectURL. It stores
 * dirMode, saveMode and the recent URLs in fields, fills the editable combo, shows the dialog, and
 * returns whatever ok() or cancel() left in selectedURL. While the dialog is shown, the buttons
 * carry action commands named like the public methods newURL, browseLocalFiles and
 * browseRemoteFiles, and Enter in the URL field carries "select". Browsing turns the typed text
 * into a URL, builds extension filters, hands off to a local chooser or to PathChooserDialog over
 * a Drive, and writes the chosen location back into the combo.
 */
package com.obdelio.xmleditapp.vdrive.dialog;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.IconResource;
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
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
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

/**
 * Specify URL of local or remote file.
 * The equivalent of {@link javax.swing.JFileChooser} for remote files.
 */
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
     * Built on the first remote browse and then reused for later remote browses on this dialog.
     */
    private PathChooserDialog pathChooser = null; // created on demand
    /**
     * dirMode and saveMode are set by each selectURL call and read later by browse and ok, so they
     * describe the request currently on screen.
     */
    private boolean dirMode = false;
    private boolean saveMode = false;
    /**
     * The recent URLs passed to the current selectURL call; browse derives file-extension filters
     * from them.
     */
    private URL[] lastOpenedFiles = null;
    /**
     * The result of the dialog: ok() sets it to the accepted URL, and cancel() or a failed check
     * resets it to null.
     */
    private URL selectedURL = null;

    /**
     * Delegates with selectExistingOnly false, so no extra style bit is added.
     */
    public URLChooserDialog(Component dialogAnchor) {
        this(dialogAnchor, false);
    }

    public URLChooserDialog(
            Component dialogAnchor, boolean selectExistingOnly) {
        super(dialogAnchor, "" /* no title */, true);
        initialize(dialogAnchor, selectExistingOnly);
    }

    /**
     * Called from the constructor: it assembles the style flags, ORs in one extra bit only when
     * selectExistingOnly is true, and then lets DialogBase build the dialog.
     */
    protected void initialize(
            Component dialogAnchor, boolean selectExistingOnly) {
        // dialog option flags
        int dialogProperties = STYLE_RESIZABLE | STYLE_BUTTONS_VGAP | STYLE_OK_CANCEL_BUTTONS;

        if (selectExistingOnly) {
            dialogProperties |= 0x40;
        }

        super.initialize(dialogAnchor, dialogProperties);
        initGlassPane();
    }

    // ------------------------------------------------------------------------
    // Component creation
    // ------------------------------------------------------------------------

    @Override
    protected Component createForm() {
        // Four rows in a GridBagLayout: accessory2Pane at the top, then the label with three
        // buttons, then the URL combo, then accessoryPane. The single constraints object c is
        // changed between adds, so each add sees whatever values earlier rows left unless it
        // resets them.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;

        // ---

        accessory2Pane = new JPanel(new BorderLayout(0, 0));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        // Spans five columns so it covers the full width of the label-and-buttons row beneath it.
        form.add(accessory2Pane, DialogUtil.px(c));

        // ---

        String s = Msg.msg("urlOfOpenFile");
        urlLabel = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(urlLabel, s);

        c.gridy++;
        c.gridwidth = 1;
        c.insets.right = 0;
        // fill HORIZONTAL and weightx 1.0 are still set from the row above, so the label and the
        // three buttons also share extra width.
        form.add(urlLabel, DialogUtil.px(c));
        
        // ---

        s = Msg.msg("newURL");
        Icon icon = new IconResource(URLChooserDialog.class, "newURL_menu.png");
        newURLButton = new JButton(DialogUtil.buttonLabel(s), icon);
        newURLButton.setDisabledIcon(icon);
        DialogUtil.setMnemonic(newURLButton, s);
        Font buttonFont = newURLButton.getFont();
        // The button font is one point smaller than the default and plain; the two browse buttons
        // reuse this same Font object.
        buttonFont = new Font(buttonFont.getFamily(), Font.PLAIN,
                              buttonFont.getSize()-1);
        newURLButton.setFont(buttonFont);
        newURLButton.addActionListener(this);
        // The action command names the public method of the same name, newURL, which pops up the
        // template menu.
        newURLButton.setActionCommand("newURL");

        c.gridx++;
        c.insets.left = 20;
        form.add(newURLButton, DialogUtil.px(c));

        // ---

        s = Msg.msg("browseLocalFiles");
        icon = new IconResource(URLChooserDialog.class, "browseLocalFiles.png");
        JButton browseLocalFilesButton =
                new JButton(DialogUtil.buttonLabel(s), icon);
        browseLocalFilesButton.setDisabledIcon(icon);
        DialogUtil.setMnemonic(browseLocalFilesButton, s);
        browseLocalFilesButton.setFont(buttonFont);
        browseLocalFilesButton.addActionListener(this);
        browseLocalFilesButton.setActionCommand("browseLocalFiles");

        c.gridx++;
        c.insets.left = 5;
        form.add(browseLocalFilesButton, DialogUtil.px(c));

        // ---

        s = Msg.msg("browseRemoteFiles");
        icon = new IconResource(URLChooserDialog.class, "browseRemoteFiles.png");
        JButton browseRemoteFilesButton = 
                new JButton(DialogUtil.buttonLabel(s), icon);
        browseRemoteFilesButton.setDisabledIcon(icon);
        DialogUtil.setMnemonic(browseRemoteFilesButton, s);
        browseRemoteFilesButton.setFont(buttonFont);
        browseRemoteFilesButton.addActionListener(this);
        browseRemoteFilesButton.setActionCommand("browseRemoteFiles");

        c.gridx++;
        c.insets.right = 5;
        form.add(browseRemoteFilesButton, DialogUtil.px(c));

        // ---

        urlCombo = new JComboBox();
        urlCombo.setEditable(true);
        // Editable so that any URL can be typed, not just one of the recent URLs listed in the
        // popup.
        urlCombo.setMaximumRowCount(10);
        {
            Font f = urlCombo.getFont();
            f = new Font(f.getFamily(), Font.PLAIN, f.getSize()-1);
            urlCombo.setFont(f);
        }
        JTextField urlField = getURLField();
        urlField.setColumns(60);
        // Enter in the editor field fires "select". select() then either leaves it to an open
        // combo popup or calls ok().
        urlField.addActionListener(this);
        urlField.setActionCommand("select");

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        c.insets.left = 5;
        form.add(urlCombo, DialogUtil.px(c));

        // The label mnemonic focuses the combo's editor text field rather than the combo itself;
        // selectURL repeats this after it changes the label text.
        urlLabel.setLabelFor(urlField);

        // ---

        accessoryPane = new JPanel(new BorderLayout(0, 0));
        c.gridy++;
        c.insets.top = 5;
        c.insets.bottom = 5;
        form.add(accessoryPane, DialogUtil.px(c));

        // ---
        
        initNewURL(newURLButton, urlField);

        return form;
    }

    // ------------------------------------------------------------------------
    // Accessories
    // ------------------------------------------------------------------------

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
        return accessory;
    }

    /**
     * Same replace-or-clear behaviour as setAccessory, but for the pane above the URL label.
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
        return accessory2;
    }

    // ------------------------------------------------------------------------
    // New URL
    // ------------------------------------------------------------------------

    // Builds a keymap derived from the keymap of the URL field and adds to it
    // shortcuts for the actions inserting the URI templates.

    private void initNewURL(JButton newURLButton, JTextField field) {
        newURLMenu = new JPopupMenu();

        DriveFactory[] factories;
        int maxURITemplateLength = 0;

        factories = DriveFactories.getAll();
        for (int i = 0; i < factories.length; ++i) {
            DriveFactory factory = factories[i];
            String[] uriTemplates = getURITemplates(factory);

            int n = uriTemplates.length;
            for (int j = 0; j < n; ++j) {
                String uriTemplate = uriTemplates[j];
                int uriTemplateLength = uriTemplate.length();
                if (uriTemplateLength > maxURITemplateLength) {
                    maxURITemplateLength = uriTemplateLength;
                }
            }
        }

        Font font = newURLButton.getFont();
        font = new Font("Monospaced", Font.PLAIN, font.getSize());
        // A child keymap whose parent is the field's current keymap: lookups also see the
        // inherited bindings, so a stroke the field already uses counts as taken.
        Keymap keymap = JTextField.addKeymap(null, field.getKeymap());
        boolean added = false;

        int mods = 0;

        // Meta is used on macOS and Ctrl elsewhere, matching each platform's usual shortcut key.
        if (SystemUtil.IS_MAC_OS) {
            mods = KeyEvent.META_MASK;
        } else {
            mods = KeyEvent.CTRL_MASK;
        }

        boolean firstIteration = true;

        factories = DriveFactories.getAll();
        for (int i = 0; i < factories.length; ++i) {
            if (firstIteration) {
                firstIteration = false;
            } else {
                newURLMenu.addSeparator();
            }

            DriveFactory factory = factories[i];
            String[] uriTemplates = getURITemplates(factory);

            int n = uriTemplates.length;
            for (int j = 0; j < n; ++j) {
                String uriTemplate = uriTemplates[j];

                KeyStroke keyStroke = null;
                int keyCode = 0;
                int modifiers = 0;

                char ch = Character.toUpperCase(uriTemplate.charAt(0)); 
                if (ch >= 'A' && ch <= 'Z') {
                    keyCode = ch;
                    modifiers = mods;
                    // The true argument makes the stroke fire on key release.
                    keyStroke = KeyStroke.getKeyStroke(keyCode, modifiers, true);

                    if (keymap.getAction(keyStroke) != null) {
                        // already used
                        modifiers |= KeyEvent.SHIFT_MASK;
                        keyStroke = KeyStroke.getKeyStroke(
                                keyCode, modifiers, true);
                    } // else OK
                } // else OK 

                // Covers both a template with no letter and a letter whose Shift variant is also
                // taken; the item is then added without a shortcut.
                if (keyStroke == null || keymap.getAction(keyStroke) != null) {
                    // will not use a keyboard accelerator/shortcut
                    keyStroke = null;
                    keyCode = 0;
                    modifiers = 0;
                }

                AbstractAction action = addMenuItem(newURLMenu, 
                        uriTemplate, keyCode, modifiers, 
                        maxURITemplateLength, font);

                if (keyStroke != null) {
                    keymap.addActionForKeyStroke(keyStroke, action);
                    added = true;
                }
            }
        }

        // The field's keymap is only swapped when at least one shortcut was bound, so fields with
        // no new bindings keep their own keymap untouched.
        if (added) {
            field.setKeymap(keymap);
        }
    }

    private static final String[] getURITemplates(DriveFactory factory) {
        String[] uriTemplates = factory.getURITemplates(); 
        if (uriTemplates == null) {
            uriTemplates = factory.getProtocols().clone();
            for (int i = 0; i < uriTemplates.length; ++i) {
                String protocol = uriTemplates[i];
                String uriTemplate;

                if ("file".equals(protocol)) {
                    uriTemplate = protocol + ":/";
                } else {
                    uriTemplate = protocol + "://";
                }

                uriTemplates[i] = uriTemplate;
            }                        
        }

        return uriTemplates;
    }

    private AbstractAction addMenuItem(
            JPopupMenu menu, String uriTemplate, int keyCode, int modifiers,
            int maxURITemplateLength, Font font) {
        AbstractAction action = 
                new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setNewURL(uriTemplate);
                    }
                };
        // The item fires an action that calls setNewURL; the returned action is also the one bound
        // in the keymap, so the menu item and the shortcut behave the same.
        JMenuItem menuItem = menu.add(action);

        StringBuilder label = new StringBuilder(uriTemplate);
        int n = uriTemplate.length();
        while (n < maxURITemplateLength) {
            label.append(' ');
            ++n;
        }
        
        // A keyCode of 0 means initNewURL found no free shortcut, so no bracket text is shown.
        if (keyCode != 0) {
            label.append(" [").append(KeyEvent.getKeyModifiersText(modifiers));
            label.append('-').append(KeyEvent.getKeyText(keyCode)).append(']');
        }
        
        menuItem.setFont(font);
        menuItem.setText(label.toString());

        return action;
    }

    private void setNewURL(String uriTemplate) {
        JTextField field = getURLField();
        field.setText(uriTemplate);

        int caretPosition = uriTemplate.indexOf("://");
        if (caretPosition > 0) {
            caretPosition += 3;
        } else {
            caretPosition = uriTemplate.indexOf(":/");
            if (caretPosition > 0) {
                caretPosition += 2;
            }
        }

        int n = uriTemplate.length();
        // No separator found: the caret goes to the end and the selection is empty.
        if (caretPosition < 0) {
            caretPosition = n;
        }

        field.setCaretPosition(caretPosition);
        field.moveCaretPosition(n);
        field.requestFocus();
    }

    /**
     * The combo is editable, so its editor component is the text field the user types in; the cast
     * relies on that editor.
     */
    private JTextField getURLField() {
        return (JTextField) urlCombo.getEditor().getEditorComponent();
    }

    // ------------------------------------------------------------------------
    // Use cases
    // ------------------------------------------------------------------------

    public URL selectOpenFile(URL model) {
        URL dir = null;
        if (model != null) {
            dir = URLUtil.getParent(model);
        }
        return selectOpenFile(dir, /*recentURLs=*/null);
    }
    
    /**
     * Splits model into its parent and base name so the field starts at the same location. An
     * empty base name is treated as none, so only the directory is shown.
     */
    public URL selectSaveFile(URL model) {
        URL dir = null;
        String baseName = null;
        if (model != null) {
            baseName = URLUtil.getRawBaseName(model);
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }
            dir = URLUtil.getParent(model);
        }
        return selectSaveFile(dir, baseName, /*recentURLs=*/null);
    }

    public URL selectOpenDirectory(URL model) {
        URL dir = null;
        if (model != null) {
            dir = URLUtil.getParent(model);
        }
        return selectOpenDirectory(dir, /*recentURLs=*/null);
    }

    public URL selectSaveDirectory(URL model) {
        URL dir = null;
        String baseName = null;
        if (model != null) {
            baseName = URLUtil.getRawBaseName(model);
            if (baseName != null && baseName.length() == 0) {
                baseName = null;
            }
            dir = URLUtil.getParent(model);
        }
        return selectSaveDirectory(dir, baseName, /*recentURLs=*/null);
    }

    public URL selectOpenFile(URL dir, URL[] recentURLs) {
        return selectURL(null, false, false, dir, null, recentURLs);
    }

    public URL selectSaveFile(URL dir, String baseName, URL[] recentURLs) {
        return selectURL(null, false, true, dir, baseName, recentURLs);
    }

    public URL selectOpenDirectory(URL dir, URL[] recentURLs) {
        return selectURL(null, true, false, dir, null, recentURLs);
    }

    public URL selectSaveDirectory(URL dir, String baseName, URL[] recentURLs) {
        return selectURL(null, true, true, dir, baseName, recentURLs);
    }

    /**
     * Resets the dialog for one request and blocks in setVisible until ok() or cancel() closes it.
     * Afterwards selectedURL is returned, which is null on cancel.
     */
    public URL selectURL(
            String title, boolean dirMode, boolean saveMode, 
            URL dir, String baseName, URL[] recentURLs) {
        this.dirMode = dirMode;
        this.saveMode = saveMode;

        // ---

        if (title == null) {
            title = ChooseFile.getChooserTitle(dirMode, saveMode);
        }

        setTitle(title);

        // ---

        String s;
        // The four label texts cover the combinations of dirMode and saveMode; the label is
        // rebuilt on each call, so one dialog can be reused for different kinds of request.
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

        urlLabel.setText(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(urlLabel, s);
        urlLabel.setLabelFor(getURLField());

        // ---

        lastOpenedFiles = recentURLs;
        
        s = ""; // selected item
        
        String[] items;
        // Each recent URL becomes one popup entry in external form. Null or empty input gives an
        // empty list rather than a null model.
        if (recentURLs != null && recentURLs.length > 0) {
            items = new String[recentURLs.length];

            for (int i = 0; i < items.length; ++i) {
                items[i] = recentURLs[i].toExternalForm();
            }
        } else {
            items = StringUtil.EMPTY_LIST;
        }

        // A fresh model each call, so entries from an earlier request never linger.
        DefaultComboBoxModel comboModel = 
                new DefaultComboBoxModel(items); 
        urlCombo.setModel(comboModel);

        // ---

        if (dir != null) {
            s = dir.toExternalForm();
            if (baseName != null) {
                s += baseName;
            }
        }
        
        urlCombo.setSelectedItem(s);

        // ---

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        this.setLocationRelativeTo(dialogAnchor);

        getURLField().requestFocus();

        this.setVisible(true);

        return selectedURL;
    }

    public void newURL() {
        DialogUtil.showMenu(newURLMenu, newURLButton);
    }

    public void browseLocalFiles() {
        browse(/*local=*/true);
    }

    public void browseRemoteFiles() {
        browse(/*local=*/false);
    }

    /**
     * Validates the typed URL first. A local browse always proceeds, but a remote browse needs a
     * URL whose protocol some DriveFactory registers; otherwise an error lists every registered
     * protocol with its separator. After a comma, a line break is added before items 5, 11 and so
     * on, so the first line has five protocols and later lines six.
     */
    private void browse(boolean local) {
        URL url = getSelectedURL();
        if (local || (url != null && DriveFactories.isRegisteredProtocol(
                url.getProtocol()))) {
        } else {
            StringBuilder buf = new StringBuilder();

            String[] protocols = DriveFactories.getRegisteredProtocols();
            for (int i = 0; i < protocols.length; ++i) {
                String protocol = protocols[i];
                if (i > 0) {
                    buf.append(',');
                    if (i % 6 == 5) {
                        buf.append('\n');
                    } else {
                        buf.append(' ');
                    }
                }

                buf.append(protocol);
                if ("file".equals(protocol)) {
                    buf.append(":/");
                } else {
                    buf.append("://");
                }
            }
            
            DialogUtil.badField(getURLField());
            Alert.showError(this, Msg.msg("specifyBrowseURL", buf.toString()));
            return;
        }

        ArrayList<FileFilter> filters = null;
        FilterByExtension currentFilter = null;

        // Filters are only built for file selection. In dirMode filters stays null, which both
        // chooser branches below treat as no filtering.
        if (!dirMode) {
            filters = new ArrayList<FileFilter>();

            // create filter list from lastOpenedFiles and the selected URL
            if (lastOpenedFiles != null) {
                // One filter per distinct extension among the recent files, in order; contains
                // relies on FilterByExtension equality to skip duplicates, and the first filter
                // found becomes the tentative active one.
                for (int i = 0; i < lastOpenedFiles.length; ++i) {
                    FilterByExtension filter = 
                            FilterByExtension.create(lastOpenedFiles[i]);
                    if (filter != null && !filters.contains(filter)) {
                        filters.add(filter);
                        if (currentFilter == null) {
                            currentFilter = filter;
                        }
                    }
                }
            }

            if (url != null) {
                FilterByExtension filter = FilterByExtension.create(url);
                if (filter != null && !filters.contains(filter)) {
                    filters.add(filter);
                }

                // The typed URL's filter overrides the one from recent files, even when it is null
                // because the URL gives no filter.
                currentFilter = filter;
            }

            // Always add xml filter
            FilterByExtension xmlFilter = new FilterByExtension("xml");
            if (!filters.contains(xmlFilter)) {
                filters.add(xmlFilter);
            }

            // When opening, no filter is preselected; only a save keeps an active filter.
            if (!saveMode) {
                currentFilter = null;
            }
        }

        if (local) {
            ChooseFileOptions options = new ChooseFileOptions();

            options.allowOverwrite = true;
            String title = DialogUtil.buttonLabel(
                    Msg.msg("browseLocalFiles"));
            // Strips a trailing ellipsis from the button label so it reads as a window title.
            if (title.endsWith("...")) {
                title = title.substring(0, title.length()-3);
            }
            options.title = title;

            if (! dirMode) {
                if (filters != null && filters.size() > 0) {
                    options.filterList = filters;
                    options.activeFilter = currentFilter;
                }
            } // else irrelevant
            
            File model = null;
            if (url != null) {
                String strippedName = null;
                File modelFile = URLUtil.urlToFile(url);

                // Walks up from the typed path to the nearest existing directory, keeping only the
                // last name component. For example, /a/b/c.xml with no /a/b gives model /a/c.xml,
                // and an existing directory /a gives /a plus the localized untitled name.
                while (modelFile != null && !modelFile.isDirectory()) {
                    if (strippedName == null) {
                        strippedName = modelFile.getName();
                    }
                    modelFile = modelFile.getParentFile();
                }
                
                if (modelFile != null) {
                    model = new File(modelFile, (strippedName != null) ? 
                              strippedName : Msg.msg("untitled"));
                }
            }
            
            File file = null;
            if (dirMode) { // xor filters != null !!!
                if (saveMode) {
                    file = ChooseFile.chooseSaveDirectory(this, model, options);
                } else {
                    file = ChooseFile.chooseOpenDirectory(this, model, options);
                }
            } else {
                if (saveMode) {
                    file = ChooseFile.chooseSaveFile(this, model, options);
                } else {
                    file = ChooseFile.chooseOpenFile(this, model, options);
                }
            }

            // A null file means the local chooser was cancelled, and the field is left unchanged.
            if (file != null) {
                URL selectedURL = FileUtil.fileToURL(file);
                urlCombo.setSelectedItem(selectedURL.toExternalForm());
            }
        } else {
            // url is non-null here, because the remote branch only gets past the check above with
            // a URL whose protocol is registered.
            URI uri = URLUtil.urlToURI(url);
            if (uri == null) {
                DialogUtil.badField(getURLField());
                return;
            }

            Drive drive = null;
            String parentFolder = null;

            String error = null;
            waitCursor(true);
            try {
                // Caches are cleared first so the listing reflects the remote side as it is now.
                Drives.clearCaches();

                // throws IOException
                String[] pathHolder = new String[1];
                // pathHolder is an out-parameter: Drives.get fills element 0 with the path part of
                // the URI inside the drive.
                drive = Drives.get(uri, pathHolder);
                parentFolder = pathHolder[0];

                // Climbs to the closest existing directory so the path chooser opens somewhere
                // valid; a null result falls back to the root "/".
                while (parentFolder != null && 
                        !"/".equals(parentFolder) &&
                        !drive.isDirectory(parentFolder)) {
                    parentFolder = PathUtil.getParent(parentFolder);
                }

                if (parentFolder == null) {
                    parentFolder = "/";
                }
            } catch (IOException e) {
                error = ThrowableUtil.reason(e);
            } finally {
                waitCursor(false);
            }

            if (error != null) {
                DialogUtil.badField(getURLField());
                Alert.showError(this, 
                        Msg.msg("cannotConnectDrive", uri, error));
            } else {
                FileFilter[] filterArray = null;
                if (filters != null && filters.size() > 0) {
                    filterArray = new FileFilter[filters.size()];
                    filters.toArray(filterArray);
                } // else no filtering (irrelevant for dirMode == true)

                if (pathChooser == null) {
                    pathChooser = new PathChooserDialog(this);
                }

                String path = pathChooser.selectPath(
                        drive, parentFolder, 
                        dirMode, saveMode, filterArray, currentFilter);
                if (path != null) {
                    URL selectedURL = PathUtil.toURL(path, drive.getRootURI());
                    urlCombo.setSelectedItem(selectedURL.toExternalForm());
                } // else path selection aborted
            }

            // Release runs whenever a drive was obtained, including when the error path ran after
            // the connection succeeded.
            if (drive != null) {
                Drives.release(drive);
            }
        }

        getURLField().requestFocus();
    }

    /**
     * Parses the trimmed field text and writes the normalized form back into the combo, so what
     * the user sees matches the returned URL. It returns null for empty or unparsable text.
     */
    private URL getSelectedURL() {
        URL url = null;

        String s = getURLField().getText();
        s = s.trim();
        urlCombo.setSelectedItem(s);
        if (s.length() > 0) {
            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                // not a URL
            }
        }

        String path;
        if (url != null &&
                ((path = url.getPath()) == null || path.length() == 0)) {
            // for URLs such as "file://"
            s += '/';
            urlCombo.setSelectedItem(s);

            try {
                url = new URL(s);
            } catch (MalformedURLException e) {
                // not a URL
            }
        }

        // On Windows, file URLs go through File and back, so different spellings of the same file
        // come out in one form.
        if (SystemUtil.IS_WINDOWS && url != null && URLUtil.isFileURL(url)) {
            // normalize file URLs
            File file = URLUtil.urlToFile(url);
            if (file != null) {
                url = FileUtil.fileToURL(file);
                urlCombo.setSelectedItem(url.toExternalForm());
            }
        }

        return url;
    }

    // ------------------------------------------------------------------------

    // no default action if the combobox popup is taken care of 

    public void select() { // event coming from URL field
        // While the popup is open, Enter picks a list entry instead of accepting the dialog.
        if (urlCombo.isPopupVisible()) {
            // handled by urlCombo.
        } else {
            ok();
        }
    }
            
    @Override
    public void ok() {
        // Leaves the dialog open with the field flagged whenever a check fails, and clears
        // selectedURL in every failing case after a URL was parsed, so only accepted URLs are
        // returned.
        selectedURL = getSelectedURL();
        if (selectedURL == null) {
            DialogUtil.badField(getURLField());
            return;
        }

        String path = selectedURL.getPath();
        // A raw space in the path means the text was not percent-encoded; it is rejected with an
        // explanatory error.
        if (path.indexOf(' ') >= 0) {
            selectedURL = null;
            DialogUtil.badField(getURLField());
            Alert.showError(this, Msg.msg("spaceCharsNotEscaped"));
            return;
        }

        if (dirMode) {
            if (! path.endsWith("/")) {
                try {
                    selectedURL = new URL(selectedURL.toExternalForm()+'/');
                } catch (MalformedURLException e) {
                    e.printStackTrace(); // should not happen
                    selectedURL = null;
                    return;
                }
            }
        } else {
            if (path.endsWith("/")) {
                selectedURL = null;
                DialogUtil.badField(getURLField());
                return;
            }
        }

        setVisible(false);
        dispose();
    }

    @Override
    public void cancel() {
        // Clears the result so selectURL returns null after a cancel, even when an earlier ok()
        // attempt had set it.
        selectedURL = null;
        setVisible(false);
        dispose();
    }

}
