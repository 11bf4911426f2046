/*
 * A modal dialog that takes a source URL and either a path to copy it to or a way to reference it,
 * relative to the URL of the document being edited. getInfo fills the form from a passed Info,
 * picks copy or reference mode when neither is given, shows the dialog and returns whatever ok or
 * cancel left in result. The browse buttons go through browse, which uses local file choosers for
 * file URLs and a drive path chooser for other registered protocols; a picked source is also
 * remembered per document in Preferences. updateDestination rewrites the destination text whenever
 * the source or the mode changes. dstBaseURL is set by getInfo and read by the browse and
 * validation methods, so getInfo must run before any of them.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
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
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ResourceDialog extends DialogBase
{
    private JTextField		srcField;
    private ButtonGroup		actionGroup;
    private JRadioButton	copyToToggle;
    private JRadioButton	referenceAsToggle;

    private JLabel		dstLabel;
    private JTextField		dstField;
    private HintLabel		helpLabel;

    /**
     * Carries the input to getInfo and the result out of it; toString treats a null referenceAs as
     * copy mode.
     */
    static public final class Info
    {
	/**
	 * Source URL.
	 */
	public URL   srcURL;

	/**
	 * Holds the trimmed destination text in reference mode; null in copy mode for a result built
	 * by ok.
	 */
	public String referenceAs; // or null
	public String copyTo; // or null

	/**
	 * Destination URL.
	 */
	public URL   dstURL;

	public String toString() {
	    if (referenceAs == null) {
		return "copy '" + srcURL + "' to '" + copyTo + "'";
	    } else {
		return "reference '" + srcURL + "' as '" + referenceAs + "'";
	    }

	} // toString()

    } // class Info

    //--------------------------------------------------------------------------

    private URL dstBaseURL;
    /**
     * Set by ok and cleared by cancel; getInfo returns it once the modal dialog closes.
     */
    private Info result;

    /**
     * Creates a new ResourceDialog.
     */
    public ResourceDialog(Dialog parent) {
	super(parent, "" /*title*/, true /*modal*/);

	dstBaseURL = null;
	result = null;

	initialize(parent, 26);
	initGlassPane();
    }

    public ResourceDialog(Component parent) {
	super(parent, "" /*title*/, true /*modal*/);

	dstBaseURL = null;
	result = null;

	initialize(parent, 26);
	initGlassPane();
    }

    /**
     * Lays out six GridBag rows: the source label; the source field with the home and browse
     * buttons; the two radio buttons; the destination label; the destination field with its browse
     * button; the hint label. gridCon is reused from one add to the next, so each add inherits
     * whatever the earlier steps set. For example, insets.top stays 1 after the source field until
     * the radio row sets it back to 10. Each button's action command matches the name of a public
     * method here.
     */
    protected Component createForm()
    {
	JPanel mainPanel = new JPanel(new GridBagLayout());

	GridBagConstraints gridCon = new GridBagConstraints();
	gridCon.insets.top = 5;
	gridCon.insets.left = 5;
        gridCon.anchor = GridBagConstraints.WEST;

 	String fieldLabel = Msg.msg("RD.sourceURL");

 	JLabel lb = new JLabel(DialogUtil.buttonLabel(fieldLabel));
	DialogUtil.setDisplayedMnemonic(lb, fieldLabel);
	gridCon.gridx = 0; gridCon.gridy = 0;
	gridCon.gridwidth = 3;
	mainPanel.add(lb, gridCon);

	srcField = new JTextField(40);
	++gridCon.gridy; gridCon.gridwidth = 1;
	gridCon.fill = GridBagConstraints.HORIZONTAL;
	gridCon.weightx = 1.0;
	gridCon.insets.top = 1;
	mainPanel.add(srcField, /*con*/gridCon);
	
	// Links the label to the field, so the label's mnemonic moves focus to the source field.
	lb.setLabelFor(srcField);

	// --- Home ---

	ImageIcon homeIcon = new ImageIcon(ResourceDialog.class.getResource(
					  "home.png"));

	String homeToolTip = Msg.msg("RD.browseHomeToolTip");

	JButton homeButton = new JButton(homeIcon);
	DialogUtil.setIconic(homeButton);
	homeButton.setToolTipText(homeToolTip);

	homeButton.setActionCommand("browseHome");
	homeButton.addActionListener(this);

	++gridCon.gridx;
	gridCon.fill = GridBagConstraints.NONE;
	gridCon.weightx = 0.0;
	gridCon.insets.left = 2;
	gridCon.insets.right = 2;
	mainPanel.add(homeButton, /*con*/gridCon);

	// --- Browse source ---

	ImageIcon browseIcon = new ImageIcon(ResourceDialog.class.getResource(
					    "browse.png"));

	String browseToolTip = Msg.msg("RD.browseSourceToolTip");

	JButton browseSrcButton = new JButton(browseIcon);
	DialogUtil.setIconic(browseSrcButton);
	browseSrcButton.setToolTipText(browseToolTip);

	browseSrcButton.setActionCommand("browseSource");
	browseSrcButton.addActionListener(this);

	++gridCon.gridx;
	gridCon.fill = GridBagConstraints.NONE;
	gridCon.weightx = 0.0;
	gridCon.insets.left = 0;
	gridCon.insets.right = 5;
	mainPanel.add(browseSrcButton, /*con*/gridCon);

	// --- Copy to or Reference as ---

	JPanel radioPanel = new JPanel(new FlowLayout(FlowLayout.LEADING,
						      5 /*hgap*/, 0 /*vgap*/));
	gridCon.gridx = 0; ++gridCon.gridy;
	gridCon.gridwidth = 3; gridCon.insets.top = 10;
	gridCon.insets.left = 5;
	mainPanel.add(radioPanel, /*con*/gridCon);

	String menuItem = Msg.msg("RD.copyTo");

	copyToToggle = new JRadioButton(DialogUtil.buttonLabel(menuItem));
	DialogUtil.setMnemonic(copyToToggle, menuItem);

	// Both radio buttons use the same command, so switching mode recomputes the destination text.
	copyToToggle.setActionCommand("updateDestination");
	copyToToggle.addActionListener(this);

	radioPanel.add(copyToToggle);
	
	menuItem = Msg.msg("RD.referenceAs");

	referenceAsToggle = new JRadioButton(
	    DialogUtil.buttonLabel(menuItem));
	DialogUtil.setMnemonic(referenceAsToggle, menuItem);

	referenceAsToggle.setActionCommand("updateDestination");
	referenceAsToggle.addActionListener(this);

	radioPanel.add(referenceAsToggle);

	// The group keeps the two toggles mutually exclusive; getInfo selects one of them.
	actionGroup = new ButtonGroup();

	actionGroup.add(copyToToggle);
	actionGroup.add(referenceAsToggle);

	// --- Destination ---

 	fieldLabel = Msg.msg("RD.destinationURL");

 	dstLabel = new JLabel(DialogUtil.buttonLabel(fieldLabel));
	DialogUtil.setDisplayedMnemonic(dstLabel, fieldLabel);
	++gridCon.gridy; gridCon.gridwidth = 3;
	gridCon.insets.top = 10;
	mainPanel.add(dstLabel, /*con*/gridCon);

	dstField = new JTextField(40);
	// The field spans columns 0 and 1, so gridx += 2 below puts the destination browse button in
	// column 2, under the source browse button.
	++gridCon.gridy; gridCon.gridwidth = 2;
	gridCon.fill = GridBagConstraints.HORIZONTAL;
	gridCon.weightx = 1.0;
	gridCon.insets.right = 0;
	gridCon.insets.top = 1;
	mainPanel.add(dstField, /*con*/gridCon);
	
	dstLabel.setLabelFor(dstField);

	// --- Browse destination ---

	JButton browseDstButton = new JButton(browseIcon);
	DialogUtil.setIconic(browseDstButton);
	browseDstButton.setToolTipText(browseToolTip);

	browseDstButton.setActionCommand("browseDestination");
	browseDstButton.addActionListener(this);

	gridCon.gridwidth = 1;
	gridCon.gridx += 2;
	gridCon.fill = GridBagConstraints.NONE;
	gridCon.weightx = 0.0;
	gridCon.insets.left = 2;
	gridCon.insets.right = 5;
	mainPanel.add(browseDstButton, /*con*/gridCon);

        // Starts with an empty argument; getInfo fills in the document's directory.
        helpLabel = new HintLabel(Msg.msg("RD.isRelativeURL", ""));
        gridCon.gridwidth = 3;
	gridCon.gridx = 0;
	++gridCon.gridy;
	gridCon.insets.left = 5;
	gridCon.insets.bottom = 5;
        mainPanel.add(helpLabel, /*con*/gridCon);

	return mainPanel;
    }

    /**
     * @param info When calling this method the following fields must be
     * initialized:
     * srcURL which denotes the source URL. May be null. If null, the associated
     * text field is initially empty;
     * At most one of copyTo or referenceAs. The toggle button associated
     * to non-null field is selected. If both are null, the mode is guessed.
     * @param dstBaseURL base URL of the destination: the URL where the XML
     * document being edited is located. copyTo and referenceAs are relative
     * to this base URL.
     *
     * @return Returned Info contains:
     * srcURL which denotes the source URL (may differ from the srcURL passed
     * as an argument if the user pressed the browse source button). Cannot be
     * empty.
     * One and only one of copyTo or referenceAs.
     * dstURL destination URL, resolved against dstBaseURL. Cannot be empty.
     * Returns null if the user canceled the dialog.
     */
    public Info getInfo(Info info, URL dstBaseURL, 
			boolean attr, String elOrAttrName) {
	// Stored first because updateDestination, the browse actions and ok all resolve against it;
	// attr chooses between attribute and element wording, and elOrAttrName goes into both the
	// title and the destination label.
	this.dstBaseURL = dstBaseURL;

	// Set title and help.

	String title, fieldLabel;

	if (attr) {
	    title = Msg.msg("RD.editAttribute", elOrAttrName);
	    fieldLabel = Msg.msg("RD.destinationURL") +
		Msg.msg("RD.valueOfAttribute", elOrAttrName) + ':';
	} else {
	    title = Msg.msg("RD.editElement", elOrAttrName);
	    fieldLabel = Msg.msg("RD.destinationURL") +
		Msg.msg("RD.valueOfElement", elOrAttrName) + ':';
	}

	setTitle(title);

	dstLabel.setText(DialogUtil.buttonLabel(fieldLabel));
	DialogUtil.setDisplayedMnemonic(dstLabel, fieldLabel);


	// The document's parent URL is shown in the hint and is also used below to guess the mode.
	URL root = URLUtil.getParent(dstBaseURL);

	String help = Msg.msg("RD.isRelativeURL",
			      URLUtil.toDisplayForm(root));

	helpLabel.setText(help);

	// Initialize Info.

	srcField.setText(
	    (info.srcURL == null) ? "" : info.srcURL.toExternalForm());

	// With no mode given, reference is chosen only when the source's parent lies in or below the
	// document's directory. For example, with the document at file:/a/doc.xml, a source in
	// file:/a/img gives reference mode, while file:/b/x.png gives copy mode.
	if (info.copyTo == null && info.referenceAs == null) {
	    // Let's figure out whether it's the Copy To or Reference As mode
	    // which should be the non-null mode (in info).

	    boolean copyInitially = true;

	    if (info.srcURL != null) {
		String rootEF = root.toExternalForm();

		// The trailing slash stops a sibling such as file:/ab from matching a root of file:/a.
		if (!rootEF.endsWith("/")) {
		    rootEF += '/';
		}

		URL srcParent = URLUtil.getParent(info.srcURL);
		if (srcParent != null) {
		    String srcParentEF = srcParent.toExternalForm();

		    if (srcParentEF.startsWith(rootEF)) {
			// The resource is located in the directory of the
			// document (or below): reference it rather than
			// copy it.

			copyInitially = false;
		    }
		}
	    }

	    if (copyInitially) {
		copyToToggle.setSelected(true);
	    } else {
		referenceAsToggle.setSelected(true);
	    }

	    // No destination was passed in, so it is derived from the source in the chosen mode.
	    updateDestination();
	} else if (info.referenceAs == null) {
	    // info.copyTo is non-null.

	    copyToToggle.setSelected(true);
	    // The given text is shown as is, not recomputed from the source.
	    dstField.setText(info.copyTo);
	} else {
	    // info.referenceAs is non-null.

	    referenceAsToggle.setSelected(true);
	    dstField.setText(info.referenceAs);
	}

	// Makes Enter activate the first dialog button.
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();

	setLocationRelativeTo(dialogAnchor);

	// Focuses the field the user most likely has to fill: the source when none was given,
	// otherwise the destination.
	if (info.srcURL == null) {
	    srcField.requestFocus();
	} else {
	    dstField.requestFocus();
	}

	// The dialog is modal, so this call blocks until ok or cancel hides it.
	setVisible(true);

	return result;
    }

    /**
     * Seeds the chooser with the last URL picked for this document, but only if it is a file URL;
     * otherwise browse starts in the user's home directory. A successful pick updates the
     * remembered URL, the source field and the destination.
     */
    public void browseHome() {
	URL href = getLastSelectedURL();

	if (href != null && !URLUtil.isFileURL(href)) {
	    href = null;
	}

	href = browse(href, false /*save*/, true /*absolute*/);
	if (href == null) {
	    return;
	}

	setLastSelectedURL(href);
	srcField.setText(href.toExternalForm());
	updateDestination();
   }

    /**
     * Returns null when there is no document URL, because the preference is keyed by dstBaseURL.
     */
    private URL getLastSelectedURL() {
	if (dstBaseURL == null) {
	    return null;
	}

	Preferences prefs = Preferences.getPreferences();
	return prefs.getURLEntry("lastSelectedURLForDocument",
				 dstBaseURL, null);
    }

    private void setLastSelectedURL(URL href) {
	if (dstBaseURL != null) {
	    Preferences prefs = Preferences.getPreferences();
	    // Keyed by the document URL, so each document keeps its own last pick.
	    prefs.putURLEntry("lastSelectedURLForDocument",
			      dstBaseURL, href, 10);
	}
    }

    /**
     * Seeds the chooser from the first non-null of: the typed source, the remembered pick, and the
     * document URL. Unlike browseHome, it keeps non-file URLs, which send browse to the drive
     * chooser.
     */
    public void browseSource() {
	URL href = getSourceURL();
	if (href == null) {
	    href = getLastSelectedURL();

	    if (href == null) {
		href = dstBaseURL;
	    }
	}

	href = browse(href, false /*save*/, true /*absolute*/);
	if (href == null) {
	    return;
	}

	setLastSelectedURL(href);
	srcField.setText(href.toExternalForm());
	updateDestination();
    }

    private URL getSourceURL()
    {
	String href = srcField.getText().trim();
	if (href.length() == 0 || href.endsWith("???")) {
	    return null;
	}

	URL url = null;

	try {
	    url = new URL(href);
	} catch (MalformedURLException ex) {
	}

	String path;
	if (url != null && ((path = url.getPath()) == null ||
			    path.length() == 0)) {
	    // No file name.
	    url = null;
	}

	return url;
    }
	
    /**
     * Starts from the typed destination, or else the document URL, and opens a save chooser. It
     * writes back a path relative to the document when both URLs share a root, and the absolute
     * form otherwise.
     */
    public void browseDestination() {
	URL href = getDestinationURL();

	if (href == null) {
	    href = dstBaseURL;
	}

	href = browse(href, true /*save*/, true/*absolute*/);
	if (href == null) {
	    return;
	}

	String rawRelPath;

	if (URLUtil.sameRoot(dstBaseURL, href)) {
	    rawRelPath = URLUtil.getRawRelativePath(href, dstBaseURL);
	} else {
	    rawRelPath = href.toExternalForm();
	}

	dstField.setText(rawRelPath);
    }

    /**
     * Resolves the text against dstBaseURL, so both relative paths and absolute URLs are accepted;
     * with base file:/a/doc.xml, "img/x.png" becomes file:/a/img/x.png. Returns null in the same
     * empty, "???" and empty-path cases as getSourceURL.
     */
    private URL getDestinationURL()
    {
	String rawRelPath = dstField.getText().trim();
	if (rawRelPath.length() == 0 || rawRelPath.endsWith("???")) {
	    return null;
	}

	URL url = null;

	try {
	    url = new URL(dstBaseURL, rawRelPath);
	} catch (MalformedURLException ex) {
	}

	// "new URL(dstBaseURL, "should be removed.txt")" does not raise
	// a MalformedURLException but returns a URL whose
	// file == "/root/dir/should be removed.txt", which is what we want.

	String path;
	if (url != null && ((path = url.getPath()) == null ||
			    path.length() == 0)) {
	    url = null;
	}

	return url;
    }

    /**
     * A null start URL means a file named any in the home directory, or in the working directory
     * if no home is known. File URLs with absolute set use local choosers; any other URL must map
     * to a registered drive. Returns the chosen URL, or null on cancel or failure; a failure also
     * flags the related field.
     */
    private URL browse(URL href, boolean save, boolean absolute) {
	if (href == null) {
	    File homeDir = SystemUtil.homeDir();
	    if (homeDir != null) {
		// A child of the home directory is used so that the upward walk below lands on the home
		// directory itself.
		href = FileUtil.fileToURL(new File(homeDir, "any"));
	    } else {
		href = FileUtil.fileToURL(new File("any"));
	    }

	    if (href == null) {
		return null;
	    }
	}

	URL newHref = null;

	JTextField field = (save) ? dstField : srcField;
	String protocol = href.getProtocol();

	if ("file".equals(protocol) && absolute) {
	    File dir = null, file = null;

	    dir = URLUtil.urlToFile(href);

	    // Walks up to the nearest existing directory, e.g. /a/b/missing.png becomes /a/b when that
	    // exists; if no ancestor is a directory, file stays null.
	    while (dir != null) {
		if (dir.isDirectory()) {
		    break;
		}

		dir = dir.getParentFile();
	    }

	    if (dir != null) {
		String baseName = URLUtil.getBaseName(href);

		// Only the save chooser proposes the URL's base name; the open chooser starts in the
		// directory with the name any.
		if (save && baseName != null) {
		    file = new File(dir, baseName);
		} else {
		    file = new File(dir, "any");
		}
	    }

	    File newFile;

	    if (save) {
		ChooseFileOptions options = new ChooseFileOptions();
		options.allowOverwrite = true;
		newFile = ChooseFile.chooseSaveFile(this, file, options);
	    } else {
		newFile = ChooseFile.chooseOpenFile(this, file, null);
	    }

	    if (newFile != null) {
		newHref = FileUtil.fileToURL(newFile);
	    }
	} else {
	    URI uri = URLUtil.urlToURI(href);
	    if (uri == null) {
		DialogUtil.badField(field);
		return null;
	    }

	    // A protocol without a registered drive factory is flagged, and no chooser opens.
	    if (!DriveFactories.isRegisteredProtocol(protocol)) {
		DialogUtil.badField(field);
		return null;
	    }

	    Drive drive = null;
	    String path = null;
	    String error = null;
	
	    // The wait cursor covers connecting and probing directories; finally resets it even on
	    // IOException.
	    waitCursor(true);

	    try {
		String[] outRelPath = new String[1];
		// Drives.get returns the drive and puts the path inside that drive into outRelPath[0].
		drive = Drives.get(uri, outRelPath);

		path = outRelPath[0];

		// Go up to the nearest existing directory.
		while (path != null) {
		    if ("/".equals(path)) {
			break;
		    }

		    if (drive.isDirectory(path)) {
			break;
		    }

		    path = PathUtil.getParent(path);
		}

		// Falls back to the drive root when walking up runs out of parents.
		if (path == null) {
		    path = "/";
		}
	    } catch (IOException ex) {
		error = ThrowableUtil.reason(ex);
	    } finally {
		waitCursor(false);
	    }

	    // On a connection failure the reason is shown and the method returns null.
	    if (error != null) {
		DialogUtil.badField(field);
		Alert.showError(
		    this, Msg.msg("RD.cannotConnectDrive", uri, error));
	    } else {
		PathChooserDialog chooser = new PathChooserDialog(this);

		String newPath;
		if (save) {
		    newPath = chooser.selectSaveFile(
			drive, path, null, null);
		} else {
		    newPath = chooser.selectOpenFile(
			drive, path, null, null);
		}

		if (newPath != null) {
		    // Turns the chosen drive path back into a URL under the drive's root URI.
		    newHref = PathUtil.toURL(newPath, drive.getRootURI());
		}
	    }

	    // Releases the drive whenever it was acquired, including after an IOException in the
	    // directory walk.
	    if (drive != null) {
		Drives.release(drive);
	    }
	}

	return newHref;
    }

    public void updateDestination() {
	URL href = getSourceURL();
	if (href == null) {
	    dstField.setText("");
	    return;
	}

	if (copyToToggle.isSelected()) {
	    // Set to base name of source URL.

	    String rawBaseName = URLUtil.getRawBaseName(href);

	    dstField.setText((rawBaseName == null) ? "" : rawBaseName);
	} else {
	    String rawRelPath;

	    if (URLUtil.sameRoot(dstBaseURL, href)) {
		rawRelPath = URLUtil.getRawRelativePath(href, dstBaseURL);
	    } else {
		rawRelPath = href.toExternalForm();
	    }

	    dstField.setText(rawRelPath);
	}
    }

    /**
     * Checks, in order: a usable source, non-empty destination text, a resolvable destination, and
     * in copy mode a destination different from the source. Any failure flags a field or shows an
     * error and leaves the dialog open.
     */
    public void ok() {
	// Check, update and return fields.

	URL srcURL = getSourceURL();
	if (srcURL == null) {
	    DialogUtil.badField(srcField);
	    return;
	}

	// This trimmed text, not the resolved URL, is what ends up in copyTo or referenceAs.
	String rawRelPath = dstField.getText().trim();
	if (rawRelPath.length() == 0) {
	    DialogUtil.badField(dstField);
	    return;
	}

	URL dstURL = getDestinationURL();
	if (dstURL == null) {
	    DialogUtil.badField(dstField);
	    return;
	}

	// Copying a resource onto itself is refused; referencing it at its own location is allowed.
	if (dstURL.equals(srcURL) && copyToToggle.isSelected()) {
	    String error = Msg.msg("RD.cannotCopyResourceToItSelf",
				   URLUtil.toDisplayForm(srcURL));
	    Alert.showError(this, error);
	    return;
	}

	// Result.

	result = new Info();
	
	result.srcURL = srcURL;

	if (copyToToggle.isSelected()) {
	    result.copyTo = rawRelPath;
	} else {
	    result.referenceAs = rawRelPath;
	}

	result.dstURL = dstURL;

	setVisible(false);
	dispose();
    }

    /**
     * Clearing result makes getInfo return null.
     */
    public void cancel() {
	result = null;

	setVisible(false);
	dispose();
    }
}
