/*
 * A modal Swing dialog that asks for a source resource URL and whether to copy it to a destination
 * or reference it, and returns the answer as an Info. getInfo fills the fields from a prior Info,
 * guesses copy or reference when neither is set, then blocks in setVisible until ok() stores a
 * result or cancel() clears it. The browse buttons go through browse(), which opens a local file
 * chooser for file URLs and a drive path chooser for other registered protocols. updateDestination
 * rebuilds the destination text whenever the source or the chosen action changes. Per-document
 * last selections live in Preferences, and the preview choice lives in a static field.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AsyncImagePreview;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ImagePreview;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.dialog.PathChooserDialog;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ResourceDialog extends DialogBase {
    /**
     * Result record: ok() sets exactly one of copyTo or referenceAs, and toString relies on a null
     * referenceAs meaning a copy.
     */
    public static final class Info {
	public URL srcURL;
	public String referenceAs;
	public String copyTo;
	public URL dstURL;

	public String toString() {
	    if (referenceAs == null) {
		return "copy '" + srcURL + "' to '" + copyTo + "'";
	    } else {
		return "reference '" + srcURL + "' as '" + referenceAs + "'";
	    }
	}
    }

    private JCheckBox previewToggle;
    private JTextField srcField;
    private ButtonGroup actionGroup;
    private JRadioButton copyToToggle;
    private JRadioButton referenceAsToggle;
    private JLabel dstLabel;
    private JTextField dstField;
    private HintLabel helpLabel;

    /**
     * URL of the document being edited, set by getInfo; destination text is resolved against it
     * and it keys the per-document preference, so null disables that memory.
     */
    private URL dstBaseURL;
    /**
     * Stays null unless ok() passes validation; cancel() resets it so getInfo returns null.
     */
    private Info result;

    public ResourceDialog(Dialog owner) {
	super(owner, "", true);
	initialize(owner, 26);
	initGlassPane();
    }

    public ResourceDialog(Component owner) {
	super(owner, "", true);
	initialize(owner, 26);
	initGlassPane();
    }

    protected Component createForm() {
	JPanel form = new JPanel(new GridBagLayout());

	JPanel srcPanel = new JPanel(new GridBagLayout());
	GridBagConstraints sc = new GridBagConstraints();

	String msg = Msg.msg("RD.sourceURL");
	JLabel srcLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(srcLabel, msg);

	sc.gridx = 0;
	sc.gridy = 0;
	sc.anchor = GridBagConstraints.WEST;
	srcPanel.add(srcLabel, sc);

	Component spacer = Box.createHorizontalGlue();
	sc.gridx++;
	sc.fill = GridBagConstraints.HORIZONTAL;
	sc.weightx = 1;
	srcPanel.add(spacer, sc);

	msg = Msg.msg("RD.previewImages");
	previewToggle = new JCheckBox(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(previewToggle, msg);

	Font font = previewToggle.getFont();
	// Shrinks the checkbox font by two points but not below 10, e.g. 12 becomes 10 and 11 also
	// becomes 10.
	previewToggle.setFont(new Font(font.getFamily(), 
				       Font.PLAIN, 
				       Math.max(10, font.getSize() - 2)));

	sc.gridx++;
	sc.fill = GridBagConstraints.NONE;
	sc.weightx = 0;
	sc.anchor = GridBagConstraints.EAST;
	srcPanel.add(previewToggle, sc);

	// One constraints object serves every row, and each row changes only some fields, so insets
	// and fill left by an earlier row carry into later ones unless reset.
	GridBagConstraints fc = new GridBagConstraints();
	fc.gridx = 0;
	fc.gridy = 0;
	fc.gridwidth = 3;
	fc.fill = GridBagConstraints.HORIZONTAL;
	fc.weightx = 1;
	fc.insets.top = 5;
	fc.insets.left = 5;
	fc.insets.right = 5;
	fc.anchor = GridBagConstraints.WEST;
	form.add(srcPanel, fc);

	srcField = new JTextField(40);
	fc.gridy++;
	fc.gridwidth = 1;
	fc.insets.top = 1;
	fc.insets.right = 0;
	form.add(srcField, fc);

	srcLabel.setLabelFor(srcField);

	ImageIcon icon = new ImageIcon(ResourceDialog.class.getResource("home.png"));
	String toolTip = Msg.msg("RD.browseHomeToolTip");
	JButton homeButton = new JButton(icon);
	DialogUtil.setIconic(homeButton);
	homeButton.setToolTipText(toolTip);
	homeButton.setActionCommand("browseHome");
	homeButton.addActionListener(this);
	fc.gridx++;
	fc.fill = GridBagConstraints.NONE;
	fc.weightx = 0;
	fc.insets.left = 2;
	fc.insets.right = 2;
	form.add(homeButton, fc);

	icon = new ImageIcon(ResourceDialog.class.getResource("browse.png"));
	toolTip = Msg.msg("RD.browseSourceToolTip");
	JButton browseButton = new JButton(icon);
	DialogUtil.setIconic(browseButton);
	browseButton.setToolTipText(toolTip);
	browseButton.setActionCommand("browseSource");
	browseButton.addActionListener(this);
	fc.gridx++;
	fc.fill = GridBagConstraints.NONE;
	fc.weightx = 0;
	fc.insets.left = 0;
	fc.insets.right = 5;
	form.add(browseButton, fc);

	JPanel actionPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));
	fc.gridx = 0;
	fc.gridy++;
	fc.gridwidth = 3;
	fc.insets.top = 20;
	fc.insets.left = 5;
	form.add(actionPanel, fc);

	msg = Msg.msg("RD.copyTo");
	copyToToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(copyToToggle, msg);
	copyToToggle.setActionCommand("updateDestination");
	copyToToggle.addActionListener(this);
	actionPanel.add(copyToToggle);

	msg = Msg.msg("RD.referenceAs");
	referenceAsToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(referenceAsToggle, msg);
	referenceAsToggle.setActionCommand("updateDestination");
	referenceAsToggle.addActionListener(this);
	actionPanel.add(referenceAsToggle);

	actionGroup = new ButtonGroup();
	actionGroup.add(copyToToggle);
	actionGroup.add(referenceAsToggle);

	msg = Msg.msg("RD.destinationURL");
	dstLabel = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(dstLabel, msg);

	fc.gridy++;
	fc.gridwidth = 3;
	fc.insets.top = 20;
	form.add(dstLabel, fc);

	dstField = new JTextField(40);
	fc.gridy++;
	fc.gridwidth = 2;
	fc.fill = GridBagConstraints.HORIZONTAL;
	fc.weightx = 1;
	fc.insets.right = 0;
	fc.insets.top = 1;
	form.add(dstField, fc);

	dstLabel.setLabelFor(dstField);

	// Reuses icon and toolTip, which still hold the source browse button's values, so both browse
	// buttons look alike.
	browseButton = new JButton(icon);
	DialogUtil.setIconic(browseButton);
	browseButton.setToolTipText(toolTip);
	browseButton.setActionCommand("browseDestination");
	browseButton.addActionListener(this);
	fc.gridwidth = 1;
	// gridx is still 0 from the action row; adding 2 moves past dstField, which spans two columns.
	fc.gridx += 2;
	fc.fill = GridBagConstraints.NONE;
	fc.weightx = 0;
	fc.insets.left = 2;
	fc.insets.right = 5;
	form.add(browseButton, fc);

	// Built with an empty argument here; getInfo replaces the text with the parent of the document
	// URL.
	helpLabel = new HintLabel(Msg.msg("RD.isRelativeURL", ""));
	fc.gridwidth = 3;
	fc.gridx = 0;
	fc.gridy++;
	fc.insets.left = 5;
	fc.insets.bottom = 5;
	form.add(helpLabel, fc);

	return form;
    }

    /**
     * Because the dialog is modal, setVisible(true) returns only after ok() or cancel() hides it,
     * so result is final when returned.
     */
    public Info getInfo(Info info, URL dstBaseURL, 
			boolean isAttribute, String name) {
	this.dstBaseURL = dstBaseURL;

	String title;
	String dstLabelText;

	if (isAttribute) {
	    title = Msg.msg("RD.editAttribute", name);
	    dstLabelText = 
		Msg.msg("RD.destinationURL") +
		Msg.msg("RD.valueOfAttribute", name) +
		':';
	} else {
	    title = Msg.msg("RD.editElement", name);
	    dstLabelText = 
		Msg.msg("RD.destinationURL") +
		Msg.msg("RD.valueOfElement", name) +
		':';
	}

	setTitle(title);

	dstLabel.setText(DialogUtil.buttonLabel(dstLabelText));
	DialogUtil.setDisplayedMnemonic(dstLabel, dstLabelText);

	helpLabel.setText(Msg.msg("RD.isRelativeURL",
	    URLUtil.toDisplayForm(URLUtil.getParent(dstBaseURL))));

	previewToggle.setSelected(preferToPreviewImages);

	srcField.setText((info.srcURL == null) ? 
			 "" : info.srcURL.toExternalForm());

	// Neither action given: reference when the source's parent starts with the document's parent
	// directory, else copy. With a document at file:/doc/a.xml the prefix is file:/doc/; a source
	// file:/doc/img/p.png has parent file:/doc/img and is referenced, while file:/other/p.png is
	// copied.
	if (info.copyTo == null && info.referenceAs == null) {
	    // We must guess whether the resource should be copied or 
	    // referenced.

	    boolean copy = true;

	    if (info.srcURL != null) {
		String dstPrefix = URLUtil.getParent(dstBaseURL).toExternalForm();

		// The trailing slash stops a sibling such as file:/docs from matching the prefix
		// file:/doc.
		if (!dstPrefix.endsWith("/")) {
		    dstPrefix += '/';
		}

		URL srcParentURL = URLUtil.getParent(info.srcURL);

		if (srcParentURL != null) {
		    String srcPrefix = srcParentURL.toExternalForm();

		    if (srcPrefix.startsWith(dstPrefix)) {
			copy = false;
		    }
		}
	    }

	    if (copy) {
		copyToToggle.setSelected(true);
	    } else {
		referenceAsToggle.setSelected(true);
	    }

	    // Fills dstField from the source according to the toggle just chosen.
	    updateDestination();

	} else if (info.referenceAs == null) {
	    copyToToggle.setSelected(true);
	    dstField.setText(info.copyTo);
	} else {
	    referenceAsToggle.setSelected(true);
	    dstField.setText(info.referenceAs);
	}

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

	// Puts focus on the field most likely to need input: the source when absent, otherwise the
	// destination.
	if (info.srcURL == null) {
	    srcField.requestFocus();
	} else {
	    dstField.requestFocus();
	}

	setVisible(true);

	// Saved even after cancel, so the next dialog starts with the last checkbox state.
	preferToPreviewImages = previewToggle.isSelected();
	return result;
    }

    /**
     * Only a remembered file URL is kept as the start point; anything else becomes null, which
     * makes browse start in the home directory.
     */
    public void browseHome() {
	URL url = getLastSelectedURL();

	if (url != null && !URLUtil.isFileURL(url)) {
	    url = null;
	}

	url = browse(url, false, true);

	if (url == null) {
	    return;
	} else {
	    setLastSelectedURL(url);
	}

	srcField.setText(url.toExternalForm());
	updateDestination();
    }

    private URL getLastSelectedURL() {
	if (dstBaseURL == null) {
	    return null;
	} else {
	    Preferences prefs = Preferences.getPreferences();
	    return prefs.getURLEntry("lastSelectedURLForDocument", dstBaseURL, null);
	}
    }

    private void setLastSelectedURL(URL url) {
	if (dstBaseURL != null) {
	    Preferences prefs = Preferences.getPreferences();
	    prefs.putURLEntry("lastSelectedURLForDocument", 
			      dstBaseURL, url, 10);
	}
    }

    /**
     * The start point falls back from the current source text, to the last selection for this
     * document, to the document URL itself.
     */
    public void browseSource() {
	URL srcURL = getSourceURL();

	if (srcURL == null) {
	    srcURL = getLastSelectedURL();

	    if (srcURL == null) {
		srcURL = dstBaseURL;
	    }
	}

	srcURL = browse(srcURL, false, true);

	if (srcURL == null) {
	    return;
	}

	setLastSelectedURL(srcURL);
	srcField.setText(srcURL.toExternalForm());
	updateDestination();
    }

    // Can be null.
    private URL getSourceURL() {
	String urlString = srcField.getText().trim();

	// Text ending in "???" counts as no URL, same as empty text.
	if (urlString.length() == 0 || urlString.endsWith("???")) {
	    return null;
	}

	URL url = null;
	try {
	    url = URLUtil.createURL(urlString);
	} catch (MalformedURLException e) {
	}

	String path;

	if (url != null &&
	    ((path = url.getPath()) == null || path.length() == 0)) {
	    // Not valid.
	    url = null; 
	}

	return url;
    }

    public void browseDestination() {
	URL dstURL = getDestinationURL();

	if (dstURL == null) {
	    dstURL = dstBaseURL;
	}

	dstURL = browse(dstURL, true, true);

	if (dstURL == null) {
	    return;
	}

	String raw;

	// On the same root the field gets a path relative to the document; otherwise it gets the full
	// URL.
	if (URLUtil.sameRoot(dstBaseURL, dstURL)) {
	    raw = URLUtil.getRawRelativePath(dstURL, dstBaseURL);
	} else {
	    raw = dstURL.toExternalForm();
	}
	    
	dstField.setText(raw);
    }

    // Can be null.
    private URL getDestinationURL() {
	String urlString = dstField.getText().trim();

	if (urlString.length() == 0 || urlString.endsWith("???")) {
	    return null;
	}

	URL url = null;
	try {
	    // Relative text such as img/p.png is resolved against the document URL, so callers get an
	    // absolute URL.
	    url = URLUtil.createURL(dstBaseURL, urlString);
	} catch (MalformedURLException e) {
	}

	String path;

	if (url != null &&
	    ((path = url.getPath()) == null || path.length() == 0)) {
	    // Not valid.
	    url = null; 
	}

	return url;
    }

    /**
     * isDstURL picks a save or open chooser and which field to flag on error; the local chooser
     * opens only for file URLs when openChooser is true, and every other case goes to the drive
     * chooser.
     */
    private URL browse(URL url, boolean isDstURL, boolean openChooser) {
	// With no start URL, a file named "any" in the home directory (or the working directory) is
	// used so the chooser opens in that directory.
	if (url == null) {
	    File home = SystemUtil.homeDir();
	    if (home != null) {
		url = FileUtil.fileToURL(new File(home, "any"));
	    } else {
		url = FileUtil.fileToURL(new File("any"));
	    }

	    if (url == null) {
		return null;
	    }
	}

	URL newURL = null;

	JTextField visibleField = isDstURL ? dstField : srcField;
	String protocol = url.getProtocol();

	if ("file".equals(protocol) && openChooser) {
	    File location = null;

	    File defaultFile = URLUtil.urlToFile(url);
	    // Walks up to the nearest existing directory, since the URL may name a file or a missing
	    // path.
	    while (defaultFile != null && !defaultFile.isDirectory()) {
		defaultFile = defaultFile.getParentFile();
	    }

	    if (defaultFile != null) {
		String filename = URLUtil.getBaseName(url);
		
		// A destination chooser is prefilled with the current file name; an open chooser gets only
		// the placeholder name.
		if (isDstURL && filename != null) {
		    location = new File(defaultFile, filename);
		} else {
		    location = new File(defaultFile, "any");
		}
	    }

	    ChooseFileOptions options = new ChooseFileOptions();
	    options.previewImages = previewToggle.isSelected();
	    if (options.previewImages) {
		configureImagePreview();
	    }

	    File file;
	     
	    if (isDstURL) {
		options.allowOverwrite = true;
		file = ChooseFile.chooseSaveFile(this, location, options);
	    } else {
		file = ChooseFile.chooseOpenFile(this, location, options);
	    }

	    if (file != null) {
		newURL = FileUtil.fileToURL(file);
	    }
	} else {
	    // The URL must convert to a URI and use a protocol with a registered drive factory, else
	    // the field is flagged and null returned.
	    URI rootURI = URLUtil.urlToURI(url);
	    if (rootURI == null) {
		DialogUtil.badField(visibleField);
		return null;
	    }

	    if (!DriveFactories.isRegisteredProtocol(protocol)) {
		DialogUtil.badField(visibleField);
		return null;
	    }

	    Drive drive = null;
	    String defaultPath = null;
	    String errmsg = null;

	    waitCursor(true);

	    try {
		// Caches are cleared so the chooser lists the drive's current contents.
		Drives.clearCaches();
		String[] path = new String[1];
		// path is an out parameter: Drives.get stores in path[0] the part of the URI inside the
		// drive.
		drive = Drives.get(rootURI, path);

		defaultPath = path[0];
		// Walks up until an existing directory or the root "/" is reached; a null parent falls
		// back to "/".
		while (defaultPath != null &&
		       !"/".equals(defaultPath) && 
		       !drive.isDirectory(defaultPath)) {
		    defaultPath = PathUtil.getParent(defaultPath);
		}

		if (defaultPath == null) {
		    defaultPath = "/";
		}
	    } catch (IOException e) {
		errmsg = ThrowableUtil.reason(e);
	    } finally {
		// The wait cursor is restored whether or not the connection failed.
		waitCursor(false);
	    }

	    if (errmsg != null) {
		DialogUtil.badField(visibleField);
		Alert.showError(this, 
		    Msg.msg("RD.cannotConnectDrive", rootURI, errmsg));
	    } else {
		PathChooserDialog chooser = new PathChooserDialog(this);

		if (previewToggle.isSelected()) {
		    configureImagePreview();

		    AsyncImagePreview preview = new AsyncImagePreview();
		    chooser.setAccessory(preview);
		    preview.setFileChooser(chooser);
		}

		String path;
		
		if (isDstURL) {
		    path = chooser.selectSaveFile(drive, 
						  defaultPath, null, null);
		} else {
		    path = chooser.selectOpenFile(drive, 
						  defaultPath, null, null);
		}

		if (path != null) {
		    newURL = PathUtil.toURL(path, drive.getRootURI());
		}
	    }

	    // The drive is released on every path once obtained, including after a failure in
	    // isDirectory.
	    if (drive != null) {
		Drives.release(drive);
	    }
	}

	return newURL;
    }

    /**
     * Installs a PreviewFactoryImpl unless one is already the current factory, so repeated
     * browsing does not replace it.
     */
    private static void configureImagePreview() {
	ImagePreview.PreviewFactory factory = 
	    ImagePreview.getPreviewFactory();

	if (factory == null || 
	    !(factory instanceof PreviewFactoryImpl)) {
	    ImagePreview.setPreviewFactory(new PreviewFactoryImpl());
	}
    }

    /**
     * An unusable source clears the destination. Copying proposes the raw base name of the source;
     * referencing proposes a path relative to the document or the full source URL when roots
     * differ.
     */
    public void updateDestination() {
	URL srcURL = getSourceURL();

	if (srcURL == null) {
	    dstField.setText("");
	    return;
	}

	String raw;

	if (copyToToggle.isSelected()) {
	    raw = URLUtil.getRawBaseName(srcURL);
	    if (raw == null) {
		raw = "";
	    }
	} else {
	    if (URLUtil.sameRoot(dstBaseURL, srcURL)) {
		raw = URLUtil.getRawRelativePath(srcURL, dstBaseURL);
	    } else {
		raw = srcURL.toExternalForm();
	    }
	}
	    
	dstField.setText(raw);
    }

    /**
     * Validates in order: source URL, non-empty destination text, resolvable destination; the
     * first failure flags its field and keeps the dialog open.
     */
    public void ok() {
	URL srcURL = getSourceURL();
	if (srcURL == null) {
	    DialogUtil.badField(srcField);
	    return;
	}

	String raw = dstField.getText().trim();
	if (raw.length() == 0) {
	    DialogUtil.badField(dstField);
	    return;
	}

	URL dstURL = getDestinationURL();
	if (dstURL == null) {
	    DialogUtil.badField(dstField);
	    return;
	}

	// Copying a resource onto itself is refused, while referencing it is allowed.
	if (dstURL.equals(srcURL) && copyToToggle.isSelected()) {
	    Alert.showError(this, 
		Msg.msg("RD.cannotCopyResourceToItSelf", 
			URLUtil.toDisplayForm(srcURL)));
	    return;
	}

	result = new Info();
	result.srcURL = srcURL;
	if (copyToToggle.isSelected()) {
	    // Stores the raw text as typed, possibly relative, while dstURL below holds the resolved
	    // form.
	    result.copyTo = raw;
	} else {
	    result.referenceAs = raw;
	}
	result.dstURL = dstURL;

	setVisible(false);
	// Hiding the dialog lets the blocked setVisible call in getInfo return with result set.
	dispose();
    }

    public void cancel() {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Static, so the preview choice is shared by all instances and starts out on.
     */
    private static boolean preferToPreviewImages = true;
}
