/*
 * A modal Swing dialog that asks for a source URL and whether to copy it to a destination or
 * reference it by a path, then returns the answer as an Info. getInfo fills the fields from a
 * seed, shows the dialog, and returns after ok() or cancel() has set result and hidden the window;
 * the result is null on cancel. The copy/reference toggles, the home and browse buttons and the
 * source browse all call updateDestination, which rewrites the destination field from the current
 * source URL. Browsing uses a remote directory lister for http, https and ftp URLs, and a
 * JFileChooser for every other protocol.
 */
package com.obdelio.xmleditapp.command;

import com.obdelio.xmledit.awtutil.MultiLineLabel;
import com.obdelio.xmledit.awtutil.MultiLineLabelUtil;
import com.obdelio.xmledit.dialog.CommonDialog;
import com.obdelio.xmledit.dialog.DialogUtil;
import com.obdelio.xmledit.util.FileUtil;
import com.obdelio.xmledit.util.URIUtil;
import com.obdelio.xmledit.util.URLUtil;
import com.obdelio.xmleditapp.urlchooser.DAVLister;
import com.obdelio.xmleditapp.urlchooser.DirectoryLister;
import com.obdelio.xmleditapp.urlchooser.FTPLister;
import com.obdelio.xmleditapp.urlchooser.FileChooserDialog;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ResourceDialog extends JDialog implements ActionListener
{
    /**
     * One answer of the dialog; ok() always sets srcURL and dstURL and exactly one of copyTo and
     * referenceAs, while a seed passed to getInfo may leave both null.
     */
    public static final class Info
    {
        public URL srcURL;
        public String referenceAs;
        public String copyTo;
        public URL dstURL;

        /**
         * A null referenceAs is taken as the copy case, so an Info with both null prints as a copy
         * to 'null'.
         */
        public String toString()
        {
            if (referenceAs == null) {
                return "copy '" + srcURL + "' to '" + copyTo + "'";
            } else {
                return "reference '" + srcURL + "' as '" + referenceAs + "'";
            }
        }
    }

    private Window owner;

    /**
     * Replaced on each getInfo call; relative destination text is resolved against it and relative
     * paths are computed from it.
     */
    private URL dstBaseURL = null;

    private JTextField srcField;
    private ButtonGroup actionGroup;
    private JRadioButton copyToToggle;
    private JRadioButton referenceAsToggle;
    private JLabel dstLabel;
    private JTextField dstField;
    private MultiLineLabel helpLabel;
    private JButton okButton;

    /**
     * Set by ok() and cleared by cancel(); getInfo returns it once the modal setVisible call
     * returns.
     */
    private Info result = null;

    public ResourceDialog(Dialog owner)
    {
        super(owner, "", true); // Modal.

        this.owner = owner;
        initialize();
    }

    public ResourceDialog(Frame owner)
    {
        super(owner, "", true); // Modal.

        this.owner = owner;
        initialize();
    }

    private void initialize()
    {
        // Closing from the window frame takes the same path as the Cancel button, so getInfo
        // returns null.
        addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e)
                {
                    cancel();  // See below.
                }
            });

        JPanel pane = (JPanel)getContentPane();
        pane.setLayout(new GridBagLayout());

        // The "cancel" command reaches actionPerformed like a button click, and fires whichever
        // child has the focus.
        pane.registerKeyboardAction(this, "cancel", // [Esc] = Cancel.
                                    KeyStroke.getKeyStroke
                                    (KeyEvent.VK_ESCAPE, 0),
                                    JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // One constraints object is reused for every component, so each block sets only what it
        // changes and inherits the rest (insets, fill, anchor, gridwidth) from the block before;
        // moving a block changes the layout of the ones after it.
        GridBagConstraints con = new GridBagConstraints();

        con.insets.top = 5;
        con.insets.left = 5;
        con.anchor = GridBagConstraints.WEST;

        // Source.

        String msg = Msg.msg("RD.sourceURL");

        JLabel srcLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(srcLabel, msg);

        // The grid has three columns: a text field, then two small buttons; labels and panels span
        // all three.
        con.gridx = 0; con.gridy = 0; con.gridwidth = 3;
        pane.add(srcLabel, con);

        srcField = new JTextField(40);

        con.gridy++; con.gridwidth = 1;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.weightx = 1.0;

        con.insets.top = 1;
        pane.add(srcField, con);
        srcLabel.setLabelFor(srcField);

        Icon icon = new ImageIcon(ResourceDialog.class.getResource("home.gif"));
        String helpText = Msg.msg("RD.homeToolTip");

        JButton button = new JButton(icon);
        DialogUtil.setIconic(button);
        button.setToolTipText(helpText);
        button.setActionCommand("browseHome");
        button.addActionListener(this);

        // gridx becomes 1, the column right after the source field.
        con.gridx += 1;
        con.fill = GridBagConstraints.NONE;
        con.weightx = 0.0;
        con.insets.left = 1;
        con.insets.right = 1;
        pane.add(button, con);

        // icon and helpText keep these browse values and are reused for the destination button
        // below.
        icon = new ImageIcon(ResourceDialog.class.getResource("browse.gif"));
        helpText = Msg.msg("RD.browseToolTip");

        button = new JButton(icon);
        DialogUtil.setIconic(button);
        button.setToolTipText(helpText);
        button.setActionCommand("browseSource");
        button.addActionListener(this);

        con.gridx += 1;
        con.fill = GridBagConstraints.NONE;
        con.weightx = 0.0;
        con.insets.left = 0;
        con.insets.right = 5;
        pane.add(button, con);

        // What Action.

        JPanel togglePane = new JPanel(new FlowLayout(FlowLayout.LEADING, 5, 0));

        con.gridx = 0; con.gridy += 1; con.gridwidth = 3;
        con.insets.top = 10;
        con.insets.left = 5;
        pane.add(togglePane, con);

        msg = Msg.msg("RD.copyTo");
        copyToToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(copyToToggle, msg);
        copyToToggle.setActionCommand("updateDestination");
        copyToToggle.addActionListener(this);
        togglePane.add(copyToToggle);

        msg = Msg.msg("RD.referenceAs");
        referenceAsToggle = new JRadioButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(referenceAsToggle, msg);
        referenceAsToggle.setActionCommand("updateDestination");
        referenceAsToggle.addActionListener(this);
        togglePane.add(referenceAsToggle);

        actionGroup = new ButtonGroup();
        actionGroup.add(copyToToggle);
        actionGroup.add(referenceAsToggle);

        // Destination.

        msg = Msg.msg("RD.destinationURL");

        dstLabel = new JLabel(DialogUtil.buttonLabel(msg));
        DialogUtil.setDisplayedMnemonic(dstLabel, msg);

        con.gridy += 1;
        con.gridwidth = 3;
        con.insets.top = 10;
        pane.add(dstLabel, con);

        dstField = new JTextField(40);

        // The destination field spans columns 0 and 1 because only one button follows it.
        con.gridy += 1; con.gridwidth = 2;
        con.fill = GridBagConstraints.HORIZONTAL;
        con.weightx = 1.0;

        con.insets.right = 0;
        con.insets.top = 1;
        pane.add(dstField, con);
        dstLabel.setLabelFor(dstField);

        // Uses the browse icon and tooltip still held in icon and helpText.
        button = new JButton(icon);
        DialogUtil.setIconic(button);
        button.setToolTipText(helpText);
        button.setActionCommand("browseDestination");
        button.addActionListener(this);

        con.gridwidth = 1;
        // gridx goes from 0 to 2, the last column.
        con.gridx += 2;
        con.fill = GridBagConstraints.NONE;
        con.weightx = 0.0;
        con.insets.left = 1;
        con.insets.right = 5;
        pane.add(button, con);

        //

        helpLabel = MultiLineLabelUtil.newHelpLabel(Msg.msg("RD.isRelativeURL", ""));

        // The help text is created with an empty argument here; getInfo replaces it with the base
        // directory.
        con.gridwidth = 3;
        con.gridx = 0; con.gridy += 1;
        con.insets.left = 5;
        pane.add(helpLabel, con);

        // Ok and Cancel

        JPanel buttonPane = new JPanel(new GridLayout(1, 2, 10, 0));

        // gridwidth is still 3 from the help label, so the button panel spans the row and is
        // centred.
        con.gridx = 0; con.gridy += 1;
        con.insets.top = 20;
        con.insets.bottom = 5;
        con.anchor = GridBagConstraints.CENTER;
        pane.add(buttonPane, con);

        msg = Msg.msg("ok");
        okButton = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(okButton, msg);
        okButton.setActionCommand("ok");
        okButton.addActionListener(this);
        buttonPane.add(okButton);

        msg = Msg.msg("cancel");
        button = new JButton(DialogUtil.buttonLabel(msg));
        DialogUtil.setMnemonic(button, msg);
        button.setActionCommand("cancel");
        button.addActionListener(this);
        buttonPane.add(button);

        // Display.

        pack();
        setResizable(true);
    }

    /**
     * seed must be non-null, since its fields are read directly. Returns the Info built by ok(),
     * or null if the dialog was cancelled or closed.
     */
    public Info getInfo(Info seed, URL dstBaseURL, boolean isAttribute,
                        String localName)
    {
        this.dstBaseURL = dstBaseURL;

        String title, label;

        if (isAttribute) {
            title = Msg.msg("RD.editAttribute", localName);

            String s = Msg.msg("RD.destinationURL");
            s += Msg.msg("RD.valueOfAttribute", localName);
            s += ':';
            label = s;
        } else {
            title = Msg.msg("RD.editElement", localName);

            String s = Msg.msg("RD.destinationURL");
            s += Msg.msg("RD.valueOfElement", localName);
            s += ':';
            label = s;
        }

        setTitle(title);

        dstLabel.setText(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(dstLabel, label);
        helpLabel.setText(Msg.msg("RD.isRelativeURL",
                                  URLUtil.toDisplayForm(URLUtil.getDirectory(dstBaseURL))));

        srcField.setText(seed.srcURL == null ? "" : seed.srcURL.toExternalForm());

        // A seed that already names a destination keeps its text; when both copyTo and referenceAs
        // are set, the reference mode wins.
        if (seed.copyTo != null || seed.referenceAs != null) {
            if (seed.referenceAs == null) {
                copyToToggle.setSelected(true);
                dstField.setText(seed.copyTo);
            } else {
                referenceAsToggle.setSelected(true);
                dstField.setText(seed.referenceAs);
            }
        } else {
            // Decide between copyTo/referenceAs depending on where srcURL
            // is located relative to dstBaseURL.

            boolean isCopyTo = true;

            if (seed.srcURL != null) {
                // Appending '/' makes the prefix test match whole path segments, so a base
                // directory ending in /doc does not claim a source under /docs/. A source inside
                // the base directory or below it, such as .../doc/img/a.png, selects reference
                // mode; any other source selects copy mode.
                String s = URLUtil.getDirectory(dstBaseURL, true).toExternalForm();
                if (!s.endsWith("/")) {
                    s += '/';
                }

                String srcDir = URLUtil.getDirectory(seed.srcURL, true).toExternalForm();
                if (srcDir.startsWith(s)) {
                    isCopyTo = false;
                }
            }

            if (isCopyTo) {
                copyToToggle.setSelected(true);
            } else {
                referenceAsToggle.setSelected(true);
            }

            // With no destination in the seed, the field is derived from the source and the toggle
            // just chosen.
            updateDestination();
        }

        // Enter in any field triggers OK.
        getRootPane().setDefaultButton(okButton);

        pack();
        setLocationRelativeTo(owner);

        // Focus goes to the field the user still has to fill: the source if there is none, else
        // the destination.
        if (seed.srcURL == null) {
            srcField.requestFocus();
        } else {
            dstField.requestFocus();
        }

        // Blocks because the dialog is modal; by the time it returns, ok() or cancel() has set
        // result.
        this.setVisible(true);

        return result;
    }

    /**
     * Dispatches on the command strings set in initialize; any other command is ignored.
     */
    public void actionPerformed(ActionEvent ev)
    {
        String cmd = ev.getActionCommand();

        if (cmd.equals("ok")) {
            ok();
        } else if (cmd.equals("cancel")) {
            cancel();
        } else if (cmd.equals("updateDestination")) {
            updateDestination();
        } else if (cmd.equals("browseHome")) {
            browseHome();
        } else if (cmd.equals("browseSource")) {
            browseSource();
        } else if (cmd.equals("browseDestination")) {
            browseDestination();
        }
    }

    /**
     * Opens the chooser in the user's home directory; the chosen file replaces the source, and a
     * cancelled chooser leaves all fields as they were.
     */
    private void browseHome()
    {
        String home = System.getProperty("user.home"); // getProperty can return null.
        if (home == null) {
            home = "any";
        }

        URL url = browse(FileUtil.fileToURL(home), false);
        if (url == null) {
            return;
        }

        srcField.setText(url.toExternalForm());
        updateDestination();
    }

    private void browseSource()
    {
        // A source field that does not parse falls back to a file URL built from "any".
        URL url = getSourceURL();
        if (url == null) {
            url = FileUtil.fileToURL("any");
        }

        url = browse(url, false);
        if (url == null) {
          return;
        }
        srcField.setText(url.toExternalForm());
        updateDestination();
    }

    // Can return null.
    private URL getSourceURL()
    {
        URL url = null;
        try {
            url = new URL(srcField.getText().trim());
        } catch (MalformedURLException e) {
            url = null;
        }

        if (url != null && url.getPath().length() == 0) {
            url = null;
        }

        return url;
    }

    private void browseDestination()
    {
        // Starts from the current destination, or from the base URL when the field is empty or
        // does not resolve.
        URL url = getDestinationURL();
        if (url == null) {
            url = dstBaseURL;
        }

        url = browse(url, true);
        if (url == null) {
          return;
        }

        String path;
        // A file chosen under the same root as the base is written as a path relative to
        // dstBaseURL; one under another root is written as its full URL.
        if (URLUtil.getRoot(dstBaseURL, true).equals(URLUtil.getRoot(url, true))) {
            path = URLUtil.getRelativeRawPath(url, dstBaseURL);
        } else {
            path = url.toExternalForm();
        }

        dstField.setText(path);
    }

    // Can return null.
    private URL getDestinationURL()
    {
        URL url = null;

        try {
            url = new URL(dstBaseURL, dstField.getText().trim());
        } catch (MalformedURLException e) {
            url = null;
        }

        if (url != null && url.getPath().length() == 0) {
            url = null;
        }

        return url;
    }

    // http, https, ftp or file.
    private URL browse(URL url, boolean openForSave)
    {
        String proto = url.getProtocol();

        if ("http".equals(proto) || "https".equals(proto) || "ftp".equals(proto)) {
            DirectoryLister lister = null;
            String msg = null;
            try {
                if ("ftp".equals(proto)) {
                    lister = new FTPLister(url);
                } else { // http or https
                    lister = new DAVLister(url);
                }

            } catch (Exception e) {
                // An exception without a message is reported by its class name, so the error text
                // is never empty.
                msg = e.getMessage();
                if (msg == null) {
                    msg = e.getClass().getName();
                }
            }

            // A failed connection shows the server root and the reason, then returns without
            // opening a chooser.
            if (msg != null) {
                msg = Msg.msg("RD.cannotConnectToServer",
                              URLUtil.getRoot(url).toExternalForm(),
                              msg);
                CommonDialog.showError(this, msg);
                return null;
            }

            FileChooserDialog chooser = new FileChooserDialog(this);
            String path;

            if (openForSave) {
                path = chooser.selectSaveFile(lister, null, null);
            } else {
                path = chooser.selectOpenFile(lister, null, null);
            }

            // The lister is disposed only after the chooser has closed, because the chooser reads
            // through it.
            lister.dispose();

            if (path != null) {
                try {
                    // The chooser returns a plain path; it is quoted and resolved against the
                    // server root, so a path that still does not form a URL gives null.
                    url = new URL(URLUtil.getRoot(url), URIUtil.quotePath(path));
                } catch (MalformedURLException e) {
                    url = null;
                }
            } else {
                url = null;
            }

            return url;
        }


        // file:

        File dir = FileUtil.urlToFile(URLUtil.getDirectory(url));
        // Opens in the directory of url and allows only files, not directories, to be chosen.
        JFileChooser chooser = new JFileChooser(dir);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);

        int rc;
        if (openForSave) {
            rc = chooser.showSaveDialog(this);
        } else {
            rc = chooser.showOpenDialog(this);
        }

        if (rc == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            if (file != null) {
                return FileUtil.fileToURL(file);
            } else {
                return null;
            }
        }

        return null;
    }

    /**
     * Builds the destination from the current source. An unparseable source clears the field. Copy
     * mode uses the source's raw base name. Reference mode uses a path relative to the base when
     * both share a root, an empty field for a file URL on another root, and the full source URL
     * otherwise.
     */
    private void updateDestination()
    {
        URL url = getSourceURL();
        if (url == null) {
            dstField.setText("");
            return;
        }

        if (copyToToggle.isSelected()) {
            String path = URLUtil.getRawBaseName(url);
            dstField.setText(path);
        } else {
            String path;
            if (URLUtil.getRoot(dstBaseURL, true).equals(URLUtil.getRoot(url, true))) {
                path = URLUtil.getRelativeRawPath(url, dstBaseURL);
            } else if (url.getProtocol().equals("file")) {
                // No suggestion is made here; the empty field makes ok() reject the form until the
                // user types a destination.
                path = "";
            } else {
                path = url.toExternalForm();
            }

            dstField.setText(path);
        }
    }

    /**
     * Checks the source, then non-empty destination text, then that the text resolves; the first
     * failure marks that field and leaves the dialog open.
     */
    private void ok()
    {
        // Validate source.

        URL url = getSourceURL();
        if (url == null) {
            DialogUtil.badField(srcField);
            return;
        }

        // Validate local part.

        String part = dstField.getText().trim();
        if (part.length() == 0) {
            DialogUtil.badField(dstField);
            return;
        }

        // Validate destination.

        URL dstURL = getDestinationURL();
        if (dstURL == null) {
            DialogUtil.badField(dstField);
            return;
        }

        // The trimmed text as typed goes into copyTo or referenceAs, and its resolved form into
        // dstURL.
        result = new Info();
        result.srcURL = url;
        if (copyToToggle.isSelected()) {
            result.copyTo = part;
        } else {
            result.referenceAs = part;
        }
        result.dstURL = dstURL;

        setVisible(false);
        dispose();
    }

    /**
     * Clears result so that getInfo returns null, then closes the dialog.
     */
    final void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }
}
