/*
 * Shows a pick-list dialog for one attribute value, backed by an autocompletion list. When a
 * reference-choices factory is given, it also shows a filters pane. That pane has a document
 * combo, which chooses whose reference choices feed the list, and an element combo, which keeps
 * only choices whose description starts with a given "<qName>". editAttributeValue queues
 * initField, which reads every current choice to build both combos. It then returns the string of
 * the item that selectItem yields. The `selecting` counter makes combo action events raised by the
 * code's own model changes a no-op, and the static showFilters and lastAddedURLs carry state from
 * one dialog to the next.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.name.Name;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * Adds document and element filtering to ItemSelectorDialog, and acts as the SetAttribute.Editor
 * that returns the chosen value.
 */
public final class SetAttributeDialog
	extends ItemSelectorDialog implements SetAttribute.Editor
{
	/**
	 * With explicit flags and no factory, no filters pane is built.
	 */
	public SetAttributeDialog(
		Component parent,
		Element element, Name attributeName,
		AutoCompletion.Choices attributeValueChoices, // may be null
		boolean allowAnyAttributeValue, boolean allowWhitespaceInAttributeValue)
	{
		super(parent, "", 20, 40);

		initDialog(
			element, attributeName,
			attributeValueChoices,
			allowAnyAttributeValue, allowWhitespaceInAttributeValue,
			null);
	}

	/**
	 * The factory must be non-null here, since its flags are read before initDialog runs; the
	 * filters pane appears only if it is a RefChoicesFactory.
	 */
	public SetAttributeDialog(
		Component parent,
		Element element, Name attributeName,
		AutoCompletion.Choices attributeValueChoices, // may be null
		SetAttribute.ChoicesFactory factory)
	{
		super(parent, "", 20, 40);

		initDialog(
			element, attributeName,
			attributeValueChoices,
			factory.allowAnyValue(), factory.allowWhitespace(),
			factory);
	}

	private void initDialog(
		Element element, Name attributeName,
		AutoCompletion.Choices attributeValueChoices, // may be null
		boolean allowAnyAttributeValue, boolean allowWhitespaceInAttributeValue,
		SetAttribute.ChoicesFactory factory)
	{
		// element, attributeName, docURL, refChoicesFactory and filtersPane are set only in this
		// branch; otherwise they stay null, and initField tests filtersPane to skip all filter
		// work.
		if(factory != null &&
		   factory instanceof SetAttribute.RefChoicesFactory) {
			this.element = element;
			this.attributeName = attributeName;

			Document doc = element.getDocument();

			if(doc != null) {
				// docURL stays null when the element has no document; getPath then uses plain URL
				// labels, and initFilters maps URLs only if some were added by the user.
				docURL = doc.getSourceURL();
			}

			refChoicesFactory = (SetAttribute.RefChoicesFactory) factory;

			addFiltersPane();
		}

		setTitle(Msg.msg(
			"AE.valueOfAttribute", attributeName.format(true, element)));
		setSingleClick(true);
		// Space is made to append only when whitespace may not appear in the value.
		setPressSpaceToAppend(!allowWhitespaceInAttributeValue);
		allowAny = allowAnyAttributeValue;

		// Accepting appends when only listed values are allowed, and not when any value is
		// allowed.
		autoCompletion.setAppendOnAccept(!allowAny);
		autoCompletion.setChoices(attributeValueChoices);
	}

	private void addFiltersPane()
	{
		JPanel contentPane = (JPanel) getContentPane();

		// gridy starts at 1 and is incremented before each add, so the header box goes in row 2
		// and the filters pane in row 3.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 1;
		constraints.gridwidth = 3;
		constraints.insets.top = 0;
		constraints.insets.left = 5;
		constraints.insets.right = 5;
		constraints.anchor = GridBagConstraints.WEST;

		Box hbox = Box.createHorizontalBox();
		++constraints.gridy;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		constraints.insets.bottom = 5;
		contentPane.add(hbox, DialogUtil.px(constraints));

		String s = Msg.msg("SAD.filters");
		IconResource collapsed = new IconResource(
			SetAttributeDialog.class, "collapsed.png");
		filtersToggle = new JToggleButton(
			DialogUtil.buttonLabel(s), collapsed, false);
		filtersToggle.setDisabledIcon(collapsed);

		IconResource expanded = new IconResource(
			SetAttributeDialog.class, "expanded.png");
		// The toggle opens in whatever state the last dialog left in the static showFilters.
		filtersToggle.setSelected(showFilters);
		filtersToggle.setSelectedIcon(expanded);
		filtersToggle.setDisabledSelectedIcon(expanded);

		filtersToggle.setBorder(DialogUtil.pxEmptyBorder(1, 1, 1, 1));
		filtersToggle.setBorderPainted(false);
		filtersToggle.setContentAreaFilled(false);
		DialogUtil.setMnemonic(filtersToggle, s);
		filtersToggle.setHorizontalAlignment(SwingConstants.LEFT);
		filtersToggle.addActionListener(this);
		filtersToggle.setActionCommand("toggleFilters");
		hbox.add(filtersToggle);

		// The glue pushes the help button to the right end of the header row.
		hbox.add(Box.createHorizontalGlue());

		IconResource ir = new IconResource(
			SetAttributeDialog.class, "help.png");
		JButton helpButton = new JButton(ir);
		helpButton.setDisabledIcon(ir);
		helpButton.setToolTipText(Msg.msg("help"));
		DialogUtil.setIconic(helpButton);
		helpButton.setBorderPainted(false);
		helpButton.setContentAreaFilled(false);
		HelpSystem.configureHelpButton(
			helpButton, SetAttributeDialog.class.getName());
		hbox.add(helpButton);

		// The filters grid has row 0 with the document label, combo and browse button, and row 1
		// with the element label and a combo spanning two columns.
		filtersPane = new JPanel(new GridBagLayout());
		filtersPane.setBorder(BorderFactory.createTitledBorder(
			(Border) null));
		++constraints.gridy;
		constraints.insets.top = 0;
		contentPane.add(filtersPane, DialogUtil.px(constraints));

		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.insets.top = 5;
		c.insets.left = 5;
		c.anchor = GridBagConstraints.WEST;

		s = Msg.msg("SAD.document");
		JLabel label = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(label, s);
		filtersPane.add(label, DialogUtil.px(c));

		documentCombo = new JComboBox();
		documentCombo.setEditable(false);
		documentCombo.setRenderer(new DocEntryRenderer());
		documentCombo.addActionListener(this);
		documentCombo.setActionCommand("selectDocument");
		++c.gridx;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		filtersPane.add(documentCombo, DialogUtil.px(c));
		label.setLabelFor(documentCombo);

		IconResource ir2 = new IconResource(
			SetAttributeDialog.class, "browse.png");
		documentButton = new JButton(ir2);
		documentButton.setDisabledIcon(ir2);
		documentButton.setToolTipText(Msg.msg("SAD.addDocument"));
		DialogUtil.setIconic(documentButton);
		documentButton.addActionListener(this);
		documentButton.setActionCommand("addDocument");
		++c.gridx;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		c.insets.left = 2;
		c.insets.right = 5;
		filtersPane.add(documentButton, DialogUtil.px(c));

		s = Msg.msg("SAD.element");
		label = new JLabel(DialogUtil.buttonLabel(s));
		DialogUtil.setDisplayedMnemonic(label, s);
		c.gridx = 0;
		++c.gridy;
		c.insets.left = 5;
		c.insets.right = 0;
		filtersPane.add(label, DialogUtil.px(c));

		elementCombo = new JComboBox();
		elementCombo.setEditable(false);
		elementCombo.addActionListener(this);
		elementCombo.setActionCommand("selectElement");
		++c.gridx;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.insets.right = 5;
		c.insets.bottom = 5;
		filtersPane.add(elementCombo, DialogUtil.px(c));
		label.setLabelFor(elementCombo);

		// Hidden at first unless an earlier dialog left the filters shown.
		filtersPane.setVisible(showFilters);

		contentPane.revalidate();
	}

	//--------------------------------------------------------------------
	// Actions
	//--------------------------------------------------------------------

	public void actionPerformed(ActionEvent evt)
	{
		// Each of these commands was set on the toggle, a combo or the browse button; all others
		// go to the superclass.
		String cmd = evt.getActionCommand();

		if("toggleFilters".equals(cmd)) {
			toggleFilters();
		} else if("selectDocument".equals(cmd)) {
			selectDocument();
		} else if("addDocument".equals(cmd)) {
			addDocument();
		} else if("selectElement".equals(cmd)) {
			selectElement();
		} else {
			super.actionPerformed(evt);
		}
	}

	private void toggleFilters()
	{
		// Saved in the static field, so the next dialog opens in the same state.
		showFilters = filtersToggle.isSelected();

		filtersPane.setVisible(showFilters);
		JPanel contentPane = (JPanel) getContentPane();
		contentPane.revalidate();

		// Showing or hiding the pane resizes the list, so the selected row is scrolled back into
		// view on a later event-queue turn, after the relayout.
		final int selectedIndex = list.getSelectedIndex();

		if(selectedIndex >= 0) {
			SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						list.ensureIndexIsVisible(selectedIndex);
					}
				});
		}
	}

	//--------------------------------------------------------------------
	// Document selection
	//--------------------------------------------------------------------

	private void selectDocument()
	{
		// A positive count means the code itself is changing the combo, and its own callers
		// already apply the change.
		if(selecting > 0) {
			// Ignore.
			return;
		}

		DocEntry de = (DocEntry) documentCombo.getSelectedItem();

		if(de != null) {
			documentSelected(de);
		}
	}

	private void documentSelected(DocEntry de)
	{
		// Reads the current element filter so it can be kept if the newly chosen document offers
		// the same qName.
		LabeledValue lv = (LabeledValue) elementCombo.getSelectedItem();
		String elementFilter;

		if(lv == null) {
			elementFilter = null;
		} else {
			elementFilter = (String) lv.value;
		}

		// getChoices must run first: for an entry built without choices, it creates them through
		// the factory and fills elementFilters, which findElementFilterIndex then searches.
		AutoCompletion.Choices choices = de.getChoices();

		// For example, if "p:item" sits at index 3 in the new document's filters, index is 3; if
		// it is absent, -1 falls back to 0, meaning no filter.
		int index = de.findElementFilterIndex(elementFilter);

		if(index < 0) {
			index = 0;
		}

		// getChoices wraps its result for the current filter index, so the choices are fetched
		// again after the index changes.
		if(index != de.getElementFilterIndex()) {
			de.setElementFilterIndex(index);

			choices = de.getChoices();
		}

		// Replacing the model and its selection fires selectElement, which the raised counter
		// turns into a no-op.
		++selecting;
		elementCombo.setModel(new DefaultComboBoxModel(de.getElementFilters()));
		elementCombo.setSelectedIndex(index);
		--selecting;

		// Change list contents.
		autoCompletion.setChoices(choices);
		autoCompletion.suggest();
		field.selectAll();
		field.requestFocus();
	}

	private void addDocument()
	{
		// The chooser starts from the selected entry's URL, or else from this document's URL; the
		// first entry has a null URL and always falls back.
		URL docURL = null;

		DocEntry de = (DocEntry) documentCombo.getSelectedItem();

		if(de != null) {
			docURL = de.url;
		}

		if(docURL == null) {
			docURL = this.docURL;
		}

		URL fileURL = ChooseURL.chooseOpenFileURL(this, docURL, null);

		if(fileURL != null) {
			final URL url = fileURL;
			SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						addDocument(url);
					}
				});
		}
	}

	private void addDocument(URL url)
	{
		// Register url with lastAddedURLs.

		while(lastAddedURLs.size() >= 10) {
			lastAddedURLs.removeFirst();
		}

		lastAddedURLs.add(url);

		DefaultComboBoxModel model = (DefaultComboBoxModel)
			documentCombo.getModel();
		int sz = model.getSize();

		// Starts at 1 because entry 0 is always the current document, whose url is null.
		for(int i = 1; i < sz; ++i) {
			DocEntry entry = (DocEntry) model.getElementAt(i);

			if(url.equals(entry.url)) {
				// Found!

				if(entry != documentCombo.getSelectedItem()) {
					selectDocument(entry);
				}

				return;
			}
		}

		// The new entry is placed before the first later entry whose location sorts higher, or
		// appended if there is none; entry 0 is never compared.
		String absolutePath = getPath(url, docURL);
		DocEntry entry = new DocEntry(absolutePath, url, null);
		entry.setAddedByUser(true);

		boolean inserted = false;

		for(int i = 1; i < sz; ++i) {
			DocEntry tmp = (DocEntry) model.getElementAt(i);

			if(entry.compareTo(tmp) < 0) {
				model.insertElementAt(entry, i);
				inserted = true;
				break;
			}
		}

		if(!inserted) {
			model.addElement(entry);
		}

		selectDocument(entry);
	}

	/**
	 * Raising the counter makes the combo's own action event a no-op, so documentSelected runs
	 * exactly once, here.
	 */
	private void selectDocument(DocEntry de)
	{
		++selecting;
		documentCombo.setSelectedItem(de);
		documentSelected(de);
		--selecting;
	}

	// Marks the paths of the documents added by the user.
	private static final String UNPRINTABLE_CHAR_FIRST = "\uE123";

	/**
	 * Builds the location shown for a URL. With no docURL, it is the URL's label. The same URL
	 * gives "". For a file URL whose relative form is ../c/x.xml, the segments are decoded and
	 * rejoined with File.separatorChar, giving ..\c\x.xml on Windows.
	 */
	private static String getPath(URL url, URL docURL)
	{
		String absolutePath;

		if(docURL == null) {
			absolutePath = URLUtil.toLabel(url);
		} else {
			String relativePath;

			if(url.equals(docURL)) {
				relativePath = "";
			} else {
				relativePath = URLUtil.getRawRelativePath(url, docURL);

				if(URLUtil.isFileURL(url)) {
					// A relative path that still starts with file:/ is not relative at all, so the
					// full label is shown instead.
					if(relativePath.startsWith("file:/")) {
						relativePath = URLUtil.toLabel(url);
					} else {
						// Back to a native relative path.
						String[] bits = StringUtil.split(relativePath, '/');
						int sz = bits.length;

						StringBuilder buf = new StringBuilder();

						for(int i = 0; i < sz; ++i) {
							if(i > 0) {
								buf.append(File.separatorChar);
							}

							buf.append(URIComponent.decode(bits[i]));
						}

						relativePath = buf.toString();
					}
				}
			}

			absolutePath = relativePath;
		}

		return absolutePath;
	}

	//--------------------------------------------------------------------
	// Element selection
	//--------------------------------------------------------------------

	private void selectElement()
	{
		if(selecting > 0) {
			// Ignore.
			return;
		}

		// The chosen index is stored on the current document entry, and the list is rebuilt from
		// its filtered choices.
		int index = elementCombo.getSelectedIndex();

		if(index >= 0) {
			DocEntry de = (DocEntry) documentCombo.getSelectedItem();

			if(de != null) {
				de.setElementFilterIndex(index);

				// Change list contents.
				autoCompletion.setChoices(de.getChoices());
				autoCompletion.suggest();
				field.selectAll();
				field.requestFocus();
			}
		}
	}

	//--------------------------------------------------------------------
	// SetAttribute.Editor
	//--------------------------------------------------------------------

	public String editAttributeValue(String initialValue)
	{
		// initField is queued on the event queue before selectItem is called; a null selection is
		// returned as null and otherwise as the item's string.
		final String value = initialValue;

		SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					initField(value);
				}
			});

		Object selectedItem = selectItem();

		return (selectedItem == null) ? null : selectedItem.toString();
	}

	private void initField(String initialValue)
	{
		if(filtersPane != null) {
			// Collect the current entries of the list.

			autoCompletion.setEntry("");
			autoCompletion.suggest(); // Get all choices

			ListModel model = list.getModel();

			int sz = model.getSize();
			Object[] elements = new Object[sz];

			for(int i = 0; i < sz; ++i) {
				elements[i] = model.getElementAt(i);
			}

			initFilters(elements);
		}

		// The initial value is applied only after the filters are built from the full list.
		autoCompletion.setEntry(initialValue);
		field.selectAll();
		autoCompletion.suggest();
	}

	private void initFilters(Object[] choices)
	{
		// The current document's entry wraps the choices already in use, so its getChoices never
		// calls the factory; its null location shows as "-".
		DocEntry thisDocument = new DocEntry(
			null, null, autoCompletion.getChoices());

		HashMap<URL, String> URLToPath;

		if(docURL == null) {
			URLToPath = null;
		} else {
			URLToPath = new HashMap<URL, String>();
		}

		// Fills thisDocument's element filters and, when the map exists, records a path for each
		// choice location.
		thisDocument.parseChoices(choices, URLToPath, docURL);

		// User-added URLs not found among the choice locations are stored with the marker prefix,
		// so the loop below can flag them as added by the user.
		if(lastAddedURLs.size() > 0) {
			if(URLToPath == null) {
				URLToPath = new HashMap<URL, String>();
			}

			for(URL url : lastAddedURLs) {
				if(!URLToPath.containsKey(url)) {
					URLToPath.put(
						url, UNPRINTABLE_CHAR_FIRST + getPath(url, docURL));
				}
			}
		}

		DocEntry[] documentList;

		if(URLToPath != null) {
			int sz = URLToPath.size();

			// thisDocument first, given entries sorted by ascending
			// location second
			documentList = new DocEntry[1 + sz];

			int n = 0;
			documentList[n++] = thisDocument;

			for(Map.Entry<URL, String> entry :
				    URLToPath.entrySet()) {
				String path = entry.getValue();
				boolean addedByUser = false;

				if(path.startsWith(UNPRINTABLE_CHAR_FIRST)) {
					path = path.substring(UNPRINTABLE_CHAR_FIRST.length());
					addedByUser = true;
				}

				DocEntry de = new DocEntry(
					path, entry.getKey(), null);
				de.setAddedByUser(addedByUser);

				documentList[n++] = de;
			}

			if(sz > 1) {
				// Sorting from index 1 keeps the current document first; the rest are ordered by
				// location.
				Arrays.sort(documentList, 1, 1 + sz);
			}
		} else {
			documentList = new DocEntry[1];
			documentList[0] = thisDocument;
		}

		// Both models are replaced while the counter is raised, so neither combo's action event
		// reaches selectDocument or selectElement.
		++selecting;
		documentCombo.setModel(new DefaultComboBoxModel(documentList));
		documentCombo.setSelectedIndex(0);

		elementCombo.setModel(new DefaultComboBoxModel(
			documentList[0].getElementFilters()));
		elementCombo.setSelectedIndex(0);
		--selecting;
	}

	//--------------------------------------------------------------------
	// Document entries
	//--------------------------------------------------------------------

	private final class DocEntry implements Comparable<DocEntry>
	{
		/**
		 * The shown path: null for the current document's own entry, and "" when a referenced URL
		 * equals the document's URL.
		 */
		public final String location;
		public final URL url;

		/**
		 * Null choices are built lazily by getChoices from refChoicesFactory for this entry's url.
		 */
		public DocEntry(String location, URL url, AutoCompletion.Choices choices)
		{
			this.location = location;
			this.url = url;
			this.choices = choices;

			preferMinimalChoices = AutoCompletion.getPreferMinimalChoices();
		}

		/**
		 * Gathers the distinct "<qName>" prefixes of the choice descriptions into sorted element
		 * filters, with index 0 as no filter. For example, descriptions "<a>x", "<b>y" and "<a>z"
		 * give the filters "-", "a" and "b".
		 */
		public void parseChoices(
			Object[] nakedChoices, Map<URL, String> URLToPath, URL docURL)
		{
			HashSet<String> mixedElementFiltersFound = new HashSet<String>(); // just qNames

			for(Object ochoice : nakedChoices) {
				AutoCompletion.RichChoice richChoice =
					(AutoCompletion.RichChoice) ochoice;

				if(URLToPath != null) {
					addPath(richChoice, URLToPath, docURL);
				}

				String filter = descriptionToQName(richChoice);

				if(filter != null) {
					mixedElementFiltersFound.add(filter);
				}
			}

			String[] all = (String[]) mixedElementFiltersFound.toArray(
				StringUtil.EMPTY_LIST);
			int sz = all.length;

			if(sz > 1) {
				Arrays.sort(all);
			}

			// Element filters

			elementFilters = new LabeledValue[1 + sz];
			elementFilters[0] = NO_ELEMENT_FILTER;

			for(int i = 0; i < sz; ++i) {
				String filter = all[i];
				elementFilters[1 + i] = new LabeledValue(filter, filter);
			}
		}

		public AutoCompletion.Choices getChoices()
		{
			// Built once per entry; a null factory result becomes NO_CHOICES, so parseChoices
			// always has something to read.
			if(choices == null) {
				if(refChoicesFactory != null) {
					choices = refChoicesFactory.createChoices(
						element, attributeName,
						url, preferMinimalChoices);
				}

				if(choices == null) {
					choices = AutoCompletion.NO_CHOICES;
				}

				parseChoices();
			}

			// A nonzero index wraps the choices in a new FilteredChoices with the prefix
			// "<qName>", so each call returns a fresh filter with its own cached list.
			if(elementFilterIndex == 0) {
				return choices;
			} else {
				StringBuilder prefix = new StringBuilder();
				prefix.append('<');
				prefix.append(elementFilters[elementFilterIndex].value);
				prefix.append('>');

				return new FilteredChoices(choices, prefix.toString(),
					preferMinimalChoices);
			}
		}

		private void parseChoices()
		{
			AutoCompletion.ChoiceList list =
				new AutoCompletion.ChoiceList();

			// SlowChoices take the dialog's field as a third argument; both branches ask with an
			// empty prefix, to get every choice.
			if(choices instanceof AutoCompletion.SlowChoices) {
				AutoCompletion.SlowChoices choices2 =
					(AutoCompletion.SlowChoices) choices;

				choices2.getChoices("", list, field);
			} else {
				choices.getChoices("", list);
			}

			parseChoices(list.list, null, null);
		}

		public LabeledValue[] getElementFilters()
		{
			return elementFilters;
		}

		public void setElementFilterIndex(int elementFilterIndex)
		{
			// An out-of-range index falls back to 0, which means no filter.
			if(elementFilterIndex < 0 ||
			   elementFilterIndex >= elementFilters.length) {
				elementFilterIndex = 0;
			}

			this.elementFilterIndex = elementFilterIndex;
		}

		public int getElementFilterIndex()
		{
			return elementFilterIndex;
		}

		public int findElementFilterIndex(String filter)
		{
			for(int i = 0; i < elementFilters.length; ++i) {
				if(ObjectUtil.equals(elementFilters[i].value, filter)) {
					return i;
				}
			}

			return -1;
		}

		public void setAddedByUser(boolean addedByUser)
		{
			this.addedByUser = addedByUser;
		}

		public boolean isAddedByUser()
		{
			return addedByUser;
		}

		@Override public boolean equals(Object o)
		{
			// Two entries are equal when their locations are equal, whatever their URLs.
			return (o != null && (o instanceof DocEntry)) ?
				ObjectUtil.equals(location, ((DocEntry) o).location) : false;
		}

		@Override public String toString()
		{
			// A null location shows "-", and an empty one shows the localized "this document"
			// label.
			return (location == null) ? "-" :
				(location.length() == 0) ? Msg.msg("SAD.thisDocument") : location;
		}

		public int compareTo(DocEntry obj)
		{
			// A null location sorts first.
			return (location == null) ? -1 : location.compareTo(obj.location);
		}

		private AutoCompletion.Choices choices;
		private final boolean preferMinimalChoices;

		private LabeledValue[] elementFilters;
		private int elementFilterIndex;

		/**
		 * Chooses the font in DocEntryRenderer: entries added by the user are drawn in the normal
		 * font, and the others in italic.
		 */
		private boolean addedByUser;
	}

	private static void addPath(
		AutoCompletion.RichChoice richChoice,
		Map<URL, String> URLToPath, URL docURL)
	{
		URL location = richChoice.getChoiceLocation();

		// Only the first path found for a URL is stored.
		if(location != null && URLToPath.get(location) == null) {
			URLToPath.put(location, getPath(location, docURL));
		}
	}

	/**
	 * Takes the text between a leading '<' and the first '>'. "<p:item> text" gives "p:item",
	 * while "<>x" or a description with no '>' gives null.
	 */
	private static String descriptionToQName(AutoCompletion.RichChoice richChoice)
	{
		String filter = null;

		String description = richChoice.getChoiceDescription();

		if(description != null && description.startsWith("<")) {
			int gt = description.indexOf('>', 1);

			if(gt > 1) {
				filter = description.substring(1, gt);
			}
		}

		return filter;
	}

	/**
	 * Element filter 0: its null value means no filtering, and findElementFilterIndex(null) is
	 * meant to land on it.
	 */
	private static final LabeledValue NO_ELEMENT_FILTER =
		new LabeledValue("-", null);

	/**
	 * Keeps only the delegate's choices whose description starts with descriptionPrefix, and
	 * re-creates them as ListItems with the prefix removed from the description.
	 */
	private static final class FilteredChoices
		extends AutoCompletion.ChoicesBase
	{
		public FilteredChoices(
			AutoCompletion.Choices delegate, String descriptionPrefix,
			boolean preferMinimalChoices)
		{
			super(null);

			this.delegate = delegate;
			this.descriptionPrefix = descriptionPrefix;
			this.preferMinimalChoices = preferMinimalChoices;
		}

		public void getChoices(String prefix,
			AutoCompletion.ChoiceList choiceList)
		{
			Object[] all = getAll();

			if(preferMinimalChoices) {
				AutoCompletion.minimalChoiceList(all, prefix, choiceList);
			} else {
				AutoCompletion.simpleChoiceList(all, prefix, choiceList);
			}
		}

		public Object[] getAll()
		{
			// The filtered list is computed once per instance, from every choice the delegate
			// gives for an empty prefix.
			if(list == null) {
				AutoCompletion.ChoiceList choiceList =
					new AutoCompletion.ChoiceList();

				delegate.getChoices("", choiceList);

				// This time choiceList.list contains all potential
				// choices.

				list = choiceList.list;

				int sz = list.length;
				int prefixLen = descriptionPrefix.length();

				// The array is sized for the worst case and then trimmed to the number of matches.
				list = new Object[sz];
				sz = 0;

				for(Object ochoice : choiceList.list) {
					AutoCompletion.RichChoice richChoice =
						(AutoCompletion.RichChoice) ochoice;

					String description = richChoice.getChoiceDescription();

					if(description != null &&
					   description.startsWith(descriptionPrefix)) {
						list[sz++] = new SetAttribute.ListItem(
							richChoice.toString(),
							description.substring(prefixLen).trim(),
							richChoice.getChoiceLocation());
					}
				}

				if(sz != list.length) {
					list = ArrayUtil.trimToSize(list, sz);
				}
			}

			return list;
		}

		/**
		 * The list depends on the typed prefix only when minimal choices are preferred.
		 */
		public boolean choiceListDependsOnPrefix()
		{
			return preferMinimalChoices;
		}

		public final AutoCompletion.Choices delegate;
		public final String descriptionPrefix;
		public final boolean preferMinimalChoices;
	}

	private static final class DocEntryRenderer extends MultiLineJLabel
		implements ListCellRenderer
	{
		public DocEntryRenderer()
		{
			super("", 1, 0);
		}

		public Component getListCellRendererComponent(
			JList list, Object value, int index,
			boolean isSelected, boolean cellHasFocus)
		{
			// The fonts and colors are taken from the list on the first render and reused after
			// that.
			if(fg == null) {
				normalFont = getFont();
				int style = normalFont.getStyle();

				int italicStyle;

				// The italic variant flips the italic bit, so a base font that is already italic
				// gives a non-italic one.
				if((style & Font.ITALIC) != 0) {
					italicStyle = style & ~Font.ITALIC;
				} else {
					italicStyle = style | Font.ITALIC;
				}

				italicFont = new Font(
					normalFont.getFamily(), italicStyle, normalFont.getSize());

				fg = list.getForeground();
				bg = list.getBackground();
				selFg = list.getSelectionForeground();
				selBg = list.getSelectionBackground();
			}

			setText((value == null) ? "" : value.toString());

			Font font;

			// Index -1 is the closed combo's display area, which always uses the normal font.
			if(index >= 0 && value != null && (value instanceof DocEntry)) {
				font = ((DocEntry) value).isAddedByUser() ? normalFont : italicFont;
			} else {
				font = normalFont;
			}

			setFont(font);

			if(isSelected) {
				setForeground(selFg);
				setBackground(selBg);
			} else {
				setForeground(fg);
				setBackground(bg);
			}

			return this;
		}

		private Font normalFont;
		private Font italicFont;
		private Color fg;
		private Color bg;
		private Color selFg;
		private Color selBg;
	}

	private Element element;
	private Name attributeName;
	private URL docURL;
	private SetAttribute.RefChoicesFactory refChoicesFactory;
	private JToggleButton filtersToggle;
	private JPanel filtersPane;
	private JComboBox documentCombo;
	private JButton documentButton;
	private JComboBox elementCombo;
	/**
	 * Counts nested code-driven combo changes; selectDocument and selectElement do nothing while
	 * it is positive.
	 */
	private int selecting;

	// initial state
	private static boolean showFilters = false;

	/**
	 * Static list of up to 10 URLs the user added through the browse button, offered again in
	 * later dialogs.
	 */
	private static LinkedList<URL> lastAddedURLs = new LinkedList<URL>();
}
