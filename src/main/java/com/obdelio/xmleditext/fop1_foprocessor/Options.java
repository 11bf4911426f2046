/*
 * Provides a preferences sheet that lets the user maintain the list of font specifications a
 * PDF-producing FO processor uses, backed by a Config that a concrete subclass supplies through
 * createConfig. fillPane creates that Config on first use and loads its font specs into a Swing
 * list model. The user then changes the list with the add, edit and remove buttons, a
 * double-click, a drop of font files, or the button that collects standard system fonts.
 * validatePane copies the list back into the Config, and applyPreferences asks the Config to apply
 * it. Single additions and drops place entries by FontSpec ordering, and an entry equal to an
 * incoming one is replaced rather than duplicated.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.guiutil.URIListDataFlavor;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Abstract because only subclasses know which Config to build; createPane must run before any
 * other member touches the list or buttons, and fillPane must run before validatePane or
 * applyPreferences, which use config without a null check.
 */
abstract class Options extends PreferencesSheet
{
	/**
	 * Accepts font files dropped onto the list only, never pasted, and hands them to addFontFiles.
	 */
	private final class FontFilesTransferHandler extends TransferHandler
	{
		public boolean canImport(TransferHandler.TransferSupport xfer)
		{
			// Clipboard paste reaches here with isDrop false and is refused.
			if (! xfer.isDrop()) {
				return false;
			}

			DataFlavor [] flavors = xfer.getDataFlavors();

			// If theoretically supported then accept.
			for (DataFlavor flavor : flavors) {
				// Only the offered flavors are checked here, not the content, so a string that
				// names no file is still accepted at this stage and rejected later by importData.
				if (DataFlavor.javaFileListFlavor.equals(flavor) ||
				    URIListDataFlavor.INSTANCE.equals(flavor) ||
				    DataFlavor.stringFlavor.equals(flavor)) {
					return true;
				}
			}

			return false;
		}

