/*
 * Swing panel for picking an anchor as a link target. fillForm reads the LinkContext stored on a
 * document, builds the document's local AnchorSet and fills the type combo and the context combo;
 * the context combo lists the local set first, then the registered AnchorSets. updateAnchors then
 * filters the anchors for the selected type and context, sorts them and hands them to an
 * AutoCompletion that joins the text field with the list. OK, Enter, a single click or cancel all
 * lead to done, which writes the chosen type and context back into the LinkContext, clears the
 * form and notifies AnchorChooserListeners. The updating flags stop combo events raised while a
 * model is being replaced.
 */
package com.obdelio.xmleditapp.cmd.link;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.MultiLineLabel;
import com.obdelio.guiutil.TextIcon;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xml.doc.Document;

import java.awt.AWTKeyStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

/**
 * Component used to select an Anchor.
 *
 * @see AnchorChooserListener
 */

public class AnchorChooser
    extends JPanel
    implements ActionListener,
	       MouseListener,
	       Runnable
{
    /* Components. */

    protected JComboBox typeCombo;
    /**
     * Created in the constructor and never reassigned; doClearForm and fillForm only toggle their
     * enabled state.
     */
    protected JButton cancelButton;
    protected JButton okButton;
    protected JTextField entry;
    protected JList list;
    protected AutoCompletion autoCompletion;

    /**
     * viewContextButton and checkLinksButton stay null unless their bit was passed to the
     * protected constructor, so every use checks them for null.
     */
    protected JButton reloadContextButton;
    protected JButton viewContextButton;
    protected JButton checkLinksButton;
    protected JButton removeContextButton;
    protected JButton addContextButton;
    protected JComboBox contextCombo;

    /**
     * Holds AnchorChooserListener entries as class/listener pairs; fireAnchorSelected walks it in
     * pairs.
     */
    protected EventListenerList listenerList = new EventListenerList();

    /** Link context of current document. */
    protected LinkContext linkContext;

    /** URL of current document. */
    protected URL docURL;

    /** AnchorSet which corresponds to current document. */
    protected AnchorSet localAnchorSet;

    /**
     * Set only while updateTypeCombo or updateContextCombo replaces a model, so that selectType
     * and selectContext ignore the action events this raises.
     */
    protected boolean updatingTypeCombo;
    protected boolean updatingContextCombo;

    // ------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------

    public AnchorChooser()
    {
	// Defaults: 15 visible rows, 20 text columns, and neither optional context button.
	this(15, 20, 0);
    }

    public AnchorChooser(
        int visibleRowCount,
        int columns)
    {
	this(visibleRowCount, columns, 0);
    }

    /**
     * Bit flags for the contextButtons argument; pass VIEW_CONTEXT_BUTTON | CHECK_LINKS_BUTTON (3)
     * to get both.
     */
    protected static final int VIEW_CONTEXT_BUTTON = 1;
    protected static final int CHECK_LINKS_BUTTON = 2;

    /**
     * Lays out five rows in this panel: type pane, target label, buttons with the entry, the
     * anchor list, then the context label row and the context combo. Every control starts disabled
     * through doClearForm.
     */
    protected AnchorChooser(
        int visibleRowCount,
        int columns,
	int contextButtons)
    {
	super(new GridBagLayout());

	GridBagConstraints gridBagConstraints =
	    new GridBagConstraints();
	gridBagConstraints.anchor = GridBagConstraints.WEST;

	// ----------------------------------------------------------------
	// First row: type combobox
	// ----------------------------------------------------------------

	Container typeComp = createLinkTypePane(columns);
	// A pane that is a JToolBar is placed flush (insets 0); the JPanel built by createLinkTypePane
	// here gets a 2-pixel margin.
	int insets = (typeComp instanceof JToolBar) ? 0 : 2;

	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.gridwidth = 3;
	gridBagConstraints.insets.top    = insets;
	gridBagConstraints.insets.left   = insets;
	gridBagConstraints.insets.right  = insets;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	add(typeComp, gridBagConstraints);

	// ----------------------------------------------------------------
	// Second row: cancel button, ok button, entry text field and
	// label for both
	// ----------------------------------------------------------------

	String msg = Msg.msg("AC.target");
	JLabel label = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(label, msg);

	gridBagConstraints.gridy++;
	gridBagConstraints.fill = GridBagConstraints.NONE;
	gridBagConstraints.weightx = 0.0;
	gridBagConstraints.insets.top = 2;
	gridBagConstraints.insets.left = 2;
	gridBagConstraints.insets.right = 2;
	add(label, gridBagConstraints);

	ImageIcon icon = new ImageIcon(
	    AnchorChooser.class.getResource("cancel.png"));
	cancelButton = new JButton(icon);
	// The tooltip ends with the platform's name for the Escape key in brackets; the OK tooltip
	// below does the same with Enter.
	StringBuilder builder = new StringBuilder(
	    Msg.msg("AC.cancelToolTip"));
	builder.append(" [");
	builder.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
	builder.append(']');
	cancelButton.setToolTipText(builder.toString());
	DialogUtil.setIconic(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);
	gridBagConstraints.gridy++;
	gridBagConstraints.gridwidth = 1;
	gridBagConstraints.insets.right = 0;
	add(cancelButton, gridBagConstraints);

	icon = new ImageIcon(
	    AnchorChooser.class.getResource("ok.png"));
	okButton = new JButton(icon);
	builder.setLength(0);
	builder.append(Msg.msg("AC.okToolTip"));
	builder.append(" [");
	builder.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
	builder.append(']');
	okButton.setToolTipText(builder.toString());
	DialogUtil.setIconic(okButton);
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);
	gridBagConstraints.gridx++;
	add(okButton, gridBagConstraints);

	entry = new JTextField(columns);
	// Enter in the field sends the same "ok" command as the OK button, so both go through ok().
	entry.setActionCommand("ok");
	entry.addActionListener(this);
	gridBagConstraints.gridx++;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	gridBagConstraints.insets.right = 2;
	add(entry, gridBagConstraints);
	label.setLabelFor(entry);

	// ----------------------------------------------------------------
	// Third row: list of Anchors
	// ----------------------------------------------------------------

	list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.setVisibleRowCount(visibleRowCount);
	list.setCellRenderer(new AnchorRenderer());
	// The mouse listener lets a single click on a row choose that anchor directly (see
	// mouseClicked).
	list.addMouseListener(this);

	JScrollPane scrollPane = new JScrollPane(list);
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy++;
	gridBagConstraints.gridwidth = 3;
	gridBagConstraints.fill = GridBagConstraints.BOTH;
	gridBagConstraints.weighty = 1.0;
	add(scrollPane, gridBagConstraints);

	AWTUtil.setFocusable(scrollPane, false);

	// ----------------------------------------------------------------
	// AutoCompletion
	// ----------------------------------------------------------------

	autoCompletion = new AutoCompletion(entry);
	autoCompletion.setList(list);
	autoCompletion.setAppendOnAccept(true);
	AWTKeyStroke[] appendKeyStrokes = new AWTKeyStroke[] {
	    AWTKeyStroke.getAWTKeyStroke(
		KeyEvent.VK_SPACE, KeyEvent.CTRL_MASK),
	    AWTKeyStroke.getAWTKeyStroke(' ')
	};
	autoCompletion.setAppendKeyStrokes(appendKeyStrokes);

	// ----------------------------------------------------------------
	// Fourth row: Context label.
	// ----------------------------------------------------------------

	JPanel contextPane = new JPanel(new GridBagLayout());
	gridBagConstraints.gridy++;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 0.0;
	gridBagConstraints.weighty = 0.0;
	add(contextPane, gridBagConstraints);

	// ----------------------------------------------------------------
	// Fifth row: Context combobox + n buttons
	// ----------------------------------------------------------------

	contextCombo = new JComboBox();
	contextCombo.setEditable(false);
	Font font = getFont();
	Font smallFont = new Font(font.getFamily(),
				  Font.PLAIN, font.getSize());
	contextCombo.setFont(smallFont);
	contextCombo.setRenderer(new ContextRenderer());

	builder.setLength(0);
	// The prototype is columns + 3 'x' characters wide; the default 20 columns gives 23. This loop
	// uses up the columns parameter.
	for (columns += 3; columns > 0; columns--) {
	    builder.append('x');
	}
	contextCombo.setPrototypeDisplayValue(builder.toString());
	contextCombo.setMaximumRowCount(5);
	contextCombo.setActionCommand("selectContext");
	contextCombo.addActionListener(this);
	gridBagConstraints.gridy++;
	gridBagConstraints.insets.bottom = 2;
	add(contextCombo, gridBagConstraints);

	GridBagConstraints gridBagConstraints2 =
	    new GridBagConstraints();
	gridBagConstraints2.anchor = GridBagConstraints.WEST;

	msg = Msg.msg("AC.context");
	label = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(label, msg);
	gridBagConstraints2.gridx = 0;
	gridBagConstraints2.gridy = 0;
	contextPane.add(label, gridBagConstraints2);

	label.setLabelFor(contextCombo);

	icon = new ImageIcon(
	    AnchorChooser.class.getResource("reload.png"));
	reloadContextButton = new JButton(icon);
	DialogUtil.setIconic(reloadContextButton);
	reloadContextButton.setToolTipText(
	    Msg.msg("AC.reloadContextToolTip"));
	reloadContextButton.setActionCommand("reloadContext");
	reloadContextButton.addActionListener(this);
	gridBagConstraints2.gridx++;
	gridBagConstraints2.insets.left = 2;
	contextPane.add(reloadContextButton, gridBagConstraints2);

	// The optional buttons get only an icon and a tooltip here, with no action command and no
	// listener.
	if ((contextButtons & VIEW_CONTEXT_BUTTON) != 0) {
	    icon = new ImageIcon(
		AnchorChooser.class.getResource("view.png"));
	    viewContextButton = new JButton(icon);
	    DialogUtil.setIconic(viewContextButton);
	    viewContextButton.setToolTipText(
		Msg.msg("AC.viewContextToolTip"));
	    gridBagConstraints2.gridx++;
	    contextPane.add(viewContextButton, gridBagConstraints2);
	}

	if ((contextButtons & CHECK_LINKS_BUTTON) != 0) {
	    icon = new ImageIcon(
		AnchorChooser.class.getResource("checkLinks.png"));
	    checkLinksButton = new JButton(icon);
	    DialogUtil.setIconic(checkLinksButton);
	    checkLinksButton.setToolTipText(
		Msg.msg("AC.checkLinksToolTip"));
	    gridBagConstraints2.gridx++;
	    contextPane.add(checkLinksButton, gridBagConstraints2);
	}

	// The gap takes all the spare width, which pushes the remove and add buttons to the right edge
	// of the row.
	JPanel gap = new JPanel(null); // Fills the remaining space.
	gridBagConstraints2.gridx++;
	gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints2.weightx = 1.0;
	contextPane.add(gap, gridBagConstraints2);

	icon = new ImageIcon(
	    AnchorChooser.class.getResource("remove.png"));
	removeContextButton = new JButton(icon);
	DialogUtil.setIconic(removeContextButton);
	removeContextButton.setToolTipText(
	    Msg.msg("AC.removeContextToolTip"));
	removeContextButton.setActionCommand("removeContext");
	removeContextButton.addActionListener(this);
	gridBagConstraints2.gridx++;
	gridBagConstraints2.fill = GridBagConstraints.NONE;
	gridBagConstraints2.weightx = 0.0;
	contextPane.add(removeContextButton, gridBagConstraints2);

	icon = new ImageIcon(
	    AnchorChooser.class.getResource("add.png"));
	addContextButton = new JButton(icon);
	DialogUtil.setIconic(addContextButton);
	msg = Msg.msg("AC.addContextToolTip");
	addContextButton.setToolTipText(DialogUtil.multiLineToHTML(msg));
	addContextButton.setActionCommand("addContext");
	addContextButton.addActionListener(this);
	gridBagConstraints2.gridx++;
	contextPane.add(addContextButton, gridBagConstraints2);

	// The form starts empty and disabled. clearForm cannot do this because it returns at once
	// while linkContext is still null.
	doClearForm();
    }

    /**
     * Builds the "type" label and the type combo. The combo's prototype width is columns minus the
     * length of the raw message, never less than 8. For example, 20 columns and a 5-character
     * message give 15 'x's, while 10 columns give 5, which is raised to 8.
     */
    protected Container createLinkTypePane(int columns)
    {
	JPanel typePane = new JPanel(new GridBagLayout());
	GridBagConstraints gridBagConstraints =
	    new GridBagConstraints();
	gridBagConstraints.anchor = GridBagConstraints.WEST;
	gridBagConstraints.insets.bottom = 3;

	String msg = Msg.msg("AC.type");
	JLabel label = new JLabel(DialogUtil.buttonLabel(msg));
	DialogUtil.setDisplayedMnemonic(label, msg);
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 0;
	typePane.add(label, gridBagConstraints);

	typeCombo = new JComboBox();
	typeCombo.setEditable(false);

	StringBuilder builder = new StringBuilder();
	columns -= msg.length();
	if (columns < 8) {
	    columns = 8;
	}
	for (; columns > 0; columns--) {
	    builder.append('x');
	}
	typeCombo.setPrototypeDisplayValue(builder.toString());
	typeCombo.setActionCommand("selectType");
	typeCombo.addActionListener(this);
	gridBagConstraints.gridx += 1;
	gridBagConstraints.insets.left = 2;
	gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints.weightx = 1.0;
	typePane.add(typeCombo, gridBagConstraints);
	label.setLabelFor(typeCombo);

	return typePane;
    }

    /**
     * Draws each Anchor by its label, with its description (if any) shown as a smaller text icon
     * to the right of the label, since the text sits LEFT of the icon. Unselected rows alternate
     * background colours.
     */
    final protected class AnchorRenderer
	extends DefaultListCellRenderer
    {
	private Color evenBg, oddBg, selBg;
	private TextIcon icon, selIcon;

	public AnchorRenderer()
	{
	    setHorizontalTextPosition(LEFT);
	    setIconTextGap(10);
	}

	public Component getListCellRendererComponent(
	    JList list,
	    Object obj,
	    int index,
	    boolean isSelected,
	    boolean cellHasFocus)
	{
	    Anchor anchor = (Anchor) obj;

	    super.getListCellRendererComponent(
		list, anchor.getLabel(), index, isSelected, cellHasFocus);

	    Icon icon;
	    Color bg;

	    // The colours, font and icons are taken from the list on the first call and cached, so
	    // later changes to the list's colours are not picked up.
	    if (evenBg == null) {
		bg = list.getBackground();
		evenBg = bg;
		// Odd rows cap the blue channel at 224; on a white list, even rows stay (255,255,255) and
		// odd rows become (255,255,224).
		oddBg = new Color(bg.getRed(), bg.getGreen(),
				  Math.min(224, bg.getBlue()));
		this.selBg = list.getSelectionBackground();

		Font f = getFont();
		// Descriptions use the list font two points smaller, with a minimum of 8; 12 becomes 10
		// and 9 becomes 8.
		f = new Font(f.getFamily(), Font.PLAIN,
			     Math.max(8, f.getSize() - 2));
		this.icon = new TextIcon(
		    " ", f, list.getForeground(), null, list);
		this.selIcon = new TextIcon(
		    " ", f, list.getSelectionForeground(), null, list);
	    }

	    String desc = anchor.getDescription();

	    if (desc == null) {
		icon = null;
	    } else {
		// One icon per selection state is reused for every row, with its text reset on each call
		// before it is returned for painting.
		TextIcon ti = isSelected ? selIcon : this.icon;
		ti.setText(desc, list);
		icon = ti;
	    }

	    setIcon(icon);

	    if (isSelected) {
		bg = selBg;
	    } else {
		// Row parity picks the stripe: index 0 is even, index 1 is odd.
		bg = (index % 2 == 0) ? evenBg : oddBg;
	    }

	    setBackground(bg);

	    return this;
	}
    }

    /**
     * Renders the entries of the context combo. The local set shows a fixed localized name, other
     * AnchorSets show their URL, and sets with a load error are drawn in an error colour.
     */
    final protected class ContextRenderer
	extends MultiLineLabel
	implements ListCellRenderer
    {
	/**
	 * Cached width of an 'x' in the list font: 0 means not yet measured, -1 means the measurement
	 * failed.
	 */
	private int ex;
	private Color fg, errorFg, bg, selFg, selErrorFg, selBg;

	public ContextRenderer()
	{
	    super("", 1, 0);
	}

	public Component getListCellRendererComponent(
	    JList list,
	    Object obj,
	    int index,
	    boolean isSelected,
	    boolean cellHasFocus)
	{
	    boolean error = false;
	    boolean builtin = false;
	    String value;	  

	    if (obj != null && obj instanceof AnchorSet) {
		AnchorSet set = (AnchorSet) obj;

		error = (set.getLoadError() != null);
		builtin = (set == localAnchorSet);

		if (builtin) {
		    value = Msg.msg("AC.localContext");
		} else {
		    URL url = set.location;

		    // index >= 0 means a popup row. Its URL is shortened to fit the list width: (width -
		    // 20) / ex columns, at least 20. A 300-pixel list with 7-pixel characters gives 40
		    // columns. If no width could be measured, 128 columns are used. The closed display
		    // (index -1) shows the full label.
		    if (index >= 0) {
			if (ex == 0) {
			    ex = list.getFontMetrics(list.getFont()).
				charWidth('x');
			    if (ex <= 0) {
				ex = -1;
			    }
			}

			if (ex > 0) {
			    int maxColumns = (list.getWidth() - 20) / ex;
			    if (maxColumns < 20) {
				maxColumns = 20;
			    }
			    value = URLUtil.toShortLabel(url, maxColumns);
			} else {
			    value = URLUtil.toShortLabel(url, 128);
			}
		    } else {
			value = URLUtil.toLabel(url);
		    }
		}
	    } else {
		value = (obj == null) ? "" : obj.toString();
	    }

	    setText(value);

	    // The closed display uses alignment 1 for the local set and 2 for the others, while popup
	    // rows always use 1. On macOS the closed display is made non-opaque.
	    if (index < 0) {
		setAlignment(builtin ? 1 : 2);

		if (SystemUtil.IS_MAC_OS) {
		    setOpaque(false);
		}
	    } else {
		setAlignment(1);

		if (SystemUtil.IS_MAC_OS) {
		    setOpaque(true);
		}
	    }

	    if (fg == null) {
		fg = list.getForeground();
		bg = list.getBackground();
		selFg = list.getSelectionForeground();
		selBg = list.getSelectionBackground();

		// Both error colours are derived from the unselected background, so the same red is used
		// whether or not the row is selected.
		selErrorFg = errorColor(bg);
		errorFg = selErrorFg;
	    }

	    if (isSelected) {
		setForeground(error ? selErrorFg : selFg);
		setBackground(selBg);
	    } else {
		setForeground(error ? errorFg : fg);
		setBackground(bg);
	    }

	    return this;
	}
    }

    /**
     * Darkens the colour twice, then raises the red channel to at least 0xC0. White becomes
     * (178,178,178), then (124,124,124), then (192,124,124).
     */
    static protected final Color errorColor(Color color)
    {
	color = color.darker().darker();
	return new Color(
	    Math.max(0xC0, color.getRed()),
	    color.getGreen(),
	    color.getBlue());
    }

    // ------------------------------------------------------------------------
    // AnchorChooserListener
    // ------------------------------------------------------------------------

    /** Adds a listener which will be informed when an Anchor
     * has been selected.
     */
    public void addAnchorChooserListener(
	AnchorChooserListener listener)
    {
	listenerList.add(AnchorChooserListener.class, listener);
    }

    /** Removes a listener.
     */
    public void removeAnchorChooserListener(
	AnchorChooserListener listener)
    {
	listenerList.remove(AnchorChooserListener.class, listener);
    }

    // ------------------------------------------------------------------------
    // Access points
    // ------------------------------------------------------------------------

    public JButton getOKButton()
    {
	return okButton;
    }

    public JTextField getTextField()
    {
	return entry;
    }

    // ------------------------------------------------------------------------
    // ActionListener
    // ------------------------------------------------------------------------

    public void actionPerformed(ActionEvent evt)
    {
        // Sends each action command to its handler; commands not listed here, such as those from
        // buttons without a command, are ignored.
        String command = evt.getActionCommand();

        if ("ok".equals(command)) {
            ok();
        } else if ("cancel".equals(command)) {
            cancel();
        } else if ("selectType".equals(command)) {
            selectType();
        } else if ("reloadContext".equals(command)) {
            reloadContext();
        } else if ("removeContext".equals(command)) {
            removeContext();
        } else if ("addContext".equals(command)) {
            addContext();
        } else if ("selectContext".equals(command)) {
            selectContext();
        } 
    }

    // ------------------------------------------------------------------------

    /** Method defined for the interface MouseListener */

    public void mouseClicked(MouseEvent evt)
    {
	// A single click on a row chooses that anchor immediately. Clicks outside every row's bounds
	// are ignored.
	if (evt.getClickCount() == 1) {
	    // locationToIndex returns the nearest row even for a point below the last row, hence the
	    // bounds check. Unlike ok(), this path does not compare the anchor with the text in the
	    // entry.
	    int row = list.locationToIndex(evt.getPoint());

	    if (row >= 0
		&& list.getCellBounds(row, row).contains(evt.getPoint())) {
		ListModel listModel = list.getModel();
		Anchor anchor = (Anchor) listModel.getElementAt(row);
		done(anchor);
	    }
	}
    }

    public void mousePressed(MouseEvent evt)
    {
    }

    public void mouseReleased(MouseEvent evt)
    {
    }

    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
    }

    // ------------------------------------------------------------------------

    protected void selectType()
    {
	if (updatingTypeCombo) {
	    // Because type combobox model can be changed
	    // (see: updateTypeCombo).
	    return;
	}

	// The chosen type is written back to the document's LinkContext right away, then the anchor
	// list is filtered again for that type.
	linkContext.linkType = getSelectedType();
	updateAnchors();
    }

    protected void reloadContext()
    {
        // The local set cannot be reloaded. For any other set, ungetAnchors is called and
        // updateAnchors then asks the set for its anchors again through filterAnchors.
        AnchorSet set = getSelectedContext();

	if (set == localAnchorSet) {
	    return;
	}

        set.ungetAnchors();
	// Refresh the display of the selected item.
	contextCombo.repaint();

	// Reset.
	updateAnchors();
    }

    protected void removeContext()
    {
        AnchorSet set = getSelectedContext();

	if (set == localAnchorSet) {
	    return;
	}

	// Removes the set from the shared AnchorSets registry. Clearing anchorSetURL makes
	// updateContextCombo select the local entry at index 0.
	AnchorSets.remove(set);
	
	// Reset.
	// linkContext.linkType remains unchanged.
	linkContext.anchorSetURL = null;
	updateContextCombo();
	updateContextButtons();
	updateAnchors();
    }

    protected void addContext()
    {
        // The location of the current context is given to the file chooser as its starting point.
        URL linkSchemeURL = getSelectedContext().location;
	// An URL, or null if the user failed to provide one.
	URL chosenURL = ChooseURL.chooseOpenFileURL(
	    this, linkSchemeURL, null);

	if (chosenURL == null) {
	    return;
	}

	// Choosing the document's own URL maps to the local context (anchorSetURL null) instead of
	// registering a second set for it.
	if (chosenURL.equals(docURL)) {
	    // The current document is represented by the local context.
	    chosenURL = null;
	} else {
	    AnchorSets.put(new AnchorSet(chosenURL, 
					 linkContext.linkScheme));
	}

	// updateContextCombo selects the entry whose location equals this URL, so a newly added set
	// becomes the current context.
	linkContext.anchorSetURL = chosenURL;
	// linkContext.linkType remains unchanged.
	updateContextCombo();
	updateContextButtons();
	updateAnchors();
    }

    protected void selectContext()
    {
	if (updatingContextCombo) {
	    // Because context combobox model can be changed
	    // (see: updateContextCombo).
	    return;
	}

        // The local context is recorded as a null anchorSetURL and any other set by its location,
        // matching what updateContextCombo looks for.
        AnchorSet set = getSelectedContext();

	if (set == localAnchorSet) {
	    linkContext.anchorSetURL = null;
	} else {
	    linkContext.anchorSetURL = set.location;
	}

	// linkContext.linkType remains unchanged.
	updateContextButtons();
	updateAnchors();
    }

    // ------------------------------------------------------------------------

    protected void ok()
    {
	// Choices are null whenever updateAnchors found no anchors, so OK is rejected when the list is
	// empty.
	AutoCompletion.ChoicesBase choices = (AutoCompletion.ChoicesBase)
	    autoCompletion.getChoices();
	if (choices == null) {
	    DialogUtil.badField(entry);
	    return;
	}

	// This local variable hides the entry field, which is why the text field is reached as
	// this.entry below.
	String entry = autoCompletion.acceptEntry().trim();
	if (entry.length() == 0) {
	    DialogUtil.badField(this.entry);
	    return;
	}

	// The selected list row is used only if its label equals the trimmed text exactly. Otherwise
	// the first choice with that label wins; for example, with "intro" selected and "intro2"
	// typed, the scan finds "intro2".
	Anchor anchor = (Anchor) list.getSelectedValue();
	if (anchor != null && !anchor.getLabel().equals(entry)) {
	    anchor = null;
	}

	if (anchor == null) {
	    // Scan all the choices.
	    Anchor[] anchors = (Anchor[]) choices.getAll();
	    for (int i = 0; i < anchors.length; ++i) {
		Anchor a = anchors[i];
		if (a.getLabel().equals(entry)) {
		    anchor = a;
		    break;
		}
	    }
	}

	if (anchor == null) {
	    DialogUtil.badField(this.entry);
	    return;
	}

	done(anchor);
    }

    protected void cancel()
    {
        done(null);
    }

    /**
     * The type and context are written back before clearForm, because clearForm sets linkContext
     * to null. Listeners are notified last, so they see the form already cleared. On cancel the
     * event carries a null AnchorChoice.
     */
    protected void done(Anchor anchor)
    {
	AnchorChoice anchorChoice = null;
	if (anchor != null) {
	    anchorChoice = new AnchorChoice(anchor, getSelectedType());
	}

	linkContext.linkType = getSelectedType();

        AnchorSet set = getSelectedContext();
	if (set == localAnchorSet) {
	    linkContext.anchorSetURL = null;
	} else {
	    linkContext.anchorSetURL = set.location;
	}

        clearForm();
        fireAnchorSelected(new AnchorChooserEvent(this, anchorChoice));
    }

    // ------------------------------------------------------------------------

    protected LinkType getSelectedType()
    {
          return (LinkType) typeCombo.getSelectedItem();
    }

    /**
     * getSelectedItem returns an AnchorSet; index 0 holds localAnchorSet once the form is filled,
     * and the comparisons with localAnchorSet rely on that.
     */
    protected AnchorSet getSelectedContext()
    {
          /* The local AnchorSet is always in first position. */
        return (AnchorSet) contextCombo.getSelectedItem();
    }

    /**
     * The listener array holds class/listener pairs, so it is walked from the last pair down in
     * steps of two, and only AnchorChooserListener entries are called.
     */
    protected void fireAnchorSelected(AnchorChooserEvent evt)
    {
        // Guaranteed to return a non-null array.
        Object[] listeners = listenerList.getListenerList();

        // Process the listeners last to first, notifying
        // those that are interested in this event.
	for (int i = listeners.length - 2; i >= 0; i -= 2) {
	    if (listeners[i] == AnchorChooserListener.class) {
		((AnchorChooserListener) listeners[i+1]).
		    anchorSelected(evt);
	    }
	}
    }

    // ------------------------------------------------------------------------

    /** Fills the form with a list of compatible Anchors.
     */
    public void fillForm(
        Document doc,
        boolean linkTypeFixed)
    {
	// The old form is cleared first. A null document or a document without a LinkContext property
	// leaves the form empty and disabled.
	clearForm();

	if (doc == null) {
	    return;
	}

	linkContext = (LinkContext)
	    doc.getProperty(LinkContext.LINK_CONTEXT_PROPERTY);
	if (linkContext == null) {
	    return;
	}
	
	docURL = doc.getSourceURL();

	// Building the local set is bracketed by begin/endLengthyOperation, and the end call runs in
	// finally even if the build throws.
	LinkSchemeUtil.beginLengthyOperation(linkContext.linkScheme);
	try {
	    localAnchorSet = linkContext.getLocalAnchorSet(doc);
	} finally {
	    LinkSchemeUtil.endLengthyOperation(linkContext.linkScheme);
	}

	updateTypeCombo(linkTypeFixed);

	contextCombo.setEnabled(true);
	updateContextCombo();
	if (viewContextButton != null) {
	    viewContextButton.setEnabled(true);
	}
	if (checkLinksButton != null) {
	    checkLinksButton.setEnabled(true);
	}
	addContextButton.setEnabled(true);
	// The reload and remove buttons depend on the selected context, so they are set by
	// updateContextButtons rather than enabled here.
	updateContextButtons();

	cancelButton.setEnabled(true);
	okButton.setEnabled(true);
	entry.setEnabled(true);
	entry.setEditable(true);
	list.setEnabled(true);

	updateAnchors();
     }

    /**
     * Replaces the type model with the scheme's link types and selects the current type, found by
     * identity; with duplicates the last match wins. If the type is not found, the first type is
     * used and the combo is enabled even if linkTypeFixed was true. A fixed type leaves the combo
     * disabled, as doClearForm set it.
     */
    protected void updateTypeCombo(boolean linkTypeFixed)
    {
	LinkType[] types = linkContext.linkScheme.getLinkTypes();
	int nTypes = types.length;
	int index = -1;
	for (int i = 0; i < nTypes; ++i) {
	    if (types[i] == linkContext.linkType) {
		index = i;
	    }
	}

	// setModel and setSelectedIndex fire action events; the flag makes selectType ignore them
	// while the model is only half set.
	updatingTypeCombo = true;

	typeCombo.setModel(new DefaultComboBoxModel(types));
	
	if (index < 0) {
	    linkContext.linkType = types[0];
	    index = 0;
	    linkTypeFixed = false;
	}
	typeCombo.setSelectedIndex(index);

	if (!linkTypeFixed) {
	    typeCombo.setEnabled(true);
	}

	updatingTypeCombo = false;
    }

    /**
     * Builds the context model: the local set, then each registered set except one located at
     * docURL. The entry whose location equals anchorSetURL is selected. For registry [A at docURL,
     * B, C] with anchorSetURL = C, the array of 4 is trimmed to [local, B, C] and index 2 is
     * selected. If nothing matches, anchorSetURL is reset to null and the local entry is chosen.
     */
    protected void updateContextCombo()
    {
	// ----------------------------------------
	// Construct the combobox model
	// ----------------------------------------

	AnchorSet[] anchorSets = AnchorSets.getAll();
	int nSets = anchorSets.length;
	AnchorSet[] sets = new AnchorSet[1 + nSets];

	int nContext = 0;
	sets[nContext++] = localAnchorSet;

	int index = -1;
	for (int i = 0; i < nSets; ++i) {
	    AnchorSet set = anchorSets[i];
	    if (set.location.equals(docURL)) { // Already the local context.
		continue;
	    }

	    sets[nContext] = set;
	    if (set.location.equals(linkContext.anchorSetURL)) {
		index = nContext;
	    }
	    ++nContext;
        }

	if (nContext != sets.length) {
	    sets = ArrayUtil.trimToSize(sets, nContext);
	}

	// Now, we are ready to replace the combobox model.

	updatingContextCombo = true;

	contextCombo.setModel(new DefaultComboBoxModel(sets));
	
	if (index < 0) {
	    linkContext.anchorSetURL = null;
	    index = 0; // Local
	}
	contextCombo.setSelectedIndex(index);

	updatingContextCombo = false;
    }

    protected void updateContextButtons()
    {
	// Index 0 is the local set, which cannot be reloaded or removed.
	if (contextCombo.getSelectedIndex() == 0) {
	    reloadContextButton.setEnabled(false);
	    removeContextButton.setEnabled(false);
	} else {
	    reloadContextButton.setEnabled(true);
	    removeContextButton.setEnabled(true);
	}
    }

    /**
     * Gets the eligible anchors, sorts them and installs them as completion choices; minimal or
     * simple choices are picked by the global AutoCompletion preference. A single anchor is put in
     * the field and selected, so Enter accepts it or typing replaces it. Several anchors leave the
     * field empty. No anchors set the choices to null.
     */
    protected void updateAnchors()
    {
	Anchor[] anchors = filterAnchors(getSelectedType());

	if (anchors.length > 0) {
	    if (anchors.length > 1) {
		Arrays.sort(anchors, AnchorComparator.INSTANCE);
	    }

	    AutoCompletion.ChoicesBase choices;
	    if (AutoCompletion.getPreferMinimalChoices()) {
		choices = new AutoCompletion.MinimalChoices(anchors);
	    } else {
		choices = new AutoCompletion.SimpleChoices(anchors);
	    }

	    autoCompletion.setChoices(choices);

	    if (anchors.length == 1) {
		autoCompletion.setEntry(anchors[0].getLabel());
		entry.selectAll();
	    } else {
		entry.setText("");
	    } 

	    autoCompletion.suggest();
	} else {
	    autoCompletion.setChoices(null);
	    entry.setText("");
	}

	// Give the focus back to the text field (see run).
	SwingUtilities.invokeLater(this);
    }

    /**
     * Returns eligible Anchors.
     *
     * @param linkType selected LinkType.
     *
     * @return the eligible Anchors.
     */

    protected Anchor[] filterAnchors(
	LinkType linkType)
    {
	// For the local context, the local anchors are returned. For another context that references
	// the document, the set is combined with the local set and queried. Otherwise only the local
	// anchors are returned. An alert is shown only when getState() differs before and after the
	// query: an error if a load error is reported, or a warning that the set is unrelated to the
	// document.
	LinkSchemeUtil.beginLengthyOperation(linkContext.linkScheme);

	Anchor[] anchors;

        try {
            AnchorSet set = getSelectedContext();

	    if (set == localAnchorSet) {
		anchors = localAnchorSet.getAnchors(linkType, docURL);
	    } else {
		int oldState = set.getState();
		boolean referencesDocURL = false;

		if (set.referencesURL(docURL)) {
		    /* The context references the current document,
		     * so combine context with localAnchorSet.
		     */
		    set = set.combineWith(localAnchorSet);
		    anchors = set.getAnchors(linkType, docURL);
		    referencesDocURL = true;
		} else {
		    // Don't combine.
		    anchors = localAnchorSet.getAnchors(linkType, docURL);
		}

		int newState = set.getState();
		String error = null;

		if (newState != oldState) {
		    error = set.getLoadError();
		    if (error != null) {
			Alert.showError(
			    this,
			    Msg.msg("AC.cannotLoadAnchorSet",
				    URLUtil.toLabel(set.location),
				    error));
		    } else if (!referencesDocURL) {
			Alert.showWarning(
			    this,
			    Msg.msg("AC.unrelatedAnchorSet",
				    URLUtil.toLabel(set.location),
				    URLUtil.toLabel(docURL)));
		    }
		}
	    }
	} finally {
	    LinkSchemeUtil.endLengthyOperation(linkContext.linkScheme);
	}
	
	return anchors;
    }

    // ------------------------------------------------------------------------

    /** Method defined for the interface Runnable. 
     */
    public void run()
    { 
	// Runs through invokeLater from updateAnchors, so the focus request comes after the events
	// already queued.
	entry.requestFocus();
    }

    // ------------------------------------------------------------------------

    /** Clears the form.
     */
    public void clearForm()
    {
	// Does nothing while no document is loaded. Otherwise it disables the controls and drops the
	// document state that fillForm set.
	if (linkContext == null) {
	    return;
	}

	doClearForm();

	linkContext = null;
	docURL = null;
	localAnchorSet = null;
    }

    /**
     * Empties both combo models and disables every control; this is the state between clearForm
     * and the next fillForm.
     */
    protected void doClearForm()
    {
	typeCombo.setModel(new DefaultComboBoxModel());
	typeCombo.setEnabled(false);
	cancelButton.setEnabled(false);
	okButton.setEnabled(false);
	autoCompletion.setChoices(null);
	list.setEnabled(false);
	
	entry.setText("");
	entry.setEditable(false);
	entry.setEnabled(false);
	
	reloadContextButton.setEnabled(false);
	if (viewContextButton != null) {
	    viewContextButton.setEnabled(false);
	}
	if (checkLinksButton != null) {
	    checkLinksButton.setEnabled(false);
	}
	removeContextButton.setEnabled(false);
	addContextButton.setEnabled(false);
	contextCombo.setModel(new DefaultComboBoxModel());
	contextCombo.setEnabled(false);
    }
}
