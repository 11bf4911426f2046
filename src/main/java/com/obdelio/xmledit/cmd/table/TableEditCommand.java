/*
 * Implements every table-editing command in one RecordableCommand, chosen by a sub-command string.
 * prepare maps the string to an Op through the static ops map and gets a TableEditor from the
 * factory for the selected element. It asks that editor whether the op is possible and caches
 * selectedElement, tableEditor and, for pastes, the clipboard text. doExecute depends on that
 * cached state, so prepare must run first. It performs the edit between beginMark and endMark,
 * copies cut or copied text to the clipboard, sets the undo label and records some ops in command
 * history. It then selects an element near the edited cell, row or column. Before sorting, the
 * user picks options in a dialog, and a comparator is built from them and the document's language.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.util.LocaleUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.AttributeUtil;
import com.obdelio.xmledit.cmd.RecordableCommand;
import com.obdelio.xmledit.cmd.spell.SpellCheckOptions;
import com.obdelio.xmledit.edit.MarkManager;
import com.obdelio.xmledit.edit.XMLClipboard;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Base class for all table-editing commands. Contains code shared among the
 * various table-editing commands.
 */
public abstract class TableEditCommand extends RecordableCommand {
    /**
     * Each constant's toString is the sub-command string: it is the key in ops, the message key
     * behind getLabel and the string stored in command history.
     */
    protected static enum Op {
        INSERT_COLUMN_BEFORE,
        INSERT_COLUMN_AFTER,
        PASTE_COLUMN_BEFORE,
        PASTE_COLUMN_AFTER,
        DELETE_COLUMN,
        CUT_COLUMN,
        COPY_COLUMN,
        SORT_ROWS,
        INSERT_ROW_BEFORE,
        INSERT_ROW_AFTER,
        PASTE_ROW_BEFORE,
        PASTE_ROW_AFTER,
        DELETE_ROW,
        CUT_ROW,
        COPY_ROW,
        INCREMENT_COLUMN_SPAN,
        DECREMENT_COLUMN_SPAN,
        INCREMENT_ROW_SPAN,
        DECREMENT_ROW_SPAN;

        public String toString() {
            switch (this) {
            case INSERT_COLUMN_BEFORE:
                return "insertColumnBefore";
            case INSERT_COLUMN_AFTER:
                return "insertColumnAfter";
            case PASTE_COLUMN_BEFORE:
                return "pasteColumnBefore";
            case PASTE_COLUMN_AFTER:
                return "pasteColumnAfter";
            case DELETE_COLUMN:
                return "deleteColumn";
            case CUT_COLUMN:
                return "cutColumn";
            case COPY_COLUMN:
                return "copyColumn";
            case SORT_ROWS:
                return "sortRows";
            case INSERT_ROW_BEFORE:
                return "insertRowBefore";
            case INSERT_ROW_AFTER:
                return "insertRowAfter";
            case PASTE_ROW_BEFORE:
                return "pasteRowBefore";
            case PASTE_ROW_AFTER:
                return "pasteRowAfter";
            case DELETE_ROW:
                return "deleteRow";
            case CUT_ROW:
                return "cutRow";
            case COPY_ROW:
                return "copyRow";
            case INCREMENT_COLUMN_SPAN:
                return "incrColumnSpan";
            case DECREMENT_COLUMN_SPAN:
                return "decrColumnSpan";
            case INCREMENT_ROW_SPAN:
                return "incrRowSpan";
            case DECREMENT_ROW_SPAN:
                return "decrRowSpan";
            }

            return "???";
        }

        /**
         * Localized label looked up with the sub-command string as key; doExecute uses it as the
         * undo description and history label.
         */
        public String getLabel() {
            return Msg.msg(toString());
        }
    };

    /**
     * Reverse lookup from sub-command string to Op, filled once in the static block below. A
     * string not found here leaves the command disabled in prepare.
     */
    private static HashMap<String,Op> ops = new HashMap<String,Op>();

    static {
        Op[] all = Op.values();
        for (Op op : all) {
            ops.put(op.toString(), op);
        }
    }

    /**
     * Supplies the TableEditor for the element selected in prepare; a null result disables the
     * command.
     */
    protected TableEditorFactory tableEditorFactory;

