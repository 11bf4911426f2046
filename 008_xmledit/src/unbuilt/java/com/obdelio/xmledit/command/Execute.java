/*
 * Lets the user type a command name and optional parameter in a dialog, then looks up that
 * command, prepares it and executes it on the view. The editable combo box offers earlier entries.
 * After a run attempt the typed line moves to the front of the history, duplicates are removed,
 * and at most ten entries are kept. History lives in this instance, so it persists between
 * executions of the same Execute object.
 */
package com.obdelio.xmledit.command;

import com.obdelio.xmledit.awtutil.AWTUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.gadget.Gadget;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The command Execute.
 */
public class Execute implements Command
{
    public Execute() {
    }

    public boolean prepareCommand(Gadget gadget, String param, int x, int y) {
        DocumentView view = (DocumentView)gadget;
        return view.getDocument() != null;
    }

    public Object executeCommand(Gadget gadget, String param, int x, int y) {
        final DocumentView view = (DocumentView)gadget;       

        JPanel p = new JPanel(new BorderLayout(1, 1));

        String str = Msg.msg("E.commandNameAndParameter");
        JLabel l = new JLabel(DialogUtil.buttonLabel(str));
        DialogUtil.setDisplayedMnemonic(l, str);
        p.add(l, BorderLayout.NORTH);

        JComboBox combo = new JComboBox(history);
        combo.setEditable(true);
        // The most recent entry is preselected so it can be rerun directly.
        if (history.size() > 0) {
            combo.setSelectedItem(history.get(0));
        }
        p.add(combo, BorderLayout.CENTER);

        l.setLabelFor(combo);

        final JOptionPane optionPane = new JOptionPane(
            p, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        final JTextField editor = (JTextField)
            combo.getEditor().getEditorComponent();

        editor.setFont(p.getFont());
        editor.setColumns(40);

        // Pressing Enter in the text field sets the pane's value to OK, which closes the dialog,
        // but only when the trimmed text is not blank.
        editor.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String s = editor.getText().trim();
                    if (s.length() > 0) {
                        optionPane.setValue(new Integer(JOptionPane.OK_OPTION));
                    }
                }
            });

        JDialog d = optionPane.createDialog(AWTUtil.getFrame(view.getPanel()), 
                                            Msg.msg("E.executeCommand"));
        d.setVisible(true);

        Command cmd = null;
        Object o = optionPane.getValue();
        // Anything but OK, such as Cancel or closing the window, returns null without running
        // anything.
        if (o instanceof Integer && 
            ((Integer)o).intValue() == JOptionPane.OK_OPTION) {
            String s = editor.getText().trim();
            if (s.length() == 0) {
                return null;
            }

            // The first space splits name from parameter: "insert p" gives name "insert" and
            // parameter "p"; "undo" gives a null parameter.
            int p2 = s.indexOf(' ');
            String cmdName;
            String cmdParam;
            if (p2 < 0) {
                cmdName = s;
                cmdParam = null;
            } else {
                cmdName = s.substring(0, p2);
                cmdParam = s.substring(p2+1).trim();
            }

            String label = cmdName;
            if (cmdParam != null) {
                label = new StringBuffer().append(label).append(" ")
                                          .append(cmdParam).toString();
            }

            cmd = Commands.getCommand(cmdName);
            if (cmd == null) {
                // An unknown command name returns early, so it is never added to the history.
                CommonDialog.showStatus(
                    Msg.msg("E.commandNotFound", cmdName));
                return null;
            }

            Object retValue = null;
            // Coordinates of -1 are passed because the command is not tied to a pointer position.
            if (cmd.prepareCommand(view, cmdParam, -1, -1)) {
                retValue = cmd.executeCommand(view, cmdParam, -1, -1);
            } else { 
                CommonDialog.showStatus(Msg.msg("E.cannotExecute", label));
            }

            // In any case, update history.

            int p3 = history.indexOf(label);
            if (p3 >= 0) {
                history.remove(p3);
            }
            history.add(0, label);

            // E.g. with eleven entries after the insert, the loop removes index 10 and stops at
            // size 10.
            for (int i = history.size(); i > 10; --i) {
                history.remove(i-1);
            }

            return retValue;
        } else {
            return null;
        }
    }

    private Vector history = new Vector();
}
