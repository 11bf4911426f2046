/*
 * Modal dialog that edits a document location and a name, returning them as a two-string array.
 * The location can be typed or picked with a URL chooser. The name can be filled from the root
 * element's xml:id or id of the document loaded from that location. editOlinkedDoc fills the
 * fields and blocks until ok() or cancel() closes the dialog. ok() accepts only an existing URL
 * and a non-empty name that parses as a URI.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.cmd.include.LoadDocument;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OlinkedDocEditor extends DialogBase
{
	private JButton	locationButton;
	private JTextField	locationField;
	private JButton	nameButton;
	private JTextField	nameField;

	/**
	 * Last fallback start point for the chooser, replaced on every editOlinkedDoc call.
	 */
	private URL baseURL;
	private String[]	result;

	/**
	 * Static, so it is shared by every instance and the chooser reopens at the last location
	 * picked.
	 */
	private static URL	lastSelectedURL;

	public OlinkedDocEditor(Dialog parent)
	{
		super(parent, Msg.msg("ODE.memberDoc"), 27);
		initGlassPane();
	}

	public OlinkedDocEditor(Component parent)
	{
		super(parent, Msg.msg("ODE.memberDoc"), 27);
		initGlassPane();
	}

	/**
	 * The two buttons carry the action commands "chooseLocation" and "useRootId", which match the
	 * public methods below, and Enter in the location field sends "ok".
	 */
	protected Component createForm()
	{
		JPanel form = new JPanel(new GridBagLayout());
		GridBagConstraints	gbc;

		gbc = new GridBagConstraints();

		gbc.insets.top = 5;
		gbc.insets.left = 5;

		// Document location - - - - - - - - - - - - - - - - - -

		String locationLabel = Msg.msg("ODE.documentLocation");
		JLabel l1 = new JLabel(DialogUtil.buttonLabel(locationLabel));
		DialogUtil.setDisplayedMnemonic(l1, locationLabel);

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		form.add(l1, gbc);

		// Location chooser.

		ImageIcon browse = new ImageIcon(
			OlinkedDocEditor.class.getResource("browse.png"));
		locationButton = new JButton(browse);
		DialogUtil.setIconic(locationButton);
		locationButton.setToolTipText(Msg.msg("ODE.chooseLocation"));
		locationButton.addActionListener(this);
		locationButton.setActionCommand("chooseLocation");

		++gbc.gridx;
		gbc.insets.right = 5;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		form.add(locationButton, gbc);

		// Document location.

		locationField = new JTextField(40);
		locationField.addActionListener(this);
		locationField.setActionCommand("ok");

		gbc.gridx = 0;
		++gbc.gridy;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets.top = 2;
		gbc.anchor = GridBagConstraints.WEST;
		form.add(locationField, gbc);
		l1.setLabelFor(locationField);

		// Document name - - - - - - - - - - - - - - - - - - - -

		String nameLabel = Msg.msg("ODE.documentName");
		JLabel l2 = new JLabel(DialogUtil.buttonLabel(nameLabel));
		DialogUtil.setDisplayedMnemonic(l2, nameLabel);

		gbc.gridx = 0;
		++gbc.gridy;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets.top = 5;
		gbc.insets.right = 0; // NOT as in previous label
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		form.add(l2, gbc);

		// Root ID.

		ImageIcon rootId = new ImageIcon(
			OlinkedDocEditor.class.getResource("root_id.png"));
		nameButton = new JButton(rootId);
		DialogUtil.setIconic(nameButton);
		nameButton.setToolTipText(Msg.msg("ODE.useRootId"));
		nameButton.addActionListener(this);
		nameButton.setActionCommand("useRootId");

		++gbc.gridx;
		gbc.insets.right = 5;
		gbc.anchor = GridBagConstraints.SOUTHEAST;
		form.add(nameButton, gbc);

		// Document name.

		nameField = new JTextField(15);

		gbc.gridx = 0;
		++gbc.gridy;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.insets.top = 2;
		gbc.insets.bottom = 5;
		gbc.anchor = GridBagConstraints.WEST;
		form.add(nameField, gbc);
		l2.setLabelFor(nameField);

		return form;
	}

	/**
	 * The chooser starts at the typed URL if it parses, else at the last URL picked, else at
	 * baseURL. A cancelled chooser leaves the field unchanged.
	 */
	public void chooseLocation()
	{
		URL url = getURL();

		if (url == null)
		{
			url = lastSelectedURL;
			if (url == null)
				url = baseURL;
		}

		url = ChooseURL.chooseOpenFileURL(this, url, null);
		if (url == null)
			return;

		lastSelectedURL = url;
		locationField.setText(url.toExternalForm());
	}

	/**
	 * Loads the document at the typed location with a wait cursor; the finally block restores the
	 * cursor even if loading throws.
	 */
	public void useRootId()
	{
		URL url = getURL();

		if (url == null)
		{
			DialogUtil.badField(locationField);
			return;
		}

		Document doc = null;

		waitCursor(true);

		try
		{
			doc = LoadDocument.load(url, this);
		}
		finally
		{
			waitCursor(false);
		}

		if (doc != null)
		{
			Element root = doc.getRootElement();

			// xml:id is preferred over plain id, and the value must be an XML name to be copied
			// into the name field.
			String id = root.getAttribute(Name.XML_ID);
			if (id == null)
				id = root.getAttribute(Name.get("id"));

			if (id != null && XMLText.isName(id))
				nameField.setText(id);
			else
			{
				Alert.showError(this,
					Msg.msg("ODE.missingOrInvalidRootId", URLUtil.toLabel(url)));
			}
		}
	}

	/**
	 * Blank text and text that URLUtil.createURL rejects both give null.
	 */
	private URL getURL()
	{
		// Returns null if URL is not well-formed.

		URL url = null;
		String text = locationField.getText().trim();

		if (text.length() > 0)
		{
			try
			{
				url = URLUtil.createURL(text);
			}
			catch (MalformedURLException e)
			{
			}
		}

		return url;
	}

	public void ok()
	{
		URL url = getURL();
		// The URL must parse and also pass URLUtil.exists before the name is checked.
		if (url == null || !URLUtil.exists(url))
		{
			DialogUtil.badField(locationField);
			return;
		}

		String name = nameField.getText().trim();
		if (name.length() == 0)
			name = null;
		else
		{
			try
			{
				// Some checking.

				new URI(name);
			}
			catch (URISyntaxException e)
			{
				name = null;
			}
		}

		if (name == null)
		{
			DialogUtil.badField(nameField);
			return;
		}

		result = new String[] { url.toExternalForm(), name };

		setVisible(false);
		dispose();
	}

	public void cancel()
	{
		// User cancels dialog.

		result = null;

		setVisible(false);
		dispose();
	}

	/**
	 * Null arguments are shown as empty fields. Returns {location, name} from ok(), or null when
	 * cancelled.
	 */
	public String[] editOlinkedDoc(String location, String name, URL baseURL)
	{
		this.baseURL = baseURL;

		if (location == null)
			location = "";
		locationField.setText(location);

		if (name == null)
			name = "";
		nameField.setText(name);

		getRootPane().setDefaultButton(dialogButtons[0]);

		pack();
		setLocationRelativeTo(dialogAnchor);

		locationField.requestFocus();
		locationField.selectAll();

		// Enter modal loop.

		result = null;

		setVisible(true);

		return result;
	}
}
