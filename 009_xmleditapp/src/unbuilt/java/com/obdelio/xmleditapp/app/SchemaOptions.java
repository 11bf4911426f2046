/*
 * Builds an options tab with a titled frame holding a cache checkbox and a clear button. fillTab
 * loads the checkbox from useDocTypeCache (default true), validateTab writes it back and never
 * rejects input, and applyTab hands over to the XML loader's applySchemaPreferences. The clear
 * button is enabled only while the checkbox is selected.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.util.Preferences;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class SchemaOptions extends OptionsTab
{
	private JCheckBox useDocTypeCache;
	private JButton clearDocTypeCache;

	// ---

	public SchemaOptions(OptionsDialog dialog) {
		super(dialog, new GridBagLayout());
		GridBagConstraints cnst = new GridBagConstraints();
		// ---
		cnst.insets.top = 5;
		cnst.insets.bottom = 5;
		cnst.insets.left = 5;
		cnst.insets.right = 5;
		cnst.anchor = GridBagConstraints.WEST;

		JPanel docTypeCacheBox = new JPanel(new GridBagLayout());
		docTypeCacheBox.setBorder(new TitledBorder(new EtchedBorder(),
			Msg.msg("opt.schemaCache")));
		cnst.gridx = 0;
		cnst.gridy = 0;
		cnst.fill = GridBagConstraints.HORIZONTAL;
		cnst.weightx = 1;
		add(docTypeCacheBox, cnst);

		// ---

		GridBagConstraints subCnst = new GridBagConstraints();
		// ---
		subCnst.insets.top = 5;
		subCnst.insets.bottom = 5;
		subCnst.insets.left = 5;
		subCnst.insets.right = 5;
		subCnst.anchor = GridBagConstraints.WEST;
		subCnst.fill = GridBagConstraints.NONE;
		subCnst.weightx = 1;

		useDocTypeCache = new JCheckBox(Msg.msg("opt.useDocTypeCache"));
		subCnst.gridx = 0;
		subCnst.gridy = 0;
		docTypeCacheBox.add(useDocTypeCache, subCnst);
		useDocTypeCache.setActionCommand("toggleUseDocTypeCache");
		useDocTypeCache.addActionListener(this);

		clearDocTypeCache = new JButton(Msg.msg("opt.clearDocTypeCache"));
		subCnst.gridy += 1;
		docTypeCacheBox.add(clearDocTypeCache, subCnst);
		clearDocTypeCache.setActionCommand("clearDocTypeCache");
		clearDocTypeCache.addActionListener(this);
	}

	/**
	 * Routes the checkbox and button commands; anything else goes to OptionsTab.
	 */
	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();
		if (command.equals("toggleUseDocTypeCache"))
			toggleUseDocTypeCache();
		else if (command.equals("clearDocTypeCache"))
			clearDocTypeCache();
		else
			super.actionPerformed(ev);
	}

	// ---

	private void toggleUseDocTypeCache() {
		boolean on = useDocTypeCache.isSelected();
		clearDocTypeCache.setEnabled(on);
	}

	/**
	 * Clears the loader's cache at once rather than on apply; the status message appears only when
	 * clearDocumentTypeCache returns true.
	 */
	private void clearDocTypeCache() {
		App app = getApp();
		if (app.getXMLLoader().clearDocumentTypeCache()) {
			app.showStatus(Msg.msg("opt.docTypeCacheCleared"));
		}
	}

	// ---

	public void fillTab(Preferences prefs) {
		useDocTypeCache.setSelected(prefs.getBoolean("useDocTypeCache", true));
		// Called directly because setSelected fires no ActionEvent, so the button would otherwise
		// keep its old enabled state.
		toggleUseDocTypeCache();
	}

	public boolean validateTab(Preferences prefs) {
		prefs.putBoolean("useDocTypeCache", useDocTypeCache.isSelected());
		return true;
	}

	public void applyTab(Preferences prefs) {
		getApp().getXMLLoader().applySchemaPreferences();
	}
}