    /**
     * Set by prepare and read by doExecute; cleared to null when prepare disables the command and
     * at the end of doExecute.
     */
    protected Element selectedElement;

    /**
     * Editor matching selectedElement, with the same lifetime: set in prepare, cleared when
     * disabled or after execution.
     */
    protected TableEditor tableEditor;

    /**
     * Op chosen in prepare. doExecute reads this field and ignores its own sub-command argument.
     * Unlike the other cached fields it is not cleared afterwards.
     */
    protected Op op;

    /**
     * Clipboard text captured in prepare for the four paste ops only, so execution pastes exactly
     * what was checked. null means nothing usable.
     */
    protected String pastable;

    protected static enum SortOrder {
        DICTIONARY,
        NUMERIC,
        LEXICOGRAPHIC
    };

    /**
     * Defaults to lexicographic and ascending, since descending starts false.
     */
    protected static final class SortOptions {
        public SortOrder order = SortOrder.LEXICOGRAPHIC;
        public boolean descending;
    }

    /**
     * Last options the user confirmed. It preselects the sort dialog and is replaced only when the
     * user presses OK.
     */
    protected SortOptions lastSelectedSortOptions;

    // ---------------------------------------------------------------------
    // TableEditCommand
    // ---------------------------------------------------------------------

    protected TableEditCommand(TableEditorFactory tableEditorFactory) {
        this.tableEditorFactory = tableEditorFactory;
    }

    /**
     * The parameter named op is the sub-command string and shadows the field. A null or unknown
     * string leaves active false, so the command is disabled.
     */
    @Override
    public boolean prepare(DocumentView view, String op,
                           int x, int y) {
        // Without a selected element there is no table context, so nothing is cached.
        selectedElement = view.getSelectedElement(true);
        if (selectedElement == null) {
            return false;
        }

        // selectedElement is reset here because a disabled command should hold no state.
        tableEditor = tableEditorFactory.getTableEditor(selectedElement);
        if (tableEditor == null) {
            selectedElement = null;
            return false;
        }

        boolean active = false;
        if (op != null) {
            this.op = ops.get(op);

            if (this.op != null) {
                // Reset first so a non-paste op never carries clipboard text left over from an
                // earlier prepare.
                pastable = null;
                switch (this.op) {
                case PASTE_COLUMN_BEFORE:
                case PASTE_COLUMN_AFTER:
                case PASTE_ROW_BEFORE:
                case PASTE_ROW_AFTER:
                    // An empty clipboard string counts as no content, which keeps the paste ops
                    // below disabled.
                    pastable = XMLClipboard.getInstance().get();
                    if ((pastable != null) && (pastable.length() == 0)) {
                        pastable = null;
                    }
                    break;
                default:
                    break;
                }

                // The boolean passed to the can* checks selects before (true) or after (false) the
                // selected element.
                switch (this.op) {
                case INSERT_COLUMN_BEFORE:
                    active = tableEditor.canInsertColumn(true, selectedElement);
                    break;
                case INSERT_COLUMN_AFTER:
                    active = tableEditor.canInsertColumn(false, selectedElement);
                    break;
                // Paste checks run only when usable clipboard text exists; otherwise active stays
                // false.
                case PASTE_COLUMN_BEFORE:
                    if (pastable != null) {
                        active = tableEditor.canPasteColumn(
                            true, selectedElement, pastable);
                    }
                    break;
                case PASTE_COLUMN_AFTER:
                    if (pastable != null) {
                        active = tableEditor.canPasteColumn(
                            false, selectedElement, pastable);
                    }
                    break;
                case DELETE_COLUMN:
                    active = tableEditor.canDeleteColumn(selectedElement);
                    break;
                case CUT_COLUMN:
                    active = tableEditor.canCutColumn(selectedElement);
                    break;
                case COPY_COLUMN:
                    active = tableEditor.canCopyColumn(selectedElement);
                    break;
                case SORT_ROWS:
                    active = tableEditor.canSortRows(selectedElement);
                    break;
                case INSERT_ROW_BEFORE:
                    active = tableEditor.canInsertRow(true, selectedElement);
                    break;
                case INSERT_ROW_AFTER:
                    active = tableEditor.canInsertRow(false, selectedElement);
                    break;
                case PASTE_ROW_BEFORE:
                    if (pastable != null) {
                        active = tableEditor.canPasteRow(
                            true, selectedElement, pastable);
                    }
                    break;
                case PASTE_ROW_AFTER:
                    if (pastable != null) {
                        active = tableEditor.canPasteRow(
                            false, selectedElement, pastable);
                    }
                    break;
                case DELETE_ROW:
                    active = tableEditor.canDeleteRow(selectedElement);
                    break;
                case CUT_ROW:
                    active = tableEditor.canCutRow(selectedElement);
                    break;
                case COPY_ROW:
                    active = tableEditor.canCopyRow(selectedElement);
                    break;
                case INCREMENT_COLUMN_SPAN:
                    active = tableEditor.canIncrColumnSpan(selectedElement);
                    break;
                case DECREMENT_COLUMN_SPAN:
                    active = tableEditor.canDecrColumnSpan(selectedElement);
                    break;
                case INCREMENT_ROW_SPAN:
                    active = tableEditor.canIncrRowSpan(selectedElement);
                    break;
                case DECREMENT_ROW_SPAN:
                    active = tableEditor.canDecrRowSpan(selectedElement);
                    break;
                default:
                    break;
                }
            }
        }

        // Dropping the cached references keeps doExecute from acting on a stale selection after a
        // failed check.
        if (!active) {
            selectedElement = null;
            tableEditor = null;
            pastable = null;
        }

        return active;
    }

