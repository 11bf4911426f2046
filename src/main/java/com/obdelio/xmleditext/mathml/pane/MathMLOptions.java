/*
 * Builds the MathML tab of the preferences dialog, where the user picks one font for each MathML
 * font role. It shows one row per role, each with a text field and two icon buttons, and all of
 * them share one action listener that routes on the button's action command. fillPane loads the
 * fields from preferences. validatePane checks that every field names a font that
 * MathMLOptionsPart can load before storing the list. applyPreferences then has that part reload
 * the fonts and makes every open editor restyle.
 */
package com.obdelio.xmleditext.mathml.pane;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.ItemSelectorDialog;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.FileUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.xmleditapp.kit.AppPart;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;
import com.obdelio.xmleditapp.kit.Editor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;

/**
 * Tabbed sheet pane: MathML.
 */
public class MathMLOptions extends AppPreferencesSheet
{
    /**
     * One text field per FONT_LIST key/default pair, so field j edits the role at FONT_LIST[2*j];
     * it is filled in by createFontPanel, which therefore has to run before any other method here
     * touches it.
     */
    private JTextField[] fontFields;
    /**
     * Remembered so that the next font file dialog opens where the previous choice was made; it
     * stays null until a file has been chosen.
     */
    private File lastChosenFile = null;

    public MathMLOptions()
    {
        super("mathml", "MathML");
    }

    /**
     * The font panel fills the center of a BorderLayout, so it takes all the space inside the 5
     * pixel empty border.
     */
    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane =
            new PreferencesSheetPane(new BorderLayout());
        pane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

	pane.add(createFontPanel(), BorderLayout.CENTER);

