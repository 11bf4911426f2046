/*
 * A modal dialog for managing sets of conversion stylesheets. The top combo picks one
 * ConversionStylesheets set, and two lower panels list that set's XSLT and CSS stylesheets, each
 * with add, create, edit and remove buttons. Every combo and button sends this dialog an action
 * command named after one of the public methods here. Choosing a set rebuilds the lower combos;
 * choosing an entry in them stores its index back in the set and resets the buttons. All edits
 * replace arrays and indexes inside the objects given to editStylesheets, so they persist whether
 * the dialog closes through ok or cancel.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xslcustom.Customizer;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.plaf.metal.MetalComboBoxUI;

public final class ConversionStylesheetsEditor extends DialogBase {
	public ConversionStylesheetsEditor(Component anchor, String title) {
		super(anchor, title, true);

		// DOCUMENT_MODAL blocks input only to windows of the same top-level document, yet still
		// makes setVisible(true) in editStylesheets wait until the dialog is hidden.
		setModalityType(Dialog.ModalityType.DOCUMENT_MODAL);
		initialize(anchor, 90);
	}

	/**
	 * Lays out three rows: the set combo, the XSLT panel and the CSS panel. Each panel's combo
	 * spans seven cells on its first row. Its second row holds four buttons in cells 0, 2, 4 and
	 * 6, with horizontal glue in cells 1, 3 and 5. The glue has weightx 1 and the buttons 0, so
	 * extra width is shared among the gaps while the buttons keep their preferred size.
	 */
	@Override
	protected Component createForm() {
		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 10;
		gbc.insets.left = 10;
		gbc.insets.right = 10;

		stylesheetsCombo = new JComboBox();
		stylesheetsCombo.setEditable(false);
		stylesheetsCombo.setMaximumRowCount(15);
		stylesheetsCombo.addActionListener(this);
		stylesheetsCombo.setActionCommand("stylesheetsChanged");
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.CENTER;
		content.add(stylesheetsCombo, DialogUtil.px(gbc));

		JPanel xsltForm = new JPanel(new GridBagLayout());
		xsltForm.setBorder(BorderFactory.createTitledBorder(Msg.msg("CSE.xslt")));
		gbc.gridy++;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0f;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.insets.top = 20;
		content.add(xsltForm, DialogUtil.px(gbc));

		cssForm = new CSSPanel();
		cssForm.setBorder(BorderFactory.createTitledBorder(Msg.msg("CSE.css")));
		gbc.gridy++;
		gbc.insets.bottom = 10;
		content.add(cssForm, DialogUtil.px(gbc));

		GridBagConstraints subgbc = new GridBagConstraints();
		subgbc.insets.top = 5;
		subgbc.insets.left = 5;
		subgbc.insets.right = 5;
		subgbc.anchor = GridBagConstraints.WEST;

		xsltCombo = new JComboBox();

		if (SystemUtil.IS_MAC_OS) {
			xsltCombo.setUI(new MetalComboBoxUI());
		}

		xsltCombo.setEditable(false);
		xsltCombo.addActionListener(this);
		xsltCombo.setActionCommand("xsltChanged");
		subgbc.gridx = 0;
		subgbc.gridy = 0;
		subgbc.gridwidth = 7;
		subgbc.fill = GridBagConstraints.HORIZONTAL;
		subgbc.weightx = 1.0f;
		xsltForm.add(xsltCombo, DialogUtil.px(subgbc));

		addXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.add")));
		addXSLTButton.addActionListener(this);
		addXSLTButton.setActionCommand("addXSLT");
		subgbc.gridy++;
		subgbc.gridwidth = 1;
		subgbc.fill = GridBagConstraints.NONE;
		subgbc.weightx = 0.0f;
		subgbc.insets.bottom = 5;
		xsltForm.add(addXSLTButton, DialogUtil.px(subgbc));

		Component glue1 = Box.createHorizontalGlue();
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.HORIZONTAL;
		subgbc.weightx = 1.0f;
		xsltForm.add(glue1, DialogUtil.px(subgbc));

		createXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.create")));
		createXSLTButton.addActionListener(this);
		createXSLTButton.setActionCommand("createXSLT");
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.NONE;
		subgbc.weightx = 0.0f;
		xsltForm.add(createXSLTButton, DialogUtil.px(subgbc));

		Component glue2 = Box.createHorizontalGlue();
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.HORIZONTAL;
		subgbc.weightx = 1.0f;
		xsltForm.add(glue2, DialogUtil.px(subgbc));

		editXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.edit")));
		editXSLTButton.addActionListener(this);
		editXSLTButton.setActionCommand("editXSLT");
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.NONE;
		subgbc.weightx = 0.0f;
		xsltForm.add(editXSLTButton, DialogUtil.px(subgbc));

		Component glue3 = Box.createHorizontalGlue();
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.HORIZONTAL;
		subgbc.weightx = 1.0f;
		xsltForm.add(glue3, DialogUtil.px(subgbc));

		removeXSLTButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.remove")));
		removeXSLTButton.addActionListener(this);
		removeXSLTButton.setActionCommand("removeXSLT");
		subgbc.gridx++;
		subgbc.fill = GridBagConstraints.NONE;
		subgbc.weightx = 0.0f;
		xsltForm.add(removeXSLTButton, DialogUtil.px(subgbc));

		// A fresh constraints object, so the CSS panel starts at column 0 with its own insets
		// instead of where the XSLT layout left subgbc.
		GridBagConstraints subgbc2 = new GridBagConstraints();
		subgbc2.insets.top = 5;
		subgbc2.insets.left = 5;
		subgbc2.insets.right = 5;
		subgbc2.anchor = GridBagConstraints.WEST;

		cssCombo = new JComboBox();

		if (SystemUtil.IS_MAC_OS) {
			cssCombo.setUI(new MetalComboBoxUI());
		}

		cssCombo.setEditable(false);
		cssCombo.addActionListener(this);
		cssCombo.setActionCommand("cssChanged");
		subgbc2.gridx = 0;
		subgbc2.gridy = 0;
		subgbc2.gridwidth = 7;
		subgbc2.fill = GridBagConstraints.HORIZONTAL;
		subgbc2.weightx = 1.0f;
		cssForm.add(cssCombo, DialogUtil.px(subgbc2));

		addCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.add")));
		addCSSButton.addActionListener(this);
		addCSSButton.setActionCommand("addCSS");
		subgbc2.gridy++;
		subgbc2.gridwidth = 1;
		subgbc2.fill = GridBagConstraints.NONE;
		subgbc2.weightx = 0.0f;
		subgbc2.insets.bottom = 5;
		cssForm.add(addCSSButton, DialogUtil.px(subgbc2));

		Component glue4 = Box.createHorizontalGlue();
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.HORIZONTAL;
		subgbc2.weightx = 1.0f;
		cssForm.add(glue4, DialogUtil.px(subgbc2));

		createCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.create")));
		createCSSButton.addActionListener(this);
		createCSSButton.setActionCommand("createCSS");
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.NONE;
		subgbc2.weightx = 0.0f;
		cssForm.add(createCSSButton, DialogUtil.px(subgbc2));

		Component glue5 = Box.createHorizontalGlue();
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.HORIZONTAL;
		subgbc2.weightx = 1.0f;
		cssForm.add(glue5, DialogUtil.px(subgbc2));

		editCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.edit")));
		editCSSButton.addActionListener(this);
		editCSSButton.setActionCommand("editCSS");
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.NONE;
		subgbc2.weightx = 0.0f;
		cssForm.add(editCSSButton, DialogUtil.px(subgbc2));

		Component glue6 = Box.createHorizontalGlue();
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.HORIZONTAL;
		subgbc2.weightx = 1.0f;
		cssForm.add(glue6, DialogUtil.px(subgbc2));

		removeCSSButton = new JButton(DialogUtil.buttonLabel(Msg.msg("CSE.remove")));
		removeCSSButton.addActionListener(this);
		removeCSSButton.setActionCommand("removeCSS");
		subgbc2.gridx++;
		subgbc2.fill = GridBagConstraints.NONE;
		subgbc2.weightx = 0.0f;
		cssForm.add(removeCSSButton, DialogUtil.px(subgbc2));

		return content;
	}

	/**
	 * When hidden, paint only fills the panel's bounds with the background color, drawing neither
	 * border nor children. The panel thus keeps its place in the layout, and the dialog does not
	 * change size when a set has no CSS list.
	 */
	private static final class CSSPanel extends JPanel {
		public CSSPanel() {
			super(new GridBagLayout());
		}

		public boolean isHidden() {
			return hidden;
		}

		public void setHidden(boolean hidden) {
			if (hidden != this.hidden) {
				this.hidden = hidden;
				repaint();
			}
		}

		@Override
		public void paint(Graphics g) {
			if (hidden) {
				g.setColor(getBackground());
				g.fillRect(0, 0, getWidth(), getHeight());
			} else {
				super.paint(g);
			}
		}

		private boolean hidden;
	}

	/**
	 * Refills both lower combos from the set chosen in the top combo and restores each combo's
	 * remembered index. setSelectedIndex makes a JComboBox fire its action event, so xsltChanged
	 * and cssChanged then run and set the buttons; that is why the CSS branch does not enable its
	 * buttons itself.
	 */
	public void stylesheetsChanged() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();

		if (stylesheets != null) {
			xsltCombo.setModel(new DefaultComboBoxModel(stylesheets.xslt));
			xsltCombo.setSelectedIndex(stylesheets.selectedXSLT);

			// A null css array means the set has no CSS list at all, as opposed to an empty one.
			// The combo and all four CSS buttons are then disabled and the panel is blanked.
			if (stylesheets.css == null) {
				cssCombo.setModel(new DefaultComboBoxModel());
				cssCombo.setEnabled(false);
				addCSSButton.setEnabled(false);
				createCSSButton.setEnabled(false);
				editCSSButton.setEnabled(false);
				removeCSSButton.setEnabled(false);
				cssForm.setHidden(true);
			} else {
				cssForm.setHidden(false);
				cssCombo.setEnabled(true);
				cssCombo.setModel(new DefaultComboBoxModel(stylesheets.css));
				cssCombo.setSelectedIndex(stylesheets.selectedCSS);
			}
		}
	}

	/**
	 * Saves the chosen index in the set, so switching to another set and back reselects the same
	 * stylesheet. Add then requires a userXSLTPropertyName, create also requires a customizable
	 * selection, and edit and remove follow the selected stylesheet's own flags.
	 */
	public void xsltChanged() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();

		if (stylesheets != null) {
			stylesheets.selectedXSLT = xsltCombo.getSelectedIndex();

			ConversionStylesheet selected =
				stylesheets.xslt[stylesheets.selectedXSLT];

			boolean hasUserProperty = (stylesheets.userXSLTPropertyName != null);

			addXSLTButton.setEnabled(hasUserProperty);
			createXSLTButton.setEnabled(hasUserProperty && selected.isCustomizable());
			editXSLTButton.setEnabled(selected.isEditable());
			removeXSLTButton.setEnabled(selected.isDiscardable());
		}
	}

	public void cssChanged() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();

		if (stylesheets != null) {
			stylesheets.selectedCSS = cssCombo.getSelectedIndex();

			ConversionStylesheet selected =
				stylesheets.css[stylesheets.selectedCSS];

			boolean hasUserProperty = (stylesheets.userCSSPropertyName != null);

			addCSSButton.setEnabled(hasUserProperty);
			createCSSButton.setEnabled(hasUserProperty && selected.isCustomizable());
			editCSSButton.setEnabled(selected.isEditable());
			removeCSSButton.setEnabled(selected.isDiscardable());
		}
	}

	/**
	 * A cancelled chooser returns null and nothing changes. This call differs from the one in
	 * addCSS only in its first argument.
	 */
	public void addXSLT() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		ConversionStylesheetChooser chooser = new ConversionStylesheetChooser(this);
		ConversionStylesheet newStylesheet = chooser.chooseStylesheet(false, false, null);
		if (newStylesheet == null) {
			return;
		}

		doAddXSLT(stylesheets, newStylesheet);
	}

	/**
	 * Rejects duplicates, then appends the new entry, sorts by the stylesheets' natural ordering
	 * and looks up where the entry landed. For example, with xslt [A, C] and a new B that sorts
	 * between them, the array becomes [A, B, C] and selectedXSLT becomes 1. A new combo model is
	 * built because the array itself has been replaced.
	 */
	private void doAddXSLT(ConversionStylesheets stylesheets,
			ConversionStylesheet newStylesheet) {
		if (contains(stylesheets.xslt, newStylesheet)) {
			return;
		}

		stylesheets.xslt =
			ArrayUtil.append(stylesheets.xslt, newStylesheet);
		Arrays.sort(stylesheets.xslt);
		stylesheets.selectedXSLT =
			ArrayUtil.find(stylesheets.xslt, newStylesheet);

		this.xsltCombo.setModel(new DefaultComboBoxModel(stylesheets.xslt));
		this.xsltCombo.setSelectedIndex(stylesheets.selectedXSLT);
	}

	/**
	 * Matches on exact systemId string equality only; labels are not compared. The error alert for
	 * the first match is shown here, so callers simply return when the result is true.
	 */
	private boolean contains(ConversionStylesheet[] toCheck,
			ConversionStylesheet stylesheet) {
		ConversionStylesheet duplicate = null;
		String systemId = stylesheet.systemId;

		for (ConversionStylesheet s : toCheck) {
			if (systemId.equals(s.systemId)) {
				duplicate = s;
				break;
			}
		}

		if (duplicate == null) {
			return false;
		}

		Alert.showError(
			this, 
			Msg.msg("CSE.stylesheetAlreadyAdded",
				duplicate.systemId, duplicate.label));
		return true;
	}

	/**
	 * Creates a customization of the selected XSLT stylesheet. Given the parent's systemId, the
	 * chooser returns the new stylesheet's label and location; the parent's customization template
	 * is written there, and the new entry is then added to the set.
	 */
	public void createXSLT() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		ConversionStylesheet parentStylesheet =
			(ConversionStylesheet) xsltCombo.getSelectedItem();
		if (parentStylesheet == null) {
			return;
		}

		ConversionStylesheetChooser chooser = new ConversionStylesheetChooser(this);
		ConversionStylesheet newStylesheet = 
			chooser.chooseStylesheet(false, true, parentStylesheet.systemId);
		if (newStylesheet == null) {
			return;
		}

		String template = parentStylesheet.getCustomizationTemplate();

		// Inserts a label processing instruction right after the first "?>". For example, a
		// template beginning with an XML declaration keeps that declaration, gains a newline and
		// "<?stylesheet-label My label?>", and the rest follows unchanged. A template with no "?>"
		// is saved without a label.
		int xmlDecl = template.indexOf("?>");
		if (xmlDecl >= 0) {
			StringBuilder buf = new StringBuilder();
			buf.append(template.substring(0, xmlDecl + 2));
			buf.append("\n<?stylesheet-label ");
			buf.append(newStylesheet.label);
			buf.append("?>");
			buf.append(template.substring(xmlDecl + 2));
			template = buf.toString();
		}

		// The file is written before the entry is added, so a failed save leaves the set's list
		// untouched.
		if (!saveNewCustomization(template, newStylesheet.systemId)) {
			return;
		}

		doAddXSLT(stylesheets, newStylesheet);
	}

	/**
	 * Writes the template, as UTF-8, to the file named by the new stylesheet's systemId. A null
	 * template, a malformed URL, or a URL that URLUtil.urlToFile maps to no file gives false
	 * silently. An IOException is reported in an error alert and also gives false.
	 */
	private boolean saveNewCustomization(String template, String newStylesheetId) {
		if (template == null) {
			return false;
		}

		File file = null;

		try {
			URL url = new URL(newStylesheetId);
			file = URLUtil.urlToFile(url);
		} catch (MalformedURLException e) {
		}

		if (file == null) {
			return false;
		}

		String errorReason = null;

		try {
			FileUtil.saveString(template, file, "UTF-8"); 
		} catch (IOException e) {
			errorReason = ThrowableUtil.reason(e);
		}

		if (errorReason != null) {
			Alert.showError(
				this, 
				Msg.msg("CSE.cannotSaveNewCustomization", file, errorReason));
			return false;
		}

		return true;
	}

	/**
	 * Opens the selected XSLT stylesheet in one of two editors. An external helper application is
	 * used if Shift is held, if the URL maps to no local file, or if loadStylesheetLabel returns
	 * null for the file. Otherwise the file opens in the Customizer. A malformed systemId makes
	 * the method return silently.
	 */
	public void editXSLT(int modifiers) {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		ConversionStylesheet selected =
			(ConversionStylesheet) xsltCombo.getSelectedItem();
		if (selected == null) {
			return;
		}

		URL url = null;

		try {
			url = new URL(selected.systemId);
		} catch (MalformedURLException e) {
		}

		if (url == null) {
			return;
		}

		File file = URLUtil.urlToFile(url);

		if ((modifiers & InputEvent.SHIFT_MASK) != 0 ||
				file == null ||
				ConversionStylesheetChooser.loadStylesheetLabel(file) == null) {
			invokeStylesheetEditor(url, this);
		} else {
			startCustomizer(stylesheets, file);
		}
	}

	/**
	 * The Customizer receives the set's parameter and attribute-set documentation with docBase. It
	 * then opens the file from a one-shot 250 ms Swing Timer, so opening runs later on the event
	 * thread, after the current action event has finished.
	 */
	private void startCustomizer(
			final ConversionStylesheets stylesheets, final File file) {
		final Customizer customizer = new Customizer(false);
		customizer.setParametersDocumentation(
			stylesheets.paramsDoc, stylesheets.docBase);
		customizer.setAttributeSetsDocumentation(
			stylesheets.attrSetsDoc, stylesheets.docBase);

		Timer timer = new Timer(
			250, 
			new ActionListener() {
				public void actionPerformed(ActionEvent ev) {
					customizer.open(file);
				}
			});
		timer.setRepeats(false);
		timer.start();
	}

	/**
	 * Looks up a helper command from the URL's extension and runs it with anchor as parent.
	 * Returns false when none is found, and both callers ignore the result.
	 */
	private static boolean invokeStylesheetEditor(URL url, Component anchor) {
		String command = 
			HelperApplications.findByURIExtension(
				url, 16, anchor);
		if (command == null) {
			return false;
		}

		return HelperApplications.doInvokeCommand(command, anchor);
	}

	/**
	 * Removes the selected entry after the user confirms, then always selects the first remaining
	 * one. For example, removing index 2 from [A, B, C] leaves [A, B] with A selected.
	 */
	public void removeXSLT() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		int index = xsltCombo.getSelectedIndex();
		if (index < 0) {
			return;
		}

		ConversionStylesheet stylesheet = stylesheets.xslt[index];

		if (!Alert.confirm(
			this, 
			Msg.msg("CSE.confirmRemove", stylesheet.label, stylesheet.systemId))) {
			return;
		}

		stylesheets.xslt = ArrayUtil.removeAt(stylesheets.xslt, index);
		stylesheets.selectedXSLT = 0;

		xsltCombo.setModel(new DefaultComboBoxModel(stylesheets.xslt));
		xsltCombo.setSelectedIndex(stylesheets.selectedXSLT);
	}

	public void addCSS() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		ConversionStylesheetChooser chooser = new ConversionStylesheetChooser(this);
		ConversionStylesheet newStylesheet = chooser.chooseStylesheet(true, false, null);
		if (newStylesheet == null) {
			return;
		}

		doAddCSS(stylesheets, newStylesheet);
	}

	/**
	 * The same steps as doAddXSLT on the CSS list. The result is false when a duplicate was
	 * rejected, and neither caller reads it.
	 */
	private boolean doAddCSS(ConversionStylesheets stylesheets,
			ConversionStylesheet newStylesheet) {
		if (contains(stylesheets.css, newStylesheet)) {
			return false;
		}

		stylesheets.css =
			ArrayUtil.append(stylesheets.css, newStylesheet);
		Arrays.sort(stylesheets.css);
		stylesheets.selectedCSS =
			ArrayUtil.find(stylesheets.css, newStylesheet);

		this.cssCombo.setModel(new DefaultComboBoxModel(stylesheets.css));
		this.cssCombo.setSelectedIndex(stylesheets.selectedCSS);
		return true;
	}

	/**
	 * Like createXSLT, except the parent's template is saved unchanged, with no label instruction
	 * inserted.
	 */
	public void createCSS() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		ConversionStylesheet parentStylesheet =
			(ConversionStylesheet) cssCombo.getSelectedItem();
		if (parentStylesheet == null) {
			return;
		}

		ConversionStylesheetChooser chooser = new ConversionStylesheetChooser(this);
		ConversionStylesheet newStylesheet = 
			chooser.chooseStylesheet(true, true, parentStylesheet.systemId);
		if (newStylesheet == null) {
			return;
		}

		if (!saveNewCustomization(parentStylesheet.getCustomizationTemplate(),
				newStylesheet.systemId)) {
			return;
		}

		doAddCSS(stylesheets, newStylesheet);
	}

	/**
	 * Always uses the external helper; unlike editXSLT there is no Customizer path and no modifier
	 * check.
	 */
	public void editCSS() {
		ConversionStylesheet selected =
			(ConversionStylesheet) cssCombo.getSelectedItem();
		if (selected == null) {
			return;
		}

		URL url = null;

		try {
			url = new URL(selected.systemId);
		} catch (MalformedURLException e) {
		}

		if (url == null) {
			return;
		}

		invokeStylesheetEditor(url, this);
	}

	public void removeCSS() {
		ConversionStylesheets stylesheets =
			(ConversionStylesheets) stylesheetsCombo.getSelectedItem();
		if (stylesheets == null) {
			return;
		}

		int index = cssCombo.getSelectedIndex();
		if (index < 0) {
			return;
		}

		ConversionStylesheet cssStylesheet = stylesheets.css[index];

		if (!Alert.confirm(
			this, 
			Msg.msg("CSE.confirmRemove", cssStylesheet.label, cssStylesheet.systemId))) {
			return;
		}

		stylesheets.css = ArrayUtil.removeAt(stylesheets.css, index);
		stylesheets.selectedCSS = 0;

		cssCombo.setModel(new DefaultComboBoxModel(stylesheets.css));
		cssCombo.setSelectedIndex(stylesheets.selectedCSS);
	}

	/**
	 * Both ok and cancel set the flag before hiding the dialog. Hiding a modal dialog is what
	 * returns control to editStylesheets, so the flag must already hold its value by then.
	 */
	@Override
    public void ok() {
		this.ok = true;
		setVisible(false);
		dispose();
	}

	@Override
    public void cancel() {
		this.ok = false;
		setVisible(false);
		dispose();
	}

	/**
	 * Shows the dialog with the set at selectedIndex chosen, blocks until ok or cancel hides it,
	 * and returns true only after ok. Setting the index fires stylesheetsChanged, which fills the
	 * lower combos before pack sizes the dialog to fit them. Call getSelectedStylesheetsIndex
	 * afterwards to learn which set was chosen last.
	 */
	public boolean editStylesheets(ConversionStylesheets[] stylesheetsList,
			int selectedIndex) {
		this.stylesheetsList = stylesheetsList;

		stylesheetsCombo.setModel(new DefaultComboBoxModel(stylesheetsList));
		stylesheetsCombo.setSelectedIndex(selectedIndex);

		getRootPane().setDefaultButton(dialogButtons[0]);
		pack();
		setLocationRelativeTo(dialogAnchor);
		stylesheetsCombo.requestFocus();
		setVisible(true);

		return ok;
	}

	public int getSelectedStylesheetsIndex() {
		return stylesheetsCombo.getSelectedIndex();
	}

	private JComboBox stylesheetsCombo;
	private JComboBox xsltCombo;
	private JButton addXSLTButton;
	private JButton createXSLTButton;
	private JButton editXSLTButton;
	private JButton removeXSLTButton;
	private CSSPanel cssForm;
	private JComboBox cssCombo;
	private JButton addCSSButton;
	private JButton createCSSButton;
	private JButton editCSSButton;
	private JButton removeCSSButton;
	private ConversionStylesheets[] stylesheetsList;
	/**
	 * Set by ok and cancel and returned by editStylesheets; false until one of them runs.
	 */
	private boolean ok;
}
