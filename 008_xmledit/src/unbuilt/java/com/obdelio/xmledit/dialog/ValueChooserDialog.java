/*
 * Modal dialog that asks for one string value, with a text field, a browse button that can fill
 * the field, and OK, Cancel and optionally Help buttons. Construction builds the layout once
 * through initialize. Each getValue call then sets the title, prompt and default, shows the dialog
 * and blocks until ok or cancel hides and disposes it. The result field carries the answer across
 * that blocking call: a trimmed string after OK, or null after Cancel, Escape or closing the
 * window. The baseURL and allowEmptyString fields hold per-call settings that browse and ok read
 * later.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.guiutil.BrowseButton;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * A modal dialog to specify or choose a value.
 */
public class ValueChooserDialog extends JDialog implements ActionListener
{
    /**
     * Kept so getValue can centre the dialog on the window that opened it.
     */
    private Window owner;
    private JLabel promptLabel;
    private JTextField valueField;
    private BrowseButton browseButton;
    private JButton okButton;
    private URL baseURL;
    private boolean allowEmptyString;

    /**
     * Written by ok and cancel while the dialog is shown, and returned by getValue once
     * setVisible(true) returns.
     */
    private String result = null;

    public ValueChooserDialog(Frame owner)
    {
	this(owner, false);
    }

    public ValueChooserDialog(Frame owner, boolean withHelp)
    {
	super(owner, "", true);
	initialize(owner, withHelp);
    }

    public ValueChooserDialog(Dialog owner)
    {
	this(owner, false);
    }

    public ValueChooserDialog(Dialog owner, boolean withHelp)
    {
	super(owner, "", true);
	initialize(owner, withHelp);
    }

    private void initialize(Window owner, boolean withHelp)
    {
	this.owner = owner;

	// Closing the window goes through cancel, so a closed dialog yields null just like the Cancel
	// button.
	addWindowListener( new WindowAdapter()
	    {
		public void windowClosing(WindowEvent e)
		{
		    cancel();
		}
	    } );

	JPanel contentPane = (JPanel) getContentPane();
	contentPane.setLayout(new GridBagLayout());
	// Escape reaches actionPerformed with the command "cancel", sharing the Cancel button's path
	// while focus is anywhere inside the dialog.
	contentPane.registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke((char) 0x1B, 0), 
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	// One constraints object is reused for every component, so each block changes only what
	// differs from the previous component. Values such as gridwidth 1 and the left and right
	// insets carry into later rows.
	GridBagConstraints gbh = new GridBagConstraints();
	gbh.anchor = GridBagConstraints.WEST;

	// Row #0: prompt label.

	promptLabel = new JLabel("???");

	{
	    gbh.gridx = 0; 
	    gbh.gridy = 0; 
	    gbh.gridwidth = 2;	
	    gbh.insets.top = 5;
	    gbh.insets.left = 5;
	    contentPane.add(promptLabel, gbh);
	}

	// Row #1: editable text field followed by browse button.

	valueField = new JTextField(60);

	{
	    // The field row spans column 0 only and takes all extra width through weightx 1.0, which
	    // leaves the browse button at its natural size in column 1.
	    gbh.gridy++;
	    gbh.gridwidth = 1;
	    gbh.fill = GridBagConstraints.HORIZONTAL;
	    gbh.weightx = 1.0;
	    gbh.insets.top = 1;
	    contentPane.add(valueField, gbh);
	}	

	browseButton = new BrowseButton();
	browseButton.setActionCommand("browse");
	browseButton.addActionListener(this);

	{
	    gbh.gridx++;
	    gbh.fill = GridBagConstraints.NONE;
	    gbh.weightx = 0.0;
	    gbh.insets.left = 1;
	    gbh.insets.right = 5;
	    contentPane.add(browseButton, gbh);
	}	

	// Row #2: OK, Help and Cancel buttons.

	JPanel buttonPanel = 
	    new JPanel(new GridLayout(1, withHelp ? 3 : 2, 10, 0));

	{
	    gbh.gridy++;
	    gbh.gridx = 0;
	    gbh.insets.top = 20;
	    gbh.insets.bottom = 5;
	    gbh.anchor = GridBagConstraints.CENTER;
	    contentPane.add(buttonPanel, gbh);
	}

	String msg;

	{
	    msg = Msg.msg("ok");
	    okButton = new JButton(DialogUtil.buttonLabel(msg));
	    DialogUtil.setMnemonic(okButton, msg);
	    okButton.setActionCommand("ok");
	    okButton.addActionListener(this);
	    buttonPanel.add(okButton);
	}

	// The Help button gets no action command here, so actionPerformed does not dispatch it. Its
	// behaviour is set up by DialogUtil.setHelpButton, keyed by this class name.
	if (withHelp)
	{
	    msg = Msg.msg("help");
	    JButton helpButton = new JButton(DialogUtil.buttonLabel(msg));
	    DialogUtil.setMnemonic(helpButton, msg);

	    buttonPanel.add(helpButton);
	    DialogUtil.setHelpButton(helpButton, getClass().getName());
	}

	{
	    msg = Msg.msg("cancel");
	    JButton cancelButton = new JButton(DialogUtil.buttonLabel(msg));
	    DialogUtil.setMnemonic(cancelButton, msg);
	    cancelButton.setActionCommand("cancel");
	    cancelButton.addActionListener(this);
	    buttonPanel.add(cancelButton);
	}

	// Sizes the dialog to its initial contents; getValue packs again once the real prompt is set.
	pack();
	setResizable(true);
    }

    /**
     * Display a modal dialog with given title, prompt, default value and
     * browse button.
     * @param title title of dialog or null
     * @param prompt what to display before text field
     * @param defVal default value
     * @param baseURL base URL of document
     * @param allowEmptyString true if a value of "" can be valid in some 
     * cases, false if it is always invalid.
     * @return user specified value or null in case of cancel
     */
    public String getValue(String title, String prompt, String defVal, 
	URL baseURL, boolean allowEmptyString)
    {
	// Stored per call because browse and ok read them after the dialog is shown.
	this.baseURL = baseURL;
	this.allowEmptyString = allowEmptyString;

	if (title != null)
	    setTitle(title);

	promptLabel.setText(prompt);

	valueField.setText(defVal == null ? "" : defVal);
	// Selecting the default lets the first keystroke replace it outright.
	valueField.selectAll();
	// Makes Enter trigger OK.
	getRootPane().setDefaultButton(okButton);

	setLocationRelativeTo(owner);
	pack();
	// Because the dialog is modal, this blocks until ok or cancel hides it.
	setVisible(true);

	// Here we have either OK or Cancel.
	return result;
    }

    public void actionPerformed(ActionEvent e) 
    {
	String cmd = e.getActionCommand();

	if (cmd.equals("ok"))
	    ok();
	else if (cmd.equals("cancel"))
	    cancel();
	else if (cmd.equals("browse"))
	    browse();
    }

    private void ok()
    {
	// Trimming makes whitespace-only input count as empty; for example "  " becomes "".
	result = valueField.getText().trim();

	// Rejecting the value leaves the dialog open so the field can be corrected; a later cancel
	// resets result to null.
	if (result.length() == 0 && ! allowEmptyString)
	{
	    DialogUtil.badField(valueField);
	    return;
	}

	setVisible(false);
	dispose();
    }

    final void cancel()
    {
	result = null;
	setVisible(false);
	dispose();
    }

    private void browse()
    {
	// A null selection means nothing was chosen, so the field keeps its current text.
	String filename = browseButton.getSelection(this, baseURL);

	if (filename == null)
	    return;

	valueField.setText(filename);
    }
}
