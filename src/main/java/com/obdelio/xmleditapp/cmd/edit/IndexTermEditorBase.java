/*
 * Provides the shared part of a modal dialog that edits an index entry of up to three term levels,
 * each with an optional sort-as key. A subclass's edit() calls editTerm(), which stores the entry,
 * invoker and document, clears the caches and fills the six text fields that createTermForm()
 * built. ok() is left to the subclass. The pick button and the chooseTerm(), chooseRange() and
 * chooseZone() helpers open selector dialogs. Those dialogs are fed by lists gathered lazily, once
 * per editTerm(), from the document and the other members of its document set. Term is the sorted,
 * deduplicated three-level key shown in those lists.
 */
package com.obdelio.xmleditapp.cmd.edit;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.ItemsSelector;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.ObjectUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.load.DocumentCache;
import com.obdelio.xml.validate.DocumentType;
import com.obdelio.xml.validate.DocumentTypeUtil;
import com.obdelio.xmleditapp.docset.DocumentSet;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;

abstract public class IndexTermEditorBase extends DialogBase {
    /**
       A constant to be passed to constructor
       {@link #IndexTermEditorBase IndexTermEditorBase()} (via its
       <i>features</i> parameter, a bit field) to create an index term
       editor without a help button.
     */
    public static final int NO_HELP_BUTTON = 0x10000; // 1 << 16
    /**
     * Bit field passed to the constructor; NO_HELP_BUTTON is the only bit this class tests.
     */
    public final int features;

    /**
     * Created by createTermForm(), which must run before editTerm() or pickTerm() touch them; each
     * field holds one index level.
     */
    protected JTextField term1Field;
    protected JTextField term2Field;
    protected JTextField term3Field;
    protected JButton pickTermButton;
    /**
     * Sort-as keys for the matching term levels, placed in the same grid columns as term1Field,
     * term2Field and term3Field.
     */
    protected JTextField sortAs1Field;
    protected JTextField sortAs2Field;
    protected JTextField sortAs3Field;   

    // Set by editTerm().
    protected IndexTerm editedIndexTerm;

    // Set by editTerm().
    protected boolean inserting;

    // Set by editTerm().
    protected EditIndexTermBase invoker;

    // Set by editTerm().
    protected Document document;

    /**
     * Only cancel() writes it in this class, setting it to null.
     */
    protected IndexTerm result;

    // Index terms i.e. (term1, term2 and term3).
    protected Term[] loadedTerms;

    // Names of defined ranges.
    protected String[] loadedRangeNames;

    // IDs defined in document and in the other members of its document set.
    protected String[] loadedIDs;

    public IndexTermEditorBase(Component owner, int features) {
        // The title is left empty here; editTerm() sets the insert or edit title on each use.
        super(owner, "", true);

        this.features = features;

        // DialogBase feature bits; 0x40 adds a help button.
        int extraFeatures = 26;
        // Example: features 0 gives 26 | 0x40 = 90, while features equal to NO_HELP_BUTTON leave
        // 26.
        if ((features & IndexTermEditorBase.NO_HELP_BUTTON) == 0)
            extraFeatures |= 0x40;

        initialize(owner, extraFeatures);

        initGlassPane();
    }

