/*
 * Edits the general application preferences: single-instance mode and its port, reopening the last
 * file, and, under a titled border, font size, locale and look and feel. createPane builds the
 * controls, fillPane copies stored values into them, validatePane writes them back, and
 * applyPreferences passes new settings to the single-instance support. Single-instance settings
 * apply only when initApp has supplied an App that is an ApplicationBase; otherwise those controls
 * are disabled and their preferences are neither read nor written. Each combo box lists
 * LabeledValue items whose first entry means default, stored as -1 for font size and "-" for
 * locale and look and feel.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.xmleditapp.app.ApplicationBase;
import com.obdelio.xmleditapp.app.SingleInstanceSupport;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * "Options" preference sheet.
 */
public class GeneralOptions extends AppPreferencesSheet
{
    public GeneralOptions()
    {
        super("general", Msg.msg("gen.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        // Create pane

        PreferencesSheetPane pane = new PreferencesSheetPane
            (new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        JPanel panel;

        gbc.insets.top = 5;
        gbc.anchor = GridBagConstraints.WEST;

        // top, JPanel with a FlowLayout

        panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));

        gbc.gridx = gbc.gridy = 0;
        gbc.gridy++;
        pane.add(panel, gbc);

        // below, reopenLastOpenedFile preference

        reopenLastOpenedFile = new JCheckBox
            (Msg.msg("gen.reopenLastOpenedFile"));

        gbc.gridy++;
        // The larger top inset sets the reopen checkbox apart from the single-instance row above
        // it.
        gbc.insets.top = 20;
        gbc.insets.left = 5;
        gbc.insets.right = 5;
        pane.add(reopenLastOpenedFile, gbc);

        // Group user interface preference within a JPanel.

        JPanel uiPanel = new JPanel(new GridBagLayout());
        uiPanel.setBorder(BorderFactory.createTitledBorder
                          (Msg.msg("gen.userInterface")));

        gbc.gridy++;
        gbc.insets.bottom = 5;
        pane.add(uiPanel, gbc);

        // panel, singleInstance preference and associated port.

        singleInstance = new JCheckBox(Msg.msg("gen.singleInstance"));
        panel.add(singleInstance);

        panel.add(new JLabel(Msg.msg("gen.singleInstancePort")));

        singleInstancePort = new JTextField(6);
        panel.add(singleInstancePort);

        // Inside uiPanel, font size, locale, look & feel and warning.

        GridBagConstraints gbc2 = new GridBagConstraints();

        gbc2.insets.top = 5;
        gbc2.insets.left = 5;
        gbc2.anchor = GridBagConstraints.WEST;

        final String cstDefault = Msg.msg("gen.defaultValue");

        // font size

        JLabel label = new JLabel(Msg.msg("gen.fontSize"));

        gbc2.gridx = gbc2.gridy = 0;
        gbc2.insets.right = 0;
        uiPanel.add(label, gbc2);

        // One default entry plus one per size from 8 to 24 inclusive gives 1 + (24 - 8 + 1) = 18
        // items. The default carries -1 and each size carries itself as its value.
        fontSizeItems = new LabeledValue[1+(MAX_FONT_SIZE-MIN_FONT_SIZE+1)];

        {
            int i = 0;

            fontSizeItems[i++] = new LabeledValue(cstDefault, -1);
            for (int k = MIN_FONT_SIZE; k <= MAX_FONT_SIZE; ++k) {
                fontSizeItems[i++] = new LabeledValue(Integer.toString(k), k);
            }
        }

        fontSize = new JComboBox(fontSizeItems);

        gbc2.gridx++;
        gbc2.insets.right = 5;
        uiPanel.add(fontSize, gbc2);

        // locale

        label = new JLabel(Msg.msg("gen.locale"));

        gbc2.gridx = 0;
        gbc2.gridy++;
        gbc2.insets.right = 0;
        uiPanel.add(label, gbc2);

        Locale[] availableLocales = Locale.getAvailableLocales();
        localeItems = new LabeledValue[1+availableLocales.length];
        // Every entry after the default pairs a locale's name in its own language with the
        // locale's toString form. That string is what fillPane looks up and validatePane stores.
        localeItems[0] = new LabeledValue(cstDefault, "-");
        for (int i = 0, n = availableLocales.length; i < n; ++i) {
            Locale locale = availableLocales[i];
            localeItems[1+i] = new LabeledValue
                (locale.getDisplayName(locale), locale.toString());
        }
        // Sorting starts at index 1 so the default entry stays first whatever its label.
        Arrays.sort(localeItems, 1, localeItems.length, LabeledValue.compareByLabel);

        locale = new JComboBox(localeItems);

        gbc2.gridx++;
        gbc2.insets.right = 5;
        uiPanel.add(locale, gbc2);

        // look & feel

        label = new JLabel(Msg.msg("gen.laf"));

        gbc2.gridx = 0;
        gbc2.gridy++;
        gbc2.insets.right = 0;
        uiPanel.add(label, gbc2);

        UIManager.LookAndFeelInfo[] installedLookAndFeels =
            UIManager.getInstalledLookAndFeels();
        lafItems = new LabeledValue[1+installedLookAndFeels.length];
        lafItems[0] = new LabeledValue(cstDefault, "-");
        for (int i = 0, n = installedLookAndFeels.length; i < n; ++i) {
            UIManager.LookAndFeelInfo info = installedLookAndFeels[i];
            // Items show the look-and-feel name but carry its class name, which is stored under
            // "lookAndFeelClassName".
            lafItems[1+i] = new LabeledValue(info.getName(), info.getClassName());
        }
        Arrays.sort(lafItems, 1, lafItems.length, LabeledValue.compareByLabel);

        laf = new JComboBox(lafItems);

        gbc2.gridx++;
        gbc2.insets.right = 5;
        uiPanel.add(laf, gbc2);

        // Warning

        HintLabel warning = new HintLabel(Msg.msg("needAppRestart"));

        gbc2.gridx = 0;
        gbc2.gridy++;
        // The restart hint spans both the label column and the combo column.
        gbc2.gridwidth = 2;
        gbc2.insets.bottom = 5;
        uiPanel.add(warning, gbc2);

        return pane;
    }

    //---------------------------------------------------------------------

    public void focusPane ()
    {
        // Focuses the first control that can take input, because fillPane disables the
        // single-instance checkbox when there is no single-instance support.
        if (getSingleInstanceSupport() != null) {
            singleInstance.requestFocus();
        } else {
            fontSize.requestFocus();
        }
    }

    /**
     * Returns null for any App that is not an ApplicationBase, including before initApp has run.
     * Every other method relies on this result to decide whether single-instance settings apply.
     */
    private SingleInstanceSupport getSingleInstanceSupport()
    {
        if (app instanceof ApplicationBase) {
            return ((ApplicationBase) app).getSingleInstanceSupport();
        } else {
            return null;
        }
    }

    public void fillPane (Preferences prefs)
    {
        if (getSingleInstanceSupport() != null) {
            singleInstance.setSelected(prefs.getBoolean("singleInstance", 
                                                        false));
            // The port defaults to 49987 when the preference is absent.
            int k = prefs.getInt("singleInstancePort", 49987);
            singleInstancePort.setText(Integer.toString(k));
        } else {
            // Without single-instance support both controls are cleared and disabled. validatePane
            // then skips them, so their stored values stay untouched.
            singleInstancePort.setText("");
            singleInstance.setSelected(false);
            singleInstancePort.setEnabled(false);
            singleInstance.setEnabled(false);
        }

        reopenLastOpenedFile.setSelected(prefs.getBoolean("reopenLastOpenedFile", 
                                                          false));

        // This local variable shadows the fontSize combo, hence this.fontSize below. Stored values
        // are moved onto an existing item: 0 or less becomes -1 (default), 5 becomes 8, 30 becomes
        // 24, and 12 stays 12.
        int fontSize = prefs.getInt("fontSize", -1);

        if (fontSize <= 0) {
            fontSize = -1;
        } else if (fontSize < MIN_FONT_SIZE) {
            fontSize = MIN_FONT_SIZE;
        } else if (fontSize > MAX_FONT_SIZE) {
            fontSize = MAX_FONT_SIZE;
        }

        this.fontSize.setSelectedIndex(LabeledValue.indexOfValue(fontSizeItems,
                                                                 fontSize));

        String locale = prefs.getString("locale", "-");

        // A stored locale that is not among the items (index below 0) falls back to the default
        // entry at index 0. The same fallback applies to the look and feel below.
        int index = LabeledValue.indexOfValue(localeItems, locale);
        if (index < 0) {
            index = 0;
        }

        this.locale.setSelectedIndex(index);

        String laf = prefs.getString("lookAndFeelClassName", "-");

        int k = LabeledValue.indexOfValue(lafItems, laf);
        if (k < 0) {
            k = 0;
        }

        this.laf.setSelectedIndex(k);
    }

    public boolean validatePane (Preferences prefs)
    {
        if (getSingleInstanceSupport() != null) {
            // checkIntField is given the range 1000 to 65535. A negative result makes this method
            // return false before any preference is written.
            int port = checkIntField(singleInstancePort, 1000, 65535, -1);
            if (port < 0) {
                return false;
            }

            prefs.putInt("singleInstancePort", port);

            prefs.putBoolean("singleInstance", singleInstance.isSelected());
        }

        prefs.putBoolean("reopenLastOpenedFile", reopenLastOpenedFile.isSelected());

        // Each combo's selected LabeledValue is written back as its raw value. Font size is an
        // Integer, -1 for default; locale and look and feel are Strings, "-" for default.
        prefs.putInt("fontSize", 
                     ((Integer) ((LabeledValue) fontSize.getSelectedItem()).
                      value).intValue());
        prefs.putString("locale", 
                        (String) ((LabeledValue) locale.getSelectedItem()).value);
        prefs.putString("lookAndFeelClassName", 
                        (String) ((LabeledValue) laf.getSelectedItem()).value);

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Only the single-instance support is asked to reapply preferences. The font, locale and
        // look-and-feel choices are not applied here, in line with the restart hint shown beside
        // them.
        SingleInstanceSupport singleInstanceSupport = getSingleInstanceSupport();
        if (singleInstanceSupport != null) {
            singleInstanceSupport.applyPreferences();
        }
    }

    public void initApp (App app)
    {
        this.app = app; // Kept for getSingleInstanceSupport().
    }

    public App getApp()
    {
        return app;
    }

    //---------------------------------------------------------------------

    private final int MIN_FONT_SIZE = 8;
    private final int MAX_FONT_SIZE = 24;

    private JCheckBox singleInstance;
    private JTextField singleInstancePort;

    private LabeledValue[] fontSizeItems;
    private JComboBox fontSize;

    private LabeledValue[] localeItems;
    private JComboBox locale;

    private LabeledValue[] lafItems;
    private JComboBox laf;

    private JCheckBox reopenLastOpenedFile;

    private App app;
}
