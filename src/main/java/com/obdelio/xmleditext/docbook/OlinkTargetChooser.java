/*
 * Dialog that edits the targetdoc and targetptr attributes of an olink element. chooseOlinkTarget
 * stores the element and view, fills both fields from the element's attributes and shows the
 * dialog; it returns whatever result ok or cancel set before hiding it. The targetdoc field
 * suggests documents that OlinkedDocuments lists for the element's source URL, cached until reset.
 * The targetptr field suggests IDs loaded from the document currently named in the targetdoc
 * field, reloaded when that text changes. The buttons carry the action commands setup,
 * chooseTargetdoc and chooseTargetptr, matching the public methods of those names.
 */
package com.obdelio.xmleditext.docbook;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.ProgressMonitor;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xmledit.cmd.attribute.IDChoicesFactory;
import com.obdelio.xmledit.cmd.attribute.SetAttribute;
import com.obdelio.xmledit.cmd.attribute.SetAttributeDialog;
import com.obdelio.xmledit.cmd.attribute.SlowChoicesBase;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class OlinkTargetChooser extends DialogBase
{
	private JTextField targetdocField;
	private AutoCompletion targetdocAutoCompletion;

	private JTextField targetptrField;
	private AutoCompletion targetptrAutoCompletion;

	/**
	 * Both set by chooseOlinkTarget and used by the button handlers and the choice classes, so
	 * they are valid only while the dialog is showing.
	 */
	private Element olink;
	private DocumentView docView;

	// .............................................................

	private String[] result;

	public OlinkTargetChooser(Component parent)
	{
		super(parent, Msg.msg("setOlinkTarget"), 91);
	}

	/**
	 * Lays out a two-column grid: row 0 holds the targetdoc label and setup button, rows 1 and 2
	 * the targetdoc field with its list button and hint, and row 3 the targetptr label. Rows 4 and
	 * 5 hold the targetptr field with its list button and hint. The fields take the horizontal
	 * stretch while the list buttons keep weight 0. The gbc object is reused, so every field
	 * change carries over to later rows unless it is reset.
	 */
	protected Component createForm()
	{
		JPanel form = new JPanel(new GridBagLayout());

		String setupLabel = Msg.msg("OTE.targetdoc");
		JLabel label =
			new JLabel(DialogUtil.buttonLabel(setupLabel));
		DialogUtil.setDisplayedMnemonic(label, setupLabel);

		setupLabel = Msg.msg("OTE.setup");
		JButton setupButton =
			new JButton(DialogUtil.buttonLabel(setupLabel));
		DialogUtil.setMnemonic(setupButton, setupLabel);
		setupButton.addActionListener(this);
		setupButton.setActionCommand("setup");

		Box hbox = Box.createHorizontalBox();
		hbox.add(label);
		hbox.add(Box.createHorizontalGlue());
		hbox.add(setupButton);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets.top = 5;
		gbc.insets.left = 5;
		gbc.insets.right = 5;
		gbc.anchor = GridBagConstraints.WEST;

		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridwidth = 2;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		form.add(hbox, DialogUtil.px(gbc));

		targetdocField = new JTextField(30);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.insets.top = 2;
		gbc.insets.right = 0;
		form.add(targetdocField, DialogUtil.px(gbc));
		label.setLabelFor(targetdocField);

		// .........................................................

		IconResource listIcon = new IconResource(OlinkTargetChooser.class, "listbox.png");

		JButton button = new JButton(listIcon);
		button.setDisabledIcon(listIcon);
		DialogUtil.setIconic(button);
		String listLabel = Msg.msg("OTE.chooseFromList");
		button.setToolTipText(listLabel);
		button.addActionListener(this);
		button.setActionCommand("chooseTargetdoc");

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets.left = 2;
		gbc.insets.right = 5;
		form.add(button, DialogUtil.px(gbc));

		// .........................................................

		HintLabel hintLabel = new HintLabel(
			Msg.msg("OTE.attributeHint", "targetdoc"));

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.insets.top = 1;
		gbc.insets.left = 5;
		form.add(hintLabel, DialogUtil.px(gbc));

		targetdocAutoCompletion = new AutoCompletion(targetdocField);
		targetdocAutoCompletion.setVisibleSuggestionCount(10);
		targetdocAutoCompletion.setAppendOnAccept(true);
		targetdocAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);
		// The field's choices always prefer minimal lists, while chooseTargetdoc follows the
		// global preference.
		targetdocAutoCompletion.setChoices(new TargetdocChoices(true));

		// .........................................................

		setupLabel = Msg.msg("OTE.targetptr");
		label = new JLabel(DialogUtil.buttonLabel(setupLabel));
		DialogUtil.setDisplayedMnemonic(label, setupLabel);
		gbc.gridy++;
		gbc.insets.top = 15;
		form.add(label, DialogUtil.px(gbc));

		// targetptr uses a ProgressTextField, in line with its choices being loaded through a
		// ProgressMonitor.
		targetptrField = new AutoCompletion.ProgressTextField(30);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.insets.right = 0;
		gbc.insets.top = 2;
		form.add(targetptrField, DialogUtil.px(gbc));
		label.setLabelFor(targetptrField);

		// .........................................................

		button = new JButton(listIcon);
		button.setDisabledIcon(listIcon);
		DialogUtil.setIconic(button);
		button.setToolTipText(listLabel);
		button.addActionListener(this);
		button.setActionCommand("chooseTargetptr");

		gbc.gridx++;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.insets.left = 2;
		gbc.insets.right = 5;
		form.add(button, DialogUtil.px(gbc));

		// .........................................................

		hintLabel = new HintLabel(
			Msg.msg("OTE.attributeHint", "targetptr"));

		gbc.gridx = 0;
		gbc.gridy++;
		gbc.gridwidth = 2;
		gbc.insets.top = 1;
		gbc.insets.left = 5;
		// A bottom inset is set only on the last row.
		gbc.insets.bottom = 5;
		form.add(hintLabel, DialogUtil.px(gbc));

		targetptrAutoCompletion = new AutoCompletion(targetptrField);
		targetptrAutoCompletion.setVisibleSuggestionCount(10);
		targetptrAutoCompletion.setAppendOnAccept(true);
		targetptrAutoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);
		targetptrAutoCompletion.setChoices(new TargetptrChoices(true));

		return form;
	}

	/**
	 * Runs the OlinkedDocuments command against the current view. Unless it returns
	 * EXECUTION_FAILED, the cached targetdoc list is reset so the next suggestions reflect the new
	 * set of documents.
	 */
	public void setup()
	{
		OlinkedDocuments cmd = new OlinkedDocuments();
		if (cmd.prepareCommand(docView, null, -1, -1)) {
			if (cmd.executeCommand(docView, null, -1, -1) !=
			    OlinkedDocuments.EXECUTION_FAILED) {
				TargetdocChoices choices = (TargetdocChoices)
					targetdocAutoCompletion.getChoices();
				choices.reset();
			}
		}
	}

	public void chooseTargetdoc()
	{
		// Builds fresh choices for the popup list, with the field's trimmed text as the starting
		// value; a null answer means the user cancelled, and the field is left unchanged.
		AutoCompletion.Choices choices = new TargetdocChoices(
			AutoCompletion.getPreferMinimalChoices());

		SetAttributeDialog dialog = new SetAttributeDialog(this,
			olink, OlinkedDocuments.TARGETDOC_ATTR, choices, false, false);

		String text = targetdocField.getText().trim();

		String value = dialog.editAttributeValue(text);
		if (value == null) {
			// Cancel.
			return;
		}

		targetdocAutoCompletion.setEntry(value);
	}

	public void chooseTargetptr()
	{
		// getTargetdoc is overridden so IDs are looked up in the document typed in the field, not
		// the one the olink currently names.
		OlinkedDocuments.TargetptrChoicesFactory factory =
			new OlinkedDocuments.TargetptrChoicesFactory(){
			protected String getTargetdoc(Element olink)
			{
				return targetdocField.getText();
			}
		};

		AutoCompletion.Choices choices = factory.createChoices(olink,
			OlinkedDocuments.TARGETPTR_ATTR, AutoCompletion.getPreferMinimalChoices());

		String text = targetptrField.getText().trim();
		String value;

		// When the factory yields no choices, the value is asked for through
		// SetAttribute.fallbackSet instead of a list dialog.
		if (choices == null) {
			value = SetAttribute.fallbackSet(
				olink, OlinkedDocuments.TARGETPTR_ATTR, text, this);
		} else {
			SetAttributeDialog dialog = new SetAttributeDialog(this,
				olink, OlinkedDocuments.TARGETPTR_ATTR,
				choices, factory);

			value = dialog.editAttributeValue(text);
		}

		if (value == null) {
			// Cancel.
			return;
		}

		targetptrAutoCompletion.setEntry(value);
	}

	/**
	 * Validates before closing: targetdoc must be non-empty and resolvable by targetdocToURL, and
	 * targetptr must be empty (stored as null) or an XML name. Any failure marks the field and
	 * keeps the dialog open.
	 */
	public void ok()
	{
		String targetdoc = targetdocField.getText().trim();
		if (targetdoc.length() == 0) {
			DialogUtil.badField(targetdocField);
			return;
		}

		URL targetdocURL = OlinkedDocuments.targetdocToURL(targetdoc);
		if (targetdocURL == null) {
			Alert.showError(this,
				Msg.msg("OTE.unknownDoc", targetdoc));
			DialogUtil.badField(targetdocField);
			return;
		}

		String targetptr = targetptrField.getText().trim();
		if (targetptr.length() == 0) {
			targetptr = null;
		} else if (!XMLText.isName(targetptr)) {
			Alert.showError(this,
				Msg.msg("OTE.notAnID", targetptr));
			DialogUtil.badField(targetptrField);
			return;
		}

		// With olink targetdoc="guide" and targetptr="intro", the fields "guide" and "intro" give
		// null, while "guide" and "setup" give {"guide","setup"}.
		if (targetdoc.equals(olink.getAttribute(
		        OlinkedDocuments.TARGETDOC_ATTR)) &&
		    ObjectUtil.equals(targetptr, olink.getAttribute(
		        OlinkedDocuments.TARGETPTR_ATTR))) {
			// Nothing changed.
			result = null;
		} else {
			result = new String [] {targetdoc, targetptr};
		}

		setVisible(false);
		dispose();
	}

	public void cancel()
	{
		this.result = null;

		setVisible(false);
		dispose();
	}

	/**
	 * Returns null if the dialog was cancelled or nothing was changed.
	 * Otherwise the returned vector is as follows:
	 *
	 * <ul>
	 * <li>vector[0]: never null; the targetdoc.
	 * <li>vector[1]: may be null; ID. null when ID is empty.
	 * </ul>
	 */
	public String[] chooseOlinkTarget(Element olink, DocumentView docView)
	{
		this.olink = olink;
		this.docView = docView;

		// Reset so the list is rebuilt for this olink's document instead of one cached from an
		// earlier call.
		TargetdocChoices choices = (TargetdocChoices)
			targetdocAutoCompletion.getChoices();
		choices.reset();

		String targetdoc = olink.getAttribute(
			OlinkedDocuments.TARGETDOC_ATTR);
		targetdocAutoCompletion.setEntry(
			targetdoc == null ? "" : targetdoc);

		String targetptr = olink.getAttribute(
			OlinkedDocuments.TARGETPTR_ATTR);
		targetptrAutoCompletion.setEntry(
			targetptr == null ? "" : targetptr);

		// ... .........................................................

		getRootPane().setDefaultButton(dialogButtons[0]);

		pack();
		setLocationRelativeTo(dialogAnchor);

		targetdocField.requestFocus();

		// Cleared before showing so a previous run's value does not carry over.
		result = null;
		setVisible(true);

		return result;
	}

	// ........................................................................

	private final class TargetdocChoices extends AutoCompletion.ChoicesBase
	{
		/**
		 * Chooses minimalChoiceList over simpleChoiceList; choiceListDependsOnPrefix reports the
		 * same flag.
		 */
		public final boolean preferMinimalChoices;

		public TargetdocChoices(boolean preferMinimalChoices)
		{
			super(null);
			this.preferMinimalChoices = preferMinimalChoices;
		}

		public void getChoices(String prefix, AutoCompletion.ChoiceList result)
		{
			Object[] choices = getAll();
			if (preferMinimalChoices) {
				AutoCompletion.minimalChoiceList(choices, prefix, result);
			} else {
				AutoCompletion.simpleChoiceList(choices, prefix, result);
			}
		}

		public boolean choiceListDependsOnPrefix()
		{
			return preferMinimalChoices;
		}

		// ..........................................................

		public Object[] getAll()
		{
			// list stays null until first use and after reset. A missing document or source URL
			// caches NO_LIST_ITEMS, so the lookup is not repeated on each keystroke.
			if (list == null) {
				SetAttribute.ListItem[] items = null;

				Document doc = olink.getDocument();
				if (doc != null) {
					URL docURL = doc.getSourceURL();
					if (docURL != null) {
						items = OlinkedDocuments.
							getOtherTargetdocItems(docURL);
					}
				}

				if (items == null) {
					items = SetAttribute.NO_LIST_ITEMS;
				}
				list = items;
			}

			return list;
		}

		public void reset()
		{
			list = null;
		}
	}

	// ........................................................................

	private final class TargetptrChoices extends SlowChoicesBase
	{
		/**
		 * The trimmed targetdoc text for which items were last loaded.
		 */
		private String targetdoc;

		public TargetptrChoices(boolean preferMinimalChoices)
		{
			super(preferMinimalChoices);
		}

		public void getChoices(
			String prefix, AutoCompletion.ChoiceList result, ProgressMonitor pm)
		{
			String text = targetdocField.getText().trim();
			// Comparing trimmed text means "guide " and "guide" share one load, while changing to
			// "ref" discards the items.
			if (!text.equals(targetdoc)) {
				targetdoc = text;
				items = null; // reload
			}

			super.getChoices(prefix, result, pm);
		}

		/**
		 * An empty or unresolvable targetdoc yields NO_LIST_ITEMS; otherwise the IDs come from
		 * IDChoicesFactory.loadItems, reporting progress through pm.
		 */
		protected SetAttribute.ListItem[] doLoadItems(ProgressMonitor pm)
		{
			SetAttribute.ListItem[] items = null;
			if (targetdoc.length() > 0) {
				URL targetdocURL =
					OlinkedDocuments.targetdocToURL(targetdoc);
				if (targetdocURL != null) {
					items = IDChoicesFactory.loadItems(targetdocURL, false, pm);
				}
			}

			if (items == null) {
				items = SetAttribute.NO_LIST_ITEMS;
			}

			return items;
		}
	}
}
