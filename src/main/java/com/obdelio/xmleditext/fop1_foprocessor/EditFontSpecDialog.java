/*
 * Dialog that lets the user pick a TrueType font file and give it up to five family, weight and
 * style rows, producing a FontSpec. editFontSpec fills the form from an existing spec or clears
 * it, shows the dialog and returns whatever ok or cancel last stored in result. ok checks that the
 * file loads as a font and that the first family row is filled in, then builds a FontSpec from
 * every non-empty row; cancel stores null. chooseTTFFile opens a file chooser in a likely
 * directory and fills the first row from the chosen font. loadFontSpec and getFontsDir are static
 * and need no dialog instance.
 */
package com.obdelio.xmleditext.fop1_foprocessor;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.Alert;
import com.obdelio.guiutil.ChooseFile;
import com.obdelio.guiutil.ChooseFileOptions;
import com.obdelio.guiutil.DialogBase;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.IconResource;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.util.SystemUtil;
import com.obdelio.util.ThrowableUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Edit a {@link FontSpec} object.
 */
public class EditFontSpecDialog extends DialogBase
{
    ////////////////////////////////////////////////////////////////////////
    // EditFontSpecDialog
    ////////////////////////////////////////////////////////////////////////

    private JTextField fileField;

    // One row per alias.
    private JComboBox[] familyCombos;
    /**
     * Parallel to familyCombos: index i of all three arrays forms one row, and row 0 is the
     * required primary family.
     */
    private JComboBox[] weightCombos;
    private JComboBox[] styleCombos;

    /**
     * Remembers the last file picked in chooseTTFFile, so the next chooser opens in its directory
     * when the text field is empty.
     */
    private File lastSelectedFile = null;

    // Constructor --------------------------------------------------------

    public EditFontSpecDialog(Component cmp)
    {
        super(cmp, Msg.msg("EFSD.title"), true);

        initialize(cmp, 90);
        setHelpId("EditFontSpecDialog");
    }

    /**
     * Installed AWT font families with a leading "-" meaning no family; offered only in row 0,
     * while the other rows get the generic family names below.
     */
    private static final String[] AVAILABLE_FAMILIES;
    private static final String[] GENERIC_FAMILIES = {
        "-",
        "serif", "sans-serif", "monospace", "cursive", "fantasy"
    };
    static {
        // Built once when the class loads by copying the families after the "-" slot; for example,
        // 120 installed families give 121 entries.
        String[] families = AWTUtil.getFontFamilies();
        String[] fams     = new String[1 + families.length];
        fams[0] = "-";
        System.arraycopy(families, 0, fams, 1, families.length);
        AVAILABLE_FAMILIES = fams;
    }

