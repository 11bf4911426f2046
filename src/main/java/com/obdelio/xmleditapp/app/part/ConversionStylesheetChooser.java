/*
 * Shows a dialog in which the user picks an XSLT or CSS stylesheet file and a description for it.
 * The file is either an existing stylesheet to open, or the place to save a customized copy of a
 * base stylesheet. A caller invokes chooseStylesheet, which sets the mode fields, retitles the
 * form built by createForm, shows the dialog and then returns whatever ConversionStylesheet ok
 * left in result. The browse button carries the action command chooseFile. chooseFile seeds its
 * default from getSelectedFile or suggestBaseName, remembers the pick in static per-kind fields,
 * and for existing files fills the description from loadStylesheetLabel.
 */
package com.obdelio.xmleditapp.app.part;

import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ConversionStylesheetChooser extends DialogBase
{
    private MultiLineJLabel promptLabel;
    private JTextField filenameField;
    private JButton chooseFileButton;
    private JTextField descriptionField;
    private HintLabel createHint;

    // Properties.
    private boolean choosingCSS;
    /**
     * When true the chosen file is a save target that need not exist yet, and no description is
     * read from it.
     */
    private boolean customizingStylesheet;
    /**
     * Only read in customize mode, where chooseStylesheet shortens it for the prompt and
     * suggestBaseName puts its base name in front of the suggested filename.
     */
    private String baseStylesheet;

    // Result.
    private ConversionStylesheet result;

    // Last files chosen by user for each kind of stylesheet (XSLT, CSS).
    private static File lastSelectedXSLT;
    /**
     * Both fields are static, so the last pick carries over to every later dialog in the same run,
     * kept apart for CSS and XSLT.
     */
    private static File lastSelectedCSS;

    public ConversionStylesheetChooser(Component parent)
    {
        super(parent, "", true);
        initialize(parent, 26);
    }

    protected Component createForm()
    {
        // One GridBagConstraints object is reused for all five rows, so each row sets only the
        // fields that differ from the row before; reordering the adds or these changes would carry
        // the wrong insets, fill or weight into later rows.
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();

        constraints.insets.top = 5;
        constraints.insets.left = 5;
        constraints.insets.right = 5;
        constraints.anchor = GridBagConstraints.WEST;
        String s;

        // Row #1.

        s = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
        s = Msg.msg("CSC.create", s);
        promptLabel = new MultiLineJLabel(DialogUtil.buttonLabel(s));
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.gridwidth = 2;
        // The prompt spans both columns; chooseStylesheet replaces its text before each showing.
        form.add(promptLabel, DialogUtil.px(constraints));

        // Row #2.

        filenameField = new JTextField(50);
        constraints.gridy++;
        constraints.gridwidth = 1;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Only the filename field grows horizontally; the browse button beside it gets fill NONE
        // and weight 0.
        constraints.weightx = 1;
        constraints.insets.top = 2;
        constraints.insets.right = 0;
        form.add(filenameField, DialogUtil.px(constraints));

        IconResource browseIcon =
            new IconResource(ConversionStylesheetChooser.class, 
                             "browse.png");

        chooseFileButton = new JButton(browseIcon);
        chooseFileButton.setDisabledIcon(browseIcon);
        DialogUtil.setIconic(chooseFileButton);
        chooseFileButton.addActionListener(this);
        chooseFileButton.setActionCommand("chooseFile");
        constraints.gridx++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.insets.left = 2;
        constraints.insets.right = 5;
        form.add(chooseFileButton, DialogUtil.px(constraints));

        // Row #3.

        s = Msg.msg("CSC.description");
        JLabel descriptionLabel = new JLabel(DialogUtil.buttonLabel(s));
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.gridwidth = 2;
        constraints.insets.top = 5;
        constraints.insets.left = 5;
        form.add(descriptionLabel, DialogUtil.px(constraints));

        // Row #4.

        descriptionField = new JTextField(50);
        constraints.gridy++;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.weightx = 1;
        constraints.insets.top = 2;
        form.add(descriptionField, DialogUtil.px(constraints));

        // Row #5.

        createHint = new HintLabel(Msg.msg("CSC.createHint"));
        constraints.gridy++;
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.insets.top = 20;
        constraints.insets.bottom = 5;
        form.add(createHint, DialogUtil.px(constraints));

        return form;
    }

    public void chooseFile()
    {
        // A usable path already typed by the user comes first; otherwise the last file of the same
        // kind is offered, or a custom file in the home directory.
        File defaultFile = getSelectedFile();
        if (defaultFile == null) {
            if (choosingCSS)
                defaultFile = suggestBaseName(lastSelectedCSS);
            else
                defaultFile = suggestBaseName(lastSelectedXSLT);
        }

        File file;

        if (customizingStylesheet) {
            file = ChooseFile.chooseSaveFile(this, defaultFile, null);

            if (file == null)
                return;
        } else {
            file = ChooseFile.chooseOpenFile(this, defaultFile, null);

            if (file == null)
                return;
        }

        // The user shouldn't select something else than .css or .xsl files. 
        // So, add missing extension if possible.

        String extension = FileUtil.getExtension(file);
        // Only an absent or empty extension is filled in, so report becomes report.css or
        // report.xsl, while notes.txt is kept as is.
        if (extension == null || extension.length() == 0) {
            if (choosingCSS)
                file = FileUtil.setExtension(file, "css");
            else
                file = FileUtil.setExtension(file, "xsl");
        }

        if (choosingCSS)
            lastSelectedCSS = file;
        else 
            lastSelectedXSLT = file;

        filenameField.setText(file.getPath());

        // The description is taken from the file only when opening, since in customize mode the
        // file may not exist yet; a file with no stylesheet-label gives an empty description,
        // which ok rejects until the user types one.
        if (!customizingStylesheet) {
            String label = loadStylesheetLabel(file);
            String description;

            if (label == null)
                description = "";
            else
                description = XMLText.collapseWhiteSpace(label);
            descriptionField.setText(description);
        }
    }

    private File getSelectedFile()
    {
        File file = null;

        String pathname = filenameField.getText().trim();
        if (pathname.length() > 0) {
            file = new File(pathname).getAbsoluteFile();

            // In customize mode any non-directory path whose parent is an existing directory is
            // accepted, even if the file does not exist; when opening, the path must name an
            // existing regular file. Either failure yields null.
            if (customizingStylesheet) {
                File parentDir;

                if (file.isDirectory() ||
                    (parentDir = file.getParentFile()) == null ||
                    !parentDir.isDirectory()) {
                    file = null;
                }
            } else if (!file.isFile())
                file = null;
        }

        return file;
    }

    private File suggestBaseName(File defaultFile)
    {
        final String CSS_FILENAME = "custom.css";
        final String XSLT_FILENAME = "custom.xsl";
        String filename = choosingCSS ? CSS_FILENAME : XSLT_FILENAME;

        // Without a previous pick, the suggestion is custom.css or custom.xsl in the home
        // directory, or null when no home directory is known.
        if (defaultFile == null) {
            defaultFile = SystemUtil.homeDir();
            if (defaultFile != null)
                defaultFile = new File(defaultFile, filename);
        }

        // When customizing, the previous file only supplies the directory; the name becomes the
        // base stylesheet's base name without its extension, an underscore and the default name,
        // e.g. docbook.xsl gives docbook_custom.xsl. If no base name or directory is found, the
        // suggestion is null.
        if (defaultFile != null && customizingStylesheet) {
            File saveAs = null;

            String baseName = URIComponent.getBaseName(baseStylesheet);
            if (baseName != null) {
                File dir = defaultFile.getParentFile();
                if (dir != null) {
                    baseName = FileUtil.setExtension(baseName, null);
                    filename = baseName + "_" + filename;

                    saveAs = new File(dir, filename);
                }
            }

            defaultFile = saveAs;
        }

        return defaultFile;
    }

    public void ok()
    {
        // Validation stops at the first bad field and leaves the dialog open, so result stays null
        // until both fields pass.
        File file = getSelectedFile();
        if (file == null) {
            DialogUtil.badField(filenameField);
            return;
        }

        String description = 
            XMLText.collapseWhiteSpace(descriptionField.getText());
        // Whitespace is collapsed first, so a description made only of spaces counts as empty.
        if (description.length() == 0) {
            DialogUtil.badField(descriptionField);
            return;
        }

        if (description.indexOf("?>") >= 0) {
            // The label ends at the first '?>' of <?stylesheet-label ?>. 
            // So, we need to be sure that there's no '?>' in description.

            description = StringUtil.replaceAll(description, "?>", "?".concat("\u00A0>"));
        }

        // The stylesheet is identified by the file's URL in external form and marked as
        // user-supplied.
        URL url = FileUtil.fileToURL(file);
        result = new ConversionStylesheet(description, 
            url.toExternalForm(), ConversionStylesheet.Origin.USER);

        setVisible(false);
        dispose();
    }

    public void cancel()
    {
        result = null;

        setVisible(false);
        dispose();
    }

    public ConversionStylesheet chooseStylesheet(
            boolean chooseCSS, boolean customize, String baseStylesheet)
    {
        this.choosingCSS = chooseCSS;
        this.customizingStylesheet = customize;
        this.baseStylesheet = baseStylesheet;

        // Update prompt and title.

        String type = chooseCSS ? "CSS" : "XSLT";
        String s1, s2;

        if (customize) {
            s1 = Msg.msg("CSE.create");

            s2 = baseStylesheet;
            // Long names are cut to their first 37 and last 40 characters around an ellipsis: a
            // 100-character name becomes 37 + 3 + 40 = 80 characters.
            if (s2.length() > 80) {
                s2 = s2.substring(0, 37) + "..." + s2.substring(s2.length() - 40);
            }

            s2 = Msg.msg("CSC.create", type, s2);

            createHint.setVisible(true);
        } else {
            s1 = Msg.msg("CSE.add");
            s2 = Msg.msg("CSC.add", type);

            createHint.setVisible(false);
        }

        setTitle(DialogUtil.dialogTitle(s1));
        promptLabel.setText(DialogUtil.buttonLabel(s2));

        s1 = Msg.msg("CSC.chooseFileToolTip", type);
        chooseFileButton.setToolTipText(s1);

        // Both fields are cleared on each call, so a reused dialog starts empty and chooseFile
        // falls back to the remembered file.
        filenameField.setText("");
        descriptionField.setText("");

        getRootPane().setDefaultButton(dialogButtons[0]); // OK.
        pack();
        setLocationRelativeTo(dialogAnchor);
        filenameField.requestFocus();

        // Reset before showing, so the call returns null unless ok runs.
        result = null;

        // result is read right after this call, which relies on the dialog being modal so that
        // setVisible returns only once ok or cancel has hidden it.
        setVisible(true);
        return result;
    }

    // Static utilities.

    // Returns null if the label cannot be found or the file cannot be read.
    public static String loadStylesheetLabel(File file)
    {
        String label = null;

        try {
            // XSLT sheets and CSS stylesheets are read as UTF-8.

            Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
            // Only the characters returned by one read, at most 4096, are searched, so the label
            // must sit near the start of the file.
            char[] cbuf = new char[4096];

            try {
                int n = r.read(cbuf);
                if (n > 0) {
                    String head = new String(cbuf, 0, n);

                    int p1 = head.indexOf("<?stylesheet-label");
                    if (p1 >= 0) {
                        p1 += 18; // Length of "<?stylesheet-label".
                        int p2 = head.indexOf("?>", p1);
                        // The closing ?> is searched only after the prefix; for <?stylesheet-label
                        // My sheet ?> the label is My sheet. Without a closing ?> in the buffer,
                        // null is returned.
                        if (p2 >= p1) {
                            label = head.substring(p1, p2).trim();
                        }
                    } 
                }
            } finally {
                // Any read failure, including a missing file, is swallowed and reported as a null
                // label.
                r.close();
            }
        } catch (IOException ignored) {
        }

        return label;
    }
}