    /**
     * Wraps the panel from the two-argument overload in a titled border plus an inner padding of 5
     * on each side.
     */
    protected JPanel createTermForm() {
        JPanel form = createTermForm(
            new IconResource(IndexTermEditor.class, "list.png"),
            Msg.msg("ITE.pickToolTip"));
        form.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(Msg.msg("IT.field.term")),
            DialogUtil.pxEmptyBorder(5, 5, 5, 5)));
        return form;
    }

    /**
     * Lays out two grid rows. Row 0 holds term1, a delimiter, term2, a delimiter, term3 and the
     * pick button in columns 1 to 6. Row 1 holds the sort-as label in column 0 and the three
     * sort-as fields under the term fields. Assigns all six text fields and pickTermButton.
     */
    protected JPanel createTermForm(
        IconResource pickTermIcon, String pickTermTooltip) {

        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 2;

        c.gridx = 0;
        c.gridy = 0;

        term1Field = new JTextField(12);
        // gridx is bumped before each add, so the first field lands in column 1 and column 0 of
        // this row stays empty above the sort-as label.
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(term1Field, DialogUtil.px(c));

        JLabel delim1Label = new JLabel(IndexTermEditorBase.TERM_DELIMITER1);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(delim1Label, DialogUtil.px(c));

        term2Field = new JTextField(12);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(term2Field, DialogUtil.px(c));

        JLabel delim2Label = new JLabel(IndexTermEditorBase.TERM_DELIMITER1);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(delim2Label, DialogUtil.px(c));

        term3Field = new JTextField(12);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        panel.add(term3Field, DialogUtil.px(c));

        pickTermButton = new JButton(pickTermIcon);
        pickTermButton.setDisabledIcon(pickTermIcon);
        DialogUtil.setIconic(pickTermButton);
        pickTermButton.setToolTipText(pickTermTooltip);
        pickTermButton.setActionCommand("pickTerm");
        // Clicks reach this dialog as an action event with the command "pickTerm".
        pickTermButton.addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(pickTermButton, DialogUtil.px(c));

        // The opening parenthesis goes in column 0 and the closing one after sortAs3Field, so the
        // whole sort-as row reads as a parenthesised note.
        JLabel label = new JLabel("(" + Msg.msg("IT.field.sortAs"));
        Font labelFont = AWTUtil.pxDeriveFont(label.getFont(), Font.PLAIN, -1);
        label.setFont(labelFont);
        c.gridy++;
        c.gridx = 0;
        c.insets.top = 5;
        c.insets.left = 0;
        panel.add(label, DialogUtil.px(c));

        sortAs1Field = new JTextField(12);
        Font sortAsFont = 
            AWTUtil.pxDeriveFont(sortAs1Field.getFont(), Font.PLAIN, -1);
        sortAs1Field.setFont(sortAsFont);
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.left = 2;
        panel.add(sortAs1Field, DialogUtil.px(c));

        sortAs2Field = new JTextField(12);
        sortAs2Field.setFont(sortAsFont);
        // Steps of two skip the delimiter columns, putting the fields in columns 3 and 5 under
        // term2Field and term3Field.
        c.gridx +=2;
        panel.add(sortAs2Field, DialogUtil.px(c));

        sortAs3Field = new JTextField(12);
        sortAs3Field.setFont(sortAsFont);
        c.gridx +=2;
        panel.add(sortAs3Field, DialogUtil.px(c));

        label = new JLabel(")");
        label.setFont(labelFont);
        // Column 6 lies under the pick button.
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        panel.add(label, DialogUtil.px(c));

        return panel;         
    }

    // ------------------------------------------------------------------------
    // events
    // ------------------------------------------------------------------------

    public void pickTerm() {
        // The current fields serve as the preselected entry; blank fields become null through
        // fieldText().
        Term term = chooseTerm(
            new Term(fieldText(term1Field), fieldText(term2Field),
                fieldText(term3Field)));
        if (term == null)
            return;

        // Terms in loadedTerms always have a term1, since loadIndexTerms() skips entries without
        // it; an absent lower level clears its field.
        term1Field.setText(term.term1);
        term2Field.setText(term.term2 == null ? "" : term.term2);
        term3Field.setText(term.term3 == null ? "" : term.term3);    
    }

    /**
     * Collapses white space and maps an empty result to null, so "" and "   " both mean an absent
     * level, while " a   b " gives "a b".
     */
    protected final static String fieldText(JTextField field) {
        String text = XMLText.collapseWhiteSpace(field.getText());
        if (text.length() == 0)
            text = null;
        return text;
    }

    /**
     * Fills the term cache first, then opens a single-choice chooser on it; pickTerm() treats a
     * null return as no choice.
     */
    protected Term chooseTerm(Term currentTerm) {
        loadIndexTerms();

        ItemSelectorDialog dialog = 
            new ChooserDialog(this, Msg.msg("ITE.chooseIndexTerm"), 20, 45);
        return (Term)dialog.selectItem(loadedTerms, false, currentTerm);
    }

    /**
     * Builds loadedTerms and loadedRangeNames in one pass, only when loadedTerms is null. The
     * finally block restores the cursor even if listing throws.
     */
    protected void loadIndexTerms() {  
        if (loadedTerms == null) {
            waitCursor(true);
            try {
                HashSet terms = new HashSet();
                HashSet rangeNames = new HashSet();

                IndexTerm[] entries = listIndexTerms();

                for (IndexTerm entry : entries) {
                    // An entry without term1 adds no term but can still contribute a range name
                    // below.
                    if (entry.term1 != null) {
                        String term2 = null;
                        String term3 = null;

                        // term3 is kept only under a term2, so an entry ("a", null, "c") is stored
                        // as ("a", null, null).
                        if (entry.term2 != null) {
                            term2 = entry.term2;                               
                            if (entry.term3 != null)
                                term3 = entry.term3;
                        }

                        // The HashSet merges repeats through Term.equals() and hashCode(), so an
                        // entry used in several documents is listed once.
                        terms.add(new Term(entry.term1, term2, term3));
                    }

                    String rangeName;
                    // Only START_RANGE entries that carry a name feed the range chooser.
                    if (entry.type == IndexTerm.Type.START_RANGE &&
                        (rangeName = entry.rangeName) != null)
                        rangeNames.add(rangeName);
                }

                loadedTerms = new Term[terms.size()];
                terms.toArray(loadedTerms);
                // Sorting uses Term.compareTo(), which puts a missing level before a present one.
                if (loadedTerms.length > 1)
                    Arrays.sort(loadedTerms);

                loadedRangeNames = new String[rangeNames.size()];
                rangeNames.toArray(loadedRangeNames);
                if (loadedRangeNames.length > 1)
                    Arrays.sort(loadedRangeNames);
            } finally {
                waitCursor(false);
            }
        }
    }

    // Lists all indexing entries from document and from the other members
    // of its document set, if any.
    protected IndexTerm[] listIndexTerms() {
        // Stays null unless both invoker and document are set; the end of the method turns null
        // into an empty array, so callers never see null.
        IndexTerm[] terms = null;

        if (invoker != null && document != null) {
            // The following call may return null.
            terms = invoker.listIndexTerms(document);

            // Terms from other documents are merged only when the document belongs to a set with
            // other members; otherwise the current document's terms are returned as they are.
            URL[] memberURLs = getOtherMemberURLs(document);
            if (memberURLs != null) {
                ArrayList list = new ArrayList();

                if (terms != null) {
                    Collections.addAll(list, terms);
                }

                DocumentCache cache = DocumentCache.getCache();

                for (URL memberURL : memberURLs) {
                    Document memberDocument = null;
                    try {
                        // A member that fails to load with an IOException is skipped; the
                        // remaining members are still read.
                        memberDocument = cache.get(memberURL);
                    } catch (IOException ignored) {
                    }

                    if (memberDocument != null) {
                        // The following call may return null.
                        IndexTerm[] memberTerms = 
                            invoker.listIndexTerms(memberDocument);

                        if (memberTerms != null) {
                            Collections.addAll(list, memberTerms);
                        }
                    }
                }

                terms = new IndexTerm[list.size()];
                list.toArray(terms);
            }
        }

        if (terms == null)
            terms = new IndexTerm[0];

        return terms;
    }

    /**
     * Returns the set's member URLs except this document's source URL. Returns null when there is
     * no set, when the source URL is not among the members, or when it is the only member.
     * Example: members a, b, c with source b give {a, c}, trimmed from length 3 to 2.
     */
    protected final static URL[] getOtherMemberURLs(Document document) {
        URL[] otherURLs = null;

        DocumentSet set = 
            (DocumentSet)document.getProperty(DocumentSet.DOCUMENT_SET_PROPERTY);
        if (set != null) {
            URL[] memberURLs = set.getMemberURLs();

            // Sized for all members; j counts the kept ones, and the array is trimmed when fewer
            // than all were kept.
            otherURLs = new URL[memberURLs.length];
            int j = 0;

            URL sourceURL = document.getSourceURL();
            boolean foundSource = false;
            for (URL memberURL : memberURLs) {
                if (memberURL.equals(sourceURL))
                    foundSource = true;
                else
                    otherURLs[j++] = memberURL;
            }
            if (j == 0 || !foundSource)
                otherURLs = null;
            else if (j != otherURLs.length)
                otherURLs = ArrayUtil.trimToSize(otherURLs, j);
        }

        return otherURLs;
    }

    /**
     * Reads the current zone as a white-space separated ID list to preselect. The chosen IDs are
     * joined with single spaces, e.g. "a b". Returns null when the selector returns null or
     * nothing is chosen.
     */
    protected String chooseZone(String currentZone) {
        loadIDs();

        String[] selected = null;
        if (currentZone != null)
            selected = XMLText.splitList(currentZone);

        Object[] zones = ItemsSelector.selectItems(
            this, Msg.msg("ITE.chooseIDs"), loadedIDs, selected);        
        if (zones == null || zones.length == 0)
            return null;

        return ItemsSelector.joinItems(' ', zones);
    }

    /**
     * Caches the IDs until editTerm() clears loadedIDs; the cursor is restored even if loading
     * throws.
     */
    protected void loadIDs() {
        if (loadedIDs == null) {
            waitCursor(true);
            try {
                loadedIDs = doLoadIds();
            } finally {
                waitCursor(false);
            }
        }
    }

    /**
     * IDs of member documents are read with the current document's type, not their own. With no
     * document or no actual document type, the result is the empty list.
     */
    protected String[] doLoadIds() {
        String[] ids = null;

        if (document != null) {
            DocumentType docType = DocumentTypeUtil.getDocumentType(document);
            if (DocumentTypeUtil.isActualDocumentType(docType)) {
                ids = DocumentTypeUtil.getIds(document, docType);

                URL[] memberURLs = getOtherMemberURLs(document);
                if (memberURLs != null) {
                    // The HashSet merges IDs repeated across members; a document without other
                    // members keeps its own list as returned.
                    HashSet set = new HashSet();

                    if (ids != null) {
                        Collections.addAll(set, ids);
                    }

                    DocumentCache cache = DocumentCache.getCache();

                    for (URL memberURL : memberURLs) {
                        Document memberDocument = null;
                        try {
                            memberDocument = cache.get(memberURL);
                        } catch (IOException ignored) {
                        }

                        if (memberDocument != null) {
                            String[] memberIds = 
                                DocumentTypeUtil.getIds(memberDocument, docType);

                            if (memberIds != null) {
                                Collections.addAll(set, memberIds);
                            }
                        }
                    }

                    ids = new String[set.size()];
                    set.toArray(ids);
                }
            }
        }

        if (ids == null)
            ids = StringUtil.EMPTY_LIST;
        // Sorted so the chooser lists IDs alphabetically, whichever branch produced them.
        if (ids.length > 1)
            Arrays.sort(ids);

        return ids;
    }

    /**
     * Reuses the cache filled by loadIndexTerms(), so it offers only range names opened by a
     * START_RANGE entry.
     */
    protected String chooseRange(String currentRange) {
        loadIndexTerms();

        ItemSelectorDialog dialog = 
            new ChooserDialog(this, Msg.msg("ITE.chooseRangeName"), 15, 20);
        return (String)dialog.selectItem(loadedRangeNames, false, currentRange);
    }

    // ------------------------------------------------------------------------
    // API to be overwritten
    // ------------------------------------------------------------------------

    abstract public IndexTerm edit(IndexTerm indexTerm,
        boolean inserting, EditIndexTermBase invoker, Document document);

    /**
       Default implementation. To be called by a method edit() overriden in
       a subclass.
     */
    protected void editTerm(IndexTerm indexTerm,
        boolean inserting, EditIndexTermBase invoker, Document document) {
        // indexTerm must not be null; its null levels and sort keys become empty fields.
        assert(indexTerm != null);

        editedIndexTerm = indexTerm;
        this.inserting = inserting;
        this.invoker = invoker;
        this.document = document;

        // Clearing all three caches makes the choosers reload for the new document and invoker
        // rather than show lists from an earlier use of this dialog.
        loadedTerms = null;
        loadedRangeNames = null;
        loadedIDs = null;

        String title;
        if (inserting)
            title = Msg.msg("ITE.insertIndexTerm");
        else
            title = Msg.msg("ITE.editIndexTerm");
        setTitle(title);

        term1Field.setText((indexTerm.term1 == null) ? "" : indexTerm.term1);
        term2Field.setText((indexTerm.term2 == null) ? "" : indexTerm.term2);
        term3Field.setText((indexTerm.term3 == null) ? "" : indexTerm.term3); 

        sortAs1Field.setText(
            (indexTerm.sortAs1 == null) ? "" : indexTerm.sortAs1);
        sortAs2Field.setText(
            (indexTerm.sortAs2 == null) ? "" : indexTerm.sortAs2);
        sortAs3Field.setText(
            (indexTerm.sortAs3 == null) ? "" : indexTerm.sortAs3);
    }

    // ------------------------------------------------------------------------
    // cancel, ok
    // ------------------------------------------------------------------------

    abstract public void ok();

    public void cancel() {
        // result is cleared before the dialog is hidden and disposed.
        result = null;
        setVisible(false);
        dispose();
    }

    //--------------------------------------------------------------------
    // ChooserDialog and Term
    //--------------------------------------------------------------------

    protected static final class ChooserDialog extends ItemSelectorDialog {
        public ChooserDialog(Component owner, String title, 
            int maxVisibleRows, int columns) {
            super(owner, title, maxVisibleRows, columns);

            // ItemRenderer shows Term items with TERM_DELIMITER2 between levels.
            list.setCellRenderer(new ItemRenderer());
            setSingleClick(true);
            setPressSpaceToAppend(false);
        }

        // Also records allowAny before selecting an item.
        public Object selectItem(Object[] items, boolean allowAny, 
            Object selectedItem) {
            // Both callers in this class pass false for allowAny.
            this.allowAny = allowAny;

            setItems(items, allowAny, selectedItem);
            return selectItem();
        }
    }

    /**
     * Immutable key of up to three index levels. term1 must be non-null for hashCode(), equals()
     * and compareTo(). When term2 is null, term3 is ignored by hashCode() and toString().
     */
    protected static final class Term implements Comparable<Term> {
        public final String term1;
        public final String term2;
        public final String term3;

        public Term(String term1, String term2, String term3) {
            this.term1 = term1;
            this.term2 = term2;
            this.term3 = term3;
        }

        public int hashCode() {
            // XORs the hashes of the present levels; equal Terms always match here, since equals()
            // compares all three levels.
            int hc = term1.hashCode();
            if (term2 != null) {
                hc ^= term2.hashCode();
                if (term3 != null)
                    hc ^= term3.hashCode();
            }

            return hc;
        }

        public boolean equals(Object o) {
            if (o != null && o instanceof Term) {
                Term t2 = (Term)o;
                return 
                    term1.equals(t2.term1) &&
                    ObjectUtil.equals(term2, t2.term2) &&
                    ObjectUtil.equals(term3, t2.term3);
            }

            return false;
        }

        public String toString() {
            return toString(IndexTermEditorBase.TERM_SEPARATOR);
        }

        /**
         * With separator " ", ("a", "b", "c") gives "a b c", and ("a", null, "c") gives just "a".
         */
        public String toString(String separator) {
            if (term2 == null)
                return term1;

            StringBuilder buffer = new StringBuilder(term1);
            buffer.append(separator);
            buffer.append(term2);
            if (term3 != null) {
                buffer.append(separator);
                buffer.append(term3);
            }

            return buffer.toString();
        }

        /**
         * Compares term1 first, then a missing level sorts before a present one, then the text;
         * e.g. ("a") < ("a", "b") < ("a", "b", "c") < ("a", "c").
         */
        public int compareTo(Term t2) {
            int comp;

            comp = term1.compareTo(t2.term1);
            if (comp != 0)
                return comp;

            if (term2 != null) {
                if (t2.term2 != null)
                    comp = term2.compareTo(t2.term2);
                else
                    comp = 1;
            } else {
                if (t2.term2 != null)
                    comp = -1;
                else
                    comp = 0;
            }

            if (comp != 0)
                return comp;

            if (term3 != null) {
                if (t2.term3 != null)
                    comp = term3.compareTo(t2.term3);
                else
                    comp = 1;
            } else {
                if (t2.term3 != null)
                    comp = -1;
                else
                    comp = 0;
            }

            return comp;
        }
    }

    protected static final class ItemRenderer extends ZebraRenderer {
        public Component getListCellRendererComponent(JList<?> list,
            Object value, int index, boolean isSelected, boolean cellHasFocus) {
            // Replaces a Term by its delimited text before the base renderer sets itself up; other
            // values pass through unchanged.
            if (value != null && value instanceof Term)
                value = 
                    ((Term)value).toString(IndexTermEditorBase.TERM_DELIMITER2);
            super.getListCellRendererComponent(list, value, index,
                isSelected, cellHasFocus);
            // Returns the renderer itself, as configured by the base call.
            return this;
        }
    }

    /**
     * TERM_SEPARATOR joins levels in Term.toString(), TERM_DELIMITER1 labels the gaps between term
     * fields, and TERM_DELIMITER2 separates levels in chooser lists.
     */
    protected final static String TERM_SEPARATOR = " ";
    protected final static String TERM_DELIMITER1 = "\u2022";
    protected final static String TERM_DELIMITER2 = " \u00B7 ";
}
