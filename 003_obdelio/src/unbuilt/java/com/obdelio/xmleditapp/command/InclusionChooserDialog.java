package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.guiutil.AWTUtil;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog wrapping an InclusionChooser. Implements
 * InclusionChooserListener.
 *
 * @see InclusionChooser
 */
public class InclusionChooserDialog extends JDialog implements
	ActionListener, InclusionChooserListener
{
	/**
	 * Used only to position the dialog on each opening.
	 */
	private Component dialogAnchor;

	private InclusionChooser inclusionChooser;
	private InclusionChoice result = null;

	/**
	 * Constructs a dialog.
	 *
	 * @param panel Component to which this dialog is to be relative.
	 * Cannot be null.
	 * @param title Dialog title.
	 */
	public InclusionChooserDialog(Component panel, String title)
	{
		this(panel, title, new InclusionChooser());
	}

	/**
	 * Constructs a dialog.
	 *
	 * @param panel Component to which this dialog is to be relative.
	 * Cannot be null.
	 * @param title Dialog title.
	 * @param inclusionChooser InclusionChooser to be included in the
	 * dialog.
	 */
	public InclusionChooserDialog(Component panel, String title,
		InclusionChooser inclusionChooser)
	{
		// Modal, so setVisible(true) in chooseInclusion blocks until done is called.
		super(AWTUtil.getFrame(panel), title, true);
		this.dialogAnchor = AWTUtil.getDialogAnchor(panel);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent ev) {
				// Closing the window is treated as Cancel.
				done(null);
			}
		});

		this.inclusionChooser = inclusionChooser;

		// A border set by the caller is kept.
		if (inclusionChooser.getBorder() == null)
		{
			inclusionChooser.setBorder(new EmptyBorder(3, 3, 3, 3));
		}

		// Never removed here; a caller reusing the chooser must remove this listener.
		inclusionChooser.addInclusionChooserListener(this);

		setContentPane(inclusionChooser);

		// Esc triggers actionPerformed, which cancels.
		inclusionChooser.registerKeyboardAction(this, "cancel",
			KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
			JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		pack();
		setResizable(true);
	}

	// InclusionChooserListener interface.
	//------------------------------------

	public void inclusionSelected(InclusionChooserEvent ev)
	{
		done(ev.choice);
	}

	// ActionListener interface.
	//--------------------------

	public void actionPerformed(ActionEvent ev)
	{
		// Cancel button or Esc.
		done(null);
	}

	// -----------------------------------------------------------------------

	final void done(InclusionChoice result)
	{
		// Set before hiding, so chooseInclusion returns it once the modal call unblocks.
		this.result = result;

		setVisible(false);
		dispose();
	}

	/**
	 * Opens this dialog for choosing an inclusion.
	 *
	 * @param includingDocURL URL of including document. Used in order
	 * to make relative URLs when necessary.
	 * @return The choosen inclusion. Null if user clicked the Cancel
	 * button.
	 */
	public InclusionChoice chooseInclusion(URL includingDocURL)
	{
		// Refilled on every opening so relative URLs follow the current including document.
		inclusionChooser.fillForm(includingDocURL);

		getRootPane().setDefaultButton(inclusionChooser.getOKButton());

		pack();
		setLocationRelativeTo(dialogAnchor);

		inclusionChooser.getTextField().requestFocus();

		// Blocks until a selection, Cancel, Esc or window close.
		setVisible(true);

		return result;
	}
}
