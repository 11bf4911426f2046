/*
 * Shows a modal dialog that collects a source resource URL and a destination for the attribute or
 * element being edited, and returns an Info, or null if cancelled. getInfo fills the form from an
 * incoming Info and the document's base URL, shows the dialog, and then returns the result that ok
 * built or that cancel cleared. The browse buttons go through browse, which opens the local file
 * chooser for file URLs and a virtual-drive path chooser for other registered protocols; chosen
 * sources are remembered per document in preferences. updateDestination rebuilds the destination
 * text from the source each time the source or the copy/reference choice changes. The preview
 * checkbox state is kept in a static field, so it carries over from one dialog to the next.
 */
package com.obdelio.xmleditapp.cmd.object;

import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.AsyncImagePreview;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.ImagePreview;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.xmleditapp.vdrive.Drive;
import com.obdelio.xmleditapp.vdrive.DriveFactories;
import com.obdelio.xmleditapp.vdrive.Drives;
import com.obdelio.xmleditapp.vdrive.PathUtil;
import com.obdelio.xmleditapp.vdrive.dialog.PathChooserDialog;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

/**
 Dialog that lets the user select a resource URL, either by typing the URL
 into a field or by using a chooser dialog.
*/
public class ResourceDialog extends DialogBase
{
    //////////////////////////////////////////////////////////////////////
    // Information returned by this dialog
    //////////////////////////////////////////////////////////////////////

    public static final class Info
    {
        /**
         * Null in the incoming Info leaves the source field empty and gives it the initial focus.
         */
        public URL srcURL; // Source URL.

        /**
         * When ok builds an Info, exactly one of referenceAs and copyTo is set; each holds the
         * destination text as typed, trimmed.
         */
        public String referenceAs; // Not null => reference the source as is.

        public String copyTo; // Not null => copy the source.

        /**
         * The destination text resolved against the base URL given to getInfo, so a relative entry
         * becomes an absolute URL here.
         */
        public URL dstURL; // Destination URL.