		/**
		 * Tries three flavors in priority order: a Java file list, then a URI list, then a plain
		 * string. Each later flavor is read only if the earlier ones produced no files.
		 */
		public boolean importData(TransferHandler.TransferSupport xfer) 
		{
			if (! xfer.isDrop()) {
				return false;
			}

			List fontFiles = null;

			// The font files are actually added later, outside the drop
			// notification.
			try {
				Transferable t;
				Object data;

				if (xfer.isDataFlavorSupported(
					DataFlavor.javaFileListFlavor)) {
					t = xfer.getTransferable();
					fontFiles = (List) t.getTransferData(
						DataFlavor.javaFileListFlavor);
					// An empty file list counts as no result, so the URI-list flavor still gets a
					// chance.
					if (fontFiles != null && fontFiles.size() == 0) {
						fontFiles = null;
					}
				}

				if (fontFiles == null && xfer.isDataFlavorSupported(
					URIListDataFlavor.INSTANCE)) {
					t = xfer.getTransferable();
					data = t.getTransferData(URIListDataFlavor.INSTANCE);
					URI [] uris = URIListDataFlavor.uriListFromString(
							(String) data);
					if (uris != null && uris.length > 0) {
						fontFiles = new ArrayList();

						for (URI uri : uris) {
							// Only file-scheme URIs are kept. Others are skipped silently, as is
							// any URI that the File(URI) constructor rejects.
							if ("file".equals(uri.getScheme())) {
								File f = null;
								try {
									f = new File(uri);
								} catch (Exception dontCare) {
								}
								if (f != null) {
									fontFiles.add(f);
								}
							}
						}

						if (fontFiles != null && fontFiles.size() == 0) {
							fontFiles = null;
						}
					}
				}

				if (fontFiles == null && xfer.isDataFlavorSupported(
					DataFlavor.stringFlavor)) {
					t = xfer.getTransferable();
					data = t.getTransferData(DataFlavor.stringFlavor);
					if (data != null) {
						// A dropped string yields at most one file, and only when URLUtil resolves
						// it to a file URL.
						URL url = URLUtil.urlOrFile((String) data, 
							true, false, null);
						if (url != null && URLUtil.isFileURL(url)) {
							File f = URLUtil.urlToFile(url);
							if (f != null) {
								fontFiles = new ArrayList();
								fontFiles.add(f);
							}
						}
					}
				}
			} catch (Exception dontCare) {
			}

			// Any exception while reading the transfer data ends here with false, because
			// fontFiles is then still null or empty.
			if (fontFiles == null || fontFiles.size() == 0) {
				return false;
			}
			
			final List finalFontFiles = fontFiles;
			// Returning true at once completes the drop, so a font that later fails to load does
			// not change the drop result.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					addFontFiles(finalFontFiles);
				}
			});
			return true;
		}
	}

	/* ----------------------------------------------------------------- */

	private void addFontFiles(List fontFiles)
	{
		// Builds a spec for each dropped file with EditFontSpecDialog.loadFontSpec; a file that
		// yields null is skipped.
		ArrayList fontSpecs = new ArrayList();

		Iterator iter = fontFiles.iterator();
		while (iter.hasNext()) {
			File fontFile = (File) iter.next();

			FontSpec fs = EditFontSpecDialog.loadFontSpec(fontFile, editor);
			if (fs != null) {
				fontSpecs.add(fs);
			}
		}

		// If nothing loaded, the list and its selection stay as they were.
		if (fontSpecs.size() == 0) {
			return;
		}

		// Now select all these fonts.
		ArrayList selection = new ArrayList();
		// Keeps the newly loaded specs aside so they can be selected after the merge below.
		selection.addAll(fontSpecs);

		// Build new font list ...
		int size = pdfFontListModel.getSize();
		for (int i = 0; i < size; ++i) {
			FontSpec fs = (FontSpec) pdfFontListModel.get(i);
			// contains uses equals, so an existing entry equal to a loaded one is dropped and the
			// loaded version takes its place.
			if (! fontSpecs.contains(fs)) {
				fontSpecs.add(fs);
			}
		}

		if (fontSpecs.size() > 1) {
			// Relies on FontSpec being Comparable; the whole merged list is re-sorted, not just
			// the new entries.
			Collections.sort(fontSpecs);
		}

		pdfFontListModel.clear();

		Iterator iter2 = fontSpecs.iterator();
		while (iter2.hasNext()) {
			FontSpec fs = (FontSpec) iter2.next();
			pdfFontListModel.addElement(fs);
		}

		int [] newSelection = new int[selection.size()];
		int i = 0;
		iter2 = selection.iterator();
		while (iter2.hasNext()) {
			FontSpec fs = (FontSpec) iter2.next();
			// Example: list [A, C] and a dropped B give fontSpecs [B, A, C], sorted to [A, B, C],
			// so B is selected at index 1. Two equal dropped specs both map to the first matching
			// index.
			int index = fontSpecs.indexOf(fs);
			newSelection[i++] = index;
		}

		pdfFontList.setSelectedIndices(newSelection);
		// newSelection has at least one element because an empty fontSpecs returned earlier.
		pdfFontList.ensureIndexIsVisible(newSelection[0]);
	}

	/* ----------------------------------------------------------------- */

	protected Options(String name, String label, ConfigInfo configInfo,
		String foProcessorName)
	{
		// config stays null until fillPane first runs.
		super(name, label);

		this.configInfo = configInfo;
		this.config = null;
		this.foProcessorName = foProcessorName;
	}

	/**
	 * Lays out a label on row 0 spanning two columns. The list sits in column 0 spanning three
	 * rows, with the add, edit and remove buttons stacked beside it in column 1. The system-fonts
	 * button and a hint label follow below.
	 */
	protected PreferencesSheetPane createPane()
	{
		PreferencesSheetPane pane = new PreferencesSheetPane(
			new GridBagLayout());

		// One listener serves all four buttons and dispatches on the action command each button is
		// given below.
		final ActionListener actionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				String command = e.getActionCommand();

				if ("addPDFFont".equals(command)) {
					addPDFFont();
				} else if ("editPDFFont".equals(command)) {
					editPDFFont();
				} else if ("removePDFFont".equals(command)) {
					removePDFFont();
				} else if ("useWindowsFontsForPDF".equals(command)) {
					useWindowsFontsForPDF();
				}
			}
		};

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.insets.top = 5;
		constraints.insets.left = 5;
		constraints.anchor = GridBagConstraints.NORTHWEST;

		MultiLineJLabel mlabel = new MultiLineJLabel(Msg.msg("pdfFontList"));
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.insets.right = 5;
		pane.add(mlabel, DialogUtil.px(constraints));
		
		pdfFontListModel = new DefaultListModel();
		pdfFontList = new JList(pdfFontListModel);
		pdfFontList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// JList uses the prototype value to size every cell, which fixes the list's preferred
		// width independently of its content.
		pdfFontList.setPrototypeCellValue("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
		pdfFontList.setVisibleRowCount(15);

		pdfFontList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				// Intermediate events during a drag-selection are ignored, so the buttons update
				// once the selection settles.
				if (e.getValueIsAdjusting()) {
					return;
				}

				// getSelectedIndex is -1 when nothing is selected. Edit and remove are enabled
				// whenever anything is selected, even with several rows, and edit then works on
				// the first selected value.
				int index = pdfFontList.getSelectedIndex();
				boolean b = (index >= 0);
				editPDFFontButton.setEnabled(b);
				removePDFFontButton.setEnabled(b);
			}
		});

		pdfFontList.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2) {
					// locationToIndex returns the nearest row, so a double-click below the last
					// row still edits. editPDFFont acts on the selection, not on this index.
					int index = pdfFontList.locationToIndex(e.getPoint());
					if (index >= 0) {
						editPDFFont();
					}
				}
			}
		});

		// Let you drop new entries into the list.
		pdfFontList.setDropMode(DropMode.ON);
		pdfFontList.setTransferHandler(new FontFilesTransferHandler());

		JScrollPane scrollPane = DialogUtil.createScrollPane(pdfFontList);
		constraints.gridy++;
		constraints.gridwidth = 1;
		// Spanning three rows lets the add, edit and remove buttons line up beside the list.
		constraints.gridheight = 3;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.insets.top = 1;
		constraints.insets.right = 0;
		pane.add(scrollPane, DialogUtil.px(constraints));

		addPDFFontButton = new JButton(Msg.msg("addPDFFont"));
		addPDFFontButton.setActionCommand("addPDFFont");
		addPDFFontButton.addActionListener(actionListener);
		constraints.gridx++;
		constraints.weightx = 0;
		constraints.gridheight = 1;
		constraints.insets.left = 2;
		constraints.insets.right = 5;
		pane.add(addPDFFontButton, DialogUtil.px(constraints));

		editPDFFontButton = new JButton(Msg.msg("editPDFFont"));
		editPDFFontButton.setActionCommand("editPDFFont");
		editPDFFontButton.addActionListener(actionListener);
		constraints.gridy++;
		constraints.insets.top = 2;
		pane.add(editPDFFontButton, DialogUtil.px(constraints));

		removePDFFontButton = new JButton(Msg.msg("removePDFFont"));
		removePDFFontButton.setActionCommand("removePDFFont");
		removePDFFontButton.addActionListener(actionListener);
		constraints.gridy++;
		pane.add(removePDFFontButton, DialogUtil.px(constraints));

		useWindowsFontsForPDFButton = new JButton(Msg.msg("useWindowsFontsForPDF"));
		useWindowsFontsForPDFButton.setActionCommand("useWindowsFontsForPDF");
		useWindowsFontsForPDFButton.addActionListener(actionListener);
		// The system-fonts button goes back to column 0 on the row after the three side buttons,
		// centered and not stretched.
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.CENTER;
		constraints.insets.top = 2;
		pane.add(useWindowsFontsForPDFButton, DialogUtil.px(constraints));

		StringBuilder buf = new StringBuilder();
		// Builds two bulleted lines; HintLabel is given the newline-separated text.
		buf.append("\u2022 ");
		buf.append(Msg.msg("dropFontFilesHint"));
		buf.append("\n\u2022 ");
		buf.append(Msg.msg("needAppRestart"));
		HintLabel hintLabel = new HintLabel(buf.toString());
		constraints.gridy++;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets.top = 10;
		constraints.insets.bottom = 5;
		pane.add(hintLabel, DialogUtil.px(constraints));

		return pane;
	}

	public void addPDFFont()
	{
		// The editor dialog is created once and reused by editPDFFont; a null result means the
		// user cancelled.
		if (fontSpecEditor == null) {
			fontSpecEditor = createFontSpecEditor();
		}

		FontSpec fs = fontSpecEditor.editFontSpec(null);
		if (fs == null) {
			return;
		}

		addPDFFont(fs);
	}

	protected EditFontSpecDialog createFontSpecEditor()
	{
		// Overridable so subclasses can supply their own editor dialog.
		return new EditFontSpecDialog(getPane());
	}

	protected void addPDFFont(FontSpec fs)
	{
		// Index of the added or replaced font spec.
		int added = -1;

		int count = pdfFontListModel.getSize();

		// Try force replacement first.
		for (int i = 0; i < count; ++i) {
			FontSpec elem = (FontSpec) pdfFontListModel.get(i);
			if (elem.equals(fs)) {
				added = i;
				// An equal entry is overwritten in place and keeps its position.
				pdfFontListModel.set(i, fs);
				break;
			}
		}

		// Otherwise insert it at its sorted position.
		if (added < 0) {
			for (int i = 0; i < count; ++i) {
				FontSpec elem = (FontSpec) pdfFontListModel.get(i);
				int c = elem.compareTo(fs);
				// The equal case was handled above, so c is 0 here only if compareTo and equals
				// disagree.
				if (c >= 0) {
					added = i;
					pdfFontListModel.add(i, fs);
					break;
				}
			}

			// Nothing sorts after fs, so it is appended at the end.
			if (added < 0) {
				added = count;
				pdfFontListModel.add(count, fs);
			}
		}

		// The selection is cleared instead of selecting the new entry, which is only scrolled into
		// view.
		clearSelection();
		pdfFontList.ensureIndexIsVisible(added);
	}

	protected void clearSelection()
	{
		pdfFontList.clearSelection();
		// The buttons are disabled directly in addition to what the selection listener does.
		editPDFFontButton.setEnabled(false);
		removePDFFontButton.setEnabled(false);
	}

	public void editPDFFont()
	{
		// getSelectedValue returns the first selected entry when several rows are selected.
		FontSpec fs = (FontSpec) pdfFontList.getSelectedValue();
		if (fs == null) {
			return;
		}

		if (fontSpecEditor == null) {
			fontSpecEditor = createFontSpecEditor();
		}

		fs = fontSpecEditor.editFontSpec(fs);
		if (fs == null) {
			return;
		}

		// The edited spec goes through addPDFFont(FontSpec), which replaces an entry equal to it
		// or else inserts it in order.
		addPDFFont(fs);
	}

	public void removePDFFont()
	{
		int [] indices = pdfFontList.getSelectedIndices();
		if (indices == null || indices.length == 0) {
			return;
		}

		// Removing from the highest index down keeps the lower indices valid. For selection [1,
		// 3], row 3 is removed before row 1.
		for (int i = indices.length - 1; i >= 0; --i) {
			pdfFontListModel.remove(indices[i]);
		}

		clearSelection();

		// Scrolls to the row just before the first removed one, clamped to 0.
		int index = indices[0] - 1;
		if (index < 0) {
			index = 0;
		}

		pdfFontList.ensureIndexIsVisible(index);
	}

	public void useWindowsFontsForPDF()
	{
		// Without a fonts directory, the list is left untouched.
		File fontsDir = EditFontSpecDialog.getFontsDir();
		if (fontsDir == null) {
			return;
		}

		FontSpec [] tmp = {
			new FontSpec(new File("times.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Times New Roman", 
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL),
					new FontSpec.Info("serif",
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("timesbd.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Times New Roman", 
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL),
					new FontSpec.Info("serif",
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("timesi.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Times New Roman", 
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC),
					new FontSpec.Info("serif",
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC)
				}),
			new FontSpec(new File("timesbi.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Times New Roman", 
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC),
					new FontSpec.Info("serif",
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC)
				}),
			new FontSpec(new File("arial.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Arial", 
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL),
					new FontSpec.Info("sans-serif",
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("arialbd.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Arial", 
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL),
					new FontSpec.Info("sans-serif",
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("ariali.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Arial", 
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC),
					new FontSpec.Info("sans-serif",
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC)
				}),
			new FontSpec(new File("arialbi.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Arial", 
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC),
					new FontSpec.Info("sans-serif",
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC)
				}),
			new FontSpec(new File("cour.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Courier New", 
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL),
					new FontSpec.Info("monospace",
						FontSpec.Weight.NORMAL, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("courbd.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Courier New", 
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL),
					new FontSpec.Info("monospace",
						FontSpec.Weight.BOLD, FontSpec.Style.NORMAL)
				}),
			new FontSpec(new File("couri.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Courier New", 
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC),
					new FontSpec.Info("monospace",
						FontSpec.Weight.NORMAL, FontSpec.Style.ITALIC)
				}),
			new FontSpec(new File("courbi.ttf"),
				new FontSpec.Info[] {
					new FontSpec.Info("Courier New", 
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC),
					new FontSpec.Info("monospace",
						FontSpec.Weight.BOLD, FontSpec.Style.ITALIC)
				})
		};

		// The twelve templates above give file names and families; only those actually present in
		// fontsDir are kept.
		FontSpec [] fontSpecs = new FontSpec[tmp.length];
		int count = 0;

		for (int i = 0; i < tmp.length; ++i) {
			FontSpec fs = tmp[i];

			File fontFile;
			// On macOS, the file name is built from the first info's family, followed by the
			// weight label and style label (each preceded by a space) when not NORMAL, then
			// ".ttf". Elsewhere the template's file name is used as is.
			if (SystemUtil.IS_MAC_OS) {
				FontSpec.Info info = fs.infos[0];

				StringBuilder buf = new StringBuilder();
				buf.append(info.family);
				if (info.weight != FontSpec.Weight.NORMAL) {
					buf.append(' ');
					buf.append(info.weight.getLabel());
				}
				if (info.style != FontSpec.Style.NORMAL) {
					buf.append(' ');
					buf.append(info.style.getLabel());
				}
				buf.append(".ttf");

				fontFile = new File(fontsDir, buf.toString());
			} else {
				fontFile = new File(fontsDir, fs.file.getName());
			}
			
			// Missing or unreadable files are skipped, and the readable ones are packed at the
			// front of fontSpecs.
			if (fontFile.isFile() && fontFile.canRead()) {
				fontSpecs[count++] = new FontSpec(fontFile, fs.infos);
			}
		}

		if (count == 0) {
			// When no standard font is found, an error names the directory and the list is
			// unchanged.
			Alert.showError(editor, Msg.msg("noStandardFonts", fontsDir));
			return;
		}

		if (count != fontSpecs.length) {
			fontSpecs = ArrayUtil.trimToSize(fontSpecs, count);
		}

		if (count > 1) {
			Arrays.sort(fontSpecs);
		}

		// Replaces the whole list, unlike drops, which merge with existing entries.
		setFontSpecs(fontSpecs);
	}

	public void focusPane()
	{
		addPDFFontButton.requestFocus();
	}

	public void fillPane(Preferences preferences)
	{
		// The Config is created and initialised only on the first fill. An initialisation error is
		// reported, but the Config is still kept and used.
		if (config == null) {
			config = createConfig(configInfo);

			try {
				config.initPreferences(preferences);
			} catch (IOException e) {
				Alert.showError(editor, 
					Msg.msg("cannotInitPreferences", label, ThrowableUtil.reason(e)));
			}
		}

		// Every fill reloads the specs from the preferences, discarding edits the list has not yet
		// passed to validatePane.
		setFontSpecs(config.getPDFFontSpecs(preferences));
		// The button is enabled only if the regular Arial file exists; the file name's case
		// differs on macOS.
		useWindowsFontsForPDFButton.setEnabled(hasWindowsFonts());
	}

	protected void setFontSpecs(FontSpec [] fontSpecs)
	{
		// Entries are added in the given order without sorting, and the view scrolls to the top.
		pdfFontListModel.clear();

		for (int i = 0; i < fontSpecs.length; ++i) {
			pdfFontListModel.addElement(fontSpecs[i]);
		}

		clearSelection();
		pdfFontList.ensureIndexIsVisible(0);
	}

	protected static boolean hasWindowsFonts()
	{
		File fontsDir = EditFontSpecDialog.getFontsDir();
		if (fontsDir == null) {
			return false;
		}

		// Only the regular Arial file is probed, not the other eleven standard files.
		File tmp = new File(fontsDir, 
			(SystemUtil.IS_MAC_OS ? "Arial.ttf" : "arial.ttf"));

		return tmp.isFile();
	}

	protected abstract Config createConfig(ConfigInfo configInfo);

	public boolean validatePane(Preferences preferences)
	{
		// Copies the list in its display order into the Config; validation never fails.
		FontSpec [] fontSpecs = new FontSpec[pdfFontListModel.getSize()];
		pdfFontListModel.copyInto(fontSpecs);

		config.setPDFFontSpecs(fontSpecs, preferences);
		return true;
	}

	public void applyPreferences(Preferences preferences)
	{
		try {
			// Applying fails only with an IOException, which is reported to the user rather than
			// propagated.
			config.applyPreferences(preferences);
		} catch (IOException e) {
			Alert.showError(editor, 
				Msg.msg("cannotApplyPreferences", label, ThrowableUtil.reason(e)));
		}
	}

	/* ------------------------------------------------------------- */

	protected ConfigInfo configInfo;

	/**
	 * Null until the first fillPane; validatePane and applyPreferences rely on that having
	 * happened.
	 */
	protected Config config;

	protected String foProcessorName;

	/**
	 * Backs pdfFontList; every change to the font list goes through this model.
	 */
	protected DefaultListModel pdfFontListModel;

	protected JList pdfFontList;

	protected JButton addPDFFontButton;

	protected JButton editPDFFontButton;

	protected JButton removePDFFontButton;

	protected JButton useWindowsFontsForPDFButton;

	/**
	 * Created lazily by addPDFFont or editPDFFont through createFontSpecEditor, then reused.
	 */
	protected EditFontSpecDialog fontSpecEditor = null;
}
