/*
 * Dialog that edits one olinked document entry: a location URL and a document name. The location
 * can be typed or picked with a file chooser. The name can be typed or filled from the root
 * element's ID of the document at that location. editOlinkedDoc pre-fills both fields and shows
 * the dialog. ok checks both fields and stores a two-element result, and cancel leaves it null.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.include.LoadDocument;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

final public class OlinkedDocEditor extends DialogBase {
    public OlinkedDocEditor(Component parent)
    {
	super(parent, Msg.msg("ODE.memberDoc"), 27);

	initGlassPane();
    }

    protected Component createForm()
    {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints constraints = new GridBagConstraints();

	constraints.insets.top = 5;
	constraints.insets.left = 5;

	String label = Msg.msg("ODE.documentLocation");
	JLabel locationLabel = new JLabel(DialogUtil.buttonLabel(label));
	DialogUtil.setDisplayedMnemonic(locationLabel, label);

	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.SOUTHWEST;

	form.add(locationLabel, DialogUtil.px(constraints));

	IconResource icon = new IconResource(OlinkedDocEditor.class, "browse.png");
	locationButton = new JButton(icon);
	locationButton.setDisabledIcon(icon);
	DialogUtil.setIconic(locationButton);
	locationButton.setToolTipText(Msg.msg("ODE.chooseLocation"));
	locationButton.addActionListener(this);
	locationButton.setActionCommand("chooseLocation");

	++constraints.gridx;
	constraints.insets.right = 5;
	constraints.anchor = GridBagConstraints.SOUTHEAST;

	form.add(locationButton, DialogUtil.px(constraints));

	locationField = new JTextField(40);
	locationField.addActionListener(this);
	// Pressing Enter in the location field sends the "ok" command.
	locationField.setActionCommand("ok");

	constraints.gridx = 0;
	++constraints.gridy;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.weightx = 1;
	constraints.insets.top = 2;
	constraints.anchor = GridBagConstraints.WEST;

	form.add(locationField, DialogUtil.px(constraints));

	locationLabel.setLabelFor(locationField);

	label = Msg.msg("ODE.documentName");
	JLabel nameLabel = new JLabel(DialogUtil.buttonLabel(label));
	DialogUtil.setDisplayedMnemonic(nameLabel, label);

	constraints.gridx = 0;
	++constraints.gridy;
	constraints.gridwidth = 1;
	constraints.fill = GridBagConstraints.NONE;
	constraints.weightx = 0;
	constraints.insets.top = 5;
	constraints.insets.right = 0;
	constraints.anchor = GridBagConstraints.SOUTHWEST;

	form.add(nameLabel, DialogUtil.px(constraints));

	icon = new IconResource(OlinkedDocEditor.class, "root_id.png");
	nameButton = new JButton(icon);
	nameButton.setDisabledIcon(icon);
	DialogUtil.setIconic(nameButton);
	nameButton.setToolTipText(Msg.msg("ODE.useRootId"));
	nameButton.addActionListener(this);
	nameButton.setActionCommand("useRootId");

	++constraints.gridx;
	constraints.insets.right = 5;
	constraints.anchor = GridBagConstraints.SOUTHEAST;

	form.add(nameButton, DialogUtil.px(constraints));

	nameField = new JTextField(15);

	constraints.gridx = 0;
	++constraints.gridy;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.weightx = 1;
	constraints.insets.top = 2;
	constraints.insets.bottom = 5;
	constraints.anchor = GridBagConstraints.WEST;

	form.add(nameField, DialogUtil.px(constraints));

	nameLabel.setLabelFor(nameField);

	return form;
    }

    /**
     * The chooser starts from, in order: the URL now in the field, the last URL chosen in any
     * instance of this dialog, then baseURL. Cancelling the chooser leaves the field unchanged.
     */
    public void chooseLocation()
    {
	URL url = getURL();

	if (url == null) {
	    // Using last selected URL if any, or else base URL.
	    // (getURL()!=null when "Choose" button is clicked
	    // more than once.)

	    url = lastSelectedURL;
	    if (url == null) {
		url = baseURL;
	    }
	}

	url = ChooseURL.chooseOpenFileURL(this, url, null);
	if (url == null) {
	    return;
	}

	lastSelectedURL = url;
	locationField.setText(url.toExternalForm());
    }

    /**
     * Needs a valid location, otherwise that field is flagged. The loaded document's root must
     * have an xml:id, or failing that an "id" attribute, and the value must be a valid XML name;
     * otherwise an error is shown and the name field is not changed.
     */
    public void useRootId()
    {
	URL url = getURL();
	if (url == null) {
	    DialogUtil.badField(locationField);
	    return;
	}

	Document document = null;

	waitCursor(true);

	// The finally block restores the cursor even if loading throws.
	try {
	    document = LoadDocument.load(url, this);
	} finally {
	    waitCursor(false);
	}

	if (document == null) {
	    return;
	}

	Element rootElem = document.getRootElement();
	String id = rootElem.getAttribute(Name.XML_ID);

	if (id == null) {
	    // Check attribute named "id"
	    id = rootElem.getAttribute(Name.get("id"));
	}

	if (id == null || !XMLText.isName(id)) {
	    Alert.showError(this, Msg.msg("ODE.missingOrInvalidRootId",
					  URLUtil.toLabel(url)));
	    return;
	}

	nameField.setText(id);
    }

    /**
     * Returns null for a blank field or text that does not parse as a URL, so callers treat both
     * cases the same way.
     */
    private URL getURL()
    {
	URL url = null;
	String string = locationField.getText().trim();

	if (string.length() > 0) {
	    try {
		url = URLUtil.createURL(string);
	    } catch (MalformedURLException e) {
		// Invalid URL: returns null.
	    }
	}

	return url;
    }

    /**
     * The location must parse and refer to an existing resource, and the name must be non-blank
     * and parse as a URI. Any failure flags the field and keeps the dialog open.
     */
    public void ok()
    {
	URL url = getURL();

	if (url == null || !URLUtil.exists(url)) {
	    DialogUtil.badField(locationField);
	    return;
	}

	String name = nameField.getText().trim();
	if (name.length() == 0) {
	    name = null;
	} else {
	    try {
		new URI(name);
	    } catch (URISyntaxException e) {
		name = null;
	    }
	}

	if (name == null) {
	    DialogUtil.badField(nameField);
	    return;
	}

	// Location first, then name: the same order as the pairs in OlinkedDocsEditor's table.
	result = new String [] {
	    url.toExternalForm(),
	    name
	};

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
     * Null location or name shows as an empty field. The location text is selected so that typing
     * replaces it.
     */
    public String[] editOlinkedDoc(String location, String name, URL baseURL)
    {
	this.baseURL = baseURL;

	if (location == null) {
	    location = "";
	}

	locationField.setText(location);

	if (name == null) {
	    name = "";
	}

	nameField.setText(name);

	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);

	locationField.requestFocus();
	locationField.selectAll();

	result = null;
	setVisible(true);

	return result;
    }

    // state -----------------------------------------------------------------

    private JButton locationButton;
    private JTextField locationField;
    private JButton nameButton;
    private JTextField nameField;

    private URL baseURL;
    private String [] result;

    /**
     * Static, so the last chosen URL carries over to every later instance of this dialog.
     */
    private static URL lastSelectedURL;
}
