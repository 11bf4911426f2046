/*
 * A modal dialog where the user types a URL, picks one from a history list, or browses for a file
 * or directory to open or save. Every public select method funnels into selectURL. selectURL
 * stores the mode flags and the history, fills the editable combo, shows the dialog and then
 * returns selectedURL, which ok sets and cancel clears. The buttons and the combo's text field
 * carry action commands that match the public methods clear, setPrefix, browseLocalFiles,
 * browseRemoteFiles and select. Browsing only writes its result into the combo and never closes
 * the dialog. Remote browsing opens a Drive for the current URL, runs PathChooserDialog on it and
 * releases the drive afterwards.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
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

/**
   A dialog for choosing the URL of a file or directory to be opened
   or saved. Lists the last opened files and provides buttons for
   browsing local files and remote drives.
*/
public class URLChooserDialog extends DialogBase {
    public URLChooserDialog(Dialog parent) {
        this(parent, false);
    }

    /**
       @param hasAccessory whether the dialog has an accessory
       component, created and managed by some third party. 
    */
    public URLChooserDialog(Dialog parent, boolean hasAccessory) {
        super(parent, "", true);
	initialize(parent, hasAccessory);
    }

    public URLChooserDialog(Component parent) {
        this(parent, false);
    }

    /**
       @param hasAccessory whether the dialog has an accessory
       component, created and managed by some third party. 
    */
    public URLChooserDialog(Component parent, boolean hasAccessory) {
        super(parent, "", true);
	initialize(parent, hasAccessory);
    }

    /**
     * The accessory flag is added to the standard button flags only when it is requested.
     * DialogBase then builds the dialog from those flags.
     */
    protected void initialize(Component parent, boolean hasAccessory) {
        int flags = 26; // Standard dialog buttons.
	if (hasAccessory) {
	    flags |= 0x40; // Accessory pane.
	}
        super.initialize(parent, flags);

	initGlassPane();
    }

    /**
     * Builds three grid rows. Row 0 holds the label and four buttons, row 1 holds the editable URL
     * combo spanning all five columns, and row 2 holds the accessory pane.
     */
    protected Component createForm() {
        GridBagLayout gridbag = new GridBagLayout();
        JPanel panel = new JPanel(gridbag);

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        String title = Msg.msg("urlOfOpenFile");
        urlLabel = new JLabel(DialogUtil.buttonLabel(title));
        DialogUtil.setDisplayedMnemonic(urlLabel, title);
        c.gridx = 0; 
        c.gridy = 0; 
        c.fill = GridBagConstraints.HORIZONTAL; 
        c.weightx = 1.0;
        panel.add(urlLabel, c);
        
        title = Msg.msg("clear");
        JButton clear = new JButton(DialogUtil.buttonLabel(title));
	clear.setIcon(new ImageIcon(URLChooserDialog.class.getResource
				   ("clear.png")));
        DialogUtil.setMnemonic(clear, title);
        Font f = clear.getFont();
        // The clear button's font, two points smaller with an 8-point floor, is reused for both
        // browse buttons.
        f = new Font(f.getFamily(), Font.PLAIN, Math.max(8, f.getSize()-2));
        clear.setFont(f);
        clear.addActionListener(this);
        clear.setActionCommand("clear");
        c.gridx++; 
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 0.0;
        c.insets.left = 20;
        panel.add(clear, c);

	// Kept in a field so that setPrefix can anchor the prefix menu on this button.
	setPrefixButton = new 
	    JButton(new ImageIcon(URLChooserDialog.class.
				  getResource("combo.png")));
        DialogUtil.setIconic(setPrefixButton);
        c.gridx++; 
        c.insets.left = 0;
	setPrefixButton.addActionListener(this);
	setPrefixButton.setActionCommand("setPrefix");
	panel.add(setPrefixButton, c);

        title = Msg.msg("browseLocalFiles");
        JButton browseLocal = new JButton(DialogUtil.buttonLabel(title));
        browseLocal.setIcon(new ImageIcon(URLChooserDialog.class.getResource
				      ("browseLocalFiles.png")));
        DialogUtil.setMnemonic(browseLocal, title);
        browseLocal.setFont(f);
        browseLocal.addActionListener(this);
        browseLocal.setActionCommand("browseLocalFiles");
        c.gridx++; 
        c.insets.left = 5;
        panel.add(browseLocal, c);
        
        title = Msg.msg("browseRemoteFiles");
        JButton browseRemote = new JButton(DialogUtil.buttonLabel(title));
        browseRemote.setIcon(new ImageIcon(URLChooserDialog.class.getResource
					   ("browseRemoteFiles.png")));
        DialogUtil.setMnemonic(browseRemote, title);
        browseRemote.setFont(f);
        browseRemote.addActionListener(this);
        browseRemote.setActionCommand("browseRemoteFiles");
        c.gridx++;
        c.insets.right = 5;
        panel.add(browseRemote, c);

        urlCombo = new JComboBox<String>();
	urlCombo.setEditable(true);
        urlCombo.setMaximumRowCount(10);
        f = urlCombo.getFont();
        f = new Font(f.getFamily(), Font.PLAIN, Math.max(8, f.getSize()-1));
	urlCombo.setFont(f);
	// The combo's editor field fires "select" on Enter. It can only be fetched after urlCombo
	// exists.
	JTextField urlField = getURLField();
	urlField.setColumns(60);
	urlField.addActionListener(this);
	urlField.setActionCommand("select");
	c.gridx = 0; 
	c.gridy++; 
	c.gridwidth = 5;
	c.fill = GridBagConstraints.HORIZONTAL; 
	c.weightx = 1.0;
        c.insets.top = 2;
        c.insets.left = 5;
	panel.add(urlCombo, c);
	// The label points at the editor field rather than at the combo, so its mnemonic focuses the
	// text itself.
	urlLabel.setLabelFor(urlField);

	accessoryPane = new JPanel(new BorderLayout(0, 0));
	c.gridy++; 
        c.insets.top = 5;
        c.insets.bottom = 5;
	panel.add(accessoryPane, c);

	// Runs last because it needs both the clear button and the editor field's keymap.
	initSetPrefix(clear, setPrefixButton, urlField);

        return panel;
    }