	return pane;
    }

    private JPanel createFontPanel()
    {
	JPanel panel = new JPanel(new GridBagLayout());
	panel.setBorder(BorderFactory.createTitledBorder((Border) null));

        // The per-row buttons put their row index in the action command after an underscore, for
        // example "chooseFont_3", so this single listener can serve every row. parseIndex turns
        // the suffix back into an index and returns -1 when it is unusable, in which case the
        // click is ignored.
        ActionListener listener = new ActionListener() {
                public void actionPerformed(ActionEvent event)
                {
                    String cmd = event.getActionCommand();
                    if (cmd.startsWith("chooseFontFile_")) {
                        int i = parseIndex(cmd);
                        if (i >= 0) {
                            chooseFontFile(i);
                        }
                    } else if (cmd.startsWith("chooseFont_")) {
                        int i = parseIndex(cmd);
                        if (i >= 0) {
                            chooseFont(i);
                        }
                    } else if ("resetFonts".equals(cmd)) {
                        resetFonts();
                    } else if ("useBundledFonts".equals(cmd)) {
                        useBundledFonts();
                    }
                }
            };

	ImageIcon chooseFontIcon =
            new ImageIcon(MathMLOptions.class.getResource("chooseFont.png"));
	ImageIcon chooseFontFileIcon =
            new ImageIcon(MathMLOptions.class.getResource("chooseFontFile.png"));

	// This one constraints object is changed and reused for every component. GridBagLayout copies
	// the constraints on each add, so later changes do not affect components that were already
	// added.
	GridBagConstraints gb = new GridBagConstraints();
	gb.insets.top = 2;
        gb.insets.left = 2;
	gb.anchor = GridBagConstraints.WEST;
	gb.gridx = 0;
	gb.gridy = 0;

        {
            // Horizontal button bar with two buttons.

            JPanel buttonBar= new JPanel(new FlowLayout(FlowLayout.LEFT,
                                                        2, 2));
            // The button bar spans three grid columns of row 0. The width and right inset are
            // restored right after adding it, so the font rows that follow start with single-cell
            // constraints.
            gb.gridwidth = 3;
            gb.insets.right = 2;
            panel.add(buttonBar, gb);
            gb.gridwidth = 1;
            gb.insets.right = 0;
            ++gb.gridy;

            JLabel L = new JLabel(Msg.msg("mathml.fonts"));
            buttonBar.add(L);

            JButton B = new JButton(Msg.msg("mathml.useBundledFonts"));
            B.setActionCommand("useBundledFonts");
            B.addActionListener(listener);
            buttonBar.add(B);

            B = new JButton(Msg.msg("mathml.resetFonts"));
            B.setActionCommand("resetFonts");
            B.addActionListener(listener);
            buttonBar.add(B);
        }

	// FONT_LIST holds key/default pairs, so its 28 entries give 14 rows; last is the index of the
	// final pair's key.
	fontFields = new JTextField[MathMLOptionsPart.FONT_LIST.length / 2];
	int last = MathMLOptionsPart.FONT_LIST.length - 2;
	String prevFamily = null;

	// Steps over keys only, so i is the key index and j = i/2 is the row, the field index and the
	// index into FONT_FAMILY.
	for (int i = 0; i <= last; i+= 2)
        {
            int j = i / 2;
	    JLabel L = new JLabel(MathMLOptionsPart.FONT_LIST[i]);
	    gb.gridx = 0;
            gb.insets.right = 0;
	    String family = MathMLOptionsPart.FONT_FAMILY[j];
	    // Vertical gaps group the rows by family: 14 above the first row, 16 where the family
	    // changes, and 2 inside a family. For example, row 4 ("sans-serif") follows a "MathML
	    // normal" row and gets 16, while row 5 gets 2.
	    if (j == 0) {
                gb.insets.top = 14;
            } else if (!family.equals(prevFamily)) {
                gb.insets.top = 16;
            } else {
                gb.insets.top = 2;
            }
            prevFamily = family;
	    // Only the final row gets a bottom inset. The value is never reset, which does not matter
	    // because no more rows follow.
	    if (i == last) {
		gb.insets.bottom = 2;
            }
	    panel.add(L, gb);

	    JTextField F = new JTextField(30);
	    fontFields[j] = F;
	    gb.gridx++;
	    panel.add(F, gb);

	    JButton chooseFontButton = new JButton(chooseFontIcon);
	    DialogUtil.setIconic(chooseFontButton);
	    chooseFontButton.setToolTipText(Msg.msg("mathml.chooseFont"));
            chooseFontButton.setActionCommand("chooseFont_" + j);
	    chooseFontButton.addActionListener(listener);
	    gb.gridx++;
	    panel.add(chooseFontButton, gb);

	    JButton chooseFontFileButton = new JButton(chooseFontFileIcon);
	    DialogUtil.setIconic(chooseFontFileButton);
	    chooseFontFileButton.setToolTipText(Msg.msg("mathml.chooseFontFile"));
            chooseFontFileButton.setActionCommand("chooseFontFile_" + j);
	    chooseFontFileButton.addActionListener(listener);
	    gb.gridx++;
            // Only the last column gets a right inset. The label column resets it to 0 at the
            // start of the next row.
            gb.insets.right = 2;
	    panel.add(chooseFontFileButton, gb);

	    ++gb.gridy;
	}

	return panel;
    }

    /**
     * Reads the number after the last underscore, so "chooseFontFile_12" gives 12. A missing
     * underscore, a suffix that is not a number, or an index outside fontFields all give -1.
     */
    private int parseIndex(String cmd)
    {
        int index = -1;
        int us = cmd.lastIndexOf('_');
        if (us >= 0) {
            try {
                index = Integer.parseInt(cmd.substring(us + 1));
            } catch (NumberFormatException e) {
                // ignored
            }
        }
        if (index < 0 || index >= fontFields.length) {
            index = -1;
        }
        return index;
    }

    /**
     * Points the first fields at font files under the "mathml-config:fonts/" URI prefix, one per
     * entry and in FONT_LIST row order. The prefix is resolved later by MathMLOptionsPart.loadFont
     * through the XML catalogs.
     */
    private void useBundledFonts()
    {
        String[] a = {
            "DejaVuSerif.ttf",
            "DejaVuSerif-Bold.ttf",
            "DejaVuSerif-Italic.ttf",
            "DejaVuSerif-BoldItalic.ttf",
            "DejaVuSans.ttf",
            "DejaVuSans-Bold.ttf",
            "DejaVuSans-Oblique.ttf",
            "DejaVuSans-BoldOblique.ttf",
            "DejaVuSansMono.ttf",
            "eufm10.ttf",
            "eufb10.ttf",
            "eusm10.ttf",
            "eusb10.ttf",
            "msbm10.ttf"
        };

        for (int i = 0; i < a.length; ++i) {
            fontFields[i].setText("mathml-config:fonts/" + a[i]);
        }
    }

    /**
     * Puts each row's default spec, the second element of its FONT_LIST pair, back into the field.
     * Nothing is stored until validatePane runs.
     */
    private void resetFonts()
    {
        for (int i = 0; i < MathMLOptionsPart.FONT_LIST.length; i += 2) {
            fontFields[i/2].setText(MathMLOptionsPart.FONT_LIST[i + 1]);
        }
    }

    /**
     * Lists the font names of every font in the local graphics environment, sorted by getAllFonts.
     * The current field text is preselected only when it exactly matches one of these names.
     * Cancelling returns null and leaves the field unchanged.
     */
    private void chooseFont(int index)
    {
        String title = Msg.msg("mathml.chooseFont");
        ItemSelectorDialog dialog;
        Window parent = AWTUtil.getDialogOwner(pane);

        // ItemSelectorDialog gets a Dialog-typed owner when the preferences sheet sits in a
        // dialog, and the plain Window otherwise.
        if (parent instanceof Dialog) {
            dialog = new ItemSelectorDialog((Dialog) parent, title, 20, 30);
        } else {
            dialog = new ItemSelectorDialog(parent, title, 20, 30);
        }
        dialog.setSingleClick(true);

        Font[] fa = MathMLOptionsPart.getAllFonts();
        String[] names = new String[fa.length];
        for (int i = 0; i < fa.length; ++i) {
            names[i] = fa[i].getFontName();
        }

        JTextField field = fontFields[index];
        String text = field.getText().trim();
        String initialSelectedName = StringList.contains(names, text) ? text : null;
        String selected =
            (String) dialog.selectItem(names, false, initialSelectedName);
        if (selected == null) {
            return;
        }

        field.setText(selected);
    }

    /**
     * Opens a file chooser filtered to ttf, starting from the last chosen file. The chosen file is
     * stored in the field as a URL string, which loadFont can later resolve and read.
     */
    private void chooseFontFile(int index)
    {
        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("mathml.chooseFontFile");
        options.setActiveFilter("ttf");

        File file = ChooseFile.chooseOpenFile
            (AWTUtil.getDialogAnchor(pane), lastChosenFile, options);
        if (file == null) {
            return;
        }
        lastChosenFile = file;

        fontFields[index].setText(FileUtil.fileToURL(file).toExternalForm());
    }

    public void focusPane()
    {
        fontFields[0].requestFocus();
    }

    /**
     * The list from getFontList already has stored overrides merged over the defaults, so every
     * field gets a value, either the user's or the default.
     */
    public void fillPane(Preferences prefs)
    {
        String[] a = MathMLOptionsPart.getFontList(prefs);
        for (int i = 0; i < a.length; i += 2) {
            fontFields[i/2].setText(a[i + 1]);
        }
    }

    /**
     * Returns false and stores nothing when the part is not a MathMLOptionsPart, or on the first
     * field that is empty or cannot be loaded. That field is marked by badField, and only a load
     * failure also shows an error. Only when all rows pass is the key/spec array written, and
     * setFontList then keeps only the specs that differ from the defaults.
     */
    public boolean validatePane(Preferences prefs)
    {
        AppPart part = app.getPart("mathmlOptionsPart");
        if (part == null || !(part instanceof MathMLOptionsPart)) {
            return false;
        }

        MathMLOptionsPart mathmlOptions = (MathMLOptionsPart) part;
        String[] a = new String[MathMLOptionsPart.FONT_LIST.length];

        for (int i = 0; i < a.length; i += 2) {
            JTextField field = fontFields[i/2];
            String spec = field.getText().trim();
            if (spec.length() == 0) {
                badField(field);
                return false;
            }

            // Loading here fills the part's font cache, so applyPreferences can later find these
            // specs without reading them again.
            if (mathmlOptions.loadFont(spec) == null) {
                Alert.showError(pane, Msg.msg("mathml.cannotLoadFont", spec));
                badField(field);
                return false;
            }

            a[i] = MathMLOptionsPart.FONT_LIST[i];
            a[i + 1] = spec;
        }

        MathMLOptionsPart.setFontList(prefs, a);
        return true;
    }

    /**
     * The part must reload and alias the fonts before the editors restyle; otherwise the editors
     * would restyle with the old aliases.
     */
    public void applyPreferences(Preferences prefs)
    {
        AppPart part = app.getPart("mathmlOptionsPart");
        if (part != null) {
            part.applyPreferences();
        }

        Editor[] editors = app.getEditors();
        for (int i = 0; i < editors.length; ++i) {
            editors[i].applyStylePreferences(true, false, false);
        }
    }
}
