package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.NameClass;

import java.awt.AWTKeyStroke;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * A panel for choosing a field.
 * <p>
 * A FieldChooser object is made of a text entry field, and of a list of
 * suggestions. As the user types in the text entry field, the list of
 * field choices is matched in a prefix-based, case-sensitive fashion
 * against what the user types. When the user accepts a choice or cancels,
 * a {@link FieldChooserEvent} is fired to all its registered
 * {@link FieldChooserListener}s.
 */
public class FieldChooser extends JPanel
                          implements ActionListener, MouseListener {
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList list;
    private AutoCompletion autoCompletion;

    private EventListenerList listenerList = new EventListenerList();
    private Element context = null;

    private static final Object[] NO_DATA = new Object[]{};

    /**
     * Creates a new FieldChooser having a 15-row list and a 20-column
     * entry field.
     */
    public FieldChooser()
    {
        this(15, 20);
    }

    /**
     * Creates a new FieldChooser having a given number of rows and columns.
     *
     * @param visibleRows the number of rows (ie., values) of the list
     * @param entryColumns the number of columns of the entry field.
     */
    public FieldChooser(int visibleRows, int entryColumns)
    {
        super(new GridBagLayout());

        GridBagConstraints gridbag = new GridBagConstraints();

        // Cancel.

        cancelButton = new JButton(
            new ImageIcon(FieldChooser.class.getResource("cancel.png")));
        // The tooltip is the localized message followed by the key name in brackets, so users see
        // the keyboard shortcut for the button.
        StringBuilder sb = new StringBuilder(Msg.msg("FC.cancelToolTip"));
        sb.append(" [");
        sb.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        sb.append(']');
        cancelButton.setToolTipText(sb.toString());
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        gridbag.gridx = 0;
        gridbag.gridy = 0;
        gridbag.insets.top = 2;
        gridbag.insets.left = 2;
        add(cancelButton, gridbag);

        // OK.

        okButton = new JButton(
            new ImageIcon(FieldChooser.class.getResource("ok.png")));
        sb = new StringBuilder(Msg.msg("FC.okToolTip"));
        sb.append(" [");
        sb.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        sb.append(']');
        okButton.setToolTipText(sb.toString());
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        gridbag.gridx++;
        gridbag.insets.left = 2;
        add(okButton, gridbag);

        // Entry field.

        entry = new JTextField(entryColumns);
        // Pressing Enter in the entry field uses the same "ok" command as the OK button, so both
        // go through ok().
        entry.setActionCommand("ok");
        entry.addActionListener(this);
        // NOTE: No key listener here.

        gridbag.gridx++;
        gridbag.fill = GridBagConstraints.HORIZONTAL;
        gridbag.weightx = 1;
        gridbag.insets.right = 2;
        add(entry, gridbag);

        // Choice list.

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
        list.setCellRenderer(new RendererImpl());
        // NOTE: No key listener here.
        list.addMouseListener(this);

        JScrollPane scrollPane = new JScrollPane(list);

        gridbag.gridx = 0;
        gridbag.gridy++;
        gridbag.gridwidth = 3;
        gridbag.fill = GridBagConstraints.BOTH;
        gridbag.weighty = 1;
        gridbag.insets.top = 2;
        gridbag.insets.left = 2;
        gridbag.insets.bottom = 2;
        add(scrollPane, gridbag);

        // The scroll pane itself never takes the focus.
        AWTUtil.setFocusable(scrollPane, false);

        // The auto-completion links the entry field to the list; what the user types drives the
        // list's contents and selection.
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);

        // Ctrl+Space and a plain space are both registered as append keystrokes, in addition to
        // accepting.
        autoCompletion.setAppendOnAccept(true);
        AWTKeyStroke[] appendKeyStrokes = {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE,
                                         InputEvent.CTRL_MASK),

            AWTKeyStroke.getAWTKeyStroke(' '),
        };
        autoCompletion.setAppendKeyStrokes(appendKeyStrokes);
    }

    /**
     * A ListCellRenderer used by our choice list.
     */
    private static final class RendererImpl extends ZebraRenderer
    {
        private Font normalFont;
        private Font boldFont;
        // Italic font for template choices.
        private Font italicFont;

        /**
         * Wildcard rows are drawn disabled. The font shows the kind of choice: bold for text or
         * wildcard, italic for a template, plain otherwise.
         */
        @Override
        public Component getListCellRendererComponent(JList list, 
                                                      Object value,
                                                      int row, 
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The superclass is called first so its colors apply; the enabled state and font are
            // set after it.
            super.getListCellRendererComponent(list, value, row, 
                                               isSelected, cellHasFocus);

            FieldChoice choice = (FieldChoice) value;
            setEnabled(!choice.wildcard);

            // The three fonts are built from the list's font on the first call only. Later changes
            // to the list's font do not reach them.
            if (normalFont == null) {
                Font font = list.getFont();

                normalFont = new Font(font.getFamily(), 
                                      Font.PLAIN, font.getSize());

                boldFont = new Font(font.getFamily(), 
                                    Font.BOLD, font.getSize());

                italicFont = new Font(font.getFamily(), 
                                      Font.ITALIC, font.getSize());
            }

            Font font;
            // Text and wildcard come before template, so a choice that is both a wildcard and a
            // template is drawn bold.
            if (choice.text || choice.wildcard) {
                font = boldFont;

            } else if (choice.template != null) {
                font = italicFont;

            } else {
                font = normalFont;
            }
            setFont(font);

            return this;
        }
    }

    // ActionListener.
    //////////////////////////////////////////////////////////////////////

    @Override
    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();

        if ("ok".equals(cmd)) {
            ok();

        } else if ("cancel".equals(cmd)) {
            cancel();
        }
    }

    // MouseListener.
    //////////////////////////////////////////////////////////////////////

    @Override
    public void mouseClicked(MouseEvent ev)
    {
        // A single click on a row accepts it at once. No double click is needed.
        if (ev.getClickCount() == 1) {
            int index = list.locationToIndex(ev.getPoint());

            if (index >= 0) {
                Object value = list.getModel().getElementAt(index);
                // A row whose value has no string form is ignored, and nothing is accepted.
                String prefix = AutoCompletion.toString(value);

                if (prefix != null) {
                    autoCompletion.setEntry(prefix);
                    ok();
                }
            }
        }
    }

    @Override
    public void mousePressed(MouseEvent ev) { }

    @Override
    public void mouseReleased(MouseEvent ev) { }

    @Override
    public void mouseEntered(MouseEvent ev) { }

    @Override
    public void mouseExited(MouseEvent ev) { }

    //////////////////////////////////////////////////////////////////////

    private void ok()
    {
        // An empty or all-blank entry only flags the field. No event is fired.
        String s = autoCompletion.acceptEntry().trim();
        if (s.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }

        FieldChoice choice = null;
        String whyMalformed = null;

        // This cast expects the choices that fillForm installs, which are always ChoicesBase.
        FieldChoice[] choices = (FieldChoice[])
            ((ChoicesBase) autoCompletion.getChoices()).getAll();

        // The scan expects all wildcard choices after all named ones. The first wildcard ends the
        // exact-label search, and i is then left at the first wildcard.
        int i;
        for (i = 0; i < choices.length; i++) {
            FieldChoice value = choices[i];
            if (value.wildcard) {
                break;
            }

            if (value.label.equals(s)) {
                choice = value;
                break;
            }
        }

        // No label matched, and i < length means at least one wildcard is left to try.
        if (choice == null && i < choices.length) {
            // There's a field wildcard.

            Name name = Name.parse(s, false, context);
            // If the text is not a valid qualified name in this context, the wildcards are not
            // tried.
            if (name != null) {
                for (;i < choices.length; i++) {
                    FieldChoice value = choices[i];

                    NameClass nameClass =
                        value.field.getFieldNameClass();

                    if (nameClass != null && 
                        nameClass.containsName(name)) {
                        // The shared wildcard choice is copied before the parsed name is set, so
                        // the entries in the list stay unchanged.
                        choice = value.copy();
                        choice.name = name;
                        break;
                    }
                }

                if (choice == null) {
                    whyMalformed = Msg.msg("FC.notMatchedByAWildcard", s);
                }

            } else {
                whyMalformed = Msg.msg("FC.malformedQName", s);                
            }
        }

        // The field is always flagged on failure. An error dialog is shown only when a reason was
        // found, and an unmatched label with no wildcard has none.
        if (choice == null) {
            DialogUtil.badField(entry);
            if (whyMalformed != null) {
                Alert.showError(this, whyMalformed);
            }
        } else {
            done(choice);
        }
    }

    private void cancel()
    {
        done(null);
    }

    private void done(FieldChoice choice)
    {
        // The form is cleared before listeners are notified, so a listener can call fillForm again
        // without that refill being wiped.
        clearForm();

        FieldChooserEvent ev = new FieldChooserEvent(this, choice);
        fireFieldSelected(ev);
    }

    // FieldChooserListeners.
    //////////////////////////////////////////////////////////////////////

    private void fireFieldSelected(FieldChooserEvent ev)
    {
        Object[] listeners = listenerList.getListenerList();
        // EventListenerList stores pairs of class and listener. Going backwards notifies the
        // listener added last first.
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == FieldChooserListener.class) {
                ((FieldChooserListener) listeners[i+1]).fieldSelected(ev);
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Returns the <b>OK</b> button of this FieldChooser.
     */
    public JButton getOKButton()
    {
        return okButton;
    }

    /**
     * Returns the text field of this FieldChooser.
     */
    public JTextField getTextField()
    {
        return entry;
    }

    /**
     * Adds a {@link FieldChooserListener} to this FieldChooser.
     */
    public void addFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.add(FieldChooserListener.class, listener);
    }

    /**
     * Removes a {@link FieldChooserListener} from this FieldChooser.
     */
    public void removeFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.remove(FieldChooserListener.class, listener);
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Fills the FieldChooser.
     *
     * @param fields an array of {@link FieldChoice}s.
     * @param element the element for which its field must be chosen 
     * or <code>null</code>.
     */
    public void fillForm(FieldChoice[] fields, 
                         Element element)
    {
        // This element is the context used later to resolve prefixes when parsing a typed name
        // against the wildcards.
        this.context = element;

        cancelButton.setEnabled(true);
        okButton.setEnabled(true);

        entry.setEnabled(true);
        entry.setEditable(true);
        entry.setText("");

        list.setEnabled(true);

        ChoicesBase choices;
        // The global preference decides the list: filtered to matches (MinimalChoices) or always
        // complete with the first match selected (SimpleChoices).
        if (AutoCompletion.getPreferMinimalChoices()) {
            choices = new MinimalChoices(fields);
        } else {
            choices = new SimpleChoices(fields);
        }
        autoCompletion.setChoices(choices);

        // Prefilling happens only when there is exactly one field and it can be chosen. Selecting
        // all lets typing replace it.
        if (fields.length == 1 && fields[0].isPossibleChoice()) {
            // A single possible choice: pre-fill the entry field with it
            // (and select it).

            autoCompletion.setEntry(fields[0].label);
            entry.selectAll();
        }

        // Called last so the list reflects the entry text that may just have been prefilled.
        autoCompletion.suggest();
    }

    /**
     * An implementation of {@link AutoCompletion.Choices} that knows
     * the full list of suitable fields from which the choice list
     * will be built.
     */
    private static abstract class ChoicesBase
        implements AutoCompletion.Choices
    {
        protected FieldChoice[] list;

        protected ChoicesBase(FieldChoice[] list)
        {
            this.list = list;
        }

        /**
         * Returns the full list of suitable fields.
         */
        public Object[] getAll()
        {
            return list;
        }
    }

    /**
     * An implementation of {@link AutoCompletion.Choices} that always
     * fill the choice list with the full list of suitable fields.
     *
     * <p>Used when
     * {@link AutoCompletion#getPreferMinimalChoices()} returns <code>false</code>.
     */
    private static final class SimpleChoices extends ChoicesBase
    {
        public SimpleChoices(FieldChoice[] list)
        {
            super(list);
        }

        @Override
        public void getChoices(String prefix, AutoCompletion.ChoiceList output)
        {
            // The list is always the full array. Only first changes, and -1 means nothing to
            // select, which is also the case for an empty prefix.
            output.list = list;
            output.first = -1;

            if (prefix.length() == 0) {
                return;
            }

            int i;
            for (i = 0; i < list.length; i++) {
                FieldChoice value = list[i];
                if (value.wildcard) {
                    break;
                }

                if (value.label.startsWith(prefix)) {
                    output.first = i;
                    return;
                }
            }

            // If no named choice matches but the prefix is a well-formed XML name, the first
            // wildcard is selected as the likely match.
            if (i < list.length && XMLText.isName(prefix)) {
                // There's a field wildcard and the user is typing a name.
                // First possible match is the wildcard itself.
                output.first = i;
            }
        }

        @Override
        public boolean choiceListDependsOnPrefix()
        {
            return false;
        }
    }

    /**
     * An implementation of {@link AutoCompletion.Choices} that creates
     * a choice list that is limited to choices starting with a given prefix.
     *
     * <p>Used when 
     * {@link AutoCompletion#getPreferMinimalChoices()} returns <code>true</code>.
     */
    private static final class MinimalChoices extends ChoicesBase
    {
        public MinimalChoices(FieldChoice[] list)
        {
            super(list);
        }

        @Override
        public void getChoices(String prefix, AutoCompletion.ChoiceList output)
        {
            if (prefix.length() == 0) {
                output.list = list;
                output.first = -1;
                return;
            }

            // Sized for the worst case, where every choice matches. The unused tail is trimmed
            // below.
            FieldChoice[] matches = new FieldChoice[list.length];
            int n = 0;

            int i;
            for (i = 0; i < list.length; i++) {
                FieldChoice choice = list[i];
                if (choice.wildcard) {
                    break;
                }

                if (choice.label.startsWith(prefix)) {
                    matches[n++] = choice;
                }
            }

            // Wildcards are added without a prefix test because any name could match them. They
            // are added only when the prefix is a valid XML name.
            if (i < list.length && XMLText.isName(prefix)) {
                // There's a field wildcard and the user is typing a name:
                // add all the remaining choices.
                for (; i < list.length; i++) {
                    matches[n++] = list[i];
                }
            }

            // Compact matches[].

            FieldChoice[] list;
            // When everything matched, the full-size array is used as is and not copied.
            if (n == matches.length) {
                list = matches;
            } else {
                list = new FieldChoice[n];
                System.arraycopy(matches, 0, list, 0, n);
            }

            output.list = list;
            // The first row is selected when there is any match, otherwise nothing is.
            output.first = n > 0 ? 0 : -1;
        }

        @Override
        public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    /**
     * Restores the blank state of the FieldChooser.
     */
    public void clearForm()
    {
        context = null;

        // Choices are removed before the list is emptied; ok() relies on choices that only
        // fillForm sets.
        autoCompletion.setChoices(null);

        list.setListData(NO_DATA);
        list.setEnabled(false);

        entry.setText("");
        entry.setEditable(false);
        entry.setEnabled(false);        

        okButton.setEnabled(false);
        cancelButton.setEnabled(false);
    }
}
