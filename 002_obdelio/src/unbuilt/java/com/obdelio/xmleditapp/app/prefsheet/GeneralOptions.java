/*
 * Edits the single-instance options, reopening of the last file, font size, locale and look and
 * feel. Each combo box holds LabeledValue items whose value is what gets stored, and the first
 * item stands for the default, as -1 or "-". The single-instance controls work only when the App
 * passed to initApp is an ApplicationBase with a non-null SingleInstanceSupport; otherwise they
 * are disabled and never saved. applyPreferences passes changes on only to that support.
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

public class GeneralOptions extends AppPreferencesSheet
{
   /**
    * Bounds are inclusive; they both build the size list and clamp stored values in fillPane.
    */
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


   public GeneralOptions() {
      super("general", Msg.msg("gen.title"));
   }

   protected PreferencesSheetPane createPane() {
      PreferencesSheetPane pane = 
         new PreferencesSheetPane(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      c.insets.top = 5;
      c.anchor = GridBagConstraints.WEST;

      //platform options
      //-----------------------------------------------------------

      JPanel panel;
      panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
      // gridy goes from 0 to 1 at once, so the first panel is placed on row 1.
      c.gridx = 0; c.gridy = 0;
      c.gridy ++;
      pane.add(panel, c);

      singleInstance = new JCheckBox(Msg.msg("gen.singleInstance"));
      panel.add(singleInstance);
      JLabel label = new JLabel(Msg.msg("gen.singleInstancePort"));
      panel.add(label);
      singleInstancePort = new JTextField(6);
      panel.add(singleInstancePort);

      //general options
      //-----------------------------------------------------------

      reopenLastOpenedFile = new JCheckBox(Msg.msg(
         "gen.reopenLastOpenedFile"));
      // c is shared, so these insets carry over to the rows added after this one.
      c.gridy ++; c.insets.top = 20; c.insets.left = 5; c.insets.right = 5;
      pane.add(reopenLastOpenedFile, c);

      //user interface
      //-----------------------------------------------------------

      panel = new JPanel(new GridBagLayout());
      panel.setBorder(BorderFactory.createTitledBorder(
         BorderFactory.createEtchedBorder(), 
         Msg.msg("gen.userInterface"))); 
      c.gridy ++; c.insets.bottom = 5;
      pane.add(panel, c);

      String defaultLabel = Msg.msg("gen.defaultValue");
      GridBagConstraints c2 = new GridBagConstraints();
      c2.insets.top = 5;
      c2.insets.left = 5;
      c2.anchor = GridBagConstraints.WEST;

      label = new JLabel(Msg.msg("gen.fontSize"));
      c2.gridx = 0; c2.gridy = 0; c2.insets.right = 0;
      panel.add(label, c2);

      // One default slot plus the sizes 8 to 24: 1 + (24 - 8 + 1) = 18 entries.
      fontSizeItems = new LabeledValue[1 + (MAX_FONT_SIZE - MIN_FONT_SIZE + 1)];
      int i, n;
      n = 0;
      fontSizeItems[n++] = new LabeledValue(defaultLabel, Integer.valueOf(-1));
      for (i = MIN_FONT_SIZE; i <= MAX_FONT_SIZE; ++i) {
         fontSizeItems[n++] = new LabeledValue(Integer.toString(i), Integer.valueOf(i)); 
      }
      fontSize = new JComboBox(fontSizeItems);
      c2.gridx ++; c2.insets.right = 5;
      panel.add(fontSize, c2);

      label = new JLabel(Msg.msg("gen.locale"));
      c2.gridx = 0; c2.gridy ++; c2.insets.right = 0;
      panel.add(label, c2);

      Locale[] availableLocales = Locale.getAvailableLocales();
      localeItems = new LabeledValue[1 + availableLocales.length];
      n = 0;
      localeItems[n++] = new LabeledValue(defaultLabel, "-");
      for (i = 0; i < availableLocales.length; ++i) {
         Locale l = availableLocales[i];
         // Each locale is labelled in its own language, while Locale.toString() is the value
         // stored.
         localeItems[n++] = new LabeledValue(l.getDisplayName(l), l.toString()); 
      }
      // The sort starts at index 1, so the default entry stays first.
      Arrays.sort(localeItems, 1, localeItems.length, LabeledValue.compareByLabel);
      locale = new JComboBox(localeItems);
      c2.gridx ++; c2.insets.right = 5;
      panel.add(locale, c2);

      label = new JLabel(Msg.msg("gen.laf"));
      c2.gridx = 0; c2.gridy ++; c2.insets.right = 0;
      panel.add(label, c2);

      UIManager.LookAndFeelInfo[] installed = UIManager.getInstalledLookAndFeels();
      lafItems = new LabeledValue[1 + installed.length]; 
      n = 0;
      lafItems[n++] = new LabeledValue(defaultLabel, "-");
      for (i = 0; i < installed.length; ++i) {
         UIManager.LookAndFeelInfo l = installed[i];
         lafItems[n++] = new LabeledValue(l.getName(), l.getClassName()); 
      }
      Arrays.sort(lafItems, 1, lafItems.length, LabeledValue.compareByLabel);
      laf = new JComboBox(lafItems);
      c2.gridx ++; c2.insets.right = 5;
      panel.add(laf, c2);

      HintLabel hint = new HintLabel(Msg.msg("needAppRestart")); 
      // Spanning both columns lets the hint sit under the labels and the combo boxes together.
      c2.gridx = 0; c2.gridy ++; c2.gridwidth = 2; c2.insets.bottom = 5;
      panel.add(hint, c2);

      return pane;
   }

   public void focusPane() {
      // Falls back to the font size box when the single-instance box has no support behind it.
      if (getSingleInstanceSupport() != null) {
         singleInstance.requestFocus();
      } else {
         fontSize.requestFocus();
      }
   }

   private SingleInstanceSupport getSingleInstanceSupport() {
      if (app instanceof ApplicationBase) {
         return ((ApplicationBase) app).getSingleInstanceSupport();
      }

      return null;
   }

   public void fillPane(Preferences prefs) {
      int n;

      if (getSingleInstanceSupport() != null) {
         boolean b = prefs.getBoolean("singleInstance", false);
         singleInstance.setSelected(b);
         // Port 49987 is used when none has been saved.
         n = prefs.getInt("singleInstancePort", 49987);
         singleInstancePort.setText(Integer.toString(n));
      } else {
         // Without support, the controls are cleared and disabled rather than hidden.
         singleInstancePort.setText(""); 
         singleInstance.setSelected(false);
         singleInstancePort.setEnabled(false);
         singleInstance.setEnabled(false);
      }

      reopenLastOpenedFile.setSelected(prefs.getBoolean("reopenLastOpenedFile", 
         false));

      // Maps any stored value onto a list entry. For example, 0 or less becomes the default -1, 5
      // becomes 8 and 30 becomes 24.
      n = prefs.getInt("fontSize", -1);
      if (n <= 0) {
         n = -1;
      } else if (n < MIN_FONT_SIZE) {
         n = MIN_FONT_SIZE;
      } else if (n > MAX_FONT_SIZE) {
         n = MAX_FONT_SIZE;
      }
      fontSize.setSelectedIndex(LabeledValue.indexOfValue(fontSizeItems, 
         Integer.valueOf(n)));

      String s = prefs.getString("locale", "-");
      locale.setSelectedIndex(LabeledValue.indexOfValue(localeItems, s));

      s = prefs.getString("lookAndFeelClassName", "-");
      laf.setSelectedIndex(LabeledValue.indexOfValue(lafItems, s));
   }

   public boolean validatePane(Preferences prefs) {
      int n;

      if (getSingleInstanceSupport() != null) {
         // Allows ports from 1000 to 65535, and a negative result means rejected input. Returning
         // false here happens before any put, so nothing is saved.
         n = checkIntField(singleInstancePort, 1000, 65535, -1);
         if (n < 0) {
            return false;
         }
         prefs.putInt("singleInstancePort", n);

         // Written only when support exists, so the stored single-instance values stay as they
         // were otherwise.
         prefs.putBoolean("singleInstance", singleInstance.isSelected());
      }

      prefs.putBoolean("reopenLastOpenedFile", 
        reopenLastOpenedFile.isSelected());

      // Stores the selected item's value, which is -1 when the default entry is chosen.
      n = ((Integer) ((LabeledValue) fontSize.getSelectedItem()).value).intValue();
      prefs.putInt("fontSize", n);

      String s = (String) ((LabeledValue) locale.getSelectedItem()).value;
      prefs.putString("locale", s);

      s = (String) ((LabeledValue) laf.getSelectedItem()).value; 
      prefs.putString("lookAndFeelClassName", s);

      return true;
   }

   public void applyPreferences(Preferences prefs) {
      SingleInstanceSupport sis = getSingleInstanceSupport();
      if (sis != null) {
         sis.applyPreferences();
      }
   }

   /**
    * Must be called before the pane is filled or saved, because a null app disables the
    * single-instance controls.
    */
   public void initApp(App app) {
      this.app = app;
   }

   public App getApp() {
      return app;
   }
}
