/*
 * Dialog that shows one PreProcessOptionsPane per preprocessing entry in a CardLayout stack and
 * switches between them with a combo box of labels. Each card is named by its label. edit rebuilds
 * the panes and the combo from the caller's arrays, shows the dialog, and then returns whatever ok
 * or cancel left in result. ok keeps the dialog open on the first pane whose input is invalid.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.StringList;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class PreprocessingOptionsEditor extends DialogBase
{
	public PreprocessingOptionsEditor(Component dialogAnchor,
		String dialogTitle)
	{
		super(dialogAnchor, dialogTitle, 91);
	}

	private JComboBox combo;
	private CardLayout stackLayout;
	private JPanel stack;
	private String[] labelList;
	private PreProcessOptions[] optionsList;
	/**
	 * Null unless ok collected valid options that differ from the ones passed in.
	 */
	private PreProcessOptions[] result;

	protected Component createForm()
	{
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gb = new GridBagConstraints();
		gb.anchor = GridBagConstraints.CENTER;

		combo = new JComboBox();
		combo.setEditable(false);
		combo.setMaximumRowCount(12);
		combo.setActionCommand("showOptions");
		combo.addActionListener(this);

		gb.gridx = 0;
		gb.gridy = 0;
		gb.insets.top = 5;
		gb.insets.left = 5;
		gb.insets.right = 5;
		panel.add(combo, DialogUtil.px(gb));

		stackLayout = new CardLayout(0, 0);
		stack = new JPanel(stackLayout);

		gb.gridy += 1;
		gb.fill = GridBagConstraints.BOTH;
		gb.weightx = 1f;
		gb.weighty = 1f;
		gb.insets.top = 15;
		gb.insets.bottom = 0;
		gb.insets.left = 0;
		gb.insets.right = 0;
		panel.add(stack, DialogUtil.px(gb));

		return panel;
	}

	/**
	 * Cards are registered under their labels, so showing the selected label brings up the
	 * matching pane.
	 */
	public void showOptions()
	{
		String label = getSelectedLabel();
		if (label != null) {
			stackLayout.show(stack, label);
		}
	}

	public void ok()
	{
		// Pane i corresponds to optionsList[i] because edit adds the panes in array order.
		int n = optionsList.length;
		result = new PreProcessOptions[n];

		for (int i = 0; i < n; ++i) {
			PreProcessOptionsPane pane =
				(PreProcessOptionsPane)stack.getComponent(i);

			PreProcessOptions options = pane.getOptions();
			// A null from a pane marks invalid input. The method selects that pane and returns
			// without closing the dialog.
			if (options == null) {
				combo.setSelectedIndex(i);
				stackLayout.show(stack, labelList[i]);
				return;
			}

			result[i] = options;
		}

		boolean changed = false;

		for (int i = 0; i < n; ++i) {
			if (!result[i].equals(optionsList[i])) {
				changed = true;
				break;
			}
		}

		// Nothing changed is reported the same way as Cancel, as null.
		if (!changed) {
			result = null;
		}

		setVisible(false);
		dispose();
	}

	public void cancel()
	{
		result = null;

		setVisible(false);
		dispose();
	}

	// If the user presses the OK button and at least one of the options has
	// changed: returns the list of options in the order in which they were
	// specified.
	//
	// Otherwise (Cancel button or nothing changed): returns null.
	public PreProcessOptions[] edit(PreProcessOptions[] optionsList,
		int[] lockMasks, String[] labelList, String selectedLabel)
	{
		this.optionsList = optionsList;
		this.labelList = labelList;

		// Removes the panes from any earlier call before adding the new ones.
		stack.removeAll();

		for (int i = 0; i < optionsList.length; ++i) {
			PreProcessOptionsPane pane = new PreProcessOptionsPane();

			stack.add(pane, labelList[i]);

			pane.setOptions(optionsList[i], lockMasks[i]);
		}

		combo.setModel(new DefaultComboBoxModel(labelList));

		int selectedIndex = -1;
		if (selectedLabel != null) {
			selectedIndex = StringList.indexOf(labelList, selectedLabel);
		}

		// An unknown or null remembered label falls back to the first entry.
		if (selectedIndex < 0) {
			selectedIndex = 0;
			selectedLabel = labelList[0]; // may be null
		}

		combo.setSelectedIndex(selectedIndex);
		stackLayout.show(stack, selectedLabel);

		getRootPane().setDefaultButton(dialogButtons[0]); // default=OK
		pack();
		setLocationRelativeTo(dialogAnchor);
		combo.requestFocus();

		// Reset before showing the dialog so a result from an earlier call is not returned.
		result = null;
		setVisible(true);
		return result;
	}

	// May return null!
	public String getSelectedLabel()
	{
		return (String)combo.getSelectedItem();
	}
}
