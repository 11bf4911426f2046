package com.obdelio.xmledit.cmd.include;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AutoCompletion;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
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
import java.awt.FontMetrics;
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
import javax.swing.ImageIcon;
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
 * Interactive inclusion chooser.
 *
 * <p>Lists the {@link Includable Includable} items of the document selected
 * in <code>docCombo</code> and lets the user pick one of them. The choice
 * is reported to the registered {@link InclusionChooserListener
 * InclusionChooserListener}s.
 *
 * <h3><a name='DocumentItemFlags'></a><code>DocumentItem</code> Flags</h3>
 *
 * <dl>
 *   <dt><b><code>ABSOLUTE_REFERENCE</code></b> (<code>0x01</code>)
 *   <dd>The inclusion should reference this <code>DocumentItem</code>
 *       using an absolute URL.
 *
 *   <dt><b><code>NOT_LOADABLE</code></b> (<code>0x02</code>)
 *   <dd>The <code>DocumentItem</code> could not be loaded from its
 *       <code>URL</code>.
 *
 *   <dt><b><code>USELESS</code></b> (<code>0x04</code>)
 *   <dd>The <code>DocumentItem</code> doesn't contain any
 *       <code>Includable</code> item.
 * </dl>
 *
 * @see com.obdelio.xml.load.SimpleInclusionScheme
 */
