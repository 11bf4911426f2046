/*
 * Dialog with one PreProcessOptionsPane per label in a card stack, and a combo box choosing the
 * visible card. edit builds the cards from parallel arrays, shows the dialog and returns result
 * once setVisible(true) returns. ok fills result only when every pane yields options and at least
 * one set differs from its input; cancel, or no change, leaves it null.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.DialogBase;
import com.obdelio.util.StringList;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

public class PreprocessingOptionsEditor extends DialogBase {
    private JComboBox combo;
    private CardLayout stackLayout;
    private JPanel stack;

    /**
     * Parallel arrays from edit; index i is card i, and the card's name is labelList[i].
     */
    private String[] labelList;
    private PreProcessOptions[] optionsList;

    /**
     * Stays null unless ok accepts a changed set of options.
     */
    private PreProcessOptions[] result;

    public PreprocessingOptionsEditor(Dialog parent, String title) {
        super(parent, title, 91);
    }

    public PreprocessingOptionsEditor(Component parent, String title) {
        super(parent, title, 91);
    }

    protected Component 
    createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints con = new GridBagConstraints();
        con.anchor = GridBagConstraints.CENTER;

        // --

        combo = new JComboBox<>();
        combo.setEditable(false);
        combo.setMaximumRowCount(12);
        combo.setActionCommand("showOptions");
        combo.addActionListener(this);

        con.gridx = 0;
        con.gridy = 0;

        con.insets.top = 5;
        con.insets.left = 5;
        con.insets.right = 5;
        form.add(combo, con);

        // --

        stackLayout = new CardLayout(0, 0);
        stack = new JPanel(stackLayout);
        ++con.gridy;

        con.fill = GridBagConstraints.BOTH;
        con.weightx = 1.0;
        con.weighty = 1.0;

        con.insets.top = 15;
        con.insets.bottom = 0;
        con.insets.left = 0;
        con.insets.right = 0;
        form.add(stack, con);

        return form;
    }

    /**
     * Cards are named by their labels, so two equal labels would make one card unreachable.
     */
    public void
    showOptions()
    {
        String label = getSelectedLabel();

        if(label != null) {
            stackLayout.show(stack, label);
        }
    }

    public void 
    ok()
    {
        // Cards were added in optionsList order, so stack.getComponent(i) is the pane for index i.
        int size = optionsList.length;
        result = new PreProcessOptions[size];

        for(int i = 0; i < size; ++i) {
            PreProcessOptions options = 
                ((PreProcessOptionsPane) 
                 stack.getComponent(i)).getOptions();

            // A pane returning null has invalid input: its card is shown and the dialog stays
            // open.
            if(options != null) {
                result[i] = options;
            } else {
                // Selects and shows corresponding tab.
                combo.setSelectedIndex(i);
                stackLayout.show(stack, labelList[i]);
                return;
            }
        }

        // --

        boolean hasChanged = false;

        // Equal options everywhere give null, the same result as cancel.
        for(int i = 0; i < size; ++i) {
            if(!result[i].equals(optionsList[i])) {
                hasChanged = true;
                break;
            }
        }

        if(!hasChanged) {
            result = null;
        }

        // --

        setVisible(false);
        dispose();
    }

    public void 
    cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public PreProcessOptions[]
    edit(final PreProcessOptions[] optionsList,
         int[] locks,
         String[] labelList,
         String selectedLabel)
    { 
        this.optionsList = optionsList;
        this.labelList = labelList;

        // Clears cards from any earlier call before building new ones.
        stack.removeAll();
        for(int i = 0; i < optionsList.length; ++i) {
            PreProcessOptionsPane pane = new PreProcessOptionsPane();

            stack.add(pane, labelList[i]);
            pane.setOptions(optionsList[i], locks[i]);
        }

        combo.setModel(new DefaultComboBoxModel<>(labelList));

        // A null or unknown selectedLabel falls back to the first label, which requires labelList
        // to be non-empty.
        int indexOfLabel = -1;
        if(selectedLabel != null) {
            indexOfLabel = StringList.indexOf(labelList, selectedLabel);
        }
        if(indexOfLabel < 0) {
            indexOfLabel = 0;
            selectedLabel = labelList[0];
        }

        combo.setSelectedIndex(indexOfLabel);
        stackLayout.show(stack, selectedLabel);

        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        combo.requestFocus();

        // Reset so that closing the dialog without ok or cancel still returns null.
        result = null;
        setVisible(true);

        return result;
    }

    public String
    getSelectedLabel()
    {
        return (String) combo.getSelectedItem();
    }
}
