/*
 * Lets the user pick one FieldChoice from a list, either by typing in a text field with
 * auto-completion or by clicking a list row, and reports the pick to registered
 * FieldChooserListeners. fillForm enables the controls and installs a choices strategy over the
 * given array. ok resolves the typed text, first as an exact label of a fixed choice, then as a
 * QName accepted by a wildcard choice's name class. Both ok and cancel go through done, which
 * clears and disables the form before firing, so fillForm must run again before each use. Every
 * search stops at the first wildcard entry, so choices placed after it are only ever treated as
 * wildcards.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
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

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * A GUI component used to choose a {@link FieldChoice}.
 */

public class FieldChooser extends JPanel
    implements ActionListener, MouseListener
{
    private JButton cancelButton;

    private JButton okButton;

    private JTextField entry;

    private JList list;

    private AutoCompletion autoCompletion;

    /**
     * Holds the FieldChooserListener registrations walked by fireFieldSelected.
     */
    private EventListenerList listenerList = new EventListenerList();
    /**
     * Passed to Name.parse when typed text is read as a QName; set by fillForm and reset to null
     * by clearForm.
     */
    private Element context = null;

    /**
     * Empty model data used by clearForm to empty the list.
     */
    private static final Object[] NO_DATA = {};

    public FieldChooser()
    {
        // Defaults to 15 visible list rows and a 20-column text field.
        this(15, 20);
    }

    public FieldChooser(int rowCount, int columnCount)
    {
        // Row 0 holds cancel, OK and the entry, with only the entry stretching; row 1 holds the
        // scrolled list spanning all three columns and growing both ways.
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        IconResource cancelIcon =
            new IconResource(FieldChooser.class, "cancel.png");
        cancelButton = new JButton(cancelIcon);
        cancelButton.setDisabledIcon(cancelIcon);
        // The tooltip ends with the Escape key's name in brackets; this class binds no Escape key
        // itself.
        StringBuilder s = new StringBuilder(Msg.msg("FC.cancelToolTip"));
        s.append(" [");
        s.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        s.append(']');
        cancelButton.setToolTipText(s.toString());
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 2;
        gbc.insets.left = 2;
        add(cancelButton, DialogUtil.px(gbc));

        IconResource okIcon =
            new IconResource(FieldChooser.class, "ok.png");
        okButton = new JButton(okIcon);
        okButton.setDisabledIcon(okIcon);
        s = new StringBuilder(Msg.msg("FC.okToolTip"));
        s.append(" [");
        s.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        s.append(']');
        okButton.setToolTipText(s.toString());
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        // The same constraints object is reused, so values set for earlier cells, such as
        // insets.top, carry over unless overwritten.
        gbc.gridx++;
        gbc.insets.left = 2;
        add(okButton, DialogUtil.px(gbc));

        entry = new JTextField(columnCount);
        // Enter in the text field fires the same "ok" command as the OK button.
        entry.setActionCommand("ok");
        entry.addActionListener(this);

        gbc.gridx++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.right = 2;
        add(entry, DialogUtil.px(gbc));

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(rowCount);
        // The renderer casts each value to FieldChoice, so the list must only ever hold
        // FieldChoice objects.
        list.setCellRenderer(new RendererImpl());
        list.addMouseListener(this);

        JScrollPane scrollPane = new JScrollPane(list);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.insets.top = 2;
        gbc.insets.left = 2;
        gbc.insets.bottom = 2;
        add(scrollPane, DialogUtil.px(gbc));

        AWTUtil.setFocusable(scrollPane, false);

        // The entry and the list are tied to one AutoCompletion, which supplies the list's rows
        // from the installed choices.
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        autoCompletion.setAppendOnAccept(true);

        // CTRL+SPACE and SPACE are the append key strokes.
        AWTKeyStroke[] keys = {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
            AWTKeyStroke.getAWTKeyStroke(' '),
        };
        autoCompletion.setAppendKeyStrokes(keys);
    }

    /**
     * Greys out wildcard rows and picks a font per row: bold for text or wildcard choices, italic
     * for choices with a template, plain otherwise. The three fonts are derived from the list's
     * font on the first call and cached, so later changes to the list font are not reflected.
     */
    private static final class RendererImpl extends ZebraRenderer
    {
        private Font normalFont;
        private Font boldFont;
        private Font italicFont;

        public Component getListCellRendererComponent(
            JList list, Object value, int index, boolean selected,
            boolean hasFocus)
        {
            super.getListCellRendererComponent(
                list, value, index, selected, hasFocus);

            final FieldChoice fieldChoice = (FieldChoice) value;
            setEnabled(! fieldChoice.wildcard);

            if (normalFont == null) {
                Font font = list.getFont();
                normalFont = new Font(font.getFamily(), Font.PLAIN, font.getSize());
                boldFont = new Font(font.getFamily(), Font.BOLD, font.getSize());
                italicFont = new Font(font.getFamily(), Font.ITALIC, font.getSize());
            }

            Font font;
            // Text and wildcard take precedence, so a text choice that also has a template is
            // still bold.
            if (fieldChoice.text || fieldChoice.wildcard) {
                font = boldFont;
            } else if (fieldChoice.template != null) {
                font = italicFont;
            } else {
                font = normalFont;
            }

            setFont(font);
            return this;
        }
    }

    /**
     * "ok" comes from the OK button and from Enter in the entry; "cancel" comes from the cancel
     * button.
     */
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();

        if ("ok".equals(command)) {
            ok();
        } else if ("cancel".equals(command)) {
            cancel();
        }
    }

    /**
     * A single click copies the row's text into the entry and accepts it at once, as OK would.
     * Only click count 1 acts, so in a double-click the first event has already accepted and
     * cleared the form.
     */
    public void mouseClicked(MouseEvent e)
    {
        int clickCount = e.getClickCount();

        if (clickCount == 1) {
            int index = list.locationToIndex(e.getPoint());
            // locationToIndex gives -1 only when the list is empty.
            if (index >= 0) {
                Object value = list.getModel().getElementAt(index);
                String string = AutoCompletion.toString(value);
                if (string != null) {
                    autoCompletion.setEntry(string);
                    ok();
                }
            }
        }
    }

    /**
     * The remaining MouseListener methods are required by the interface and do nothing.
     */
    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * Example with choices [title, para, *]: "para" matches the fixed label exactly, while
     * "ns:foo" is tried against the wildcard's name class. Empty or blank text only marks the
     * field as bad and fires nothing.
     */
    private void ok()
    {
        String entryText = autoCompletion.acceptEntry().trim();
        if (entryText.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }

        FieldChoice choice = null;

        final ChoicesBase choices =
            (ChoicesBase) autoCompletion.getChoices();
        final FieldChoice[] list =
            (FieldChoice[]) choices.getAll();

        // Search for a matching fixed field choice.
        int i;
        // Exact, case-sensitive label match. On a wildcard the loop stops with i at that
        // wildcard's index, which the next step starts from; with no wildcards i ends at
        // list.length and that step is skipped.
        for (i = 0; i < list.length; ++i) {
            FieldChoice fieldChoice = list[i];
            if (fieldChoice.wildcard) {
                break;
            }

            if (fieldChoice.label.equals(entryText)) {
                choice = fieldChoice;
                break;
            }
        }

        String errorMessage = null;

        // Did user enter a QName matching one of the wildcard field choices?
        if (choice == null && i < list.length) {
            // A null result means the text is not a well-formed QName.
            Name name = Name.parse(entryText, false, context);
            if (name != null) {
                for (; i < list.length; ++i) {
                    FieldChoice fieldChoice = list[i];

                    final NameClass fieldNameClass =
                        fieldChoice.field.getFieldNameClass();
                    // Choices with no name class are skipped.
                    if (fieldNameClass != null &&
                        fieldNameClass.containsName(name)) {
                        // The name is set on a copy so the shared wildcard entry in the list stays
                        // unchanged for later searches.
                        choice = fieldChoice.copy();
                        choice.name = name;
                        break;
                    }
                }

                if (choice == null) {
                    // Name is well formed but does not match any wildcard
                    // field choice.
                    errorMessage = Msg.msg("FC.notMatchedByAWildcard", entryText);
                }
            } else {
                errorMessage = Msg.msg("FC.malformedQName", entryText);
            }
        }

        // With only fixed choices and no label match, errorMessage stays null, so the field is
        // marked bad with no alert.
        if (choice == null) {
            DialogUtil.badField(entry);
            if (errorMessage != null) {
                Alert.showError(this, errorMessage);
            }
            return;
        }

        done(choice);
    }

    private void cancel()
    {
        // A null choice in the event is how listeners tell a cancel from a selection.
        done(null);
    }

    private void done(FieldChoice choice)
    {
        // The form is cleared before listeners run, so a listener that calls fillForm again inside
        // the callback is not undone afterwards.
        clearForm();
        fireFieldSelected(new FieldChooserEvent(this, choice));
    }

    private void fireFieldSelected(FieldChooserEvent e)
    {
        // EventListenerList stores class/listener pairs in one flat array; stepping back by 2 from
        // the last pair notifies the most recently added listener first.
        Object[] list = listenerList.getListenerList();
        for (int i = list.length-2; i >= 0; i -= 2) {
            if (list[i] == FieldChooserListener.class) {
                ((FieldChooserListener) list[i+1]).fieldSelected(e);
            }
        }
    }

    public JButton getOKButton()
    {
        return okButton;
    }

    public JTextField getTextField()
    {
        return entry;
    }

    public void addFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.add(FieldChooserListener.class, listener);
    }

    public void removeFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.remove(FieldChooserListener.class, listener);
    }

    /**
     * Re-enables every control that clearForm disabled and empties the entry before installing the
     * new choices.
     */
    public void fillForm(FieldChoice[] list, Element context)
    {
        this.context = context;

        cancelButton.setEnabled(true);
        okButton.setEnabled(true);

        entry.setEnabled(true);
        entry.setEditable(true);
        entry.setText("");

        this.list.setEnabled(true);

        ChoicesBase choices;
        // MinimalChoices filters the list by the typed prefix; SimpleChoices always shows the full
        // list and only moves the first-match row.
        if (AutoCompletion.getPreferMinimalChoices()) {
            choices = new MinimalChoices(list);
        } else {
            choices = new SimpleChoices(list);
        }
        autoCompletion.setChoices(choices);

        // With a single possible choice its label is filled in and selected, so typing replaces
        // it.
        if (list.length == 1 && list[0].isPossibleChoice()) {
            autoCompletion.setEntry(list[0].label);
            entry.selectAll();
        }

        autoCompletion.suggest();
    }

    /**
     * Keeps the full array; ok reads it through getAll to search every choice regardless of
     * filtering, and casts the installed choices to this type.
     */
    private abstract static class ChoicesBase
        implements AutoCompletion.Choices
    {
        protected FieldChoice[] list;

        protected ChoicesBase(FieldChoice[] list)
        {
            this.list = list;
        }

        public Object[] getAll()
        {
            return list;
        }
    }

    private static final class SimpleChoices extends ChoicesBase
    {
        public SimpleChoices(FieldChoice[] list)
        {
            super(list);
        }

        /**
         * Example with [title, para, *]: "pa" sets first to 1; "x" has no fixed match, reaches the
         * wildcard at 2 and, being an XML name, sets first to 2; "1x" is not a name, so first
         * stays -1. An empty prefix marks no row.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
        {
            // Both fixed field and wildcard field choices.
            choices.list = list;
            choices.first = -1;

            int i;

            if (prefix.length() == 0) {
                // Nothing to suggest.
            } else {
                // 1) Try to match prefix with a fixed field choice.
                for (i = 0; i < list.length; ++i) {
                    FieldChoice choice = list[i];
                    if (choice.wildcard) {
                        break;
                    }
                    if (choice.label.startsWith(prefix)) {
                        choices.first = i;
                        break;
                    }
                }

                // 2) Try to match prefix with a wildcard field choice in
                // which case prefix must look like a QName.
                if (i < list.length) {
                    // After a fixed match i still holds that match's index, so this line leaves
                    // first unchanged.
                    if (XMLText.isName(prefix)) {
                        choices.first = i;
                    }
                }
            }
        }

        /**
         * Returns false because getChoices always hands back the same full array.
         */
        public boolean choiceListDependsOnPrefix()
        {
            return false;
        }
    }

    private static final class MinimalChoices extends ChoicesBase
    {
        public MinimalChoices(FieldChoice[] list)
        {
            super(list);
        }

        /**
         * Example with [title, table, para, *]: prefix "t" gives [title, table, *] with first 0,
         * "q" gives [*], and "1" gives an empty list with first -1.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList choices)
        {
            if (prefix.length() == 0) {
                // Both fixed field and wildcard field choices.
                choices.list = list;
                choices.first = -1;
                return;
            }

            // Sized for the case where every choice is kept, then trimmed to len below.
            FieldChoice[] result = new FieldChoice[list.length];
            int len = 0;

            // Fixed field choices.
            int i;
            for (i = 0; i < list.length; ++i) {
                FieldChoice choice = list[i];
                if (choice.wildcard) {
                    break;
                }
                if (choice.label.startsWith(prefix)) {
                    result[len++] = choice;
                }
            }

            if (i < list.length) {
                // Wildcard field choices.
                if (XMLText.isName(prefix)) {
                    // 'prefix' looks like a QName. Offer all the
                    // wildcard field choices.
                    for (; i < list.length; ++i) {
                        result[len++] = list[i];
                    }
                }
            }

            if (len != result.length) {
                FieldChoice[] tmp = new FieldChoice[len];
                System.arraycopy(result, 0, tmp, 0, len);
                result = tmp;
            }

            choices.list = result;
            choices.first = len > 0 ? 0 : -1;
        }

        public boolean choiceListDependsOnPrefix()
        {
            // Returns true because the returned array varies with the prefix.
            return true;
        }
    }

    /**
     * Drops the choices and context and disables every control, leaving the chooser inert until
     * the next fillForm.
     */
    public void clearForm()
    {
        context = null;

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