        @Override
        public String toString()
        {
            // Any Info whose referenceAs is null is described as a copy, even if copyTo is also
            // null.
            if (referenceAs == null)
            {
                return "copy '" + srcURL + "' to '" + copyTo + "'";
            }
            else
            {
                return "reference '" + srcURL + "' as '" + referenceAs + "'";
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // Components
    //////////////////////////////////////////////////////////////////////

    private JCheckBox previewToggle;
    /**
     * Its text is parsed by getSourceURL as an absolute URL.
     */
    private JTextField srcField;
    /**
     * Groups the two radio buttons so that only one of copy and reference can be selected.
     */
    private ButtonGroup actionGroup;
    private JRadioButton copyToToggle;
    private JRadioButton referenceAsToggle;
    private JLabel dstLabel;
    /**
     * May hold a path relative to dstBaseURL; getDestinationURL resolves it.
     */
    private JTextField dstField;
    private HintLabel helpLabel;

    //////////////////////////////////////////////////////////////////////

    private URL dstBaseURL;
    /**
     * Built only by ok after every check passes and set to null by cancel; getInfo returns it.
     */
    private Info result;

    //////////////////////////////////////////////////////////////////////

    public ResourceDialog(Component anchor)
    {
        // The empty title is replaced in getInfo with one that names the edited attribute or
        // element.
        super(anchor, "", true);
        initialize(anchor, 26);
        initGlassPane();
    }

    @Override
    protected Component createForm()
    {
        // Lays out six grid rows over three columns: the source label with the preview checkbox,
        // the source field with its home and browse buttons, the copy/reference radio buttons, the
        // destination label, the destination field with its browse button, and the hint line.
        JPanel form = new JPanel(new GridBagLayout());
        JPanel row;
        GridBagConstraints c;
        JButton bt;
        JLabel lb;

        row = new JPanel(new GridBagLayout());
        c = new GridBagConstraints();

        String text = Msg.msg("RD.sourceURL");
        lb = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(lb, text);
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        row.add(lb, DialogUtil.px(c));

        // The glue has weightx 1.0, so it takes all spare width and pushes the preview checkbox to
        // the right edge of the row.
        Component glue = Box.createHorizontalGlue();
        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        row.add(glue, DialogUtil.px(c));

        text = Msg.msg("RD.previewImages");
        previewToggle = new JCheckBox(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(previewToggle, text);
        Font f = previewToggle.getFont();
        // Shows the checkbox in a plain font one point smaller than its default.
        previewToggle.setFont(new Font(f.getFamily(), Font.PLAIN,
                                       f.getSize() - 1));
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.anchor = GridBagConstraints.EAST;
        row.add(previewToggle, DialogUtil.px(c));

        // From here on one constraints object is changed step by step, so each component inherits
        // the settings of the one before unless they are overwritten; for example, the left inset
        // of 5 set here still applies to srcField.
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.gridwidth = 3;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        c.anchor = GridBagConstraints.WEST;
        form.add(row, DialogUtil.px(c));

        srcField = new JTextField(40);
        c.gridy++;
        c.gridwidth = 1;
        c.insets.top = 1;
        c.insets.right = 0;
        form.add(srcField, DialogUtil.px(c));
        lb.setLabelFor(srcField);

        // The action commands given to these buttons match the public methods browseHome,
        // browseSource, browseDestination and updateDestination.
        IconResource icon = new IconResource(ResourceDialog.class,
                                             "home.png");
        bt = new JButton(icon);
        bt.setDisabledIcon(icon);
        DialogUtil.setIconic(bt);
        bt.setToolTipText(Msg.msg("RD.browseHomeToolTip"));
        bt.setActionCommand("browseHome");
        bt.addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 2;
        c.insets.right = 2;
        form.add(bt, DialogUtil.px(c));

        // This browse icon and the tooltip in tip are reused for the destination browse button
        // further down.
        icon = new IconResource(ResourceDialog.class, "browse.png");
        bt = new JButton(icon);
        bt.setDisabledIcon(icon);
        DialogUtil.setIconic(bt);
        String tip = Msg.msg("RD.browseSourceToolTip");
        bt.setToolTipText(tip);
        bt.setActionCommand("browseSource");
        bt.addActionListener(this);
        c.gridx++;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 0;
        c.insets.right = 5;
        form.add(bt, DialogUtil.px(c));

        row = new JPanel(DialogUtil.pxFlowLayout(FlowLayout.LEADING, 5, 0));
        c.gridx = 0;
        c.gridy++;
        c.gridwidth = 3;
        c.insets.top = 20;
        c.insets.left = 5;
        form.add(row, DialogUtil.px(c));

        text = Msg.msg("RD.copyTo");
        copyToToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(copyToToggle, text);
        // Both radio buttons call updateDestination, so switching the mode overwrites whatever the
        // user typed as the destination.
        copyToToggle.setActionCommand("updateDestination");
        copyToToggle.addActionListener(this);
        row.add(copyToToggle);

        text = Msg.msg("RD.referenceAs");
        referenceAsToggle = new JRadioButton(DialogUtil.buttonLabel(text));
        DialogUtil.setMnemonic(referenceAsToggle, text);
        referenceAsToggle.setActionCommand("updateDestination");
        referenceAsToggle.addActionListener(this);
        row.add(referenceAsToggle);

        actionGroup = new ButtonGroup();
        actionGroup.add(copyToToggle);
        actionGroup.add(referenceAsToggle);

        text = Msg.msg("RD.destinationURL");
        dstLabel = new JLabel(DialogUtil.buttonLabel(text));
        DialogUtil.setDisplayedMnemonic(dstLabel, text);
        c.gridy++;
        c.gridwidth = 3;
        c.insets.top = 20;
        form.add(dstLabel, DialogUtil.px(c));

        dstField = new JTextField(40);
        c.gridy++;
        // The destination field spans columns 0 and 1, and its browse button goes into column 2,
        // which is why gridx moves by two below.
        c.gridwidth = 2;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0;
        c.insets.right = 0;
        c.insets.top = 1;
        form.add(dstField, DialogUtil.px(c));
        dstLabel.setLabelFor(dstField);

        bt = new JButton(icon);
        bt.setDisabledIcon(icon);
        DialogUtil.setIconic(bt);
        bt.setToolTipText(tip);
        bt.setActionCommand("browseDestination");
        bt.addActionListener(this);
        c.gridwidth = 1;
        c.gridx += 2;
        c.fill = GridBagConstraints.NONE;
        c.weightx = 0.0;
        c.insets.left = 2;
        c.insets.right = 5;
        form.add(bt, DialogUtil.px(c));

        // Starts with an empty argument; getInfo fills in the parent of the document's base URL.
        helpLabel = new HintLabel(Msg.msg("RD.isRelativeURL", ""));
        c.gridwidth = 3;
        c.gridx = 0;
        c.gridy++;
        c.insets.left = 5;
        c.insets.bottom = 5;
        form.add(helpLabel, DialogUtil.px(c));

        return form;
    }

    //////////////////////////////////////////////////////////////////////

    public Info getInfo(Info info,
                        URL dstBaseURL, boolean objectIsAttr, String objectName)
    {
        // Kept in a field because the browse, update and resolve methods all work relative to this
        // base URL.
        this.dstBaseURL = dstBaseURL;

        String title;
        String label;
        if (objectIsAttr)
        {
            title = Msg.msg("RD.editAttribute", objectName);
            label = Msg.msg("RD.destinationURL") +
                    Msg.msg("RD.valueOfAttribute", objectName) + ':';
        }
        else
        {
            title = Msg.msg("RD.editElement", objectName);
            label = Msg.msg("RD.destinationURL") +
                    Msg.msg("RD.valueOfElement", objectName) + ':';
        }
        setTitle(title);

        dstLabel.setText(DialogUtil.buttonLabel(label));
        DialogUtil.setDisplayedMnemonic(dstLabel, label);

        helpLabel.setText(Msg.msg("RD.isRelativeURL",
                                  URLUtil.toDisplayForm(
                                    URLUtil.getParent(dstBaseURL))));

        // Restores the preview choice saved when the last dialog closed.
        previewToggle.setSelected(preferToPreviewImages);

        srcField.setText((info.srcURL == null) ? "" : info.srcURL.toExternalForm());

        // Neither mode is given, so the mode is chosen from the source. For example, with base
        // file:/doc/book.xml the prefix is file:/doc/: a source file:/doc/img/a.png has parent
        // file:/doc/img, which matches, so it is referenced; file:/doc2/a.png does not match
        // because of the added slash, so it is copied.
        if (info.copyTo == null && info.referenceAs == null)
        {
            boolean copyTo = true;

            if (info.srcURL != null)
            {
                URL dstBaseDirURL = URLUtil.getParent(dstBaseURL);
                String s = dstBaseDirURL.toExternalForm();
                if (!s.endsWith("/"))
                {
                    s += '/';
                }

                URL url = URLUtil.getParent(info.srcURL);
                if (url != null && url.toExternalForm().startsWith(s))
                {
                    copyTo = false;
                }
            }

            if (copyTo)
            {
                copyToToggle.setSelected(true);
            }
            else
            {
                referenceAsToggle.setSelected(true);
            }

            // Fills the destination field from the source for the mode just chosen.
            updateDestination();
        }
        else if (info.referenceAs == null)
        {
            copyToToggle.setSelected(true);
            dstField.setText(info.copyTo);
        }
        else
        {
            referenceAsToggle.setSelected(true);
            dstField.setText(info.referenceAs);
        }

        // Makes the first dialog button the default, so that Enter triggers it.
        getRootPane().setDefaultButton(dialogButtons[0]);
        pack();
        setLocationRelativeTo(dialogAnchor);

        if (info.srcURL == null)
        {
            srcField.requestFocus();
        }
        else
        {
            dstField.requestFocus();
        }

        // The lines after this one read the outcome that ok or cancel left behind when they hid
        // the dialog.
        setVisible(true);

        // Saved whether the dialog was confirmed or cancelled.
        preferToPreviewImages = previewToggle.isSelected();

        return result;
    }

    //////////////////////////////////////////////////////////////////////

    public void browseHome()
    {
        // Only a remembered file URL is used as the starting point; otherwise browse starts in the
        // user's home directory.
        URL url = getLastSelectedURL();
        if (url != null && !URLUtil.isFileURL(url))
        {
            url = null;
        }

        // Opens in open mode with preview allowed; returns null if the user cancels, and the
        // source is then left unchanged.
        url = browse(url, false, true);
        if (url == null)
        {
            return;
        }

        setLastSelectedURL(url);
        srcField.setText(url.toExternalForm());
        updateDestination();
    }

    private URL getLastSelectedURL()
    {
        URL result = null;

        if (dstBaseURL != null)
        {
            Preferences prefs = Preferences.getPreferences();
            // Remembered per document, using the base URL as the key; returns null when nothing is
            // stored.
            result = prefs.getURLEntry("lastSelectedURLForDocument",
                                       dstBaseURL, result);
        }

        return result;
    }

    private void setLastSelectedURL(URL url)
    {
        // Does nothing without a base URL, so nothing is remembered.
        if (dstBaseURL != null)
        {
            Preferences prefs = Preferences.getPreferences();
            prefs.putURLEntry("lastSelectedURLForDocument",
                              dstBaseURL, url, 10);
        }
    }

    public void browseSource()
    {
        // The chooser starts at the current source, then at the last source picked for this
        // document, then at the document itself.
        URL url = getSourceURL();
        if (url == null)
        {
            url = getLastSelectedURL();
            if (url == null)
            {
                url = dstBaseURL;
            }
        }

        url = browse(url, false, true);
        if (url == null)
        {
            return;
        }

        setLastSelectedURL(url);
        srcField.setText(url.toExternalForm());
        updateDestination();
    }

    private URL getSourceURL()
    {
        String path = srcField.getText().trim();
        // Text that ends in "???" is treated the same as an empty field.
        if (path.length() == 0 || path.endsWith("???"))
        {
            return null;
        }

        URL url = null;

        try
        {
            // Must parse without a base URL; a malformed value becomes null without any message.
            url = URLUtil.createURL(path);
        }
        catch (MalformedURLException e)
        {
        }

        if (url != null)
        {
            String s = url.getPath();
            if (s == null || s.length() == 0)
            {
                url = null;
            }
        }

        return url;
    }

    public void browseDestination()
    {
        // Starts from the current destination resolved against the base URL, or from the base URL
        // itself.
        URL url = getDestinationURL();
        if (url == null)
        {
            url = dstBaseURL;
        }

        url = browse(url, true, true);
        if (url == null)
        {
            return;
        }

        String path;

        // On the same root the field gets a relative path; for example, choosing
        // file:/doc/img/b.png for base file:/doc/book.xml would be written relative to the
        // document, while a URL on another root is written in full.
        if (URLUtil.sameRoot(dstBaseURL, url))
        {
            path = URLUtil.getRawRelativePath(url, dstBaseURL);
        }
        else
        {
            path = url.toExternalForm();
        }

        dstField.setText(path);
    }

    private URL getDestinationURL()
    {
        String path = dstField.getText().trim();
        if (path.length() == 0 || path.endsWith("???"))
        {
            return null;
        }

        URL url = null;

        try
        {
            // Relative text is resolved against the document base URL, so "img/a.png" becomes a
            // URL beside the document.
            url = URLUtil.createURL(dstBaseURL, path);
        }
        catch (MalformedURLException e)
        {
        }

        if (url != null)
        {
            String s = url.getPath();
            if (s == null || s.length() == 0)
            {
                url = null;
            }
        }

        return url;
    }

    private URL browse(URL dir, boolean save, boolean preview)
    {
        // Without a starting URL, a file named any in the home directory, or in the working
        // directory, is used so that the chooser opens in that directory.
        if (dir == null)
        {
            File home = SystemUtil.homeDir();
            if (home != null)
            {
                dir = FileUtil.fileToURL(new File(home, "any"));
            }
            else
            {
                dir = FileUtil.fileToURL(new File("any"));
            }

            if (dir == null)
            {
                return null;
            }
        }

        URL result = null;

        // This field is flagged when the starting location cannot be browsed.
        JTextField errorField = (save ? dstField : srcField);
        String scheme = dir.getProtocol();

        if ("file".equals(scheme) && preview)
        {
            // Local files: use the standard file chooser.

            File commonDir = null;
            File file = URLUtil.urlToFile(dir);
            // Climbs from the starting file to the nearest existing directory; the result is null
            // if none is found.
            while (file != null && !file.isDirectory())
            {
                file = file.getParentFile();
            }

            if (file != null)
            {
                String name = URLUtil.getBaseName(dir);

                // In save mode the current base name is proposed as the file name; otherwise the
                // placeholder child only sets the directory.
                if (save && name != null)
                {
                    commonDir = new File(file, name);
                }
                else
                {
                    commonDir = new File(file, "any");
                }
            }

            ChooseFileOptions opts = new ChooseFileOptions();
            opts.previewImages = previewToggle.isSelected();
            if (opts.previewImages)
            {
                configureImagePreview();
            }

            File fileChosen;
            if (save)
            {
                opts.allowOverwrite = true;

                fileChosen = ChooseFile.chooseSaveFile(
                                this,
                                commonDir,
                                opts);
            }
            else
            {
                fileChosen = ChooseFile.chooseOpenFile(
                                this,
                                commonDir,
                                opts);
            }

            if (fileChosen != null)
            {
                result = FileUtil.fileToURL(fileChosen);
            }
        }
        else
        {
            // Any other scheme must convert to a URI and be registered with DriveFactories;
            // otherwise the field is flagged and null is returned.
            URI uri = URLUtil.urlToURI(dir);
            if (uri == null)
            {
                DialogUtil.badField(errorField);
                return null;
            }

            // uri.getScheme() must be one of
            // DriveFactories.getRegisteredProtocols().

            if (!DriveFactories.isRegisteredProtocol(scheme))
            {
                DialogUtil.badField(errorField);
                return null;
            }

            Drive drive = null;
            String startingDir = null;
            String error = null;

            // The wait cursor is reset in the finally block, even if the connection fails.
            waitCursor(true);

            try
            {
                Drives.clearCaches();

                String[] startingDirBis = new String[1];
                // The one-element array receives the path inside the drive that the URI points to.
                drive = Drives.get(uri, startingDirBis);
                startingDir = startingDirBis[0];

                // Climbs to the nearest existing directory but stops at the root; for example,
                // /a/b/c.png gives /a/b if that is a directory.
                while (startingDir != null
                       && !"/".equals(startingDir)
                       && !drive.isDirectory(startingDir))
                {
                    startingDir = PathUtil.getParent(startingDir);
                }

                if (startingDir == null)
                {
                    startingDir = "/";
                }
            }
            catch (IOException e)
            {
                // The failure reason is shown in the error alert below instead of being thrown.
                error = ThrowableUtil.reason(e);
            }
            finally
            {
                waitCursor(false);
            }

            if (error != null)
            {
                DialogUtil.badField(errorField);
                Alert.showError(this,
                                Msg.msg("RD.cannotConnectDrive",
                                        uri, error));
            }
            else
            {
                PathChooserDialog pcd = new PathChooserDialog(this);

                // Optional image preview accessory.

                if (previewToggle.isSelected())
                {
                    configureImagePreview();

                    // Attaches an asynchronous image preview next to the path chooser.
                    AsyncImagePreview preview2 = new AsyncImagePreview();
                    pcd.setAccessory(preview2);
                    preview2.setFileChooser(pcd);
                }

                String pathChosen;
                if (save)
                {
                    pathChosen = pcd.selectSaveFile(drive, startingDir,
                                                    null, null);
                }
                else
                {
                    pathChosen = pcd.selectOpenFile(drive, startingDir,
                                                    null, null);
                }

                if (pathChosen != null)
                {
                    // The chosen drive path is turned back into a URL relative to the drive's root
                    // URI.
                    URI resultURI = drive.getRootURI();
                    result = PathUtil.toURL(pathChosen, resultURI);
                }
            }

            // The drive is released whenever one was obtained, even after a failure or a cancelled
            // chooser.
            if (drive != null)
            {
                Drives.release(drive);
            }
        }

        return result;
    }

    /**
     * Installs a PreviewFactoryImpl as the global preview factory unless one is already set,
     * replacing any other kind of factory.
     */
    private static void configureImagePreview()
    {
        ImagePreview.PreviewFactory factory =
            ImagePreview.getPreviewFactory();

        if (factory == null ||
            !(factory instanceof PreviewFactoryImpl))
        {
            ImagePreview.setPreviewFactory(new PreviewFactoryImpl());
        }
    }

    public void updateDestination()
    {
        // May be adjusted by user.

        URL url = getSourceURL();
        // An unusable source clears the destination field.
        if (url == null)
        {
            dstField.setText("");
        }
        else if (copyToToggle.isSelected())
        {
            // For a copy the file name alone is proposed; for example, file:/x/img/a.png gives
            // a.png, so the copy goes next to the document.
            String s = URLUtil.getRawBaseName(url);
            dstField.setText(s == null ? "" : s);
        }
        else
        {
            String path;

            // For a reference the path is made relative to the document when both share a root;
            // otherwise the full URL is kept.
            if (URLUtil.sameRoot(dstBaseURL, url))
            {
                path = URLUtil.getRawRelativePath(url, dstBaseURL);
            }
            else
            {
                path = url.toExternalForm();
            }

            dstField.setText(path);
        }
    }

    @Override
    public void ok()
    {
        // Each failed check flags the offending field and keeps the dialog open, with result
        // unchanged.
        URL srcURL = getSourceURL();
        if (srcURL == null)
        {
            DialogUtil.badField(srcField);
            return;
        }

        String dst = dstField.getText().trim();
        // Empty text is checked first, because getDestinationURL would also return null for other
        // reasons.
        if (dst.length() == 0)
        {
            DialogUtil.badField(dstField);
            return;
        }

        URL url = getDestinationURL();
        if (url == null)
        {
            DialogUtil.badField(dstField);
            return;
        }

        // Copying a resource onto itself is refused, but referencing it is allowed.
        if (url.equals(srcURL) && copyToToggle.isSelected())
        {
            Alert.showError(this,
                            Msg.msg("RD.cannotCopyResourceToItSelf",
                                    URLUtil.toDisplayForm(srcURL)));
            return;
        }

        // The result is built only after every check has passed.
        result = new Info();

        result.srcURL = srcURL;
        if (copyToToggle.isSelected())
        {
            result.copyTo = dst;
        }
        else
        {
            result.referenceAs = dst;
        }

        result.dstURL = url;

        setVisible(false);
        dispose();
    }

    @Override
    public void cancel()
    {
        // Clearing the result makes getInfo return null.
        result = null;

        setVisible(false);
        dispose();
    }

    //////////////////////////////////////////////////////////////////////

    private static boolean preferToPreviewImages = true;
}