    @Override
    protected Object doExecute(DocumentView view, String op_,
                               int x, int y) {
        // The comparator is built before beginMark, so cancelling the dialog or a failed language
        // lookup returns EXECUTION_FAILED without opening a mark.
        Comparator<String> comparator = null;
        if (op == Op.SORT_ROWS) {
            comparator = createComparator(view);
            if (comparator == null) {
                return EXECUTION_FAILED;
            }
        }

        MarkManager markManager = view.getMarkManager();
        // Every path below ends this mark with exactly one endMark call: the selection branch, the
        // notify branch or the failure branch.
        markManager.beginMark();

        // Result conventions: row and column stay -1 unless the editor reports an index, ok is set
        // only by sorting, and buffer exists only for cut and copy.
        StringBuilder buffer = null;
        int row = -1;
        int column = -1;
        Boolean ok = null;

        switch (op) {
        case INSERT_COLUMN_BEFORE:
            column = tableEditor.insertColumn(true, selectedElement);
            break;
        case INSERT_COLUMN_AFTER:
            column = tableEditor.insertColumn(false, selectedElement);
            break;
        case PASTE_COLUMN_BEFORE:
            column = tableEditor.pasteColumn(
                true, selectedElement, pastable, view.getElementEditor());
            break;
        case PASTE_COLUMN_AFTER:
            column = tableEditor.pasteColumn(
                false, selectedElement, pastable, view.getElementEditor());
            break;
        case DELETE_COLUMN:
            column = tableEditor.deleteColumn(selectedElement);
            break;
        case CUT_COLUMN:
            buffer = new StringBuilder();
            column = tableEditor.cutColumn(selectedElement, buffer);
            break;
        case COPY_COLUMN:
            buffer = new StringBuilder();
            column = tableEditor.copyColumn(selectedElement, buffer);
            break;
        case SORT_ROWS:
            ok = tableEditor.sortRows(
                selectedElement, comparator, lastSelectedSortOptions.descending);
            break;
        case INSERT_ROW_BEFORE:
            row = tableEditor.insertRow(true, selectedElement);
            break;
        case INSERT_ROW_AFTER:
            row = tableEditor.insertRow(false, selectedElement);
            break;
        case PASTE_ROW_BEFORE:
            row = tableEditor.pasteRow(
                true, selectedElement, pastable, view.getElementEditor());
            break;
        case PASTE_ROW_AFTER:
            row = tableEditor.pasteRow(
                false, selectedElement, pastable, view.getElementEditor());
            break;
        case DELETE_ROW:
            row = tableEditor.deleteRow(selectedElement);
            break;
        case CUT_ROW:
            buffer = new StringBuilder();
            row = tableEditor.cutRow(selectedElement, buffer);
            break;
        case COPY_ROW:
            buffer = new StringBuilder();
            row = tableEditor.copyRow(selectedElement, buffer);
            break;
        case INCREMENT_COLUMN_SPAN:
            {
                // Span changes return {row, column} or null; on null both indices stay -1 and the
                // op counts as failed.
                int[] tmp = tableEditor.incrColumnSpan(selectedElement);
                if (tmp != null) {
                    row = tmp[0];
                    column = tmp[1];
                }
                break;
            }
        case DECREMENT_COLUMN_SPAN:
            {
                int[] tmp = tableEditor.decrColumnSpan(selectedElement);
                if (tmp != null) {
                    row = tmp[0];
                    column = tmp[1];
                }
                break;
            }
        case INCREMENT_ROW_SPAN:
            {
                int[] tmp = tableEditor.incrRowSpan(selectedElement);
                if (tmp != null) {
                    row = tmp[0];
                    column = tmp[1];
                }
                break;
            }
        case DECREMENT_ROW_SPAN:
            {
                int[] tmp = tableEditor.decrRowSpan(selectedElement);
                if (tmp != null) {
                    row = tmp[0];
                    column = tmp[1];
                }
                break;
            }
        default:
            break;
        }

        // Success means any non-negative index or a TRUE sort result. For example, deleteColumn
        // returning 2 succeeds and returning -1 fails.
        boolean opSucceded = (row >= 0) || (column >= 0) || (ok == Boolean.TRUE);

        Element peerElement = null;
        String lastError = null;

        if (opSucceded) {
            // Only non-empty text replaces the clipboard, so an empty cut or copy leaves it
            // unchanged.
            if ((buffer != null) && (buffer.length() > 0)) {
                XMLClipboard.getInstance().set(buffer.toString());
            }

            // Copy ops do not change the document, so they get no undo description and no
            // selection move; they reach endMark with peerElement null.
            if ((op != Op.COPY_COLUMN) && (op != Op.COPY_ROW)) {
                String opLabel = op.getLabel();
                view.describeUndo(opLabel);

                // Only these ops are added to command history; paste, cut and sort are not.
                switch (op) {
                case INSERT_COLUMN_BEFORE:
                case INSERT_COLUMN_AFTER:
                case DELETE_COLUMN:
                case INSERT_ROW_BEFORE:
                case INSERT_ROW_AFTER:
                case DELETE_ROW:
                case INCREMENT_COLUMN_SPAN:
                case DECREMENT_COLUMN_SPAN:
                case INCREMENT_ROW_SPAN:
                case DECREMENT_ROW_SPAN:
                    // Add op to command history.
                    view.addToCommandHistory(this, op.toString(), opLabel);
                    break;
                default:
                    break;
                }

                // The body is read after the edit, so its counts reflect the new table shape.
                TableBody tableBody = tableEditor.getTableBody();
                if (op == Op.SORT_ROWS) {
                    peerElement = tableBody.getPeerElement();

                } else {
                    // Clamps indices that point past the table after the edit. For example, if the
                    // editor returns column 3 and 3 columns remain, column becomes 2. An empty
                    // dimension gives -1.
                    if (row >= tableBody.getRowCount()) {
                        row = tableBody.getRowCount() - 1;
                    }

                    if (column >= tableBody.getColumnCount()) {
                        column = tableBody.getColumnCount() - 1;
                    }

                    // With both indices the cell spanning them is chosen, with only a row the row
                    // element of its first cell, and with only a column the first cell of that
                    // column.
                    if (row >= 0) {
                        if (column >= 0) {
                            Cell cell = tableBody.getCellSpanning(row, column);
                            if (cell != null) {
                                peerElement = cell.getPeerElement();
                            }
                        } else {
                            Cell[] cells = tableBody.getCellsSpanningRow(row);
                            if ((cells != null) && (cells.length > 0)) {
                                peerElement = cells[0].getRow().getPeerElement();
                            }
                        }
                    } else {
                        Cell[] cells = tableBody.getCellsSpanningColumn(column);
                        if ((cells != null) && (cells.length > 0)) {
                            peerElement = cells[0].getPeerElement();
                        }
                    }
                }
            }

            // The node is selected and the caret moved into it before the mark is closed.
            if (peerElement != null) {
                view.selectNode(peerElement);
                view.moveDotInto(peerElement);
                markManager.endMark();
            } else {
                // While the table may have been edited,
                // view.moveDotInto(element) need not have been called.
                // This is why we must make sure that methods
                // markManager.notifyContextChangeListeners may be invoked.
                markManager.endMark();
                markManager.notifyContextChangeListeners();
            }

        } else {
            // The editor's error message is read here, before tableEditor is cleared below.
            lastError = tableEditor.getLastError();
            markManager.endMark();
        }

        // Cached state is cleared on every path, so the next doExecute needs a fresh prepare.
        selectedElement = null;
        tableEditor = null;
        pastable = null;

        // A failure shows an alert only when the editor supplied a message; a failure without one
        // returns null silently.
        if (!opSucceded && (lastError != null)) {
            Alert.showError(
                view.getPanel(), Msg.msg("cannotPerformOp", lastError));
            return EXECUTION_FAILED;
        } else {
            return null;
        }
    }

