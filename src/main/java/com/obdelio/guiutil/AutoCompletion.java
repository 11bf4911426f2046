package com.obdelio.guiutil;

import com.obdelio.util.Console;
import com.obdelio.util.ProgressMonitor;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Auto-completion for a text field: while the user types, the choices
 * matching the text typed so far (the prefix) are suggested in a list (the
 * one passed to {@link #setList}, else a popup below the field), the first
 * matching choice being selected. The selected suggestion may be appended
 * to the text by pressing one of the <em>append key strokes</em> (see
 * {@link #setAppendKeyStrokes}) or, depending on the {@link AppendMode},
 * automatically.
 */
public class AutoCompletion {
    // ------------------------------------------------------------------------
    // Choices
    // ------------------------------------------------------------------------

    /**
     * The result of {@link Choices#getChoices}: the choices to be listed and
     * the index of the one to be suggested (-1 if none).
     */
    public static final class ChoiceList {
        /**
         * Defaults to the empty array, so callers can read list.length without a null check; -1
         * means no suggestion.
         */
        public Object[] list = NO_ITEMS;
        public int first = -1;
    }

    /**
     * The choices of an auto-completion. A choice is any object; its text
     * is given by {@link AutoCompletion#toString(Object)}.
     */
    public interface Choices {
        /**
         * Stores in <code>result</code> the choices to be listed for the
         * specified prefix.
         */
        void getChoices(String prefix, ChoiceList result);

        /**
         * Returns true if the list of choices depends on the prefix (only
         * the matching choices are listed), false if all the choices are
         * always listed (only the suggested one changes).
         */
        boolean choiceListDependsOnPrefix();
    }

    /**
     * Choices which may take time to compute and report progress while
     * doing so.
     */
    public interface SlowChoices extends Choices {
        /**
         * Same as {@link Choices#getChoices} but reports progress to
         * <code>monitor</code>, which may be null.
         */
        void getChoices(String prefix, ChoiceList result,
                        ProgressMonitor monitor);
    }

    /**
     * A choice which may be no more than a template (e.g. a wildcard): it
     * is a possible (actual) choice only if isPossibleChoice returns true.
     */
    public interface PossibleChoice {
        boolean isPossibleChoice();
    }

    /**
     * A choice having, besides its text (its toString), a description and a
     * location, both possibly null. {@link #RICH_CHOICE_RENDERER} displays
     * the description after the text.
     */
    public interface RichChoice {
        String getChoiceDescription();

        URL getChoiceLocation();
    }

    /**
     * Base class of choices which are all known, as an array (the
     * <code>list</code> field, or whatever an overridden {@link #getAll}
     * returns).
     */
    public abstract static class ChoicesBase implements Choices {
        protected Object[] list;

        protected ChoicesBase(Object[] list) {
            this.list = list;
        }

        public Object[] getAll() {
            return list;
        }
    }

    /**
     * Lists all the choices and suggests the first one starting with the
     * prefix.
     */
    public static class SimpleChoices extends ChoicesBase {
        public SimpleChoices(Object[] list) {
            super(list);
        }

        public void getChoices(String prefix, ChoiceList result) {
            simpleChoiceList(getAll(), prefix, result);
        }

        public boolean choiceListDependsOnPrefix() {
            return false;
        }
    }

    /**
     * Lists only the choices starting with the prefix and suggests the first
     * one.
     */
    public static class MinimalChoices extends ChoicesBase {
        public MinimalChoices(Object[] list) {
            super(list);
        }

        public void getChoices(String prefix, ChoiceList result) {
            minimalChoiceList(getAll(), prefix, result);
        }

        public boolean choiceListDependsOnPrefix() {
            return true;
        }
    }

    private static final Object[] NO_ITEMS = new Object[0];

    /**
     * No choices at all.
     */
    public static final Choices NO_CHOICES = new SimpleChoices(NO_ITEMS);

    /**
     * The rule of {@link SimpleChoices}: <code>result</code> gets all the
     * choices (<code>all</code> may be null: none) and the index of the
     * first one whose text starts with <code>prefix</code>; -1 if there is
     * none or if the prefix is empty.
     */
    public static void simpleChoiceList(Object[] all, String prefix,
                                        ChoiceList result) {
        // A null array becomes the empty one; any other array is stored as is, not copied.
        result.list = (all == null) ? NO_ITEMS : all;
        result.first = -1;

        // An empty prefix suggests nothing, even though every text starts with "".
        if (prefix.length() > 0) {
            for (int i = 0; i < result.list.length; ++i) {
                String text = toString(result.list[i]);
                // A choice with null text (null, or not a possible choice) stays in the list but
                // is never suggested.
                if (text != null && text.startsWith(prefix)) {
                    result.first = i;
                    break;
                }
            }
        }
    }

    /**
     * The rule of {@link MinimalChoices}: <code>result</code> gets the
     * choices whose text starts with <code>prefix</code> (all of them if the
     * prefix is empty, then with no suggestion) and suggests the first one.
     */
    public static void minimalChoiceList(Object[] all, String prefix,
                                         ChoiceList result) {
        if (all == null) {
            all = NO_ITEMS;
        }

        // With an empty prefix the caller's array itself becomes result.list, so both share it.
        if (prefix.length() == 0) {
            result.list = all;
            result.first = -1;
            return;
        }

        // Sized for the worst case, then trimmed. Example: all = {"ab", "ac", "b"}, prefix "a"
        // gives count 2, list {"ab", "ac"}, first 0.
        Object[] matching = new Object[all.length];
        int count = 0;
        for (Object choice : all) {
            String text = toString(choice);
            if (text != null && text.startsWith(prefix)) {
                matching[count++] = choice;
            }
        }

        Object[] list = new Object[count];
        System.arraycopy(matching, 0, list, 0, count);
        result.list = list;
        result.first = (count > 0) ? 0 : -1;
    }

    /**
     * Returns the text of a choice: its toString; null for a null choice and
     * for a {@link PossibleChoice} which is not a possible choice.
     */
    public static String toString(Object choice) {
        if (choice == null ||
            (choice instanceof PossibleChoice &&
             !((PossibleChoice) choice).isPossibleChoice())) {
            return null;
        }
        return choice.toString();
    }

    /**
     * Renders a {@link RichChoice} as its text followed by its description
     * (grayed); other choices as their toString.
     */
    public static final ListCellRenderer<Object> RICH_CHOICE_RENDERER =
        new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(
                JList<?> list, Object value, int index,
                boolean isSelected, boolean cellHasFocus) {
                // The superclass sets the plain text and the selection colors; only a RichChoice
                // with a nonempty description is rewritten as HTML.
                super.getListCellRendererComponent(list, value, index,
                                                   isSelected, cellHasFocus);
                if (value instanceof RichChoice) {
                    String description =
                        ((RichChoice) value).getChoiceDescription();
                    if (description != null && description.length() > 0) {
                        StringBuilder html = new StringBuilder("<html>");
                        DialogUtil.appendHTML(value.toString(), html);
                        // A selected row keeps the description in the selection foreground; other
                        // rows show it in gray.
                        html.append(isSelected ? " &mdash; " :
                                    " <font color=\"gray\">&mdash; ");
                        DialogUtil.appendHTML(description, html);
                        setText(html.toString());
                    }
                }
                return this;
            }
        };

    // ------------------------------------------------------------------------
    // Preferences shared by all instances
    // ------------------------------------------------------------------------

    /**
     * How a suggestion is appended to the text being typed: never
     * (<code>NONE</code>), when the user presses an append key stroke
     * (<code>MANUAL</code>), or automatically after each typed character,
     * the appended part being selected so that typing replaces it
     * (<code>AUTO</code>; append key strokes also work).
     */
    public enum AppendMode {
        NONE, MANUAL, AUTO
    }

    /**
     * Both preferences are read and written only through synchronized static accessors, so they
     * hold one lock: the class.
     */
    private static AppendMode defaultAppendMode = AppendMode.MANUAL;
    private static boolean preferMinimalChoices = false;

    /**
     * Sets the append mode of the auto-completions created after this call.
     */
    public static synchronized void setDefaultAppendMode(AppendMode mode) {
        defaultAppendMode = mode;
    }

    private static synchronized AppendMode getDefaultAppendMode() {
        return defaultAppendMode;
    }

    /**
     * Sets whether users prefer {@link MinimalChoices} (only the matching
     * choices listed) to {@link SimpleChoices}. Only a hint given to the
     * code creating choices.
     */
    public static synchronized void setPreferMinimalChoices(boolean prefer) {
        preferMinimalChoices = prefer;
    }

    public static synchronized boolean getPreferMinimalChoices() {
        return preferMinimalChoices;
    }

    /**
     * Ctrl+Space: the append key stroke of fields which may contain spaces.
     */
    public static final AWTKeyStroke[] KEY_STROKES1 = {
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
    };

    /**
     * Space and Ctrl+Space: the append key strokes of fields which cannot
     * contain spaces.
     */
    public static final AWTKeyStroke[] KEY_STROKES2 = {
        KeyStroke.getKeyStroke(' '),
        KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK)
    };

    // ------------------------------------------------------------------------
    // Instance
    // ------------------------------------------------------------------------

    private static final String APPEND_ACTION = "AutoCompletion.append";
    private static final String DOWN_ACTION = "AutoCompletion.down";
    private static final String UP_ACTION = "AutoCompletion.up";
    private static final String HIDE_ACTION = "AutoCompletion.hide";

    private final JTextField field;
    /**
     * Captured at construction: setDefaultAppendMode affects only instances created later.
     */
    private final AppendMode appendMode;
    private Choices choices;
    private boolean appendOnAccept;
    private AWTKeyStroke[] appendKeyStrokes = NO_KEY_STROKES;
    /**
     * Empty rather than null, so setAppendKeyStrokes can always loop over the previous strokes.
     */
    private static final AWTKeyStroke[] NO_KEY_STROKES = new AWTKeyStroke[0];

    private JList<Object> list;         // Set by setList.
    private JList<Object> popupList;    // Used when list is null.
    private JScrollPane popupScroller;
    private Popup popup;
    private int visibleSuggestionCount = 8;

    /**
     * True only inside setEntry, so the document listener ignores this object's own text changes
     * and does not start another suggest.
     */
    private boolean changingText;       // Text changed by this object.

    public AutoCompletion(JTextField field) {
        this.field = field;
        appendMode = getDefaultAppendMode();

        field.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                textChanged(true);
            }

            public void removeUpdate(DocumentEvent e) {
                textChanged(false);
            }

            // Attribute changes leave the text unchanged, so nothing is recomputed.
            public void changedUpdate(DocumentEvent e) {
            }
        });

        field.addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                hidePopup();
            }
        });

        field.getActionMap().put(APPEND_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                appendSuggestion();
            }
        });
        field.getActionMap().put(DOWN_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                moveSelection(1);
            }
        });
        field.getActionMap().put(UP_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                moveSelection(-1);
            }
        });
        field.getActionMap().put(HIDE_ACTION, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                hidePopup();
            }
        });
        // Up and Down are bound for the field's whole life; Escape is bound only while the popup
        // is open.
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0),
                                DOWN_ACTION);
        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0),
                                UP_ACTION);
    }

    /**
     * Specifies the list where suggestions are displayed. By default, a
     * popup below the text field is used.
     */
    public void setList(JList list) {
        // Once a list is set, suggest never shows or hides the popup, so any open popup is closed
        // now.
        hidePopup();
        @SuppressWarnings("unchecked")
        JList<Object> l = (JList<Object>) list;
        this.list = l;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setModel(new DefaultListModel<Object>());
    }

    /**
     * Number of rows of the suggestion popup.
     */
    public void setVisibleSuggestionCount(int count) {
        visibleSuggestionCount = count;
    }

    /**
     * If true, {@link #acceptEntry} replaces the text by the suggestion
     * selected in the list, if any.
     */
    public void setAppendOnAccept(boolean append) {
        appendOnAccept = append;
    }

    /**
     * Specifies the key strokes which append the selected suggestion to the
     * text (e.g. {@link #KEY_STROKES1}). These key strokes are consumed.
     */
    public void setAppendKeyStrokes(AWTKeyStroke[] keyStrokes) {
        // The previous strokes are unbound first, so replacing the set leaves no stale binding to
        // APPEND_ACTION. Null means no strokes.
        for (AWTKeyStroke keyStroke : appendKeyStrokes) {
            field.getInputMap().remove(toKeyStroke(keyStroke));
        }

        appendKeyStrokes = (keyStrokes == null) ? NO_KEY_STROKES : keyStrokes;
        for (AWTKeyStroke keyStroke : appendKeyStrokes) {
            field.getInputMap().put(toKeyStroke(keyStroke), APPEND_ACTION);
        }
    }

    /**
     * Input maps are keyed by KeyStroke. A stroke with a key char becomes a typed-key stroke for
     * that char, without modifiers; any other is rebuilt from its code, modifiers and release
     * flag.
     */
    private static KeyStroke toKeyStroke(AWTKeyStroke keyStroke) {
        if (keyStroke instanceof KeyStroke) {
            return (KeyStroke) keyStroke;
        }
        return (keyStroke.getKeyChar() != KeyEvent.CHAR_UNDEFINED) ?
            KeyStroke.getKeyStroke(keyStroke.getKeyChar()) :
            KeyStroke.getKeyStroke(keyStroke.getKeyCode(),
                                   keyStroke.getModifiers(),
                                   keyStroke.isOnKeyRelease());
    }

    /**
     * Specifies the choices; null means none.
     */
    public void setChoices(Choices choices) {
        this.choices = choices;
        // Null choices clear the suggestions at once; non-null choices take effect only at the
        // next suggest.
        if (choices == null) {
            setSuggestions(NO_ITEMS, -1);
            hidePopup();
        }
    }

    public Choices getChoices() {
        return choices;
    }

    /**
     * Stores in <code>result</code> the choices for the specified prefix.
     * {@link SlowChoices} report their progress to the text field when it is
     * a {@link ProgressTextField}.
     */
    public void listChoices(String prefix, ChoiceList result) {
        if (choices == null) {
            result.list = NO_ITEMS;
            result.first = -1;
        } else if (choices instanceof SlowChoices) {
            // The field is passed as the monitor only when it implements ProgressMonitor;
            // otherwise the slow choices get null.
            ProgressMonitor monitor = (field instanceof ProgressMonitor) ?
                (ProgressMonitor) field : null;
            ((SlowChoices) choices).getChoices(prefix, result, monitor);
        } else {
            choices.getChoices(prefix, result);
        }
    }

    /**
     * Replaces the text of the field, without suggesting anything (see
     * {@link #suggest}).
     */
    public void setEntry(String text) {
        // The finally clause clears the flag even if setText throws; a flag left true would make
        // every later edit ignored.
        changingText = true;
        try {
            field.setText(text);
        } finally {
            changingText = false;
        }
    }

    /**
     * Lists the choices for the text of the field and selects the suggested
     * one. The popup, if used, is shown only while the field has the focus.
     */
    public void suggest() {
        ChoiceList result = new ChoiceList();
        listChoices(field.getText(), result);
        setSuggestions(result.list, result.first);

        if (list == null) {
            // Hides the popup when there is nothing to show, or when the field lost focus or
            // visibility before the deferred suggest ran.
            if (result.list.length > 0 && field.isShowing() &&
                field.hasFocus()) {
                showPopup();
            } else {
                hidePopup();
            }
        }
    }

    /**
     * Called when the user accepts the text of the field (e.g. clicks OK).
     * If appendOnAccept is true and a suggestion is selected, the text is
     * replaced by this suggestion. Returns the text of the field.
     */
    public String acceptEntry() {
        hidePopup();

        if (appendOnAccept) {
            // With no selection the value is null, toString gives null, and the text is left
            // unchanged.
            String suggestion = toString(getSuggestionList().getSelectedValue());
            if (suggestion != null) {
                setEntry(suggestion);
            }
        }

        return field.getText();
    }

    // ------------------------------------------------------------------------

    private JList<Object> getSuggestionList() {
        if (list != null) {
            return list;
        }

        // Created once, on first use. The list and its scroller are not focusable, so a click on
        // them does not take focus from the field, whose focusLost would hide the popup.
        if (popupList == null) {
            popupList = new JList<Object>(new DefaultListModel<Object>());
            popupList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            popupList.setFocusable(false);
            popupList.setCellRenderer(RICH_CHOICE_RENDERER);
            popupList.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    int index = popupList.locationToIndex(e.getPoint());
                    // locationToIndex returns -1 when the list is empty; an item whose text is
                    // null cannot be chosen by click.
                    String text = (index < 0) ? null :
                        AutoCompletion.toString(popupList.getModel().getElementAt(index));
                    if (text != null) {
                        setEntry(text);
                        hidePopup();
                    }
                }
            });
            popupScroller = new JScrollPane(popupList);
            popupScroller.setFocusable(false);
            popupScroller.getVerticalScrollBar().setFocusable(false);
        }
        return popupList;
    }

    private void setSuggestions(Object[] items, int first) {
        JList<Object> suggestionList = getSuggestionList();
        // A new model replaces the old one, so the list never mixes previous and new items.
        DefaultListModel<Object> model = new DefaultListModel<Object>();
        for (Object item : items) {
            model.addElement(item);
        }
        suggestionList.setModel(model);

        // An index out of range, including -1, leaves no selection.
        if (first >= 0 && first < items.length) {
            suggestionList.setSelectedIndex(first);
            suggestionList.ensureIndexIsVisible(first);
        } else {
            suggestionList.clearSelection();
        }
    }

    private void showPopup() {
        // Any open popup is replaced, so each show uses the current row count and the field's
        // current position.
        hidePopup();

        // Besides giving the list, this call creates popupList and popupScroller if needed.
        // Example with 8 visible: 3 items give 3 rows, 0 items 1 row, 20 items 8 rows.
        getSuggestionList().setVisibleRowCount(
            Math.min(visibleSuggestionCount,
                     Math.max(1, popupList.getModel().getSize())));
        // Resetting lets the scroller recompute its size from the new row count; the width is then
        // raised to at least the field's width.
        popupScroller.setPreferredSize(null);
        java.awt.Dimension size = popupScroller.getPreferredSize();
        size.width = Math.max(size.width, field.getWidth());
        popupScroller.setPreferredSize(size);

        // Just below the field's bottom-left corner, converted to the screen coordinates
        // PopupFactory expects.
        Point location = new Point(0, field.getHeight());
        SwingUtilities.convertPointToScreen(location, field);
        popup = PopupFactory.getSharedInstance().getPopup(
            field, popupScroller, location.x, location.y);
        popup.show();

        field.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                                HIDE_ACTION);
    }

    private void hidePopup() {
        if (popup != null) {
            popup.hide();
            popup = null;
            field.getInputMap().remove(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
        }
    }

    private void moveSelection(int delta) {
        JList<Object> suggestionList = getSuggestionList();
        int count = suggestionList.getModel().getSize();
        if (count == 0) {
            return;
        }

        // Clamped to the list. No selection (-1) moves to 0 on either key; at the last item Down
        // stays there.
        int index = suggestionList.getSelectedIndex() + delta;
        index = Math.max(0, Math.min(count - 1, index));
        suggestionList.setSelectedIndex(index);
        suggestionList.ensureIndexIsVisible(index);

        // Up and Down reopen a popup closed by Escape, as long as the field has the focus.
        if (list == null && popup == null && field.hasFocus()) {
            showPopup();
        }
    }

    /**
     * Replaces the text by the selected suggestion, the caret at its end.
     */
    private void appendSuggestion() {
        if (appendMode == AppendMode.NONE) {
            return;
        }

        // Suggestions are computed first if none is selected, so an append stroke works before any
        // typing.
        if (getSuggestionList().isSelectionEmpty()) {
            suggest();
        }
        String suggestion = toString(getSuggestionList().getSelectedValue());
        if (suggestion != null) {
            setEntry(suggestion);
            // setEntry suppresses the document listener, so the list is refreshed explicitly for
            // the new text.
            field.setCaretPosition(suggestion.length());
            suggest();
        }
    }

    private void textChanged(final boolean inserted) {
        if (changingText) {
            return;
        }

        // The document cannot be modified from within its listener.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                suggest();
                // Only insertions auto-append, so deleting characters does not bring back the text
                // just removed.
                if (inserted && appendMode == AppendMode.AUTO) {
                    autoAppend();
                }
            }
        });
    }

    /**
     * Appends the rest of the selected suggestion after the caret, selected.
     */
    private void autoAppend() {
        String text = field.getText();
        String suggestion = toString(getSuggestionList().getSelectedValue());
        // Example: text "ab", caret at 2, suggestion "abcd" gives text "abcd" with "cd" selected
        // (caret 4, mark 2), so the next typed character replaces "cd". With the caret anywhere
        // but the end, nothing is appended.
        if (suggestion != null && suggestion.length() > text.length() &&
            suggestion.startsWith(text) &&
            field.getCaretPosition() == text.length()) {
            setEntry(suggestion);
            field.setCaretPosition(suggestion.length());
            field.moveCaretPosition(text.length());
        }
    }

    // ------------------------------------------------------------------------
    // ProgressTextField
    // ------------------------------------------------------------------------

    /**
     * A text field which is a ProgressMonitor: while {@link SlowChoices}
     * compute its choices, it displays a wait cursor and a progress bar
     * along its bottom edge.
     */
    public static class ProgressTextField extends JTextField
        implements ProgressMonitor {
        private int stepCount;
        /**
         * -1 means no computation in progress: no bar is painted.
         */
        private int step = -1;

        public ProgressTextField() {
        }

        public ProgressTextField(int columns) {
            super(columns);
        }

        public void start() {
            stepCount = 0;
            step = 0;
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            paintNow();
        }

        /**
         * Messages are not displayed; the monitor only shows steps.
         */
        public boolean message(String message, Console.MessageType type) {
            return true;
        }

        public boolean stepCount(int count) {
            stepCount = count;
            return true;
        }

        public boolean step(int step) {
            this.step = step;
            paintNow();
            return true;
        }

        public void stop() {
            step = -1;
            setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
            repaint();
        }

        private void paintNow() {
            // Choices are typically computed in the event dispatch thread,
            // which then cannot repaint: paint immediately.
            if (isShowing()) {
                paintImmediately(0, 0, getWidth(), getHeight());
            }
        }

        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            if (step >= 0 && stepCount > 0) {
                // Example: width 200, 4 steps gives 50 after step 0 and 200 after step 3; the min
                // below clamps a step beyond the count.
                int width = ((step + 1) * getWidth()) / stepCount;
                // At least 2 pixels high, whatever AWTUtil.px returns.
                int height = Math.max(2, AWTUtil.px(2));
                g.setColor(new Color(0x80, 0x80, 0xFF));
                g.fillRect(0, getHeight() - height, Math.min(width, getWidth()),
                           height);
            }
        }
    }
}
