/*
 * Lets the user edit the target file, topic id and navigation title of a DITA map topic reference,
 * and returns the edit as an Info value. editTopicref loads an Info into the form, shows the
 * dialog and returns the Info built by ok, or null after cancel. Choosing or creating a file
 * resets the topic list. A one-shot 250 ms timer then calls updateForm, which loads the target
 * through DocumentCache, lists its identified topics with collectTopics and fills the type, title
 * and default navigation title fields. The selectingId flag keeps combo changes made by the code
 * itself from scheduling another update.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.InfoBorder;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringList;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.doc.Node;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.name.Name;
import com.obdelio.xmledit.edit.Commands;
import com.obdelio.xmledit.gadget.Command;
import com.obdelio.xmledit.view.DocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.filechooser.FileFilter;

public final class EditTopicrefDialog extends DialogBase implements Constants
{
    /**
     * Plain value holder for the fields the dialog edits; fromTopicref reads them from an element,
     * and toTopicref writes a new element carrying only these attributes.
     */
    public static final class Info
    {
        public Name topicrefName;
        public String href;
        public String navtitle;
        public boolean locktitle;

        public Info()
        {
        }

        public static Info fromTopicref(Element topicref)
        {
            Info info = new Info();
            info.topicrefName = topicref.getName();
            info.href = topicref.getAttribute(HREF_NAME);
            // An href that is empty or equal to the "???" marker counts as absent, so the path
            // field starts empty.
            if (info.href != null && 
                (info.href.length() == 0 || "???".equals(info.href))) {
                info.href = null;
            }
            info.navtitle = DITAHelp.getNavtitleText(topicref);
            if (info.navtitle == null) {
                // If there's no child navtitle element but still there's
                // a @navtitle attribute, use it rather than nothing.
                info.navtitle = topicref.getTokenAttribute(NAVTITLE_NAME, null);
                // An empty attribute is normalized to null, the same way an empty href is.
                if (info.navtitle != null && info.navtitle.length() == 0) {
                    info.navtitle = null;
                }
            }
            info.locktitle = DITAHelp.lookupLocktitle(topicref);

            return info;
        }

        public Element toTopicref(boolean parentLocktitle)
        {
            Element topicref = new Element(topicrefName);
            if (href != null) { 
                topicref.putAttribute(HREF_NAME, href); 
            }
            if (navtitle != null) {
                topicref.putAttribute(NAVTITLE_NAME, navtitle); 
            }
            // locktitle is written only when it differs from the parent's value: with a parent of
            // true, a locktitle of true writes nothing, while false writes "no".
            if (locktitle != parentLocktitle) {
                topicref.putAttribute(LOCKTITLE_NAME, 
                                      (locktitle ? "yes" : "no"));
            }
            return topicref;
        }

        /**
         * Names are compared by reference, as the dialog also does with MAPREF_NAME and
         * DITAVALREF_NAME; href and navtitle use null-aware equality.
         */
        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof Info)) {
                return false;
            }
            Info f = (Info) o;
            return topicrefName == f.topicrefName &&
                ObjectUtil.equals(href, f.href) &&
                ObjectUtil.equals(navtitle, f.navtitle) &&
                locktitle == f.locktitle;
        }
    }

    /**
     * One choice in the topic id combo box. Equality looks only at id, so an entry built from a
     * bare id matches the loaded entry with the same id that also carries type, title and
     * navtitle. Ordering uses the displayed text, where a null id shows as "-".
     */
    private static final class IdComboEntry 
        implements Comparable<IdComboEntry>
    {
        public final String id;
        public String type;
        public String title;
        public String navtitle;

        public IdComboEntry(String id)
        {
            this.id = id;
        }

        public boolean equals(Object o)
        {
            if (o == null || !(o instanceof IdComboEntry)) {
                return false;
            }
            IdComboEntry e = (IdComboEntry) o;
            return ObjectUtil.equals(id, e.id);
        }

        public String toString()
        {
            return (id == null) ? "-" : id;
        }

        public int compareTo(IdComboEntry e)
        {
            return toString().compareTo(e.toString());
        }
    }

    /**
     * The "-" choice meaning no topic id; it is put first in the combo each time the topic list is
     * reset.
     */
    private static final IdComboEntry NO_ID_ENTRY = new IdComboEntry(null);

    private JButton createButton;
    private JTextField pathField;
    private HintLabel hrefHint;
    private JButton openButton;

    /**
     * True while the code itself changes the combo's model or selection, so topicIdSelected
     * ignores the action events those changes fire.
     */
    private boolean selectingId;
    private DefaultComboBoxModel idComboModel;
    private JComboBox idCombo;

    private JTextField typeField;
    private JTextField titleField;

    private JTextField navtitleField;
    private JCheckBox locktitleToggle;
    private JTextField defaultNavtitleField;

    /**
     * Set by editTopicref; openFile uses it to preselect the file filter, and ok copies it into
     * the result.
     */
    private Name topicrefName;
    /**
     * The view of the map being edited; its document's source URL is the base for resolving and
     * relativizing the path field, so editTopicref must set it before any action runs.
     */
    private DocumentView docView;

    /**
     * Null until ok succeeds; cancel and each call to editTopicref reset it.
     */
    private Info result;

    public EditTopicrefDialog(Component anchor, String title)
    {
        super(anchor, title, 91);
        setHelpId("map_toolbar__edit_topicref_dialog");

        initGlassPane();
    }

    /**
     * Builds two titled panels: the topic reference (file, topic id and target info) at the top
     * and the navigation title at the bottom. One GridBagConstraints object is reused row by row,
     * so each setting carries over to later components until it is changed again.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(5, 10));
        form.setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

        JPanel a = new JPanel(new GridBagLayout());
        a.setBorder(BorderFactory.createTitledBorder(Msg.msg("ETD.topicReference")));
        form.add(a, BorderLayout.NORTH);

        JPanel b = new JPanel(new GridBagLayout());
        b.setBorder(BorderFactory.createTitledBorder(Msg.msg("ETD.navigationTitle")));
        form.add(b, BorderLayout.SOUTH);

        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.anchor = GridBagConstraints.WEST;

        // a

        Box l1 = Box.createHorizontalBox();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.insets.right = 5;
        a.add(l1, DialogUtil.px(c));
        {
            String text = Msg.msg("ETD.file");
            JLabel label = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(label, text);
            l1.add(label);

            l1.add(DialogUtil.pxHorizontalStrut(5));

            text = Msg.msg("ETD.createFile");
            Icon icon = new IconResource(EditTopicrefDialog.class, 
                                         "create.png");
            // The same icon is kept when disabled, which happens when editing is not allowed or
            // the new-document command is not registered.
            createButton = new JButton(DialogUtil.buttonLabel(text), icon);
            createButton.setDisabledIcon(icon);
            DialogUtil.setMnemonic(createButton, text);
            // The action commands used in this dialog (createFile, openFile, topicIdSelected,
            // updateForm) match the names of its public handler methods.
            createButton.setActionCommand("createFile");
            createButton.addActionListener(this);
            l1.add(createButton);
        }

        pathField = new JTextField(50);
        c.gridx = 0;
        c.gridy++;
        // The path field spans columns 0 and 1 and grows with the dialog, leaving column 2 for the
        // browse button.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 1;
        c.insets.right = 0;
        a.add(pathField, DialogUtil.px(c));

        ((JLabel) l1.getComponent(0)).setLabelFor(pathField);

        Icon icon = new IconResource(EditTopicrefDialog.class, "browse.png");
        openButton = new JButton(icon);
        openButton.setDisabledIcon(icon);
        DialogUtil.setIconic(openButton);
        openButton.setToolTipText(Msg.msg("ETD.openFile"));
        openButton.setActionCommand("openFile");
        openButton.addActionListener(this);
        // gridx goes from 0 to 2, just right of the two columns spanned by the path field.
        c.gridx += 2;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0; 
        c.insets.right = 5;
        a.add(openButton, DialogUtil.px(c));

        hrefHint = new HintLabel(hrefHint(null));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        c.insets.top = 1;
        a.add(hrefHint, DialogUtil.px(c)); // actually set when displayed

        Box l2 = Box.createHorizontalBox();
        c.gridy++;
        c.insets.top = 20;
        a.add(l2, DialogUtil.px(c));
        {
            String text = Msg.msg("ETD.topicId");
            JLabel label = new JLabel(DialogUtil.buttonLabel(text));
            DialogUtil.setDisplayedMnemonic(label, text);
            l2.add(label);

            l2.add(DialogUtil.pxHorizontalStrut(5));

            idComboModel = new DefaultComboBoxModel();
            // The combo starts with only the no-id entry; real ids are added once a target file
            // has been loaded.
            idComboModel.addElement(NO_ID_ENTRY);
            idCombo = new JComboBox(idComboModel);
            idCombo.setActionCommand("topicIdSelected");
            idCombo.addActionListener(this);
            l2.add(idCombo);

            label.setLabelFor(idCombo);
        }

        typeField = new JTextField(10);
        configureInfoField(typeField);
        c.gridx = 0;
        c.gridy++;
        // The type field sits in column 0 with the zero weight left from the browse button, while
        // the title field spans columns 1 and 2 and takes the spare width.
        c.gridwidth = 1; 
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 0;
        c.insets.bottom = 5;
        a.add(typeField, DialogUtil.px(c));

        titleField = new JTextField(50);
        configureInfoField(titleField);
        c.gridx++;
        c.gridwidth = 2;
        c.weightx = 1.0; 
        c.insets.right = 5;
        a.add(titleField, DialogUtil.px(c));

        // b

        c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        navtitleField = new JTextField(50);
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        b.add(navtitleField, DialogUtil.px(c));

        HintLabel hint = new HintLabel(Msg.msg("ETD.leaveEmptyHint", "navtitle"));
        c.gridy++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.top = 1;
        b.add(hint, DialogUtil.px(c));

        String text = Msg.msg("ETD.overridesDefaultNavigationTitle");
        locktitleToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(locktitleToggle, text);
        c.gridy++;
        c.insets.top = 20;
        b.add(locktitleToggle, DialogUtil.px(c));

        defaultNavtitleField = new JTextField(50);
        configureInfoField(defaultNavtitleField);
        c.gridy++;
        c.insets.top = 1;
        // The larger left inset indents the default navigation title field beneath the checkbox.
        c.insets.left = 25;
        c.insets.bottom = 5;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        b.add(defaultNavtitleField, DialogUtil.px(c));

        return form;
    }

    /**
     * Builds the two-line hint shown under the path field. With a null base URL it uses a fixed
     * placeholder, which stays until editTopicref sets the real hint from the map's source URL.
     */
    private String hrefHint(URL baseURL)
    {
        String shortForm;

        if (baseURL == null) {
            // Placeholder used while the base URL is not known.
            shortForm = "??????????????????????????????????????????????????";
        } else {
            shortForm = URLUtil.toShortDisplayForm(baseURL, 50);
        }

        StringBuilder buf = new StringBuilder();
        buf.append("• ");
        buf.append(Msg.msg("ETD.leaveEmptyHint", "href"));
        buf.append("\n");
        buf.append("• ");
        buf.append(Msg.msg("ETD.relativeHrefHint", shortForm));

        return buf.toString();
    }

    /**
     * Gives info fields a plain font one point smaller than their default, then lets InfoBorder
     * style them.
     */
    private void configureInfoField(JTextField field)
    {
        Font font = field.getFont();
        font = new Font(font.getFamily(), Font.PLAIN, font.getSize() - 1);
        field.setFont(font);

        InfoBorder.configureField(field);
    }

    /**
     * Runs the registered new-document command for the current view; if the command is missing or
     * its preparation fails, nothing happens. When it returns a Document that has a source URL,
     * that URL becomes the selected target.
     */
    public void createFile()
    {
        Command newFile = Commands.getCommand("XXE.new");
        if (newFile == null ||
            !newFile.prepareCommand(docView, "- - - [createOnly]", -1, -1)) {
            return;
        }
        Object obj = newFile.executeCommand(docView, "- - - [createOnly]", -1, -1);
        if (obj != null && (obj instanceof Document)) {
            Document doc = (Document) obj;
            URL url = doc.getSourceURL();
            if (url != null) {
                setSelectedURL(url);
            }
        }
    }

    /**
     * Opens a file chooser that starts from the current target, or from the map itself when the
     * path is empty or does not resolve. One filter is offered per extension, and the one matching
     * the current target's extension is made active.
     */
    public void openFile()
    {
        URL url = getSelectedURL();

        URL startupURL = url;
        String activeExtension = null;
        if (startupURL == null) {
            startupURL = docView.getDocument().getSourceURL();
        } else {
            activeExtension = URLUtil.getExtension(startupURL);
            if (activeExtension != null) {
                activeExtension = activeExtension.toLowerCase();
            }
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.filterList = new ArrayList<FileFilter>();

        FilterByExtension activeFilter = null;
        String[] knownExtensions = 
            { "dita", "ditamap", "ditaval", "xml" };
        // An extension outside the known list is appended, so a target like notes.txt gets a fifth
        // filter, for txt, that becomes the active one.
        if (activeExtension != null && 
            !StringList.contains(knownExtensions, activeExtension)) {
            knownExtensions = StringList.append(knownExtensions, 
                                                activeExtension);
        }

        for (int i = 0; i < knownExtensions.length; ++i) {
            String ext = knownExtensions[i];
            FilterByExtension filter = 
                new FilterByExtension(new String[] { ext });
            options.filterList.add(filter);
            if (ext.equals(activeExtension)) {
                activeFilter = filter;
            }
        }
        // With no matching filter, the index follows the list order dita, ditamap, ditaval, xml: a
        // map reference gets ditamap (1), a ditaval reference gets ditaval (2) and anything else
        // gets dita (0).
        if (activeFilter == null) {
            if (topicrefName == MAPREF_NAME) {
                activeFilter = (FilterByExtension) options.filterList.get(1);
            } else if (topicrefName == DITAVALREF_NAME) {
                activeFilter = (FilterByExtension) options.filterList.get(2);
            } else {
                activeFilter = (FilterByExtension) options.filterList.get(0);
            }
        }
        options.activeFilter = activeFilter;

        URL chosenURL = ChooseURL.chooseOpenFileURL(this, startupURL, options);
        // Choosing the same file again leaves the form as it is instead of resetting the topic
        // list.
        if (chosenURL != null && !chosenURL.equals(url)) {
            setSelectedURL(chosenURL);
        }
    }

    /**
     * Resolves the trimmed path text against the map's source URL and drops any fragment, so
     * "a.dita#t1" yields the URL of a.dita. Returns null for an empty or malformed path.
     */
    private URL getSelectedURL()
    {
        URL url = null;

        String href = pathField.getText().trim();
        if (href.length() > 0) {
            URL baseURL = docView.getDocument().getSourceURL();
            try {
                url = URLUtil.createURL(baseURL, href);
                if (url.getRef() != null) {
                    url = URLUtil.setRawFragment(url, null);
                }
            } catch (MalformedURLException e) {
                // Leave url null.
            }
        }

        return url;
    }

    // "createFile" or "openFile" out.
    private void setSelectedURL(URL url)
    {
        // The path is stored relative to the map when the map has a source URL, and as an absolute
        // URL otherwise.
        URL baseURL = docView.getDocument().getSourceURL();

        String href;
        if (baseURL != null) {
            href = URLUtil.getRawRelativePath(url, baseURL);
        } else {
            href = url.toExternalForm();
        }
        pathField.setText(href);

        // A new file makes the old topic id and info meaningless, so the combo goes back to only
        // the no-id entry, with selectingId raised to swallow the events this fires.
        selectingId = true;
        idComboModel.removeAllElements();
        idComboModel.addElement(NO_ID_ENTRY);
        idCombo.setSelectedIndex(0);
        selectingId = false;

        typeField.setText("");
        titleField.setText("");
        navtitleField.setText("");
        defaultNavtitleField.setText("");

        updateFormLater();
    }

    /**
     * Reacts only to selections the user makes; changes made by the code are filtered out through
     * selectingId.
     */
    public void topicIdSelected()
    {
        if (!selectingId) {
            updateFormLater();
        }
    }

    /**
     * Schedules updateForm through a non-repeating 250 ms timer whose listener is this dialog, so
     * the refresh runs after the current event has been handled.
     */
    private void updateFormLater()
    {
        // Wait a bit before updating.

        javax.swing.Timer t = new javax.swing.Timer(250, this);
        t.setRepeats(false);
        t.setActionCommand("updateForm");
        t.start();
    }

    /**
     * Shows the wait cursor and raises selectingId around the refresh; the finally block restores
     * both even if loading or collecting throws.
     */
    public void updateForm()
    {
        waitCursor(true);

        selectingId = true;
        try {
            doUpdateForm();
        } finally {
            selectingId = false;
            waitCursor(false);
        }
    }

    /**
     * Reloads the target through DocumentCache. A missing target, a load failure or a document
     * without identified topics clears the info fields but leaves the combo contents as they are.
     */
    private void doUpdateForm()
    {
        Document doc = null;
        URL url = getSelectedURL();
        if (url != null) {
            try {
                doc = DocumentCache.getCache().getDocument(url);
            } catch (Exception e) {
                // Leave doc null.
            }
        }

        ArrayList<IdComboEntry> idEntryList = null;
        if (doc != null) {
            idEntryList = new ArrayList<IdComboEntry>();
            collectTopics(doc.getRootElement(), idEntryList);
            if (idEntryList.size() == 0) {
                idEntryList = null;
            }
        }

        if (idEntryList == null) {
            typeField.setText("");
            titleField.setText("");
            defaultNavtitleField.setText("");
        } else {
            DefaultComboBoxModel m = idComboModel;

            // The no-id entry shown first copies the info of the first topic in document order,
            // taken before sorting, so choosing "-" shows that topic's type and titles.
            IdComboEntry entry0 = idEntryList.get(0);
            IdComboEntry defaultEntry = new IdComboEntry(null);
            defaultEntry.type = entry0.type;
            defaultEntry.title = entry0.title;
            defaultEntry.navtitle = entry0.navtitle;

            if (idEntryList.size() > 1) {
                Collections.sort(idEntryList);
            }

            // The current choice may be a bare entry from editTopicref. Because equality looks
            // only at id, the loop swaps it for the loaded entry with the same id, which carries
            // type and titles. If that id is gone, or the current choice has no id, the no-id
            // entry is selected.
            IdComboEntry currentEntry = (IdComboEntry) idCombo.getSelectedItem();
            IdComboEntry selectedEntry = null;

            m.removeAllElements();
            m.addElement(defaultEntry); // Has extra attributes type, etc.
            for (IdComboEntry e : idEntryList) {
                if (e.equals(currentEntry)) {
                    selectedEntry = e; // Has extra attributes type, etc.
                }
                m.addElement(e);
            }

            if (selectedEntry == null) {
                selectedEntry = defaultEntry;
            }
            idCombo.setSelectedItem(selectedEntry);

            typeField.setText((selectedEntry.type == null) ? "" : selectedEntry.type);
            titleField.setText((selectedEntry.title == null) ? "" : selectedEntry.title);
            defaultNavtitleField.setText((selectedEntry.navtitle == null) ? "" : selectedEntry.navtitle);
        }
    }

    // Adds, depth-first, an entry for each topic having a valid @id.

    private static void collectTopics(Element elem, List<IdComboEntry> idEntryList)
    {
        // Only the first child element is checked for a title, and only the second for titlealts,
        // whose first child must be navtitle; when there is no navtitle, the navigation title
        // falls back to the title.
        if (DITAHelp.hasClass(elem, "topic/topic")) {
            IdComboEntry e = 
                new IdComboEntry(elem.getAttribute(ID_NAME)); 
            // Topics without an id, or whose id is not a valid XML name, get no entry, but their
            // descendants are still visited below.
            if (e.id != null && XMLText.isName(e.id)) {
                // Type is actually the element's local name: topic, task,
                // etc.
                e.type = elem.getName().localPart; 

                Element e1 = elem.getChildElement(0);
                if (e1 != null && 
                    DITAHelp.hasClass(e1, "topic/title")) {
                    e.title = e1.getAllText(true);
                }

                e1 = elem.getChildElement(1);
                if (e1 != null && 
                    DITAHelp.hasClass(e1, "topic/titlealts")) {
                    e1 = e1.getChildElement(0);
                    if (e1 != null && 
                        DITAHelp.hasClass(e1, "topic/navtitle")) {
                        e.navtitle = e1.getAllText(true);
                    }
                }
                if (e.navtitle == null) {
                    e.navtitle = e.title;
                }

                idEntryList.add(e);
            }
        }

        // The recursion also reaches nested topics, so a topic and each of its subtopics get
        // entries of their own.
        for (Node node = elem.getFirstChild(); 
             node != null; 
             node = node.getNextSibling()) {
            if (node.getType() == Node.Type.ELEMENT) {
                collectTopics((Element) node, idEntryList);
            }
        }
    }

    /**
     * Builds the result from the form. A non-empty path that does not resolve marks the path field
     * as bad and returns with the dialog still open.
     */
    public void ok()
    {
        result = new Info();
        result.topicrefName = topicrefName;

        result.href = pathField.getText().trim();
        if (result.href.length() == 0) {
            result.href = null;
        } else {
            URL url = getSelectedURL();
            if (url == null) {
                DialogUtil.badField(pathField);
                result = null;
                return;
            }

            // An id is appended only when a path is given; for example, path a.dita with id t1
            // gives a.dita#t1.
            IdComboEntry entry = (IdComboEntry) idCombo.getSelectedItem();
            if (entry != null && entry.id != null) {
                // Append the selected topic id as a quoted fragment.
                StringBuilder buf = new StringBuilder();
                result.href = buf.append(result.href)
                    .append("#").append(URIComponent.quoteFragment(entry.id))
                    .toString();
            }
        }

        // White space in the navigation title is collapsed, and a title that ends up empty is
        // stored as null, so no attribute is written for it.
        result.navtitle = XMLText.collapseWhiteSpace(navtitleField.getText());
        if (result.navtitle.length() == 0) {
            result.navtitle = null;
        }

        result.locktitle = locktitleToggle.isSelected();

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * Loads info into the form, shows the dialog and returns what ok built, or null if cancelled;
     * the source URL of docView's document is the base for all paths.
     */
    public Info editTopicref(Info info, boolean canEdit, DocumentView docView)
    {
        this.topicrefName = info.topicrefName;
        this.docView = docView; 

        // The create button additionally needs the new-document command to be registered.
        createButton.setEnabled(canEdit && Commands.isRegistered("XXE.new"));
        pathField.setEnabled(canEdit);
        openButton.setEnabled(canEdit);
        idCombo.setEnabled(canEdit);

        // href[0] goes to the path field and href[1] is taken as the topic id. With no href, both
        // stay null, so the path shows empty.
        String[] href = new String[3];
        if (info.href != null) {
            DITAHelp.splitHref(info.href, href);
        }

        pathField.setText((href[0] == null) ? "" : href[0]);
        hrefHint.setText(hrefHint(docView.getDocument().getSourceURL()));

        // The id from the href gets an entry of its own even though its file is not loaded yet.
        // Selecting the last index picks that entry, or the no-id entry when there is none.
        selectingId = true;
        idComboModel.removeAllElements();
        idComboModel.addElement(NO_ID_ENTRY);
        if (href[1] != null) {
            // Unknown id. Preserve it. 
            IdComboEntry entry = new IdComboEntry(href[1]);
            idComboModel.addElement(entry);
        }
        idCombo.setSelectedIndex(idComboModel.getSize() - 1);
        selectingId = false;

        navtitleField.setText((info.navtitle == null) ? "" : info.navtitle);
        locktitleToggle.setEnabled(canEdit);
        // When editing is not allowed, the toggle is disabled but keeps what the element says.
        locktitleToggle.setSelected(info.locktitle);

        getRootPane().setDefaultButton(dialogButtons[0]); // OK

        pack();
        setLocationRelativeTo(dialogAnchor);

        if (canEdit) {
            pathField.requestFocus();
        } else {
            navtitleField.requestFocus();
        }
        // Only an existing target is loaded after a delay; with an empty path the topic list stays
        // at the no-id entry.
        if (href[0] != null) {
            updateFormLater();
        }

        // result is cleared just before showing, so only an ok during this showing can set it.
        this.result = null;
        setVisible(true);

        // Can be null.
        return  result;
    }
}
