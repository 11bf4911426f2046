/*
 * Runs table editing operations (inserting, pasting, deleting, cutting and copying columns or
 * rows, sorting rows, and growing or shrinking cell spans) as a single recordable command that
 * dispatches on an operation name. prepare finds the selected element, asks the factory for a
 * table editor, maps the undo operation string to an Op, reads clipboard text for paste
 * operations, and asks the editor whether the operation is possible. It leaves selectedElement,
 * tableEditor, op and pastable set for doExecute, which must follow a successful prepare.
 * doExecute runs the operation inside a mark bracket, puts cut or copied text on the clipboard,
 * records undo and history entries, and selects a cell or row near the returned indices. Sorting
 * first shows a modal options dialog and builds a comparator; dictionary and numeric comparators
 * take a locale from the element's language attribute or the spell-check default.
 */
package com.obdelio.xmledit.cmd.table;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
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
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Base class for table editing commands. A single class handles all the
 * column, row, span and sort operations; the operation is selected by the
 * command parameter.
 */
abstract public class TableEditCommand extends RecordableCommand {
	/**
	 * Operation to be performed by a table editing command.
	 */
	protected enum Op {
		/**
		 * The strings returned by toString are the command parameter values. The static ops map is
		 * keyed on them and prepare looks the undo operation up there, so changing a string
		 * changes which parameter selects the operation.
		 */
		INSERT_COLUMN_BEFORE, INSERT_COLUMN_AFTER, PASTE_COLUMN_BEFORE, PASTE_COLUMN_AFTER, DELETE_COLUMN, CUT_COLUMN, COPY_COLUMN, SORT_ROWS, INSERT_ROW_BEFORE, INSERT_ROW_AFTER, PASTE_ROW_BEFORE, PASTE_ROW_AFTER, DELETE_ROW, CUT_ROW, COPY_ROW, INCREMENT_COLUMN_SPAN, DECREMENT_COLUMN_SPAN, INCREMENT_ROW_SPAN, DECREMENT_ROW_SPAN;

		@Override
		public String toString() {
			// Each camel-case name is also the message key used by getLabel and the parameter
			// recorded by addToCommandHistory.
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
			default:
				return "???";
			}
		}

