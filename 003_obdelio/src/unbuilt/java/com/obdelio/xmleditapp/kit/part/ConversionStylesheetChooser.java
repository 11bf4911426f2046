/*
 * A modal dialog lets the user pick an XSLT or CSS stylesheet file and give it a description,
 * either to add an existing stylesheet or to name a new file that will customize a base
 * stylesheet. chooseStylesheet sets the mode flags, updates the labels built once by createForm,
 * shows the dialog and returns result_. ok() or cancel() fill result_. The browse button runs
 * chooseFile, which uses getSelectedFile and suggestBaseName to pick a start location. When an
 * existing file is chosen, it pre-fills the description from the file's stylesheet-label
 * processing instruction. The last picked CSS and XSLT files are kept in static fields, so every
 * instance shares them.
 */
package com.obdelio.xmleditapp.kit.part;

import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.MultiLineJLabel;
import com.obdelio.util.FileUtil;
import com.obdelio.util.StringUtil;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.URIComponent;
import com.obdelio.util.XMLText;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class ConversionStylesheetChooser extends DialogBase
{
    /**
     * These widgets are built once by createForm; chooseStylesheet changes their texts and
     * visibility each time the dialog is shown.
     */
    private MultiLineJLabel promptLabel;
    private JTextField filenameField;
    private JButton chooseFileButton;
    private JTextField descriptionField;
    private HintLabel createHint;
    
    //--------------------------------------------------------------------
    
    public ConversionStylesheetChooser(Dialog owner)
    {
        super(owner, "", true);

        initialize(owner, 26);
    }
    
    public ConversionStylesheetChooser(Component owner)
    {
        super(owner, "", true);

        initialize(owner, 26);
    }
    
    /**
     * The form is a two-column grid: the prompt, the description label and field, and the hint
     * span both columns, while the filename field and the browse button share one row.
     */
    protected Component createForm()
    {
        JPanel form = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.insets.top = 5;
        c.insets.left = 5;
        c.insets.right = 5;
        // A single constraints object is reused for every component, so each change carries over
        // to the next add; that is why later steps reset insets, fill and weight explicitly.
        c.anchor = GridBagConstraints.WEST;

        //----
        
        String msg = Msg.msg("CSC.create", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
        promptLabel = new MultiLineJLabel(DialogUtil.buttonLabel(msg));

        c.gridx = 0; c.gridy = 0; c.gridwidth = 2;
        form.add(promptLabel, c);

        //----
        
        filenameField = new JTextField(50);

        c.gridy++; c.gridwidth = 1;
        // Only the text fields get weightx 1 and horizontal fill, so widening the dialog stretches
        // them and not the icon button.
        c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        c.insets.top = 2; c.insets.right = 0;
        form.add(filenameField, c);

        //----
        
        chooseFileButton = new JButton(new ImageIcon(
            ConversionStylesheetChooser.class.getResource("browse.png")));

        DialogUtil.setIconic(chooseFileButton);

        chooseFileButton.addActionListener(this);
        chooseFileButton.setActionCommand("chooseFile");

        c.gridx++;
        // The button sits in column 1 next to the filename field, with no fill, so it keeps its
        // icon size.
        c.fill = GridBagConstraints.NONE; c.weightx = 0;
        c.insets.left = 2; c.insets.right = 5;
        form.add(chooseFileButton, c);

        //----
        
        msg = Msg.msg("CSC.description");
        JLabel descriptionLabel = new JLabel(DialogUtil.buttonLabel(msg));

        c.gridx = 0; c.gridy++; c.gridwidth = 2; 
        c.insets.top = 5; c.insets.left = 5; 
        form.add(descriptionLabel, c);

        //----

        descriptionField = new JTextField(50);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        c.insets.top = 2;
        form.add(descriptionField, c);

        //----
        
        createHint = new HintLabel(Msg.msg("CSC.createHint"));

        // The hint is always laid out, but chooseStylesheet shows it only in customizing mode.
        c.gridy++;
        c.fill = GridBagConstraints.NONE; c.weightx = 0;
        c.insets.top = 20; c.insets.bottom = 5;
        form.add(createHint, c);
            
        return form;
    }

    /**
     * The start location is the path typed in the field when it passes getSelectedFile, otherwise
     * a suggestion built from the last file picked of the same kind.
     */
    public void chooseFile()
    {
        File initialSelection = getSelectedFile();
        if (initialSelection == null) {
            if (choosingCSS_) {
                initialSelection = suggestBaseName(lastSelectedCSS_);
            } else {
                initialSelection = suggestBaseName(lastSelectedXSLT_);
            }
        }
    
        File file;
        
        // A customized stylesheet is a new file, so a save chooser is used; otherwise an open
        // chooser is used to pick an existing one.
        if (customizingStylesheet_) {
            file = ChooseFile.chooseSaveFile(this, initialSelection, null);
        } else {
            file = ChooseFile.chooseOpenFile(this, initialSelection, null);
        }
        
        if (file == null) {
            return;
        }
        
        // A name with no extension gets one from the mode, for example "report" becomes
        // "report.xsl" when choosing XSLT.
        String extension = FileUtil.getExtension(file);
        if (extension == null || extension.length() == 0) {
            if (choosingCSS_) {
                file = FileUtil.setExtension(file, "css");
            } else {
                file = FileUtil.setExtension(file, "xsl");
            }
        }

        //----
        
        if (choosingCSS_) {
            // These are static, so the next dialog of either mode starts from the file last picked
            // for that kind.
            lastSelectedCSS_ = file;
        } else {
            lastSelectedXSLT_ = file;
        }

        filenameField.setText(file.getPath());
        
        // The description is only pre-filled from an existing file; a new customization file has
        // no label to read, and the field is left as it is.
        if (!customizingStylesheet_) {
            String desc = loadStylesheetLabel(file);
            if (desc == null) {
                desc = "";
            } else {
                // A stylesheet label may contain cr, lf and tab.
                desc = XMLText.collapseWhiteSpace(desc);
            }
            descriptionField.setText(desc);
        }
    }
     
    //-----------
    
    // null if file not specified.
    private File getSelectedFile()
    {
        File file = null;
        
        // Returns null for a blank field. A relative path is resolved against the current
        // directory.
        String value = filenameField.getText().trim();
        if (value.length() > 0) {
            file = new File(value);
            file = file.getAbsoluteFile();

            // In customizing mode, a directory, or a path whose parent is missing or is not a
            // directory, is rejected. In open mode, anything that is not an existing regular file
            // is rejected.
            if (customizingStylesheet_) {
                // The selected file must not exist...
                File dir;
                if (file.isDirectory() ||
                    ((dir = file.getParentFile()) == null || !dir.isDirectory())) {
                    // ...but its parent directory must exist.
                    file = null;
                }
            } else {
                if (!file.isFile()) {
                    file = null;
                }
            }
        }
        
        return file;
    }

    /**
     * Falls back to custom.css or custom.xsl in the home directory when nothing was picked before.
     * In customizing mode it keeps only the directory and names the file after the base
     * stylesheet: a base "foo.xsl" and a home-directory fallback give home/foo_custom.xsl.
     */
    private File suggestBaseName(File initialSelection)
    {
        String baseName = choosingCSS_ ? "custom.css" : "custom.xsl";

        if (initialSelection == null) {
            File homeDir = SystemUtil.homeDir();
            if (homeDir != null) {
                initialSelection = new File(homeDir, baseName);
            }
        }
                    
        if (initialSelection != null && customizingStylesheet_) {
            // Must set initialSelection to something like
            //  <dirname>/<base stylesheet name>_custom.xsl.
            
            File candidate = null;

            String base = URIComponent.getBaseName(baseStylesheet_);
            if (base != null) {
                File dir = initialSelection.getParentFile();

                if (dir != null) {
                    base = FileUtil.setExtension(base, null);
                    candidate = new File(dir, base + "_" + baseName);
                }
            }
            
            // If the base stylesheet has no base name, or the start file has no parent, the
            // suggestion becomes null.
            initialSelection = candidate;
        }
        
        return initialSelection;
    }

    //--------------------------------------------------------------------
    // Overrides DialogBase
    //--------------------------------------------------------------------

    public void ok()
    {
        //----
        
        File file = getSelectedFile();
        // A bad path keeps the dialog open and marks the field instead of returning.
        if (file == null) {
            DialogUtil.badField(filenameField);
            return;
        }
        
        //----
        
        String description = descriptionField.getText();
        
        // Whitespace is collapsed before the emptiness check, so a description made only of spaces
        // or line breaks is rejected.
        description = XMLText.collapseWhiteSpace(description);
        
        if (description.length() == 0) {
            DialogUtil.badField(descriptionField);
            return;
        }

        //---- 
        
        // See ConversionStylesheetChooser#loadStylesheetLabel().

        if (description.indexOf("?>") >= 0) {
            // loadStylesheetLabel ends a label at the first "?>", so a description containing it
            // would be cut short when read back. A no-break space between the two characters
            // avoids that.
            description = StringUtil.replaceAll(description, "?>", "?\u00A0>");
        }
        
        //----
        
        URL systemId = FileUtil.fileToURL(file);
        // The file is stored as an external URL string and marked as a user-supplied stylesheet.
        result_ = new ConversionStylesheet(description, systemId.toExternalForm(), ConversionStylesheet.Origin.USER);
            
        setVisible(false);
        dispose();
    }
    
    public void cancel()
    {
        // Clearing result_ makes chooseStylesheet return null when the dialog is dismissed.
        result_ = null;
        
        setVisible(false);
        dispose();
    }

    //--------------------------------------------------------------------
    
    private boolean choosingCSS_;

    /**
     * True when the user is naming a new file that customizes baseStylesheet_, rather than adding
     * an existing stylesheet.
     */
    private boolean customizingStylesheet_;
    private String baseStylesheet_;
    
    /**
     * Set by ok() or cancel(). chooseStylesheet reads it after the dialog is hidden.
     */
    private ConversionStylesheet result_;

    /**
     * Shared by all instances and never cleared here; these fields seed the chooser's start
     * location.
     */
    private static File lastSelectedXSLT_;
    private static File lastSelectedCSS_;
    
    /**
     * baseStylesheet must be non-null when customizingStylesheet is true, since its length is
     * read. Both fields are cleared on each call, so nothing from an earlier use of the dialog
     * carries over.
     */
    public ConversionStylesheet
    chooseStylesheet(boolean choosingCSS,
                     boolean customizingStylesheet, String baseStylesheet)
    {
        choosingCSS_ = choosingCSS;
        customizingStylesheet_ = customizingStylesheet;
        baseStylesheet_ = baseStylesheet;
        
        String type = choosingCSS_ ? "CSS" : "XSLT";
        String title, msg;
        if (customizingStylesheet) {
            title = Msg.msg("CSE.create");
            
            String base = baseStylesheet_;
            // A long base name is shortened to exactly 80 characters: for a 100-character name,
            // the first 37 characters, "..." and the last 40.
            if (base.length() > 80) {
                base = base.substring(0, 37) + "..." +
                    base.substring(base.length() - 40);
            }
            
            msg = Msg.msg("CSC.create", type, base);
            createHint.setVisible(true);
        } else {
            title = Msg.msg("CSE.add");

            msg = Msg.msg("CSC.add", type);
            createHint.setVisible(false);
        }

        setTitle(DialogUtil.dialogTitle(title));

        promptLabel.setText(DialogUtil.buttonLabel(msg));

        msg = Msg.msg("CSC.chooseFileToolTip", type);
        chooseFileButton.setToolTipText(msg);
        
        //----

        filenameField.setText("");
        descriptionField.setText("");

        getRootPane().setDefaultButton(dialogButtons[0]); // ok
        
        pack();
        
        setLocationRelativeTo(dialogAnchor);
        
        filenameField.requestFocus();

        // result_ is reset before showing, so any way of closing other than ok() returns null.
        result_ = null;
        setVisible(true);
        
        return result_;
    }

    //------------
    
    public static String loadStylesheetLabel(File file)
    {
        // Returns null when the file cannot be read, holds no label, or its label is not closed
        // within the text read.
        String result = null;
        
        try {
            Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8");
                
            try {
                char[] text = new char[4096];
    
                // Only one read is made, of at most 4096 characters, so a label placed later in
                // the file, or one past what this single read returns, is not found.
                int len = r.read(text);
                
                if (len > 0) {
                    String chunk = new String(text, 0, len);
                    int start = chunk.indexOf("<?stylesheet-label");
                    if (start >= 0) {
                        start += 18; // value of "<?stylesheet-label".length()
                        int end = chunk.indexOf("?>", start);
                        // The closing "?>" is searched for only after the target name, and the
                        // text between them is trimmed, so "<?stylesheet-label  My style ?>" gives
                        // "My style".
                        if (end >= start) {
                            result = chunk.substring(start, end).trim();

                            // See ConversionStylesheetChooser#ok().
                        }
                    }
                }
            } finally {
                // The reader is closed even when reading fails. Any IOException, including one
                // from close, leaves result as null or as already set.
                r.close();
            }
        } catch (IOException ignored) {
        }
        
        return result;
    }
}
