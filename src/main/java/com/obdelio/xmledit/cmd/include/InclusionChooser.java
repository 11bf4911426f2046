/*
 * A Swing panel that lets the user pick an includable item from another XML document and notifies
 * listeners with the result. The user keeps a short most-recently-used list of source documents in
 * a combo box. For the selected one, updateForm loads the document through a DocumentSet and
 * getChoices collects includables from the inclusion schemes the including document also supports,
 * then passes them through an IncludableFilter. The result feeds an AutoCompletion over the text
 * entry and list. fillForm must be called first to activate the form; it stays idle until then.
 * done then deactivates it through clearForm and fires an InclusionChooserEvent, whose choice is
 * null on cancel.
 */
package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Constants;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.load.Includable;
import com.obdelio.xml.load.SimpleInclusionScheme;
import com.obdelio.xml.load.XInclusionScheme;

import java.awt.AWTKeyStroke;
import java.awt.Color;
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
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Chooser for the includables contained in other documents.
 */
public class InclusionChooser extends JPanel
    implements ActionListener, MouseListener, Runnable
{
    /**
     * Where documents named by the combo's items are obtained; setDocumentSet replaces it with a
     * CachingDocumentSet when given null, so it is never null.
     */
    private DocumentSet documentSet;
    /**
     * Applied to every scheme's includables in getChoices; setIncludableFilter falls back to
     * NoIncludableFilter on null, so it is never null.
     */
    private IncludableFilter includableFilter;
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList list;
    /**
     * Drives completion in the entry field from the choices set by updateForm, and shows them in
     * the list.
     */
    private AutoCompletion autoCompletion;
    private JButton selectDocButton;
    private JButton newDocButton;
    /**
     * Holds DocumentItem objects with the most recently used at index 0; every path that edits its
     * model keeps at most MAX_DOCUMENT_ITEMS entries.
     */
    private JComboBox docCombo;
    /**
     * Limit on the MRU list: initDocumentItems clips to it, addDoc trims to it and it is also the
     * combo popup's visible row count.
     */
    public static final int MAX_DOCUMENT_ITEMS = 5;
    private JCheckBox absRefToggle;
    /**
     * Registered InclusionChooserListener instances, notified in fireInclusionSelected.
     */
    private EventListenerList listenerList = new EventListenerList();

    /**
     * Three states: null before the first fillForm or clearForm, TRUE while active, FALSE after
     * clearForm. Because the checks use != TRUE and != FALSE, the first call to either method from
     * the null state always runs its body.
     */
    private Boolean formActivated;
    /**
     * Set by fillForm and cleared by clearForm; updateForm only asserts it is non-null while the
     * form is active.
     */
    private URL includingDocURL;
    /**
     * Inclusion schemes of the including document, matched by name in isKnownInclusionScheme;
     * clearForm leaves it in place.
     */
    private SimpleInclusionScheme[] includingDocSchemes;
    /**
     * Set while this code edits the combo's model or selection, so selectDoc and
     * toggleAbsoluteReference ignore the action events those programmatic changes fire.
     */
    private boolean updatingDocCombo;

    public InclusionChooser()
    {
        // Defaults to 15 visible list rows and a 20-column entry field.
        this(15, 20);
    }

    public InclusionChooser(int listRowCount, int entryCols)
    {
        // Grid rows: 0 the label across 3 columns, 1 cancel, OK and the stretching entry, 2 the
        // list filling both ways, 3 the document panel, 4 the document combo, 5 the absolute-URL
        // check box.
        super(new GridBagLayout());

        //
        // Default functionality.
        //

        documentSet = new CachingDocumentSet(this);
        // The filter default keeps every includable until setIncludableFilter is called.
        includableFilter = new NoIncludableFilter();

        //
        // Build form.
        //

        JLabel label;
        JPanel docPanel;
        JScrollPane scroll;
        AWTKeyStroke[] astroke;
        String s;
        GridBagConstraints cons;
        IconResource icon;

        // One constraints object is reused and adjusted step by step, so each add depends on the
        // fields changed before it.
        cons = new GridBagConstraints();
        cons.anchor = GridBagConstraints.WEST;

        // The message supplies both the label text and its mnemonic, so Alt plus that key focuses
        // the entry through setLabelFor below.
        s = Msg.msg("IC.includables");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        cons.gridx = 0;
        cons.gridy = 0;
        cons.gridwidth = 3;
        cons.insets.top = 2;
        cons.insets.left = 2;
        cons.insets.right = 2;
        this.add(label, DialogUtil.px(cons));

        //
        // Buttons row
        //

        icon = new IconResource(InclusionChooser.class, "cancel.png");
        cancelButton = new JButton(icon);
        cancelButton.setDisabledIcon(icon);
        // The tooltip gains the Escape key's text in brackets, for example "... [Escape]"; the key
        // binding itself is not set up here.
        StringBuilder buf = new StringBuilder(Msg.msg("IC.cancelToolTip"));
        buf.append(" [");
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
        buf.append(']');
        cancelButton.setToolTipText(buf.toString());
        DialogUtil.setIconic(cancelButton);
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
        // The cancel button moves to row 1 in a single column, and its right inset is dropped so
        // it sits flush with the OK button.
        cons.gridy++;
        cons.gridwidth = 1;
        cons.insets.right = 0;
        this.add(cancelButton, DialogUtil.px(cons));

        icon = new IconResource(InclusionChooser.class, "ok.png");
        okButton = new JButton(icon);
        okButton.setDisabledIcon(icon);
        buf = new StringBuilder(Msg.msg("IC.okToolTip"));
        buf.append(" [");
        buf.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
        buf.append(']');
        okButton.setToolTipText(buf.toString());
        DialogUtil.setIconic(okButton);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        cons.gridx++;
        this.add(okButton, DialogUtil.px(cons));

        // Enter in the text field fires the same "ok" command as the OK button.
        entry = new JTextField(entryCols);
        entry.setActionCommand("ok");
        entry.addActionListener(this);
        cons.gridx++;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 1;
        cons.insets.right = 2;
        this.add(entry, DialogUtil.px(cons));

        label.setLabelFor(entry);

        //
        // List of possible includables
        //

        list = new JList();
        // Single selection, and a renderer that shows each InclusionChoice's id with its optional
        // label; clicks are handled in mouseClicked.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(listRowCount);
        list.setCellRenderer(new InclusionChoiceRenderer());
        list.addMouseListener(this);

        // The list sits in a scroll pane with weighty 1, so it takes the extra vertical space.
        scroll = new JScrollPane(list);

        cons.gridx = 0;
        cons.gridy++;
        cons.gridwidth = 3;
        cons.fill = GridBagConstraints.BOTH;
        cons.weighty = 1;
        this.add(scroll, DialogUtil.px(cons));

        // Keep the focus out of the scroll pane.
        AWTUtil.setFocusable(scroll, false);

        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
        // Ctrl+Space and a plain space are given as the keystrokes AutoCompletion treats as append
        // keys.
        autoCompletion.setAppendOnAccept(true);
        astroke = new AWTKeyStroke[] {
            AWTKeyStroke.getAWTKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_MASK),
            AWTKeyStroke.getAWTKeyStroke(' ')
        };
        autoCompletion.setAppendKeyStrokes(astroke);

        // The panel holding the document label and the remove and add buttons goes in the row
        // above the combo and is filled after the main form.
        docPanel = new JPanel(new GridBagLayout());
        cons.gridy++;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 0;
        cons.weighty = 0;
        this.add(docPanel, DialogUtil.px(cons));

        // The combo starts with an empty model, so the remove button and check box start disabled
        // until items arrive.
        docCombo = new JComboBox(new DefaultComboBoxModel(new DocumentItem[0]));
        docCombo.setEditable(false);
        {
            // The combo uses a plain variant of the panel's font.
            Font f = this.getFont();
            Font cf = new Font(f.getFamily(), Font.PLAIN, f.getSize());
            docCombo.setFont(cf);
        }
        docCombo.setRenderer(new DocumentItemRenderer());
        {
            // The combo's width is sized from a prototype string of entryCols + 3 'x' characters,
            // 23 with the default 20 columns; listRowCount is reused as the loop counter.
            StringBuilder proto = new StringBuilder();
            listRowCount = entryCols + 3;
            while (listRowCount > 0) {
                proto.append('x');
                --listRowCount;
            }
            docCombo.setPrototypeDisplayValue(proto.toString());
        }
        docCombo.setMaximumRowCount(MAX_DOCUMENT_ITEMS);
        // Fired both by user picks and by programmatic setSelectedIndex calls, which is why
        // updatingDocCombo guards selectDoc.
        docCombo.setActionCommand("selectDoc");
        docCombo.addActionListener(this);
        cons.gridy++;
        this.add(docCombo, DialogUtil.px(cons));
        
        //
        // "Use absolute URL toggle" button.
        //

        s = Msg.msg("IC.useAbsoluteURL");
        // The check box stays disabled until a document item is selected, since its state is
        // stored in that item.
        absRefToggle = new JCheckBox(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(absRefToggle, s);
        s = Msg.msg("IC.absURLToolTip");
        absRefToggle.setToolTipText(DialogUtil.multiLineToHTML(s));
        absRefToggle.setSelected(false);
        absRefToggle.setEnabled(false);
        absRefToggle.setActionCommand("toggleAbsoluteReference");
        absRefToggle.addActionListener(this);
        cons.gridy++;
        cons.fill = GridBagConstraints.NONE;
        cons.weightx = 0;
        cons.insets.bottom = 2;
        this.add(absRefToggle, DialogUtil.px(cons));

        //

        cons = new GridBagConstraints();
        // A fresh constraints object for the document panel's own grid, where the label column
        // takes all the extra width.
        cons.anchor = GridBagConstraints.WEST;

        s = Msg.msg("IC.containedInDoc");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        cons.gridx = 0;
        cons.gridy = 0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        cons.weightx = 1;
        docPanel.add(label, DialogUtil.px(cons));

        label.setLabelFor(docCombo);

        // selectDocButton is the remove button: it sends "removeDoc" and is enabled only while the
        // combo has items.
        icon = new IconResource(InclusionChooser.class, "remove.png");
        selectDocButton = new JButton(icon);
        selectDocButton.setDisabledIcon(icon);
        DialogUtil.setIconic(selectDocButton);
        selectDocButton.setToolTipText(Msg.msg("IC.removeDocToolTip"));
        selectDocButton.setEnabled(false);
        selectDocButton.setActionCommand("removeDoc");
        selectDocButton.addActionListener(this);
        cons.gridx++;
        cons.fill = GridBagConstraints.NONE; 
        cons.weightx = 0;
        cons.insets.left = 2;
        docPanel.add(selectDocButton, DialogUtil.px(cons));

        // The add button is always enabled, because it opens a file chooser rather than acting on
        // the selection.
        icon = new IconResource(InclusionChooser.class, "add.png");
        newDocButton = new JButton(icon);
        newDocButton.setDisabledIcon(icon);
        DialogUtil.setIconic(newDocButton);
        newDocButton.setToolTipText(Msg.msg("IC.addDocToolTip"));
        newDocButton.setActionCommand("addDoc");
        newDocButton.addActionListener(this);
        cons.gridx++;
        docPanel.add(newDocButton, DialogUtil.px(cons));
    }

    /**
     * Shows the includable's id as the cell text and its label, when present, as a smaller tinted
     * TextIcon after the text.
     */
    private static final class InclusionChoiceRenderer
        extends ZebraRenderer
    {
        private Font normalFont;
        private TextIcon icon;
        private TextIcon selIcon;

        public InclusionChoiceRenderer()
        {
            // Text is placed left of the icon, so the label appears to the right of the id with a
            // gap of 10 scaled pixels.
            setHorizontalTextPosition(LEFT);
            setIconTextGap(AWTUtil.px(10));
        }

        public Component
        getListCellRendererComponent(JList list, Object value,
                                     int index, boolean isSelected,
                                     boolean cellHasFocus)
        {
            // Values must be InclusionChoice objects; the superclass is given the id string so it
            // sets text and colors.
            InclusionChoice choice = (InclusionChoice) value;
            Includable includable = choice.includable;
            // super selects the appropriate fore/back-ground.
            super.getListCellRendererComponent(list, includable.id,
                                               index, isSelected, cellHasFocus);

            // Fonts and icons are built once, on the first call, from the list's font and colors,
            // so later font or color changes on the list are not picked up.
            if (icon == null) {
                Font f = list.getFont();
                String family = f.getFamily();
                int size = f.getSize();
                normalFont = new Font(family, Font.PLAIN, size);
                Font iconFont = new Font(family, Font.PLAIN, size-2);
                // Derive iconColor from list's foreground color. Use a very
                // light blue as a minimum.
                Color fg = list.getForeground();
                // Red and green are kept and blue is raised to at least 192; for example, a black
                // foreground (0,0,0) gives an icon color of (0,0,192).
                Color c = new Color(fg.getRed(), fg.getGreen(),
                                    Math.max(192, fg.getBlue()));
                icon = new TextIcon(" ", iconFont, c, null, list);

                fg = list.getSelectionForeground();
                c = new Color(fg.getRed(), fg.getGreen(),
                              Math.max(192, fg.getBlue()));
                selIcon = new TextIcon(" ", iconFont, c, null, list);
            }
            // Forced to the plain font on every call, since the superclass call may change the
            // font.
            setFont(normalFont);

            TextIcon textIcon = null;
            String text = includable.label;

            // Includables without a label get no icon; the shared selected or unselected icon is
            // retargeted to this cell's text.
            if (text != null) {
                if (isSelected) {
                    textIcon = selIcon;
                } else {
                    textIcon = icon;
                }

                textIcon.setText(text, list);
            }

            this.setIcon(textIcon);
            return this;
        }
    }

    /**
     * Used to display the MRU list in the document choice control.
     *
     */
    private static final class DocumentItemRenderer
        extends MultiLineLabel
        implements ListCellRenderer
    {
        /**
         * Cached width of 'x' in pixels: 0 means not yet measured, -1 means unusable, which turns
         * truncation off.
         */
        private int ex;
        private Color fg;
        private Color bg;
        private Color selFg;
        private Color selBg;

        public DocumentItemRenderer()
        {
            // Renders combo entries as a flat single label with text that can be shortened in the
            // middle.
            super("", LEFT, FLAT);
        }

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            String text;

            // DocumentItem values show their URL as a label; anything else shows its toString, and
            // null shows an empty string.
            if (value != null && (value instanceof DocumentItem)) {
                URL hierarchicalURL = ((DocumentItem) value).url;
                text = URLUtil.toLabel(hierarchicalURL);

                // Only popup rows, with index 0 or more, are shortened; index -1 is the combo's
                // own display area, which is shown in full.
                if (index >= 0) {
                    // Get the width of character 'x' in the list's font.
                    if (ex == 0) {
                        ex = list.getFontMetrics(list.getFont()).charWidth('x');
                        if (ex <= 0) {
                            ex = -1;
                        }
                    }

                    // maxLength is (list width - ex) / ex, with a floor of 20. For example, a
                    // 400-pixel list with ex = 8 gives 392 / 8 = 49 characters.
                    int maxLength = Integer.MAX_VALUE;
                    if (ex > 0) {
                        // Maximum number of characters that can fit in
                        // the MRU list.
                        maxLength = (list.getWidth() - ex) / ex;
                        if (maxLength < 20) {
                            maxLength = 20;
                        }
                    }

                    int n = text.length();
                    if (n > maxLength) {
                        // The head keeps a quarter of maxLength, at least 1. With maxLength 49 and
                        // an 80-character text, the head is 12 characters and the tail 49 - 12 - 1
                        // = 36, so the result with the ellipsis is 49 characters.
                        int first = maxLength / 4;
                        if (first == 0) {
                            first = 1;
                        }

                        text = text.substring(0, first) + 
                                              "\u2026" +
                            text.substring(n - (maxLength-first-1));
                    }
                }
            } else {
                // Covers the prototype display value set by the constructor, which is a String.
                text = (value == null ? "" : value.toString());
            }

            this.setText(text);

            // The combo's display area is right-aligned so the end of a long URL stays visible; on
            // macOS it is made transparent there and opaque in the popup.
            if (index < 0) {
                this.setAlignment(RIGHT);
                if (SystemUtil.IS_MAC_OS) {
                    this.setOpaque(false);
                }
            } else {
                this.setAlignment(LEFT);
                if (SystemUtil.IS_MAC_OS) {
                    this.setOpaque(true);
                }
            }

            // Colors are read from the first list seen and reused afterwards, and selection
            // decides which pair is applied.
            if (fg == null) {
                // Colors for displaying the MRU list.
                fg = list.getForeground();
                bg = list.getBackground();
                selFg = list.getSelectionForeground();
                selBg = list.getSelectionBackground();
            }

            if (isSelected) {
                this.setForeground(selFg);
                this.setBackground(selBg);
            } else {
                this.setForeground(fg);
                this.setBackground(bg);
            }
            
            return this;
        }
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Adds an <code>InclusionChooserListener</code>.
     *
     * @param l a <code>InclusionChooserListener</code>
     */
    public void addInclusionChooserListener(InclusionChooserListener l)
    {
        // The same listener may be added more than once and is then notified once per
        // registration.
        listenerList.add(InclusionChooserListener.class, l);
    }

    /**
     * Removes an <code>InclusionChooserListener</code>.
     *
     * @param l The listener to remove.
     */
    public void removeInclusionChooserListener(InclusionChooserListener l)
    {
        listenerList.remove(InclusionChooserListener.class, l);
    }

    /**
     * Return the OK button.
     *
     * @return The OK button.
     */
    public JButton getOKButton()
    {
        return okButton;
    }

    public JTextField getTextField()
    {
        return entry;
    }

    public void setDocumentSet(DocumentSet docSet)
    {
        // A null set is replaced with a new CachingDocumentSet bound to this panel; the form is
        // then refreshed against the current selection.
        if (docSet == null) {
            docSet = new CachingDocumentSet(this);
        }

        this.documentSet = docSet;
        updateForm();
    }

    public DocumentSet getDocumentSet()
    {
        return documentSet;
    }

    public void setIncludableFilter(IncludableFilter includableFilter)
    {
        // A null filter means keep everything; updateForm re-runs the filter on the current
        // document.
        if (includableFilter == null) {
            includableFilter = new NoIncludableFilter();
        }

        this.includableFilter = includableFilter;
        updateForm();
    }

    public IncludableFilter getIncludableFilter()
    {
        return includableFilter;
    }

    /**
     * Initialize the document items used in the document combo box.
     *
     * @param items initial list (in order of priority, most prefered first). Can be <code>null</code>
     */
    public void setDocumentItems(DocumentItem[] items)
    {
        // Replaces the MRU list and then refreshes the choices, unlike initDocumentItems, which
        // only sets up the combo.
        initDocumentItems(items);
        updateForm();
    }

    public void initDocumentItems(DocumentItem[] items)
    {
        // The guard stops setModel and setSelectedIndex below from triggering selectDoc.
        updatingDocCombo = true;

        // Null becomes an empty list; longer arrays keep only their first MAX_DOCUMENT_ITEMS
        // entries, for example 7 items become 5.
        if (items == null) {
            items = new DocumentItem[0];
        } else if (items.length > MAX_DOCUMENT_ITEMS) {
            // Clip.
            DocumentItem[] clipped = new DocumentItem[MAX_DOCUMENT_ITEMS];
            System.arraycopy(items, 0, clipped, 0, MAX_DOCUMENT_ITEMS);
            items = clipped;
        }

        DefaultComboBoxModel model = new DefaultComboBoxModel(items);
        docCombo.setModel(model);

        // The first item is selected and the check box shows that item's absolute-reference flag;
        // an empty list disables both document controls.
        if (items.length > 0) {
            docCombo.setSelectedIndex(0);
            selectDocButton.setEnabled(true);
            absRefToggle.setEnabled(true);
            absRefToggle.setSelected(items[0].isAbsoluteReference());
        } else {
            selectDocButton.setEnabled(false);
            absRefToggle.setSelected(false);
            absRefToggle.setEnabled(false);
        }

        updatingDocCombo = false;
    }

    /**
     * Returns list of document items storing the MRU document items.
     *
     * @return the MRU list as an array of DocumentItem. Can be empty.
     */
    public DocumentItem[] getDocumentItems()
    {
        // Returns the DocumentItem objects themselves in MRU order, first most recent, so their
        // flags reflect toggles made in the chooser.
        DefaultComboBoxModel model = (DefaultComboBoxModel) docCombo.getModel();
        int n = model.getSize();

        DocumentItem items[] = new DocumentItem[n];
        for (int i = 0; i < n; ++i) {
            items[i] = (DocumentItem) model.getElementAt(i);
        }

        return items;
    }

    //////////////////////////////////////////////////////////////////////

    public void actionPerformed(ActionEvent ev)
    {
        // Dispatches on the action command strings set in the constructor; unknown commands are
        // ignored.
        String action = ev.getActionCommand();

        if ("ok".equals(action)) {
            ok();
        } else if ("cancel".equals(action)) {
            cancel();
        } else if ("removeDoc".equals(action)) {
            removeDoc();
        } else if ("addDoc".equals(action)) {
            addDoc();
        } else if ("selectDoc".equals(action)) {
            selectDoc();
        } else if ("toggleAbsoluteReference".equals(action)) {
            toggleAbsoluteReference();
        }
    }

    /**
     * A single click on a list row completes the choice at once; double and other multi-clicks are
     * ignored.
     */
    public void mouseClicked(MouseEvent ev)
    {
        int clickCount = ev.getClickCount();
        if (clickCount != 1) {
            return;
        }

        // JList returns the closest row to the point, or -1 when the list is empty.
        int index = list.locationToIndex(ev.getPoint());
        if (index < 0) {
            return;
        }

        InclusionChoice choice =
            (InclusionChoice) list.getModel().getElementAt(index);
        done(choice);
    }

    public void mousePressed(MouseEvent ev)
    {
    }

    public void mouseReleased(MouseEvent ev)
    {
    }

    public void mouseEntered(MouseEvent ev)
    {
    }

    public void mouseExited(MouseEvent ev)
    {
    }

    //////////////////////////////////////////////////////////////////////

    protected boolean removeDoc()
    {
        // Returns false when nothing is selected; otherwise it removes the item from both the
        // document set and the MRU list and returns true.
        DocumentItem selected =
            (DocumentItem) docCombo.getSelectedItem();
        if (selected == null) {
            return false;
        }

        // The document set is told first, so a caching set can drop the document before the form
        // is refreshed.
        documentSet.removeDocument(selected.url);

        updatingDocCombo = true;
        DefaultComboBoxModel model = (DefaultComboBoxModel) docCombo.getModel();
        model.removeElement(selected);
        // The first remaining item becomes the selection and the check box follows its flag; an
        // empty list disables the remove button and check box.
        if (model.getSize() > 0) {
            // Always select first item.
            docCombo.setSelectedIndex(0);
            DocumentItem item = (DocumentItem) model.getElementAt(0);
            absRefToggle.setSelected(item.isAbsoluteReference());
        } else {
            selectDocButton.setEnabled(false);
            absRefToggle.setSelected(false);
            absRefToggle.setEnabled(false);
        }
        updatingDocCombo = false;

        updateForm();
        return true;
    }

    protected boolean addDoc()
    {
        // The chooser starts at the selected document's URL, or else at the URL stored under the
        // "lastSelectedXMLVariables" preference.
        URL url = null;

        DocumentItem selected =
            (DocumentItem) docCombo.getSelectedItem();
        if (selected != null) {
            url = selected.url;
        }

        Preferences prefs = Preferences.getPreferences();
        if (url == null) {
            url = prefs.getURL("lastSelectedXMLVariables", null);
        }

        // A null return means the user cancelled, and nothing changes.
        url = ChooseURL.chooseOpenFileURL(this, url, null);
        if (url == null) {
            return false;
        }

        // Remembered for the next time the list is empty.
        prefs.putURL("lastSelectedXMLVariables", url);

        updatingDocCombo = true;

        DefaultComboBoxModel model = (DefaultComboBoxModel) docCombo.getModel();
        
        // A new item with all flags cleared. Because equals compares only URLs, an existing entry
        // for the same URL is removed first, and its absolute, not-loadable and useless flags are
        // reset.
        DocumentItem item = new DocumentItem(url, 0);
        // Delete this URL from model, if it exists in the list.
        // (Do it only of model's elements are unique).
        model.removeElement(item);
        model.insertElementAt(item, 0);
        docCombo.setSelectedIndex(0);
        // Inserting at the front can push the size to MAX_DOCUMENT_ITEMS + 1; for example a sixth
        // item removes index 5, the least recently used. Re-adding a listed URL keeps the size
        // unchanged.
        if (model.getSize() > MAX_DOCUMENT_ITEMS) {
            model.removeElementAt(MAX_DOCUMENT_ITEMS);
        }
        selectDocButton.setEnabled(true);
        absRefToggle.setEnabled(true);
        absRefToggle.setSelected(item.isAbsoluteReference());

        updatingDocCombo = false;

        updateForm();
        return true;
    }

    /**
     * Handles a user pick in the combo: the picked item moves to the front of the MRU list and the
     * form reloads choices for it.
     */
    private void selectDoc()
    {
        if (updatingDocCombo) {
            return;
        }

        int index = docCombo.getSelectedIndex();

        if (index >= 0) {
            updatingDocCombo = true;
            DefaultComboBoxModel model = (DefaultComboBoxModel) docCombo.getModel();
            DocumentItem item = (DocumentItem) model.getElementAt(index);
            // Moving an item to index 0 and reselecting it fires further combo events, which the
            // guard set above ignores.
            if (index > 0) {
                model.removeElement(item);
                model.insertElementAt(item, 0);
                docCombo.setSelectedIndex(0);
            }
            absRefToggle.setSelected(item.isAbsoluteReference());
            updatingDocCombo = false;
            updateForm();
        }
    }
 
    /**
     * Stores the check box state in the selected DocumentItem, so each document keeps its own
     * absolute-reference choice.
     */
    private void toggleAbsoluteReference()
    {
        if (updatingDocCombo) {
            return;
        }

        DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
        if (item != null) {
            item.setAbsoluteReference(absRefToggle.isSelected());
        }
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Called when OK button is pressed.
     */
    private void ok()
    {
        // No choices means the selected document gave no includables, so OK only flags the entry
        // as bad.
        AutoCompletion.ChoicesBase choices =
            (AutoCompletion.ChoicesBase) autoCompletion.getChoices();
        if (choices == null) {
            DialogUtil.badField(entry);
            return;
        }

        // acceptEntry returns the completed text; surrounding spaces are trimmed before it is
        // compared with ids.
        String text = autoCompletion.acceptEntry().trim();
        if (text.length() == 0) {
            DialogUtil.badField(entry);
            return;
        }

        // The trimmed text must equal an includable id exactly; a partial or unknown id is
        // rejected with badField and the form stays active.
        InclusionChoice chosen = null;
        InclusionChoice[] inclusionChoices =
            (InclusionChoice[]) choices.getAll();

        for (int i=0; i<inclusionChoices.length; ++i) {
            InclusionChoice c = inclusionChoices[i];
            if (c.includable.id.equals(text)) {
                chosen = c;
                break;
            }
        }

        if (chosen == null) {
            DialogUtil.badField(entry);
            return;
        }

        done(chosen);
    }

    /**
     * Called when Cancel button is pressed.
     */
    private void cancel()
    {
        done(null);
    }

    /** 
     * Called when no more interaction is expected from this
     * <code>InclusionChooser</code>.
     *
     * @param choice an <code>InclusionChoice</code> or <code>null</code>
     */
    private void done(InclusionChoice choice)
    {
        // The form is deactivated before listeners run, so a listener may call fillForm again to
        // reuse the panel.
        clearForm();

        InclusionChoice result = null;
        if (choice != null) {
            // A new choice copies the includable and scheme and adds the check box state;
            // clearForm leaves the check box alone, so its value is still the user's.
            result = new InclusionChoice(choice.includable,
                                         choice.inclusionScheme,
                                         absRefToggle.isSelected());
        }

        // The event always fires, carrying null when cancelled.
        fireInclusionSelected(new InclusionChooserEvent(this, result));
    }

    /**
     * Notifies all registered listeners that an inclusion has been
     * selected (or the selection cancelled).
     *
     * @param ev a <code>InclusionChooserEvent</code>
     */
    private void fireInclusionSelected(InclusionChooserEvent ev)
    {
        // Walking backwards notifies the most recently added listener first.
        Object[] listeners = listenerList.getListenerList();

        // Each listener occupies two elements: the first is the
        // listener class and the second is the listener instance.
        for (int i = listeners.length-2; i >= 0; i -= 2) {
            if (listeners[i] == InclusionChooserListener.class) {
                InclusionChooserListener l =
                    (InclusionChooserListener) listeners[i + 1];
                l.inclusionSelected(ev);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Fill the form with given parameters.
     *
     * <p>This method can switch the form from inactive to active state, if
     * necessary.
     *
     * @param includingDocURL the doc that will include more stuff in it
     * @param includingDocSchemes kinds of inclusions supported by the doc
     */
    public void fillForm(URL includingDocURL,
                         SimpleInclusionScheme[] includingDocSchemes)
    {
        // Missing URL or schemes, or an empty schemes array, give a beep and leave the form's
        // state unchanged.
        if (includingDocURL == null ||
            includingDocSchemes == null ||
            includingDocSchemes.length == 0) {

            getToolkit().beep();
            return;
        }

        // Controls are re-enabled only on the change from inactive or initial to active, and a
        // repeat call just refreshes the data.
        if (formActivated != Boolean.TRUE) {
            cancelButton.setEnabled(true);
            okButton.setEnabled(true);
            entry.setEnabled(true);
            entry.setEditable(true);
            list.setEnabled(true);
            formActivated = Boolean.TRUE;
        }

        this.includingDocURL = includingDocURL;
        this.includingDocSchemes = includingDocSchemes;

        updateForm();
    }

    private void updateForm()
    {
        // While inactive nothing is loaded; setters that call this before fillForm only store
        // their values.
        if (formActivated != Boolean.TRUE) {
            return;
        }

        assert (includingDocURL != null);

        InclusionChoice[] inclusionChoices = null;

        // No selection, a not-loadable item or a useless document all leave inclusionChoices null,
        // which clears the entry below.
        DocumentItem selectedItem = (DocumentItem) docCombo.getSelectedItem();
        if (selectedItem != null) {
            if (!selectedItem.isNotLoadable()) {
                Document doc = documentSet.getDocument(selectedItem.url);
                if (doc == null) {
                    // A document that fails to load is marked so later refreshes skip it rather
                    // than try to load it again.
                    selectedItem.setNotLoadable(true);
                } else {
                    inclusionChoices = getChoices(doc, selectedItem);
                }
            }
        }

        if (inclusionChoices != null && inclusionChoices.length > 0) {
            AutoCompletion.ChoicesBase choices;

            // AutoCompletion's global preference picks between minimal and simple choice sets.
            if (AutoCompletion.getPreferMinimalChoices()) {
                choices = new AutoCompletion.MinimalChoices(inclusionChoices);
            } else {
                choices = new AutoCompletion.SimpleChoices(inclusionChoices);
            }

            autoCompletion.setChoices(choices);

            // With exactly one choice its id is pre-filled and selected so Enter accepts it; with
            // more the entry is left empty.
            if (inclusionChoices.length == 1) {
                autoCompletion.setEntry(inclusionChoices[0].includable.id);
                entry.selectAll();
            } else {
                entry.setText("");
            }

            autoCompletion.suggest();
        } else {
            autoCompletion.setChoices(null);
            entry.setText("");
        }

        // Focus is requested later on the event thread, after the current event and the layout
        // changes it causes are done.
        SwingUtilities.invokeLater(this); // run()
    }

    public void run()
    {
        entry.requestFocus();
    }

    /**
     * Returns null for a useless document, an empty array when no scheme of the document matches
     * the including document, and otherwise choices sorted by InclusionChoice's own ordering.
     */
    private InclusionChoice[] getChoices(Document doc, DocumentItem item)
    {
        // Starts true so a document with no inclusion schemes property, or an empty one, counts as
        // useless.
        boolean useless = true;
        HashMap includableMap = null;

        XInclusionScheme[] schemes =
            (XInclusionScheme[])
            doc.getProperty(Constants.XINCLUSION_SCHEMES_PROPERTY);

        // The first loop only asks whether any scheme is a SimpleInclusionScheme; finding one
        // clears useless and stops.
        if (schemes != null && schemes.length > 0) {
            // A doc using no simple inclusion scheme at all is useless.

            for (int i=0; i<schemes.length; ++i) {
                if (!(schemes[i] instanceof SimpleInclusionScheme)) {
                    continue;
                }

                if (useless) {
                    useless = false;
                    break;
                }
            }

            if (!useless) {
                includableMap = new HashMap();
                // scannedSchemes counts matching schemes, and includablesCount counts schemes that
                // listed at least one includable, not the includables themselves.
                int scannedSchemes = 0;
                int includablesCount = 0;

                for (int i=0; i<schemes.length; ++i) {
                    XInclusionScheme scheme = schemes[i];

                    // Only schemes whose names match one of the including document's schemes are
                    // scanned.
                    if (!isKnownInclusionScheme(scheme)) {
                        continue;
                    }
                    scannedSchemes += 1;
                    SimpleInclusionScheme ischeme =
                        (SimpleInclusionScheme) scheme;

                    Includable[] includables = ischeme.listIncludables(doc);
                    if (includables == null || includables.length == 0) {
                        continue;
                    }
                    // Counted before filtering, so a document whose includables are all filtered
                    // out is not reported as useless.
                    includablesCount += 1;

                    // A null result from the filter means every includable was dropped for this
                    // scheme.
                    Includable[] filtered =
                        includableFilter.filterIncludables(includables);
                    if (filtered == null) {
                        // All filtered out.
                        continue;
                    }

                    // Keyed by id: when two schemes list the same id, the one scanned later
                    // replaces the earlier in the map.
                    for (int j=0; j<filtered.length; ++j) {
                        Includable includable = filtered[j];
                        includableMap.put(includable.id,
                                          new InclusionChoice(includable,
                                                              ischeme,
                                                              false));
                    }
                }

                // Also useless when known schemes list no includables.
                useless = (scannedSchemes > 0 && includablesCount == 0);
            }
        }

        // The alert appears at most once per item because the useless flag is set on the
        // DocumentItem, and it stays set.
        if (useless) {
            if (!item.isUseless()) {
                Alert.showInfo(this,
                               Msg.msg("IC.documentIsUseless",
                                       URLUtil.toLabel(item.url)));
                item.setUseless(true);
            }

            return null;
        }

        // Values come out of the HashMap in no set order, hence the sort when there is more than
        // one.
        InclusionChoice[] inclusionChoices =
            new InclusionChoice[includableMap.size()];
        includableMap.values().toArray(inclusionChoices);

        if (inclusionChoices.length > 1) {
            Arrays.sort(inclusionChoices);
        }

        return inclusionChoices;
    }

    /**
     * Schemes are matched only by name against includingDocSchemes, which fillForm has set to a
     * non-empty array before updateForm can reach here.
     */
    private boolean isKnownInclusionScheme(XInclusionScheme scheme)
    {
        String name = scheme.getSchemeName();

        for (int i=0; i<includingDocSchemes.length; ++i) {
            if (name.equals(includingDocSchemes[i].getSchemeName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Clear all values stored in the form and deactivate it.
     *
     * <p>This method can switch the form from active to inactive state, if
     * necessary. 
     */
    public void clearForm()
    {
        // Runs once per activation; includingDocSchemes, the combo and the check box are kept, so
        // the next fillForm reuses the MRU list.
        if (formActivated != Boolean.FALSE) {
            autoCompletion.setChoices(null);
            list.setEnabled(false);
            entry.setText("");
            entry.setEditable(false);
            entry.setEnabled(false);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);

            includingDocURL = null;
            formActivated = Boolean.FALSE;
        }
    }

    //////////////////////////////////////////////////////////////////////

    /**
     * Set of documents from which includables are listed.
     */
    public interface DocumentSet
    {
        /**
         * Retrieve a document from a document set.
         *
         * <p>If necessary, this method can load the document from an
         * external location.
         *
         * @return can be <code>null</code> if document cant be
         * obtained (loaded).
         */
        Document getDocument(URL url);

        /**
         * Remove a document from a document set, if the document is
         * there.
         */
        void removeDocument(URL url);
    }

    /**
     * Filters the values returned by {@link
     * SimpleInclusionScheme#listIncludables SimpleInclusionScheme.listIncludables}.
     *
     * <p>These filtered Include components are those that are listed in
     * this chooser.
     */
    public interface IncludableFilter
    {
        /**
         * Decides whether each of the given Include component must be
         * filtered out (i.e. not listed in this chooser) or not.
         *
         * @return the filtered value of <code>includables</code>.
         */
        Includable[] filterIncludables(Includable[] includables);
    }

    /**
     * Filter which keeps all includables.
     */
    public static final class NoIncludableFilter
        implements IncludableFilter
    {
        /**
         * Returns the given array itself.
         */
        public Includable[] filterIncludables(Includable[] includables)
        {
            return includables;
        }
    }

    /**
     * Loads the document through the document cache if necessary.
     * Returns null if it cannot be loaded.
     */
    public static class CachingDocumentSet
        implements DocumentSet, DocumentCache.Listener
    {
        /**
         * Parent component for the status messages and alerts shown while loading.
         */
        protected Component dialogParent;

        public CachingDocumentSet(Component c)
        {
            dialogParent = c;
        }

        /**
         * Loads the document through the shared DocumentCache; this set is registered as a cache
         * listener only for the duration of this call, so the events below are for this load.
         */
        public Document getDocument(URL url)
        {
            DocumentCache cache = DocumentCache.getCache();

            cache.addListener(this);

            try {
                // Any exception while loading is turned into null, which updateForm records as not
                // loadable.
                return cache.get(url, 256);
            } catch (Exception ex) {
                return null;
            } finally {
                // Removing the listener in finally keeps it from piling up on the shared cache
                // across calls, whether or not loading succeeds.
                cache.removeListener(this);
            }
        }

        /**
         * Leaves the shared cache unchanged.
         */
        public void removeDocument(URL url)
        {
            // nothing;
        }

        /**
         * Reports cache activity to the user; event types other than the two below are ignored.
         */
        public void documentCacheEvent(DocumentCache.Event ev)
        {
            switch (ev.getType()) {
            // Loading shows a status line with a short form of the URL.
            case LOADING_DOCUMENT:
                ShowStatus.showStatus(dialogParent,
                                      Msg.msg
                                      ("IC.loadingDocument",
                                       URLUtil.toShortDisplayForm(ev.getURL(), 40)));                                       
                break;
            case LOADED_DOCUMENT:
                // A null document means loading failed, so the IO error is shown; otherwise load
                // errors and warnings, if any, go through LoadDocument.showErrors.
                if (ev.getDocument() == null) {
                    Alert.showError(dialogParent,
                                    Msg.msg("LD.cannotLoadDoc",
                                            URLUtil.toLabel(ev.getURL()),
                                            ev.getIOError()));
                } else {
                    LoadDocument.showErrors(dialogParent,
                                            ev.getURL(),
                                            ev.getLoadErrors(),
                                            ev.getLoadWarnings());
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Informs if absolute or relative reference must be generated if
     * possible.
     */
    public static final byte ABSOLUTE_REFERENCE_MASK =  0x01;

    /**
     * Informs if document is not loadable.
     */
    public static final byte NOT_LOADABLE_MASK =        0x02;

    /**
     * Informs if document do not possess Include components in it.
     */
    public static final byte USELESS_MASK =             0x04;

    /**
     * Used to keep the most recently used (MRU) list displayed in the
     * InclusionChooser.
     */
    public static final class DocumentItem
    {
        /**
         * URL of this document.
         */
        public final URL url;

        /**
         * Bit set combining ABSOLUTE_REFERENCE_MASK (0x01), NOT_LOADABLE_MASK (0x02) and
         * USELESS_MASK (0x04); each setter changes only its own bit.
         */
        private byte flags;

        public DocumentItem(URL url, int flags)
        {
            this.url = url;
            // Only the low 8 bits of the int are kept; for example flags 0x05 sets the
            // absolute-reference and useless bits.
            this.flags = (byte) flags;
        }

        /**
         * return flags for inclusions.
         */
        public int getFlags()
        {
            // Widened from byte with sign extension, so a value stored from 0x80 or above comes
            // back negative.
            return flags;
        }

        public void setAbsoluteReference(boolean b)
        {
            if (b) {
                flags |= ABSOLUTE_REFERENCE_MASK;
            } else {
                flags &= ~ABSOLUTE_REFERENCE_MASK;
            }
        }

        /**
         * The state shown and edited by the chooser's check box for this document.
         */
        public boolean isAbsoluteReference()
        {
            return ((flags & ABSOLUTE_REFERENCE_MASK) != 0);
        }

        /**
         * Set by updateForm when the document set returns null; updateForm then stops trying this
         * item.
         */
        public void setNotLoadable(boolean b)
        {
            if (b) {
                flags |= NOT_LOADABLE_MASK;
            } else {
                flags &= ~NOT_LOADABLE_MASK;
            }
        }

        public boolean isNotLoadable()
        {
            return ((flags & NOT_LOADABLE_MASK) != 0);
        }

        /**
         * Set by getChoices after the user has been told the document offers nothing, so the alert
         * is not repeated.
         */
        public void setUseless(boolean b)
        {
            if (b) {
                flags |= USELESS_MASK;
            } else {
                flags &= ~USELESS_MASK;
            }
        }

        public boolean isUseless()
        {
            return ((flags & USELESS_MASK) != 0);
        }

        /**
         * Display format used in an InclusionChooser component.
         *
         * @return string value of this document.
         */
        public String toString()
        {
            // The full external URL form; the chooser's renderer shows a label form instead.
            return url.toExternalForm();
        }

        /**
         * Equality depends only on the URL, not on the flags, so the combo model's removeElement
         * finds an entry for the same URL even when its flags differ.
         */
        public boolean equals(Object other)
        {
            if (other == null || !(other instanceof DocumentItem)) {
                return false;
            } else {
                return url.equals(((DocumentItem) other).url);
            }
        }
    }
}