    @Override
    protected Component createForm()
    {
        final int XI = 5;
        final int YI = 5;
        GridBagLayout gbl = new GridBagLayout();
        GridBagConstraints gbc;

        JPanel form = new JPanel(gbl);

        gbc = new GridBagConstraints();
        gbc.insets.top = YI;
        gbc.insets.left = XI;
        gbc.insets.right = XI;
        gbc.anchor = GridBagConstraints.WEST;

        JLabel lab;

        // TTF file
        lab = new JLabel(Msg.msg("EFSD.ttfFile"));
        gbc.gridx = 0;
        gbc.gridy = 0;
        // The label and the file row span all three columns of the grid below.
        gbc.gridwidth = 3;
        gbl.setConstraints(lab, DialogUtil.px(gbc));
        form.add(lab);

        // Holds the path field in the centre and the browse button on the east side.
        JPanel panel = new JPanel(DialogUtil.pxBorderLayout(2, 1));

        gbc.gridy++;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1;
        gbc.insets.top = 2;
        gbl.setConstraints(panel, DialogUtil.px(gbc));
        form.add(panel);

        fileField = new JTextField(40);
        panel.add(fileField, BorderLayout.CENTER);

        // Choose font file
        {
        IconResource ico = new IconResource(EditFontSpecDialog.class, /*class rel*/ "browse.png");
        JButton b = new JButton(ico);
        b.setDisabledIcon(ico);

        DialogUtil.setIconic(b);
        b.setToolTipText(Msg.msg("EFSD.chooseTTFFile"));
        // The dialog itself is the listener; the command string matches the chooseTTFFile method
        // name.
        b.setActionCommand("chooseTTFFile");
        b.addActionListener(this);
        panel.add(b, BorderLayout.EAST);
        }

        // Family Weight Style ...
        lab = new JLabel(Msg.msg("EFSD.family"));
        gbc.gridx = 0;
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.fill = GridBagConstraints.NONE;
        gbc.weightx = 0;
        gbc.insets.top = YI;
        gbl.setConstraints(lab, DialogUtil.px(gbc));
        form.add(lab);

        lab = new JLabel(Msg.msg("EFSD.weight"));
        gbc.gridx++;
        gbl.setConstraints(lab, DialogUtil.px(gbc));
        form.add(lab);

        lab = new JLabel(Msg.msg("EFSD.style"));
        gbc.gridx++;
        gbl.setConstraints(lab, DialogUtil.px(gbc));
        form.add(lab);

        // Five rows are built; editFontSpec and ok take their counts from familyCombos.length, so
        // changing this number is enough to resize the form.
        int nAliases = 5;

        familyCombos = new JComboBox[nAliases];
        weightCombos = new JComboBox[nAliases];
        styleCombos = new JComboBox[nAliases];

        // Items are selected with setSelectedIndex(weight.ordinal()), so this list must stay in
        // the same order as the Weight constants.
        LabeledValue[] weightChoices = {
            new LabeledValue("-", FontSpec.Weight.NORMAL),
            new LabeledValue(Msg.msg("EFSD.bold"), FontSpec.Weight.BOLD)
        };

        // Like weightChoices, this order must match the Style constants, because rows are selected
        // by ordinal().
        LabeledValue[] styleChoices = {
            new LabeledValue("-", FontSpec.Style.NORMAL),
            new LabeledValue(Msg.msg("EFSD.italic"), FontSpec.Style.ITALIC),
            new LabeledValue(Msg.msg("EFSD.oblique"), FontSpec.Style.OBLIQUE)
        };

        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = .33;

        for (int i = 0; i < nAliases; ++i) {
            JComboBox c = null;

            // Row 0 lists the installed families, later rows only generic names; every family
            // combo is editable, so any name can be typed.
            if (i == 0) {
                c = new JComboBox(AVAILABLE_FAMILIES);
                c.setMaximumRowCount(15);

            } else {
                c = new JComboBox(GENERIC_FAMILIES);
                c.setMaximumRowCount(GENERIC_FAMILIES.length);
            }

            familyCombos[i] = c;
            c.setEditable(true);

            gbc.gridx = 0;
            gbc.gridy++;
            // Row 0 sits 2 px under the column headings; only the last row gets a bottom inset.
            gbc.insets.top = (i == 0)? 2 : YI;
            if (i == nAliases - 1)
                gbc.insets.bottom = YI;
            gbl.setConstraints(c, DialogUtil.px(gbc));
            form.add(c);

            c = new JComboBox(weightChoices);
            weightCombos[i] = c;
            c.setEditable(false);
            gbc.gridx++;
            gbl.setConstraints(c, DialogUtil.px(gbc));
            form.add(c);

            c = new JComboBox(styleChoices);
            styleCombos[i] = c;
            c.setEditable(false);
            gbc.gridx++;
            gbl.setConstraints(c, DialogUtil.px(gbc));
            form.add(c);

            // After row 0, a shaded, bordered heading spanning three columns separates the primary
            // family from the other rows; the constraints are then restored for the remaining
            // rows.
            if (i == 0) {
                JLabel L = new JLabel(Msg.msg("EFSD.aliases"));

                L.setOpaque(true);
                L.setBackground(AWTUtil.changeBrightness(getBackground(), -0.1f));
                L.setBorder(
                    BorderFactory.createCompoundBorder(
                        BorderFactory.createEtchedBorder(),
                        DialogUtil.pxEmptyBorder(2, 2, 2, 2)));

                gbc.gridx = 0;
                gbc.gridy++;
                gbc.weightx = 1;
                gbc.gridwidth = 3;

                gbc.insets.top = 10;
                gbc.insets.bottom = 5;
                gbl.setConstraints(L, DialogUtil.px(gbc));
                form.add(L);

                gbc.gridwidth = 1;
                gbc.weightx = .33;
                gbc.insets.top = YI;
                gbc.insets.bottom = 0;
            }
        }

        return form;
    }

    // Import/export ......................................................

