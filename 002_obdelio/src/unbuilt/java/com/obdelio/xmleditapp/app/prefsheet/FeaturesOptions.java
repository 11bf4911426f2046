/*
 * Edits the "featureList" preference with one check box for each name in FEATURES. The entry at
 * index i of featureToggles always belongs to FEATURES[i], which is what lets fillPane and
 * validatePane translate between boxes and names. FEATURES is chosen once, when the class loads:
 * the restricted edition's list leaves out "Spreadsheet".
 */
package com.obdelio.xmleditapp.app.prefsheet;

import com.obdelio.guiutil.HintLabel;
import com.obdelio.guiutil.PreferencesSheet;
import com.obdelio.guiutil.PreferencesSheetPane;
import com.obdelio.util.Preferences;
import com.obdelio.util.StringList;
import com.obdelio.util.StringUtil;
import com.obdelio.xmleditapp.edition.Edition;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JCheckBox;

public class FeaturesOptions extends PreferencesSheet
{
   private JCheckBox[] featureToggles;

   private static String[] FEATURES;

   static {
      if (Edition.IS_RESTRICTED_EDITION) {
         FEATURES = new String[] {
            "OpenDocumentSet", "OpenFolder", "IncludeTool", 
            "Bookmarks", "ImageViewportMode", "DeveloperTools", 
            "DocumentCacheTool"
         };
      } else {
         FEATURES = new String[] {
            "OpenDocumentSet", "OpenFolder", "IncludeTool", 
            "Bookmarks", "ImageViewportMode", "Spreadsheet", 
            "DeveloperTools", "DocumentCacheTool"
         };
      }
   }


   public FeaturesOptions() {
      super("features", Msg.msg("feat.title"));
   }

   protected PreferencesSheetPane createPane() {
      PreferencesSheetPane pane = new PreferencesSheetPane(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      c.insets.top = 5;
      c.insets.left = 5;
      c.insets.right = 5;
      c.anchor = GridBagConstraints.WEST;

      c.gridx = 0;
      // Starting at -1 lets the loop's increment put the first box on row 0.
      c.gridy = -1;

      featureToggles = new JCheckBox[FEATURES.length];

      for (int i = 0; i < FEATURES.length; ++i) {
         // Each box's text comes from the message key "feat." followed by the feature name.
         featureToggles[i] = new JCheckBox(Msg.msg("feat." + FEATURES[i])); 
         c.gridy ++;
         pane.add(featureToggles[i], c);
      }

      HintLabel hint = new HintLabel(Msg.msg("needAppRestart"));
      c.gridy ++;
      // Set after the loop, so only the hint row below the boxes gets a bottom margin.
      c.insets.bottom = 5;
      pane.add(hint, c);

      return pane;
   }

   public void focusPane() {
      featureToggles[0].requestFocus();
   }

   public void fillPane(Preferences prefs) {
      // With the empty default, every box is unticked. Stored names not in FEATURES are ignored
      // here.
      String[] list = prefs.getStrings("featureList", 
         StringUtil.EMPTY_LIST);
      for (int i = 0; i < FEATURES.length; ++i) {
         featureToggles[i].setSelected(StringList.contains(list, FEATURES[i]));
      }
   }

   public boolean validatePane(Preferences prefs) {
      // The list is rebuilt only from the boxes, so names not in FEATURES are dropped on the next
      // save. The order follows FEATURES.
      String[] list = StringUtil.EMPTY_LIST;

      for (int i = 0; i < FEATURES.length; ++i) {
         if (featureToggles[i].isSelected()) {
            list = StringList.append(list, FEATURES[i]);
         }
      }

      prefs.putStrings("featureList", list);

      return true;
   }
}
