/*
 * Modal dialog wrapping a FieldChooser. selectField loads the choices, makes OK the default
 * button, focuses the name field and shows the dialog, which blocks until done stores the
 * chooser's Info and hides it. Closing the window and pressing Escape both call done with null,
 * the same result as Cancel, so a null return means the user cancelled.
 */
package com.obdelio.xmledit.dialog;

import com.obdelio.xmledit.doc.Element;
import com.obdelio.xmledit.doctype.Field;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class FieldChooserDialog extends JDialog
    implements
	ActionListener,
	FieldChooserListener
{
    private Frame frame;
    private FieldChooser fieldChooser;
    private FieldChooser.Info result = null;

    public FieldChooserDialog(Frame frame, String title)
    {
	this(frame, title, new FieldChooser());
    }

    public FieldChooserDialog(Frame frame, String title,
	FieldChooser fieldChooser)
    {
	// Modal, so setVisible(true) in selectField returns only after done hides the dialog.
	super(frame, title, true);
	
	this.frame = frame;

	addWindowListener(new WindowAdapter()
	    {
		public void windowClosing(WindowEvent e)
		{
		    done(null);
		}
	    }
	);

	this.fieldChooser = fieldChooser;
	setContentPane(fieldChooser);
	fieldChooser.addFieldChooserListener(this);
	fieldChooser.registerKeyboardAction(this, "cancel",
	    KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
	    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

	pack();
	setResizable(true);
    }

    public void fieldSelected(FieldChooserEvent e)
    {
	done(e.getInfo());
    }

    public void actionPerformed(ActionEvent e)
    {
	done(null);
    }

    /*package*/ final void done(FieldChooser.Info info)
    {
	// The result is stored before hiding so that selectField can read it once setVisible returns.
	result = info;
	setVisible(false);
	dispose();
    }

    public FieldChooser.Info selectField(
	Field[] fields, boolean textEnabled, boolean wantElementTemplates,
        Element context)
    {
	fieldChooser.setFields(fields, textEnabled, wantElementTemplates,
	    context);


	JButton defaultButton = (JButton)fieldChooser.getComponentById(
				    FieldChooser.OK_BUTTON);
	getRootPane().setDefaultButton(defaultButton);

	// Packs again because the new choices can change the preferred size.
	pack();
	setLocationRelativeTo(frame);

	// Put focus in the text field.
        JTextField nameField = (JTextField)fieldChooser.getComponentById(
				   FieldChooser.NAME_FIELD);
	if (nameField.isEnabled() && nameField.isEditable()) {
	    nameField.requestFocus();
	}

	setVisible(true);
	return result;
    }

}