    /**
     * Replaces any earlier accessory, and passing null just removes it. accessoryPane must already
     * exist, so this works only after createForm.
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
	return accessory;
    }

    /**
     * Builds the popup of protocol prefixes from the registered drive factories and binds keyboard
     * shortcuts for them on the URL field. With a single factory the prefix button is disabled and
     * setPrefixMenu stays null.
     */
    private void initSetPrefix(JButton clear, 
			       JButton setPrefixButton, 
			       JTextField urlField) {
        // Initialize setPrefixMenu.
        DriveFactory[] factories = DriveFactories.getAll();
	if (factories.length == 1) {
	    // Only file: protocol available
	    setPrefixButton.setEnabled(false);
	    return;
	}

	setPrefixMenu = new JPopupMenu();
        Font f = new Font("Monospaced", Font.PLAIN, clear.getFont().getSize());

	// Length of the longest protocol name, at least 4. Menu labels pad to it so that they line up
	// in the monospaced font.
	int maxProtocolLength = 4;
        for (int i=0; i < factories.length; ++i) {
            DriveFactory factory = factories[i];
            String[] protocols = factory.getProtocols();
            for (int j=0; j < protocols.length; ++j) {
                int n = protocols[j].length();
                if (n > maxProtocolLength) {
                    maxProtocolLength = n;
                }
            }
        }

	// An unnamed child of the field's keymap. New bindings go into the child, while lookups still
	// reach the inherited bindings, so existing shortcuts can be detected and kept.
	Keymap keymap = JTextField.addKeymap(null, urlField.getKeymap());
        boolean keymapChanged = false;

        int modifiers = SystemUtil.IS_MAC_OS ? InputEvent.META_MASK 
            : InputEvent.CTRL_MASK;

        for (int i=0; i < factories.length; ++i) {
            DriveFactory factory = factories[i];
            String[] protocols = factory.getProtocols();
            // A factory whose first protocol is file contributes no menu items at all.
            if ("file".equals(protocols[0])) {
                continue;
            }

            for (int k=0; k < protocols.length; ++k) {
                final String protocol = protocols[k];
                KeyStroke ks = null;
                char c = 0;
                int mods = 0;

                // Only the first two protocols of a factory get a
                // keyboard accelerator.
                if (k < 2) {
                    // Example: for a factory with protocols ftp and ftps, ftp gets Ctrl-F (Meta-F
                    // on Mac OS) and ftps gets Ctrl-Shift-F, both firing on key release. A third
                    // protocol, or one that doesn't start with a letter, gets no keystroke.
                    c = Character.toUpperCase(protocol.charAt(0));
                    if (c >= 'A' && c <= 'Z') {
                        mods = modifiers;
                        if (k > 0) {
                            mods |= InputEvent.SHIFT_MASK;
                        }
                        ks = KeyStroke.getKeyStroke(c, mods, true);
                    }
                }

                // Don't overwrite the keystrokes already bound by the
                // text field.
                boolean canAdd = 
                    ks != null && keymap.getAction(ks) == null;

                // The action is created even without a keystroke, so every protocol of a non-file
                // factory still gets a menu item.
                AbstractAction action = new AbstractAction() {
                        public void actionPerformed(ActionEvent event) {
                            URLChooserDialog.this.doSetPrefix(protocol);
                        }
                    };

                if (canAdd) {
                    keymap.addActionForKeyStroke(ks, action);
                    keymapChanged = true;
                }

                JMenuItem item = setPrefixMenu.add(action);

                StringBuilder buffer = new StringBuilder(protocol);
                buffer.append("://");
                for (int n = protocol.length(); n < maxProtocolLength; ++n) {
                    buffer.append(' ');
                }

                if (ks != null) {
                    buffer.append(" [");
                    buffer.append(KeyEvent.getKeyModifiersText(mods));
                    buffer.append('-');
                    buffer.append(KeyEvent.getKeyText(c));
                    buffer.append(']');
                }

                item.setFont(f);
                item.setText(buffer.toString());
            }
        }
        // The child keymap is installed only when something was bound to it; otherwise the field
        // keeps its own.
        if (keymapChanged) {
            urlField.setKeymap(keymap);
        }

        // A popup trigger on the clear button also shows the prefix menu. Both press and release
        // are checked because platforms differ in which event reports the trigger.
        clear.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent event) {
                    showMenu(event);
                }
                public void mouseReleased(MouseEvent event) {
                    showMenu(event);
                }
                private void showMenu(MouseEvent event) {
                    if (!event.isPopupTrigger()) {
                        return;
                    }
                    DialogUtil.showMenu(setPrefixMenu, (JButton) event.getSource());
                }
            });
    }

    private JTextField getURLField() {
	return (JTextField) urlCombo.getEditor().getEditorComponent();
    }

    public URL selectOpenFile(URL initialURL) {
        return selectOpenFile(((initialURL != null) ? 
                               URLUtil.getParent(initialURL) : null), null);
    }

    /**
     * The URL is split into its parent directory and its raw base name. An empty base name becomes
     * null, so nothing is appended to the directory.
     */
    public URL selectSaveFile(URL initialURL) {
	if (initialURL != null) {
	    String baseName = URLUtil.getRawBaseName(initialURL); 
	    if (baseName != null && baseName.length() == 0) {
		baseName = null;
	    }
	    return selectSaveFile(URLUtil.getParent(initialURL), baseName, null);
	} else {
	    return selectSaveFile(null, null, null);
	}
    }

    public URL selectOpenDirectory(URL initialURL) {
        return selectOpenDirectory(((initialURL != null) ? 
                               URLUtil.getParent(initialURL) : null), null);
    }

    public URL selectSaveDirectory(URL initialURL) {
	if (initialURL != null) {
	    String baseName = URLUtil.getRawBaseName(initialURL); 
	    if (baseName != null && baseName.length() == 0) {
		baseName = null;
	    }
	    return selectSaveDirectory(URLUtil.getParent(initialURL), baseName,
				  null);
	} else {
	    return selectSaveDirectory(null, null, null);
	}
    }

    /**
     * The four variants differ only in the dirMode and saveMode flags they pass, and all of them
     * use the default title.
     */
    public URL selectOpenFile(URL dir, URL[] lastOpenedFiles) {
	return selectURL(null, false, false, dir, null, lastOpenedFiles);
    }

    public URL selectSaveFile(URL dir, String baseName, 
                              URL[] lastOpenedFiles) {
	return selectURL(null, false, true, dir, baseName, lastOpenedFiles);
    }

    public URL selectOpenDirectory(URL dir, URL[] lastOpenedFiles) {
	return selectURL(null, true, false, dir, null, lastOpenedFiles);
    }

    public URL selectSaveDirectory(URL dir, String baseName, 
                              URL[] lastOpenedFiles) {
	return selectURL(null, true, true, dir, baseName, lastOpenedFiles);
    }

    /**
     * The fields set here (dirMode, saveMode, lastOpenedFiles) are read later by browse and ok, so
     * they must be set before the dialog is shown. The label text and its mnemonic are also
     * refreshed to match the mode.
     */
    public URL selectURL(String title, 
			 boolean dirMode,
			 boolean saveMode,
			 URL dir,
			 String baseName,
			 URL[] lastOpenedFiles) {
	this.dirMode = dirMode;
	this.saveMode = saveMode;

	if (title == null) {
	    title = ChooseFile.getChooserTitle(dirMode, saveMode);
	}
	setTitle(title);
	
	String msg;
	if (dirMode) {
	    if (saveMode) {
		msg = Msg.msg("urlOfSaveDirectory");
	    } else {
		msg = Msg.msg("urlOfOpenDirectory");
	    }
	} else {
	    if (saveMode) {
		msg = Msg.msg("urlOfSaveFile");
	    } else {
		msg = Msg.msg("urlOfOpenFile");
	    }
	}
        urlLabel.setText(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(urlLabel, msg);
	urlLabel.setLabelFor(getURLField());

	this.lastOpenedFiles = lastOpenedFiles;

	// History URLs become the combo items in their given order. A null or empty history gives an
	// empty list.
	String[] urls;
	if (lastOpenedFiles != null && lastOpenedFiles.length > 0) {
	    urls = new String[lastOpenedFiles.length];
	    for (int i=0; i < urls.length; ++i) {
		urls[i] = lastOpenedFiles[i].toExternalForm();
	    }
	} else {
	    urls = StringUtil.EMPTY_LIST;
	}
	DefaultComboBoxModel<String> model = new DefaultComboBoxModel<String>(urls);
	urlCombo.setModel(model);

	// The initial text is dir followed by baseName; for example, a dir of .../docs/ and a baseName
	// of a.xml give .../docs/a.xml. A baseName without a dir is ignored.
	String s = "";
	if (dir != null) {
	    s = dir.toExternalForm();
	    if (baseName != null) {
                s = s + baseName;
            }
        }
	urlCombo.setSelectedItem(s);

        // Enter in the dialog triggers the first of dialogButtons.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);
        getURLField().requestFocus();
        setVisible(true);

	// null or selected URL.
        return selectedURL;
    }

    public void clear() {
	urlCombo.setSelectedItem("");
        getURLField().requestFocus();
    }

    public void setPrefix() {
        DialogUtil.showMenu(setPrefixMenu, setPrefixButton);
    }

    /**
     * Replaces the whole field text with the lowercased protocol followed by "://".
     */
    private void doSetPrefix(final String protocol) {
	String s = protocol.toLowerCase() + "://";
	urlCombo.setSelectedItem(s);
        getURLField().requestFocus();
    }

    public void browseLocalFiles() {
	browse(true);
    }

    public void browseRemoteFiles() {
	browse(false);
    }

    /**
     * Local browsing accepts any current URL. Remote browsing needs a URL whose protocol is
     * registered; otherwise it shows an error listing the registered prefixes.
     */
    private void browse(boolean local) {
	URL currentURL = getSelectedURL();
	if (!local && 
	    (currentURL == null || !DriveFactories.isRegisteredProtocol
	     (currentURL.getProtocol()))) {
	    StringBuilder buffer = new StringBuilder();
	    String[] protocols = DriveFactories.getRegisteredProtocols();
	    for (int i=0; i < protocols.length; ++i) {
		// Entries are separated by a comma and a space, but a newline replaces the space before
		// the 6th, 12th and later multiples of six (i%6 == 5). This keeps the lines of the message
		// short.
		if (i > 0) {
		    buffer.append(',');
		    buffer.append(((i%6) == 5) ? '\n' : ' ');
		}
		buffer.append(protocols[i]);
		buffer.append("://");
	    }
	    DialogUtil.badField(getURLField());
	    Alert.showError(this, Msg.msg("specifyBrowseURL", 
                                          buffer.toString()));
	    return;
	}

	// filters stays null in directory mode, so neither chooser gets any filter there.
	ArrayList<FilterByExtension> filters = null;

	FilterByExtension activeFilter = null;
	if (!dirMode) {
	    filters = new ArrayList<FilterByExtension>();
	    if (lastOpenedFiles != null) {
		// Adds one filter per distinct extension found in the history, in history order. The first
		// one becomes the active filter.
		for (int i=0; i < lastOpenedFiles.length; ++i) {
		    FilterByExtension filter = 
			FilterByExtension.create(lastOpenedFiles[i]);
		    if (filter != null && !filters.contains(filter)) {
			filters.add(filter);
			if (activeFilter == null) {
			    activeFilter = filter;
			}
		    }
		}
	    }
	    
	    // The current URL's filter is added if it is new and always becomes active. A current URL
	    // without a usable extension therefore sets activeFilter to null.
	    if (currentURL != null) {
		FilterByExtension filter = 
		    FilterByExtension.create(currentURL);
		if (filter != null && !filters.contains(filter)) {
		    filters.add(filter);
                }
		activeFilter = filter;
	    }
	    
	    // An xml filter is always offered.
	    FilterByExtension xmlFilter = new FilterByExtension("xml");
	    if (!filters.contains(xmlFilter)) {
		filters.add(xmlFilter);
            }
	    
            // Only save mode keeps an active filter; open mode starts with none.
            if (!saveMode) {
		activeFilter = null;
            }
	}

	if (local) {
	    ChooseFileOptions options = new ChooseFileOptions();
	    options.allowOverwrite = true;

	    String title = 
                DialogUtil.buttonLabel(Msg.msg("browseLocalFiles"));
	    // A trailing "..." in the button label is dropped for the chooser title.
	    if (title.endsWith("...")) {
		title = title.substring(0, title.length() - 3);
            }
	    options.title = title;

            if (!dirMode) {
                if (filters != null && filters.size() > 0) {
                    options.filterList = filters;
                    options.activeFilter = activeFilter;
                }
            }

	    // Walks up from the current URL's file to the nearest existing directory. The chooser
	    // starts there, on baseName in save mode or otherwise on the placeholder name "any".
	    File currentFile = null;
	    if (currentURL != null) {
		File dir = URLUtil.urlToFile(currentURL);
		while (dir != null && !dir.isDirectory()) {
		    dir = dir.getParentFile();
                }
		if (dir != null) {
		    String baseName = URLUtil.getBaseName(currentURL);
		    if (saveMode && baseName != null) {
			currentFile = new File(dir, baseName);
		    } else {
			currentFile = new File(dir, "any");
                    }
		}
	    }

	    File file = null;
	    if (dirMode) {
		if (saveMode) {
		    file = ChooseFile.chooseSaveDirectory
                        (this, currentFile, options);
		} else {
		    file = ChooseFile.chooseOpenDirectory
                        (this, currentFile, options);
		}
	    } else {
		if (saveMode) {
		    file = ChooseFile.chooseSaveFile
                        (this, currentFile, options);
		} else {
		    file = ChooseFile.chooseOpenFile
                        (this, currentFile, options);
		}
	    }

	    // A chosen file only replaces the combo text; the dialog stays open until ok.
	    if (file != null) {
		URL url = FileUtil.fileToURL(file);
		urlCombo.setSelectedItem(url.toExternalForm());
	    }
	} else {
	    // currentURL is non-null here, because the protocol check above has already returned when
	    // it is null. A URL that can't be converted to a URI only flags the field.
	    URI uri = URLUtil.urlToURI(currentURL);
	    if (uri == null) {
		DialogUtil.badField(getURLField());
		return;
	    }

	    Drive drive = null;
	    String currentPath = null;
	    String error = null;
	    // The wait cursor stays on while connecting and is reset in finally, even on failure.
	    waitCursor(true);
	    try {
                // Drives.get returns the drive and writes the path within it into path[0]. That
                // path is shortened one parent at a time until it names a directory or "/", and a
                // null path falls back to "/".
                String[] path = new String[1];
		drive = Drives.get(uri, path);
		currentPath = path[0];
		while (currentPath != null && !"/".equals(currentPath) &&
		       !drive.isDirectory(currentPath)) {
		    currentPath = PathUtil.getParent(currentPath);
                }
		if (currentPath == null) {
		    currentPath = "/";
                }
	    } catch (IOException e) {
		error = ThrowableUtil.reason(e);
	    } finally {
		waitCursor(false);
	    }
	    if (error != null) {
		DialogUtil.badField(getURLField());
		Alert.showError(this, Msg.msg("cannotConnectDrive", 
					      uri, error));
	    } else {
		FileFilter[] fileFilters = null;
		if (filters != null && filters.size() > 0) {
		    fileFilters = new FileFilter[filters.size()];
		    filters.toArray(fileFilters);
		}

		// Created on the first remote browse and reused by later ones.
		if (pathChooser == null) {
		    pathChooser = new PathChooserDialog(this);
		}
		String path = pathChooser.selectPath(drive, currentPath, 
						     dirMode, saveMode,
						     fileFilters, activeFilter);

		if (path != null) {
		    // The chosen path is turned back into a full URL against the drive's root URI.
		    URL url = PathUtil.toURL(path, drive.getRootURI());
		    urlCombo.setSelectedItem(url.toExternalForm());
		}
	    }

	    // Released after both success and error. drive is still null when Drives.get threw.
	    if (drive != null) {
		Drives.release(drive);
            }
	}

        getURLField().requestFocus();
    }

    private URL getSelectedURL() {
	URL url = null;

	String text = getURLField().getText().trim();
	urlCombo.setSelectedItem(text);
	if (text.length() > 0) {
            try {
                url = new URL(text);
            } catch (MalformedURLException e) {/*ignored*/}
            
	    String path = null;
	    if (url != null && ((path = url.getPath()) == null || 
				path.length() == 0)) {
		text = text + "/";
		urlCombo.setSelectedItem(text);
		try {
		    url = new URL(text);
		} catch (MalformedURLException e2) {/*ignored*/}
	    }
	}

	if (SystemUtil.IS_WINDOWS && url != null && URLUtil.isFileURL(url)) {
	    File file = URLUtil.urlToFile(url); 
	    if (file != null) {
		url = FileUtil.fileToURL(file);
		urlCombo.setSelectedItem(url.toExternalForm());
	    }
	}

	return url;
    }

    /**
     * While the popup is open, Enter only picks the highlighted history item and does not call ok.
     */
    public void select() {
	if (urlCombo.isPopupVisible()) {
	    return;
	}
        ok();
    }

    /**
     * Any rejection leaves the dialog open with the field flagged: text that can't be parsed, a
     * path with an unescaped space, or a file-mode URL ending in "/". In directory mode a missing
     * trailing "/" is added, so file:/tmp/docs becomes file:/tmp/docs/.
     */
    public void ok() {
	selectedURL = getSelectedURL();
	if (selectedURL == null) {
	    DialogUtil.badField(getURLField());
            return;
        }

	if (selectedURL.getPath().indexOf(' ') >= 0) {
	    selectedURL = null;
	    DialogUtil.badField(getURLField());
	    Alert.showError(this, Msg.msg("spaceCharsNotEscaped"));
	    return;
	}

	if (dirMode) {
	    if (!selectedURL.getPath().endsWith("/")) {
		try {
		    selectedURL = new URL(selectedURL.toExternalForm() + '/');
		} catch (MalformedURLException e) {
		    e.printStackTrace();
		    selectedURL = null;
		    return;
		}
	    }
	} else {
	    if (selectedURL.getPath().endsWith("/")) {
		selectedURL = null;
		DialogUtil.badField(getURLField());
		return;
	    }
	}

        setVisible(false);
        dispose();
    }

    /**
     * A null selectedURL makes selectURL return null.
     */
    public void cancel() {
	selectedURL = null;
        setVisible(false);
        dispose();
    }

    //--

    private JLabel urlLabel;
    /**
     * Raw-typed combo whose items and edited text are URL strings.
     */
    private JComboBox urlCombo;
    private JButton setPrefixButton;
    private JPopupMenu setPrefixMenu;
    private JPanel accessoryPane;
    private JComponent accessory;

    //--

    private PathChooserDialog pathChooser = null;

    /**
     * Set by every selectURL call and read by browse and ok.
     */
    private boolean dirMode = false;
    private boolean saveMode = false;

    /**
     * History passed to the last selectURL call; browse builds its file filters from it.
     */
    private URL[] lastOpenedFiles = null;
    /**
     * The result that selectURL returns. ok resets it to null on each rejection, and cancel resets
     * it as well.
     */
    private URL selectedURL = null;
}
