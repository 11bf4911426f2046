/*
 * Runs a modal dialog that asks for a source resource URL and whether to copy it to, or reference
 * it as, a destination path taken relative to a base URL, and hands the answer back as an Info.
 * getInfo loads the fields from an earlier Info and the base URL, shows the dialog and waits until
 * ok or cancel sets result. Each browse button goes through browse, which opens a JFileChooser for
 * file: URLs and a FilePathChooserDialog over a connected Drive for other protocols.
 * updateDestination rebuilds the destination text whenever the source or the radio choice changes.
 * It and the destination methods rely on dstBaseURL, which getInfo sets.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.Alert;
import com.obdelio.xmledit.guiutil.DialogBase;
import com.obdelio.xmledit.guiutil.DialogUtil;
import com.obdelio.xmledit.guiutil.HintLabel;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.MiscUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.FilePath;
import com.obdelio.xmleditapp.vdrive.dialog.FilePathChooserDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class ResourceDialog extends DialogBase
{
    private JTextField srcField;
    private ButtonGroup actionGroup;
    private JRadioButton copyToToggle;
    private JRadioButton referenceAsToggle;
    private JLabel dstLabel;
    private JTextField dstField;
    private HintLabel helpLabel;

    /**
     * Starting directory for browseHome, replaced after each successful home browse; the getter
     * and setter let a caller carry it from one dialog to the next.
     */
    private File lastResourceDir = null;
    /**
     * Base that destination text is resolved against and made relative to; set by getInfo before
     * the dialog is shown.
     */
    private URL dstBaseURL = null;
    /**
     * Stays null until ok builds it; cancel resets it to null, and getInfo returns it once the
     * modal dialog closes.
     */
    private Info result = null;

    public ResourceDialog(Dialog parent)
    {
	// Modal.
	super(parent, "", true);
	initialize(parent, 26);
	// The glass pane stays hidden until waitCursor shows it while a remote drive connects.
	initGlassPane();
    }

    public ResourceDialog(Component parent)
    {
	// Modal.
	super(parent, "", true);
	initialize(parent, 26);
	initGlassPane();
    }

    protected Component createForm()
    {
	// One GridBagConstraints is reused for every component, so each add inherits the values the
	// previous steps left in it. The grid has three columns: the source field plus two icon
	// buttons, the radio row, the destination field spanning two columns plus its browse button,
	// and a hint label.
	JPanel dialogForm = new JPanel(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.anchor = GridBagConstraints.WEST;

	String item = Msg.msg("RD.sourceURL");
	JLabel label = new JLabel(DialogUtil.buttonLabel(item));
	DialogUtil.setDisplayedMnemonic(label, item);
	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 3;
	dialogForm.add(label, c);

	srcField = new JTextField(40); // columns.
	c.gridy = c.gridy + 1;
	c.gridwidth = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.top = 1;
	dialogForm.add(srcField, c);
	label.setLabelFor(srcField);

	{
	    ImageIcon icon = new ImageIcon(
		ResourceDialog.class.getResource("home.gif"));
	    item = Msg.msg("RD.homeToolTip");

	    JButton button = new JButton(icon);
	    DialogUtil.setIconic(button);
	    button.setToolTipText(item);
	    button.setActionCommand("browseHome");
	    button.addActionListener(this);

	    c.gridx = c.gridx + 1;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
	    c.insets.left = 2;
	    c.insets.right = 2;
	    dialogForm.add(button, c);
	}	

	{
	    ImageIcon icon = new ImageIcon(
		ResourceDialog.class.getResource("browse.gif"));
	    item = Msg.msg("RD.browseToolTip");

	    JButton button = new JButton(icon);
	    DialogUtil.setIconic(button);
	    button.setToolTipText(item);
	    button.setActionCommand("browseSource");
	    button.addActionListener(this);

	    c.gridx = c.gridx + 1;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
	    c.insets.left = 0;
	    c.insets.right = 5;
	    dialogForm.add(button, c);
	}	

	{
	    JPanel radioPanel = new JPanel(
		new FlowLayout(FlowLayout.LEADING, 5, 0));

	    c.gridx = 0;
	    c.gridy = c.gridy + 1;
	    c.gridwidth = 3;
	    c.insets.top = 10;
	    c.insets.left = 5;
	    dialogForm.add(radioPanel, c);

	    item = Msg.msg("RD.copyTo");
	    copyToToggle = new JRadioButton(DialogUtil.buttonLabel(item));
	    DialogUtil.setMnemonic(copyToToggle, item);
	    copyToToggle.setActionCommand("updateDestination");
	    copyToToggle.addActionListener(this);
	    radioPanel.add(copyToToggle);

	    item = Msg.msg("RD.referenceAs");
	    referenceAsToggle = new JRadioButton(DialogUtil.buttonLabel(item));
	    DialogUtil.setMnemonic(referenceAsToggle, item);
	    referenceAsToggle.setActionCommand("updateDestination");
	    referenceAsToggle.addActionListener(this);
	    radioPanel.add(referenceAsToggle);

	    // Put each button in a group so that only one of them can
	    // be selected at any given time.
	    actionGroup = new ButtonGroup();

	    actionGroup.add(copyToToggle);
	    actionGroup.add(referenceAsToggle);
	}

	item = Msg.msg("RD.destinationURL");
	dstLabel = new JLabel(DialogUtil.buttonLabel(item));
	DialogUtil.setDisplayedMnemonic(dstLabel, item);
	c.gridy = c.gridy + 1;
	c.gridwidth = 3;
	c.insets.top = 10;
	dialogForm.add(dstLabel, c);

	dstField = new JTextField(40); // columns.
	c.gridy = c.gridy + 1;
	c.gridwidth = 2;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.right = 0;
	c.insets.top = 1;
	dialogForm.add(dstField, c);
	dstLabel.setLabelFor(dstField);

	{
	    ImageIcon icon = new ImageIcon(
		ResourceDialog.class.getResource("browse.gif"));
	    item = Msg.msg("RD.browseToolTip");

	    JButton button = new JButton(icon);
	    DialogUtil.setIconic(button);
	    button.setToolTipText(item);
	    button.setActionCommand("browseDestination");
	    button.addActionListener(this);

	    c.gridwidth = 1;
	    // gridx is 0 here because the radio row reset it, so this puts the button in column 2,
	    // just right of the two-column destination field.
	    c.gridx = c.gridx + 2;
	    c.fill = GridBagConstraints.NONE;
	    c.weightx = 0.0;
	    c.insets.left = 2;
	    c.insets.right = 5;
	    dialogForm.add(button, c);
	}	

	// Placeholder text built with an empty argument; getInfo replaces it with the base directory.
	item = Msg.msg("RD.isRelativeURL", "");
	helpLabel = new HintLabel(item);
	c.gridwidth = 3;
	c.gridx = 0;
	c.gridy = c.gridy + 1;
	c.insets.left = 5;
	c.insets.bottom = 5;
	dialogForm.add(helpLabel, c);

	return dialogForm;
    }

    private void initGlassPane()
    {
	// The empty listeners make the visible glass pane swallow mouse and key events, so the dialog
	// can't be used while a connection is in progress.
	Component glassPane = getGlassPane();
	glassPane.setCursor(
	    Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

	glassPane.addMouseListener(new MouseAdapter() {});
	glassPane.addMouseMotionListener(new MouseMotionAdapter() {});
	glassPane.addKeyListener(new KeyAdapter() {});
    }

    private void waitCursor(boolean enable)
    {
	Component glassPane = getGlassPane();

	// Changes visibility only when the requested state differs from the current one.
	if (enable && !glassPane.isVisible()) {
	    glassPane.setVisible(true);
	} else if (!enable && glassPane.isVisible()) {
	    glassPane.setVisible(false);
	}
    }

    public void setLastResourceDir(File lastResourceDir)
    {
	this.lastResourceDir = lastResourceDir;
    }

    public File getLastResourceDir()
    {
	return lastResourceDir;
    }

    /**
     * input is dereferenced, so it must not be null. Its copyTo and referenceAs fields, when set,
     * restore the earlier choice.
     */
    public Info getInfo(Info input, URL base,
	boolean isAttribute, String name)
    {
	dstBaseURL = base;

	String title;
	String item;
	if (isAttribute) {
	    title = Msg.msg("RD.editAttribute", name);
	    item = new StringBuffer(Msg.msg("RD.destinationURL"))
		.append(Msg.msg("RD.valueOfAttribute", name))
		.append(':')
		.toString();
	} else {
	    title = Msg.msg("RD.editElement", name);
	    item = new StringBuffer(Msg.msg("RD.destinationURL"))
		.append(Msg.msg("RD.valueOfElement", name))
		.append(':')
		.toString();
	}

	setTitle(title);
	dstLabel.setText(DialogUtil.buttonLabel(item));
	DialogUtil.setDisplayedMnemonic(dstLabel, item);
	item = Msg.msg("RD.isRelativeURL",
	    URLUtil.toDisplayForm(URLUtil.getDirectory(base)));
	helpLabel.setText(item);

	srcField.setText(input.srcURL == null ? 
	    "" : input.srcURL.toExternalForm());

	// With no earlier choice, reference is picked when the source directory string begins with the
	// base directory string, and copy is picked otherwise. Appending '/' stops a sibling from
	// matching: "file:/doc" becomes "file:/doc/", which "file:/docs/img/" doesn't start with.
	if (input.copyTo == null && input.referenceAs == null) {
	    boolean copyTo = true;

	    if (input.srcURL != null) {
		String srcDir =
		    URLUtil.getDirectory(base, true).toExternalForm();
		if (!srcDir.endsWith("/")) {
		    srcDir = new StringBuffer(srcDir).append('/').toString();
		}

		String dstDir =
		    URLUtil.getDirectory(input.srcURL, true).toExternalForm();
		if (dstDir.startsWith(srcDir)) {
		    copyTo = false;
		}
	    }

	    if (copyTo) {
		copyToToggle.setSelected(true);
	    } else {
		referenceAsToggle.setSelected(true);
	    }

	    updateDestination();
	} else {
	    // If both fields are set, referenceAs wins.
	    if (input.referenceAs == null) {
		copyToToggle.setSelected(true);
		dstField.setText(input.copyTo);
	    } else {
		referenceAsToggle.setSelected(true);
		dstField.setText(input.referenceAs);
	    }
	}

	// Makes the first dialog button the default, so Enter activates it.
	getRootPane().setDefaultButton(dialogButtons[0]);
	pack();

	setLocationRelativeTo(dialogAnchor);

	// Focus goes to the source field when no source is given, and to the destination field
	// otherwise.
	if (input.srcURL == null) {
	    srcField.requestFocus();
	} else {
	    dstField.requestFocus();
	}

	// Blocks because the dialog is modal; when ok or cancel hides it, result holds the answer or
	// null.
	setVisible(true);

	return result;
    }

    public void browseHome()
    {
	File home;

	if (lastResourceDir != null) {
	    home = lastResourceDir;
	} else {
	    home = FileUtil.homeDir();
	}

	URL url;

	if (home == null) {
	    url = FileUtil.fileToURL("any");
	} else {
	    url = FileUtil.fileToURL(home);
	}

	url = browse(url, false);
	if (url == null) {
	    return;
	}

	// Stores the chosen file itself, not its folder; browse later walks up from it to the nearest
	// existing directory.
	lastResourceDir = FileUtil.urlToFile(url);

	srcField.setText(url.toExternalForm());
	updateDestination();
    }

    public void browseSource()
    {
	URL url = getSourceURL();
	if (url == null) {
	    url = FileUtil.fileToURL("any");
	}

	url = browse(url, false);
	if (url == null) {
	    return;
	}

	srcField.setText(url.toExternalForm());
	updateDestination();
    }

    private URL getSourceURL()
    {
	URL url = null;

	try {
	    url = new URL(srcField.getText().trim());
	} catch (MalformedURLException e) {
	}

	String path;
	if (url == null || 
	    ((path = url.getPath()) == null || path.length() == 0)) {
	    url = null;
	}

	return url;
    }

    public void browseDestination()
    {
	// Starts from the current destination, or falls back to the base when the field gives no
	// usable URL.
	URL url = getDestinationURL();
	if (url == null) {
	    // Will be converted to a File 
	    // iff. dstBaseURL is a file: URL.
	    url = dstBaseURL;
	}

	url = browse(url, true);
	if (url == null) {
	    return;
	}

	String path;

	URL dstBase = URLUtil.getRoot(dstBaseURL, true);
	URL dstRoot = URLUtil.getRoot(url, true);

	// A destination on the same root as the base is written as a path relative to it; anything
	// else is written as an absolute URL.
	if (dstBase.equals(dstRoot)) {
	    path = URLUtil.getRelativeRawPath(url, dstBaseURL);
	} else {
	    path = url.toExternalForm();
	}

	dstField.setText(path);
    }

    private URL getDestinationURL()
    {
	URL url = null;

	try {
	    // Relative text is resolved against the base: with base file:/doc/a.xml, "img/p.png" gives
	    // file:/doc/img/p.png.
	    url = new URL(dstBaseURL, dstField.getText().trim());
	} catch (MalformedURLException e) {
	}

	String path;
	if (url == null ||
	    ((path = url.getPath()) == null || path.length() == 0)) {
	    url = null;
	}

	return url;
    }

    /**
     * Returns the chosen URL, or null on cancel or failure. Failures mark the field for the given
     * side as bad and may show an error.
     */
    private URL browse(URL url, boolean toDestination)
    {
	if (url == null) {
	    return null;
	}

	JTextField field = toDestination ? dstField : srcField;
	URL dst = null;

	if ("file".equals(url.getProtocol())) {
	    // The decoded base name becomes the suggested save name. An empty name, as for a URL
	    // ending in '/', means no suggestion.
	    String baseName = URLUtil.getRawBaseName(url);
	    if (baseName != null) {
		if (baseName.length() > 0) {
		    baseName = URIComponent.decode(baseName);
		} else {
		    baseName = null;
		}
	    }

	    File dir = FileUtil.urlToFile(url);

	    // Climbs to the nearest existing directory. If there is none, dir is null and JFileChooser
	    // opens in its default directory.
	    while (dir != null) {
		if (dir.isDirectory()) {
		    break;
		}
		dir = dir.getParentFile();
	    }

	    JFileChooser chooser = new JFileChooser(dir);
	    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

	    int returnValue;

	    if (toDestination) {
		if (dir != null && baseName != null) {
		    chooser.setSelectedFile(new File(dir, baseName));
		}
		returnValue = chooser.showSaveDialog(this);
	    } else {
		returnValue = chooser.showOpenDialog(this);
	    }

	    if (returnValue == JFileChooser.APPROVE_OPTION) {
		File file = chooser.getSelectedFile();
		if (file != null) {
		    dst = FileUtil.fileToURL(file);
		}
	    }
	} else {
	    URI uri = URLUtil.urlToURI(url);
	    if (uri == null) {
		DialogUtil.badField(field);
		return null;
	    }

	    // The drive is chosen by URL protocol; a protocol with no drive is reported as a bad
	    // field.
	    Drive drive = DriveFactories.createDrive(url.getProtocol());
	    if (drive == null) {
		DialogUtil.badField(field);
		return null;
	    }

	    String reason = null;
	    // The wait cursor is cleared in finally, so it is removed even when connect throws.
	    waitCursor(true);

	    try {
		FilePath fp = drive.connect(uri);
		// Climbs from the URL's path to the nearest directory so the chooser opens there.
		while (fp != null) {
		    if (fp.isDirectory()) {
			drive.setCurrentDirectory(fp);
			break;
		    }
		    fp = fp.getParent();
		}
	    } catch (IOException e) {
		reason = MiscUtil.reason(e);
	    } finally {
		waitCursor(false);
	    }

	    if (reason != null) {
		DialogUtil.badField(field);
	
		Alert.showError(this,
		    Msg.msg("RD.cannotConnectDrive", uri, reason));
		return null;
	    }

	    FilePathChooserDialog chooser = new FilePathChooserDialog(this);
	    FilePath fp;

	    if (toDestination) {
		fp = chooser.selectSaveFile(drive, null, null);
	    } else {
		fp = chooser.selectOpenFile(drive, null, null);
	    }

	    if (fp != null) {
		dst = fp.toURL();
	    }

	    // A disconnect failure is ignored because the selection has already been made.
	    try {
		drive.disconnect();
	    } catch (IOException e) {
	    }
	}

	return dst;
    }

    /**
     * In copy mode the destination is the source's raw base name. In reference mode it is a path
     * relative to the base when both share a root, the full URL for a non-file source on another
     * root, and empty for a file source on another root.
     */
    public void updateDestination()
    {
	URL source = getSourceURL();
        String path;

	if (source == null) {
	    dstField.setText("");
	} else if (copyToToggle.isSelected()) {
	    String baseName = URLUtil.getRawBaseName(source);
	    dstField.setText(baseName == null ? "" : baseName);
	} else {
	    URL dstBase = URLUtil.getRoot(dstBaseURL, true);
	    URL dstRoot = URLUtil.getRoot(source, true);

	    if (dstBase.equals(dstRoot)) {
		path = URLUtil.getRelativeRawPath(source, dstBaseURL);
	    } else {
		if (source.getProtocol().equals("file")) {
		    path = "";
		} else {
		    path = source.toExternalForm();
		}
	    }

	    dstField.setText(path);
	}
    }

    /**
     * Checks, in this order, that the source is valid, the destination is non-empty, the
     * destination resolves, and the resource isn't being copied onto itself. Any failure keeps the
     * dialog open.
     */
    public void ok()
    {
	URL url = getSourceURL();
        if (url == null) {
	    DialogUtil.badField(srcField);
	    return;
	}

	String path = dstField.getText().trim();

	if (path.length() == 0) {
	    DialogUtil.badField(dstField);
	    return;
	}

	URL dstURL = getDestinationURL();
        if (dstURL == null) {
	    DialogUtil.badField(dstField);
	    return;
	}

	// Referencing a resource as itself is allowed; only copying it to its own URL is refused.
	if (dstURL.equals(url) && copyToToggle.isSelected()) {
	    Alert.showError(this, 
		Msg.msg("RD.cannotCopyResourceToItSelf",
		    URLUtil.toDisplayForm(url)));
	    return;
	}

	result = new Info();
	result.srcURL = url;

	if (copyToToggle.isSelected()) {
	    // Stores the trimmed text as typed, while dstURL below holds its resolved form.
	    result.copyTo = path;
	} else {
	    result.referenceAs = path;
	}

	result.dstURL = dstURL;

	setVisible(false);
	dispose();
    }

    public void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }

    /**
     * Serves both as getInfo's input and as its result. After ok, exactly one of referenceAs and
     * copyTo is set.
     */
    static public final class Info
    {
	public URL srcURL;
	public String referenceAs;
	public String copyTo;
	public URL dstURL;

	public String toString()
	{
	    if (referenceAs == null) {
		return new StringBuffer()
		    .append("copy '").append(srcURL)
		    .append("' to '").append(copyTo)
		    .append("'")
		    .toString();
	    } else {
		return new StringBuffer()
		    .append("reference '").append(srcURL)
		    .append("' as '").append(referenceAs)
		    .append("'")
		    .toString();
	    }
	}
    }
}
