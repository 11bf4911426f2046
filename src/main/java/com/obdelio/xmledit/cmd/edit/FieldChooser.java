/*
 * Shows cancel and OK icon buttons, a text entry and a scrollable list of FieldChoice values, with
 * AutoCompletion linking the entry to the list as the user types. fillForm installs the choices,
 * the context element and a prefix strategy, either SimpleChoices or MinimalChoices. ok() turns
 * the typed text into a choice: first an exact label match among non-wildcard entries, then the
 * first wildcard whose name class contains the parsed name. done() then clears the form and
 * notifies every registered FieldChooserListener. Every scan stops at the first wildcard, so
 * choice arrays are expected to list all wildcards last, and clearForm disables the controls, so
 * fillForm is needed before each use.
 */
package com.obdelio.xmledit.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;
import com.obdelio.xml.validate.NameClass;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;

/**
 * Gracefully displays a list of {@link FieldChoice} allowing the
 * user to fill a field by just typing a few characters.
 *
 * <p>
 * Inherits the user's preference for discovering suggestions by
 * scrolling the list.
 * You may call {@link AutoCompletion#setPreferMinimalChoices
 * setPreferMinimalChoices} if you want to override this behavior.
 */
@SuppressWarnings({"serial"})
public class FieldChooser extends JPanel
    implements ActionListener, MouseListener
{
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList list;
    private AutoCompletion autoCompletion;
    // Holds alternating class and listener entries; fireFieldSelected walks it in pairs.
    private EventListenerList listenerList = new EventListenerList();

    /** Used only by fillForm(). */
    private Element context = null;

    /**
     * Constructs a FieldChooser.
     */
    public FieldChooser()
    {
        // Defaults to 15 visible list rows and a 20-column text field.
        this(15, 20);
    }

    /**
     * Constructs a FieldChooser.
     * @param visibleRows the number of element type choices displayed
     *   in the list at a time.
     * @param columns the number of columns of the text field displayed
     *   for filling the field.
     */
    public FieldChooser(int visibleRows, int columns)
    {
        // Row 0 holds cancel, OK and the entry; row 1 holds the list spanning all three columns.
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();

        cancelButton = new JButton(
            new ImageIcon(FieldChooser.class.getResource("cancel.png")));
        // The tooltip is the localized text followed by the Escape key's name in brackets.
        StringBuilder tip = new StringBuilder(Msg.msg("FC.cancelToolTip"));
        tip.append(" [");
        tip.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        tip.append(']');
        cancelButton.setToolTipText(tip.toString());
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets.top = 2;
        gbc.insets.left = 2;

        add(cancelButton, gbc);

        okButton = new JButton(
            new ImageIcon(FieldChooser.class.getResource("ok.png")));
        tip = new StringBuilder(Msg.msg("FC.okToolTip"));
        tip.append(" [");
        tip.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        tip.append(']');
        okButton.setToolTipText(tip.toString());
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);

        ++gbc.gridx;
        gbc.insets.left = 2;

        add(okButton, gbc);

        entry = new JTextField(columns);
        // Pressing Enter in the entry sends the same "ok" command as the OK button.
        entry.setActionCommand("ok");
        entry.addActionListener(this);

        ++gbc.gridx;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.right = 2;

        add(entry, gbc);

        list = new JList();
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(visibleRows);
        list.setCellRenderer(new RendererImpl());
        list.addMouseListener(this);

        JScrollPane scroll = new JScrollPane(list);

        gbc.gridx = 0;
        ++gbc.gridy;
        // Spanning three columns puts the list under both buttons and the entry, and weighty 1
        // gives it the extra vertical space.
        gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weighty = 1;
        gbc.insets.top = 2;
        gbc.insets.left = 2;
        gbc.insets.bottom = 2;

        add(scroll, gbc);

        AWTUtil.setFocusable(scroll, false);

        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        autoCompletion.setAppendOnAccept(true);

        // Ctrl+Space and a plain space are the keystrokes handed to AutoCompletion as append keys.
        AWTKeyStroke[] keys = {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK),
            AWTKeyStroke.getAWTKeyStroke(' ')
        };
        autoCompletion.setAppendKeyStrokes(keys);
    }

    // Greys out wildcard rows by disabling them, shows text and wildcard choices in bold, template
    // choices in italic and the rest plain, and alternates row backgrounds.
    private static final class RendererImpl extends DefaultListCellRenderer
    {
        public RendererImpl()
        {
        }

        public Component getListCellRendererComponent(JList list,
            Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(
                list, value, index, isSelected, cellHasFocus);

            FieldChoice choice = (FieldChoice) value;
            setEnabled(!choice.wildcard);

            // Fonts and colors are derived once, from the list's font and colors at the first
            // render, and then reused for every cell.
            if (normalFont == null) {
                Font font = list.getFont();
                normalFont = new Font(font.getFamily(), Font.PLAIN,
                    font.getSize());
                boldFont = new Font(font.getFamily(), Font.BOLD,
                    font.getSize());
                italicFont = new Font(font.getFamily(), Font.ITALIC,
                    font.getSize());

                evenBg = list.getBackground();
                // Odd rows: same color with the blue component capped.
                oddBg = new Color(evenBg.getRed(), evenBg.getGreen(),
                    Math.min(224, evenBg.getBlue()));
                selBg = list.getSelectionBackground();
            }

            // Text or wildcard choices get bold; otherwise a template choice gets italic and
            // anything else plain.
            Font font = (!choice.text && !choice.wildcard) ?
                (choice.template != null ? italicFont : normalFont) :
                boldFont;
            setFont(font);

            Color bg;
            // Selected rows use the selection color; otherwise rows 0, 2, 4 use the even color and
            // rows 1, 3, 5 the odd one.
            if (isSelected)
                bg = selBg;
            else
                bg = index % 2 == 0 ? evenBg : oddBg;

            setBackground(bg);
            return this;
        }

        private Font normalFont;
        private Font boldFont;
        private Font italicFont;
        private Color evenBg;
        private Color oddBg;
        private Color selBg;
    }

    // Actions
    // -------

    public void actionPerformed(ActionEvent evt)
    {
        String command = evt.getActionCommand();

        if ("ok".equals(command))
            ok();
        else if ("cancel".equals(command))
            cancel();
    }

    public void mouseClicked(MouseEvent evt)
    {
        // A single click commits at once: the clicked row's string goes into the entry and ok()
        // runs as if OK were pressed.
        if (evt.getClickCount() == 1) {
            int index = list.locationToIndex(evt.getPoint());
            // locationToIndex gives a negative index when no row is found, for example on an empty
            // list.
            if (index >= 0) {
                Object choice = list.getModel().getElementAt(index);
                String text = AutoCompletion.toString(choice);

                // A null string from AutoCompletion.toString leaves the click without effect.
                if (text != null) {
                    autoCompletion.setEntry(text);
                    ok();
                }
            }
        }
    }

    public void mousePressed(MouseEvent evt)
    {
    }

    public void mouseReleased(MouseEvent evt)
    {
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    // Resolves the entry to a FieldChoice, or leaves the chooser open with the entry flagged as
    // bad.
    private void ok()
    {
        // Blank or whitespace-only input is rejected before any matching.
        String text = autoCompletion.acceptEntry().trim();
        if (text.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }

        FieldChoice choice = null;
        String errmsg = null;

        // The cast holds because fillForm only installs ChoicesBase subclasses, and getAll returns
        // the full array given to fillForm, not the filtered list MinimalChoices may be showing.
        FieldChoice[] array = (FieldChoice[])
            ((ChoicesBase) autoCompletion.getChoices()).getAll();

        int i;
        // Exact labels are compared only up to the first wildcard, which leaves i on it; with
        // [para, list, *] and text "x", i ends at 2.
        for (i=0; i<array.length; ++i) {
            FieldChoice current = array[i];
            if (current.wildcard) {
                break;
            }

            if (current.label.equals(text)) {
                choice = current;
                break;
            }
        }

        // This branch runs only when no label matched and at least one wildcard exists.
        if (choice == null && i < array.length) {
            // This is a wildcard.

            Name name = Name.parse(text, false, context);
            if (name == null) {
                errmsg = Msg.msg("FC.malformedQName", text);
            } else {
                // Continues from the first wildcard; the matching wildcard is copied and the copy
                // gets the parsed name, so the shared entry in the array is not changed.
                for (; i<array.length; ++i) {
                    FieldChoice wcard = array[i];
                    NameClass nameClass = wcard.field.getFieldNameClass();

                    if (nameClass != null && nameClass.containsName(name)) {
                        choice = wcard.copy();
                        choice.name = name;
                        break;
                    }
                }

                if (choice == null) {
                    errmsg = Msg.msg("FC.notMatchedByAWildcard", text);
                }
            }
        }

        // An error alert appears only for a malformed name or an unmatched wildcard; unmatched
        // text with no wildcards only flags the entry.
        if (choice == null) {
            DialogUtil.badField(entry);
            if (errmsg != null) {
                Alert.showError(this, errmsg);
            }
            return;
        }

        done(choice);
    }

    private void cancel()
    {
        done(null);
    }

    private void done(FieldChoice choice)
    {
        // The form is cleared before listeners are notified, so they see an emptied, disabled
        // chooser.
        clearForm();

        fireFieldSelected(new FieldChooserEvent(this, choice));
    }

    // Events
    // ------

    private void fireFieldSelected(FieldChooserEvent evt)
    {
        Object[] list = listenerList.getListenerList();

        // Entries come as class/listener pairs; walking from the end notifies the most recently
        // added listener first.
        for (int i = list.length - 2; i >= 0; i -= 2) {
            if (list[i] == FieldChooserListener.class) {
                ((FieldChooserListener) list[i + 1]).fieldSelected(evt);
            }
        }
    }

    // Accessors
    // ---------

    /**
     * Returns the OK button.
     */
    public JButton getOKButton()
    {
        return okButton;
    }

    /**
     * Returns the JTextField into which the user may type the value
     * of the field being filled.
     */
    public JTextField getTextField()
    {
        return entry;
    }

    /**
     * Adds listener to receive field selection events.
     */
    public void addFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.add(FieldChooserListener.class, listener);
    }

    /**
     * Removes listener for field selection events.
     */
    public void removeFieldChooserListener(FieldChooserListener listener)
    {
        listenerList.remove(FieldChooserListener.class, listener);
    }

    // Keeps the complete choice array so that getAll, used by ok(), always sees every choice.
    private static abstract class ChoicesBase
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
         * Always shows the full array and only sets the row to highlight: the first non-wildcard
         * label starting with the prefix, else the first wildcard if the prefix is an XML name,
         * else -1.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList result)
        {
            result.list = list;
            result.first = -1;

            // An empty prefix highlights nothing.
            if (prefix.length() == 0) {
                return;
            }

            int i;
            for (i=0; i<list.length; ++i) {
                FieldChoice choice = list[i];
                if (choice.wildcard) {
                    break;
                }

                if (choice.label.startsWith(prefix)) {
                    result.first = i;
                    return;
                }
            }

            if (i < list.length && XMLText.isName(prefix)) {
                result.first = i;
            }
        }

        /**
         * Returning false means the displayed list does not change as the prefix changes.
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
         * Builds a reduced list: the non-wildcard labels starting with the prefix, then every
         * wildcard if the prefix is an XML name; with [para, pre, *w] and prefix "p" it yields all
         * three, with first set to 0.
         */
        public void getChoices(String prefix, AutoCompletion.ChoiceList result)
        {
            if (prefix.length() == 0) {
                result.list = list;
                result.first = -1;
                return;
            }

            int i;

            FieldChoice[] choices = new FieldChoice[list.length];
            int n = 0;

            for (i=0; i<list.length; ++i) {
                FieldChoice choice = list[i];
                if (choice.wildcard) {
                    break;
                }

                if (choice.label.startsWith(prefix)) {
                    choices[n++] = choice;
                }
            }

            if (i < list.length && XMLText.isName(prefix)) {
                for (; i<list.length; ++i) {
                    choices[n++] = list[i];
                }
            }

            // The array is trimmed only when some entries were dropped; if every choice survived,
            // the full-size array is used as is.
            if (n != choices.length) {
                FieldChoice[] nchoices = new FieldChoice[n];
                System.arraycopy(choices, 0, nchoices, 0, n);
                choices = nchoices;
            }

            result.list = choices;
            result.first = n > 0 ? 0 : -1;
        }

        public boolean choiceListDependsOnPrefix()
        {
            return true;
        }
    }

    // Empty data used to blank the list in clearForm.
    private static final Object[] NO_DATA = new Object[0];

    /**
     * Fills the form.
     * @param choices a non-empty array of field choices.
     * @param context element for resolving ':' in wildcards.
     */
    public void fillForm(FieldChoice[] choices, Element context)
    {
        // Stored for ok() and reset to null by clearForm.
        this.context = context;

        cancelButton.setEnabled(true);
        okButton.setEnabled(true);
        entry.setEnabled(true);
        entry.setEditable(true);

        entry.setText("");
        list.setEnabled(true);

        ChoicesBase result;

        // The preference is read on each fill, so a change takes effect the next time the form is
        // filled.
        if (AutoCompletion.getPreferMinimalChoices()) {
            result = new MinimalChoices(choices);
        } else {
            result = new SimpleChoices(choices);
        }

        autoCompletion.setChoices(result);

        // A single usable choice is pre-filled and fully selected, so Enter accepts it and typing
        // replaces it.
        if (choices.length == 1 && choices[0].isPossibleChoice()) {
            autoCompletion.setEntry(choices[0].label);
            entry.selectAll();
        }

        autoCompletion.suggest();
    }

    /**
     * Clears the form.
     */
    public void clearForm()
    {
        // Puts every control in its disabled, empty state until the next fillForm.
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