		/**
		 * A human-readable label for this operator, looked up in the message
		 * bundle using the operator's name.
		 */
		public String getLabel() {
			return Msg.msg(toString());
		}
	}

	@Override
	public boolean prepare(DocumentView docView, String undoOp, int undoIndex, int undoFlags) {
		// Without a selected element no table editor can be looked up, so the command cannot be
		// prepared.
		selectedElement = docView.getSelectedElement(true);
		if (selectedElement == null)
			return false;

		// A null editor means the factory could not supply one for this element; selectedElement
		// is reset so no partial state is kept.
		tableEditor = tableEditorFactory.getTableEditor(selectedElement);
		if (tableEditor == null) {
			selectedElement = null;
			return false;
		}

		// prepared stays false when undoOp is null or is not a known operation name, and that
		// leads to the reset at the end.
		boolean prepared = false;
		if (undoOp != null) {
			op = ops.get(undoOp);
			if (op != null) {
				// Cleared first so that a non-paste operation never keeps clipboard text from an
				// earlier prepare.
				pastable = null;

				switch (op) {
				case PASTE_COLUMN_BEFORE:
				case PASTE_COLUMN_AFTER:
				case PASTE_ROW_BEFORE:
				case PASTE_ROW_AFTER:
					pastable = XMLClipboard.getInstance().get();
					// An empty clipboard string is handled like no clipboard content, so the paste
					// operations are reported as unavailable.
					if (pastable != null && pastable.length() == 0)
						pastable = null;
					break;
				default:
					break;
				}

				// Each case calls the editor's matching can test. A true first argument means
				// before the selection and false means after. The paste tests run only when
				// clipboard text exists.
				switch (op) {
				case INSERT_COLUMN_BEFORE:
					prepared = tableEditor.canInsertColumn(true, selectedElement);
					break;
				case INSERT_COLUMN_AFTER:
					prepared = tableEditor.canInsertColumn(false, selectedElement);
					break;
				case PASTE_COLUMN_BEFORE:
					if (pastable != null)
						prepared = tableEditor.canPasteColumn(true, selectedElement, pastable);
					break;
				case PASTE_COLUMN_AFTER:
					if (pastable != null)
						prepared = tableEditor.canPasteColumn(false, selectedElement, pastable);
					break;
				case DELETE_COLUMN:
					prepared = tableEditor.canDeleteColumn(selectedElement);
					break;
				case CUT_COLUMN:
					prepared = tableEditor.canCutColumn(selectedElement);
					break;
				case COPY_COLUMN:
					prepared = tableEditor.canCopyColumn(selectedElement);
					break;
				case SORT_ROWS:
					prepared = tableEditor.canSortRows(selectedElement);
					break;

				case INSERT_ROW_BEFORE:
					prepared = tableEditor.canInsertRow(true, selectedElement);
					break;
				case INSERT_ROW_AFTER:
					prepared = tableEditor.canInsertRow(false, selectedElement);
					break;
				case PASTE_ROW_BEFORE:
					if (pastable != null)
						prepared = tableEditor.canPasteRow(true, selectedElement, pastable);
					break;
				case PASTE_ROW_AFTER:
					if (pastable != null)
						prepared = tableEditor.canPasteRow(false, selectedElement, pastable);
					break;
				case DELETE_ROW:
					prepared = tableEditor.canDeleteRow(selectedElement);
					break;
				case CUT_ROW:
					prepared = tableEditor.canCutRow(selectedElement);
					break;
				case COPY_ROW:
					prepared = tableEditor.canCopyRow(selectedElement);
					break;

				case INCREMENT_COLUMN_SPAN:
					prepared = tableEditor.canIncrColumnSpan(selectedElement);
					break;
				case DECREMENT_COLUMN_SPAN:
					prepared = tableEditor.canDecrColumnSpan(selectedElement);
					break;
				case INCREMENT_ROW_SPAN:
					prepared = tableEditor.canIncrRowSpan(selectedElement);
					break;
				case DECREMENT_ROW_SPAN:
					prepared = tableEditor.canDecrRowSpan(selectedElement);
					break;

				default:
					break;
				}
			}
		}

		// On failure all three prepared fields are cleared, so no element, editor or clipboard
		// text from this attempt is kept.
		if (!prepared) {
			selectedElement = null;
			tableEditor = null;
			pastable = null;
		}

		return prepared;
	}

	@Override
	protected Object doExecute(DocumentView docView, String undoOp, int undoIndex, int undoFlags) {
		Comparator<String> comparator = null;
		// The comparator is built before any edit begins. If the dialog is cancelled or no locale
		// is found, EXECUTION_FAILED is returned before the mark bracket opens, and the prepared
		// fields are left as they are on this path.
		if (op == Op.SORT_ROWS) {
			comparator = createComparator(docView);
			if (comparator == null)
				return EXECUTION_FAILED;
		}

		MarkManager markManager = docView.getMarkManager();
		// Each outcome below calls endMark exactly once to close this bracket.
		markManager.beginMark();

		StringBuilder builder = null;
		// -1 means no index was returned. The editor methods return the affected row or column
		// index, and when both indices stay negative the operation is treated as not done.
		int rowIndex = -1;
		int columnIndex = -1;
		// Stays null for every operation except sorting, which keeps the Boolean returned by
		// sortRows.
		Boolean executed = null;

		switch (op) {
		case INSERT_COLUMN_BEFORE:
			columnIndex = tableEditor.insertColumn(true, selectedElement);
			break;
		case INSERT_COLUMN_AFTER:
			columnIndex = tableEditor.insertColumn(false, selectedElement);
			break;
		case PASTE_COLUMN_BEFORE:
			columnIndex = tableEditor.pasteColumn(true, selectedElement, pastable, docView.getElementEditor());
			break;
		case PASTE_COLUMN_AFTER:
			columnIndex = tableEditor.pasteColumn(false, selectedElement, pastable, docView.getElementEditor());
			break;
		case DELETE_COLUMN:
			columnIndex = tableEditor.deleteColumn(selectedElement);
			break;
		case CUT_COLUMN:
			// Cut and copy append the text of the affected column or row to builder, which is
			// later placed on the clipboard.
			builder = new StringBuilder();
			columnIndex = tableEditor.cutColumn(selectedElement, builder);
			break;
		case COPY_COLUMN:
			builder = new StringBuilder();
			columnIndex = tableEditor.copyColumn(selectedElement, builder);
			break;
		case SORT_ROWS:
			executed = tableEditor.sortRows(selectedElement, comparator, lastSelectedSortOptions.descending);
			break;

		case INSERT_ROW_BEFORE:
			rowIndex = tableEditor.insertRow(true, selectedElement);
			break;
		case INSERT_ROW_AFTER:
			rowIndex = tableEditor.insertRow(false, selectedElement);
			break;
		case PASTE_ROW_BEFORE:
			rowIndex = tableEditor.pasteRow(true, selectedElement, pastable, docView.getElementEditor());
			break;
		case PASTE_ROW_AFTER:
			rowIndex = tableEditor.pasteRow(false, selectedElement, pastable, docView.getElementEditor());
			break;
		case DELETE_ROW:
			rowIndex = tableEditor.deleteRow(selectedElement);
			break;
		case CUT_ROW:
			builder = new StringBuilder();
			rowIndex = tableEditor.cutRow(selectedElement, builder);
			break;
		case COPY_ROW:
			builder = new StringBuilder();
			rowIndex = tableEditor.copyRow(selectedElement, builder);
			break;

		case INCREMENT_COLUMN_SPAN: {
			// Span operations return a row and column pair, or null. Null leaves both indices at
			// -1, so the operation counts as failed.
			int[] result = tableEditor.incrColumnSpan(selectedElement);
			if (result != null) {
				rowIndex = result[0];
				columnIndex = result[1];
			}
		}
			break;
		case DECREMENT_COLUMN_SPAN: {
			int[] result = tableEditor.decrColumnSpan(selectedElement);
			if (result != null) {
				rowIndex = result[0];
				columnIndex = result[1];
			}
		}
			break;
		case INCREMENT_ROW_SPAN: {
			int[] result = tableEditor.incrRowSpan(selectedElement);
			if (result != null) {
				rowIndex = result[0];
				columnIndex = result[1];
			}
		}
			break;
		case DECREMENT_ROW_SPAN: {
			int[] result = tableEditor.decrRowSpan(selectedElement);
			if (result != null) {
				rowIndex = result[0];
				columnIndex = result[1];
			}
		}
			break;

		default:
			break;
		}

		// The operation counts as failed only when no row index and no column index were returned
		// and, for a sort, a false sort result was returned; any non-negative index counts as success.
		boolean done = !(rowIndex < 0 && columnIndex < 0 && (op != Op.SORT_ROWS || executed == Boolean.FALSE));
		Element toSelect = null;
		String lastError = null;

		// Example: a sort that returns TRUE gives done true even though both indices are -1. A
		// delete row that returns -1 while columnIndex is still -1 gives done false.
		if (done) {
			// Only cut and copy create builder. An empty builder leaves the clipboard as it was.
			if (builder != null && builder.length() > 0)
				XMLClipboard.getInstance().set(builder.toString());

			// Copy operations get no undo description, history entry or computed selection, so
			// toSelect stays null for them.
			if (op != Op.COPY_COLUMN && op != Op.COPY_ROW) {
				String undoLabel = op.getLabel();
				// A sort whose result is null still counts as done but sets no undo description;
				// only a TRUE result does.
				if (op != Op.SORT_ROWS || executed == Boolean.TRUE)
					docView.describeUndo(undoLabel);

				// Only insert, delete and span operations go into the command history. Paste, cut
				// and sort are not recorded there.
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
					docView.addToCommandHistory(this, op.toString(), undoLabel);
					break;

				default:
					break;
				}

				TableBody tableBody = tableEditor.getTableBody();

				// After a sort, the whole table body's element is selected rather than a single
				// cell.
				if (op == Op.SORT_ROWS) {
					toSelect = tableBody.getPeerElement();
				} else {
					// Returned indices may lie beyond the table after the edit, so they are
					// clamped to the last row or column. Example: rowIndex 5 with getRowCount() 5
					// becomes 4, and a count of 0 yields -1.
					if (rowIndex >= tableBody.getRowCount())
						rowIndex = tableBody.getRowCount() - 1;
					if (columnIndex >= tableBody.getColumnCount())
						columnIndex = tableBody.getColumnCount() - 1;

					// With both indices valid, the cell spanning that position is chosen. With
					// only a row, the row element of the first cell spanning that row is chosen.
					// With only a column, the first cell spanning that column is chosen.
					if (rowIndex >= 0) {
						if (columnIndex >= 0) {
							Cell cell = tableBody.getCellSpanning(rowIndex, columnIndex);
							if (cell != null)
								toSelect = cell.getPeerElement();
						} else {
							Cell[] cells = tableBody.getCellsSpanningRow(rowIndex);
							if (cells != null && cells.length > 0)
								toSelect = cells[0].getRow().getPeerElement();
						}
					} else {
						Cell[] cells = tableBody.getCellsSpanningColumn(columnIndex);
						if (cells != null && cells.length > 0)
							toSelect = cells[0].getPeerElement();
					}
				}
			}

			// When there is a target, the node is selected and the dot moved into it before
			// endMark. Otherwise context change listeners are notified explicitly after endMark.
			if (toSelect != null) {
				docView.selectNode(toSelect);
				docView.moveDotInto(toSelect);
				markManager.endMark();
			} else {
				markManager.endMark();
				markManager.notifyContextChangeListeners();
			}
		} else {
			// The editor's error text is read here, while tableEditor is still set, and shown in
			// the alert below once the state has been cleared.
			lastError = tableEditor.getLastError();
			markManager.endMark();
		}

		// The prepared state is cleared after every executed operation, so each later doExecute
		// needs a fresh prepare.
		selectedElement = null;
		tableEditor = null;
		pastable = null;

		if (done)
			return null;

		// lastError is passed as the message argument even if the editor supplied none.
		Alert.showError(docView.getPanel(), Msg.msg("cannotPerformOp", lastError));
		return EXECUTION_FAILED;
	}

	/** Maps operator names (as returned by {@link Op#toString()}) to operators. */
	private static HashMap<String, Op> ops = new HashMap<>();
	static {
		// Filled once when the class loads, with one entry for each Op keyed by its toString name.
		for (Op op : Op.values())
			ops.put(op.toString(), op);
	}

	protected TableEditCommand(TableEditorFactory tableEditorFactory) {
		// The factory is kept for every later prepare call; the editor it returns is stored per
		// prepare in tableEditor.
		this.tableEditorFactory = tableEditorFactory;
	}

	/**
	 * The object responsible for creating {@code TableEditor}s for impacted
	 * tables.
	 */
	protected TableEditorFactory tableEditorFactory;

	/** The selected element. */
	protected Element selectedElement;

	/**
	 * The table editor for which the command has been prepared.
	 */
	protected TableEditor tableEditor;

	/**
	 * The operation to be executed when the command is executed.
	 */
	protected Op op;

	/**
	 * Text pasted by paste operations. Null for other operations.
	 */
	protected String pastable;

	protected enum SortOrder {
		DICTIONARY, NUMERIC, LEXICOGRAPHIC
	}

	protected static final class SortOptions {
		/**
		 * The defaults, lexicographic and ascending, are what the dialog shows the first time.
		 */
		public SortOrder order = SortOrder.LEXICOGRAPHIC;
		public boolean descending;
	}

	/**
	 * Sort options last chosen by the user; null until rows have been sorted
	 * once.
	 */
	protected SortOptions lastSelectedSortOptions;

	/**
	 * Lets the user choose sort options and creates the comparator matching
	 * them. The chosen options are stored in lastSelectedSortOptions.
	 * <p>
	 * Dictionary and numeric orders need a locale, which is obtained from the
	 * language of the selected element or, failing that, the default language
	 * of the spell-check options.
	 *
	 * @return null means cancel.
	 */
	protected Comparator<String> createComparator(DocumentView docView) {
		// Passing the previous choice presets the dialog's buttons.
		SortOptions options = selectSortOptions(docView, lastSelectedSortOptions);
		if (options == null) {
			return null; // Cancel.
		}
		// Stored only when the user confirms, so a cancel keeps the earlier choice.
		lastSelectedSortOptions = options;

		switch (options.order) {
		case DICTIONARY:
		case NUMERIC: {
			Locale locale = null;

			String language = lookupLanguage(selectedElement);
			if (language != null) {
				// LocaleUtil.getLocale may still yield null. The null check below then shows an
				// error and cancels the sort.
				locale = LocaleUtil.getLocale(language);
			}

			if (locale == null) {
				Alert.showError(docView.getPanel(), Msg.msg("cannotDetermineLang"));
				return null; // Cancel.
			}

			if (options.order == SortOrder.DICTIONARY)
				return new DictionaryComparator(locale);
			else
				return new NumericComparator(locale);
		}

		default:
			// Lexicographic order needs no locale, so the shared comparator from TableEditor is
			// returned.
			return TableEditor.LEXICOGRAPHIC_COMPARATOR;
		}
	}

	/**
	 * Modal dialog presenting sort options to the user, initialized from the
	 * given options. Returns the chosen sort options (or null if the user has
	 * cancelled the dialog).
	 */
	protected SortOptions selectSortOptions(DocumentView docView, SortOptions lastSelectedOptions) {
		// The given options are only read to preset the buttons. On OK a new object is returned,
		// so the passed instance is never modified.
		SortOptions options = lastSelectedOptions;
		if (options == null)
			options = new SortOptions();

		// The order group goes in the centre of the content panel and the direction group below
		// it, each with a titled border.
		JPanel content = new JPanel(new BorderLayout(5, 5));
		JPanel p;
		p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createTitledBorder(Msg.msg("sortOrder")));
		content.add(p, BorderLayout.CENTER);
		JPanel sortOrderPanel = p;
		p = new JPanel(new BorderLayout(5, 5));
		p.setBorder(BorderFactory.createTitledBorder(Msg.msg("sortDirection")));
		content.add(p, BorderLayout.SOUTH);
		JPanel sortDirectionPanel = p;

		ButtonGroup sortOrderGroup = new ButtonGroup();

		JRadioButton dictionaryButton = new JRadioButton(Msg.msg("sortOrder.dictionary"));
		sortOrderPanel.add(dictionaryButton, BorderLayout.NORTH);
		sortOrderGroup.add(dictionaryButton);

		JRadioButton numericButton = new JRadioButton(Msg.msg("sortOrder.numeric"));
		sortOrderPanel.add(numericButton, BorderLayout.CENTER);
		sortOrderGroup.add(numericButton);

		JRadioButton lexicographicButton = new JRadioButton(Msg.msg("sortOrder.lexicographic"));
		sortOrderPanel.add(lexicographicButton, BorderLayout.SOUTH);
		sortOrderGroup.add(lexicographicButton);

		ButtonGroup sortDirectionGroup = new ButtonGroup();

		JRadioButton ascendingButton = new JRadioButton(Msg.msg("sortDirection.ascending"));
		sortDirectionPanel.add(ascendingButton, BorderLayout.CENTER);
		sortDirectionGroup.add(ascendingButton);

		JRadioButton descendingButton = new JRadioButton(Msg.msg("sortDirection.descending"));
		sortDirectionPanel.add(descendingButton, BorderLayout.SOUTH);
		sortDirectionGroup.add(descendingButton);

		// Any order other than dictionary or numeric preselects the lexicographic button.
		switch (options.order) {
		case DICTIONARY:
			dictionaryButton.setSelected(true);
			break;
		case NUMERIC:
			numericButton.setSelected(true);
			break;
		default:
			lexicographicButton.setSelected(true);
			break;
		}

		if (options.descending)
			descendingButton.setSelected(true);
		else
			ascendingButton.setSelected(true);

		// The icon is loaded as a resource located next to this class.
		ImageIcon icon = new ImageIcon(TableEditCommand.class.getResource("sortRows.png"));
		int answer = JOptionPane.showConfirmDialog(AWTUtil.getDialogAnchor(docView.getPanel()), content,
				Msg.msg("sortRows"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, icon);

		// Any answer other than OK, including closing the dialog, yields null, which callers treat
		// as cancel.
		if (answer == JOptionPane.OK_OPTION) {
			options = new SortOptions();

			if (dictionaryButton.isSelected())
				options.order = SortOrder.DICTIONARY;
			else if (numericButton.isSelected())
				options.order = SortOrder.NUMERIC;
			else
				options.order = SortOrder.LEXICOGRAPHIC;

			options.descending = descendingButton.isSelected();

			return options;
		}

		return null;
	}

	// Language-tagging attributes ---------------------------------------------

	/**
	 * Lookups the language-tagging attribute (e.g. xml:lang or lang) that applies
	 * to a given table's element. Falls back to the default language of the
	 * document's spell-check options. Returns null if no language is found.
	 */
	protected static String lookupLanguage(Element tableElement) {
		String language = null;

		Document document = tableElement.getDocument();
		// Without a document, or without spell-check options stored as a document property, the
		// result is null.
		if (document != null) {
			SpellCheckOptions spellCheckOptions = (SpellCheckOptions) document
					.getProperty(SpellCheckOptions.SPELL_CHECK_OPTIONS_PROPERTY);

			if (spellCheckOptions != null) {
				// The attribute lookup runs only when attribute names are configured; otherwise
				// the default language is used directly.
				if (spellCheckOptions.languageAttributes != null && spellCheckOptions.languageAttributes.length > 0)
					language = AttributeUtil.lookupAttribute(tableElement, spellCheckOptions.languageAttributes, null);

				// An empty attribute value is treated as absent and falls back to the default
				// language. An empty default is turned into null, so callers only need to test for
				// null. Example: lang="" with default "" returns null.
				if (language == null || language.length() == 0)
					language = spellCheckOptions.defaultLanguage;
				if (language != null && language.length() == 0)
					language = null;
			}
		}

		return language;
	}

	// Comparators -------------------------------------------------------------

	protected static final class DictionaryComparator implements Comparator<String> {
		public final Collator collator;

		public DictionaryComparator(Locale locale) {
			// The collator is created once per comparator and used with its default settings for
			// the locale.
			collator = Collator.getInstance(locale);
		}

		@Override
		public int compare(String a, String b) {
			return collator.compare(a, b);
		}
	}

	/**
	 * Compares strings as locale-formatted numbers; falls back to a plain string
	 * comparison when either string cannot be parsed.
	 */
	protected static final class NumericComparator implements Comparator<String> {
		public final NumberFormat format;

		public NumericComparator(Locale locale) {
			format = NumberFormat.getNumberInstance(locale);
		}

		@Override
		public int compare(String a, String b) {
			Number na = null;
			String a1 = a;
			// NumberFormat does not accept a leading '+'.
			if (a1.length() > 1 && a1.charAt(0) == '+')
				a1 = a.substring(1);
			try {
				// NumberFormat.parse reads a number from the start of the string and may ignore
				// trailing text, so "12 kg" parses as 12. A parse failure leaves na null.
				na = format.parse(a1);
			} catch (ParseException e) {
			}
			Number nb = null;
			String b1 = b;
			if (b1.length() > 1 && b1.charAt(0) == '+')
				b1 = b.substring(1);
			try {
				nb = format.parse(b1);
			} catch (ParseException e) {
			}
			// Example, in a locale using comma grouping: "1,000" and "+20" parse as 1000 and 20,
			// so the difference is positive and the result is 1.
			if (na != null && nb != null) {
				double va = na.doubleValue();
				double vb = nb.doubleValue();
				double d = va - vb;
				// Returning the sign of the difference keeps small fractional differences.
				// Example: 0.5 compared with 0.2 gives 1, where casting 0.3 to an int would give
				// 0.
				return d < 0 ? -1 : d > 0 ? 1 : 0;
			} else {
				// When either side fails to parse, the original unstripped strings are compared
				// with String.compareTo, that is, by UTF-16 code units.
				return a.compareTo(b);
			}
		}
	}

}
