/*
 * Edits one attribute value by picking from autocompletion choices and, for a reference factory,
 * lets the user narrow those choices by source document and by element name. editAttributeValue
 * schedules initField on the event queue and then calls the inherited selectItem. initField lists
 * every choice so initFilters can build one DocEntry per document URL, plus entry 0 for the
 * dialog's own choices. Choosing a document or an element in the combos swaps the choices that
 * autoCompletion uses, through DocEntry.getChoices. The selecting counter makes the combos ignore
 * the action events they fire while being filled from code, and the static showFilters and
 * lastAddedURLs are shared by every dialog in the JVM.
 */
package com.obdelio.xmledit.cmd.attribute;

import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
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
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

/**
 * The Editor entry point is editAttributeValue. The constructors only configure the dialog, so a
 * dialog must be built with a non-null element and name, because initDialog formats the title from
 * both.
 */
public final class SetAttributeDialog
    extends ItemSelectorDialog
    implements SetAttribute.Editor
{
    // References

    // Not null if parameters "element" and "attributeName" are set
    // by appropriate ctor (used by some 
    // SetAttribute.RefChoicesFactory).
    private Element element;
    /**
     * Set together with element, and only for a RefChoicesFactory. It is passed back to the
     * factory each time a DocEntry loads its choices.
     */
    private Name attributeName;
    /**
     * Source URL of the element's document. It is null without a reference factory or when the
     * document has none, and in that case getPath yields labels instead of relative paths. It is
     * also the fallback start location of the file chooser.
     */
    private URL docURL;
    /**
     * Non-null exactly when the filter pane exists. DocEntry.getChoices calls it lazily, once per
     * document URL.
     */
    private SetAttribute.RefChoicesFactory refChoicesFactory;

    // Components

    private JToggleButton filtersToggle;    
    /**
     * Stays null unless a RefChoicesFactory was given, and initField tests it to decide whether
     * the filters must be built.
     */
    private JPanel filtersPane;
    /**
     * Holds DocEntry items. Index 0 is always the entry for the dialog's current choices, and it
     * has a null location and URL.
     */
    private JComboBox documentCombo;
    private JButton documentButton;
    /**
     * Holds the LabeledValue filters of the selected DocEntry. Index 0 is NO_ELEMENT_FILTER, whose
     * value is null.
     */
    private JComboBox elementCombo;

    // State

    // When positive, items of documentCombo and elementCombo are being
    // selected programmatically.
    private int selecting;

    /**
     * Static, so the expanded or collapsed state chosen in one dialog is reused by the next one.
     */
    private static boolean showFilters = false;
    /**
     * Keeps at most 10 URLs, oldest first. addDocument(URL) appends even a URL already present,
     * and initFilters skips repeats through containsKey.
     */
    private static LinkedList<URL> lastAddedURLs = new LinkedList<URL>();

    public
    SetAttributeDialog(Dialog parent, Element element, Name name,
                       AutoCompletion.Choices choices,
                       boolean allowAny, boolean allowWhitespace)
    {
        // The empty title is replaced in initDialog once the attribute name is known.
        super(parent, "", 20, 40);
        initDialog(element, name, choices,
                   allowAny, allowWhitespace, null);
    }

    public
    SetAttributeDialog(Frame parent, Element element, Name name,
                       AutoCompletion.Choices choices,
                       boolean allowAny, boolean allowWhitespace)
    {
        super(parent, "", 20, 40);
        initDialog(element, name, choices,
                   allowAny, allowWhitespace, null);
    }

    public
    SetAttributeDialog(Dialog parent, Element element, Name name,
                       AutoCompletion.Choices choices, 
                       SetAttribute.ChoicesFactory factory)
    {
        super(parent, "", 20, 40);
        // The factory supplies the two flags here, so a null factory would throw before initDialog
        // runs.
        initDialog(element, name, choices, 
                   factory.allowAnyValue(), factory.allowWhitespace(), 
                   factory);
    }

    public
    SetAttributeDialog(Frame parent, Element element, Name name,
                       AutoCompletion.Choices choices, 
                       SetAttribute.ChoicesFactory factory)
    {
        super(parent, "", 20, 40);
        initDialog(element, name, choices, 
                   factory.allowAnyValue(), factory.allowWhitespace(), 
                   factory);
    }

    private void
    initDialog(Element element, Name attributeName,
               AutoCompletion.Choices choices,
               boolean allowAny, boolean allowWhitespace,
               SetAttribute.ChoicesFactory factory)
    {
        // Only a RefChoicesFactory gets the element, name, document URL and filter pane. Any other
        // factory ends up configured like the boolean constructors.
        if (factory != null &&
            factory instanceof SetAttribute.RefChoicesFactory) {
            // Because the DocEntry class below needs it.
            this.element = element;
            this.attributeName = attributeName;
            // When getDocument returns null, docURL stays null and document entries are shown by
            // label instead of by relative path.
            Document doc = element.getDocument();

            if (doc != null) {
                docURL = doc.getSourceURL();
            }

            refChoicesFactory = (SetAttribute.RefChoicesFactory) factory;
            addFiltersPane();
        }

        setTitle(Msg.msg("AE.valueOfAttribute", 
                         attributeName.format(true, element)));
        setSingleClick(true);
        // The space behaviour is turned on only when whitespace is not allowed in the value.
        setPressSpaceToAppend(!allowWhitespace);

        // allowAny is inherited. Appending on accept is enabled only when arbitrary values are not
        // allowed.
        this.allowAny = allowAny;
        autoCompletion.setAppendOnAccept(!allowAny);

        autoCompletion.setChoices(choices);
    }

    private void
    addFiltersPane()
    {
        // The inherited content pane is used as a GridBag panel. gridy starts at 1 and is
        // incremented before each add, so the toggle row lands at row 2 and the filter pane at row
        // 3, each spanning 3 columns.
        JPanel pane = (JPanel) getContentPane();
        GridBagConstraints cst = new GridBagConstraints();
        cst.gridx = 0;
        cst.gridy = 1;
        cst.gridwidth = 3;
        cst.insets.top = 0;
        cst.insets.left = 5;
        cst.insets.right = 5;
        cst.anchor = GridBagConstraints.WEST;

        Box box;
        String s;
        ImageIcon icon;
        JButton button;

        box = Box.createHorizontalBox();

        cst.gridy++;
        cst.fill = GridBagConstraints.HORIZONTAL;
        cst.weightx = 1;
        cst.insets.bottom = 5;
        pane.add(box, cst);

        // --

        s = Msg.msg("SAD.filters");
        icon = new ImageIcon(SetAttributeDialog.class.getResource("collapsed.png"));

        // The toggle is built unselected and then set to showFilters at once, so its icon and the
        // pane's visibility match the last state.
        filtersToggle = new JToggleButton(DialogUtil.buttonLabel(s), icon, false);

        icon = new ImageIcon(SetAttributeDialog.class.getResource("expanded.png"));

        filtersToggle.setSelected(showFilters);
        // The collapsed icon is the normal one and the expanded icon shows while the toggle is
        // selected.
        filtersToggle.setSelectedIcon(icon);
        filtersToggle.setBorder(BorderFactory.createEmptyBorder(1,1,1,1));
        filtersToggle.setBorderPainted(false);
        filtersToggle.setContentAreaFilled(false);
        DialogUtil.setMnemonic(filtersToggle, s);

        // The dialog itself listens, and actionPerformed dispatches on the command string.
        filtersToggle.addActionListener(this);
        filtersToggle.setActionCommand("toggleFilters");

        box.add(filtersToggle);
        box.add(Box.createHorizontalGlue());

        // --

        icon = new ImageIcon(SetAttributeDialog.class.getResource("help.png"));

        button = new JButton(icon);
        button.setToolTipText(Msg.msg("help"));
        DialogUtil.setIconic(button);
        button.setBorderPainted(false);
        button.setContentAreaFilled(false);

        DialogUtil.setHelpButton(button, SetAttributeDialog.class.getName());

        box.add(button);

        // --

        filtersPane = new JPanel(new GridBagLayout());
        // A titled border with a null title draws a frame around the two filter rows without
        // caption text.
        filtersPane.setBorder(BorderFactory.createTitledBorder((Border) null));

        cst.gridy++;
        cst.insets.top = 0;
        pane.add(filtersPane, cst);

        GridBagConstraints gridCst = new GridBagConstraints();
        gridCst.gridx = 0;
        gridCst.gridy = 0;
        gridCst.insets.top = 5;
        gridCst.insets.left = 5;
        gridCst.anchor = GridBagConstraints.WEST;

        JLabel label;
        s = Msg.msg("SAD.document");

        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        filtersPane.add(label, gridCst);

        documentCombo = new JComboBox();

        documentCombo.setEditable(false);

        // The renderer shows entries derived from the choices in italics and user-added ones in
        // the normal font.
        documentCombo.setRenderer(new DocEntryRenderer());

        // setModel and setSelectedItem also fire this event, which is why selectDocument checks
        // selecting.
        documentCombo.addActionListener(this);
        documentCombo.setActionCommand("selectDocument");

        gridCst.gridx++;
        gridCst.fill = GridBagConstraints.HORIZONTAL;
        gridCst.weightx = 1;
        filtersPane.add(documentCombo, gridCst);

        label.setLabelFor(documentCombo);

        // --

        icon = new ImageIcon(SetAttributeDialog.class.getResource("browse.png"));

        documentButton = new JButton(icon);
        documentButton.setToolTipText(Msg.msg("SAD.addDocument"));
        DialogUtil.setIconic(documentButton);

        documentButton.addActionListener(this);
        documentButton.setActionCommand("addDocument");

        // The browse button takes column 2 of row 0, right of the document combo, and does not
        // stretch.
        gridCst.gridx++;
        gridCst.fill = GridBagConstraints.NONE;
        gridCst.weightx = 0;
        gridCst.insets.left = 2;
        gridCst.insets.right = 5;

        filtersPane.add(documentButton, gridCst);

        // --

        s = Msg.msg("SAD.element");

        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gridCst.gridx = 0;
        gridCst.gridy++;
        gridCst.insets.left = 5;
        gridCst.insets.right = 0;

        filtersPane.add(label, gridCst);

        elementCombo = new JComboBox();

        elementCombo.setEditable(false);

        elementCombo.addActionListener(this);
        elementCombo.setActionCommand("selectElement");

        gridCst.gridx++;
        // The element combo spans columns 1–2, under both the document combo and the browse
        // button.
        gridCst.gridwidth = 2;
        gridCst.fill = GridBagConstraints.HORIZONTAL;
        gridCst.weightx = 1;
        gridCst.insets.right = 5;
        gridCst.insets.bottom = 5;

        filtersPane.add(elementCombo, gridCst);

        label.setLabelFor(elementCombo);

        // --

        filtersPane.setVisible(showFilters);
        pane.revalidate();
    }

    /**
     * Handles the four filter commands locally and passes every other command to
     * ItemSelectorDialog.
     */
    public void
    actionPerformed(ActionEvent evt)
    {
        String command = evt.getActionCommand();

        if ("toggleFilters".equals(command)) {
            toggleFilters();
        } else if ("selectDocument".equals(command)) {
            selectDocument();
        } else if ("addDocument".equals(command)) {
            addDocument();
        } else if ("selectElement".equals(command)) {
            selectElement();
        } else {
            super.actionPerformed(evt);
        }
    }

    private void
    toggleFilters()
    {
        // Stored in the static field so the next dialog opens in the same state.
        showFilters = filtersToggle.isSelected();
        filtersPane.setVisible(showFilters);

        ((JPanel) getContentPane()).revalidate();
        // Showing or hiding the pane changes the list's visible area. Scrolling is deferred with
        // invokeLater so it runs after the layout queued by revalidate.
        final int selectedIndex = list.getSelectedIndex();

        if (selectedIndex >= 0) {
            SwingUtilities.invokeLater(new Runnable() {
                public void
                run() 
                {
                    list.ensureIndexIsVisible(selectedIndex);
                }
            });
        }
    }

    private void
    selectDocument()
    {
        // Ignores events caused by code that fills or selects the combos.
        if (selecting > 0) {
            return;
        }

        DocEntry selection = (DocEntry) documentCombo.getSelectedItem();

        if (selection != null) {
            documentSelected(selection);
        }
    }

    /**
     * Keeps the current element filter when the new document has the same element name, otherwise
     * falls back to index 0. For example, with "p" selected and the new filters being [-, h1, p],
     * the index becomes 2. getChoices runs first because it loads the entry and fills
     * elementFilters, and findElementFilterIndex needs those filters.
     */
    private void
    documentSelected(DocEntry selection)
    {
        LabeledValue lv = 
            (LabeledValue) elementCombo.getSelectedItem();
        // NO_ELEMENT_FILTER carries a null value, so "no filter" is looked up as null and matches
        // index 0.
        String elementFilter = (lv == null ? null : (String) lv.value);

        AutoCompletion.Choices choices = selection.getChoices();
        int filterIndex = selection.findElementFilterIndex(elementFilter);

        if (filterIndex < 0) {
            filterIndex = 0;
        }

        // Choices are fetched again only when the index changes, because getChoices builds a new
        // FilteredChoices object for any index above 0.
        if (filterIndex != selection.getElementFilterIndex()) {
            selection.setElementFilterIndex(filterIndex);
            choices = selection.getChoices();
        }

        // Keeps the element combo's own events from reapplying the filter while its model is
        // replaced.
        ++selecting;
        {
            elementCombo.setModel(new DefaultComboBoxModel(selection.getElementFilters()));
            elementCombo.setSelectedIndex(filterIndex);
        }
        --selecting;

        autoCompletion.setChoices(choices);
        autoCompletion.suggest();
        field.selectAll();
        field.requestFocus();
    }

    private void
    addDocument()
    {
        // The chooser starts at the selected entry's URL. Entry 0 has none, so it falls back to
        // the current document's URL, which may also be null.
        URL initialURL = null;
        {
            DocEntry cur = (DocEntry) documentCombo.getSelectedItem();

            if (cur != null) {
                initialURL = cur.url;
            }
        }

        if (initialURL == null) {
            initialURL = docURL;
        }

        final URL chosenURL = 
            ChooseURL.chooseOpenFileURL(this, initialURL, null);

        // A null result means no file was chosen, and then nothing changes.
        if (chosenURL == null) {
            return;
        }

        // The entry is added on a later event, after the current action event has returned.
        SwingUtilities.invokeLater(new Runnable() {
            public void
            run() 
            {
                addDocument(chosenURL);
            }
        });
    }

    private void
    addDocument(URL url)
    {
        // Drops the oldest URLs so that at most 10 remain after the append.
        while (lastAddedURLs.size() >= 10) {
            lastAddedURLs.removeFirst();
        }
        lastAddedURLs.add(url);

        DefaultComboBoxModel model = 
            (DefaultComboBoxModel) documentCombo.getModel();
        int n = model.getSize();

        // Starts at 1 to skip entry 0, which has no URL.
        for (int i = 1; i < n; ++i) {
            DocEntry temp = (DocEntry) model.getElementAt(i);

            // Does this entry's URL match url ?
            if (url.equals(temp.url)) {
                // For a document already listed, its entry is selected instead of adding a
                // duplicate.
                if (temp != documentCombo.getSelectedItem()) {
                    selectDocument(temp);
                }

                return;
            }
        }

        String path = getPath(url, docURL);
        DocEntry item = new DocEntry(path, url, null);
        item.setAddedByUser(true);
        boolean added = false;

        // Insert keeping the entries sorted.
        for (int i = 1; i < n; ++i) {
            DocEntry temp = (DocEntry) model.getElementAt(i);

            if (item.compareTo(temp) < 0) {
                model.insertElementAt(item, i);
                added = true;
                break;
            }
        }

        if (!added) {
            model.addElement(item);
        }

        // Selecting the new item makes documentSelected load its choices from the factory.
        selectDocument(item);
    }

    /**
     * Builds the location text shown for a document. With no base it returns a label, and a URL
     * equal to the base returns "", which DocEntry shows as this document. For a file URL whose
     * relative path is, say, sub/x.xml, the result is sub\x.xml on a platform whose separator is a
     * backslash.
     */
    private static String
    getPath(URL url, URL baseURL)
    {
        String path;

        if (baseURL == null) {
            path = URLUtil.toLabel(url);
        } else {
            if (url.equals(baseURL)) {
                return "";
            }

            path = URLUtil.getRawRelativePath(url, baseURL);

            if (URLUtil.isFileURL(url)) {
                // A result that is still an absolute file URL means no relative form was produced,
                // so the label is used instead.
                if (path.startsWith("file:/")) {
                    path = URLUtil.toLabel(url);
                } else {
                    // Decode each path segment and join the segments
                    // using the platform file separator.
                    String[] a = StringUtil.split(path, '/');
                    int n = a.length;
                    StringBuilder buf = new StringBuilder();

                    for (int i = 0; i < n; ++i) {
                        if (i > 0) {
                            buf.append(File.separatorChar);
                        }

                        buf.append(URIComponent.decode(a[i]));
                    }

                    path = buf.toString();
                }
            }
        }

        return path;
    }

    /**
     * Selecting from code: the counter makes selectDocument ignore the combo's event, and the
     * selection is then applied directly.
     */
    private void
    selectDocument(DocEntry item)
    {
        ++selecting;
        documentCombo.setSelectedItem(item);
        documentSelected(item);
        --selecting;
    }

    private void
    selectElement()
    {
        if (selecting > 0) {
            return;
        }

        // The index is -1 when nothing is selected, and then nothing is changed.
        int filterIndex = elementCombo.getSelectedIndex();

        if (filterIndex >= 0) {
            DocEntry selection = (DocEntry) documentCombo.getSelectedItem();

            if (selection != null) {
                selection.setElementFilterIndex(filterIndex);

                autoCompletion.setChoices(selection.getChoices());
                autoCompletion.suggest();
                field.selectAll();
                field.requestFocus();
            }
        }
    }

    /**
     * initField is queued before selectItem is called, so it runs on a later event once selectItem
     * has started. The result is the chosen item's text, or null when selectItem returns null.
     */
    public String
    editAttributeValue(final String attributeValue)
    {
        Runnable initField = new Runnable() {
            public void run()
            {
                initField(attributeValue);
            }
        };

        SwingUtilities.invokeLater(initField);

        Object selection = selectItem();

        return (selection == null) ? null : selection.toString();
    }

    private void
    initField(String attributeValue)
    {
        // With no filter pane there is no reference factory, so only the entry field is set.
        if (filtersPane != null) {
            // List all the choices.
            autoCompletion.setEntry("");
            autoCompletion.suggest();

            ListModel model = list.getModel();
            int n = model.getSize();
            Object[] a = new Object[n];

            for (int i = 0; i < n; ++i) {
                a[i] = model.getElementAt(i);
            }

            initFilters(a);
        }

        // The real value is entered only after the full list was captured, so the suggestions then
        // narrow to it.
        autoCompletion.setEntry(attributeValue);

        field.selectAll();
        autoCompletion.suggest();
    }

    private void
    initFilters(Object[] a)
    {
        // Collect the source documents and the element names
        // found in the current choices.

        DocEntry item = 
            new DocEntry(null, null, autoCompletion.getChoices());

        // Document URLs are collected from the choices only when the current document's URL is
        // known. Otherwise the map exists only if URLs were added by the user.
        HashMap<URL,String> urlToPath = (docURL != null ? new HashMap<URL,String>() : null);
        item.parseChoices(a, urlToPath, docURL);

        // Also list the documents recently added by the user.

        if (lastAddedURLs.size() > 0) {
            if (urlToPath == null) {
                urlToPath = new HashMap<URL,String>();
            }

            Iterator i = lastAddedURLs.iterator();

            while (i.hasNext()) {
                URL url = (URL) i.next();

                if (!urlToPath.containsKey(url)) {
                    // Use a marker character to distinguish this one from
                    // "stuff extracted from autocompletion choices".
                    urlToPath.put(url, '\ue123'+getPath(url, docURL));
                }
            }
        }

        DocEntry[] documents = null;

        if (urlToPath != null) {
            int count = urlToPath.size();
            // Slot 0 holds the current choices entry and the remaining slots hold one entry per
            // distinct URL.
            documents = new DocEntry[1+count];

            int k = 0;
            documents[k++] = item;

            Iterator i = urlToPath.entrySet().iterator();

            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();

                String path = (String) entry.getValue();
                boolean addedByUser = false;

                if (path.startsWith("\ue123")) {
                    path = path.substring(1);
                    addedByUser = true;
                }

                item = new DocEntry(path, (URL) entry.getKey(), null);
                item.setAddedByUser(addedByUser);

                documents[k++] = item;
            }

            if (count > 1) {
                // Sorts only slots 1 to count, so entry 0 stays first; an empty location ("this
                // document") sorts before other paths.
                Arrays.sort(documents, 1, 1+count);
            }
        } else {
            documents = new DocEntry[] { item };
        }

        ++selecting;
        {
            documentCombo.setModel(new DefaultComboBoxModel(documents));
            documentCombo.setSelectedIndex(0);
            // Entry 0's filters were filled by parseChoices above, so they are not null here.
            elementCombo.setModel(new DefaultComboBoxModel(documents[0].getElementFilters()));
            elementCombo.setSelectedIndex(0);
        }
        --selecting;
    }

    /**
     * The first filter of every entry, shown as "-", with a null value meaning no element
     * restriction.
     */
    private final static LabeledValue NO_ELEMENT_FILTER;
    static { NO_ELEMENT_FILTER = new LabeledValue("-", null); }

    /**
     * One document in the document combo. It loads the choices for its URL on first use, derives
     * element filters from them, and remembers which filter is selected.
     */
    private final class DocEntry
        implements Comparable<DocEntry> 
    {
        // Either a path relative to "current document" if the latter is
        // known, or a document label (otherwise). "" when referring to
        // current document. null for the entry of the current choices.
        public final String location;
        public final URL url;    // null for the entry of the current choices.
        
        /**
         * Null until getChoices first loads it, except for entry 0, which receives the current
         * choices at construction.
         */
        private AutoCompletion.Choices choices;
        /**
         * Read once at construction, and passed to every FilteredChoices made for this entry.
         */
        private final boolean preferMinimalChoices;

        /**
         * Null until a parseChoices call runs. Index 0 is always NO_ELEMENT_FILTER.
         */
        private LabeledValue[] elementFilters;
        private int elementFilterIndex;
        private boolean addedByUser;

        public
        DocEntry(String location, URL url, AutoCompletion.Choices choices)
        {
            this.location = location;
            this.url = url;

            this.choices = choices;

            preferMinimalChoices = AutoCompletion.getPreferMinimalChoices();
        }

        /**
         * Gathers distinct element names from the choice descriptions and sorts them after "-".
         * For example, descriptions "<p> a", "<p> b" and "<h1> c" give the filters [-, h1, p].
         * When a map is given, each choice's location is recorded too.
         */
        public void
        parseChoices(Object[] choices, Map<URL,String> urlToPath, URL baseURL)
        {
            // Set of element names.
            HashSet<String> elementNames = 
                new HashSet<String>();

            for (Object ochoice : choices) {
                AutoCompletion.RichChoice choice = (AutoCompletion.RichChoice) ochoice;

                if (urlToPath != null) {
                    addPath(choice, urlToPath, baseURL);
                }

                String s = descriptionToQName(choice);

                if (s != null) {
                    elementNames.add(s);
                }
            }

            // elementFilters[0] means no element filter.
            String[] names = elementNames.toArray(StringUtil.EMPTY_LIST);

            int n = names.length;
            if (n > 1) {
                Arrays.sort(names);
            }

            elementFilters = new LabeledValue[1+n];
            elementFilters[0] = NO_ELEMENT_FILTER;

            for (int i = 0; i < n; ++i) {
                String s = names[i];

                elementFilters[1+i] = 
                    new LabeledValue(s, s);
            }
        }

        /**
         * The first call loads and parses the choices. Index 0 returns them unwrapped; otherwise
         * the result keeps only the choices whose description starts with the selected element in
         * angle brackets. For example, filter "p" gives the prefix "<p>".
         */
        public AutoCompletion.Choices
        getChoices()
        {
            if (choices == null) {
                if (refChoicesFactory != null) {
                    choices = 
                        refChoicesFactory.createChoices(element, attributeName,
                                                        url, // may be null
                                                        preferMinimalChoices);
                }

                // A factory that yields null, or no factory at all, leaves the entry with
                // NO_CHOICES instead of null.
                if (choices == null) {
                    choices = AutoCompletion.NO_CHOICES;
                }

                // Fills elementFilters from the freshly loaded choices so the filter combo can be
                // rebuilt.
                parseChoices();
            }

            if (elementFilterIndex == 0) {
                return choices;
            } 
            
            // else elementFilterIndex > 0.

            StringBuilder prefix = new StringBuilder();
            prefix.append('<');
            prefix.append(elementFilters[elementFilterIndex].value);
            prefix.append('>');

            return new FilteredChoices(choices, prefix.toString(), 
                                       preferMinimalChoices); 
        }

        private void
        parseChoices()
        {
            AutoCompletion.ChoiceList list = new AutoCompletion.ChoiceList();

            // SlowChoices are queried with the entry field as an extra argument, and other choices
            // without it.
            if (choices instanceof AutoCompletion.SlowChoices) {
                ((AutoCompletion.SlowChoices) choices).getChoices("", list, field);
            } else {
                choices.getChoices("", list);
            }

            // No map is passed, so documents loaded later add no further document entries.
            parseChoices(list.list, null, null);
        }

        public LabeledValue[]
        getElementFilters()
        {
            return elementFilters;
        }

        public void
        setElementFilterIndex(int filterIndex)
        {
            // An out-of-range index, including one given before the filters are known to be valid,
            // falls back to 0 (no filter).
            if (filterIndex < 0 || filterIndex >= elementFilters.length) {
                filterIndex = 0;
            }

            this.elementFilterIndex = filterIndex;
        }

        public int
        getElementFilterIndex()
        {
            return this.elementFilterIndex;
        }

        /**
         * Returns -1 when the name is absent. A null name matches index 0 through
         * ObjectUtil.equals.
         */
        public int
        findElementFilterIndex(String elementFilter)
        {
            for (int i = 0; i < elementFilters.length; ++i) {
                if (ObjectUtil.equals(elementFilters[i].value, elementFilter)) {
                    return i;
                }
            }

            return -1;
        }

        public void
        setAddedByUser(boolean addedByUser)
        {
            this.addedByUser = addedByUser;
        }

        public boolean
        isAddedByUser()
        {
            return addedByUser;
        }

        public boolean
        equals(Object obj)
        {
            // Two entries are equal when their locations are equal, including when both are null.
            if (obj != null && obj instanceof DocEntry) {
                return ((ObjectUtil.equals(location, 
                                           ((DocEntry) obj).location)));
            }

            return false;
        }

        // In the JComboBox.
        public String
        toString()
        {
            // Entry 0 shows "-" and the current document shows a localized name.
            if (location == null) {
                return "-";
            } else if (location.length() == 0) {
                return Msg.msg("SAD.thisDocument");
            } else {
                return location;
            }
        }

        //-- Comparable

        public int
        compareTo(DocEntry other)
        {
            // The null-location entry 0 sorts before everything. Other entries compare by location
            // string, for Arrays.sort in initFilters and for the insertion in addDocument.
            if (location == null) {
                return -1;
            }

            return location.compareTo(other.location);
        }

    } // class DocEntry

    private static void
    addPath(AutoCompletion.RichChoice choice, 
            Map<URL,String> urlToPath, URL baseURL)
    {
        URL url = choice.getChoiceLocation();
        String path;

        // Only the first choice seen for a URL computes its path, and later choices with that URL
        // are skipped.
        if (url != null && (path = urlToPath.get(url)) == null) {
            urlToPath.put(url, getPath(url, baseURL));
        }
    }

    /**
     * Returns the text between a leading '<' and the first '>'. For example, "<p> text" gives "p",
     * while "<>", a null description or one without a leading '<' gives null.
     */
    private static String
    descriptionToQName(AutoCompletion.RichChoice choice)
    {
        String qName = null;
        String description = choice.getChoiceDescription();

        if ((description != null) && description.startsWith("<")) {
            int gt = description.indexOf('>', 1);

            if (gt > 1) {
                qName = description.substring(1, gt);
            }
        }

        return qName;
    }

    /**
     * Read-only view of another Choices that keeps only the choices whose description begins with
     * a fixed prefix, with that prefix stripped from the description.
     */
    private static final class FilteredChoices
        extends AutoCompletion.ChoicesBase
    {
        public final AutoCompletion.Choices delegate;
        public final String descriptionPrefix;
        public final boolean preferMinimalChoices;

        public
        FilteredChoices(AutoCompletion.Choices delegate,
                        String descriptionPrefix,
                        boolean preferMinimalChoices)
        {
            // The inherited list field serves as the cache that getAll fills on first use.
            super(null);

            this.delegate = delegate;
            this.descriptionPrefix = descriptionPrefix;
            this.preferMinimalChoices = preferMinimalChoices;
        }

        public void
        getChoices(String entry, AutoCompletion.ChoiceList choiceList)
        {
            Object[] a = getAll();

            // Both paths select from the same cached array, differing only in whether the minimal
            // or the simple list is built.
            if (preferMinimalChoices) {
                AutoCompletion.minimalChoiceList(a, entry, choiceList);
            } else {
                AutoCompletion.simpleChoiceList(a, entry, choiceList);
            }
        }

        public Object[]
        getAll()
        {
            // The delegate is queried once, with an empty entry, and the filtered array is reused
            // afterward.
            if (list == null) {
                AutoCompletion.ChoiceList choiceList = 
                    new AutoCompletion.ChoiceList();

                delegate.getChoices("", choiceList);

                Object[] choices = choiceList.list;

                int prefixLength = descriptionPrefix.length();
                list = new Object[choices.length];
                int n = 0;

                for (Object ochoice : choices) {
                    AutoCompletion.RichChoice choice = (AutoCompletion.RichChoice) ochoice;

                    String description = choice.getChoiceDescription();

                    if (description != null &&
                        description.startsWith(descriptionPrefix)) {
                        // The item keeps the choice text and location, and its description loses
                        // the prefix and surrounding spaces. For example, "<p> para" with the
                        // prefix "<p>" becomes "para".
                        list[n++] = 
                            new SetAttribute.ListItem(choice.toString(),
                                                      description.substring(prefixLength).trim(),
                                                      choice.getChoiceLocation());
                    }
                }

                // The array was sized for every choice, so it is cut down to the n that matched.
                if (n != list.length) {
                    list = ArrayUtil.trimToSize(list, n);
                }
            }

            return list;
        }

        /**
         * Reports the same flag that selects the minimal list in getChoices.
         */
        public boolean
        choiceListDependsOnPrefix()
        {
            return preferMinimalChoices;
        }

    } // class FilteredChoices

    /**
     * Draws document entries in the combo: entries derived from choices in the toggled-italic
     * font, user-added ones normal.
     */
    private static final class DocEntryRenderer
        extends MultiLineJLabel
        implements ListCellRenderer
    {
        private Font normalFont;
        private Font italicFont;

        private Color fg;
        private Color bg;
        private Color selFg;
        private Color selBg;

        public
        DocEntryRenderer()
        {
            super("", 1, 0);
        }
    
        public Component
        getListCellRendererComponent(JList list, Object value, int index,
                                     boolean isSelected, boolean cellHasFocus)
        {
            // Lazily initialize fonts and colors from the list.
            if (fg == null) {
                normalFont = getFont();

                int style = normalFont.getStyle();
                int newStyle;

                // The italic font toggles the italic bit, so for an already italic base font it is
                // upright and still differs from normal.
                if ((style & Font.ITALIC) != 0) {
                    newStyle = (style & ~Font.ITALIC);
                } else {
                    newStyle = (style | Font.ITALIC);
                }

                italicFont = new Font(normalFont.getFamily(), newStyle,
                                      normalFont.getSize());

                fg = list.getForeground();
                bg = list.getBackground();
                selFg = list.getSelectionForeground();
                selBg = list.getSelectionBackground();
            }

            setText((value == null) ? "" : value.toString());

            Font font;

            // An index below 0 is the combo's closed display, which always uses the normal font.
            if (index < 0 || value == null || 
                !(value instanceof DocEntry)) {
                font = normalFont;
            } else {
                font = (((DocEntry) value).isAddedByUser() ?
                        normalFont : italicFont);
            }

            setFont(font);

            if (isSelected) {
                setForeground(selFg);
                setBackground(selBg);
            } else {
                setForeground(fg);
                setBackground(bg);
            }

            return this;
        }

    } // class DocEntryRenderer
}