    public void chooseTTFFile()
    {
        File dir = null;
        File file = null;

	// A typed path comes first and its parent is the starting directory; without one, the last
	// picked file's directory is used, then the platform fonts directory.
	String fn = fileField.getText().trim();
	if (fn.length() > 0) {
            File f = new File(fn);
            dir = f.getParentFile();
        }

        if (dir == null) {
            if (lastSelectedFile != null) {
                dir = lastSelectedFile.getParentFile();
            } else {
                dir = getFontsDir();
            }
        }

        if (dir != null) {
            // Only dir matters here; font.ttf is just a default name handed to the chooser.
            file = new File(dir, "font.ttf");
        }

        ChooseFileOptions options = new ChooseFileOptions();
        options.title = Msg.msg("EFSD.chooseTTFFile");
        options.setActiveFilter(new String[] {"ttf", "ttc"});

        file = ChooseFile.chooseOpenFile(this, file, options);

        if (file != null) {
            lastSelectedFile = file;

            // loadFontSpec has already shown an error alert when it returns null.
            FontSpec fontSpec = loadFontSpec(file, this);

            // On failure the field is flagged and row 0 is reset, while the field text and the
            // other rows are left as they were.
            if (fontSpec == null) {
                DialogUtil.badField(fileField);
                familyCombos[0].setSelectedItem("-");
                weightCombos[0].setSelectedIndex(0);
                styleCombos[0].setSelectedIndex(0);
            } else {
                // Only row 0 is overwritten from the font; rows 1 to 4 keep what the user entered.
                fileField.setText(fontSpec.file.getAbsolutePath());
                FontSpec.Info info = fontSpec.infos[0];
                familyCombos[0].setSelectedItem(info.family);
                weightCombos[0].setSelectedIndex(info.weight.ordinal());
                styleCombos[0].setSelectedIndex(info.style.ordinal());
            }
        }
    }

    static final FontSpec loadFontSpec(File ttfFile, Component parent)
    {
        // Weight and style come from the lower-cased US-English face name, not the family: a face
        // named "Example-BoldItalic" with family "Example" gives family Example, BOLD and ITALIC.
        Font awtFont = loadFont(ttfFile, parent);
        if (awtFont == null)
            return null;

        String psName = awtFont.getFontName(Locale.US).toLowerCase();

        FontSpec.Info info =
            new FontSpec.Info(
                awtFont.getFamily(),
                parseWeight(psName),
                parseStyle(psName));

        return new FontSpec(ttfFile, new FontSpec.Info[] {info});
    }

    private static final Font loadFont(File ttfFile, Component parent)
    {
        Font awtFont = null;

        try {
            // A directory or a missing path is rejected up front, so it gets the same error alert
            // and null result as an unreadable font.
            if (!ttfFile.isFile())
                throw new RuntimeException("\"" + ttfFile + "\", not a file");

            awtFont = Font.createFont(Font.TRUETYPE_FONT, ttfFile);
        } catch (Exception ex) {
            Alert.showError(
                parent,
                Msg.msg("EFSD.cannotLoadFontFile", ttfFile, ThrowableUtil.reason(ex)));
        }

        return awtFont;
    }

    private static final FontSpec.Weight parseWeight(String psName)
    {
        // Only "bold" is looked for, so names containing "semibold" or "extrabold" also count as
        // BOLD, and any other weight word gives NORMAL.
        if (psName.indexOf("bold") >= 0)
            return FontSpec.Weight.BOLD;
        else
            return FontSpec.Weight.NORMAL;
    }

    private static final FontSpec.Style parseStyle(String psName)
    {
        // "oblique" is tested first, so a name containing both words is treated as OBLIQUE.
        if (psName.indexOf("oblique") >= 0)
            return FontSpec.Style.OBLIQUE;
        else if (psName.indexOf("italic") >= 0)
            return FontSpec.Style.ITALIC;
        else
            return FontSpec.Style.NORMAL;
    }

    public static File getFontsDir()
    {
        File fontsDir = null;

        switch (SystemUtil.PLATFORM) {
        case WINDOWS:
            {
            // On Windows, WINDIR is tried first and canonicalized; if it is unset or can't be
            // resolved, the usual C:\Windows\Fonts path is used.
            String windir = System.getenv("WINDIR");
            if (windir != null) {
                try {
                    fontsDir = new File(windir + "\\Fonts").getCanonicalFile();
                } catch (IOException ex) {
                    fontsDir = null;
                }
            }

            // Fall back to the default location.
            if (fontsDir == null)
                fontsDir = new File("C:\\Windows\\Fonts");
            }
            break;
        case MAC_OS:
            fontsDir = new File("/Library/Fonts/");
            break;
        case GENERIC_UNIX:
            fontsDir = new File("/usr/share/fonts/truetype");
            break;
        default:
            fontsDir = null;
            break;
        }

        // A candidate that is not an existing directory is dropped, so callers get either a usable
        // directory or null.
        if (fontsDir != null && !fontsDir.isDirectory())
            fontsDir = null;

        return fontsDir;
    }

