/*
 * Lets the user find an anchor or link in the current document by name and jump to the element
 * that carries it. listAll stores the view and shows the dialog; 250 ms later a Swing timer runs
 * loadTargets, which walks the document with TargetLoader and builds four sorted choice sets
 * (anchors or links, each with or without targets inside inclusions). It then preselects a target
 * related to the selected element. The radio buttons and the inclusion checkbox pick which choice
 * set feeds the AutoCompletion that links the entry field to the list. Choosing a target records
 * the previous location in the navigation history and shows the target element.
 */
package com.obdelio.xmleditapp.cmd.select;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xml.doc.Document;
import com.obdelio.xml.doc.Element;
import com.obdelio.xml.validate.ElementType;
import com.obdelio.xml.validate.Structure;
import com.obdelio.xmledit.edit.NavigationHistory;
import com.obdelio.xmledit.view.DocumentView;
import com.obdelio.xmleditapp.linktype.Anchor;
import com.obdelio.xmleditapp.linktype.Link;
import com.obdelio.xmleditapp.linktype.LinkHandler;
import com.obdelio.xmleditapp.linktype.LinkType;
import com.obdelio.xmleditapp.linktype.RefList;
import com.obdelio.xmleditapp.linktype.StringList;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ListAnchorsDialog extends DialogBase
                               implements MouseListener,
                                          ListSelectionListener {
    public ListAnchorsDialog(Component dialogAnchor) {
        // 39: dialog button flags
        super(dialogAnchor, Msg.msg("LAD.listAnchors"), 39);

        initGlassPane();
    }

    /**
     * Builds a grid of three columns. Row 0 holds the two exclusive list toggles and the inclusion
     * checkbox, and row 1 holds the target list across all three columns. Column 3 holds the
     * command buttons over rows 1 and 2, row 2 holds the entry field and row 3 holds the
     * autocompletion hint.
     */
    @Override
    protected Component createForm() {
	JPanel form = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;

        String msg = Msg.msg("LAD.anchors");
        anchorsToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(anchorsToggle, msg);
        anchorsToggle.setSelected(true);
        // Both toggles share the action command "swapLists", so either one switching triggers the
        // same list swap.
        anchorsToggle.setActionCommand("swapLists");
        anchorsToggle.addActionListener(this);

        gbc.gridx = gbc.gridy = 0;
        form.add(anchorsToggle, DialogUtil.px(gbc));

        msg = Msg.msg("LAD.links");
        linksToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(linksToggle, msg);
        linksToggle.setActionCommand("swapLists");
        linksToggle.addActionListener(this);

        ++gbc.gridx;
        gbc.insets.left = 5;
        form.add(linksToggle, DialogUtil.px(gbc));

	toggleGroup = new ButtonGroup();
	toggleGroup.add(anchorsToggle);
	toggleGroup.add(linksToggle);

        String msg1 = Msg.msg("LAD.skipInclusions");
        // The superscript one added to the label matches the marker the renderer appends to names
        // of targets inside inclusions.
        String msg2 = msg1 + '\u00b9';
        skipInclusionsToggle = new JCheckBox(DialogUtil.buttonLabel(msg2));
        DialogUtil.setMnemonic(skipInclusionsToggle, msg2);
        skipInclusionsToggle.setActionCommand("skipInclusions");
        skipInclusionsToggle.addActionListener(this);

	++gbc.gridx;
        gbc.anchor = GridBagConstraints.EAST;
	gbc.insets.right = 5;
        form.add(skipInclusionsToggle, DialogUtil.px(gbc));

        // The list holds Target objects. Clicks are handled in mouseClicked, and selection changes
        // enable or disable the Select button in valueChanged.
        list = new JList<>();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(20);
        list.setCellRenderer(new TargetRenderer());
        list.addMouseListener(this);
	list.addListSelectionListener(this);
        JScrollPane scrollPane = DialogUtil.createScrollPane(list);

        gbc.gridx = 0;
	++gbc.gridy;
	gbc.gridwidth = 3;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = gbc.weighty = 1;
	gbc.insets.top = 5;
	gbc.insets.left = gbc.insets.right = 0;
        gbc.anchor = GridBagConstraints.WEST;
        form.add(scrollPane, DialogUtil.px(gbc));
        AWTUtil.setFocusable(scrollPane, false);

	JPanel commands = createCommandPane();

	gbc.gridx += 3;
	gbc.gridwidth = 1;
	gbc.gridheight = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = gbc.weighty = 0;
        gbc.insets.left = 5;
        gbc.anchor = GridBagConstraints.NORTH;
        form.add(commands, DialogUtil.px(gbc));

        entry = new JTextField(40);
        entry.setActionCommand("selectTarget");
        entry.addActionListener(this);

	gbc.gridx = 0;
	++gbc.gridy;
        gbc.gridwidth = 3;
	gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
	gbc.insets.left = 0;
        gbc.anchor = GridBagConstraints.WEST;
        form.add(entry, DialogUtil.px(gbc));

        // The choices shown through this AutoCompletion are set later, by loadTargets, swapLists
        // or skipInclusions, never here.
        autoCompletion = new AutoCompletion(entry);
        autoCompletion.setList(list);
	autoCompletion.setAppendOnAccept(true);
        autoCompletion.setAppendKeyStrokes(AutoCompletion.KEY_STROKES2);

        // The first append key stroke is the typed space: it has a character, no key code.
        String key = KeyEvent.getKeyText(KeyEvent.getExtendedKeyCodeForChar(
            AutoCompletion.KEY_STROKES2[0].getKeyChar()));
        // The hint text names the key found just above.
        HintLabel autocompletionHint =
            new HintLabel(Msg.msg("LAD.autocompleteHint", key));

        ++gbc.gridy;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 2;
        form.add(autocompletionHint, DialogUtil.px(gbc));

	return form;
    }

    /**
     * Returns null because the Select and Close buttons are built by createCommandPane, beside the
     * list.
     */
    @Override
    protected Component createButtonsPane(int dialogButtonsFlags,
					  GridBagConstraints gbc) {
        return null;
    }

    /**
     * dialogButtons[0] is Select and dialogButtons[1] is Close. Index 0 is the one that
     * valueChanged enables or disables and that listAll makes the default button.
     */
    private JPanel createCommandPane() {
	JPanel commands = new JPanel(new GridBagLayout());
	GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.anchor = GridBagConstraints.NORTH;

	dialogButtons = new JButton[2];
	int i = 0;

	String msg = Msg.msg("LAD.selectTarget");
	dialogButtons[i] = new JButton(DialogUtil.buttonLabel(msg));
	DialogUtil.setMnemonic(dialogButtons[i], msg);
	dialogButtons[i].setActionCommand("selectTarget");
	dialogButtons[i].addActionListener(this);

	gbc.gridx = gbc.gridy = 0;
	commands.add(dialogButtons[i], DialogUtil.px(gbc));

	++i;
	dialogButtons[i] = new JButton();
	DialogUtil.setCloseText(dialogButtons[i]);
	dialogButtons[i].setActionCommand("close");
	dialogButtons[i].addActionListener(this);

	++gbc.gridy;
	gbc.insets.top = 5;
	commands.add(dialogButtons[i], DialogUtil.px(gbc));

	return commands;
    }

    /*-------------------------------------------------------------
     * MouseListener
     *-------------------------------------------------------------*/

    @Override
    public void mouseClicked(MouseEvent e) {
	// A double click first arrives with a count of 1 and then with a count of 2. The first event
	// copies the clicked name into the entry, so selectTarget then acts on that item.
	switch (e.getClickCount()) {
	    case 1:
                {
                    // locationToIndex returns -1 when the list is empty, and nothing is copied in
                    // that case.
                    int i = list.locationToIndex(e.getPoint());
                    if (i >= 0) {
                        ListModel<Object> model = list.getModel();
                        String s = AutoCompletion.toString(model.getElementAt(i));
                        if (s != null) {
                            autoCompletion.setEntry(s);
                            autoCompletion.suggest();
                        }
                    }
                }
		break;
	    case 2:
		selectTarget();
		break;
	}
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    /*-------------------------------------------------------------
     * ListSelectionListener
     *-------------------------------------------------------------*/

    @Override
    public void valueChanged(ListSelectionEvent e) {
	// Intermediate events while the selection is still changing are ignored; only the settled
	// selection updates the button.
	if (e.getValueIsAdjusting()) {
	    return;
	}

	// Select stays enabled only while some row is selected.
	boolean enabled = (list.getSelectedIndex() >= 0);
	dialogButtons[0].setEnabled(enabled);
    }

    /*-------------------------------------------------------------
     * Actions.
     *-------------------------------------------------------------*/

    public void swapLists() {
	// Keeps the typed text as a filter while switching between the anchor and link lists.
	AutoCompletion.Choices choices = whichChoices();

	String entryText = entry.getText().trim();
	// A trailing "[n]" numbers repeats within one list only, so it is dropped. For example,
	// "intro[2]" becomes "intro", which then matches every "intro" in the other list. lastIndexOf
	// cuts only the last bracket group, so "a[b][3]" becomes "a[b]".
	if (entryText.matches(".+\\[\\d+\\]$")) {
	    entryText = entryText.substring(0, entryText.lastIndexOf('['));
	}

	autoCompletion.setChoices(choices);
	autoCompletion.setEntry(entryText);
	autoCompletion.suggest();
    }

    /**
     * Picks one of the four choice sets from the links toggle and the skip-inclusions checkbox.
     */
    private AutoCompletion.Choices whichChoices() {
	AutoCompletion.Choices choices;

	if (linksToggle.isSelected()) {
	    if (skipInclusionsToggle.isSelected()) {
		choices = localLinkChoices;
	    } else {
		choices = allLinkChoices;
	    }
	} else {
	    if (skipInclusionsToggle.isSelected()) {
		choices = localAnchorChoices;
	    } else {
		choices = allAnchorChoices;
	    }
	}

	return choices;
    }

    public void skipInclusions() {
	// Saved in the static preference so the next dialog opened starts with the same checkbox
	// state.
	preferSkipInclusions = skipInclusionsToggle.isSelected();

	AutoCompletion.Choices choices = whichChoices();
        autoCompletion.setChoices(choices);
	// The entry is cleared rather than kept, so the new set is shown in full.
	autoCompletion.setEntry("");
        autoCompletion.suggest();
    }

    public void selectTarget() {
	// The list selection is read only after acceptEntry; if nothing is selected, nothing happens.
	autoCompletion.acceptEntry();
	Target target = (Target) list.getSelectedValue();

	if (target != null) {
	    // The location is captured before selectShowNode moves the marks, so the history entry
	    // records where the user came from.
	    NavigationHistory.Location sourceLocation = 
		NavigationHistory.locationFromMarks(docView.getMarkManager());

	    docView.selectShowNode(target.element);

	    NavigationHistory.add(docView.getPanel(), sourceLocation);
	}
    }

    @Override
    public void close() {
        // Each run of ListAnchors builds a new dialog, so this one is disposed rather than kept.
        setVisible(false);
        dispose();
    }

    public void listAll(final DocumentView docView) {
	this.docView = docView;

	// Select starts disabled until a row is selected, and as the default button it answers Enter.
	dialogButtons[0].setEnabled(false);
	getRootPane().setDefaultButton(dialogButtons[0]);

	pack();
	setLocationRelativeTo(dialogAnchor);
	entry.requestFocus();

	// Loading is deferred to a one-shot timer, so it runs on the event thread after setVisible
	// below has been called. The finally clears the wait cursor even if loading throws.
	javax.swing.Timer timer =
	    new javax.swing.Timer(250, new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			waitCursor(true);
			try {
			    loadTargets(docView, preferSkipInclusions);
			} finally {
			    waitCursor(false);
			}
		    }
		});
	timer.setRepeats(false);
	timer.start();

        setVisible(true);
    }

    /**
     * Renders each Target as two lines of HTML. The first line is the bold name, plus a
     * superscript one if the target is inside an inclusion. The second line is indented and in a
     * smaller, dimmer color, and shows the element name in angle brackets and its description,
     * with 30 passed as the limit.
     */
    private static final class TargetRenderer extends ZebraRenderer {
        private String infoFg;

        @Override
        public Component getListCellRendererComponent(JList<?> list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // The info color is derived once from the list background and kept for the renderer's
            // lifetime.
            if (infoFg == null) {
                infoFg = AWTUtil.toHexString(
                AWTUtil.editHSB(list.getBackground(), 240, .3f, -.6f, true));
            }

            // Values that are not a Target go to ZebraRenderer unchanged.
            if (value != null && value instanceof Target) {
                Target target = (Target) value;

                StringBuilder sb = new StringBuilder("<html>");

                sb.append("<b>");
                // Names come from the document, so they are escaped before being placed in the
                // HTML label.
                XMLText.escapeXML(target.name, sb);
                if (target.included) {
                    sb.append("&#xB9;");
                }
		sb.append("</b>");

                sb.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
                          + "<span style=\"font-size: 90%; color: ")
                  .append(infoFg)
                  .append(";\">");
                Element element = target.element;
                sb.append("&lt;");
                XMLText.escapeXML(element.getName().format(false, element), sb);
                sb.append("&gt;");

                String s = element.getDescription(30);
                if (s != null) {
                    XMLText.escapeXML(s, sb);
                }
                sb.append("</span>");

                value = sb.toString();
            }

            return super.getListCellRendererComponent(list,
                                                      value,
                                                      index,
                                                      isSelected,
                                                      cellHasFocus);
        }
    }

    private JRadioButton anchorsToggle;
    private JRadioButton linksToggle;
    private ButtonGroup toggleGroup;
    private JCheckBox skipInclusionsToggle;
    private JList<Object> list;
    private JTextField entry;
    private AutoCompletion autoCompletion;
    private DocumentView docView;

    /**
     * The four choice sets are null until loadTargets has run.
     */
    private AutoCompletion.Choices allAnchorChoices;
    private AutoCompletion.Choices allLinkChoices;
    private AutoCompletion.Choices localAnchorChoices; //not within xinclude:include
    private AutoCompletion.Choices localLinkChoices; //not within xinclude:include

    /**
     * Static, so the preference outlives one dialog. skipInclusions writes it and listAll reads
     * it.
     */
    private static boolean preferSkipInclusions = false;

    /*-------------------------------------------------------------
     * TargetLoader
     *-------------------------------------------------------------*/

    private void loadTargets(DocumentView docView, boolean preferSkipIncl) {
        /*
	 * Some anchors (targets) and links (to such targets) may appear
	 * more than once. E.g.
	 * If there are 3 links to "introduction", we want to provide
	 * 3 names: "introduction", "introduction[2]" and "introduction[3]".
	 */

        Document doc = docView.getDocument();

	List<Target> allAnchors = new ArrayList<Target>();
        List<Target> allLinks = new ArrayList<Target>();

        // TargetLoader fills both lists in traversal order, with names already made unique per
        // list.
        new TargetLoader().loadTargets(doc, allAnchors, allLinks);

	Target[] allAnchors_ = new Target[allAnchors.size()];
        allAnchors.toArray(allAnchors_);
        // Sorting uses Target.compareTo, a case-sensitive String comparison. So "intro" comes
        // before "intro[2]", and "intro[10]" comes before "intro[2]" because '1' sorts before '2'.
        if (allAnchors_.length > 1) {
            Arrays.sort(allAnchors_);
        }

	Target[] allLinks_ = new Target[allLinks.size()];
        allLinks.toArray(allLinks_);
        if (allLinks_.length > 1) {
            Arrays.sort(allLinks_);
	}

	// The user's preference decides between MinimalChoices and SimpleChoices; both wrap the same
	// sorted array.
	boolean minimal = AutoCompletion.getPreferMinimalChoices();

        this.allAnchorChoices = minimal ?
            new AutoCompletion.MinimalChoices(allAnchors_)
	    :
            new AutoCompletion.SimpleChoices(allAnchors_);

	this.allLinkChoices = minimal ?
            new AutoCompletion.MinimalChoices(allLinks_)
	    :
            new AutoCompletion.SimpleChoices(allLinks_);

	// The local arrays keep only targets outside inclusions, still in sorted order. For example,
	// with 5 anchors of which 2 are included, n ends at 3 and the array is trimmed to 3 entries.
	Target[] localAnchors_ = new Target[allAnchors_.length];
	int n = 0;
        for (Target anchor : allAnchors_) {
	    if (!anchor.included) {
		localAnchors_[n++] = anchor;
	    }
	}

	if (n != localAnchors_.length) {
	    localAnchors_ = ArrayUtil.trimToSize(localAnchors_, n);
	}

	Target[] localLinks_ = new Target[allLinks_.length];
	n = 0;
        for (Target link : allLinks_) {
	    if (!link.included) {
		localLinks_[n++] = link;
	    }
	}

	if (n != localLinks_.length) {
	    localLinks_ = ArrayUtil.trimToSize(localLinks_, n);
	}

        localAnchorChoices = minimal ?
            new AutoCompletion.MinimalChoices(localAnchors_)
	    :
            new AutoCompletion.SimpleChoices(localAnchors_);

	localLinkChoices = minimal ?
            new AutoCompletion.MinimalChoices(localLinks_)
	    :
            new AutoCompletion.SimpleChoices(localLinks_);

	Target[] anchors_;
	Target[] links_;
        AutoCompletion.Choices anchorChoices;
	AutoCompletion.Choices linkChoices;

	// Equal lengths mean no target in either list is inside an inclusion. The checkbox would
	// change nothing, so it is unchecked and disabled. Only the local parameter is cleared; the
	// static preference is left as it was.
	if (localAnchors_.length == allAnchors_.length &&
	    localLinks_.length == allLinks_.length) {
            // No inclusion
            preferSkipIncl = false;
	    skipInclusionsToggle.setSelected(preferSkipIncl);
	    skipInclusionsToggle.setEnabled(false);

	    anchors_ = allAnchors_;
	    links_ = allLinks_;
	    anchorChoices = this.allAnchorChoices;
	    linkChoices = this.allLinkChoices;

	} else {
	    // When inclusions exist, the checkbox shows the remembered preference, and that preference
	    // chooses which arrays and choice sets start active.
	    skipInclusionsToggle.setSelected(preferSkipIncl);

	    if (preferSkipIncl) {
		anchors_ = localAnchors_;
		links_ = localLinks_;
		anchorChoices = localAnchorChoices;
		linkChoices = localLinkChoices;
	    } else {
		anchors_ = allAnchors_;
		links_ = allLinks_;
		anchorChoices = this.allAnchorChoices;
		linkChoices = this.allLinkChoices;
	    }
	}

	// Preselection tries three things in turn: an anchor on the selected element, then a link on
	// it, then the first link whose element contains it. Only the arrays chosen above are
	// searched, and matches are taken in name order.
	String entryText = "";

	AutoCompletion.Choices initialChoices = null;
	Element initialElement = docView.getSelectedElement(true);
	if (initialElement != null) {
	    for (Target anchor : anchors_) {
		if (anchor.element == initialElement) {
                    entryText = anchor.name;
		    initialChoices = anchorChoices;
		    break;
		}
	    }

	    if (initialChoices == null) {
		for (Target link : links_) {
		    if (link.element == initialElement) {
                        entryText = link.name;
			initialChoices = linkChoices;
			break;
		    }
		}

		if (initialChoices == null) {
		    for (Target link : links_) {
			// The first ancestor found in name order wins, which need not be the closest ancestor.
			if (link.element.isAncestorOf(initialElement)) {
                            entryText = link.name;
			    initialChoices = linkChoices;
			    break;
			}
		    }
		}
	    }
	}

	// With no match, or no selected element, the dialog opens on anchors with an empty entry.
	if (initialChoices == null) {
	    initialChoices = anchorChoices;
	}

	// The two choice objects are always distinct instances, so exactly one toggle ends up
	// selected.
	anchorsToggle.setSelected(initialChoices == anchorChoices);
	linksToggle.setSelected(initialChoices == linkChoices);

	autoCompletion.setChoices(initialChoices);
	autoCompletion.setEntry(entryText);
        autoCompletion.suggest();
    }

    /**
     * One list entry. TargetLoader sets exactly one of anchor and link and leaves the other null.
     * name is unique within its own list, and it is both the display text and the sort key.
     */
    private static final class Target implements Comparable<Target> {
        public final Anchor anchor; //may be null
        public final Link link; //may be null
        public final Element element;
	public final boolean included;
        public final String name;

        public Target(Anchor anchor, Link link, Element element,
		      boolean included, String name) {
            this.anchor = anchor;
            this.link = link;
            this.element = element;
	    this.included = included;
            this.name = name;
        }

	@Override
	public String toString() {
	    return name;
	}

        @Override
        public int compareTo(Target t) {
            return name.compareTo(t.name);
        }
    }

    /**
     * loadTargets sets the per-document state, runs traverse and then clears that state.
     * handleLink adds entries to the two lists given to loadTargets.
     */
    private static final class TargetLoader extends LinkHandler {
        /*
         * Lists in which to store the anchor targets and the link targets.
         */
        private List<Target> anchorTargetList;
        private List<Target> linkTargetList;

        /*
         * URL of the document currently having its targets loaded.
         */
        private URL docURL;

        /**
         * Each map counts how often a name has been seen. Anchors and links keep separate counts,
         * so an anchor and a link may share a name without a suffix.
         */
        private HashMap<String, Integer> uniqueAnchorTargetNames;
        private HashMap<String, Integer> uniqueLinkTargetNames;

        public void loadTargets(Document doc,
                                List<Target> anchorTargetList,
                                List<Target> linkTargetList) {
            this.anchorTargetList = anchorTargetList;
            this.linkTargetList = linkTargetList;
            docURL = doc.getSourceURL();

            uniqueAnchorTargetNames = new HashMap<String, Integer>();
            uniqueLinkTargetNames = new HashMap<String, Integer>();

            // 3: anchors (2) and links (1)
            traverse(doc.getRootElement(),
                     LinkHandler.getDocumentType(doc),
                     LinkHandler.getLinkTypes(doc),
                     3);

            // The state is dropped after the walk so this loader keeps no reference to the
            // document's URL or names.
            docURL = null;
            uniqueAnchorTargetNames = null;
            uniqueLinkTargetNames = null;
        }

        @Override
        protected Object handleLink(Element element,
                                    ElementType elementType,
                                    Structure structure,
                                    LinkType linkType,
                                    int what,
                                    RefList linkList,
                                    StringList anchorList,
                                    StringList errorList) {
            // Bit 2 asks for anchors and bit 1 for links, matching the 3 passed to traverse.
            boolean anchors = (what & 2) != 0;
            boolean links = (what & 1) != 0;
            boolean included = false;

            if (anchors || links) {
                // Inclusion is checked once per element and applies to every target found on it.
                included = (element.lookupInclusion() != null);
            }

            if (anchors) {
                // Only the first size entries of the backing array are read.
                int size = anchorList.size;
                String[] anchorArray = anchorList.list;

                for (int i = 0; i < size; ++i) {
                    Anchor anchor = new Anchor(linkType, anchorArray[i]);

                    String name = toUniqueName(anchor.name,
                                               uniqueAnchorTargetNames);
                    anchorTargetList.add(new Target(anchor, null, element, included, name));
                }
            }

            if (links) {
                int size = linkList.size;
                Object[] linkArray = linkList.list;

                // linkList is a flat list of pairs: the URL at even indices and the ref at
                // the next odd one, hence the step of 2.
                for (int i = 0; i < size; i += 2) {
                    Link link2 = new Link(linkType, (URL)linkArray[i], (String)linkArray[i+1]);

                    String name;
                    URL url = link2.url;

                    // Naming rules follow. A link to this same document shows its ref, or the
                    // localized root label when there is no ref. A link elsewhere shows the URL
                    // with the ref as its fragment, either absolute or relative to the document's
                    // URL. A link with no URL shows the ref alone.
                    if (url != null) {
                        if (url.equals(docURL)) {
                            if (link2.ref != null) {
                                name = link2.ref;
                            } else {
                                name = Msg.msg("LAD.root");
                            }
                        } else {
			    if (link2.ref != null) {
				url = URLUtil.setFragment(url, link2.ref);
			    }

                            // Without a document URL there is no base to relativize against, so
                            // the full external form is shown.
                            if (docURL == null) {
                                /*
                                 * Relative base URL cannot be used.
                                 */
                                name = url.toExternalForm();
                            } else {
                                String s = URLUtil.getRawRelativePath(url, docURL);

                                if ("???".equals(URIComponent.decode(s))) {
                                    s = "???"; //don't want something like ???#???
                                }

                                name = s;
                            }
                        }
                    } else {
			name = link2.ref;
		    }

                    name = toUniqueName(name, uniqueLinkTargetNames);
                    linkTargetList.add(new Target(null, link2, element, included, name));
                }
            }

            return null;
        }

        /**
         * Appends the occurrence count from the second sighting on. For example, with the map
         * holding {"toc"=1}, a call with "toc" stores 2 and returns "toc[2]".
         */
        private static String toUniqueName(String name,
                                           Map<String, Integer> map) {
            Integer count = map.get(name);
            if (count == null) {
                count = 1;
            } else {
                count = count.intValue() + 1;
            }
            map.put(name, count);

            if (count > 1) {
                name += "[" + count + "]";
            }

            return name;
        }
    }
}
