/*
 * A Swing panel that shows and edits one PreProcessOptions value. The constructor builds a
 * two-column grid with labels on the left and text fields or combo boxes on the right. setOptions
 * copies an options object into the widgets and disables the groups named by the LOCK bits.
 * getOptions checks the widgets and builds a new options object from them, or returns null on a
 * bad language or filter URL. The three filter buttons go through actionPerformed to clear the
 * field, edit and save the filter XML in place, or pick a file. The static choice arrays and the
 * last chosen filter are shared by every instance.
 */
package com.obdelio.xmleditext.dita;

import com.obdelio.ditac.preprocess.Chunking;
import com.obdelio.ditac.preprocess.Media;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.ChooseURL;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.EditText;
import com.obdelio.guiutil.FilterByExtension;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.ShowStatus;
import com.obdelio.util.Console;
import com.obdelio.util.FileUtil;
import com.obdelio.util.ThrowableUtil;
import com.obdelio.util.URLUtil;
import com.obdelio.util.XMLUtil;

import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Component for entering PreProcessOptions options.
 */
public class PreProcessOptionsPane 
    extends JPanel
    implements ActionListener 
{
    /**
     * One bit per option group, tested with & in setOptions. For example LOCK_LANG|LOCK_MEDIA is
     * 1|32 = 33, which disables the language field and the media combo. setOptions only ever
     * disables widgets and never enables them again, so a locked group stays disabled on a reused
     * pane.
     */
    public static final int LOCK_LANG = 1<<0;
    public static final int LOCK_FILTER = 1<<1;
    public static final int LOCK_FRONT_BACK_MATTER = 1<<2;
    public static final int LOCK_IMAGE_PATH = 1<<3;
    public static final int LOCK_CHUNKING = 1<<4;
    public static final int LOCK_MEDIA = 1<<5;
    public static final int LOCK_VERBOSITY = 1<<6;

    // -----------------------------------------------------------------------
    // UI
    // -----------------------------------------------------------------------
    
    private JTextField langField;

    private JTextField filterField;
    /**
     * Static, so every pane shares it. chooseFilter opens the chooser here when the field holds no
     * parseable URL, and updates it after each successful choice.
     */
    private static URL lastSelectedFilter;
    private JButton clearFilterButton;
    private JButton editFilterButton;
    private JButton chooseFilterButton;

    /**
     * Built by the first constructor call and then shared by all five front/back-matter combos of
     * every pane. Its values 0, 1 and 2 mean none, front and back, and getOptions' switch
     * statements depend on those numbers.
     */
    private static LabeledValue[] frontBackMatterValues;

    /**
     * Each of these combos stands for one bit: toc 1, figurelist 2, tablelist 4, examplelist 8,
     * indexlist 16. setOptions and getOptions both use the same bits.
     */
    private JComboBox tocCombo;
    private JComboBox figurelistCombo;
    private JComboBox tablelistCombo;
    private JComboBox examplelistCombo;
    private JComboBox indexlistCombo;

    private JTextField imagePathField;

    /**
     * Created lazily like frontBackMatterValues. Entry 0 is the fallback that setOptions selects
     * when the options hold a value that isn't listed.
     */
    private static LabeledValue[] chunkingValues;
    private JComboBox chunkingCombo;

    /**
     * Shared and lazily built; entry 0, screen, is the fallback selection.
     */
    private static LabeledValue[] mediaValues;
    private JComboBox mediaCombo;

    /**
     * Shared and lazily built; entry 0, quiet, is the fallback selection.
     */
    private static LabeledValue[] verbosityValues;
    private JComboBox verbosityCombo;

    /**
     * Creates a new PreProcessOptionsPane component.
     */
    public PreProcessOptionsPane()
    {
        // One GridBagConstraints object is reused for every cell. Each section therefore resets
        // the fields that an earlier section changed (gridwidth, fill, weightx, insets); otherwise
        // earlier settings would leak into later rows.
        setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 5;
        gbc.insets.left = 5;

        // The same message string supplies both the label text and its mnemonic. setLabelFor then
        // makes that mnemonic move focus to the field.
        String s = Msg.msg("PPOP.lang");
        JLabel label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy = 0;
        add(label, gbc);

        langField = new JTextField(6);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(langField, gbc);

        label.setLabelFor(langField);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.filter");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 10;
        gbc.insets.right = 0;
        add(label, gbc);

        // This sub-panel holds the three icon buttons. It sits on the same row as the filter
        // label, anchored east, while the filter field itself goes on the next row.
        JPanel sub = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.right = 3;
        add(sub, gbc);

        filterField = new JTextField(40);

        Font f = filterField.getFont();
        // The URL font is two points smaller than the default, with a floor of 10. For example 14
        // becomes 12, and 11 becomes max(10, 9) = 10.
        filterField.setFont
            (new Font(f.getFamily(), f.getStyle(), Math.max(10, f.getSize()-2))); 

        gbc.gridx = 0;
        gbc.gridy++;
        // The filter field spans both columns and stretches horizontally. The front/back-matter
        // section below resets gridwidth, fill and weightx; without that, the combos would span
        // and stretch too.
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets.top = 2;
        gbc.insets.right = 5;
        add(filterField, gbc);

        label.setLabelFor(filterField);
        
        ImageIcon icon = new ImageIcon(
            PreProcessOptionsPane.class.getResource("clear.png"));
        clearFilterButton = new JButton(icon);
        DialogUtil.setIconic(clearFilterButton);
        clearFilterButton.setToolTipText(Msg.msg("PPOP.clearFilter"));
        // These action command strings are the exact ones actionPerformed compares against.
        clearFilterButton.setActionCommand("clearFilter");
        clearFilterButton.addActionListener(this);
        sub.add(clearFilterButton);

        icon = new ImageIcon(
            PreProcessOptionsPane.class.getResource("edit.png"));
        editFilterButton = new JButton(icon);
        DialogUtil.setIconic(editFilterButton);
        editFilterButton.setToolTipText(Msg.msg("PPOP.editFilter"));
        editFilterButton.setActionCommand("editFilter");
        editFilterButton.addActionListener(this);
        sub.add(editFilterButton);

        icon = new ImageIcon(
            PreProcessOptionsPane.class.getResource("browse.png"));
        chooseFilterButton = new JButton(icon);
        DialogUtil.setIconic(chooseFilterButton);
        chooseFilterButton.setToolTipText(Msg.msg("PPOP.chooseFilter"));
        chooseFilterButton.setActionCommand("chooseFilter");
        chooseFilterButton.addActionListener(this);
        sub.add(chooseFilterButton);

        // -------------------------------------------------------------------

        if (frontBackMatterValues == null) {
            frontBackMatterValues = frontBackMatterValues();
        }

        s = Msg.msg("PPOP.toc");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        // These lines undo the filter row's spanning, fill and weight settings so the label and
        // combo go back to single, unstretched cells.
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.insets.right = 0;
        add(label, gbc);

        // All five combos are built from the same shared array. Each JComboBox builds its own
        // model from that array, so their selections are independent.
        tocCombo = new JComboBox(frontBackMatterValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(tocCombo, gbc);

        label.setLabelFor(tocCombo);

        // ---

        s = Msg.msg("PPOP.figurelist");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 2;
        gbc.insets.right = 0;
        add(label, gbc);

        figurelistCombo = new JComboBox(frontBackMatterValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(figurelistCombo, gbc);

        label.setLabelFor(figurelistCombo);

        // ---

        s = Msg.msg("PPOP.tablelist");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.right = 0;
        add(label, gbc);

        tablelistCombo = new JComboBox(frontBackMatterValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(tablelistCombo, gbc);

        label.setLabelFor(tablelistCombo);

        // ---

        s = Msg.msg("PPOP.examplelist");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.right = 0;
        add(label, gbc);

        examplelistCombo = new JComboBox(frontBackMatterValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(examplelistCombo, gbc);

        label.setLabelFor(examplelistCombo);

        // ---

        s = Msg.msg("PPOP.indexlist");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.right = 0;
        add(label, gbc);

        indexlistCombo = new JComboBox(frontBackMatterValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(indexlistCombo, gbc);

        label.setLabelFor(indexlistCombo);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.imagePath");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 10;
        gbc.insets.left = 5;
        gbc.insets.right = 0;
        add(label, gbc);

        imagePathField = new JTextField(20);

        gbc.gridx = 1;
        // The image path field stretches to the panel width. The chunking section resets fill and
        // weightx back to none and 0.
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.right = 5;
        add(imagePathField, gbc);

        label.setLabelFor(imagePathField);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.chunking");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = 10;
        gbc.insets.right = 0;
        add(label, gbc);

        if (chunkingValues == null) {
            chunkingValues = chunkingValues();
        }

        chunkingCombo = new JComboBox(chunkingValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(chunkingCombo, gbc);

        label.setLabelFor(chunkingCombo);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.media");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 10;
        gbc.insets.right = 0;
        add(label, gbc);

        if (mediaValues == null) {
            mediaValues = mediaValues();
        }

        mediaCombo = new JComboBox(mediaValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        add(mediaCombo, gbc);

        label.setLabelFor(mediaCombo);

        // -------------------------------------------------------------------

        s = Msg.msg("PPOP.verbosity");
        label = new JLabel(DialogUtil.buttonLabel(s));
        DialogUtil.setDisplayedMnemonic(label, s);

        gbc.gridx = 0;
        gbc.gridy++;
        gbc.insets.top = 10;
        gbc.insets.right = 0;
        add(label, gbc);

        if (verbosityValues == null) {
            verbosityValues = verbosityValues();
        }

        verbosityCombo = new JComboBox(verbosityValues);

        gbc.gridx = 1;
        gbc.insets.right = 5;
        // A bottom inset is set only on the last row, to give the grid a margin below.
        gbc.insets.bottom = 5;
        add(verbosityCombo, gbc);

        label.setLabelFor(verbosityCombo);
    }

    /**
     * The array order must stay none, front, back. indexOfFrontBackMatter returns 0, 1 or 2, and
     * setOptions uses that number directly as the combo index.
     */
    private static LabeledValue[] frontBackMatterValues()
    {
        LabeledValue[] values = new LabeledValue[3];

        int i = 0;
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.frontBackMatter.none"), 0);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.frontBackMatter.front"), 1);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.frontBackMatter.back"), 2);

        return values;
    }

    private static LabeledValue[] chunkingValues()
    {
        LabeledValue[] values = new LabeledValue[3];

        int i = 0;
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.chunking.auto"), Chunking.AUTO);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.chunking.single"), Chunking.SINGLE);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.chunking.none"), Chunking.NONE);

        return values;
    }

    private static LabeledValue[] mediaValues()
    {
        LabeledValue[] values = new LabeledValue[2];

        int i = 0;
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.media.screen"), Media.SCREEN);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.media.print"), Media.PRINT);

        return values;
    }

    /**
     * The quiet entry maps to WARNING, so choosing it shows only warning-level messages and above.
     */
    private static LabeledValue[] verbosityValues()
    {
        LabeledValue[] values = new LabeledValue[4];

        int i = 0;
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.verbosity.quiet"), Console.MessageType.WARNING);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.verbosity.info"), Console.MessageType.INFO);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.verbosity.verbose"), Console.MessageType.VERBOSE);
        values[i++] = new LabeledValue
            (Msg.msg("PPOP.verbosity.debug"), Console.MessageType.DEBUG);

        return values;
    }
   
    // -----------------------------------------------------------------------
    // UI event handling
    // -----------------------------------------------------------------------

    public void actionPerformed(ActionEvent event)
    {
        // Unknown commands are ignored; only the three strings set in the constructor are handled.
        String command = event.getActionCommand();

        if ("chooseFilter".equals(command)) {
            chooseFilter();
        } else if ("clearFilter".equals(command)) {
            clearFilter();
        } else if ("editFilter".equals(command)) {
            editFilter();
        }
    }

    private void clearFilter()
    {
        // An empty field makes getOptions leave options.filter unset.
        filterField.setText("");
    }

    /**
     * Parses the field as a URL and loads its XML text. It then opens that text in an editor of 25
     * rows by 80 columns and writes the result back to the same location. If the field is empty or
     * the URL can't be parsed, the field is flagged and the method stops.
     */
    private void editFilter()
    {
        URL url = null;

        String s = filterField.getText().trim();
        if (s.length() > 0) {
            try {
                url = URLUtil.createURL(s);
            } catch (MalformedURLException ignored) {
            }
        }

        if (url == null) {
            DialogUtil.badField(filterField);
            return;
        }

        String xml = null;
        // One-element array passed to loadXML; its first slot is later given to saveString as the
        // encoding, so the edited text is written with it.
        String[] encoding = new String[1];
        
        try {
            xml = XMLUtil.loadXML(url, encoding);
        } catch (IOException e) {
            Alert.showError
                (this, 
                 Msg.msg("PPOP.cannotLoadXML", url, ThrowableUtil.reason(e)));
            DialogUtil.badField(filterField);
            return;
        }


        String edited = EditText.editText
            (this, 
             Msg.msg("PPOP.editFilter"),
             xml, 
             false, // readOnly
             25, // nrows
             80); // ncolumns

        // A null result means the editor was dismissed, so nothing is saved.
        if (edited == null) {
            return;
        }

        // Unchanged text is not written back, which avoids rewriting the file needlessly.
        if (edited.equals(xml)) {
            return;
        }

        try {
            ShowStatus.showStatus
                (Msg.msg("PPOP.savingXML", URLUtil.toShortLabel(url, 40)));

            // Saving needs a local file. When urlToFile gives null, the exception thrown below is
            // caught by the same handler and reported like any save error.
            File f = URLUtil.urlToFile(url);
            if (f != null) {
                FileUtil.saveString(edited, f, encoding[0]);
                ShowStatus.showStatus
                    (Msg.msg("PPOP.savedXML", URLUtil.toShortLabel(url, 40)));
            } else {
                throw new RuntimeException(Msg.msg("PPOP.canOnlySaveToFile"));
            }
        } catch (Exception e) {
            // Clears the "saving" status message set before the failed attempt.
            ShowStatus.showStatus("");
            Alert.showError
                (this,
                 Msg.msg("PPOP.cannotSaveXML", url, ThrowableUtil.reason(e)));
        }
    }

    /**
     * The chooser starts at the URL typed in the field, or at the last chosen filter when the
     * field is empty or unparseable, and lists files with the "ditaval" extension. A null result,
     * meaning no choice, leaves both the field and lastSelectedFilter unchanged.
     */
    private void chooseFilter()
    {
        URL url = null;

        String s = filterField.getText().trim();
        if (s.length() > 0) {
            try {
                url = URLUtil.createURL(s);
            } catch (MalformedURLException ignored) {
            }
        }

        if (url == null) {
            url = lastSelectedFilter;
        }

        ChooseFileOptions options = new ChooseFileOptions();
        
        options.title = Msg.msg("PPOP.chooseFilter");
        options.filterList = new ArrayList<>();
        options.filterList.add(new FilterByExtension("ditaval"));

        URL newURL = ChooseURL.chooseOpenFileURL(this, url, options);
        if (newURL != null) {
            filterField.setText(newURL.toExternalForm());
            lastSelectedFilter = newURL;
        }
    }

    // -----------------------------------------------------------------------
    // Transferring data
    // -----------------------------------------------------------------------

    /**
     * Interactively sets the options displayed in this component.
     *
     * @param options options to be set.
     * @param locks a combination of LOCK_XXX constants.
     */
    public void setOptions(PreProcessOptions options, int locks)
    {
        // Lang.
        langField.setText(options.lang != null ? options.lang : "");
        // Each lock test disables only its own group. Several bits may be set at once.
        if ((locks & LOCK_LANG) != 0) {
            langField.setEnabled(false);
        }

        // Filter.
        filterField.setText
            (options.filter != null ? 
             options.filter.toExternalForm() : "");

        // Locking the filter disables its buttons as well, so it can't be cleared, edited or
        // replaced.
        if ((locks & LOCK_FILTER) != 0) {
            filterField.setEnabled(false);
            clearFilterButton.setEnabled(false);
            editFilterButton.setEnabled(false);
            chooseFilterButton.setEnabled(false);
        }

        // Front and back matter.
        tocCombo.setSelectedIndex
            (indexOfFrontBackMatter(options, 1));
        figurelistCombo.setSelectedIndex
            (indexOfFrontBackMatter(options, 2));
        tablelistCombo.setSelectedIndex
            (indexOfFrontBackMatter(options, 4));
        examplelistCombo.setSelectedIndex
            (indexOfFrontBackMatter(options, 8));
        indexlistCombo.setSelectedIndex
            (indexOfFrontBackMatter(options, 16));

        if ((locks & LOCK_FRONT_BACK_MATTER) != 0) {
            tocCombo.setEnabled(false);
            figurelistCombo.setEnabled(false);
            tablelistCombo.setEnabled(false);
            examplelistCombo.setEnabled(false);
            indexlistCombo.setEnabled(false);
        }

        // Image path.
        imagePathField.setText
            (options.resourcePath != null ? options.resourcePath: "");

        if ((locks & LOCK_IMAGE_PATH) != 0) {
            imagePathField.setEnabled(false);
        }

        // Chunking.
        int chunking = LabeledValue.indexOfValue
            (chunkingValues, options.chunking);
        if (chunking < 0) {
            chunking = 0;
        }

        chunkingCombo.setSelectedIndex(chunking);

        if ((locks & LOCK_CHUNKING) != 0) {
            chunkingCombo.setEnabled(false);
        }

        // Media.
        int media = LabeledValue.indexOfValue(mediaValues, options.media);
        if (media < 0) {
            media = 0;
        }

        mediaCombo.setSelectedIndex(media);

        if ((locks & LOCK_MEDIA) != 0) {
            mediaCombo.setEnabled(false);
        }

        // Verbosity.
        int verbosity = LabeledValue.indexOfValue
            (verbosityValues, options.verbosity);
        if (verbosity < 0) {
            verbosity = 0;
        }

        verbosityCombo.setSelectedIndex(verbosity);

        if ((locks & LOCK_VERBOSITY) != 0) {
            verbosityCombo.setEnabled(false);
        }
    }

    /**
     * Returns 1 if the bit appears in frontmatter, 2 if only in backmatter, and 0 otherwise.
     * Frontmatter is checked first, so a bit present in both counts as front: with frontmatter {1}
     * and backmatter {1}, toc selects index 1.
     */
    private static int indexOfFrontBackMatter(PreProcessOptions options,
                                              int matter)
    {
        if (options.frontmatter != null &&
            findFrontBackMatter(options.frontmatter, matter)) {
            return 1;
        }

        if (options.backmatter != null &&
            findFrontBackMatter(options.backmatter, matter)) {
            return 2;
        }

        return 0;
    }

    /**
     * Tests each element with &, so an element holding several bits matches any of them. For
     * example {6} matches both figurelist (2) and tablelist (4).
     */
    private static boolean findFrontBackMatter(int[] matters, int matter)
    {
        for (int i = 0; i < matters.length; ++i) {
            if ((matters[i] & matter) != 0) {
                return true;
            }
        }

        return false;
    }
    
    /**
     * Sets the focus on the first fully editable text field.
     */
    public void setFocus()
    {
        langField.requestFocus();
    }
   
    /**
     * Interactively gets the options displayed in this component.
     *
     * @return requested options, or null if a field contains an invalid value.
     */
    public PreProcessOptions getOptions()
    {
        // A fresh object; any option whose widget is empty or unselected keeps PreProcessOptions'
        // default value.
        PreProcessOptions options = new PreProcessOptions();

        // Lang.
        String s = langField.getText().trim();
        if (s.length() > 0) {
            // Accepts two letters, optionally followed by a hyphen and two more letters. "en" and
            // "en-US" pass; "eng" and "en_US" fail.
            if (s.matches("[a-zA-Z][a-zA-Z](-[a-zA-Z][a-zA-Z])?") == false) {
                Alert.showError(this, Msg.msg("PPOP.invalidLang", s));
                DialogUtil.badField(langField);
                return null;
            }

            options.lang = s;
        }

        // Filter.
        s = filterField.getText().trim();
        if (s.length() > 0) {
            try {
                // Unlike the language check, a malformed filter URL only flags the field, with no
                // error alert, before returning null.
                options.filter = URLUtil.createURL(s);
            } catch (MalformedURLException e) {
                DialogUtil.badField(filterField);
                return null;
            }
        }

        // Front and back matter.
        LabeledValue lvalue = (LabeledValue) tocCombo.getSelectedItem();
        if (lvalue != null) {
            int i = lvalue.intValue();
            switch (i) {
            case 1: // front
                options.frontmatter = addInt(options.frontmatter, 1);
                break;
            case 2: // back
                options.backmatter = addInt(options.backmatter, 1);
                break;
            }
        }

        lvalue = (LabeledValue) figurelistCombo.getSelectedItem();
        if (lvalue != null) {
            int i = lvalue.intValue();
            switch (i) {
            case 1: // front
                options.frontmatter = addInt(options.frontmatter, 2);
                break;
            case 2: // back
                options.backmatter = addInt(options.backmatter, 2);
                break;
            }
        }

        lvalue = (LabeledValue) tablelistCombo.getSelectedItem();
        if (lvalue != null) {
            int i = lvalue.intValue();
            switch (i) {
            case 1: // front
                options.frontmatter = addInt(options.frontmatter, 4);
                break;
            case 2: // back
                options.backmatter = addInt(options.backmatter, 4);
                break;
            }
        }

        lvalue = (LabeledValue) examplelistCombo.getSelectedItem();
        if (lvalue != null) {
            int i = lvalue.intValue();
            switch (i) {
            case 1: // front
                options.frontmatter = addInt(options.frontmatter, 8);
                break;
            case 2: // back
                options.backmatter = addInt(options.backmatter, 8);
                break;
            }
        }

        lvalue = (LabeledValue) indexlistCombo.getSelectedItem();
        if (lvalue != null) {
            int i = lvalue.intValue();
            switch (i) {
            case 1: // front
                options.frontmatter = addInt(options.frontmatter, 16);
                break;
            case 2: // back
                options.backmatter = addInt(options.backmatter, 16);
                break;
            }
        }

        // Image path.
        s = imagePathField.getText().trim();
        if (s.length() > 0) {
            options.resourcePath = s;
        }

        // Chunking.
        lvalue = (LabeledValue) chunkingCombo.getSelectedItem();
        if (lvalue != null) {
            // These casts rely on chunkingValues, mediaValues and verbosityValues holding only
            // Chunking, Media and Console.MessageType values.
            options.chunking = (Chunking) lvalue.value;
        }

        // Media.
        lvalue = (LabeledValue) mediaCombo.getSelectedItem();
        if (lvalue != null) {
            options.media = (Media) lvalue.value;
        }

        // Verbosity.
        lvalue = (LabeledValue) verbosityCombo.getSelectedItem();
        if (lvalue != null) {
            options.verbosity = (Console.MessageType) lvalue.value;
        }

        return options;
    }

    /**
     * Returns a new array one element longer with value at the end, or a one-element array when
     * given null. The input array itself is never changed.
     */
    private static int[] addInt(int[] array, int value)
    {
        if (array == null) {
            array = new int[1];
            array[0] = value;
        } else {
            int n = array.length;
            int[] a = new int[n+1];
            System.arraycopy(array, 0, a, 0, n);
            a[n] = value;
            array = a;
        }

        return array;
    }
}
