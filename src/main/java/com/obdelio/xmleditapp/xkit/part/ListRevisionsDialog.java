/*
 * Lets the user pick revisions of one file from a list and returns the choice as a Selection.
 * selectRevisions stores the drive, path, starting revisions and two permission flags, then shows
 * the dialog. A one-shot timer then fills the list, replacing the revisions with the drive's own
 * listing when a drive is given. Selecting rows turns the open and compare buttons on or off
 * according to the flags, and open, compare or cancel stores the result and disposes the dialog.
 * RevisionRenderer draws each row as HTML, numbered so that the last row is 1.
 */
package com.obdelio.xmleditapp.xkit.part;

import static com.obdelio.xmleditapp.xkit.part.Msg.msg;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HelpSystem;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.guiutil.ZebraRenderer;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.XMLText;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.Revision;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.Timer;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Listens to its own list for selection changes, to update the buttons, and for double clicks, to
 * open the selection.
 */
public final class ListRevisionsDialog extends DialogBase
    implements ListSelectionListener, MouseListener
{
    private MultiLineJLabel prompt;
    private JList revisionList;

    //---

    private Drive drive;
    private String path;
    private boolean canOpen;
    private boolean canCompare;
    /**
     * Array handed to the list, so the indices in a Selection are positions in this same array.
     */
    private Revision[] revisions;
    /**
     * Set by openRevisions or compareRevisions and cleared by cancel; selectRevisions returns it.
     */
    private Selection result;

    //---

    public ListRevisionsDialog(Component dialogAnchor)
    {
        super(dialogAnchor,
              DialogUtil.dialogTitle(msg("BFP.listRevisionsAction")),
              23);

        initGlassPane();
    }

    protected Component createForm()
    {
        JPanel form = new JPanel(DialogUtil.pxBorderLayout(2, 2));

        // The placeholder argument is swapped for the real path in selectRevisions before the
        // dialog is shown.
        prompt = new MultiLineJLabel(msg("LRD.revisions", "???"));
        form.add(prompt, BorderLayout.NORTH);

        //---

        revisionList = new JList();

        // Rebuilds the list font in plain style, keeping the same family and size.
        Font font = revisionList.getFont();
        revisionList.setFont(
                new Font(font.getFamily(), Font.PLAIN, font.getSize()));
        // Multiple intervals allow several revisions to be opened at once, or exactly two to be
        // compared.
        revisionList.setSelectionMode(
                    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        revisionList.setCellRenderer(new RevisionRenderer());
        revisionList.setVisibleRowCount(20);
        revisionList.addListSelectionListener(this);
        revisionList.addMouseListener(this);
        form.add(new JScrollPane(revisionList), BorderLayout.CENTER);

        return form;
    }

    /**
     * With canOpen false both buttons stay disabled whatever is selected. Compare also needs
     * canCompare and exactly two rows, so with both flags on, three selected rows enable open
     * only.
     */
    public void valueChanged(ListSelectionEvent e)
    {
        boolean canOpen2 = false;
        boolean canCompare2 = false;

        if(canOpen)
        {
            int[] indices = revisionList.getSelectedIndices();
            canOpen2 = (indices != null && indices.length > 0);
            canCompare2 = (canCompare && canOpen2 && indices.length == 2);
        }

        dialogButtons[0].setEnabled(canOpen2);
        dialogButtons[1].setEnabled(canCompare2);
    }

    /**
     * A double click goes through openRevisions, so it keeps the canOpen check and does nothing
     * when no row is selected.
     */
    public void mouseClicked(MouseEvent e)
    {
        if(e.getClickCount() == 2)
            openRevisions();
    }

    public void mousePressed(MouseEvent e) {}
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}

    /**
     * Builds four buttons in one row: open, compare, help and cancel. They sit at indices 0 to 3
     * of dialogButtons, which valueChanged and selectRevisions rely on.
     */
    protected Component createButtonsPane(int options, GridBagConstraints c)
    {
        // Fill and weight are set on the caller's constraints for this panel; c is then rebound to
        // fresh constraints for the buttons inside it.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;

        dialogButtons = new JButton[4];

        JPanel buttons = new JPanel(new GridBagLayout());
        c = new GridBagConstraints();

        String text;

        text = msg("LRD.openRevisions");
        dialogButtons[0] = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(dialogButtons[0], text);
        dialogButtons[0].setActionCommand("openRevisions");
        dialogButtons[0].addActionListener(this);

        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        buttons.add(dialogButtons[0], DialogUtil.px(c));

        text = msg("LRD.compareRevisions");
        dialogButtons[1] = new JButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(dialogButtons[1], text);
        dialogButtons[1].setActionCommand("compareRevisions");
        dialogButtons[1].addActionListener(this);

        ++c.gridx;
        c.anchor = GridBagConstraints.WEST;
        c.insets.left = 5;
        buttons.add(dialogButtons[1], DialogUtil.px(c));

        // The help button gets no action command or listener here; it is passed to HelpSystem with
        // the id listRevisionsDialog.
        dialogButtons[2] = new JButton();
        DialogUtil.setHelpText(dialogButtons[2]);
        HelpSystem.configureHelpButton(dialogButtons[2], "listRevisionsDialog");
        ++c.gridx;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.CENTER;
        c.insets.left = 20;
        buttons.add(dialogButtons[2], DialogUtil.px(c));

        // With fill NONE and anchor EAST, cancel keeps its natural size at the right end of the
        // row.
        dialogButtons[3] = new JButton();
        DialogUtil.setCancelText(dialogButtons[3]);
        dialogButtons[3].setActionCommand("cancel");
        dialogButtons[3].addActionListener(this);
        ++c.gridx;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        c.insets.left = 20;
        buttons.add(dialogButtons[3], DialogUtil.px(c));

        return buttons;
    }

    /**
     * Does nothing when opening is not allowed; with no selected row getSelection returns null and
     * the dialog stays open.
     */
    public void openRevisions()
    {
        if(canOpen) {
            result = getSelection(false);
            if(result == null)
                return;

            setVisible(false);
            dispose();
        }
    }

    /**
     * Works like openRevisions, but getSelection demands exactly two rows, so any other count
     * leaves the dialog open.
     */
    public void compareRevisions()
    {
        if(canCompare) {
            result = getSelection(true);
            if(result == null)
                return;

            setVisible(false);
            dispose();
        }
    }

    /**
     * Returns null for an empty selection, or for compare with other than two rows; rows {0,3}
     * with compare give a Selection, rows {0,1,2} do not.
     */
    private Selection getSelection(boolean compare)
    {
        int[] indices = revisionList.getSelectedIndices();

        if(indices == null ||
           indices.length == 0 ||
           (compare && indices.length != 2))
        {
            return null;
        }
        else
            return new Selection(revisions, indices, compare);
    }

    /**
     * A null result makes selectRevisions report that nothing was chosen.
     */
    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    /**
     * The passed revisions are shown as is only when drive is null; otherwise listRevisions
     * replaces them.
     */
    public Selection selectRevisions(Drive drive, Revision[] revisions,
                                     String path,
                                     boolean canOpen, boolean canCompare)
    {
        this.drive = drive;
        this.revisions = revisions;
        this.path = path;
        this.canOpen = canOpen;
        this.canCompare = canCompare;

        prompt.setText(msg("LRD.revisions", path));
        // Both action buttons start disabled until valueChanged sees a selection; open becomes the
        // root pane's default button for Enter.
        dialogButtons[0].setEnabled(false);
        dialogButtons[1].setEnabled(false);
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);

        // The Swing Timer fires once on the event thread 250 ms after start, so the list is filled
        // while the dialog is showing, under a wait cursor.
        Timer timer = new Timer(250, new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    waitCursor(true);
                    try {
                        listRevisions();
                    } finally {
                        waitCursor(false);
                    }
                }
            });
        timer.setRepeats(false);
        timer.start();

        // Reset before showing, so a null return means neither open nor compare stored a
        // selection.
        result = null;
        setVisible(true);

        return result;
    }

    /**
     * With a drive, the current array is dropped and replaced by the drive's listing; if that
     * fails, an error is shown and the list ends up empty.
     */
    private void listRevisions()
    {
        if(drive != null) {
            revisions = null;
            try {
                revisions = drive.listRevisions(path);
            } catch(Exception e) {
                Alert.showError(this,
                        msg("LRD.cannotListRevisions", path,
                            ThrowableUtil.reason(e)));
            }
        }

        // Null becomes an empty array so the list and later Selections always get an array.
        if(revisions == null)
            revisions = new Revision[0];

        revisionList.setListData(revisions);
        // Scrolls to the first row and gives the list focus so keyboard selection can start at
        // once.
        revisionList.ensureIndexIsVisible(0);
        revisionList.requestFocus();
    }

    //----------------------------------------------------------------------
    // Classes
    //----------------------------------------------------------------------

    public static final class Selection
    {
        /**
         * The whole revision array that was shown, not only the chosen entries; indices point into
         * it.
         */
        public final Revision[] revisions;
        public final int[] indices;
        public final boolean compare;

        public Selection(Revision[] revisions, int[] indices, boolean compare)
        {
            this.revisions = revisions;
            this.indices = indices;
            this.compare = compare;
        }
    };

    /**
     * Draws each Revision as one HTML line: a grey monospace row number, the date, the creator
     * padded or cut to 40 characters, and the file size, with four non-breaking spaces between
     * columns.
     */
    private static final class RevisionRenderer extends ZebraRenderer
    {
        private SimpleDateFormat dateFormat;
        private int listSize;
        private String indexFormat;

        public Component getListCellRendererComponent(JList list, Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus)
        {
            // The date format and number width are set up on the first call and reused for every
            // later row.
            if(dateFormat == null) {
                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                                                  Locale.US);

                listSize = list.getModel().getSize();
                int n = Integer.toString(listSize).length();
                // Pads numbers to the digit count of the list size: 12 rows give %02d, so index 0
                // shows 12 and index 11 shows 01; fewer than 10 rows use plain %d.
                indexFormat = (n == 1 ? "%d" : ("%0" + n + 'd'));
            }

            if(value != null && value instanceof Revision) {
                Revision revision = (Revision) value;

                StringBuilder buffer = new StringBuilder("<html>");
                buffer.append("<tt style=\"font-size: 90%; " +
                              "background-color: #F0F0F0\">");
                // Revisions are numbered from the last one.
                buffer.append(
                        String.format(indexFormat, listSize - index));
                buffer.append("</tt>");
                // Non-breaking spaces are used because HTML collapses runs of ordinary spaces,
                // which would undo the padding.
                buffer.append('\u00A0'); buffer.append('\u00A0');
                buffer.append('\u00A0'); buffer.append('\u00A0');

                Date date = revision.getDate();
                // A missing date becomes a 20-character blank with a dash in the middle.
                if(date == null)
                    appendMissing(20, buffer);
                else {
                    String s = dateFormat.format(date);
                    // Date and creator text are escaped because the cell is rendered as HTML.
                    XMLText.escapeXML(s, buffer);
                }
                buffer.append('\u00A0'); buffer.append('\u00A0');
                buffer.append('\u00A0'); buffer.append('\u00A0');

                String s = revision.getCreator();
                if(s == null)
                    appendMissing(40, buffer);
                else {
                    int n = s.length();
                    // Long creators keep their first 20 and last 19 characters around an ellipsis.
                    // A 50-character name keeps characters 0 to 19 and 31 to 49.
                    if(n > 40) {
                        XMLText.escapeXML(s.substring(0, 20), buffer);
                        buffer.append('\u2026'); // ellipsis
                        XMLText.escapeXML(s.substring(n - 19), buffer);
                    } else {
                        XMLText.escapeXML(s, buffer);
                        // Shorter creators are padded with non-breaking spaces up to 40
                        // characters.
                        for(int i = n; i < 40; ++i)
                            buffer.append('\u00A0');
                    }
                }
                buffer.append('\u00A0'); buffer.append('\u00A0');
                buffer.append('\u00A0'); buffer.append('\u00A0');

                long fileSize = revision.getSize();
                // A negative size is left out, with no placeholder.
                if(fileSize >= 0) {
                    s = FileUtil.formatFileSize(fileSize);
                    XMLText.escapeXML(s, buffer);
                }

                // Values that are not Revisions skip this block and reach the superclass
                // unchanged.
                value = buffer.toString();
            }

            super.getListCellRendererComponent(list, value,
                                               index, isSelected, cellHasFocus);
            return this;
        }

        /**
         * Writes width characters: width/2 non-breaking spaces, a dash, then spaces up to width.
         * For 20 that is 10 spaces, the dash, and 9 spaces.
         */
        private static void appendMissing(int width, StringBuilder buffer)
        {
            int i = width/2;
            int count = 0;

            for(count = 0; count < i; ++count)
                buffer.append('\u00A0');
            buffer.append('-');
            ++count;
            for(; count < width; ++count)
                buffer.append('\u00A0');
        }
    }
}
