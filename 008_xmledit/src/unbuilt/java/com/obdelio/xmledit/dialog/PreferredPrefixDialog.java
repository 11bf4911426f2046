/*
 * Modal dialog that wraps a PreferredPrefixEditor above a centered button row with an optional
 * Help button and a Close button. edit() loads the prefix into the editor, shows the dialog and
 * blocks until it is hidden. The window close box, the Escape key and the Close button all end in
 * close(). The returned flag is true only if the editor reported an event with a nonzero id during
 * that session.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.xmlutil.PreferredPrefix;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;

/**
 * PreferredPrefixDialog is a modal dialog for editing
 * a PreferredPrefix object.
 *
 */
public class PreferredPrefixDialog extends JDialog
    implements ActionListener, PreferredPrefixEditorListener
{
    private Frame frame;
    private PreferredPrefixEditor editor;

    private boolean result = false;

    public PreferredPrefixDialog(Frame frame, String title)
    {
	this(frame, title, false, new PreferredPrefixEditor());
    }

    public PreferredPrefixDialog(Frame frame, String title,
				 boolean showHelpButton)
    {
	this(frame, title, showHelpButton, new PreferredPrefixEditor());
    }

    public PreferredPrefixDialog(Frame frame, String title,
				 boolean showHelpButton,
				 PreferredPrefixEditor editor)
    {
	// Modality makes setVisible(true) in edit() block until close() hides the dialog.
	super(frame, title, true /*modal*/);
	this.frame = frame;

	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent ev) {
		    close();
		}
	    });

	JPanel panel = (JPanel)getContentPane();
	((BorderLayout)panel.getLayout()).setVgap(5);
	panel.setBorder(new EmptyBorder(5, 5, 5, 5));

	// Escape anywhere inside the panel calls actionPerformed, just as the Close button does.
	panel.registerKeyboardAction(
	    this, "close",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	this.editor = editor;
	editor.addPreferredPrefixEditorListener(this);
	panel.add(editor, BorderLayout.CENTER);

	JButton b;

	JPanel btnPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
	panel.add(btnPanel, BorderLayout.SOUTH);

	if( showHelpButton ) {
	    b = new JButton(Msg.buttonLabel("help"));
	    Msg.setMnemonic(b, "help");
	    btnPanel.add(b);

	    DialogUtil.setHelpButton(b, getClass().getName());
	}

	b = new JButton(Msg.buttonLabel("close"));
	Msg.setMnemonic(b, "close");
	b.addActionListener(this);
	btnPanel.add(b);

	pack();
	setResizable(true);
    }

    public boolean edit(PreferredPrefix prefix)
    {
	editor.setPreferredPrefix(prefix);

	// The editor must return a JButton for id 6 and a JTable for id 1, or these casts throw
	// ClassCastException.
	JButton b = (JButton)editor.getComponentById(6);
	getRootPane().setDefaultButton(b);

	pack();
	setLocationRelativeTo(frame);

        JTable table = (JTable)editor.getComponentById(1);
        table.requestFocus();

	// Resetting here keeps a true result from an earlier edit() out of this session.
	result = false;

	setVisible(true);

	return result;
    }

    public void actionPerformed(ActionEvent ev)
    {
	close();
    }

    final void close()
    {
	setVisible(false);
	dispose();
    }

    public void preferredPrefixEdited(PreferredPrefixEditorEvent ev)
    {
	// Any nonzero id counts as an edit, and once the flag is true nothing in this dialog clears it
	// before edit() returns.
	if( ev.getId() != 0 ) {
	    result = true;
	}
    }
}
