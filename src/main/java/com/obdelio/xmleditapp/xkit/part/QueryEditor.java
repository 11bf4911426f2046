/*
 * Dialog that builds a FileSearch.Query from a parent-element path, a node type with an optional
 * name, an operator and the searched text. edit resets the fields, loads any initial query, then
 * shows the dialog. edit reads the edited field after setVisible(true) returns, so it relies on
 * the dialog blocking until ok or cancel hides it. ok parses each field in turn; on the first
 * parse error it shows the reason, marks the field as bad and returns, leaving the dialog open.
 * cancel leaves edited null.
 */
package com.obdelio.xmleditapp.xkit.part;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.xml.doc.XNode;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class QueryEditor extends DialogBase
{
    private JTextField parentsField;
    private JComboBox nodeTypeCombo;
    private JTextField nodeNameField;
    private JComboBox opCombo;
    private JTextField searchedField;
    
    /**
     * Set by ok, cleared by cancel and just before showing; edit returns it.
     */
    private FileSearch.Query edited;

    // Construction
    // ---------------------------------------------------------------------

    public QueryEditor(Component frame)
    {
        super(frame, DialogUtil.dialogTitle(Msg.msg("SFP.editQueryToolTip")), 
              91);
    }

    // ---------------------------------------------------------------------

    private static final LabeledValue[] NODE_TYPE_ITEMS = {
        new LabeledValue(Msg.msg("QE.element"), XNode.Type.ELEMENT),
        new LabeledValue(Msg.msg("QE.attribute"), XNode.Type.ATTRIBUTE),
        new LabeledValue(Msg.msg("QE.processingInstruction"), 
                         XNode.Type.PROCESSING_INSTRUCTION),
        new LabeledValue(Msg.msg("QE.comment"), XNode.Type.COMMENT)
    };

    /**
     * Index 0 of each array is the default edit selects: ELEMENT for node types and CONTAINS for
     * operators.
     */
    private static final LabeledValue[] OP_ITEMS = {
        new LabeledValue(Msg.msg("QE.contains"), FileSearch.Op.CONTAINS),
        new LabeledValue(Msg.msg("QE.equals"), FileSearch.Op.EQUALS),
        new LabeledValue(Msg.msg("QE.matches"), FileSearch.Op.MATCHES)
    };

    @Override
    protected Component createForm()
    {
        // Two-column grid. The hint, labels and example rows span both columns, while the
        // node-type combo and the name field share one row.
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;

        String hint = Msg.msg("QE.emptyFieldHint");
        HintLabel emptyLabel = new HintLabel(hint);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.gridwidth =2;
        // The same constraints object is reused for every add, so each later row inherits earlier
        // settings unless they are reset.
        panel.add(emptyLabel, DialogUtil.px(c));

        // ---

        String label = Msg.msg("QE.parentElements");
        JLabel parentsLabel = new JLabel(label);
        DialogUtil.setDisplayedMnemonic(parentsLabel, label);

        c.gridy++;
        c.anchor = GridBagConstraints.WEST;
        c.insets.top = 20;
        panel.add(parentsLabel, DialogUtil.px(c));

        int nColumns = 40;
        parentsField = new JTextField(nColumns);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        panel.add(parentsField, DialogUtil.px(c));

        parentsLabel.setLabelFor(parentsField);

        String[] examples = {
            "para",
            "entry/para",
            "entry/*",
            "row/*/para",
            "foreign/{http://www.w3.org/2000/svg}*"
        };
        label = Msg.msg("QE.fieldExamples", joinExamples(examples));
        HintLabel parentsExamplesLabel = new HintLabel(label);

        c.gridy++;
        // Fill and weight are reset here because c still carries the text field's settings.
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(parentsExamplesLabel, DialogUtil.px(c));

        // ---

        nodeTypeCombo = new JComboBox(NODE_TYPE_ITEMS);
        nodeTypeCombo.setEditable(false);
        // The action command equals the name of nodeTypeChanged below, which reacts to a new
        // selection.
        nodeTypeCombo.addActionListener(this);
        nodeTypeCombo.setActionCommand("nodeTypeChanged");

        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 20;
        // Zero right inset keeps the combo against the name field in the next column.
        c.insets.right = 0;
        panel.add(nodeTypeCombo, DialogUtil.px(c));

        nColumns = 20;
        nodeNameField = new JTextField(nColumns);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 5;
        panel.add(nodeNameField, DialogUtil.px(c));

        String[] examples2 = {
            "para",
            "*:para",
            "{*}para",
            "{}para",
            "db:para",
            "{http://docbook.org/ns/docbook}para",
            "db:*",
            "{http://docbook.org/ns/docbook}*",
            "id",
            "{}id",
            "xml:id",
            "php", // pi
            "xml-stylesheet", // pi
        };
        label = Msg.msg("QE.fieldExamples", joinExamples(examples2));
        HintLabel nodenameExamplesLabel = new HintLabel(label);

        // Back to column 0, spanning both columns again for the example line.
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 2;
        panel.add(nodenameExamplesLabel, DialogUtil.px(c));

        // ---

        opCombo = new JComboBox(OP_ITEMS);
        opCombo.setEditable(false);

        c.gridy++;
        c.insets.top = 20;
        panel.add(opCombo, DialogUtil.px(c));

        // ---

        nColumns = 40;
        searchedField = new JTextField(nColumns);

        c.gridx = 0;
        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 2;
        panel.add(searchedField, DialogUtil.px(c));
        
        String[] examples3 = {
            "introduction",
            "we'll learn to",
            "vin ros\u00e9!",
            "^section(\\d+)"
        };
        label = Msg.msg("QE.fieldExamples", joinExamples(examples3));
        HintLabel searchedExamplesLabel = new HintLabel(label);

        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        // Only the last row gets a bottom inset, which pads the bottom of the form.
        c.insets.bottom = 5;
        panel.add(searchedExamplesLabel, DialogUtil.px(c));

        return panel;
    }

    /**
     * Joins the examples with ", " and starts a new line once the running column reaches 80. The
     * column counts characters since the last break, plus 2 per separator. For example, at col 78
     * the next item still follows ", " (col 80 plus its length), and the separator after it
     * becomes ",\n". Lines can therefore exceed 80.
     */
    private static String joinExamples(String[] examples)
    {
        StringBuilder buffer = new StringBuilder();
        int col = 0;

        for (int i = 0; i < examples.length; ++i) {
            if (i > 0) {
                if (col >= 80) {
                    buffer.append(",\n");
                    col = 0;
                } else {
                    buffer.append(", ");
                    col += 2;
                }
            }

            buffer.append(examples[i]);
            col += examples[i].length();
        }

        return buffer.toString();
    }

    // ---------------------------------------------------------------------

    public void nodeTypeChanged()
    {
        boolean enabled;

        // Comments have no name, so for them the field is emptied and disabled. edit also calls
        // this method, so the field's state matches the initial selection.
        LabeledValue lv = (LabeledValue) nodeTypeCombo.getSelectedItem();

        if (lv != null && lv.value == XNode.Type.COMMENT) {
            nodeNameField.setText("");
            enabled = false;
        } else {
            enabled = true;
        }

        nodeNameField.setEnabled(enabled);
    }

    /**
     * Empty fields stay null in the query. Any parse failure returns early, so edited keeps the
     * null that edit set.
     */
    @Override
    public void ok()
    {
        //
        // Extract parents
        //

        FileSearch.NameMatcher[] parents = null;

        String s = parentsField.getText().trim();
        if (s.length() > 0) {
            try {
                parents = FileSearch.Query.parseParents(s);
            } catch (IllegalArgumentException e) {
                Alert.showError(this, ThrowableUtil.reason(e));
                DialogUtil.badField(parentsField);
                return;
            }
        }

        //
        // Extract node-type & node-name
        //

        LabeledValue lv = (LabeledValue) nodeTypeCombo.getSelectedItem();

        if (lv == null) {
            DialogUtil.badField(DialogUtil.getTextField(nodeTypeCombo));
            return;
        }

        XNode.Type nodeType = (XNode.Type) lv.value;
        FileSearch.NameMatcher nodeName = null;

        s = nodeNameField.getText().trim();
        if (s.length() > 0) {
            try {
                switch (nodeType) {
                // A name typed for a comment is ignored.
                case COMMENT:
                    break;
                case PROCESSING_INSTRUCTION:
                    nodeName = FileSearch.Query.parsePITarget(s);
                    break;
                default:
                    nodeName = FileSearch.Query.parseName(s);
                    break;
                }
            } catch (IllegalArgumentException e) {
                Alert.showError(this, ThrowableUtil.reason(e));
                DialogUtil.badField(nodeNameField);
                return;
            }
        }

        //
        // Extract op
        //

        lv = (LabeledValue) opCombo.getSelectedItem();

        if (lv == null) {
            DialogUtil.badField(DialogUtil.getTextField(opCombo));
            return;
        }

        FileSearch.Op op = (FileSearch.Op) lv.value;

        //
        // Extract searched
        //

        String searchedText = null;
        Pattern searchedPattern = null;

        s = searchedField.getText().trim();

        if (s.length() > 0) {
            // Only MATCHES compiles the text as a regular expression. Other operators keep the raw
            // trimmed text.
            if (op == FileSearch.Op.MATCHES) {
                try {
                    searchedPattern = FileSearch.Query.parsePattern(s, true);
                } catch (IllegalArgumentException e) {
                    Alert.showError(this, ThrowableUtil.reason(e));
                    DialogUtil.badField(searchedField);
                    return;
                }
            } else {
                searchedText = s;
            }
        }

        // ---

        edited = new FileSearch.Query(nodeType, nodeName, op, 
                                      searchedText, true, searchedPattern, parents);
        // Hiding the dialog lets the setVisible(true) call in edit return with edited set.
        setVisible(false);
        dispose();
    }

    @Override
    public void cancel()
    {
        // Makes edit return null.
        edited = null;
        setVisible(false);
        dispose();
    }

    // ---------------------------------------------------------------------

    public FileSearch.Query edit(FileSearch.Query initial)
    {
        // Everything is reset to the defaults first, so a reused dialog shows no values from an
        // earlier query.
        parentsField.setText("");

        nodeTypeCombo.setSelectedIndex(0);
        nodeNameField.setText("");

        opCombo.setSelectedIndex(0);
        searchedField.setText("");

        if (initial != null) {
            if (initial.parents != null) {
                parentsField.setText(joinParents(initial.parents));
            }

            if (initial.nodeType != null) {
                int ndx = LabeledValue.indexOfValue(NODE_TYPE_ITEMS,
                                                    initial.nodeType);
                // A value absent from the items keeps the default selection.
                if (ndx >= 0) {
                    nodeTypeCombo.setSelectedIndex(ndx);
                }
            }

            if (initial.nodeName != null) {
                nodeNameField.setText(initial.nodeName.toString());
            }

            if (initial.op != null) {
                int ndx = LabeledValue.indexOfValue(OP_ITEMS, initial.op);
                if (ndx >= 0) opCombo.setSelectedIndex(ndx);
            }

            // Plain text takes precedence; the pattern's source string is only shown when there is
            // no text.
            if (initial.searchedText != null) {
                searchedField.setText(initial.searchedText);
            } else if (initial.searchedPattern != null) {
                searchedField.setText(initial.searchedPattern.pattern());
            }
        }

        nodeTypeChanged();
        // The first dialog button becomes the default, so Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        parentsField.requestFocus();

        // Cleared just before showing, so only an ok during this showing can make the result
        // non-null.
        edited = null;
        setVisible(true);

        return edited;
    }

    /**
     * Rebuilds a slash-separated path from each matcher's toString. For example, matchers printing
     * entry and para give "entry/para".
     */
    private static String joinParents(FileSearch.NameMatcher[] parents)
    {
        StringBuilder buffer = new StringBuilder();
        
        for (int i = 0; i < parents.length; ++i) {
            if (i > 0) {
                buffer.append('/');
            }

            buffer.append(parents[i]);
        }

        return buffer.toString();
    }
}