public class InclusionChooser extends JPanel
    implements ActionListener, MouseListener, Runnable
{    
    /**
     * Maximum number of items which may be added to <code>docCombo</code>.
     */
    public static final int MAX_DOCUMENT_ITEMS = 5;

    /**
     * Flag.
     * See {@link InclusionChooser InclusionChooser - Flags}.
     */
    public static final byte ABSOLUTE_REFERENCE_MASK = 0x01;
    
    /**
     * Flag.
     * See {@link InclusionChooser InclusionChooser - Flags}.
     */
    public static final byte NOT_LOADABLE_MASK = 0x02;

    /**
     * Flag.
     * See {@link InclusionChooser InclusionChooser - Flags}.
     */
    public static final byte USELESS_MASK = 0x04;

    // ------------------------------------------------------------------------

    /**
     * Used by <code>InclusionChooser</code> to find a
     * <code>Document</code> given its <code>URL</code>.
     *
     * @see CachingDocumentSet
     */
    public static interface DocumentSet {
	/**
	 * Returns the document having the specified URL, possibly
	 * loading it. Returns <code>null</code> on error.
	 *
	 * @param url the URL of the desired <code>Document</code>
	 */
	public Document getDocument(URL url);

	/**
	 * Called by <code>InclusionChooser</code> when the document
	 * having the specified URL is removed from its
	 * <code>docCombo</code>. An implementation may ignore this
	 * request.
	 *
	 * @param url the URL of the <code>Document</code>
	 * to remove from this <code>DocumentSet</code>
	 */
	public void removeDocument(URL url);
    }

    /**
     * The default implementation of <code>DocumentSet</code>.
     * Loads and caches the requested document using the
     * <code>DocumentCache</code>. <code>removeDocument</code> does
     * nothing.
     */
    public static class CachingDocumentSet
	implements DocumentSet, DocumentCache.Listener
    {
	protected Component dialogParent;
	
	public CachingDocumentSet(Component dialogParent) {
	    this.dialogParent = dialogParent;
	}
	
	public Document getDocument(URL url) {
	    DocumentCache cache = DocumentCache.getCache();
	    // The listener is registered only for the duration of this call, so status and error
	    // messages appear only for loads requested through this set.
	    cache.addListener(this);

	    Document doc = null;

	    try {
		// Any exception is swallowed and the method returns null. The caller treats null as "not
		// loadable" and flags the item.
		doc = cache.get(url, 256);
	    } catch (Exception e) {
	    } finally {
		cache.removeListener(this);
	    }

	    return doc;
	}
	
	public void removeDocument(URL url) {
	}
	
	/**
	 * Implementation of {@link DocumentCache.Listener
	 * DocumentCache.Listener}.
	 */
	public void documentCacheEvent(DocumentCache.Event event) {
	    switch (event.getType()) {
	    case LOADING_DOCUMENT:
		ShowStatus.showStatus(Msg.msg("IC.loadingDocument",
		    URLUtil.toShortDisplayForm(event.getURL(), 40)));
		break;
	    case LOADED_DOCUMENT:
		// A null document means an I/O failure. Otherwise the document loaded, and any parse
		// errors or warnings are shown instead.
		if (event.getDocument() == null) {
		    // IO -> Display message
		    Alert.showError(dialogParent, Msg.msg(
			"LD.cannotLoadDoc",
			URLUtil.toLabel(event.getURL()),
			event.getIOError()
		    ));
		} else {
		    // Parse -> Display errors and warnings
		    LoadDocument.showErrors(
			dialogParent,
			event.getURL(),
			event.getLoadErrors(),
			event.getLoadWarnings()
		    );
		}
		break;
	    default:
		break;
	    }
	}
    }

    /**
     * A filter allowing to alter the result of a scheme's
     * {@link SimpleInclusionScheme#listIncludables SimpleInclusionScheme.listIncludables()}
     * method.
     *
     * @see InclusionChooser#setIncludableFilter
     */
    public static interface IncludableFilter {
	/**
	 * Filters an array of <code>Includables</code> returned by the
	 * <code>listIncludables</code> method of an inclusion scheme.
	 *
	 * @param choices the <code>Includable</code> array to be filtered
	 * @return the filtered array; <code>null</code> to drop all choices
	 */
	public Includable[] filterIncludables(Includable[] choices);
    }

    public static final class NoIncludableFilter implements IncludableFilter {
	public Includable[] filterIncludables(Includable[] choices) {
	    return choices;
	}
    }
    
    // ------------------------------------------------------------------------

    /**
     * Item of <code>InclusionChooser</code>'s <code>docCombo</code>.
     *
     * <p>Associates an <code>URL</code> with the following
     * <a href='#DocumentItemFlags'>flags</a>:
     * {@link #isAbsoluteReference absoluteReference},
     * {@link #isNotLoadable notLoadable} and
     * {@link #isUseless useless}.
     *
     * <p>A <code>DocumentItem</code> is equal to another whenever their
     * <code>URL</code>s are equal.
     */
    public static final class DocumentItem {
	/**
	 * The URL of the document.
	 */
	public final URL url;

	/**
	 * Flags.
	 * See <a href='#DocumentItemFlags'><code>DocumentItem</code> Flags</a>.
	 */
	private byte flags;
	
	public DocumentItem(URL url, int flags) {
	    this.url = url;
	    // Only the low 8 bits are kept. The defined masks use bits 0x01 to 0x04.
	    this.flags = (byte) flags;
	}

	/**
	 * Returns the flags of this item.
	 *
	 * @see #setAbsoluteReference
	 * @see #isAbsoluteReference
	 * @see #setNotLoadable
	 * @see #isNotLoadable
	 * @see #setUseless
	 * @see #isUseless
	 */
	public int getFlags() {
	    return (int) flags;
	}
	
	/**
	 * Set to <code>true</code> to reference this document using an
	 * <i>absolute</i> URL.
	 *
	 * @param is <code>true</code> to flag this item as an absolute
	 * URI reference
	 */
	public void setAbsoluteReference(boolean is) {
	    if (is) {
		flags |= ABSOLUTE_REFERENCE_MASK;
	    } else {
		flags &= ~ABSOLUTE_REFERENCE_MASK;
	    }
	}

	/**
	 * Returns <code>true</code> if this document is to be referenced
	 * using an absolute URL.
	 */
	public boolean isAbsoluteReference() {
	    return ((flags & ABSOLUTE_REFERENCE_MASK) != 0);
	}

	/**
	 * Set to <code>true</code> to indicate that the document to which
	 * this <code>DocumentItem</code> <code>URL</code> points cannot be
	 * loaded.
	 *
	 * @param notLoadable <code>true</code> when the document to which
	 * the URL of this <code>DocumentItem</code> points is not loadable
	 */
	public void setNotLoadable(boolean notLoadable) {
	    if (notLoadable) {
		flags |= NOT_LOADABLE_MASK;
	    } else {
		flags &= ~NOT_LOADABLE_MASK;
	    }
	}

	/**
	 * Returns <code>true</code> if the document to which this
	 * <code>DocumentItem</code> <code>URL</code> points is <i>not</i>
	 * loadable.
	 */
	public boolean isNotLoadable() {
	    return ((flags & NOT_LOADABLE_MASK) != 0);
	}

	/**
	 * Set to <code>true</code> to indicate that the document to which
	 * this <code>DocumentItem</code> <code>URL</code> points doesn't
	 * contain any {@link Includable Includable} item.
	 *
	 * @param useless <code>true</code> to mark the document to which
	 * this <code>DocumentItem</code> <code>URL</code> points as useless
	 */
	public void setUseless(boolean useless) {
	    if (useless) {
		flags |= USELESS_MASK;
	    } else {
		flags &= ~USELESS_MASK;
	    }
	}

	/**
	 * Returns <code>true</code> if the document to which this
	 * <code>DocumentItem</code> <code>URL</code> points doesn't
	 * contain any {@link Includable Includable} item.
	 */
	public boolean isUseless() {
	    return ((flags & USELESS_MASK) != 0);
	}
	
	/**
	 * Returns the external form of this <code>DocumentItem</code>'s
	 * <code>URL</code>.
	 */
	public String toString() {
	    return url.toExternalForm();
	}
	
	/**
	 * Two <code>DocumentItem</code>s are equal if their
	 * <code>URL</code>s are equal.
	 */
	public boolean equals(Object obj) {
	    // hashCode is not overridden, so DocumentItem should not be used as a hash key. The combo
	    // model only relies on equals.
	    if (obj == null || !(obj instanceof DocumentItem)) {
		return false;
	    } else {
		return url.equals(((DocumentItem) obj).url);
	    }
	}
    }

    // ------------------------------------------------------------------------

    /**
     * Renders an element of the completion list.
     */
    private static final class InclusionChoiceRenderer extends ZebraRenderer
    {
	private Font normalFont;
	private TextIcon icon, selIcon;

	public InclusionChoiceRenderer() {
	    setHorizontalTextPosition(JLabel.LEFT);
	    setIconTextGap(10);
	}

        public Component getListCellRendererComponent(
	    JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
        {
	    Includable includable = ((InclusionChoice) value).includable;

	    super.getListCellRendererComponent(list,
		includable.id, index, isSelected, cellHasFocus);
	    
	    // Fonts and icons are built once from the first list's font and colors. The blue component
	    // is raised to at least 192 so the label shown beside the id is tinted blue.
	    if (icon == null) {
		Font font = list.getFont();
		String family = font.getFamily();
		int size = font.getSize();

		normalFont = new Font(family, Font.PLAIN, size);

		Font iconFont = new Font(family, Font.PLAIN,
		    Math.max(8, size - 2));

		Color color = list.getForeground();
		Color iconColor = new Color(
		    color.getRed(),
		    color.getGreen(),
		    Math.max(192, color.getBlue()));

                icon = new TextIcon(" ", iconFont, iconColor, null, list);

		color = list.getSelectionForeground();
		iconColor = new Color(
		    color.getRed(),
		    color.getGreen(),
		    Math.max(192, color.getBlue()));

                selIcon = new TextIcon(" ", iconFont, iconColor, null, list);
	    }

            setFont(normalFont);
	    
	    // Includables without a label get no icon at all, rather than an empty one.
	    TextIcon ico = null;
	    String label = includable.label;
	    if (label != null) {
		ico = isSelected ? selIcon : icon;
		// The same two TextIcon instances are shared across all rows, and their text is reset on
		// each call. This is safe only because a renderer paints one cell at a time.
		ico.setText(label, list);
	    }

	    setIcon(ico);
	    return this;
        }
    }

    // ------------------------------------------------------------------------

    private static final class DocumentItemRenderer extends MultiLineLabel
	implements ListCellRenderer
    {	
	private int ex;
	private Color fg, bg, selFg, selBg;
	
	public DocumentItemRenderer() {
	    super("", 1, 0);
	}
	
	public Component getListCellRendererComponent(
	    JList list, Object value, int index,
	    boolean isSelected, boolean cellHasFocus)
	{
	    String s;
	    
	    if (value != null && value instanceof DocumentItem) {
		URL url = ((DocumentItem) value).url;
		s = URLUtil.toLabel(url);
		
		// A negative index means the combo's own display area, which is left untruncated. Only
		// popup rows are shortened to the list width.
		if (index >= 0) {
		    if (ex == 0) {
			FontMetrics fm = list.getFontMetrics(list.getFont());
			ex = fm.charWidth('x');

			if (ex <= 0) {
			    // A zero width is turned into -1 so the metrics are not queried on every call.
			    // From then on truncation stays off.
			    ex = -1;
			}
		    }

		    // No usable character width: do not truncate.
		    int max = Integer.MAX_VALUE;

		    if (ex > 0) {
			// Width in 'x' characters, minus one character of margin, with a floor of 20. For
			// example, a 410-pixel list with ex = 8 gives (410 - 8) / 8 = 50 characters.
			max = (list.getWidth() - ex) / ex;
			if (max < 20) {
			    max = 20;
			}
		    }

		    int len = s.length();
		    
		    if (len > max) {
			// About a quarter of the room keeps the start of the label, one character goes to the
			// ellipsis, and the rest keeps the end. With max = 50, that is 12 characters, then the
			// ellipsis, then the last 37.
			int left = max / 4;
			if (left == 0) {
			    left = 1;
			}
			
			s = s.substring(0, left) +
			    "\u2026" + // ellipsis
			    s.substring(len - (max - left - 1));
		    }
		}
	    } else {
		s = value == null ? "" : value.toString();
	    }

	    setText(s);
	    
	    if (index < 0) {
		// Combo box display area.
		setAlignment(2);
		
		if (SystemUtil.IS_MAC_OS) {
		    setOpaque(false);
		}
	    } else {
		// Popup list.
		setAlignment(1);

		if (SystemUtil.IS_MAC_OS) {
		    setOpaque(true);
		}
	    }
	    
	    // Colors are captured from the first list this renderer serves and reused afterwards.
	    // Later changes to the list colors are not picked up.
	    if (fg == null) {
		fg = list.getForeground();
		bg = list.getBackground();
		selFg = list.getSelectionForeground();
		selBg = list.getSelectionBackground();
	    }

	    if (isSelected) {
		setForeground(selFg);
		setBackground(selBg);
	    } else {
		setForeground(fg);
		setBackground(bg);
	    }
	    
	    return this;
	}
    }

    // ------------------------------------------------------------------------

    private DocumentSet documentSet = new CachingDocumentSet(this);
    private IncludableFilter includableFilter = new NoIncludableFilter();

    private EventListenerList listenerList = new EventListenerList();
    private JButton cancelButton;
    private JButton okButton;
    private JTextField entry;
    private JList list;
    private AutoCompletion autoCompletion;
    private JComboBox docCombo;
    private JButton removeDocButton;
    private JButton addDocButton;
    private JCheckBox absRefToggle;

    private Boolean formActivated;
    private URL includingDocURL;
    private SimpleInclusionScheme[] includingDocSchemes;

    private boolean updatingDocCombo;

    /**
     * Equivalent to <code>this(15, 20)</code>.
     */
    public InclusionChooser() {
	this(15, 20);
    }

    /**
     * Creates an interactive inclusion chooser.
     *
     * @param rows Passed to {@link javax.swing.JList#setVisibleRowCount
     * JList.setVisibleRowCount()}.
     * @param cols Passed to {@link javax.swing.JTextField#JTextField(int)
     * JTextField(int)}.
     */
    public InclusionChooser(int rows, int cols) {
	super(new GridBagLayout());

	ImageIcon ico;
	JScrollPane sp;

	JPanel panel;
	
	GridBagConstraints c = new GridBagConstraints();
	c.anchor = GridBagConstraints.WEST;

	// Including
	JLabel label = new JLabel(DialogUtil.buttonLabel(
	    Msg.msg("IC.includables")));
	DialogUtil.setDisplayedMnemonic(label, Msg.msg("IC.includables"));

	c.gridx = 0;
	c.gridy = 0;
	c.gridwidth = 3;
	c.insets.top = 2;
	c.insets.left = 2;
	c.insets.right = 2;
	add(label, c);
	
	// Cancel
	ico = new ImageIcon(InclusionChooser.class.getResource("cancel.png"));
	cancelButton = new JButton(ico);
	StringBuilder sb = new StringBuilder(Msg.msg("IC.cancelToolTip"));
	sb.append(" [");
	sb.append(KeyEvent.getKeyText(KeyEvent.VK_ESCAPE));
	sb.append(']');
	cancelButton.setToolTipText(sb.toString());
	DialogUtil.setIconic(cancelButton);
	cancelButton.setActionCommand("cancel");
	cancelButton.addActionListener(this);

	c.gridy++;
	c.gridwidth = 1;
	c.insets.right = 0;
	add(cancelButton, c);

	// OK
	ico = new ImageIcon(InclusionChooser.class.getResource("ok.png"));
	okButton = new JButton(ico);
	sb.setLength(0);
	sb.append(Msg.msg("IC.okToolTip"));
	sb.append(" [");
	sb.append(KeyEvent.getKeyText(KeyEvent.VK_ENTER));
	sb.append(']');
	okButton.setToolTipText(sb.toString());
	DialogUtil.setIconic(okButton);
	okButton.setActionCommand("ok");
	okButton.addActionListener(this);

	c.gridx++;
	add(okButton, c);
	
	// Entry
	entry = new JTextField(cols);
	entry.setActionCommand("ok");
	entry.addActionListener(this);

	c.gridx++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.right = 2;
	add(entry, c);
	
	label.setLabelFor(entry);

	// List
	list = new JList();
	list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	list.setVisibleRowCount(rows);

	list.setCellRenderer(new InclusionChoiceRenderer());
	
	list.addMouseListener(this);
	
	sp = new JScrollPane(list);
	
	c.gridx = 0;
	c.gridy++;
	c.gridwidth = 3;
	c.fill = GridBagConstraints.BOTH;
	c.weighty = 1.0;
	add(sp, c);

	// Prevent scroll pane from receiving the focus.
	AWTUtil.setFocusable(sp, false);

	// AutoCompletion.
	autoCompletion = new AutoCompletion(entry);
	autoCompletion.setList(list);
        autoCompletion.setAppendOnAccept(true);

        AWTKeyStroke[] strokes = {
	    AWTKeyStroke.getAWTKeyStroke(
		KeyEvent.VK_SPACE, InputEvent.CTRL_MASK /* modifiers */),
	    AWTKeyStroke.getAWTKeyStroke(' ' /* keyChar */),
	};
        autoCompletion.setAppendKeyStrokes(strokes);

	// Panel
	panel = new JPanel(new GridBagLayout());

	c.gridy++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 0.0;
	c.weighty = 0.0;
	add(panel, c);

	// Doc combo
	docCombo = new JComboBox(new DefaultComboBoxModel(new DocumentItem[0]));
	docCombo.setEditable(false);
	Font font = getFont();
        Font f = new Font(font.getFamily(), Font.PLAIN, font.getSize());
	docCombo.setFont(f);
	docCombo.setRenderer(new DocumentItemRenderer());

	StringBuilder buf = new StringBuilder();
	// The prototype is three characters wider than the entry column count, for example 23 'x' for
	// cols = 20. It sets the combo's preferred width without depending on the items.
	cols += 3;
	while (cols > 0) {
	    buf.append('x');
	    --cols;
	}
	docCombo.setPrototypeDisplayValue(buf.toString());
	// The popup shows all items without scrolling, because the model never holds more than this
	// many.
	docCombo.setMaximumRowCount(MAX_DOCUMENT_ITEMS);
	docCombo.setActionCommand("selectDoc");
	docCombo.addActionListener(this);

	c.gridy++;
	add(docCombo, c);

	// absRefToggle.
	sb.setLength(0);
	sb.append(Msg.msg("IC.useAbsoluteURL"));

	absRefToggle = new JCheckBox(DialogUtil.buttonLabel(sb.toString()));
	DialogUtil.setMnemonic(absRefToggle, sb.toString());

	sb.setLength(0);
	sb.append(Msg.msg("IC.absURLToolTip"));
	absRefToggle.setToolTipText(DialogUtil.multiLineToHTML(sb.toString()));
	absRefToggle.setSelected(false);
	absRefToggle.setEnabled(false); // disabled until some item is added
	absRefToggle.setActionCommand("toggleAbsoluteReference");
	absRefToggle.addActionListener(this);

	c.gridy++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	c.insets.bottom = 2;
	add(absRefToggle, c);
	
	// Panel //
	c = new GridBagConstraints();
	c.anchor = GridBagConstraints.WEST;

	// Contained in
	label = new JLabel(DialogUtil.buttonLabel(Msg.msg("IC.containedInDoc")));
	DialogUtil.setDisplayedMnemonic(label, Msg.msg("IC.containedInDoc"));

	c.gridx = 0;
	c.gridy = 0;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	panel.add(label, c);
	
	label.setLabelFor(docCombo);
	
	// Remove document
	ico = new ImageIcon(InclusionChooser.class.getResource("remove.png"));
	removeDocButton = new JButton(ico);
	DialogUtil.setIconic(removeDocButton);
	removeDocButton.setToolTipText(Msg.msg("IC.removeDocToolTip"));
	removeDocButton.setEnabled(false); // disabled until some item is added
	removeDocButton.setActionCommand("removeDoc");
	removeDocButton.addActionListener(this);

	c.gridx++;
	c.fill = GridBagConstraints.NONE;
	c.weightx = 0.0;
	c.insets.left = 2;
	panel.add(removeDocButton, c);

	// Add document
	ico = new ImageIcon(InclusionChooser.class.getResource("add.png"));
	addDocButton = new JButton(ico);
	DialogUtil.setIconic(addDocButton);
	addDocButton.setToolTipText(Msg.msg("IC.addDocToolTip"));
	addDocButton.setActionCommand("addDoc");
	addDocButton.addActionListener(this);

	c.gridx++;
	panel.add(addDocButton, c);
    }

    // ------------------------------------------------------------------------

    /**
     * Adds an <code>InclusionChooserListener</code> to this
     * <code>InclusionChooser</code>.
     *
     * @param listener the <code>InclusionChooserListener</code> to add
     */
    public void addInclusionChooserListener(InclusionChooserListener listener)
    {
	listenerList.add(InclusionChooserListener.class, listener);
    }

    /**
     * Removes an <code>InclusionChooserListener</code> from this
     * <code>InclusionChooser</code>.
     *
     * @param listener the <code>InclusionChooserListener</code> to
     * remove
     */
    public void removeInclusionChooserListener(InclusionChooserListener listener)
    {
	listenerList.remove(InclusionChooserListener.class, listener);
    }

    // ------------------------------------------------------------------------

    /**
     * Returns this <code>InclusionChooser</code>'s OK button.
     */
    public JButton getOKButton() {
	return okButton;
    }

    /**
     * Returns this <code>InclusionChooser</code>'s internal
     * <code>JTextField</code>.
     */
    public JTextField getTextField() {
	return entry;
    }

    // ------------------------------------------------------------------------

    /**
     * Sets the <code>DocumentSet</code>.
     * <code>InclusionChooser</code> calls the <code>DocumentSet</code>'s
     * {@link DocumentSet#getDocument getDocument()} method to load
     * candidate inclusion documents. It calls the <code>DocumentSet</code>'s
     * {@link DocumentSet#removeDocument removeDocument()} method when
     * removing a document from its <code>docCombo</code>.
     *
     * @param documentSet the <code>DocumentSet</code> to be used.
     * If <code>null</code> a {@link CachingDocumentSet CachingDocumentSet}
     * is used.
     */
    public void setDocumentSet(DocumentSet documentSet) {
	if (documentSet == null) {
	    documentSet = new CachingDocumentSet(this);
	}
	this.documentSet = documentSet;

	updateForm(); // Display list for the new document set.
    }

    /**
     * Returns this <code>InclusionChooser</code>'s
     * <code>DocumentSet</code>.
     *
     * @see #setDocumentSet
     */
    public DocumentSet getDocumentSet() {
	return documentSet;
    }

    // ------------------------------------------------------------------------

    /**
     * Sets the <code>IncludableFilter</code>.
     *
     * @param filter A filter allowing to alter a scheme's
     * {@link SimpleInclusionScheme#listIncludables listIncludables()}
     * array of <code>Includables</code>. May be <code>null</code>,
     * in which case a trivial filter is used.
     */
    public void setIncludableFilter(IncludableFilter filter) {
	if (filter == null) {
	    filter = new NoIncludableFilter();
	}
	this.includableFilter = filter;

	updateForm(); // Display list for the new filter.
    }

    /**
     * Returns this <code>InclusionChooser</code>'s
     * <code>IncludableFilter</code>.
     *
     * @see #setIncludableFilter
     */
    public IncludableFilter getIncludableFilter() {
	return includableFilter;
    }

    // ------------------------------------------------------------------------

    /**
     * Sets the contents of this <code>InclusionChooser</code>'s
     * <code>docCombo</code> combo box and updates the form.
     *
     * @param items <code>docCombo</code> items. May be <code>null</code>.
     * Only the first {@link #MAX_DOCUMENT_ITEMS MAX_DOCUMENT_ITEMS}
     * items are used.
     *
     * @see #getDocumentItems
     */
    public void setDocumentItems(DocumentItem[] items) {
	initDocumentItems(items);
	updateForm(); // Display list for the new document.
    }

    /**
     * Same as {@link #setDocumentItems setDocumentItems} but does not
     * update the form.
     */
    public void initDocumentItems(DocumentItem[] items) {
	updatingDocCombo = true;

	if (items == null) {
	    items = new DocumentItem[0];
	} else if (items.length > MAX_DOCUMENT_ITEMS) {
	    DocumentItem[] newItems = new DocumentItem[MAX_DOCUMENT_ITEMS];
	    System.arraycopy(items, 0, newItems, 0, MAX_DOCUMENT_ITEMS);
	    items = newItems;
	}

	// Installing a new model fires a selection action, which updatingDocCombo suppresses. Without
	// the flag, selectDoc would call updateForm before the caller intends it.
	docCombo.setModel(new DefaultComboBoxModel(items));

	if (items.length > 0) {
	    docCombo.setSelectedIndex(0);
	    removeDocButton.setEnabled(true);

	    absRefToggle.setEnabled(true);
	    absRefToggle.setSelected(items[0].isAbsoluteReference());
	} else {
	    removeDocButton.setEnabled(false);

	    absRefToggle.setSelected(false);
	    absRefToggle.setEnabled(false);
	}

	updatingDocCombo = false;
    }

    /**
     * Returns the current contents of <code>docCombo</code>, which may
     * differ from the items initially passed to
     * {@link #setDocumentItems setDocumentItems}.
     *
     * @return the current contents of <code>docCombo</code>
     *
     * @see #setDocumentItems
     */
    public DocumentItem[] getDocumentItems() {
	DefaultComboBoxModel model = (DefaultComboBoxModel) docCombo.getModel();

	DocumentItem[] items = new DocumentItem[model.getSize()];

	for (int i = 0; i < items.length; ++i) {
	    items[i] = (DocumentItem) model.getElementAt(i);
	}

	return items;
    }

    // ------------------------------------------------------------------------

    /**
     * Implementation of <code>ActionListener</code>.
     */
    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();

	if ("ok".equals(cmd)) {
	    ok();
	} else if ("cancel".equals(cmd)) {
	    cancel();
	} else if ("removeDoc".equals(cmd)) {
	    removeDoc();
	} else if ("addDoc".equals(cmd)) {
	    addDoc();
	} else if ("selectDoc".equals(cmd)) {
	    selectDoc();
	} else if ("toggleAbsoluteReference".equals(cmd)) {
	    toggleAbsoluteReference();
	}
    }
    
    // ========================================================================
    
    // Implementation of MouseListener

    public void mouseClicked(MouseEvent e)
    {
	if (e.getClickCount() == 1) {
	    int index = list.locationToIndex(e.getPoint()); 
	    if (index >= 0) {
		InclusionChoice choice =
		    (InclusionChoice) list.getModel().getElementAt(index);
		done(choice);
	    }
	}
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    // ========================================================================

    private void removeDoc() {
	DocumentItem item = (DocumentItem) docCombo.getSelectedItem();

	if (item != null) {
	    documentSet.removeDocument(item.url);

	    updatingDocCombo = true;

	    DefaultComboBoxModel model =
		(DefaultComboBoxModel) docCombo.getModel();
	    // The item after the removed one moves to index 0 and is selected. Its absolute-reference
	    // flag is then shown in the toggle.
	    model.removeElement(item);

	    if (model.getSize() > 0) {
		docCombo.setSelectedIndex(0);

		item = (DocumentItem) model.getElementAt(0);
		absRefToggle.setSelected(item.isAbsoluteReference());
	    } else {
		removeDocButton.setEnabled(false);

		absRefToggle.setSelected(false);
		absRefToggle.setEnabled(false);
	    }

	    updatingDocCombo = false;
	    
	    updateForm(); // Refresh list with contents of the next document.
	}
    }

    private void addDoc() {
	URL url = null;
	DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
	if (item != null) {
	    url = item.url;
	}

	Preferences prefs = Preferences.getPreferences();
	if (url == null) {
	    // The last chosen URL is used as the starting point of the file chooser only when the
	    // combo box is empty.
	    String key = "lastSelectedXMLVariables";
	    url = prefs.getURL(key, null);
	}

	url = ChooseURL.chooseOpenFileURL(this, url, null);
	if (url != null) {
	    prefs.putURL("lastSelectedXMLVariables", url);

	    updatingDocCombo = true;

	    DefaultComboBoxModel model =
		(DefaultComboBoxModel) docCombo.getModel();

	    // No flags set.
	    item = new DocumentItem(url, 0);

	    // DocumentItem equality compares URLs only, so re-adding a URL already in the combo moves
	    // it to the front instead of duplicating it. The new item starts with flags 0, so the old
	    // absolute, not-loadable and useless flags are lost.
	    model.removeElement(item);
	    model.insertElementAt(item, 0);
	    docCombo.setSelectedIndex(0);

	    // The new item is inserted first, so at most one item overflows. It is the last one at
	    // index MAX_DOCUMENT_ITEMS, for example the sixth item when the limit is 5.
	    if (model.getSize() > MAX_DOCUMENT_ITEMS) {
		model.removeElementAt(MAX_DOCUMENT_ITEMS);
	    }

	    removeDocButton.setEnabled(true);

	    absRefToggle.setEnabled(true);
	    absRefToggle.setSelected(item.isAbsoluteReference());

	    updatingDocCombo = false;

	    updateForm(); // Display list for the new document.
	}
    }

    private void selectDoc() {
	// Changes made to the model by this class fire "selectDoc" again. The flag turns those echoes
	// away so the item is not reordered twice and the list is not reloaded twice.
	if (updatingDocCombo) {
	    return;
	}

	int index = docCombo.getSelectedIndex();
	if (index >= 0) {
	    updatingDocCombo = true;

	    DocumentItem item;

	    DefaultComboBoxModel model =
		(DefaultComboBoxModel) docCombo.getModel();
	    item = (DocumentItem) model.getElementAt(index);

	    // The chosen document is moved to the front, so index 0 always holds the most recently
	    // used item. addDoc trims from the end, which drops the oldest item.
	    if (index > 0) {
		model.removeElement(item);
		model.insertElementAt(item, 0);
		docCombo.setSelectedIndex(0);
	    }

	    absRefToggle.setSelected(item.isAbsoluteReference());

	    updatingDocCombo = false;

	    updateForm(); // Refresh list with contents of the selected document.
	}
    }

    private void toggleAbsoluteReference() {
	// Setting absRefToggle from code fires its action as well; without this guard, the flag of the
	// previously selected item could be overwritten.
	if (updatingDocCombo) {
	    return;
	}

	DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
	if (item != null) {
	    item.setAbsoluteReference(absRefToggle.isSelected());
	}
    }

    private void ok() {
	AutoCompletion.ChoicesBase choices =
	    (AutoCompletion.ChoicesBase) autoCompletion.getChoices();

	if (choices == null) {
	    DialogUtil.badField(entry);
	    return;
	}

	String id = autoCompletion.acceptEntry().trim();
	if (id.length() == 0) {
	    DialogUtil.badField(entry);
	    return;
	}

	InclusionChoice choice = null;

	InclusionChoice[] all =
	    (InclusionChoice[]) choices.getAll();

	for (int i = 0; i < all.length; ++i) {
	    // Only an exact id match after trimming is accepted. Text that is only a prefix of an id
	    // is rejected.
	    if (all[i].includable.id.equals(id)) {
		choice = all[i];
		break;
	    }
	}

	if (choice == null) {
	    DialogUtil.badField(entry);
	    return;
	}

	done(choice);
    }
    
    private void cancel() {
        done(null);
    }

    private void done(InclusionChoice choice) {
	// The form is deactivated before listeners run, so a listener may call fillForm again to
	// reopen it.
	clearForm();

	// Listeners receive a new InclusionChoice carrying the current absolute-reference state. The
	// choices held in the list keep false, which is what getChoices creates them with.
	InclusionChoice copy = null;

	if (choice != null) {
	    // Copy the choice, applying the state of absRefToggle.
	    copy = new InclusionChoice(
		choice.includable,
		choice.inclusionScheme,
		absRefToggle.isSelected());
	}

	fireInclusionSelected(new InclusionChooserEvent(this, copy));
    }

    /**
     * Notifies all listeners that an inclusion was selected (or that
     * the selection was cancelled).
     */
    private void fireInclusionSelected(InclusionChooserEvent event) {
	Object[] list = listenerList.getListenerList();

	// Listeners are stored as (class, listener) pairs, so the walk steps by two from the last
	// pair; this notifies the most recently added listener first.
	for (int i = list.length - 2; i >= 0; i -= 2) {
	    if (list[i] == InclusionChooserListener.class) {
		((InclusionChooserListener) list[i + 1]).inclusionSelected(event);
	    }
	}
    }
    
    // ========================================================================

    /**
     * Activates the form and lists the includables of the document
     * selected in <code>docCombo</code> which belong to the inclusion
     * schemes of the including document. Beeps if an argument is
     * <code>null</code> or empty.
     *
     * @param includingDocURL the <code>URL</code> of the
     * document in which an inclusion is about to be inserted.
     * Must not be <code>null</code>.
     *
     * @param includingDocSchemes the inclusion schemes of the including
     * document. Must not be <code>null</code> nor empty.
     *
     * @see #clearForm
     */
    public void fillForm(
	URL includingDocURL, SimpleInclusionScheme[] includingDocSchemes)
    {
	if (includingDocURL == null ||
	    includingDocSchemes == null ||
	    includingDocSchemes.length == 0)
	{
	    getToolkit().beep();
	    return;
	}

	// formActivated starts as null, meaning never filled. The checks against TRUE and FALSE make
	// both the first fillForm and the first clearForm do their work.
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

    /**
     * Refreshes the completion list if the form is active.
     */
    private void updateForm() {
	// While inactive, setters such as setDocumentSet only store their value. The list is rebuilt
	// on the next fillForm.
	if (formActivated != Boolean.TRUE) {
	    return;
	}
	// Holds because fillForm sets the URL before activating and clearForm nulls it only while
	// deactivating.
	assert (includingDocURL != null);

	// Set choices //
	InclusionChoice[] choices = null;

	DocumentItem item = (DocumentItem) docCombo.getSelectedItem();
	// Once an item is marked not loadable it is never retried, even through setDocumentSet or
	// reselection. Only a new DocumentItem for the same URL, created by addDoc, clears the flag.
	if (item != null && !item.isNotLoadable()) {
	    Document inclusionDoc = documentSet.getDocument(item.url);
	    if (inclusionDoc == null) {
		item.setNotLoadable(true);
	    } else {
		choices = getChoices(inclusionDoc, item);
	    }
	}

	if (choices == null || choices.length <= 0) {
	    autoCompletion.setChoices(null);
	    entry.setText("");
	} else {
	    AutoCompletion.ChoicesBase items;

	    if (AutoCompletion.getPreferMinimalChoices()) {
		items = new AutoCompletion.MinimalChoices(choices);
	    } else {
		items = new AutoCompletion.SimpleChoices(choices);
	    }

	    autoCompletion.setChoices(items);

	    // With exactly one choice, its id is put in the entry and selected, so Enter accepts it
	    // immediately.
	    if (choices.length == 1) {
		autoCompletion.setEntry(choices[0].includable.id);
		entry.selectAll();
	    } else {
		entry.setText("");
	    }

	    // Propose all choices.
	    autoCompletion.suggest();
        }

	// Focus is requested later on the event queue, after the pending layout and popup changes have
	// been processed.
	SwingUtilities.invokeLater(this);
    }

    /**
     * Used during {@link #updateForm updateForm()} to give the
     * keyboard focus to <code>entry</code>.
     */
    public void run() {
        entry.requestFocus();
    }
    
    // ========================================================================

    /**
     * Returns the inclusion choices offered by the specified document
     * for the inclusion schemes of the including document, sorted.
     * Returns <code>null</code> (after informing the user once) if the
     * document is useless.
     *
     * @return array of {@link InclusionChoice InclusionChoice} objects
     */
    private InclusionChoice[] getChoices(Document doc, DocumentItem docItem) {
	boolean docIsUseless = true;

	// id -> InclusionChoice
	HashMap<String, InclusionChoice> map = null;

	XInclusionScheme[] docSchemes =
	    (XInclusionScheme[]) doc.getProperty(
		Constants.XINCLUSION_SCHEMES_PROPERTY);

	if (docSchemes != null && docSchemes.length > 0) {
	    for (int s = 0; s < docSchemes.length; ++s) {
		if (docSchemes[s] instanceof SimpleInclusionScheme) {
		    docIsUseless = false;
		    break;
		}
	    }

	    // From here on map is non-null, which the array built after this block relies on, because
	    // that code runs only when docIsUseless is false.
	    if (!docIsUseless) {
		map = new HashMap<String, InclusionChoice>();

		int knownSchemeCnt = 0;
		int nonEmptyChoiceCnt = 0;

		for (int i = 0; i < docSchemes.length; ++i) {
		    XInclusionScheme sch = docSchemes[i];

		    if (!isKnownInclusionScheme(sch)) {
			continue;
		    }

		    ++knownSchemeCnt;

		    SimpleInclusionScheme sis = (SimpleInclusionScheme) sch;
		    Includable[] includables = sis.listIncludables(doc);

		    if (includables == null || includables.length <= 0) {
			// This scheme doesn't provide any Includable item.
			continue;
		    }

		    ++nonEmptyChoiceCnt;

		    // The filter runs only after the scheme has been counted as non-empty. A filter that
		    // drops every choice therefore never makes the document "useless"; it just yields an
		    // empty list.
		    includables = includableFilter.filterIncludables(includables);
		    if (includables == null) {
			continue;
		    }

		    for (int j = 0; j < includables.length; ++j) {
			Includable ii = includables[j];

			InclusionChoice ic = new InclusionChoice(ii, sis, false);
			// Choices are keyed by id, so when two schemes offer the same id, the one from the
			// later scheme replaces the earlier one.
			map.put(ii.id, ic);
		    }
		}

		// A document is useless only when some of its schemes match the including document's
		// schemes and none of those matching schemes lists anything. If no scheme matches at all,
		// an empty, non-null array is returned instead of raising the "useless" message.
		docIsUseless = (knownSchemeCnt > 0 && nonEmptyChoiceCnt == 0);
	    }
	}

	if (docIsUseless) {
	    // The useless flag lives on the DocumentItem, so the message is shown only once per item.
	    // It is not shown again when the same document is reselected.
	    if (!docItem.isUseless()) {
		Alert.showInfo(this, Msg.msg("IC.documentIsUseless",
		    URLUtil.toLabel(docItem.url)));
		docItem.setUseless(true);
	    }

	    return null;
	}

	InclusionChoice[] choices = new InclusionChoice[map.size()];
	map.values().toArray(choices);
	if (choices.length > 1) {
	    // Sorting relies on InclusionChoice's natural order, which makes the list order
	    // independent of the HashMap's order.
	    Arrays.sort(choices);
	}

	return choices;
    }

    private boolean isKnownInclusionScheme(XInclusionScheme scheme) {
	String schemeName = scheme.getSchemeName();
	
	// A scheme is known when its name matches one of the including document's schemes. getChoices
	// casts only known schemes, so a scheme whose name matches but which is not a
	// SimpleInclusionScheme would fail that cast.
	for (int i = 0; i < includingDocSchemes.length; ++i) {
	    if (schemeName.equals(includingDocSchemes[i].getSchemeName())) {
		return true;
	    }
	}

	return false;
    }

    // ========================================================================

    /**
     * Deactivates the form: clears the completion list and the entry
     * and disables the controls, unless this has already been done.
     */
    public void clearForm() {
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
}
