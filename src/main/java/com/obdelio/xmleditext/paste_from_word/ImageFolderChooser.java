/*
 * Runs a modal dialog in which the user picks the folder that pasted images go to, as a path
 * relative to a base URL. chooseFolder must run first: it stores the base, fills the field with a
 * normalized default and blocks until ok or cancel hides the dialog, then returns the result. The
 * browse button resolves the typed text against the base, opens either a local directory chooser
 * (file URLs) or a PathChooserDialog over a virtual drive, and writes the pick back as a relative
 * path when it shares the base's root. ok accepts the field only if it resolves to a URL with a
 * path.
 */
package com.obdelio.xmleditext.paste_from_word;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.FileUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.dialog.PathChooserDialog;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ImageFolderChooser extends DialogBase {
    private JTextField dstField;
    private HintLabel helpLabel;

    /**
     * Base that typed paths are resolved against; set only by chooseFolder, so browseDestination,
     * getDestinationURL and ok rely on chooseFolder having run.
     */
    private URL dstBaseURL;
    /**
     * Null means cancelled; ok sets it to a normalized path, with "." for an empty field.
     */
    private String result;

    public ImageFolderChooser(Component parent) {
        super(parent, Msg.msg("IFC.title"), true);

        initialize(parent, 26);
        initGlassPane();
    }

    protected Component createForm() {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;

        MultiLineJLabel jl = new MultiLineJLabel(Msg.msg("IFC.prompt"));
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 2;
        form.add(jl, DialogUtil.px(c));

        dstField = new JTextField(40);
        c.gridy++;
        c.gridwidth = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 0;
        c.insets.top = 1;
        form.add(dstField, DialogUtil.px(c));

        IconResource browseIcon = new IconResource(
            ImageFolderChooser.class, "browse.png");
        JButton jb = new JButton(browseIcon);
        jb.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(jb);
        jb.setToolTipText(Msg.msg("IFC.title"));
        jb.setActionCommand("browseDestination");
        jb.addActionListener(this);

        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 2;
        c.insets.right = 5;
        form.add(jb, DialogUtil.px(c));

        // Starts with an empty argument; chooseFolder replaces the text with one naming the base
        // URL's parent.
        helpLabel = new HintLabel(Msg.msg("IFC.promptHint", ""));

        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 2;
        c.insets.left = 5;
        c.insets.bottom = 5;
        form.add(helpLabel, DialogUtil.px(c));

        return form;
    }

    // ---------------------------------------------------------------

    public String chooseFolder(String defaultPath, URL dstBaseURL) {
        this.dstBaseURL = dstBaseURL;
        // The parent is used only to build the display text of the hint.
        URL parent = URLUtil.getParent(dstBaseURL);
        String dstParent = URLUtil.toDisplayForm(parent);

        dstField.setText(normalizePath(defaultPath));
        helpLabel.setText(Msg.msg("IFC.promptHint", dstParent));

        // Makes the first inherited dialog button the default, so Enter activates it.
        getRootPane().setDefaultButton(dialogButtons[0]);

        pack();
        setLocationRelativeTo(dialogAnchor);
        dstField.requestFocus();

        // Reset before showing, so a dialog closed by cancel returns null rather than a value from
        // an earlier use.
        this.result = null;

        // The dialog was built modal, so this call returns only after ok or cancel hides it.
        setVisible(true); // blocks

        return result;
    }

    /**
     * Examples: "  img// " becomes "img/", "/" stays "/", "." and null become "", and "a/b"
     * becomes "a/b/".
     */
    private static String normalizePath(String s) {
        // Notes:
        // - trailing '/' characters are removed unless the path is "/";
        // - "." translated to "";
        // - a non-empty result always ends with a single '/'.

        if (s == null) {
            s = "";
        } else {
            s = s.trim();

            if (!"/".equals(s)) {
                while (s.endsWith("/")) {
                    s = s.substring(0, s.length() - 1);
                }
            }

            if (".".equals(s)) {
                s = "";
            }
        }

        if (s.length() > 0 && !s.endsWith("/")) {
            s = s + "/";
        }

        return s;
    }

    // ---------------------------------------------------------------

    public void browseDestination() {
        // Starts browsing from the typed location, or from the base itself when the field does not
        // resolve.
        URL dstURL = getDestinationURL();
        if (dstURL == null) {
            dstURL = dstBaseURL;
        }

        dstURL = browse(dstURL, true);
        if (dstURL == null) {
            return; // no or cancel
        }

        // Compute a relative URL.
        String dstURI;
        // Same root gives a path relative to the base; otherwise the absolute external form is
        // stored, since no relative path exists.
        if (URLUtil.sameRoot(dstBaseURL, dstURL)) {
            dstURI = URLUtil.getRawRelativePath(dstURL, dstBaseURL);
        } else {
            dstURI = dstURL.toExternalForm();
        }

        dstField.setText(dstURI);
    }

    /**
     * Returns null when the text ends with "???", cannot be turned into a URL, or yields a URL
     * with no path; an empty field is resolved as ".".
     */
    private URL getDestinationURL() {
        String s = dstField.getText().trim();

        if (s.endsWith("???")) {
            return null;
        }

        s = normalizePath(s);
        if (s.length() == 0) {
            s = ".";
        }

        URL url = null;
        try {
            url = URLUtil.createURL(dstBaseURL, s);
        } catch (MalformedURLException e) {
        }

        if (url != null) {
            String path = url.getPath();
            if (path == null || path.length() == 0) {
                url = null;
            }
        }

        return url;
    }

    /**
     * Returns the chosen directory as a URL, or null on cancel, on a bad or unsupported URL, or
     * when the drive cannot be opened.
     */
    private URL browse(URL dstURL, boolean localTarget) {
        if (dstURL == null) {
            // With no start URL, a placeholder child of the home directory (or of the working
            // directory without a home) is used; if it cannot become a URL, browsing is abandoned.
            File home = SystemUtil.homeDir();

            if (home != null) {
                dstURL = FileUtil.fileToURL(new File(home, "any"));
            } else {
                dstURL = FileUtil.fileToURL(new File("any"));
            }

            if (dstURL == null) {
                return null;
            }
        }

        URL result = null;
        String protocol = dstURL.getProtocol();

        if ("file".equals(protocol) && localTarget) {
            // What's the parent of dstURL which is a directory?

            File openDir = null;
            File dir = URLUtil.urlToFile(dstURL);
            // Walks up to the nearest existing directory, so typed folders that do not exist yet
            // are skipped.
            while (dir != null && !dir.isDirectory()) {
                dir = dir.getParentFile();
            }

            if (dir != null) {
                openDir = new File(dir, "any");
            }

            File dir_ = ChooseFile.chooseOpenDirectory(this, openDir, null);
            if (dir_ != null) {
                result = FileUtil.fileToURL(dir_);
            }
        } else {
            // Is the protocol registered?
            URI rootURI = URLUtil.urlToURI(dstURL);

            // A URL that cannot become a URI, or whose protocol has no registered drive, only
            // marks the field as bad; no dialog opens.
            if (rootURI == null) {
                DialogUtil.badField(dstField);
                return null;
            }

            if (!DriveFactories.isRegisteredProtocol(protocol)) {
                DialogUtil.badField(dstField);
                return null;
            }

            Drive drive = null;
            String dirPath = null;
            String errorReason = null;

            // Open drive.

            waitCursor(true);

            try {
                Drives.clearCaches();

                // One-element array used as an out-parameter: Drives.get puts into it the path
                // inside the drive.
                String[] path = new String[1];
                drive = Drives.get(rootURI, path);

                dirPath = path[0];
                // Climbs to the nearest directory on the drive, stopping at "/".
                while (dirPath != null && !"/".equals(dirPath) &&
                    !drive.isDirectory(dirPath)) {
                    dirPath = PathUtil.getParent(dirPath);
                }

                // A parent lookup that runs out of path falls back to the drive root.
                if (dirPath == null) {
                    dirPath = "/";
                }
            } catch (IOException e) {
                errorReason = ThrowableUtil.reason(e);
            } finally {
                // In finally, so the wait cursor is cleared even when opening the drive fails.
                waitCursor(false);
            }

            if (errorReason != null) {
                DialogUtil.badField(dstField);
                Alert.showError(this, Msg.msg("IFC.cannotConnectDrive",
                        rootURI, errorReason));
            } else {
                // Call the specialized dialog.

                PathChooserDialog pathChooser = new PathChooserDialog(this);

                dirPath = pathChooser.selectOpenDirectory(drive, dirPath);
                if (dirPath != null) {
                    result = PathUtil.toURL(dirPath, true, drive.getRootURI());
                }
            }

            // The drive is released whether the user picked, cancelled or the open failed; it is
            // null only if Drives.get threw.
            if (drive != null) {
                Drives.release(drive);
            }
        }

        return result;
    }

    // ---------------------------------------------------------------

    public void ok() {
        // An unresolvable field is flagged and the dialog stays open.
        if (getDestinationURL() == null) {
            DialogUtil.badField(dstField);
            return;
        }

        // Stores the normalized text, not the resolved URL, so a relative entry stays relative.
        result = normalizePath(dstField.getText());
        if (result.length() == 0) {
            result = ".";
        }

        setVisible(false);
        dispose();
    }

    public void cancel() {
        result = null;
        setVisible(false);
        dispose();
    }
}
