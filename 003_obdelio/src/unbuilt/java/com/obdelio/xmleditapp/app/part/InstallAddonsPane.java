/*
 * Shows a list of add-ons in a table above an HTML pane, letting the user mark each add-on for
 * installing or, in the remove variant, for uninstalling. Selecting a row renders that add-on's
 * description into the HTML pane. In the remove variant, placeholder paths in the description
 * become links that open sample documents. Clicking the first column or pressing space toggles a
 * bit in the add-on's shared flags, and callers read the marked add-ons back through the array
 * held by the table model. The nested renderer reads the outer pane's table, model and mode, so it
 * must be built after the table exists.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.helperapps.HelperApplications;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.kit.App;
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
import java.awt.event.InputEvent;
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

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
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
import javax.swing.text.html.StyleSheet;

/**
 * Listens to its own table for selection, mouse and key events and to its HTML pane for links, so
 * all user interaction is routed through the handlers below.
 */
final 
class InstallAddonsPane extends JSplitPane 
			implements ListSelectionListener,
				HyperlinkListener,
				MouseListener,
				KeyListener {		
    /**
     * Chooses the variant: which flag bit a toggle changes, the first header, the row colours and
     * whether description paths become links.
     */
    private final boolean isRemovePane;
    /**
     * May be null; every use is guarded, and without it the sample-document links are neither
     * built nor opened in the editor.
     */
    private final App app;

    private AddonTableModel addonTableModel;
    private JTable addonTable;

    private JEditorPane htmlPane;

    public InstallAddonsPane(boolean isRemovePane, App app) {
	super(JSplitPane.VERTICAL_SPLIT, true);
		
	setResizeWeight(0.5d);
	setOneTouchExpandable(true);
	setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        this.isRemovePane = isRemovePane;
        this.app = app;

        // The icon is static and loaded once, then shared by every pane and by the renderer's name
        // column.
        if (userContributedIcon == null) {
            userContributedIcon =
                    new ImageIcon(InstallAddonsPane.class.getResource(
                                              "user_contributed.png"));
        }

        // ---

        addonTableModel = new AddonTableModel();
	addonTable = new JTable(addonTableModel);

	addonTable.setRowSelectionAllowed(true);
	addonTable.setColumnSelectionAllowed(false);
	// Single selection keeps getSelectedRow meaningful for the description pane and for the
	// space-key toggle.
	addonTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	addonTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
	addonTable.setShowGrid(true);

	addonTable.getSelectionModel().addListSelectionListener(this);
	addonTable.addMouseListener(this);
	addonTable.addKeyListener(this);

	TableColumnModel tcm = addonTable.getColumnModel();
	FontMetrics fm = addonTable.getFontMetrics(addonTable.getFont());

	// Five headers, one per model column; the loop below indexes the column model by the same
	// positions.
	String[] headers = new String[] {
            DialogUtil.buttonLabel(Msg.msg(isRemovePane ? "uninstall" : 
                        "install")),
            Msg.msg("addon.category"),
            Msg.msg("addon.name"),
            Msg.msg("addon.version"),
            Msg.msg("addon.xxeVersion")
        };

	// Negative: width in pixels; positive: width in characters.
	int[] widths = new int[] {
            -29, 15, 50, 8, 9
        };

	// Sums the chosen column widths so the scroll pane can be sized to show all columns without
	// horizontal scrolling.
	int total = 0;
	AddonRenderer renderer = new AddonRenderer();

	for (int column = 0; column < headers.length; ++column) {
	    TableColumn tc = tcm.getColumn(column);
	    tc.setHeaderValue(headers[column]);

	    int width = widths[column];
	    // A column is never narrower than its header plus 5 pixels; for example, with an 'x' 7
	    // pixels wide, the name column's 50 becomes 350 pixels, while the first column's -29
	    // becomes 29 pixels unless its header is wider.
	    width = Math.max(fm.stringWidth(headers[column]) + 5,
			     width <= 0 ? -width : 
                                        width*fm.charWidth('x'));
	    tc.setPreferredWidth(width);
            // Static column.
	    tc.setResizable(column > 0);
	    // One renderer instance is shared by all columns and switches on the column index.
	    tc.setCellRenderer(renderer);

	    total += width;
	}

	JScrollPane scrollPane0 = new JScrollPane(addonTable);
	{
            // Asks for ten visible rows; for example, with a font height of 16, the height is 2 +
            // 10 * 18 = 182 pixels.
            Dimension size = new Dimension(
                                 2/*border*/ + total + 10/*vertical scrollbar*/,
                                 2/*border*/ + 
                                     10*(fm.getHeight() + 2/*GridBagLayout*/));
            scrollPane0.setPreferredSize(size);
        } 

	
	// The remove variant never shows user-contributed icons, so it needs no legend below the
	// table.
	if (isRemovePane) {
            setTopComponent(scrollPane0);
        } else {
            // Use some space below JScrollPane for displaying an explanation 
            // about user contributed icons.

            JPanel myPane = new JPanel(new GridBagLayout());

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.NORTHWEST;
            gbc.insets.top    = 2;
            gbc.insets.left   = 2;

            gbc.gridx       = 0;
            gbc.gridy       = 0;
            gbc.gridwidth   = 2;
            gbc.fill        = GridBagConstraints.BOTH;
            gbc.weightx     = 1.0d;
            gbc.weighty     = 1.0d;
            myPane.add(scrollPane0, gbc);

            // ---

            JLabel userContributedIconLabel = 
                new JLabel(userContributedIcon);

            // The legend row puts the icon in the first cell and the hint text beside it, and
            // neither stretches.
            gbc.gridy += 1;
            gbc.gridwidth   = 1;
            gbc.fill        = GridBagConstraints.NONE;
            gbc.weightx     = 0.0d;
            gbc.weighty     = 0.0d;
            myPane.add(userContributedIconLabel, gbc);

            HintLabel userContributedLabel =
                new HintLabel(Msg.msg("userContributedAddon"));

            gbc.gridx += 1;
            gbc.insets.bottom = 5;
            myPane.add(userContributedLabel, gbc);

            setTopComponent(myPane);
        }	

	// ---

	htmlPane = new JEditorPane();

	// Takes the pane's own HTML kit and adds a body rule to its style sheet, so descriptions use a
	// 12pt sans-serif font.
	HTMLEditorKit kit =
	    (HTMLEditorKit) htmlPane.getEditorKitForContentType("text/html");
	StyleSheet ss = kit.getStyleSheet();
	ss.addRule("body { font-family: sans-serif; font-size: 12pt; }");

	htmlPane.setEditorKit(kit);
	htmlPane.setEditable(false);
	htmlPane.addHyperlinkListener(this);

	JScrollPane scrollPane1 = new JScrollPane(htmlPane);

	Font font = new Font("SansSerif", Font.PLAIN, 12);
	fm = htmlPane.getFontMetrics(font);
	// Sizes the description area for roughly 60 characters by 15 lines of the same 12pt font the
	// style rule uses.
	int width = 60*fm.charWidth('x');
	int height = 15*fm.getHeight();

	scrollPane1.setPreferredSize(new Dimension(width, height));

	// ---

	setBottomComponent(scrollPane1);
    }

    // ListSelectionListener
    // ------------------------------------------------------------------

    public void valueChanged(ListSelectionEvent ev) {
	// Ignores intermediate events while a selection is still being dragged, so the description is
	// rebuilt only once.
	if (ev.getValueIsAdjusting() == true) {
	    return;
	}

	int row = addonTable.getSelectedRow();
	if (row < 0) {
	    return;
	}

	Addon addon = addonTableModel.getAddon(row);
	if (addon == null) {
	    return;
	}

        // The wait cursor is shown only when the pane sits inside the install dialog, and the
        // finally block below always turns it back off.
        InstallAddonsDialog installAddonsDialog = waitCursorOn();

        String html = addon.toXHTML();

        if (isRemovePane) {
            // Only a file location ending in a slash is a directory, so appending the captured
            // relative path gives a file inside the add-on's install folder.
            if (addon.location != null && 
                    URLUtil.isFileURL(addon.location)) {
                String location = addon.location.toExternalForm();

                if (location.endsWith("/")) {
                    String s = XMLText.escapeXML(location);
                    // For example, with location file:/a/b/ and the text
                    // addon_install_dir/sample.xml, the link target becomes
                    // file:/a/b/sample.xml?open-sample-document; the query marks it for the link
                    // handler.
                    html = html.replaceAll(
                        "<tt><i>.*addon_install_dir</i>/([^<]+)</tt>",
                        "<a href=\"" + s + "$1?open-sample-document" + "\">" +
                        "<tt>" + s + "$1" + "</tt>" + "</a>");
                }
            }

            File installDir;
            // Paths under the application's own install directory are turned into links the same
            // way, provided that directory exists.
            if (app != null && 
                    (installDir = app.getInstallDirectory2()) != null &&
                    installDir.isDirectory()) {
                String url = 
                    FileUtil.fileToURL(installDir).toExternalForm();
                String s = XMLText.escapeXML(url);

                html = html.replaceAll(
                    "<tt><i>XXE_install_dir</i>/([^<]+)</tt>",
                    "<a href=\"" + s + "$1?open-sample-document" + "\">" +
                    "<tt>" + s + "$1" + "</tt>" + "</a>");
            }
        }

        if (html.indexOf("/>") >= 0) {
            // Turn XHTML empty-element tags into plain HTML ones.
            html = StringUtil.replaceAll(html, "/>", ">");
        }

        // A read failure is swallowed, but the scroll to the top and the cursor reset still run.
        try {
            try {
                htmlPane.read(new StringReader(html), null);
            } catch (IOException e) {
                // Ignore.
            }

            // Scrolls to the top so that a new description does not open at the previous scroll
            // position.
            htmlPane.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
        } finally {
            waitCursorOff(installAddonsDialog);
        }
    }

    /**
     * Returns the dialog whose cursor it changed, or null, so that waitCursorOff can undo exactly
     * that change.
     */
    private InstallAddonsDialog waitCursorOn() {
        InstallAddonsDialog installAddonsDialog = null;

        Window owner = AWTUtil.getDialogOwner(this);
        if (owner != null && owner instanceof InstallAddonsDialog) {
            installAddonsDialog = (InstallAddonsDialog) owner;
        }

        if (installAddonsDialog != null) {
            installAddonsDialog.waitCursor(true);
        }
        
        return installAddonsDialog;
    }

    private void waitCursorOff(InstallAddonsDialog installAddonsDialog) {
        if (installAddonsDialog != null) {
            installAddonsDialog.waitCursor(false);
        }
    }

    // HyperlinkListener
    // ------------------------------------------------------------------

    public void hyperlinkUpdate(HyperlinkEvent ev) {
	// Hover events are ignored; only clicks act.
	if (ev.getEventType() != HyperlinkEvent.EventType.ACTIVATED) {
	    return;
	}

        // A fragment-only reference scrolls within the current document, and a bare "#" does
        // nothing.
        String ref = ev.getDescription();
        if (ref != null && ref.startsWith("#")) {
            // => Internal link.
            if (ref.length() > 1) {
                ref = ref.substring(1);
                htmlPane.scrollToReference(ref);
            }
            return;
        }

	URL url = ev.getURL();
	if (url == null) {
	    return;
	}

	// ---

	if ("open-sample-document".equals(url.getQuery())) {
	    // Strips the marker query so that the editor and the file lookup see the plain file URL;
	    // if rebuilding fails, the URL keeps its query.
	    String s = url.toExternalForm();
	    s = s.substring(0, s.lastIndexOf('?'));

	    try {
		url = new URL(s);
	    } catch (MalformedURLException e) {
	    }

	    final URL url_ = url;
	    EditDocumentService eds;
	    File file;

	    // Opens the document in the editor only when it resolves to an existing local file;
	    // otherwise control falls through to the default viewer.
	    if (app != null && (eds = app.getEditDocumentService()) != null &&
                    (file = URLUtil.urlToFile(url_)) != null &&
                    file.isFile()) {
		Runnable runnable = new Runnable() {
			public void run() {					
			    eds.editDocument(url_, true, false);
			}
		    };

		// Defers the editing request until after the current event has been handled.
		SwingUtilities.invokeLater(runnable);

		return;
	    }
	} 

        // Reached for ordinary links and for sample links that could not be opened in the editor.
        HelperApplications.invokeDefaultViewer(url, this);
    }

    // MouseListener
    // ------------------------------------------------------------------

    public void mouseClicked(MouseEvent ev) {
        // Requires a single plain left click; any held modifier key or a double click makes it
        // return without toggling.
        if (ev.getModifiers() != InputEvent.BUTTON1_MASK || 
                ev.getClickCount() != 1) {
            return;
        }
        
        // Checkbox has been clicked.
        Point point = ev.getPoint();
        
        int col = addonTable.columnAtPoint(point);				
        if (col != 0) {
            return;
        }
        
        int row = addonTable.rowAtPoint(point);
        if (row < 0) {
            return;
        }

        // The toggle runs before the selection change, so a click on an unselected row both marks
        // it and shows its description.
        toggleAddonAction(row);

        if (addonTable.getSelectedRow() != row) {
            addonTable.changeSelection(row, 0, false, false);
        }
    }

    public void mousePressed(MouseEvent ev) {
	// Empty.
    }

    public void mouseReleased(MouseEvent ev) {
	// Empty.
    }

    public void mouseEntered(MouseEvent ev) {
	// Empty.
    }

    public void mouseExited(MouseEvent ev) {
	// Empty.
    }

    /**
     * Marks are kept in the shared Addon object's flags, not in the table, so getAddons exposes
     * them to the caller.
     */
    private void toggleAddonAction(int row) {
        Addon addon = addonTableModel.getAddon(row);
        if (addon == null) {
            return;
        }

        if (isRemovePane) {
            // Flag 0x4 prevents toggling; flag 0x100 marks for removal.
            if ((addon.flags & 0x4) == 0) {
                // For example, flags 0x102 become 0x002 and 0x002 becomes 0x102; a row with 0x4
                // set is left unchanged and is not repainted.
                if ((addon.flags & 0x100) != 0) {
                    addon.flags &= ~0x100;
                } else {
                    addon.flags |= 0x100;
                }

                addonTableModel.fireTableRowsUpdated(row, row);
            }
        } else {
            // Flag 0x200 marks for installation.
            if ((addon.flags & 0x200) != 0) {
                // In the install pane the 0x200 bit is toggled with no condition.
                addon.flags &= ~0x200;
            } else {
                addon.flags |= 0x200;
            }

            addonTableModel.fireTableRowsUpdated(row, row);
        }
    }

    // KeyListener
    // ------------------------------------------------------------------

    public void keyPressed(KeyEvent ev) {
        // Space toggles the selected row, matching a click in the first column.
        if (ev.getKeyCode() != KeyEvent.VK_SPACE) {
            return;
        }

        int row = addonTable.getSelectedRow();
        if (row < 0) {
            return;
        }

        toggleAddonAction(row);
    }

    public void keyReleased(KeyEvent ev) {
	// Empty.
    }

    public void keyTyped(KeyEvent ev) {
	// Empty.
    }

    // ---

    public
    void focusPane() { 
	addonTable.requestFocus();
    }

    public
    void setAddons(Addon[] addons) {
	// The model may reorder the array and keeps it, so later toggles change the same Addon objects
	// the caller passed in.
	addonTableModel.setAddons(addons);

	addonTable.clearSelection();
	// Clearing the selection and blanking the HTML pane keep a stale description from staying
	// beside a new list.
	addonTable.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
	
	// Blank the HTML pane.
	htmlPane.setDocument(htmlPane.getEditorKit().createDefaultDocument());
    }

    /**
     * Returns the model's array itself, sorted and carrying any flags the user toggled.
     */
    public 
    Addon[] getAddons() { return addonTableModel.getAddons(); }

    private static final 
    class AddonTableModel extends AbstractTableModel {
        private Addon[] addons;

        /**
         * Starts empty so row counts and lookups work before setAddons is called.
         */
        public AddonTableModel() { this.addons = new Addon[0]; }

        public void setAddons(Addon[] addons) {		
            if (addons == null) {
                addons = new Addon[0];
            }
            
            // Sorts in place, so the caller's array is reordered; Addon must be Comparable for
            // this.
            if (addons.length > 1) {
                Arrays.sort(addons);
            }
            this.addons = addons;

            fireTableDataChanged();
        }

        public Addon[] getAddons() { return addons; }

        /**
         * Returns null for an out-of-range row, which the event handlers and the renderer use to
         * do nothing.
         */
        public Addon getAddon(int row) {
            return (row >= 0 && row < addons.length) ? addons[row] : null;
        }
	
        public int getColumnCount() { return 5; }
	
        public int getRowCount() { return addons.length; }
	
        /**
         * The first column supplies the flags as a number, but the renderer replaces it with an
         * icon and no text.
         */
        public Object getValueAt(int row, int col) {
            Addon addon = addons[row];

            // Column_0 is never displayed.
            switch (col) {
            case 0:
                return new Integer(addon.flags);

            case 1:
                return addon.category;

            case 2:
                return addon.name;							

            case 3:
                return addon.version;	

            default:
                return addon.xxeVersion;			
            } 
        }	
    }

    // ---

    public 
    final class AddonRenderer extends DefaultTableCellRenderer {
        /**
         * The upgrade icons are loaded only in the install variant, and the row colours only in
         * the remove variant.
         */
        private ImageIcon doItIcon;
        private ImageIcon dontDoItIcon;
        private ImageIcon upgradeIcon;
        private ImageIcon dontUpgradeIcon;

        private Color selectedColor;
        private Color userInstallColor;
        private Color systemInstallColor;

        private Font normalFont;
        private Font symlinkFont;

        public AddonRenderer() {
            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.RIGHT);

            // One selection colour replaces the look-and-feel colour, because selection is passed
            // to the superclass as false.
            selectedColor = new Color(211, 228, 250);
			
            doItIcon =
                new ImageIcon(InstallAddonsPane.class.getResource("doit.png"));
			
            dontDoItIcon =
                new ImageIcon(InstallAddonsPane.class.getResource("dont_doit.png"));
			
            if (isRemovePane) { 
                userInstallColor   = new Color(255, 255, 235);
                systemInstallColor = new Color(235, 255, 255);
            } else {
                upgradeIcon =
                    new ImageIcon(InstallAddonsPane.class.getResource("upgrade.png"));
				
                dontUpgradeIcon =
                    new ImageIcon(InstallAddonsPane.class.getResource("dont_upgrade.png"));
            }

            // Reads the outer table's font, so this renderer must be constructed after addonTable.
            normalFont = addonTable.getFont();
            symlinkFont = new Font(normalFont.getFamily(), Font.ITALIC, 
                                   normalFont.getSize());
        }

        // DefaultTableCellRenderer
        // ---

        public
        Component getTableCellRendererComponent(JTable table, Object value,
                                                boolean isSelected, 
                                                boolean hasFocus,
                                                int row, int col) {
            // Passing false for selection keeps the superclass from setting its own selection
            // colours; the text it sets from the value is kept unless a column overrides it.
            super.getTableCellRendererComponent(table, value, 
                                                false, hasFocus, row, col);
			
            // The row index is used directly as the model index.
            Addon addon = addonTableModel.getAddon(row);
            if (addon == null) {
                return this;
            }
			
            // Because the instance is shared, each column sets or clears the icon so that an icon
            // from a previously painted cell does not leak in.
            switch (col) {
            case 0:
                // 0x200: install, 0x100: remove, 0x8: upgrade.
                if ((addon.flags & 0x200) != 0 ||
                    (addon.flags & 0x100) != 0) {
                    // For example, flags 0x208 show the upgrade icon, 0x008 the unchecked upgrade
                    // icon, and 0x000 the unchecked plain icon.
                    if ((addon.flags & 0x8) != 0) {
                        setIcon(upgradeIcon);
                    } else {
                        setIcon(doItIcon);
                    }
                } else {
                    if ((addon.flags & 0x8) != 0) {
                        setIcon(dontUpgradeIcon);
                    } else {
                        setIcon(dontDoItIcon);
                    }
                }
                setText(null);
                break;
			
            case 1:
                setText(addon.category.toString());
                setIcon(null);
                break;
	
            case 2:
                // The user-contributed marker appears only in the install variant, next to the
                // name.
                if (isRemovePane) {
                    setIcon(null);
                } else {
                    if (addon.isUserContributed()) { 
                        setIcon(userContributedIcon);
                    } else {
                        setIcon(null);
                    }
                }
				
                // 0x40: obsolete add-on.
                if ((addon.flags & 0x40) != 0) {
                    // An obsolete add-on's name is replaced with a message built from it;
                    // otherwise the text comes from the model value.
                    String name = Msg.msg("obsoleteAddon", addon.name);
                    setText(name);
                }					
                break;
			
            case 3:
                setIcon(null);
                break;
			
            default:
                // A missing version shows a dash, a plus flag adds "+", and any other version
                // keeps the text set by the superclass.
                if (addon.xxeVersion == null) {
                    setText("-");
                } else if (addon.xxeVersionPlus) {
                    setText(addon.xxeVersion.toString() + "+");
                }
				
                setIcon(null);
                break;
            }
			
            // Greys the cell when bit 0x4 or bit 0x10 is set; for example, flags 0x10 are disabled
            // while flags 0x08 stay enabled.
            setEnabled((addon.flags & 0x14) == 0);			   
			
            if (isSelected == true) {
                setBackground(selectedColor);
            } else {
                // In the remove variant an unselected row's colour tells a system-wide install
                // from a user install.
                if (isRemovePane) {
                    // 0x2: system-wide installation.
                    if ((addon.flags & 0x2) != 0) {
                        setBackground(systemInstallColor);
                    } else {
                        setBackground(userInstallColor);
                    }
                } else {
                    setBackground(Color.white);
                }
            }			
			
			
            // Bit 0x20 switches the row to the italic variant of the table font; both fonts are
            // set explicitly because the component is reused for every cell.
            if ((addon.flags & 0x20) != 0) {
                setFont(symlinkFont);
            } else {
                setFont(normalFont);
            }

            return this;
        }
    }

    // ---

    private static 
    ImageIcon userContributedIcon;
}
