package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.awtutil.ImageResource;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;

/**
 * Simple JList-based modal dialog asking to select one of a given set of items
 * and returning the selected item (or null if the dialog is cancelled).
 */
public class SelectItemDialog extends JDialog
	implements ActionListener, MouseListener
{
	/// Constructor.

	/**
	 * Convenience. Same as
	 * <code>this(owner, title, 15, 20, null)</code>.
	 */

	public SelectItemDialog(Frame owner, String title) {
		// Defaults: 15 visible rows and a 20-character prototype cell.
		this(owner, title, 15, 20, null);
	}

	/**
	 * Convenience. Same as
	 * <code>this(owner, title, visibleRowCount, prototypeCellValueLength, null)</code>.
	 */

	public SelectItemDialog(Frame owner, String title, int visibleRowCount,
		int prototypeCellValueLength)
	{
		this(owner, title, visibleRowCount, prototypeCellValueLength, null);
	}

	/**
	 * Creates a modal SelectItemDialog with a given title.
	 *
	 * @param owner Dialog's owner. May be null.
	 * @param title Dialog's title.
	 * @param visibleRowCount Height of the list.
	 * @param prototypeCellValueLength Number of 'x' characters to put in
	 * {@code JList.prototypeCellValue}.
	 * @param itemIcon Varying image if items being selected convey varying
	 * information. Otherwise null.
	 */

	public SelectItemDialog(Frame owner, String title, int visibleRowCount,
		int prototypeCellValueLength, Icon itemIcon)
	{
		super(owner, title, true);
		// Kept so selectItem can center the dialog on its owner.
		this.owner = owner;

		initialize(title, visibleRowCount, prototypeCellValueLength, itemIcon);
	}

	/**
	 * Creates a modal SelectItemDialog with a given title.
	 *
	 * @param owner Dialog's owner. May be null.
	 * @param title Dialog's title.
	 * @param visibleRowCount Height of the list.
	 * @param prototypeCellValueLength Number of 'x' characters to put in
	 * {@code JList.prototypeCellValue}.
	 * @param itemIcon Varying image if items being selected convey varying
	 * information. Otherwise null.
	 */

	public SelectItemDialog(Dialog owner, String title, int visibleRowCount,
		int prototypeCellValueLength, Icon itemIcon)
	{
		super(owner, title, true);
		this.owner = owner;

		initialize(title, visibleRowCount, prototypeCellValueLength, itemIcon);
	}

	private void initialize(String title, int visibleRowCount,
		int prototypeCellValueLength, Icon itemIcon)
	{
		// Closing from the window frame counts as cancel, so selectItem returns null.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				cancel();
			}
		});

		JPanel contentPane = (JPanel)getContentPane();
		contentPane.setLayout(new GridBagLayout());
		// Escape anywhere in the dialog sends "cancel".
		contentPane.registerKeyboardAction(this, "cancel",
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.insets.right = 0;
		constraints.gridx = 0;
		constraints.gridy = 0;

		// Icon.

		JLabel icon = new JLabel(itemIcon != null ?
			itemIcon : itemSelectorIcon
		);
		constraints.anchor = GridBagConstraints.NORTH;		
		contentPane.add(icon, constraints);
		++constraints.gridx;

		// JList.
		
		list = new JList<Object>();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// The prototype sets the list's cell width: a length of 20 gives twenty 'x'; zero or a
		// negative length gives an empty string.
		StringBuffer sb = new StringBuffer();
		while (prototypeCellValueLength > 0) {
			sb.append('x');
			--prototypeCellValueLength;
		}
		list.setPrototypeCellValue(sb.toString());
		list.setVisibleRowCount(visibleRowCount);
		list.addMouseListener(this);
		// Enter in the focused list sends "ok".
		list.registerKeyboardAction(this, "ok",
			KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
			JComponent.WHEN_FOCUSED);

		JScrollPane scrollPane = new JScrollPane(list);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.insets.right = 5;
		contentPane.add(scrollPane, constraints);
		++constraints.gridy;

		// Second row: back to column 0, spanning both columns so Cancel is centered under the icon
		// and the list.
		constraints.gridx = 0;

		// Cancel button.

		String name = "cancel";
		String s = com.obdelio.xmledit.dialog.Msg.msg("cancel");
		JButton button = new JButton(
			DialogUtil.buttonLabel(s)
		);
		DialogUtil.setMnemonic(button, s);
		button.setActionCommand(name);
		button.addActionListener(this);

		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets.bottom = 5;

		contentPane.add(button, constraints);

		// Done.

		pack();
		setResizable(true);
	}

	/// Public methods.

	/**
	 * JList contained in this dialog. Use it for fine grain customizations of
	 * this dialog.
	 */

	public JList getList() {
		return list;
	}

	/**
	 * Registered as ActionListener by the constructor.
	 */

	public void actionPerformed(ActionEvent ev) {
		String command = ev.getActionCommand();

		if ("ok".equals(command)) {
			Object value = list.getSelectedValue();
			// With nothing selected, Enter does nothing and the dialog stays open.
			if (value != null) {
				ok(value);
			}
		} else if ("cancel".equals(command)) {
			cancel();
		}
	}

	private void ok(Object value) {
		result = value;
		// Hiding the dialog ends the modal setVisible(true) call in selectItem, which then returns
		// result.
		setVisible(false);
		dispose();
	}

	final void cancel() {
		result = null;
		setVisible(false);
		dispose();
	}

	/**
	 * Selects the clicked item and closes the dialog.
	 */

	public void mouseClicked(MouseEvent ev) {
		// A single click on a row closes the dialog. locationToIndex gives the nearest row, so
		// the row's bounds are checked to ignore clicks below the last row.
		if (ev.getClickCount() == 1) {
			int index = list.locationToIndex(ev.getPoint());
			if (index >= 0 &&
				list.getCellBounds(index, index).contains(ev.getPoint())) {
				ok(list.getModel().getElementAt(index));
			}
		}
	}

	public void mousePressed(MouseEvent ev) {}
	public void mouseReleased(MouseEvent ev) {}
	public void mouseEntered(MouseEvent ev) {}
	public void mouseExited(MouseEvent ev) {}

	/** 
	 * Asks the user to select one of a given set of items.
	 * Blocks until the user closes the dialog box.
	 *
	 * @return Selected item. Null if the dialog was cancelled.
	 */

	public Object selectItem(Object[] items) {
		// Replaces any earlier data, so one dialog can be reused for several calls.
		list.setListData(items);
		list.ensureIndexIsVisible(0);

		pack();
		setLocationRelativeTo(owner); // center

		list.requestFocus();

		// Reset so an earlier call's result is never returned.
		result = null;
		setVisible(true);

		return result;
	}

	/// Fields.

	private Window owner;
	private JList list;
	private Object result = null;

	/// Class fields.
	
	private static ImageIcon itemSelectorIcon = new ImageIcon(
		ImageResource.get(SelectItemDialog.class, "item.gif")
	);
}
