/*
 * Builds the general preferences sheet: a single-instance check box with a port field, a
 * reopen-last-file check box, and a titled user-interface group holding display scaling (system or
 * a custom 100–400% slider), a locale combo box and a look-and-feel combo box. fillPane copies
 * stored preferences into these controls and validatePane writes them back, rejecting input only
 * when the port is invalid. The single-instance controls are live only when the App passed to
 * initApp is a DesktopApp with non-null single-instance support; applyPreferences then re-runs
 * that service's setup.
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.AWTUtil;
import com.obdelio.guiutil.DialogUtil;
import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.LabeledValue;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.ArrayUtil;
import com.obdelio.util.Preferences;
import com.obdelio.util.SystemUtil;
import com.obdelio.xmleditapp.app.DesktopApp;
import com.obdelio.xmleditapp.app.SingleInstanceSupport;
import com.obdelio.xmleditapp.kit.App;
import com.obdelio.xmleditapp.kit.AppPreferencesSheet;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class GeneralOptions extends AppPreferencesSheet 
{
    private JCheckBox singleInstance;
    private JTextField singleInstancePort;
    private JCheckBox reopenLastOpenedFile;

    /**
     * Set by fillPane when AWTUtil reports a nonzero forced scaling; it locks the scaling controls
     * and stops validatePane from writing "displayScaling".
     */
    private boolean forcedSystemScaling;
    private JRadioButton systemScalingToggle;
    private JRadioButton customScalingToggle;
    private ButtonGroup scalingToggles;
    private JSlider customScalingValue; // 100%..400%

    /**
     * Entry 0 pairs the default label with "-"; the rest map a display label to a locale's
     * toString value.
     */
    private LabeledValue[] localeItems;
    private JComboBox locale;

    /**
     * Same shape as localeItems, with look-and-feel class names as values.
     */
    private LabeledValue[] lafItems;
    private JComboBox laf;

    /**
     * Null until initApp runs, in which case getSingleInstanceSupport returns null.
     */
    private App app;

    public GeneralOptions()
    {
        super("general", Msg.msg("gen.title"));
    }

    protected PreferencesSheetPane createPane()
    {
        PreferencesSheetPane pane = 
            new PreferencesSheetPane(new GridBagLayout());

	GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.anchor = GridBagConstraints.WEST;

        JPanel instancePane = new JPanel(DialogUtil.pxFlowLayout(
            FlowLayout.LEFT, 5, 5));

        c.gridx = 0;
        c.gridy = 0;

	// Row 0 is left unused; the instance row goes in row 1.
	c.gridy++;
        pane.add(instancePane, DialogUtil.px(c));

        reopenLastOpenedFile = 
            new JCheckBox(Msg.msg("gen.reopenLastOpenedFile"));
	c.gridy++;
	c.insets.top = 20;
	c.insets.left = 5;
	c.insets.right = 5;
	pane.add(reopenLastOpenedFile, DialogUtil.px(c));

        JPanel titledPane = new JPanel(new GridBagLayout());
        titledPane.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("gen.userInterface")));
	c.gridy++;
	// The titled group stretches across the full width of the sheet.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.weightx = 1.0;
	c.insets.bottom = 5;
	pane.add(titledPane, DialogUtil.px(c));

        {
	    // Fills instancePane, which was already added to the sheet above.
	    singleInstance = new JCheckBox(Msg.msg("gen.singleInstance"));
	    instancePane.add(singleInstance);

            JLabel portLabel = new JLabel(Msg.msg("gen.singleInstancePort"));
            instancePane.add(portLabel);

	    singleInstancePort = new JTextField(6);
	    instancePane.add(singleInstancePort);
        }

        GridBagConstraints c2 = new GridBagConstraints();
	c2.insets.top = 5;
	c2.insets.left = 5;
	c2.anchor = GridBagConstraints.WEST;

        // Shared by the first entry of both combo boxes.
        String defaultValue = Msg.msg("gen.defaultValue");

        JPanel scalingPane = createScalingPane();
	c2.gridx = 0;
        c2.gridy = 0;
	c2.fill = GridBagConstraints.HORIZONTAL;
	c2.weightx = 1.0;
        // The scaling group spans both the label column and the combo box column below it.
        c2.gridwidth = 2;
	c2.insets.right = 5;
	titledPane.add(scalingPane, DialogUtil.px(c2));

        JLabel label = new JLabel(Msg.msg("gen.locale"));
	c2.gridx = 0;
	c2.gridy++;
        c2.gridwidth = 1;
	c2.fill = GridBagConstraints.NONE;
	c2.weightx = 0;
	c2.insets.top = 20;
	c2.insets.right = 0;
        titledPane.add(label, DialogUtil.px(c2));

        Locale[] locales = Locale.getAvailableLocales();

        // Sized for every locale plus the default entry; locales with an empty display name are
        // skipped, so n can end lower and the array is then trimmed.
        localeItems = new LabeledValue[1 + locales.length];
        localeItems[0] = new LabeledValue(defaultValue, "-");
        int n = 1;
        for (Locale locale : locales)
        {
            String displayName = locale.getDisplayName(locale);
            if (displayName != null && displayName.length() > 0)
            {
                StringBuilder buf = new StringBuilder(displayName);
                // Four non-breaking spaces then the tag in brackets: a locale whose toString is
                // "fr_FR" shows its own display name followed by "[fr-FR]".
                buf.append("\u00A0\u00A0\u00A0\u00A0[");
                buf.append(locale.toString().replace('_', '-'));
                buf.append(']');

                localeItems[n++] = 
                    new LabeledValue(buf.toString(), locale.toString());
            }
        }
        if (n != localeItems.length)
            localeItems = ArrayUtil.trimToSize(localeItems, n);
        // Sorting starts at index 1 so the default entry stays first.
        Arrays.sort(localeItems, 1, localeItems.length, 
            LabeledValue.compareByLabel);

        locale = new JComboBox(localeItems);
	c2.gridx++;
	c2.insets.right = 5;
        titledPane.add(locale, DialogUtil.px(c2));

        label = new JLabel(Msg.msg("gen.laf"));
	c2.gridx = 0;
	c2.gridy++;
	c2.insets.right = 0;
        titledPane.add(label, DialogUtil.px(c2));

        UIManager.LookAndFeelInfo[] lafs = UIManager.getInstalledLookAndFeels();

        lafItems = new LabeledValue[1 + lafs.length];
        n = 1;

        // Nimbus is not offered before Java 1.7.
        boolean filterOutNimbus =
            (SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_1_7_0) < 0);
        lafItems[0] = new LabeledValue(defaultValue, "-");
        for (UIManager.LookAndFeelInfo info : lafs)
        {
            String name = info.getName();

            // Nimbus is dropped only when the version check is true; every other installed look
            // and feel is kept.
            if (!filterOutNimbus || !"Nimbus".equals(name))
                lafItems[n++] = new LabeledValue(name, info.getClassName());
        }
        if (n != lafItems.length)
            lafItems = ArrayUtil.trimToSize(lafItems, n);
        // After trimming, n equals the array length, so this sorts every entry but the default.
        Arrays.sort(lafItems, 1, n, LabeledValue.compareByLabel);

        laf = new JComboBox(lafItems);
	c2.gridx++;
	c2.insets.right = 5;
        titledPane.add(laf, DialogUtil.px(c2));

        HintLabel hint = new HintLabel(Msg.msg("needAppRestart"));
        c2.gridx = 0;
        c2.gridy++;
        c2.gridwidth = 2;
	c2.insets.bottom = 5;
	titledPane.add(hint, DialogUtil.px(c2));

        return pane;
    }

    private JPanel createScalingPane()
    {
        JPanel pane = new JPanel(new GridBagLayout());
        pane.setBorder(BorderFactory.createTitledBorder(
            Msg.msg("gen.displayScaling")));

        // One listener for both radio buttons, so either click re-evaluates whether the slider is
        // enabled.
        ActionListener listener = new ActionListener()
            {
                public void actionPerformed(ActionEvent e)
                {
                    toggleScaling();
                }
            };

        GridBagConstraints c = new GridBagConstraints();
	c.insets.top = 5;
	c.insets.left = 5;
	c.insets.right = 5;
	c.anchor = GridBagConstraints.WEST;

        systemScalingToggle = new JRadioButton(Msg.msg("gen.systemScaling"));
        systemScalingToggle.addActionListener(listener);
	c.gridx = 0;
        c.gridy = 0;
	pane.add(systemScalingToggle, DialogUtil.px(c));

        customScalingToggle = new JRadioButton(Msg.msg("gen.customScaling"));
        customScalingToggle.addActionListener(listener);
	c.gridy++;
	pane.add(customScalingToggle, DialogUtil.px(c));

        // Range 100–400, initially 100; snapToTicks is off, so any integer in range can be chosen,
        // not only multiples of 25.
        customScalingValue = new JSlider(100, 400, 100);
        customScalingValue.setMajorTickSpacing(100);
        customScalingValue.setMinorTickSpacing(25);
        customScalingValue.setPaintTrack(true);

        // Standard labels fall at 100, 200, 300 and 400; each gets a "%" suffix, e.g. "200"
        // becomes "200%".
        Hashtable labels = customScalingValue.createStandardLabels(100);
        for (Object o : labels.values())
        {
            if (o instanceof JLabel)
            {
                JLabel label = (JLabel) o;
                String text = label.getText() + "%";
                label.setText(text);
            }
        }
        customScalingValue.setLabelTable(labels);

        customScalingValue.setPaintLabels(true);
        customScalingValue.setPaintTicks(true);
        customScalingValue.setSnapToTicks(false);

        c.gridy++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.insets.left = 25;
        c.insets.bottom = 5;
	pane.add(customScalingValue, DialogUtil.px(c));

        // The group makes the two radio buttons mutually exclusive.
        scalingToggles = new ButtonGroup();
        scalingToggles.add(systemScalingToggle);
        scalingToggles.add(customScalingToggle);

        return pane;
    }

    /**
     * When scaling is forced, all three controls are disabled; otherwise only the slider's state
     * changes, following the custom toggle.
     */
    private void toggleScaling()
    {
        if (forcedSystemScaling)
        {
            systemScalingToggle.setEnabled(false);
            customScalingToggle.setEnabled(false);
            customScalingValue.setEnabled(false);
        }
        else
        {
            customScalingValue.setEnabled(customScalingToggle.isSelected());
        }
    }

    public void focusPane()
    {
        // Focus goes to the first control that is usable: the single-instance box when supported,
        // else the reopen box.
        if (getSingleInstanceSupport() != null)
            singleInstance.requestFocus();
        else
            reopenLastOpenedFile.requestFocus();
    }

    /**
     * Null when app is null, is not a DesktopApp, or has no single-instance support.
     */
    private SingleInstanceSupport getSingleInstanceSupport()
    {
        if (app instanceof DesktopApp)
            return ((DesktopApp) app).getSingleInstanceSupport();
        return null;
    }

    public void fillPane(Preferences prefs)
    {
        if (getSingleInstanceSupport() != null)
        {
            boolean enable = prefs.getBoolean("singleInstance", false);
            singleInstance.setSelected(enable);

            // 49987 is used when no port is stored.
            int port = prefs.getInt("singleInstancePort", 49987);
            singleInstancePort.setText(Integer.toString(port));
        }
        else
        {
            // Without support the fields are cleared and disabled, and validatePane skips them, so
            // stored values stay as they were.
            singleInstancePort.setText("");
            singleInstance.setSelected(false);

            singleInstancePort.setEnabled(false);
            singleInstance.setEnabled(false);
        }

        boolean enable = prefs.getBoolean("reopenLastOpenedFile", false);
        reopenLastOpenedFile.setSelected(enable);

        int percent = prefs.getInt("displayScaling", 100, 400, -1);

        // Values of 0 or less, including the -1 default and the -1 that validatePane stores for
        // system scaling, select system scaling.
        if (percent <= 0)
        {
            systemScalingToggle.setSelected(true);

            percent = AWTUtil.getDisplayScaling();
            // The slider is positioned with the absolute value, e.g. -150 becomes 150.
            if (percent < 0)
                percent = -percent;

            customScalingValue.setValue(percent);
        }
        else
        {
            customScalingToggle.setSelected(true);

            customScalingValue.setValue(percent);
        }

        // Checked after the radio buttons are set, so toggleScaling sees their final state.
        percent = AWTUtil.getForcedDisplayScaling();
        forcedSystemScaling = (percent != 0);
        toggleScaling();

        String lang = prefs.getString("locale", "-");
        int index = LabeledValue.indexOfValue(localeItems, lang);
        // An unlisted value, such as a locale not available in this runtime, falls back to the
        // default entry.
        if (index < 0)
            index = 0;
        locale.setSelectedIndex(index);

        String lafClassName = prefs.getString("lookAndFeelClassName", "-");
        int k = LabeledValue.indexOfValue(lafItems, lafClassName);
        // An unknown class name falls back to the default entry.
        if (k < 0)
        {
            k = 0;
        }
        laf.setSelectedIndex(k);
    }

    public boolean validatePane(Preferences prefs)
    {
        if (getSingleInstanceSupport() != null)
        {
            // Accepts 1000..65535; on -1 the method returns before writing any preference.
            int port = checkIntField(singleInstancePort, 1000, 65535, -1);
            if (port < 0)
                return false;

            prefs.putInt("singleInstancePort", port);

            prefs.putBoolean("singleInstance", singleInstance.isSelected());
        }

        prefs.putBoolean(
            "reopenLastOpenedFile", reopenLastOpenedFile.isSelected());

        // With forced scaling the stored "displayScaling" is left unchanged.
        if (!forcedSystemScaling)
        {
            if (systemScalingToggle.isSelected())
                prefs.putInt("displayScaling", -1);
            else
                prefs.putInt("displayScaling", customScalingValue.getValue());
        }

        // The default entry stores "-", which fillPane maps back to index 0.
        String s = (String) ((LabeledValue) locale.getSelectedItem()).value;
        prefs.putString("locale", s);

        s = (String) ((LabeledValue) laf.getSelectedItem()).value;
        prefs.putString("lookAndFeelClassName", s);

        return true;
    }

    public void applyPreferences(Preferences prefs)
    {
        // Only the single-instance service is set up again here; no other preference is applied by
        // this method.
        SingleInstanceSupport support = getSingleInstanceSupport();
        if (support != null)
            support.setupService(app);
    }

    public void initApp(App app)
    {
        this.app = app;
    }

    public App getApp()
    {
        return app;
    }
}
