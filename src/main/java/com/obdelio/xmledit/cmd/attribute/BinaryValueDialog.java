/*
 * Shows a modal dialog for editing a binary element or attribute value held as Base64 or Base16
 * text. The caller's edit call stores the value and type in fields, then blocks in
 * setVisible(true) until an action hides the dialog. Each action first sets result: it loads a
 * file and encodes it (optionally gzipping it first), decodes the value and saves it to a file
 * (optionally gunzipping it), or lets the user edit the encoded text. The per-call fields are
 * cleared after the dialog closes, while the last loaded URL and last saved file are kept for the
 * next call.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.PlaceholderIcon;
import com.obdelio.util.Base16;
import com.obdelio.util.Base64;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.DataType;
import com.obdelio.xml.wxs.datatype.Base64BinaryType;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

public class BinaryValueDialog 
    extends JDialog
    implements ActionListener
{
    public BinaryValueDialog(Dialog parentDialog) 
    {
	// Passing true makes the dialog modal, which is what lets edit block until an action hides it.
	super(parentDialog, true);
	initialize(parentDialog);
    }

    public BinaryValueDialog(Component parent) 
    {
	super(AWTUtil.getFrame(parent), true);
	initialize(parent);
    }

    private void initialize(Component parent)
    {
	// Kept so that each edit call can center the dialog on this anchor again.
	dialogAnchor = AWTUtil.getDialogAnchor(parent);

	// Closing the window through its frame goes through cancel, so the caller gets null.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent evt) {
		    cancel();
		}
	    });

	JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());

	// Each UI_SPEC row has three strings, so its 15 entries give 5 buttons whose indexes match
	// LOAD_ENCODE through EDIT.
	buttons = new JButton[UI_SPEC.length/3];
	contentPane.registerKeyboardAction(this, "cancel", 
               KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), 
	       JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	GridBagConstraints gridBack = new GridBagConstraints();
	gridBack.insets.left = 5;
	gridBack.insets.right = 5;
	gridBack.anchor = GridBagConstraints.WEST;

	// The label starts with a fixed dummy argument so the first pack has some width; edit replaces
	// the text and packs again.
	head = new JLabel(Msg.msg("BVD.valueOfAttribute", "xxxxxxxxxxxxxxxxxxxx"));
	gridBack.gridx = 0;
	gridBack.gridy = 0;
	gridBack.insets.top = 5;
	contentPane.add(head, gridBack);

	for (int i = 0; i < UI_SPEC.length; i += 3) {
	    String iconResource = UI_SPEC[i];
	    String labelKey = UI_SPEC[i+1];
	    String actionCommand = UI_SPEC[i+2];

	    JButton button = new JButton(DialogUtil.buttonLabel(Msg.msg(labelKey)));
	    buttons[i/3] = button;
	    DialogUtil.setMnemonic(button, Msg.msg(labelKey));
	    button.setHorizontalAlignment(SwingConstants.LEFT);

	    Icon icon;

	    if (iconResource != null) {
		icon = new ImageIcon(BinaryValueDialog.class.getResource
				     (iconResource));
	    } else {
		// Rows without an image still get a 16 by 16 PlaceholderIcon instead of no icon.
		icon = new PlaceholderIcon(16, 16);
	    }

	    button.setIcon(icon);
	    DialogUtil.setIconic(button);

	    button.setActionCommand(actionCommand);
	    button.addActionListener(this);

	    ++gridBack.gridy;

	    // The first button keeps the 5-pixel top inset set for the head. A row with an image
	    // starts a new group 10 pixels lower, and a row without one sits 2 pixels under the row
	    // above, as loadGzipEncode does under loadEncode.
	    if (i > 0) {
		if (iconResource != null) {
		    gridBack.insets.top = 10;
		} else {
		    gridBack.insets.top = 2;
		}
	    }

	    gridBack.fill = GridBagConstraints.HORIZONTAL;
	    contentPane.add(button, gridBack);
	}

	// The Cancel button comes after the loop so that it can use its own centered, unfilled
	// constraints.
	JButton button = new JButton();
	DialogUtil.setCancelText(button);
	button.setActionCommand("cancel");
	button.addActionListener(this);

	++gridBack.gridy;
	gridBack.insets.top = 20;
	gridBack.insets.bottom = 5;
	gridBack.fill = GridBagConstraints.NONE;
	gridBack.anchor = GridBagConstraints.CENTER;
	contentPane.add(button, gridBack);

	pack();
	setResizable(false);
    }

    /** 
     * @param encodedValue Value encoded by Base16 or Base64. May be null.
     * @param binaryType Data type: Base16BinaryType or Base64BinaryType. Never null.
     * @return A non-null encoded String on success, null on cancel or
     * after saving the decoded value to a file.
     */
    public String edit(Element element, Name attributeName, 
		       String encodedValue, DataType binaryType)
    {
	String head = getHead(element, attributeName);
	this.head.setText(head);
	setTitle(head);

	this.element = element;
	this.attributeName = attributeName;
	this.encodedValue = encodedValue;
	this.binaryType = binaryType;

	// Both decode buttons need an existing value; with null they are disabled, and decodeSave also
	// checks.
	boolean flag = (this.encodedValue != null);
	buttons[DECODE_SAVE].setEnabled(flag);
	buttons[DECODE_GUNZIP_SAVE].setEnabled(flag);

	pack();
	setLocationRelativeTo(dialogAnchor);

	buttons[LOAD_ENCODE].requestFocus();

	// Reset before showing because setVisible blocks here until loadEncode, decodeSave, edit or
	// cancel sets result and hides the dialog.
	result = null;
	setVisible(true);

	// Cleared so that the dialog holds no reference to the element between calls.
	this.element = null;
	this.attributeName = null;
	this.encodedValue = null;
	this.binaryType = null;

	return result;
    }

    /**
     * An element shows its own name, an attribute its name; the boolean passed to format differs
     * between the two.
     */
    private static final String getHead(Element element, Name attributeName)
    {
	if (attributeName == null) {
	    return Msg.msg("BVD.valueOfElement", 
		  element.getName().format(false, element));
	} else {
	    return Msg.msg("BVD.valueOfAttribute", 
		    attributeName.format(true, element));
	}
    }

    public void actionPerformed(ActionEvent evt)
    {
	String actionCommand = evt.getActionCommand();

	// The commands come from UI_SPEC, plus "cancel" from the Cancel button and the Escape key.
	if (actionCommand.equals("loadEncode")) {
	    loadEncode(false);
	} else if (actionCommand.equals("loadGzipEncode")) {
	    loadEncode(true);
	} else if (actionCommand.equals("decodeSave")) {
	    decodeSave(false);
	} else if (actionCommand.equals("decodeGunzipSave")) {
	    decodeSave(true);
	} else if (actionCommand.equals("edit")) {
	    edit();
	} else if (actionCommand.equals("cancel")) {
	    cancel();
	}
    }

    // Private.

    private Component dialogAnchor;
    private JLabel head;
    private JButton buttons[];

    private Element element;
    private Name attributeName;
    private String encodedValue;
    private DataType binaryType;
    private String result = null;

    // Remembered between invocations to preselect the last used location.
    private URL lastLoadedURL = null;
    private File lastSavedFile = null;

    private static final String UI_SPEC[] = {
	"open.png", "BVD.loadEncode", "loadEncode",
	null, "BVD.loadGzipEncode", "loadGzipEncode",

	"save.png", "BVD.decodeSave", "decodeSave",
	null, "BVD.decodeGunzipSave", "decodeGunzipSave",

	"edit.png", "BVD.edit", "edit",
    };

    private static final int LOAD_ENCODE = 0;
    private static final int LOAD_GZIP_ENCODE = 1;
    private static final int DECODE_SAVE = 2;
    private static final int DECODE_GUNZIP_SAVE = 3;
    private static final int EDIT = 4;

    private void loadEncode(boolean gzip)
    {
	// The file chooser starts at the last loaded URL, or else at the document's source URL.
	URL url = lastLoadedURL;

	if (url == null) {
	    url = element.getDocument().getSourceURL(); // May be null.
	}

	url = ChooseURL.chooseOpenFileURL(this, url, null); // Null options.

	if (url == null) {
	    return;
	}

	lastLoadedURL = url;

	byte[] data;

	try {
	    ByteArrayOutputStream buf = new ByteArrayOutputStream();

	    OutputStream out = buf;
	    // With gzip, the file bytes are compressed on their way into buf, so the encoded result
	    // holds the compressed form.
	    if (gzip) {
		out = new GZIPOutputStream(out);
	    }

	    FileUtil.copyBytes(url.openStream(), out);
	    data = buf.toByteArray();
	} catch (IOException ex) {
	    Alert.showError(this, 
		    Msg.msg("BVD.cannotOpenFile", URLUtil.toLabel(url),
			ThrowableUtil.reason(ex)));
	    return;
	}

	// Any type other than Base64BinaryType is encoded as Base16.
	if (binaryType instanceof Base64BinaryType) {
	    result = Base64.encode(data);
	} else {
	    result = Base16.encode(data);
	}

	setVisible(false);
	dispose();
    }

    private void decodeSave(boolean gunzip)
    {
	if (encodedValue == null) { // Should never happen
	    return;
	}

	// The proposed file keeps only the directory of the last saved file or of the document's
	// source file. Its name is the element or attribute local name plus ".bin", so attribute logo
	// of /docs/a.xml gives /docs/logo.bin.
	File selectedFile = lastSavedFile;

	if (selectedFile == null) {
	    URL url = element.getDocument().getSourceURL(); // May be null.

	    if (url != null) {
		selectedFile = URLUtil.urlToFile(url);
	    }
	}

	if (selectedFile != null) {
	    String filename;

	    if (attributeName == null) {
		filename = element.getLocalName();
	    } else {
		filename = attributeName.localPart;
	    }

	    selectedFile = new File(selectedFile.getParentFile(), 
				    filename + ".bin");
	}

	File file = ChooseFile.chooseSaveFile(this, selectedFile, null); // Null options.

	if (file == null) {
	    return;
	}

	lastSavedFile = file;

	byte[] data;

	if (binaryType instanceof Base64BinaryType) {
	    data = Base64.decode(encodedValue);
	} else {
	    data = Base16.decode(encodedValue);
	}

	// A null from the decoder means the text could not be decoded; the error is shown and the
	// dialog stays open.
	if (data == null) {
	    Alert.showError(this, 
		    Msg.msg("BVD.cannotDecode", binaryType.getDataTypeLabel(element)));
	    return;
	}

	try {
	    InputStream in = new ByteArrayInputStream(data);

	    // Gunzip is only applied when the data really is gzipped; otherwise the raw decoded bytes
	    // are written.
	    if (gunzip && FileUtil.isGzipped(data)) {
		in = new GZIPInputStream(in);
	    }

	    FileUtil.copyBytes(in, new FileOutputStream(file));
	} catch (IOException ex) {
	    Alert.showError(this, 
		    Msg.msg("BVD.cannotSaveFile", file, ThrowableUtil.reason(ex)));
	    return;
	}

	// A null result tells the caller to keep the current value unchanged.
	result = null; // Saving does not change the value.

	setVisible(false);
	dispose();
    }

    private void edit()
    {
	String value = encodedValue;

	// Base64 text is shown with each space-separated chunk on its own line.
	if (value != null && binaryType instanceof Base64BinaryType) {
	    // Show each space-separated chunk on its own line.
	    value = value.replace(' ', '\n');
	}

	result = EditText.editText(this, 
		getHead(element, attributeName), value, 
		false, 25, 80);

	// A null from EditText leaves this dialog open so that another action can be chosen.
	if (result == null) {
	    return;
	}

	result = result.trim();

	// An empty value is rejected and the dialog stays open. If the user then cancels, result is
	// reset to null.
	if (result.length() == 0) {
	    Alert.showError(this, 
                Msg.msg("BVD.emptyString", binaryType.getDataTypeLabel(element)));
	    return;
	}

	setVisible(false);
	dispose();
    }

    private void cancel()
    {
	result = null;

	setVisible(false);
	dispose();
    }
}
