/*
 * Runs a modal dialog in which the user decides, for each resource a document refers to, whether
 * to ignore it, reference it at a new location, or copy it there. getResources loads the caller's
 * rows into a three-column table (source, action, destination), shows the dialog, and after the
 * modal show ends returns whatever ok() or cancel() left in result. Edits go through
 * ResourceTableModel, which keeps each row's action and newLocation in step, and the three bulk
 * buttons rewrite every row the same way. ok() checks rows in table order, stops at the first bad
 * one, selects it and reports it, and otherwise collects the rows that are not ignored. A popup
 * trigger on the source cell of a row with an included element opens a ResourceScannerDialog on
 * that single resource.
 */
package com.obdelio.xmleditapp.app;

import com.obdelio.xmledit.awtutil.Bitmap;
import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.edit.ResourceScanner;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URLUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class ResourcesDialog extends JDialog implements ActionListener, MouseListener
{
    /**
     * Owner frame, kept so that getResources can center the dialog on it every time it is shown.
     */
    private Frame frame;
    /**
     * Shows the document URL; its placeholder text is replaced in getResources.
     */
    private JLabel docLabel;
    /**
     * Shows the save URL; its placeholder text is replaced in getResources.
     */
    private JLabel saveLabel;
    private ResourceTableModel tableModel;
    private JTable table;

    private URL docURL;
    private URL saveURL;
    /**
     * May be null, in which case the popup listing of sub-resources is never offered.
     */
    private ResourceScanner resourceScanner;

    /**
     * Stays null until ok() succeeds; cancel() resets it to null, so closing, Escape and Cancel
     * all make getResources return null.
     */
    private ResourceInfo[] result = null;

    // Actions: 0 = ignore, 1 = reference, 2 = copy.
    private static final ResourceAction[] RESOURCE_ACTIONS=
        new ResourceAction[] {
            new ResourceAction(Msg.msg("res.ignore"),
                0),
            new ResourceAction(Msg.msg("res.reference"),
                1),
            new ResourceAction(Msg.msg("res.copy"),
                2)};

    /**
     * Builds the whole GridBagLayout once: the icon spans five rows in column 0, the captions, URL
     * labels and question sit in column 1, and the table and the two button rows span both
     * columns.
     */
    public ResourcesDialog(Frame frame)
    {
        super(frame, Msg.msg("res.title"), true);
        this.frame = frame;

        // Closing the window goes through cancel() so that an open cell edit is discarded and
        // result is left null.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent ev)
            {
                cancel();
            }
        });

        JPanel panel = (JPanel) getContentPane();
        panel.setLayout(new GridBagLayout());

        // Escape anywhere inside the dialog reaches actionPerformed with the command "cancel".
        panel.registerKeyboardAction(this, "cancel",
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets.top = 5;
        constraints.insets.bottom = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;

        constraints.gridx = 0; constraints.gridy = 0;

        JLabel icon = new JLabel(
            new ImageIcon(AuthenticationDialog.class.getResource("resources.gif")));
        // A grid height of 5 lets the icon span the two caption rows, the two URL rows and the
        // question row.
        constraints.gridheight = 5;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.ipadx = 2;
        constraints.ipady = 2;
        panel.add(icon, constraints);

        JLabel docCaptionLabel = new JLabel(Msg.msg("res.document"));
        ++constraints.gridx;
        constraints.gridheight = 1;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.ipadx = 0;
        constraints.ipady = 0;
        // The caption gets no bottom inset and the value label below it no top inset, so each
        // caption sits directly on its URL.
        constraints.insets.bottom = 0;
        panel.add(docCaptionLabel, constraints);

        docLabel = new JLabel("<Source URL>");
        ++constraints.gridy;
        constraints.insets.top = 0;
        panel.add(docLabel, constraints);

        JLabel saveCaptionLabel = new JLabel(Msg.msg("res.savedAs"));
        ++constraints.gridy;
        panel.add(saveCaptionLabel, constraints);

        saveLabel = new JLabel("<Destination URL>");
        ++constraints.gridy;
        constraints.insets.bottom = 5;
        panel.add(saveLabel, constraints);

        MultiLineLabel labels = new MultiLineLabel(Msg.msg("res.question"));
        labels.setFont(saveCaptionLabel.getFont());
        ++constraints.gridy;
        constraints.insets.top = 5;
        panel.add(labels, constraints);

        // createTable also assigns the table and tableModel fields, so any use of table, such as
        // adding the mouse listener below, must come after this call.
        JScrollPane scrollPane = createTable();
        // A grid width of 2 with weights of 1 makes the table span both columns and take all extra
        // space on resize; the button rows reset fill and weights so they keep their preferred
        // size.
        constraints.gridx = 0; constraints.gridwidth = 2;
        ++constraints.gridy;
        constraints.anchor = GridBagConstraints.CENTER;
        constraints.insets.top = 15;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.weighty = 1;
        panel.add(scrollPane, constraints);

        table.addMouseListener(this);

        // First button row: the bulk actions, whose commands actionPerformed maps to
        // changeAllActions codes 0, 1 and 2.
        JPanel bp = new JPanel(new GridLayout(1, 3, 5, 0));
        ++constraints.gridy;
        constraints.insets.top = 0;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.weighty = 0;
        panel.add(bp, constraints);

        String s = Msg.msg("res.ignoreAll");
        JButton bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        bt.setActionCommand("ignoreAll");
        bt.addActionListener(this);
        bp.add(bt);

        s = Msg.msg("res.referenceAll");
        bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        bt.setActionCommand("referenceAll");
        bt.addActionListener(this);
        bp.add(bt);

        s = Msg.msg("res.copyAll");
        bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        bt.setActionCommand("copyAll");
        bt.addActionListener(this);
        bp.add(bt);

        bp = new JPanel(new GridLayout(1, 3, 10, 0));
        ++constraints.gridy;
        constraints.insets.top = 15;
        panel.add(bp, constraints);

        s = Msg.msg("ok");
        bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        bt.setActionCommand("ok");
        bt.addActionListener(this);
        bp.add(bt);

        s = Msg.msg("help");
        bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        // The help button gets no action command; Help.setHelpButton sets up what it does.
        bp.add(bt);
        Help.setHelpButton(bt, "resourcesDialog");

        s = Msg.msg("cancel");
        bt = new JButton(DialogUtil.buttonLabel(s));
        DialogUtil.setMnemonic(bt, s);
        bt.setActionCommand("cancel");
        bt.addActionListener(this);
        bp.add(bt);

        // This first pack sizes the dialog around the placeholder labels; getResources packs again
        // once the real URLs are set.
        pack();

        setResizable(true);
    }

    /**
     * Blocks inside setVisible(true) because the dialog is modal, then returns result: null on
     * cancel, or the model's rows whose action is reference or copy, in table order.
     */
    public ResourceInfo[] getResources(ResourceInfo[] resources,
                                       URL docURL,
                                       URL saveURL,
                                       ResourceScanner resourceScanner)
    {
        this.docURL = docURL;
        this.saveURL = saveURL;
        this.resourceScanner = resourceScanner;

        docLabel.setText(URLUtil.toLabel(docURL));
        saveLabel.setText(URLUtil.toLabel(saveURL));

        // Same object as the tableModel field, which createTable stored.
        ResourceTableModel tableModel = (ResourceTableModel)
            table.getModel();
        // Replaces every row, so the dialog can be reused for another call.
        tableModel.setResources(resources);

        pack();
        setLocationRelativeTo(frame); // centered on this dialog's owner

        table.requestFocus();

        // Returns only after ok() or cancel() has hidden and disposed the dialog.
        setVisible(true);

        return result;
    }

    // MouseListener implementation..........................................

    public void mousePressed(MouseEvent event)
    {
        // Popup triggers are checked on both press and release because AWT reports isPopupTrigger
        // on press on some platforms and on release on others.
        listSubResources(event);
    }

    public void mouseReleased(MouseEvent event)
    {
        listSubResources(event);
    }

    public void mouseClicked(MouseEvent event)
    {
    }

    public void mouseEntered(MouseEvent event)
    {
    }

    public void mouseExited(MouseEvent event)
    {
    }

    /**
     * Acts only on a popup trigger that lands on a real row (rowAtPoint gives -1 below the last
     * row) in the source column, and only for a row with an included element when a scanner is
     * available; the new dialog is given that one row's location URL.
     */
    private void listSubResources(MouseEvent event)
    {
        if (event.isPopupTrigger()) {
            Point p = event.getPoint();
            
            int row = table.rowAtPoint(p);
            int col = table.columnAtPoint(p);

            if (row >= 0 && col == 0) {
                ResourceTableModel model = (ResourceTableModel)
                    table.getModel();
                ResourceInfo r = model.getResource(row);

                if (r.includedElement != null &&
                    resourceScanner != null) {
                    ResourceScannerDialog d =
                        new ResourceScannerDialog(this);
                    d.getResources(resourceScanner,
                        new URL[] {r.getLocation()},
                        false);
                }
            }
        }
    }

    // ActionListener implementation.........................................

    public void actionPerformed(ActionEvent event)
    {
        // Maps the commands set on the buttons and on the Escape key to their handlers; other
        // commands are ignored.
        String cmd = event.getActionCommand();

        if (cmd.equals("ok")) {
            ok();
        } else if (cmd.equals("cancel")) {
            cancel();
        } else if (cmd.equals("ignoreAll")) {
            changeAllActions(0);
        } else if (cmd.equals("referenceAll")) {
            changeAllActions(1);
        } else if (cmd.equals("copyAll")) {
            changeAllActions(2);
        }
    }

    /**
     * Commits any open cell edit first so that a pending editor value cannot later be written over
     * the new bulk values; if the editor refuses to stop, nothing changes.
     */
    private void changeAllActions(int action)
    {
        // Commit the cell being edited, if any.
        TableCellEditor tce = table.getCellEditor();
        if (tce != null && !tce.stopCellEditing()) {
            return;
        }
        table.clearSelection();

        ResourceTableModel tableModel = (ResourceTableModel)
            table.getModel();
        ResourceInfo[] resources = tableModel.getResources();

        for (int i = 0; i < resources.length; i++) {
            ResourceInfo r = resources[i];
            r.action = action;

            // Ignore restores the original location, reference uses referenceAs and copy uses
            // copyTo; for example copyAll on a row whose copyTo is null leaves an empty
            // destination, which ok() then reports as missing.
            switch (action) {
            case 0:
                r.newLocation = r.location;
                break;
            case 1:
                r.newLocation = r.referenceAs;
                break;
            default:
                r.newLocation = r.copyTo;
                break;
            }

            // Keeps newLocation non-null so that ok() can trim it and test its length.
            if (r.newLocation == null) {
                r.newLocation = "";
            }
        }

        // One data-changed event repaints every row, including the greying of destination cells.
        tableModel.fireTableDataChanged();
    }

    /**
     * Validates and, if every row passes, stores the result and closes; on the first failure it
     * leaves the dialog open with the bad row selected.
     */
    private void ok()
    {
        // Commit the cell being edited, if any.
        TableCellEditor tce = table.getCellEditor();
        if (tce != null && !tce.stopCellEditing()) {
            return;
        }
        table.clearSelection();

        ResourceTableModel tableModel = (ResourceTableModel)
            table.getModel();
        ResourceInfo[] resources = tableModel.getResources();

        // message and iErr record the first failing row; the loop label lets a break inside the
        // switch leave the whole for loop.
        String message = null;
        int iErr = -1;

        // Check for errors.

        ArrayList result = new ArrayList();
        // Maps each copy destination URL to the first row that claimed it, so that two rows
        // copying to one place can be detected.
        Map filesToCopy = new HashMap();

        loop:
        for (int i = 0; i < resources.length; i++) {
            ResourceInfo r = resources[i];

            switch (r.action) {
            // Ignored rows are neither checked nor added to the result.
            case 0:
                break;

            case 1:
            case 2:
                {
                    String location = r.location;
                    // The trimmed value is written back into the row, so returned rows carry
                    // trimmed destinations.
                    r.newLocation = r.newLocation.trim();
                    String newLocation = r.newLocation;

                    URL url = r.getLocation(); // location
                    // A null URL from getLocation is reported as an invalid source location.
                    if (url == null) {
                        message = Msg.msg("res.invalidLocation", location);
                        iErr = i;
                        break loop;
                    }

                    if (newLocation.length() == 0) {
                        message = Msg.msg("res.missingNewLocation", location);
                        iErr = i;
                        break loop;
                    }

                    // The destination is resolved against saveURL; a null URL is reported as an
                    // invalid destination.
                    URL newUrl = r.getNewLocation(saveURL);
                    if (newUrl == null) {
                        message = Msg.msg("res.invalidLocation", newLocation);
                        iErr = i;
                        break loop;
                    }

                    // Added before the copy checks, but on any later failure the whole list is
                    // dropped, because this.result is assigned only when no message was set.
                    result.add(r);

                    // Copy rows must also have a source that exists (when that can be checked), a
                    // destination different from the source, and a destination not already used by
                    // an earlier copy row; for example, if rows A and B both copy to x.png, A is
                    // stored in the map and B's error names both A's and B's locations.
                    if (r.action == 2) {
                        if (!fileExists(url)) {
                            message = Msg.msg("res.missingResource", location);
                            iErr = i;
                            break loop;
                        }

                        if (newUrl.equals(url)) {
                            message = Msg.msg("res.cannotCopyToItself", location);
                            iErr = i;
                            break loop;
                        }

                        ResourceInfo o = (ResourceInfo) filesToCopy.get(newUrl);
                        if (o != null) {
                            message = Msg.msg("res.cannotCopyToSameLocation",
                                                   o.location, location, newLocation);
                            iErr = i;
                            break loop;
                        }

                        filesToCopy.put(newUrl, r);
                    }
                }
                break;
            }
        }

        // Focus goes to the table and the failing row is selected before the error box, so the
        // user sees which row to fix.
        if (message != null) {
            table.requestFocus();
            table.setRowSelectionInterval(iErr, iErr);
            CommonDialog.showError(this, message);
            return;
        }

        // An array of exactly result.size() lets toArray fill this.result itself.
        this.result = new ResourceInfo[result.size()];
        result.toArray(this.result);

        // Hiding ends the modal show inside getResources, which then returns this.result.
        setVisible(false);
        dispose();
    }

    /**
     * Treating non-file URLs as existing means the missing-resource check only rejects copies
     * whose source maps to a local file that is absent.
     */
    private static final boolean fileExists(URL url)
    {
        File file = FileUtil.urlToFile(url);
        if (file == null) {
            return true; // Not a file URL: cannot be checked.
        } else {
            return file.exists();
        }
    }

    // package-private
    final void cancel()
    {
        // Unlike ok() and changeAllActions, the open edit is discarded rather than committed.
        TableCellEditor tce = table.getCellEditor();
        if (tce != null) {
            tce.cancelCellEditing();
        }

        result = null;
        setVisible(false);
        dispose();
    }

    // ......................................................................

    private JScrollPane createTable()
    {
        // Builds the model and table and stores both in fields used by the rest of the dialog.
        tableModel = new ResourceTableModel();
        table = new JTable(tableModel);
        table.setRowSelectionAllowed(true);
        table.setColumnSelectionAllowed(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        table.setShowGrid(true);

        // One point smaller than the table's default font but never below 10; for example, 12
        // becomes 11 and 10 stays 10.
        Font plain9 = new Font(table.getFont().getFamily(),
                               Font.PLAIN,
                               Math.max(10, table.getFont().getSize()-1));
        table.setFont(plain9);

        TableColumnModel columnModel = table.getColumnModel();
        FontMetrics fontMetrics = table.getFontMetrics(plain9);
        // Minimum width of the source and destination columns: 40 'x' widths plus 10 pixels, for
        // example 290 pixels when 'x' is 7 pixels wide.
        int minColumnWidth = 10+40*fontMetrics.charWidth('x');
        String s;
        TableColumn column;
        int width;
        int totalWidth = 0;

        s = Msg.msg("res.source");
        width = fontMetrics.stringWidth(s);
        if (width < minColumnWidth) {
            width = minColumnWidth;
        }

        column = columnModel.getColumn(0);
        column.setHeaderValue(s);
        column.setPreferredWidth(width);
        column.setResizable(true);
        totalWidth += width;

        Color appResColor = table.getForeground();
        column.setCellRenderer(new SrcLocationRenderer(appResColor));


        s = Msg.msg("res.action");
        width = fontMetrics.stringWidth(s);

        // The action column is as wide as the largest of its header, each action label plus 20
        // pixels, and the combo box's preferred width.
        for (int i = 0; i < RESOURCE_ACTIONS.length; i++) {
            ResourceAction ra = RESOURCE_ACTIONS[i];
            int w = 20+fontMetrics.stringWidth(ra.label);
            if (width < w) {
                width = w;
            }
        }

        JComboBox combo = new JComboBox(RESOURCE_ACTIONS);
        combo.setFont(plain9);
        Dimension dim = combo.getPreferredSize();
        if (width < dim.width) {
            width = dim.width;
        }

        column = columnModel.getColumn(1);
        column.setHeaderValue(s);
        column.setPreferredWidth(width);
        // The action column keeps a fixed width; only the two location columns resize.
        column.setResizable(false);
        column.setCellRenderer(new ActionRenderer(appResColor));
        totalWidth += width;

        DefaultCellEditor editor = new DefaultCellEditor(combo);
        // With a click count of 1, a single click opens the combo box.
        editor.setClickCountToStart(1);
        column.setCellEditor(editor);


        s = Msg.msg("res.destination");
        width = fontMetrics.stringWidth(s);
        if (width < minColumnWidth) {
            width = minColumnWidth;
        }

        column = columnModel.getColumn(2);
        column.setHeaderValue(s);
        column.setPreferredWidth(width);
        column.setResizable(true);
        column.setCellRenderer(new DstLocationRenderer());
        totalWidth += width;

        // Text editor for destinations; whether a row may use it is decided by isCellEditable.
        JTextField field = new JTextField();
        field.setFont(plain9);
        editor = new DefaultCellEditor(field);
        editor.setClickCountToStart(1);
        column.setCellEditor(editor);

        JScrollPane scrollPane = new JScrollPane(table);
        // Width is the sum of the column widths plus 15 pixels; height is 11 times the font's line
        // height.
        scrollPane.setPreferredSize(
            new Dimension(totalWidth+15,
                11*fontMetrics.getHeight()) );

        return scrollPane;
    }

    /**
     * Combo box item: toString gives the label the combo box and the renderer display, and action
     * is the code that setValueAt stores in the row.
     */
    private static final class ResourceAction
    {
        public String label;
        public int action;

        public ResourceAction(String label, int action)
        {
            this.label = label;
            this.action = action;
        }

        public String toString()
        {
            return label;
        }
    }

    /**
     * Holds the dialog's rows in an array; row indices are the same in the view, ok() and the
     * returned result, since the table has no sorter.
     */
    private static final class ResourceTableModel extends AbstractTableModel
    {
        public ResourceTableModel()
        {
            // Starts empty so getRowCount works before setResources is called.
            resources = new ResourceInfo[0];
        }

        /**
         * Fills rows from copy() of each given entry and sets the starting destination to copyTo
         * for copy rows and to referenceAs for the others, with null turned into "". A null
         * argument gives an empty table.
         */
        public void setResources(ResourceInfo[] resources)
        {
            if (resources != null) {
                this.resources = new ResourceInfo[resources.length];

                for (int i = 0; i < resources.length; i++) {
                    ResourceInfo r = resources[i].copy();

                    if (r.action == 2) {
                        r.newLocation = r.copyTo;
                    } else {
                        r.newLocation = r.referenceAs;
                    }

                    if (r.newLocation == null) {
                        r.newLocation = "";
                    }

                    this.resources[i] = r;
                }

                // Rows whose includedElement is null go after rows that have one. Rows with the
                // same nullness of includedElement are ordered by location.
                if (this.resources.length > 1) {
                    // Sorting happens after each destination is set, so the table, ok()'s error
                    // selection and the returned array all follow the sorted order, not the
                    // caller's order.
                    Arrays.sort(this.resources, new Comparator() {
                        public int compare(Object o1, Object o2)
                        {
                            ResourceInfo a = (ResourceInfo) o1;
                            ResourceInfo b = (ResourceInfo) o2;

                            if ((a.includedElement == null) != (b.includedElement == null)) {
                                if (a.includedElement == null) {
                                    return Integer.MAX_VALUE;
                                } else {
                                    return Integer.MIN_VALUE;
                                }
                            }

                            return a.location.compareTo(b.location);
                        }
                    });
                }
            } else {
                this.resources = new ResourceInfo[0];
            }

            // Tells the table that every row changed, so an earlier, larger set of rows is not
            // kept on screen.
            fireTableDataChanged();
        }

        /**
         * Returns the live array; changeAllActions and ok() change its rows in place.
         */
        public ResourceInfo[] getResources()
        {
            return resources;
        }

        public ResourceInfo getResource(int row)
        {
            return resources[row];
        }

        // AbstractTableModel.................................................

        private ResourceInfo[] resources;

        public int getColumnCount()
        {
            // Source, action and destination.
            return 3;
        }

        public int getRowCount()
        {
            return resources.length;
        }

        public boolean isCellEditable(int row, int col)
        {
            boolean editable = false;

            switch (col) {
            case 0:
                editable = false; // Source
                break;
            case 1:
                editable = true; // Action
                break;
            default:
                // Ignored rows have no destination to edit.
                editable = (resources[row].action != 0); // Destination
                break;
            }

            return editable;
        }

        public Object getValueAt(int row, int col)
        {
            Object result;
            ResourceInfo r = resources[row];

            switch (col) {
            case 0:
                result = r.location;
                break;
            case 1:
                // The index into RESOURCE_ACTIONS is the action code itself, so an action must be
                // 0, 1 or 2.
                result = RESOURCE_ACTIONS[r.action];
                break;
            default:
                result = r.newLocation;
                break;
            }

            return result;
        }

        /**
         * Column 0 is read-only and ignored here.
         */
        public void setValueAt(Object value, int row, int col)
        {
            ResourceInfo r = resources[row];

            switch (col) {
            case 0:
                break;
            case 1:
                // Choosing an action resets the destination to that action's default and drops any
                // typed text; both cells are refreshed so the destination's greying follows the
                // new action.
                r.action = ((ResourceAction) value).action;

                switch (r.action) {
                case 0:
                    r.newLocation = r.location; // Keep the original location.
                    break;
                case 1:
                    r.newLocation = r.referenceAs;
                    if (r.newLocation == null) {
                        r.newLocation = "";
                    }
                    break;
                default:
                    r.newLocation = r.copyTo;
                    if (r.newLocation == null) {
                        r.newLocation = "";
                    }
                    break;
                }

                fireTableCellUpdated(row, 1);
                fireTableCellUpdated(row, 2);
                break;
            default:
                // Typed text is stored as is; ok() trims it later.
                r.newLocation = (String) value;
                fireTableCellUpdated(row, 2);
                break;
            }
        }
    }

    /**
     * Greys out destination cells of ignored rows by reading the row's action straight from the
     * model.
     */
    private static final class DstLocationRenderer extends DefaultTableCellRenderer
    {
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected,
                                                       boolean focused,
                                                       int row,
                                                       int col)
        {
            super.getTableCellRendererComponent(table, value,
                selected, focused, row, col);

            ResourceTableModel model = (ResourceTableModel) table.getModel();
            ResourceInfo r = model.getResources()[row];

            // Greyed out when the action is "ignore".
            setEnabled(r.action != 0);

            return this;
        }        
    }

    /**
     * Shows the action label with an icon drawn from dropdownBitmap in the table's foreground
     * colour, placed after the text with a 2-pixel gap.
     */
    private static final class ActionRenderer extends DefaultTableCellRenderer
    {
        // width=7, height=7
        private static final Bitmap dropdownBitmap = new Bitmap(7, 7,
            new byte[] {
                (byte) 0b0000000,
                (byte) 0b0000000,
                (byte) 0b1111111,
                (byte) 0b0111110,
                (byte) 0b0011100,
                (byte) 0b0001000,
                (byte) 0b0000000
            });

        public ActionRenderer(Color appResColor)
        {
            Image image = dropdownBitmap.getImage(appResColor);
            setIcon(new ImageIcon(image));

            setIconTextGap(2);
            setHorizontalTextPosition(SwingConstants.LEADING);
        }
    }

    /**
     * Colours the source cell by row kind: rows with an included element use xincludeColor or
     * entityColor depending on isXInclude, the others the table foreground. The others get an icon
     * of the same 10 by 7 size, so every location's text starts at the same x.
     */
    private static final class SrcLocationRenderer extends DefaultTableCellRenderer
    {
        // width=10, height=7
        private static final Bitmap rightBitmap = new Bitmap(10, 7,
            new byte[] {
                (byte) 0b00000110, (byte) 0b0000000,
                (byte) 0b00011110, (byte) 0b0000000,
                (byte) 0b01111110, (byte) 0b0000000,
                (byte) 0b11111110, (byte) 0b0000000,
                (byte) 0b01111110, (byte) 0b0000000,
                (byte) 0b00011110, (byte) 0b0000000,
                (byte) 0b00000110, (byte) 0b0000000});

        private static final Bitmap emptyBitmap = new Bitmap(10, 7,
            new byte[] {
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000,
                (byte) 0b0000000, (byte) 0b0000000});

        public SrcLocationRenderer(Color appResColor)
        {
            this.appResColor = appResColor;
            // Adds 128 to green for entity rows and to blue for XInclude rows, capped at 255; for
            // example, a black foreground gives (0,128,0) and (0,0,128), and (200,200,200) gives
            // (200,255,200) for entities.
            entityColor = new Color(appResColor.getRed(),
                Math.min(255, appResColor.getGreen()+128),
                appResColor.getBlue());
            xincludeColor = new Color(appResColor.getRed(),
                appResColor.getGreen(),
                Math.min(255, appResColor.getBlue()+128));

            appResIcon = new ImageIcon(emptyBitmap.getImage(this.appResColor));
            entityIcon = new ImageIcon(rightBitmap.getImage(entityColor));
            xincludeIcon = new ImageIcon(rightBitmap.getImage(xincludeColor));

            // No gap, so the icon sits right against the text.
            setIconTextGap(0);
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean selected,
                                                       boolean focused,
                                                       int row,
                                                       int col)
        {
            super.getTableCellRendererComponent(table, value,
                selected, focused, row, col);

            ResourceTableModel model = (ResourceTableModel) table.getModel();
            ResourceInfo r = model.getResources()[row];

            // Applied on every call because the renderer component is reused for each cell.
            if (r.includedElement != null) {
                if (r.isXInclude) {
                    setForeground(xincludeColor);
                    setIcon(xincludeIcon);
                } else {
                    setForeground(entityColor);
                    setIcon(entityIcon);
                }
            } else {
                setForeground(appResColor);
                setIcon(appResIcon);
            }

            return this;
        }

        private Color appResColor;
        private Color entityColor;
        private Color xincludeColor;

        private Icon appResIcon;
        private Icon entityIcon;
        private Icon xincludeIcon;
    }
}