    /**
     * Returns null when the user cancels or no locale can be found, and doExecute treats that as
     * failure. Dictionary and numeric orders need a locale taken from the selected element's
     * language; lexicographic order uses the shared TableEditor comparator.
     */
    protected Comparator<String> createComparator(DocumentView view) {
        SortOptions options = selectSortOptions(view, lastSelectedSortOptions);
        if (options == null) {
            return null;
        }
        // Stored before the language check, so confirmed options are remembered even if the sort
        // then fails for lack of a locale.
        lastSelectedSortOptions = options;

        switch (options.order) {
        case DICTIONARY:
        case NUMERIC:
            {
                Locale locale = null;

                String lang = lookupLanguage(selectedElement);
                if (lang != null) {
                    locale = LocaleUtil.getLocale(lang);
                }

                // Covers both no language found and a language that LocaleUtil cannot turn into a
                // locale.
                if (locale == null) {
                    Alert.showError(view.getPanel(),
                        Msg.msg("cannotDetermineLang"));
                    return null;
                }

                if (options.order == SortOrder.DICTIONARY) {
                    return new DictionaryComparator(locale);
                } else {
                    return new NumericComparator(locale);
                }
            }

        case LEXICOGRAPHIC:
        default:
            return TableEditor.LEXICOGRAPHIC_COMPARATOR;
        }
    }