    // Getting input ......................................................

    private FontSpec result = null;

    // Returns a new FontSpec, null if cancel.
    public FontSpec editFontSpec(FontSpec fontSpec)
    {
        // familyCombos is created in createForm, so the form must be built before this method
        // runs.
        int nAliases = familyCombos.length;

        // Clear
        for (int i = 0; i < nAliases; ++i) {
            // Every row is reset to its first item first, so rows beyond the spec's infos don't
            // keep values from an earlier call.
            familyCombos[i].setSelectedIndex(0);
            weightCombos[i].setSelectedIndex(0);
            styleCombos[i].setSelectedIndex(0);
        }

        if (fontSpec == null) {
            fileField.setText("");
        } else {
            fileField.setText(fontSpec.file.getPath());

            FontSpec.Info[] infos   = fontSpec.infos;
            // Specs with more infos than rows are cut off: 7 infos fill the 5 rows, and since ok
            // rebuilds the spec from the rows alone, the last 2 are lost on OK.
            int            maxInfos = Math.min(infos.length, nAliases);

            for (int i = 0; i < maxInfos; ++i) {
                FontSpec.Info info = infos[i];
                familyCombos[i].setSelectedItem(info.family);
                weightCombos[i].setSelectedIndex(info.weight.ordinal());
                styleCombos[i].setSelectedIndex(info.style.ordinal());
            }
        }

        // Enter triggers ok, the first dialog button.
        getRootPane().setDefaultButton(this.dialogButtons[0]/*ok*/);

        // Align on the anchor component.
        pack();
        setLocationRelativeTo(this.dialogAnchor);
        setVisible(true);

        // Holds what ok or cancel stored when the dialog was closed.
        return result;
    }

    public void ok()
    { 
        File file = null;

        // The path is made canonical; an empty field or a path that can't be resolved leaves file
        // null, so the field is flagged.
        String fn = fileField.getText().trim();
	if (fn.length() > 0) {
            try {
                file = new File(fn).getCanonicalFile();
            } catch (IOException ex) {
                file = null;
            }
        }

        // The font is loaded again here, so a bad file also shows the load-error alert, and the
        // dialog stays open.
        if (file == null || loadFont(file, this) == null) {
            DialogUtil.badField(fileField);
            return;
        }

        // At least one required alias.
        boolean hasRequiredAlias = false;
        int     nAliases = 0;

        for (int i = 0; i < familyCombos.length; ++i) {
            // An empty or "-" family marks a row as unused, and any weight or style in that row is
            // ignored; only row 0 is mandatory.
            String family = (String) familyCombos[i].getSelectedItem();
            family = family.trim();

            if (family.length() > 0 && !"-".equals(family)) {
                if (i == 0) {
                    // Required
                    hasRequiredAlias = true;
                }
                ++nAliases;
            }
        }

        // Without a family in row 0 the dialog beeps, selects the typed text and keeps focus there
        // instead of closing.
        if (!hasRequiredAlias) {
            JComboBox c = familyCombos[0];
            c.getToolkit().beep();
            c.getEditor().selectAll();
            c.requestFocus();
            return;
        }

        // The second pass fills exactly nAliases entries in row order, skipping unused rows; for
        // example, families in rows 0, 2 and 4 become infos[0], infos[1] and infos[2].
        FontSpec.Info[] infos = new FontSpec.Info[nAliases];

        for (int i = 0, j = 0; i < familyCombos.length; ++i) {
            String family = (String) familyCombos[i].getSelectedItem();
            family = family.trim();

            if (family.length() > 0 && !"-".equals(family)) {
                // The weight and style combos hold LabeledValue items whose value is the enum
                // constant.
                LabeledValue v = (LabeledValue) weightCombos[i].getSelectedItem();
                FontSpec.Weight weight = (FontSpec.Weight) v.value;

                v = (LabeledValue) styleCombos[i].getSelectedItem();
                FontSpec.Style style = (FontSpec.Style) v.value;

                infos[j++] = new FontSpec.Info(family, weight, style);
            }
        }

        // result is set before the dialog is hidden, so editFontSpec returns it.
        result = new FontSpec(file, infos);

        setVisible(false);
        dispose();
    }

    public void cancel()
    { 
        // Cleared so editFontSpec returns null even if an earlier ok had stored a spec.
        result = null;

        setVisible(false);
        dispose();
    }
}
