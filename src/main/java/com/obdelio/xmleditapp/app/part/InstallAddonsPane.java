/*
 * Builds a vertical split pane that lists add-ons in a table on top and shows the selected
 * add-on's HTML description below, in one of two modes fixed at construction: installing or
 * removing. Selecting a row renders the add-on's XHTML into the lower pane; in remove mode,
 * sample-file paths in that text are first rewritten into links. Clicking the first column, or
 * pressing Space on the selected row, flips one bit in the add-on's flags, and AddonRenderer reads
 * those same flags to choose icons, colours, font and enabled state. The shared state is the Addon
 * array held by AddonTableModel, which setAddons replaces and getAddons returns with the toggled
 * flags.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.app.StandAloneApp;
import com.obdelio.xmleditapp.kit.EditDocumentService;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.html.HTMLEditorKit;

/**
 * The pane registers itself on its own table and editor pane as the selection, mouse, key and
 * hyperlink listener, so each handler below reads addonTable, addonTableModel and htmlPane
 * directly.
 */
final class InstallAddonsPane extends JSplitPane implements 
    ListSelectionListener, HyperlinkListener, MouseListener, KeyListener
{
    private final boolean isRemovePane;
    private final StandAloneApp app;

    private AddonTableModel addonTableModel;
    private JTable addonTable;
    private JEditorPane htmlPane;
   
    /**
     * Shared by all instances and by AddonRenderer for the name column; it is created once, by the
     * first constructor call, and reused after that.
     */
    private static IconResource userContributedIcon;
    
    public InstallAddonsPane(boolean isRemovePane, StandAloneApp app)
    {
	super(JSplitPane.VERTICAL_SPLIT, true);
	setResizeWeight(0.5);
	setOneTouchExpandable(true);
	setBorder(DialogUtil.pxEmptyBorder(5, 5, 5, 5));

	this.isRemovePane = isRemovePane;
	this.app = app;
	
	// The icon is loaded here rather than in the renderer because the legend label under the table
	// needs it before any cell is drawn.
	if (userContributedIcon == null) {
	    userContributedIcon = new IconResource(
		InstallAddonsPane.class, "user_contributed.png");
	}

	addonTableModel = new AddonTableModel();

	addonTable = new JTable(addonTableModel);

	addonTable.setRowSelectionAllowed(true);
	addonTable.setColumnSelectionAllowed(false);
	addonTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

	addonTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	addonTable.setShowGrid(true);
	DialogUtil.adjustRowHeight(addonTable, 0);

	addonTable.getSelectionModel().addListSelectionListener(this);

	addonTable.addMouseListener(this);
	addonTable.addKeyListener(this);

	TableColumnModel columnModel = addonTable.getColumnModel();
	FontMetrics fontMetrics = addonTable.getFontMetrics(
	    addonTable.getFont());

	String[] headers = new String[] {
	    DialogUtil.buttonLabel(Msg.msg(isRemovePane ? 
		"uninstall" : "install")),
	    Msg.msg("addon.category"),
	    Msg.msg("addon.name"),
	    Msg.msg("addon.version"), 
	    Msg.msg("addon.xxeVersion")
	};

	// A column's final width is the larger of this spec and the header text width plus padding.
	// The first column is 29 logical pixels: icon, gap and spare space. The name column is 50 'x'
	// widths, so with a 7-pixel 'x' it gets 350 pixels.
	int[] columnWidths = new int[] {
	    // Negative: in pixels. Positive: in characters.
	    - (16 /* icon*/ + 6 /* icon+text gap*/ + 2 /*add'l space*/ + 5),
	    15, 50, 8, 9
	};

	int totalWidth = 0;
	// A single renderer instance draws every column, which is why it clears or sets the icon and
	// font on each call.
	AddonRenderer renderer = new AddonRenderer();
	int cellPadding = AWTUtil.px(5);

	for (int i = 0; i < headers.length; ++i) {
	    TableColumn column = columnModel.getColumn(i);

	    column.setHeaderValue(headers[i]);
		
	    int widthSpec = columnWidths[i]; 
	    int width = Math.max(fontMetrics.stringWidth(headers[i]) + cellPadding,
				 widthSpec <= 0 ? AWTUtil.px(-widthSpec) : 
				 widthSpec * fontMetrics.charWidth('x'));

	    column.setPreferredWidth(width);
	    // The toggle column keeps its icon-sized width, while the text columns can be resized by
	    // the user.
	    column.setResizable(i > 0);
	    column.setCellRenderer(renderer);

	    totalWidth += width;
	}

	JScrollPane scrollPane = new JScrollPane(addonTable);

	int px2 = AWTUtil.px(2);
	// Sized to fit all columns plus small margins and about ten rows. With px2 = 2 and a 16-pixel
	// font height, the height is 2 + 10 × 18 = 182 pixels.
	scrollPane.setPreferredSize(new Dimension(
	    px2 + totalWidth + 5*px2, 
	    px2 + 10*(fontMetrics.getHeight() + px2)));

	// Only the install pane adds the legend that explains the user-contributed icon shown in the
	// name column.
	if (isRemovePane == true) {
	    setTopComponent(scrollPane);
	} else {
	    JPanel panel = new JPanel(new GridBagLayout());
	    GridBagConstraints gc = new GridBagConstraints();	    
	    gc.anchor = GridBagConstraints.NORTHWEST;
	    gc.insets.top = 2;
	    gc.insets.left = 2;
	
	    gc.gridx = 0;
	    gc.gridy = 0;
	    gc.gridwidth = 2;
	    gc.fill = GridBagConstraints.BOTH;
	    gc.weightx = 1.0;
	    gc.weighty = 1.0;
	    // The table takes both grid columns and all extra space, so the icon and hint row below it
	    // keeps its natural size.
	    panel.add(scrollPane, DialogUtil.px(gc));

	    JLabel label = new JLabel(userContributedIcon);
	    label.setDisabledIcon(userContributedIcon);
	    gc.gridy++;
	    gc.gridwidth = 1;
	    gc.fill = GridBagConstraints.NONE;	    
	    gc.weightx = 0;
	    gc.weighty = 0;
	    panel.add(label, DialogUtil.px(gc));
	    
	    HintLabel hintLabel = new HintLabel(Msg.msg("userContributedAddon"));
	    gc.gridx++;
	    gc.insets.bottom = 5;
	    panel.add(hintLabel, DialogUtil.px(gc));

	    setTopComponent(panel);
	}
	
	htmlPane = new JEditorPane();
	HTMLEditorKit htmlKit = (HTMLEditorKit)
	    htmlPane.getEditorKitForContentType("text/html");
	htmlPane.setEditorKit(htmlKit);
	htmlPane.setEditable(false);

	htmlPane.addHyperlinkListener(this);

	scrollPane = new JScrollPane(htmlPane);

	// The description pane asks for about 60 characters by 15 lines, measured in its own font.
	fontMetrics = htmlPane.getFontMetrics(htmlPane.getFont());

	int size = 60 * fontMetrics.charWidth('x');
	int height = 15 * fontMetrics.getHeight();

	scrollPane.setPreferredSize(new Dimension(size, height));

	setBottomComponent(scrollPane);
    }

    // javax.swing.event.ListSelectionListener ---------------------------------

    public void valueChanged(ListSelectionEvent e) 
    {
	// Ignoring intermediate events means the description is rebuilt once per final selection, not
	// for every step of a drag.
	if (e.getValueIsAdjusting()) {
	    return;
	}

	int row = addonTable.getSelectedRow();

	if (row < 0) {
	    return; // No active selection.
	}

	Addon addon = addonTableModel.getAddon(row);

	if (addon == null) {
	    return;
	}

	// The wait cursor is shown only when the pane sits inside an InstallAddonsDialog. The finally
	// block below clears it even if reading the HTML fails.
	InstallAddonsDialog dialog = waitCursorOn();
	String xhtml = addon.toXHTML();

	if (isRemovePane) {
	    String location;

	    // The rewrite runs only when the location is a file URL ending in "/", so appending the
	    // captured relative path gives a file URL. For a location L and a captured
	    // "samples/doc.xml", the href becomes L + "samples/doc.xml?open-sample-document".
	    if (addon.location != null &&
		URLUtil.isFileURL(addon.location) && 
		(location = addon.location.toExternalForm()).
		endsWith("/")) {

		// The location is inserted into markup, so it must be XML-escaped before it goes into the
		// href and the visible text.
		location = XMLText.escapeXML(location);

		xhtml = xhtml.replaceAll(
		    "<tt><i>.*addon_install_dir</i>/([^<]+)</tt>", 
		    "<a href=\"" + location + "$1?open-sample-document\">" +
		    "<tt>" + location + "$1</tt></a>");
	    }

	    // Does the same for paths written relative to the application's install directory, but
	    // only when that directory exists.
	    File xxeInstallDir;

	    if (app != null &&
		(xxeInstallDir = app.getInstallFile()) != null && 
		xxeInstallDir.isDirectory()) {

		location = XMLText.escapeXML(
		    FileUtil.fileToURL(xxeInstallDir).toExternalForm());

		xhtml = xhtml.replaceAll(
		    "<tt><i>XXE_install_dir</i>/([^<]+)</tt>", 
		    "<a href=\"" + location + "$1?open-sample-document\">" +
		    "<tt>" + location + "$1</tt></a>");
	    }
	}

	// The HTML kit reads plain HTML, so every "/>" is collapsed to ">": for example, "<br/>"
	// becomes "<br>".
	if (xhtml.indexOf("/>") >= 0) {
	    // Turn XHTML empty-element tags into plain HTML tags.
	    xhtml = StringUtil.replaceAll(xhtml, "/>", ">");
	}

	try {
	    try {
		// Reading with a null description replaces the pane's whole document with the new text.
		htmlPane.read(new StringReader(xhtml), null);
	    } catch (IOException ex) {
		// Should not happen.
	    }

	    // Brings the view back to the top so that each new description starts at its first line.
	    htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
	} finally {
	    waitCursorOff(dialog);
	}
    }
    
    /**
     * Finds the owning window and returns it only if it is an InstallAddonsDialog, so
     * waitCursorOff gets null, and does nothing, in any other setting.
     */
    private InstallAddonsDialog waitCursorOn()
    {
	InstallAddonsDialog dialog = null;
	Window owner = DialogUtil.getDialogOwner(this);
	
	if (owner != null && owner instanceof InstallAddonsDialog) {
	    dialog = (InstallAddonsDialog) owner;
	}
	
	if (dialog != null) {
	    dialog.waitCursor(true);
	}
	
	return dialog;
    }
    
    private void waitCursorOff(InstallAddonsDialog dialog)
    {
	if (dialog != null) {
	    dialog.waitCursor(false);
	}
    }
    
    // javax.swing.event.HyperlinkListener -------------------------------------

    public void hyperlinkUpdate(HyperlinkEvent e)
    {
	if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
	    return;
	}
	
    	String fragment = e.getDescription();

	// HTMLEditorKit may send name references.
    	if (fragment != null && fragment.startsWith("#")) {
	    if (fragment.length() > 1) {
		htmlPane.scrollToReference(fragment.substring(1));
	    }
	} else {
	    URL url = e.getURL();

	    if (url != null) {
		// The query marks links made by the rewrite in valueChanged. It is stripped off to get
		// back the plain file URL before the document is opened or handed to a viewer.
		if ("open-sample-document".equals(url.getQuery())) {
		    String s = url.toExternalForm();
		    s = s.substring(0, s.lastIndexOf('?'));

		    try {
			url = new URL(s);
		    } catch (MalformedURLException ex) {
			// Should not happen.
		    }

		    EditDocumentService service;

		    // The document is opened in the editor only when an edit service exists and the URL
		    // maps to an existing file. Otherwise control falls through to the default viewer,
		    // using the stripped URL.
		    if (app != null &&
			(service = app.getEditDocumentService()) != null) {

			File docFile = URLUtil.urlToFile(url);
			    
			if (docFile != null && docFile.isFile()) {
			    final URL docURL = url;
			    final EditDocumentService editDoc = service;
				    
			    // The edit request is deferred until the hyperlink event has finished being
			    // handled.
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    editDoc.editDocument(docURL, true, false);
				}
			    });

			    return;
			}
		    }
		}

		HelperApplications.invokeDefaultViewer(url, this);
	    }
	}
    }

    // java.awt.event.MouseListener --------------------------------------------
    
    public void mouseClicked(MouseEvent e)
    {
	// Modifiers equal to BUTTON1_MASK alone means a plain left click with no modifier keys held;
	// double clicks are ignored.
	if (e.getModifiers() == MouseEvent.BUTTON1_MASK &&
	    e.getClickCount() == 1) {

	    Point p = e.getPoint();
	    int col = addonTable.columnAtPoint(p);

	    if (col == 0) {
		int row = addonTable.rowAtPoint(p);

		if (row >= 0) {
		    toggleAddonAction(row);

		    // Select this row as well.
		    if (addonTable.getSelectedRow() != row) {
			// The row is selected after toggling, so the description follows the row the user
			// clicked.
			addonTable.changeSelection(
			    row, 0, false, false);
		    }
		}
	    }
	}
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * In remove mode, bit 0x100 is flipped, and rows with bit 0x4 set are left unchanged. In
     * install mode, bit 0x200 is flipped on every row. Each change repaints only that row.
     */
    private void toggleAddonAction(int row)
    {
	Addon addon = addonTableModel.getAddon(row);

	if (addon == null) {
	    return;
	}

	if (isRemovePane) {
	    if ((addon.flags & 0x4) == 0) {
		if ((addon.flags & 0x100) != 0) {
		    addon.flags &= ~0x100;
		} else {
		    addon.flags |= 0x100;
		}

		addonTableModel.fireTableRowsUpdated(row, row);
	    }
	} else {
	    if ((addon.flags & 0x200) != 0) {
		addon.flags &= ~0x200;
	    } else {
		addon.flags |= 0x200;
	    }

	    addonTableModel.fireTableRowsUpdated(row, row);
	}
    }

    // java.awt.event.KeyListener ----------------------------------------------

    public void keyPressed(KeyEvent e)
    {
	// Space toggles the selected row, the keyboard counterpart of clicking the first column.
	if (e.getKeyCode() == KeyEvent.VK_SPACE) {
	    int row = addonTable.getSelectedRow();

	    if (row >= 0) {
		toggleAddonAction(row);
	    }
	}
    }

    public void keyReleased(KeyEvent e)
    {
    }

    public void keyTyped(KeyEvent e)
    {
    }
    
    public void focusPane()
    {
	addonTable.requestFocus();
    }

    /**
     * Clearing the selection and resetting the description to an empty document keep old text from
     * standing next to a new list.
     */
    public void setAddons(Addon[] addons)
    {
	addonTableModel.setAddons(addons);
	addonTable.clearSelection();
	addonTable.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
	htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
    }

    /**
     * Returns the model's array itself, including every flag changed by toggling since setAddons.
     */
    public Addon[] getAddons()
    {
	return addonTableModel.getAddons();
    }

    /**
     * Backs the table with an Addon array that is never null. Column 0 exposes the flags, and the
     * other four expose category, name, version and the required application version.
     */
    private static final class AddonTableModel extends AbstractTableModel {
	private Addon[] addons;

	public AddonTableModel()
	{
	    addons = new Addon[0];
	}

	/**
	 * A null argument becomes an empty array. A non-null array is sorted in place by Addon's
	 * natural order and kept without copying, so the caller's array and the table share the same
	 * order and objects.
	 */
	public void setAddons(Addon[] addons)
	{
	    if (addons == null) {
		addons = new Addon[0];
	    }

	    if (addons.length > 1) {
		Arrays.sort(addons);
	    }

	    this.addons = addons;

	    fireTableDataChanged();
	}

	public Addon[] getAddons()
	{
	    return addons;
	}

	/**
	 * Out-of-range rows yield null, which every caller checks before using the add-on.
	 */
	public Addon getAddon(int row)
	{
	    if (row >= 0 && row < addons.length) {
		return addons[row];
	    }

	    return null;
	}
		
	public int getColumnCount()
	{
	    return 5;
	}

	public int getRowCount()
	{
	    return addons.length;
	}

	public Object getValueAt(int row, int col)
	{
	    Addon addon = addons[row];

	    switch (col) {
	    // Any column index above 3 falls into the default and is treated as the version column.
	    case 0: return new Integer(addon.flags);
	    case 1: return addon.category;
	    case 2: return addon.name;
	    case 3: return addon.version;
	    case 4:
	    default: return addon.xxeVersion;
	    }
	}
    }

    /**
     * Draws every cell from the Addon in the model rather than from the passed value alone. The
     * superclass still supplies the default text, which columns 2 and 4 override only in some
     * cases.
     */
    public final class AddonRenderer extends DefaultTableCellRenderer {
	private IconResource doItIcon;
	private IconResource dontDoItIcon;
	private IconResource upgradeIcon;
	private IconResource dontUpgradeIcon;

	private Color selectedColor;
	private Color userInstallColor;
	private Color systemInstallColor;

	private Font normalFont;
	private Font symlinkFont;

	public AddonRenderer()
	{
	    setIconTextGap(AWTUtil.px(2));
	    setHorizontalTextPosition(SwingConstants.RIGHT);

	    selectedColor = new Color(211, 228, 250);

	    Class clazz = InstallAddonsPane.class;
	    doItIcon = new IconResource(clazz, "doit.png");
	    dontDoItIcon = new IconResource(clazz, "dont_doit.png");

	    // Row tint colours are used only when removing; the upgrade icons are loaded only when
	    // installing.
	    if (InstallAddonsPane.this.isRemovePane) {
		userInstallColor = new Color(255, 255, 235);
		systemInstallColor = new Color(235, 255, 255);
	    } else {
		upgradeIcon = new IconResource(clazz, "upgrade.png");
		dontUpgradeIcon = new IconResource(clazz, "dont_upgrade.png");
	    }

	    normalFont = InstallAddonsPane.this.addonTable.getFont();
	    symlinkFont = new Font(
		normalFont.getFamily(), Font.ITALIC, normalFont.getSize());
	}

	public Component getTableCellRendererComponent(JTable table, 
	    Object value, boolean isSelected, boolean hasFocus, int row, int col)
	{
	    // False is passed for isSelected so that the superclass does not apply its own selection
	    // colours; the background is chosen below instead.
	    super.getTableCellRendererComponent(table, value, false, 
		hasFocus, row, col);

	    Addon addon = InstallAddonsPane.this.addonTableModel.getAddon(row);

	    if (addon == null) {
		// Should not happen.
		return this;
	    }

	    switch (col) {
	    case 0:
		// Either action bit gives the "do it" icon, and bit 0x8 switches to the upgrade variant.
		// Both the normal and the disabled icon are set, so disabled rows still show which action
		// is chosen.
		if ((addon.flags & 0x200) != 0 ||
		    (addon.flags & 0x100) != 0) {
		
		    if ((addon.flags & 0x8) != 0) {			
			setIcon(upgradeIcon);
			setDisabledIcon(upgradeIcon);
		    } else {
			setIcon(doItIcon);
			setDisabledIcon(doItIcon);
		    }
		} else {
		    if ((addon.flags & 0x8) != 0) {
			setIcon(dontUpgradeIcon);
			setDisabledIcon(dontUpgradeIcon);
		    } else {
			setIcon(dontDoItIcon);
			setDisabledIcon(dontDoItIcon);
		    }				
		}

		setText(null);
		break;

	    case 1:
		setText(addon.category.toString());
		setIcon(null);
		setDisabledIcon(null);
		break;

	    case 2:
		if (isRemovePane) {
		    setIcon(null);
		    setDisabledIcon(null);
		} else {
		    if (addon.isUserContributed()) {
			setIcon(InstallAddonsPane.userContributedIcon);
			setDisabledIcon(InstallAddonsPane.userContributedIcon);
		    } else {
			setIcon(null);
			setDisabledIcon(null);
		    }
		}

		// When bit 0x40 is set, the name is replaced by a message built from it; otherwise the
		// superclass's text, the plain name, stays.
		if ((addon.flags & 0x40) != 0) {
		    setText(Msg.msg("obsoleteAddon", addon.name));
		}
		break;

	    case 3:
		setIcon(null);
		setDisabledIcon(null);
		break;

	    case 4:
	    default:
		// A null version shows "-", and xxeVersionPlus appends "+". Otherwise the version text set
		// by the superclass is kept.
		if (addon.xxeVersion == null) {
		    setText("-");
		} else if (addon.xxeVersionPlus) {
		    setText(addon.xxeVersion.toString() + '+');
		}

		setIcon(null);
		setDisabledIcon(null);
		break;
	    }

	    // The cell is drawn disabled when bit 0x4 or bit 0x10 is set.
	    setEnabled((addon.flags & 0x14) == 0);
		
	    if (isSelected) {
		setBackground(selectedColor);
	    } else {
		// When not selected, remove-mode rows are tinted by bit 0x2, while install-mode rows are
		// white.
		if (InstallAddonsPane.this.isRemovePane) {
		    if ((addon.flags & 0x2) != 0) {
			setBackground(systemInstallColor);
		    } else {
			setBackground(userInstallColor);
		    }
		} else {
		    setBackground(Color.white);
		}
	    }

	    // Symbolic-link add-ons are shown in italics.
	    if ((addon.flags & 0x20) != 0) {
		setFont(symlinkFont);
	    } else {
		setFont(normalFont);
	    }

	    return this;
	}
    }
}