    /**
     * Shows an OK/Cancel dialog with one radio group for order and one for direction, preselected
     * from initial. On OK it returns a new SortOptions; on cancel or close it returns null. The
     * initial object is never modified.
     */
    protected SortOptions selectSortOptions(DocumentView view,
                                            SortOptions initial) {
        // A null initial falls back to the defaults: lexicographic and ascending.
        if (initial == null) {
            initial = new SortOptions();
        }

        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(5, 5));

        JPanel orderPanel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        orderPanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("sortOrder")));
        panel.add(orderPanel, BorderLayout.CENTER);

        JPanel directionPanel = new JPanel(DialogUtil.pxBorderLayout(5, 5));
        directionPanel.setBorder(
            BorderFactory.createTitledBorder(Msg.msg("sortDirection")));
        panel.add(directionPanel, BorderLayout.SOUTH);

        // Each ButtonGroup allows only one selected button, so exactly one order and one direction
        // are read back below.
        ButtonGroup orderGroup = new ButtonGroup();

        JRadioButton b = new JRadioButton(Msg.msg("sortOrder.dictionary"));
        orderPanel.add(b, BorderLayout.NORTH);
        orderGroup.add(b);
        JRadioButton dictionary = b;

        b = new JRadioButton(Msg.msg("sortOrder.numeric"));
        orderPanel.add(b, BorderLayout.CENTER);
        orderGroup.add(b);
        JRadioButton numeric = b;

        b = new JRadioButton(Msg.msg("sortOrder.lexicographic"));
        orderPanel.add(b, BorderLayout.SOUTH);
        orderGroup.add(b);
        JRadioButton lexicographic = b;

        ButtonGroup directionGroup = new ButtonGroup();

        b = new JRadioButton(Msg.msg("sortDirection.ascending"));
        directionPanel.add(b, BorderLayout.CENTER);
        directionGroup.add(b);
        JRadioButton ascending = b;

        b = new JRadioButton(Msg.msg("sortDirection.descending"));
        directionPanel.add(b, BorderLayout.SOUTH);
        directionGroup.add(b);
        JRadioButton descending = b;

        switch (initial.order) {
        case DICTIONARY:
            dictionary.setSelected(true);
            break;
        case NUMERIC:
            numeric.setSelected(true);
            break;
        case LEXICOGRAPHIC:
        default:
            lexicographic.setSelected(true);
            break;
        }

        if (initial.descending) {
            descending.setSelected(true);
        } else {
            ascending.setSelected(true);
        }

        IconResource icon = new IconResource(
            TableEditCommand.class, "sortRows.png");

        if (JOptionPane.showConfirmDialog(
            DialogUtil.getDialogAnchor(view.getPanel()), panel,
            Msg.msg("sortRows"), JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE, icon) == JOptionPane.OK_OPTION) {
            SortOptions options = new SortOptions();

            // Anything other than dictionary or numeric maps to lexicographic, matching the
            // default preselection.
            if (dictionary.isSelected()) {
                options.order = SortOrder.DICTIONARY;
            } else if (numeric.isSelected()) {
                options.order = SortOrder.NUMERIC;
            } else {
                options.order = SortOrder.LEXICOGRAPHIC;
            }

            options.descending = descending.isSelected();
            return options;
        }

        return null;
    }

    //
    // Helper methods
    //

    protected static String lookupLanguage(Element elem) {
        // Returns null when the element has no document or the document has no spell-check
        // options. If language attributes are configured and one yields a non-empty value, that
        // value is used; otherwise the default language is used. An empty result becomes null. For
        // example, an attribute value "fr" gives "fr", while a missing attribute with an empty
        // default gives null.
        String language = null;

        Document doc = elem.getDocument();
        if (doc != null) {
            SpellCheckOptions options = (SpellCheckOptions)
                doc.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);

            if (options != null) {
                if ((options.languageAttributes != null) &&
                    (options.languageAttributes.length > 0)) {
                    language = AttributeUtil.lookupAttribute(
                        elem, options.languageAttributes, null);
                }

                if ((language == null) || (language.length() == 0)) {
                    language = options.defaultLanguage;
                }

                if ((language != null) && (language.length() == 0)) {
                    language = null;
                }
            }
        }

        return language;
    }

    /**
     * Orders strings with the locale's Collator, so letters follow that language's rules instead
     * of raw char codes.
     */
    protected static final class DictionaryComparator implements Comparator<String> {
        public final Collator collator;

        public DictionaryComparator(Locale locale) {
            collator = Collator.getInstance(locale);
        }

        @Override
        public int compare(String s1, String s2) {
            return collator.compare(s1, s2);
        }
    }

    /**
     * Compares strings numerically when both parse with the locale's NumberFormat, and falls back
     * to plain String order otherwise.
     */
    protected static final class NumericComparator implements Comparator<String> {
        public final NumberFormat format;

        public NumericComparator(Locale locale) {
            format = NumberFormat.getNumberInstance(locale);
        }

        @Override
        public int compare(String s1, String s2) {
            Number n1 = null;

            String s = s1;
            // A single leading '+' is stripped so "+5" parses like "5"; a lone "+" is left
            // unchanged.
            if ((s.length() > 1) && (s.charAt(0) == '+')) {
                s = s.substring(1);
            }

            try {
                // NumberFormat.parse reads a leading number and ignores any trailing text, so
                // "12abc" parses as 12. A failed parse leaves n1 null.
                n1 = format.parse(s);
            } catch (ParseException e) {
            }

            Number n2 = null;

            s = s2;
            if ((s.length() > 1) && (s.charAt(0) == '+')) {
                s = s.substring(1);
            }

            try {
                n2 = format.parse(s);
            } catch (ParseException e) {
            }

            // Both sides numeric: only the sign of the difference is returned. For example, "+3"
            // against "10" gives 3 - 10 < 0, so -1.
            if ((n1 != null) && (n2 != null)) {
                double value = (n1.doubleValue() - n2.doubleValue());
                if (value < 0) {
                    return -1;
                } else if (value > 0) {
                    return +1;
                } else {
                    return 0;
                }

            } else {
                // At least one of the two strings does not represent a number.
                // Interpret both of them "as is".
                return s1.compareTo(s2);
            }
        }
    }
}
